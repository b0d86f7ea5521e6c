/*
 * Wraps another RecyclerView adapter for the sliding dialog's pager. When mode is 1 every call
 * passes straight through to the wrapped adapter. In any other mode it adds one mask page before
 * and one after the wrapped items, inflated from a fixed layout. It also shifts the other
 * positions down by one before delegating.
 */
package com.alrivel.doweing.widget.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenlavik.nv.camera.R;

public class LoopAdapter extends RecyclerView.Adapter {

    class MaskViewHolder extends RecyclerView.ViewHolder {

        MaskViewHolder(View itemView) {
            super(itemView);
        }
    }

    private RecyclerView.Adapter wrapped;
    /**
     * 1 means pass-through; any other value adds the two mask pages.
     */
    private int mode;

    LoopAdapter(RecyclerView.Adapter _wrapped, int _mode) {
        wrapped = _wrapped;
        mode = _mode;
    }

    @Override
    public int getItemCount() {
        int total = wrapped.getItemCount();
        if (mode == 1) {
            // Outside mode 1 the count grows by two, so 3 wrapped items give 5 positions, while an
            // empty wrapped adapter gives 0 with no masks at all.
            return total > 0 ? total : 0;
        } else {
            return total > 0 ? total + 2 : 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (mode == 1) {
            return wrapped.getItemViewType(position);
        } else {
            // The ends get type 0 and every real page gets type 1, so the wrapped adapter's own
            // view types are not consulted outside mode 1.
            return position == 0 || position == getItemCount() - 1 ? 0 : 1;
        }
    }

    @Override
    public long getItemId(int position) {
        if (mode != 1) {
            // Mask pages use the base adapter id; for real pages, position 2 of 5 maps to wrapped
            // position 1.
            if (position == 0 || position == getItemCount() - 1)
                return super.getItemId(position);
            position -= 1;
        }
        return wrapped.getItemId(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (mode != 1) {
            // Mask pages are never bound; their inflated layout is shown as is.
            if (position == 0 || position == getItemCount() - 1)
                return;
            position -= 1;
        }
        wrapped.onBindViewHolder(viewHolder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Type 0 only means a mask outside mode 1; otherwise the wrapped adapter creates the
        // holder, and outside mode 1 it receives type 1.
        if (mode != 1 && viewType == 0) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_dialog_mask,viewGroup,false);
            return new MaskViewHolder(view);
        }
        return wrapped.onCreateViewHolder(viewGroup, viewType);
    }
}
