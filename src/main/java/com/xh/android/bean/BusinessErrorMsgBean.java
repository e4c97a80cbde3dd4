package com.xh.android.bean;

/**
 * The JSON object carried in RequestFailBean.businessErrorMsg; msg is the text for the user.
 */
public class BusinessErrorMsgBean {

    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
