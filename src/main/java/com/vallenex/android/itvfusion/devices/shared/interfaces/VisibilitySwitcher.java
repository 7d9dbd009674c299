/*
 * Two-method interface through which callers hide or show an object.
 */
package com.vallenex.android.itvfusion.devices.shared.interfaces;

public interface VisibilitySwitcher {

    void hide();

    void show();
}
