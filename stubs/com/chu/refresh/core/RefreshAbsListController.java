// Stand-in for the chu refresh library's AbsListView controller: puts the adapter on the first
// AbsListView (ListView, GridView) found under the root view.
package com.chu.refresh.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

public class RefreshAbsListController<T> extends RefreshController<T> {

    public RefreshAbsListController(Context context, View rootView, ListAdapter adapter) {
        super(context, rootView);
        AbsListView listView = findListView(rootView);
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    private static AbsListView findListView(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AbsListView found = findListView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
