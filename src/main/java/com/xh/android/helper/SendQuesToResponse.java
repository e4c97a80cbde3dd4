/*
 * Callback that receives a SendMessageToXH.Req and passes it onward.
 */
package com.xh.android.helper;

import com.xuehai.open.msg.SendMessageToXH;

public interface SendQuesToResponse {
    void sendMsgToResponse(SendMessageToXH.Req req);
}
