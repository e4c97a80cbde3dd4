// Stand-in for the maker's common module event-bus message (com.xh.common.bean): an event name and
// its payload.
package com.xh.common.bean;

public class EventMsg {

    private final String type;
    private final Object data;

    public EventMsg(String type, Object data) {
        this.type = type;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
