// Stand-in for the maker's common module (com.xh.common.base): the base of server response beans;
// msg is the server's message text.
package com.xh.common.base;

public class BaseResBean {

    private String msg;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
