package com.xh.android.refresh;

import android.widget.ListAdapter;

import com.chu.refresh.core.RefreshController;
import com.xh.android.base.BaseActivity;
import com.xh.android.refresh.presenter.BaseRefreshListPresenter;
import com.xh.android.refresh.view.BaseRefreshListView;

/**
 * List activity: after the base set-up (layout, presenter, initView) it builds its refresh
 * controller from createRefreshController().
 */
public abstract class BaseRefreshListActivity<TView extends BaseRefreshListView<TModel>, TPresenter extends BaseRefreshListPresenter<TView>, TModel>
        extends BaseActivity {

    private RefreshController<TModel> refreshController;

    protected abstract ListAdapter createAdapter();

    protected abstract RefreshController<TModel> createRefreshController();

    @Override
    public void initView() {
        super.initView();
        refreshController = createRefreshController();
    }

    public RefreshController<TModel> getRefreshController() {
        return refreshController;
    }
}
