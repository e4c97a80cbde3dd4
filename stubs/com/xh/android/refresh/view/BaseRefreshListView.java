// Stand-in for the maker's refresh list view contract: the view side of a paged list of T.
package com.xh.android.refresh.view;

import java.util.List;

public interface BaseRefreshListView<T> extends BaseRefreshView {

    /** The presenter's data for the page asked for (null when it failed); ends the refresh. */
    void refreshComplete(List<T> data);
}
