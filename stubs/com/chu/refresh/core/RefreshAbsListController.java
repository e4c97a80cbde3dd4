// Stand-in for the chu refresh library's AbsListView controller: puts the adapter on the first
// AbsListView (ListView, GridView) found under the root view, asks for the next page when the
// list's last item shows, and fills an ArrayAdapter with each page's data (a failed page leaves it
// as it is; other adapters are filled by their screen).
package com.chu.refresh.core;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import java.util.List;

public class RefreshAbsListController<T> extends RefreshController<T> {

    private final ListAdapter adapter;

    public RefreshAbsListController(Context context, View rootView, ListAdapter adapter) {
        super(context, rootView);
        this.adapter = adapter;
        AbsListView listView = find(rootView, AbsListView.class);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
                        loadMore();
                    }
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onData(int page, List<T> data) {
        if (adapter instanceof ArrayAdapter && data != null) {
            ArrayAdapter<T> items = (ArrayAdapter<T>) adapter;
            if (page == FIRST_PAGE) {
                items.clear();
            }
            items.addAll(data);
        }
    }
}
