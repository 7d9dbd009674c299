/*
 * A ScrollView that reports each scroll change to one optional listener, can jump to a stored
 * scroll offset on its next draw, and intercepts touch streams only when a gesture detector judges
 * the movement mostly vertical. The three constructors differ only in the super call, and each
 * builds the same detector. The stored offset is applied once in onDraw and then reset to -1.
 */
package com.vallenex.android.itvfusion.devices.tablets.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class ExtendedScrollView extends ScrollView {
	/**
	 * Offset to apply on the next draw, with -1 meaning nothing is pending. It starts at 0, so the
	 * first draw scrolls to the top unless setScrollPosition ran earlier.
	 */
	private int initialScrollPosition;
	private GestureDetector mGestureDetector;

	public interface ScrollListener {
	    void onScroll(ExtendedScrollView scrollView, int l, int t, int oldl, int oldt);
	    void reset();
	}

	private ScrollListener listener;

	public void setScrollListener(ScrollListener l) {
		listener = l;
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

	public ExtendedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mGestureDetector = new GestureDetector(context, new YScrollDetector());
	}

	public ExtendedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new YScrollDetector());
	}

	public ExtendedScrollView(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(context, new YScrollDetector());
	}
	
	/**
	 * Nothing moves here; the scroll happens on the next draw.
	 */
	public void setScrollPosition(int to) {
		this.initialScrollPosition = to;
	}
	
	@Override
	public void requestLayout() {
		super.requestLayout();
	}
	
	/**
	 * Returns the last child whose successor starts below yPos. For example, with children at tops
	 * 0, 100 and 250, yPos 120 stops at i = 1 (250 > 120) and returns the child at top 100. With a
	 * single child the loop never runs and that child is returned.
	 */
	public View getChildAtY(int yPos) {
		for (int i = 0; i < getChildCount() - 1; i++) {
			if (getChildAt(i+1).getTop() > yPos) {
				return getChildAt(i);
			}
		}
		return getChildAt(getChildCount() - 1);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (initialScrollPosition != -1) {
			scrollTo(0, initialScrollPosition);
			initialScrollPosition = -1;
		}
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev) && mGestureDetector.onTouchEvent(ev);
    }
    
    // Return false if we're scrolling in the x direction  
    private class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }
	
}
