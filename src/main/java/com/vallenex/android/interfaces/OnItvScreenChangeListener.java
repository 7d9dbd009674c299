package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.ItvScreenDevice;

/**
 * Told when the list of known multiscreen devices changes.
 */
public interface OnItvScreenChangeListener {

    void itvScreenAdded(ItvScreenDevice device);

    void itvScreenRemoved(ItvScreenDevice device);

    void itvScreenListUpdated(ItvScreenDevice[] deviceList);

    /**
     * Asks the listener to add the companion device if the device list presents it.
     */
    void itvScreenAddCompanionDeviceIfPresentedToList();

}
