package com.xh.common.networkapi.response;

/**
 * Stand-in for the shared module's upload result: success flag, code and message (the remote
 * path on success).
 */
public class UploadResBean {
    private boolean success;
    private int code;
    private String msg;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
