package com.vallenex.android.itvfusion.devices.shared.interfaces;

public interface SizeChangedListener {

    /**
     * Called after the view that holds this listener changed its size.
     */
    void onSizeChanged(int widthNew, int heightNew, int widthOld, int heightOld);
}
