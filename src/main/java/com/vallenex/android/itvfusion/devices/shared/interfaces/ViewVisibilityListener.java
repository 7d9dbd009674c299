/*
 * Declares a callback that receives a view and two integer visibility values.
 */
package com.vallenex.android.itvfusion.devices.shared.interfaces;

import android.view.View;

public interface ViewVisibilityListener {

    void onVisibilityChanged(View v, int visibility, int actual);
}
