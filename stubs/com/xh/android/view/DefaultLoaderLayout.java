// Stand-in for the maker's loading view (com.xh.android.view): a spinner with an optional message
// under it.
package com.xh.android.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DefaultLoaderLayout extends LinearLayout {

    private final TextView messageText;

    public DefaultLoaderLayout(Context context) {
        this(context, null);
    }

    public DefaultLoaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        addView(new ProgressBar(context));
        messageText = new TextView(context);
        messageText.setGravity(Gravity.CENTER);
        messageText.setVisibility(View.GONE);
        addView(messageText);
    }

    /**
     * Null or empty text hides the message line.
     */
    public void setMessageText(String message) {
        messageText.setText(message);
        messageText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
