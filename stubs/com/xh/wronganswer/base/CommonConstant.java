// Stand-in for the wrong-answer module's constants (com.xh.wronganswer.base).
package com.xh.wronganswer.base;

public final class CommonConstant {

    /** Broadcast action: the room list must be reloaded. */
    public static final String ACTION_REFRESH_ROOM_LIST = "com.xh.wronganswer.ACTION_REFRESH_ROOM_LIST";

    private CommonConstant() {
    }
}
