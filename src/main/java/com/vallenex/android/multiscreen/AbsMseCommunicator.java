package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.interfaces.Singleton;

import java.lang.ref.WeakReference;

/**
 * A transport for multiscreen messages. Each subclass is a singleton reached through its own
 * static getInstance, and hands what it receives to the one listener held here.
 */
public abstract class AbsMseCommunicator implements Singleton {

    /**
     * Shared by every communicator, so commands from all transports reach the same listener. Set
     * by StbManager when it starts.
     */
    static WeakReference<OnCommandReceivedListener> mListenerRef;

    /**
     * Sends the payload to the device, after the delay in milliseconds where the transport
     * supports one.
     */
    public abstract void sendCommandDelayed(ItvScreenDevice device, String payload, boolean expectAnswer, int delay);

    /**
     * Each transport registers under its own class.
     */
    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }
}
