/*
 * The fragment counterpart of the activity base. It builds a RefreshAbsListController from
 * context, rootView and createAdapter(), and narrows getRefreshController to that type.
 */
package com.xh.android.refresh;

import com.chu.refresh.core.RefreshAbsListController;
import com.xh.android.refresh.presenter.BaseRefreshListPresenter;
import com.xh.android.refresh.view.BaseRefreshListView;

public abstract class BaseRefreshAbsListFragment<TView extends BaseRefreshListView<TModel>, TPresenter extends BaseRefreshListPresenter<TView>, TModel>
        extends BaseRefreshListFragment<TView, TPresenter, TModel>
        implements BaseRefreshListView<TModel> {

    @Override
    protected RefreshAbsListController<TModel> createRefreshController() {
        return new RefreshAbsListController<TModel>(context, rootView, createAdapter());
    }

    /**
     * 获取刷新控制器
     */
    @Override
    public RefreshAbsListController<TModel> getRefreshController() {
        // Holds only while the superclass stores the controller returned by
        // createRefreshController above.
        return (RefreshAbsListController<TModel>) super.getRefreshController();
    }
}
