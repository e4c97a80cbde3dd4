// Stand-in for the chu refresh library's controller base: holds the screen's context and root view.
package com.chu.refresh.core;

import android.content.Context;
import android.view.View;

public class RefreshController<T> {

    protected final Context context;
    protected final View rootView;

    public RefreshController(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
    }
}
