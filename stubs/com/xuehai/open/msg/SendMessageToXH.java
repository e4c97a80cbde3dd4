package com.xuehai.open.msg;

/**
 * Stand-in for the maker's open messaging API (messages sent to the maker's launcher app). Only
 * the request type is used, as a parameter type; nothing is sent.
 */
public final class SendMessageToXH {
    private SendMessageToXH() {
    }

    /** A message request. */
    public static class Req {
    }
}
