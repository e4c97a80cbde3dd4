package com.xh.android.refresh;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.chu.refresh.core.RefreshController;
import com.xh.android.refresh.presenter.BaseRefreshListPresenter;
import com.xh.android.refresh.view.BaseRefreshListView;
import com.xh.common.base1.BaseFragment;

import java.util.List;

/**
 * List fragment: once its view exists it keeps context and rootView and builds its refresh
 * controller from createRefreshController(). A pull asks the presenter's onRefresh(), the list's
 * end its onRefresh(page); refreshComplete(data) ends the refresh.
 */
public abstract class BaseRefreshListFragment<TView extends BaseRefreshListView<TModel>, TPresenter extends BaseRefreshListPresenter<TView>, TModel>
        extends BaseFragment {

    protected Context context;
    protected View rootView;
    private RefreshController<TModel> refreshController;

    protected abstract ListAdapter createAdapter();

    protected abstract RefreshController<TModel> createRefreshController();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        context = requireContext();
        rootView = view;
        refreshController = createRefreshController();
        refreshController.setPresenter((BaseRefreshListPresenter<?>) presenter);
    }

    public void refreshComplete(List<TModel> data) {
        refreshController.refreshComplete(data);
    }

    public RefreshController<TModel> getRefreshController() {
        return refreshController;
    }
}
