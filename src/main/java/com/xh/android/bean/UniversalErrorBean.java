/*
 * Holds an error's code, type, title, message and a list of clickable message entries. Its getters
 * turn a null string into "" and a null list into a new empty list, so readers need no null
 * checks. Of the outer class's setters, only setCode returns this for chaining.
 */
package com.xh.android.bean;

import java.util.ArrayList;
import java.util.List;

public class UniversalErrorBean {

    private long code;
    private int type;
    private String title;
    private String msg;
    private List<MessageClickEvent> messageClicks;


    public long getCode() {
        return code;
    }

    public UniversalErrorBean setCode(long code) {
        this.code = code;
        return this;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title == null ? "" : this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return msg == null ? "" : this.msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * The empty list returned for a null field is never stored, so items added to it are lost;
     * attach entries through setMessageClicks instead.
     */
    public List<MessageClickEvent> getMessageClicks() {
        if (this.messageClicks == null) {
            return new ArrayList<MessageClickEvent>();
        }
        return messageClicks;
    }

    public void setMessageClicks(List<MessageClickEvent> messageClicks) {
        this.messageClicks = messageClicks;
    }

    /**
     * One message entry with an order value, a text and a boolean event flag; getMsg returns ""
     * when the text is null.
     */
    public static class MessageClickEvent {
        private int order;
        private String msg;
        private boolean event;

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }

        public String getMsg() {
            return msg == null ? "" : this.msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public boolean isEvent() {
            return event;
        }

        public void setEvent(boolean event) {
            this.event = event;
        }
    }
}
