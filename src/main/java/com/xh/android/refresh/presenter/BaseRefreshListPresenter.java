package com.xh.android.refresh.presenter;

import com.xh.android.refresh.view.BaseRefreshListView;

/**
 * Presenter of a paged list: onRefresh() reloads from the start, onRefresh(page) loads one page.
 */
public abstract class BaseRefreshListPresenter<TView extends BaseRefreshListView> extends BaseRefreshPresenter<TView> {

    public abstract void onRefresh(int page);
}
