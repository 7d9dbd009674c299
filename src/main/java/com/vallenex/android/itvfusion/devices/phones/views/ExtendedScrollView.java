/*
 * Scroll view that reports each scroll change to one optional listener, jumps to a stored offset
 * on the next layout request, and finds the child covering a given vertical position.
 */
package com.vallenex.android.itvfusion.devices.phones.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ExtendedScrollView extends ScrollView {

    private static final String TAG = ExtendedScrollView.class.getSimpleName();

    private ScrollListener listener;

    /**
     * The value -1 means no scroll is pending; the field starts at 0, so the first layout request
     * scrolls to the top.
     */
    private int initialScrollPosition;

    public ExtendedScrollView(Context context) {
        super(context);
    }

    public ExtendedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollListener(ScrollListener listener) {
        this.listener = listener;
    }

    public ScrollListener getScrollListener() {
        return listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (listener != null) {
            listener.onScroll(this, l, t, oldl, oldt);
        }
    }

    public void setScrollPosition(int initialScrollPosition) {
        this.initialScrollPosition = initialScrollPosition;
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        // The stored offset is applied once and then cleared to -1, so later layout requests don't
        // move the view.
        if (initialScrollPosition != -1) {
            scrollTo(0, initialScrollPosition);
            initialScrollPosition = -1;
        }
    }

    /**
     * Returns the last child whose top is at or above y, and this assumes the children are ordered
     * by top. For example, with tops 0, 100 and 250 and y = 120, index 2's top of 250 exceeds 120,
     * so the child at index 1 is returned.
     */
    public View getChildAtY(int y) {
        int length = getChildCount();

        int index = 0;
        while (index < length - 1) {
            if (getChildAt(index + 1).getTop() > y) {
                return getChildAt(index);
            }
            index++;
        }

        // Also covers a y past every top; with no children this asks for index -1, which gives
        // null.
        return getChildAt(length - 1);
    }

    public interface ScrollListener {

        void onScroll(ExtendedScrollView view, int l, int t, int oldl, int oldt);

        void reset();
    }
}
