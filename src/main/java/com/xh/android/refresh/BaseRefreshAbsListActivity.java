/*
 * An activity base that supplies a RefreshAbsListController to the refresh-list machinery. The
 * controller is built from context, rootView and the subclass's createAdapter().
 * getRefreshController is narrowed to that controller type. Window focus changes are also reported
 * to AppMethodBeat.
 */
package com.xh.android.refresh;

import com.chu.refresh.core.RefreshAbsListController;
import com.tencent.matrix.trace.core.AppMethodBeat;
import com.xh.android.refresh.presenter.BaseRefreshListPresenter;
import com.xh.android.refresh.view.BaseRefreshListView;

public abstract class BaseRefreshAbsListActivity<TView extends BaseRefreshListView<TModel>, TPresenter extends BaseRefreshListPresenter<TView>, TModel>
        extends BaseRefreshListActivity<TView, TPresenter, TModel>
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
        // The cast assumes the controller the superclass holds is the one built in
        // createRefreshController.
        return (RefreshAbsListController<TModel>) super.getRefreshController();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reports the focus change to AppMethodBeat only after the normal handling has run.
        AppMethodBeat.at(this, hasFocus);
    }
}
