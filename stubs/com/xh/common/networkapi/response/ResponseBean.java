package com.xh.common.networkapi.response;

/**
 * Stand-in for the shared module's result of a synchronous request (BaseBrushApiImpl.requestSync):
 * success flag, parsed data, error code and message.
 */
public class ResponseBean<T> {
    private boolean success;
    private T data;
    private int code;
    private String msg;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setData(T data) {
        this.data = data;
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

    public T getData() {
        return data;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
