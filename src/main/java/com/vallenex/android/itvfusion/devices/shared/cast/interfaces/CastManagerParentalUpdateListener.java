/*
 * Listener interface whose single callback receives a CastManager.CastParentalStatus value.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.interfaces;

import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;

public interface CastManagerParentalUpdateListener {

    void onParentalUpdate(CastManager.CastParentalStatus status);
}
