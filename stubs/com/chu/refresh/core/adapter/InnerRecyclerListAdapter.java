// Stand-in for the chu refresh library's inner list adapter: a RecyclerView adapter whose items
// each take a whole row.
package com.chu.refresh.core.adapter;

import androidx.recyclerview.widget.RecyclerView;

public abstract class InnerRecyclerListAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
}
