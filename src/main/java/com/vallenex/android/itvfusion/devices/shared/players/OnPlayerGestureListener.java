/*
 * Callbacks for swipe directions, taps and long press, called by PlayerGestureListener.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

public interface OnPlayerGestureListener {
    void onGestureUp();
    void onGestureDown();
    void onGestureRight();
    void onGestureLeft();
    void onSingleTap();
    void onDoubleTap();
    void onLongClick();
}
