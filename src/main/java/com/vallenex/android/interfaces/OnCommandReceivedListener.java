package com.vallenex.android.interfaces;

import com.vallenex.android.multiscreen.AbsMseCommunicator;

import java.net.InetAddress;

/**
 * Receives the multiscreen commands that a communicator gets from other devices.
 */
public interface OnCommandReceivedListener {

    /**
     * @param from    the sender's address, or null when the communicator does not know it
     * @param message the command as received
     * @param source  the communicator the command came through
     * @return the reply to send back to the sender, or null for none
     */
    String onCommandReceived(InetAddress from, String message, Class<? extends AbsMseCommunicator> source);

}
