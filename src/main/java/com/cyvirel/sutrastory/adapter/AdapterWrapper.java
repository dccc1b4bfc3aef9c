/*
 * Forwards every item query and holder callback to one wrapped adapter, and relays that adapter's
 * change events. The observer registered at construction re-raises each data-set and range change
 * on the wrapper itself, so a RecyclerView observing the wrapper redraws whenever the wrapped data
 * changes. The wrapper keeps no rows or holders of its own.
 */
package com.cyvirel.sutrastory.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows a wrapped adapter's rows in a RecyclerView: view types, holders, binding, count and ids
 * come from the wrapped adapter, and its change notifications are passed on.
 */
public class AdapterWrapper<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Set once at construction; every forwarded call reads it.
     */
    private final RecyclerView.Adapter<VH> adapter;

    public AdapterWrapper(RecyclerView.Adapter<VH> adapter, RecyclerView recyclerView) {
        this.adapter = adapter;
        // Positions and counts pass through unchanged, since row i of the wrapper is always row i
        // of the wrapped adapter.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // View types come from the wrapped adapter, so the holder it creates in onCreateViewHolder
        // matches the row it binds later.
        return adapter.getItemViewType(position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        adapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return adapter.getItemCount();
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }
}
