// Stand-in for the maker's refresh view contract (com.xh.android.refresh.view): the view side of
// a screen with pull-to-refresh.
package com.xh.android.refresh.view;

import com.xh.android.base.BaseView;

public interface BaseRefreshView extends BaseView {
}
