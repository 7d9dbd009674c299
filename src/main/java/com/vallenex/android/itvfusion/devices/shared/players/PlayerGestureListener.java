/*
 * Turns Android GestureDetector events into OnPlayerGestureListener calls. Flings become up, down,
 * left or right callbacks, and single tap, double tap and long press pass straight through. A null
 * listener makes every callback a no-op.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    private final OnPlayerGestureListener mListener;

    public PlayerGestureListener(OnPlayerGestureListener playerActivity) {
        this.mListener = playerActivity;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the touch so GestureDetector keeps delivering the fling and tap
        // events that follow.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        // The vertical case wins when its speed is over 50 and larger than the horizontal speed.
        // For example, vX=30, vY=-200 gives onGestureUp, since screen y grows downward.
        if (mListener != null
                && Math.abs(vY) > 50.0F
                && Math.abs(vY) > Math.abs(vX)) {
            if (vY < 0) mListener.onGestureUp();
            else mListener.onGestureDown();
            return true;
        }
        // Equal speeds, such as 100 and 100, fail both checks and fall through to false.
        if (mListener != null
                && Math.abs(vX) > 50.0F
                && Math.abs(vX) > Math.abs(vY)) {
            if (vX < 0) mListener.onGestureLeft();
            else mListener.onGestureRight();
            return true;

        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mListener != null) {
            mListener.onSingleTap();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mListener != null)
            mListener.onLongClick();
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mListener != null)
            mListener.onDoubleTap();
        // Returns true even when there is no listener.
        return true;
    }
}
