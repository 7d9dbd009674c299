/*
 * Passes each size change of this layout, after LinearLayout's own handling, to at most one
 * listener, with the new and old width and height unchanged.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.vallenex.android.itvfusion.devices.shared.interfaces.SizeChangedListener;

/**
 * Root layout of a fragment's view that reports its own size changes to one listener.
 */
public class FragmentLayout extends LinearLayout {

    private SizeChangedListener sizeChangedListener;

    public FragmentLayout(Context context) {
        super(context);
    }

    public FragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier listener, and null stops reporting. Size changes that happened before a
     * listener was set are not replayed.
     */
    public void setSizeChangedListener(SizeChangedListener listener) {
        this.sizeChangedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            // On the first layout, the old width and height are 0.
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
