// Stand-in for the chu refresh library's controller base: holds the screen's context and root view,
// turns a pull on the first SwipeRefreshLayout under the root view into the presenter's onRefresh(),
// asks for the next page (the presenter's onRefresh(page)) when a subclass finds the list's end
// shown, and ends the refresh when the data of the page asked for arrives.
package com.chu.refresh.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.xh.android.refresh.presenter.BaseRefreshListPresenter;

import java.util.List;

public class RefreshController<T> {

    public static final int FIRST_PAGE = 1;

    protected final Context context;
    protected final View rootView;
    private final SwipeRefreshLayout refreshLayout;
    private BaseRefreshListPresenter<?> presenter;
    private int page = FIRST_PAGE;
    private boolean loading;
    private boolean hasMore;

    public RefreshController(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        refreshLayout = find(rootView, SwipeRefreshLayout.class);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(() -> load(FIRST_PAGE));
        }
    }

    /** The presenter asked for the pages: onRefresh() after a pull, onRefresh(page) for a later page. */
    public void setPresenter(BaseRefreshListPresenter<?> presenter) {
        this.presenter = presenter;
    }

    /**
     * The data of the page asked for last (null when the request failed): ends the refresh and
     * hands the data on. A null or empty page ends the paging until the next pull.
     */
    public void refreshComplete(List<T> data) {
        loading = false;
        hasMore = data != null && !data.isEmpty();
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        onData(page, data);
    }

    /** Asks for the next page, unless a page is loading or the last one came back empty. */
    protected void loadMore() {
        if (!loading && hasMore) {
            load(page + 1);
        }
    }

    /** Hands a page's data on to the list; FIRST_PAGE replaces what the list holds. */
    protected void onData(int page, List<T> data) {
    }

    private void load(int page) {
        this.page = page;
        loading = true;
        if (page == FIRST_PAGE) {
            presenter.onRefresh();
        } else {
            presenter.onRefresh(page);
        }
    }

    protected static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                V found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
