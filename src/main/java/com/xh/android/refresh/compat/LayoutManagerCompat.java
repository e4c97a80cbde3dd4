/*
 * Has two entry points. compat(RecyclerView) reads the layout manager and adapter when it is
 * called, so call it after both are set; with neither a grid nor any layout manager it does
 * nothing. compat(RecyclerView, ViewHolder) is meant for each bound holder and adjusts that
 * holder's layout params.
 */
package com.xh.android.refresh.compat;

import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chu.refresh.core.adapter.InnerRecyclerListAdapter;

/**
 * RecyclerView 布局兼容类：
 * 网格布局下 InnerRecyclerListAdapter 的条目占满整行，瀑布流布局下条目设为整行，
 * 线性布局下为没有布局参数的条目补上默认参数
 */
@Deprecated
public class LayoutManagerCompat {
    /**
     * Holds the lookup the grid had before the most recent compat call; each call overwrites it.
     */
    GridLayoutManager.SpanSizeLookup spanSizeLookup;

    public void compat(RecyclerView recyclerView) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) layoutManager;
            spanSizeLookup = grid.getSpanSizeLookup();
            // Each wrapper keeps the lookup it replaced, so a second compat defers to the first.
            final GridLayoutManager.SpanSizeLookup previous = spanSizeLookup;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Tests the adapter captured when compat ran, not one set later. For example,
                    // with a span count of 3 and an InnerRecyclerListAdapter, every position gets
                    // span 3, giving one item per row. A null adapter falls through to the
                    // previous lookup.
                    if (adapter instanceof InnerRecyclerListAdapter) {
                        return grid.getSpanCount();
                    } else {
                        return previous.getSpanSize(position);
                    }
                }
            });
        }
    }

    public void compat(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The staggered case is checked first. GridLayoutManager extends LinearLayoutManager, so
        // grid holders fall into the linear branch below.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
            if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
                StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) layoutParams;
                // Full span makes this item stretch across every staggered column.
                lp.setFullSpan(true);
            }
        } else if (layoutManager instanceof LinearLayoutManager) {
            // Only a missing LayoutParams is filled, with MATCH_PARENT in both dimensions;
            // existing params are left unchanged.
            if (holder.itemView.getLayoutParams() == null) {
                RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT);
                holder.itemView.setLayoutParams(layoutParams);
            }
        }
    }
}
