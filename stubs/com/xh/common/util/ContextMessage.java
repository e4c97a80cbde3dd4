// Stand-in for the maker's common module in-app messaging (com.xh.common.util): sends a broadcast
// with the given action to this app's own receivers; data, when it is a String, Parcelable or
// Serializable, rides along as the "data" extra.
package com.xh.common.util;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.xh.common.base.XHApplication;

import java.io.Serializable;

public final class ContextMessage {

    public static final String EXTRA_DATA = "data";

    private ContextMessage() {
    }

    public static void sendMsg(String action, Object data) {
        Context context = XHApplication.mContext;
        if (context == null || action == null) {
            return;
        }
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        if (data instanceof String) {
            intent.putExtra(EXTRA_DATA, (String) data);
        } else if (data instanceof Parcelable) {
            intent.putExtra(EXTRA_DATA, (Parcelable) data);
        } else if (data instanceof Serializable) {
            intent.putExtra(EXTRA_DATA, (Serializable) data);
        }
        context.sendBroadcast(intent);
    }
}
