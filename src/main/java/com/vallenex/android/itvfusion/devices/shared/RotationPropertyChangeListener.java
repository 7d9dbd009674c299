package com.vallenex.android.itvfusion.devices.shared;

/**
 * Implemented by activities that want to hear from App when the system auto-rotate setting changes.
 */
public interface RotationPropertyChangeListener {
    void onSystemRotationPropertyChanged();
}
