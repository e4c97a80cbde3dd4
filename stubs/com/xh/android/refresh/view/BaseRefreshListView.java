// Stand-in for the maker's refresh list view contract: the view side of a paged list of T.
package com.xh.android.refresh.view;

public interface BaseRefreshListView<T> extends BaseRefreshView {
}
