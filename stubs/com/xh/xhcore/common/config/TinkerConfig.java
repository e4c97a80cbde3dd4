package com.xh.xhcore.common.config;

/**
 * Stand-in for the maker's xhcore hot-patch settings. Only holds the values: there is no patch
 * engine here.
 */
public class TinkerConfig {
    private boolean tinkerEnable;
    private boolean patchRestartOnScreenOff;
    private boolean patchRollbackOnScreenOff;

    public TinkerConfig setTinkerEnable(boolean enable) {
        this.tinkerEnable = enable;
        return this;
    }

    public TinkerConfig setPatchRestartOnScreenOff(boolean value) {
        this.patchRestartOnScreenOff = value;
        return this;
    }

    public TinkerConfig setPatchRollbackOnScreenOff(boolean value) {
        this.patchRollbackOnScreenOff = value;
        return this;
    }
}
