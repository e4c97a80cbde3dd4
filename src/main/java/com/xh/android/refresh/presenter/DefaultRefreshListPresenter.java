/*
 * Refresh-list presenter whose refresh callbacks, with or without a page number, are both empty,
 * so refreshing does nothing here.
 */
package com.xh.android.refresh.presenter;

import com.xh.android.refresh.view.BaseRefreshListView;

/**
 * 不需要请求数据的presenter
 */
public class DefaultRefreshListPresenter<T> extends BaseRefreshListPresenter<BaseRefreshListView<T>> {

    @Override
    public void onRefresh() {

    }

    @Override
    public void onRefresh(int page) {

    }


}
