/*
 * Activities implement this to hear connectivity changes relayed from App.
 */
package com.vallenex.android.itvfusion.devices.shared;

public interface ConnectionListener {
    void onConnectionChanged(boolean connected);
}
