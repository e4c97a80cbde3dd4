package com.xh.common.networkapi.request;

/**
 * Stand-in for the shared module's micro-lecture list request body; the user type is set by
 * CommonApiImpl before sending.
 */
public class MicroLectureRequest {
    private int type;

    public void setType(int type) {
        this.type = type;
    }
}
