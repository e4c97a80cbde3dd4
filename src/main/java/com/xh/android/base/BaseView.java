package com.xh.android.base;

import com.xh.android.bean.RequestFailBean;

/**
 * View side of the MVP pair: what a presenter may ask of its activity or fragment.
 * Declared in Java so that overrides may take the failure as nullable or not.
 */
public interface BaseView {

    /**
     * Shows the busy indicator; the first message, when given, is its text.
     */
    void showProgress(String... message);

    void hideProgress();

    /**
     * A request failed; the view reports it to the user.
     */
    void httpFailed(RequestFailBean requestFailBean);
}
