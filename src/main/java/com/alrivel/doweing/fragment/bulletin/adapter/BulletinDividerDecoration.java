/*
 * getItemOffsets reserves the divider's intrinsic height below, or width to the right of, each row
 * but the last, and onDraw paints the divider into exactly that gap. Without a drawable both do
 * nothing, and setDivider does not request a new layout itself.
 */
package com.alrivel.doweing.fragment.bulletin.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Divider between the rows of the bulletin popup list, drawn with the given drawable along the
 * list's orientation; no divider follows the last row.
 */
public class BulletinDividerDecoration extends RecyclerView.ItemDecoration {

    private final int orientation;
    private Drawable divider;

    public BulletinDividerDecoration(Context context, int orientation) {
        // Any value other than LinearLayoutManager.VERTICAL is drawn as horizontal.
        this.orientation = orientation;
    }

    public void setDivider(Drawable divider) {
        this.divider = divider;
    }

    private boolean isLast(View view, RecyclerView parent) {
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        // No adapter counts as last, so nothing is reserved; with 5 items position 4 is the last
        // (4 >= 4).
        return adapter == null || parent.getChildAdapterPosition(view) >= adapter.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null || isLast(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            // The offset goes below the row, where onDraw places the divider at the child's bottom
            // edge.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (divider == null)
            return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isLast(child, parent))
                continue;
            if (orientation == LinearLayoutManager.VERTICAL) {
                int top = child.getBottom();
                // Spans the parent's width inside its left and right padding.
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
            } else {
                int left = child.getRight();
                divider.setBounds(left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(), parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(canvas);
        }
    }
}
