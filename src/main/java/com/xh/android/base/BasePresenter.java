package com.xh.android.base;

/**
 * Presenter base. BaseActivity and BaseFragment attach their view after creating the presenter
 * and detach it when they are destroyed, so mView is null outside that span.
 */
public abstract class BasePresenter<V extends BaseView> {

    public V mView;

    public void attachView(V view) {
        mView = view;
    }

    public void detachView() {
        mView = null;
    }
}
