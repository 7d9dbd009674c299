/*
 * Holds a horizontal scroll position until the view next draws, then jumps there once. Setting the
 * position only stores it. The jump happens in onDraw, after layout has sized the content, since
 * HorizontalScrollView's scrollTo clamps x to the scrollable range.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that applies a deferred initial scroll position on its next draw.
 */
public class ExtendedHorizontalScrollView extends HorizontalScrollView {

    /**
     * -1 means nothing pending.
     */
    private int initialScrollPosition = -1;

    public ExtendedHorizontalScrollView(Context context) {
        super(context);
    }

    public ExtendedHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A later call before the next draw replaces the pending value, and passing -1 cancels it.
     * Nothing here requests a redraw, so the jump waits for the next draw.
     */
    public void setInitialScrollPosition(int initialScrollPosition) {
        this.initialScrollPosition = initialScrollPosition;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Applied once, then cleared.
        if (initialScrollPosition != -1) {
            scrollTo(initialScrollPosition, 0);
            // Clearing it means later draws, including those caused by this scroll, leave the
            // user's own scrolling alone.
            initialScrollPosition = -1;
        }
    }
}
