package com.xh.android.refresh.presenter;

import com.xh.android.base.BasePresenter;
import com.xh.android.refresh.view.BaseRefreshView;

/**
 * 包含上拉下拉功能的基类Presenter
 *
 */
public abstract class BaseRefreshPresenter<TView extends BaseRefreshView> extends BasePresenter<TView> {

    /**
     * 界面下拉上拉时的回调
     */
    public void onRefresh(){

    }

}
