/*
 * Gives every RecyclerView item the same pixel margin on all four sides; the dimension resource is
 * converted to pixels once, and that value is reused for each item the RecyclerView asks about.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts the same offset, read from a dimension resource, on every side of each item.
 */
public class ItemOffsetDecoration extends RecyclerView.ItemDecoration {

    private final int itemOffset;

    public ItemOffsetDecoration(Context context, @DimenRes int itemOffsetId) {
        this.itemOffset = context.getResources().getDimensionPixelSize(itemOffsetId);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // This overwrites whatever the super call set, so the gap between two neighbouring items
        // is twice the offset.
        outRect.set(itemOffset, itemOffset, itemOffset, itemOffset);
    }
}
