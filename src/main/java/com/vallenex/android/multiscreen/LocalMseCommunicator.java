/*
 * Single-instance UDP communicator for screens on the local network. The constructor starts a
 * background thread that listens on port 7878, passes each text message from another host to the
 * registered listener, and sends any reply back to the sender's address and port. Outgoing
 * commands each use a fresh short-lived socket on a ParallelTask, optionally delayed, and go to
 * the device's port 7878. setLocalAddress must be called before incoming packets are handled.
 * release stops the loop by clearing the flag and closing the listener socket.
 */
package com.vallenex.android.multiscreen;

import android.net.TrafficStats;
import android.net.wifi.WifiManager;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.interfaces.OnCommandReceivedListener;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;

public class LocalMseCommunicator extends AbsMseCommunicator {

    private static final String TAG = "LocalMseCommunicator";
    /**
     * Used both for listening and as the destination port of sent commands.
     */
    private static final int LISTENER_PORT = 7878;
    /**
     * Read timeout in milliseconds applied to each per-command socket.
     */
    private static final int SOCKET_TIMEOUT = 1000;

    /**
     * Checked once per receive loop pass; release clears it, and the listener thread then exits
     * after its current receive fails.
     */
    private boolean continueRun = true;

    private DatagramSocket listenerSocket;

    private static LocalMseCommunicator mInstance = null;
    private static InetAddress localAddress;
    private static WifiManager wifiManager;

    /**
     * Until this is called with a non-null address, the listener drops every incoming packet.
     */
    public static void setLocalAddress(InetAddress localAddress, WifiManager wifiManager) {
        LocalMseCommunicator.localAddress = localAddress;
        LocalMseCommunicator.wifiManager = wifiManager;
    }

    LocalMseCommunicator() {

        Thread listenerThread = new Thread() {
            @Override
            public void run() {
                TrafficStats.setThreadStatsTag(1);
                try {
                    listenerSocket = new MulticastSocket(LISTENER_PORT);
                    listenerSocket.setBroadcast(true);
                    // Zero means receive blocks indefinitely, so closing the socket is the way to
                    // unblock it.
                    listenerSocket.setSoTimeout(0);
                } catch (IOException e) {
                    ItvLog.e(TAG, e.toString());
                    if (listenerSocket != null) {
                        listenerSocket.close();
                    }
                    return;
                }

                // Reused for every packet; a datagram longer than 1000 bytes is truncated to fit.
                byte buf[] = new byte[1000];
                while (continueRun) {
                    WifiManager.MulticastLock lock = null;
                    try {
                        if (wifiManager != null) {
                            // A multicast lock is held only around each receive, and only when a
                            // WifiManager was provided. It is released on both the success and the
                            // IOException paths.
                            lock = wifiManager.createMulticastLock("ITV_SCREEN_LISTENER_PORT");

                            lock.acquire();
                        }
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        listenerSocket.receive(packet);
                        // ignore packets sent by this device itself
                        if (localAddress != null && !packet.getAddress().equals(localAddress)) {
                            String message = new String(packet.getData(), packet.getOffset(), packet.getLength());
                            ItvLog.d(TAG, "received " + message);
                            if (mListenerRef != null) {
                                OnCommandReceivedListener listener = mListenerRef.get();
                                if (listener != null) {
                                    // The listener's return value is the reply. Null means no
                                    // reply is sent; otherwise its bytes go back to the sender's
                                    // address and port.
                                    message = listener.onCommandReceived(packet.getAddress(), message, LocalMseCommunicator.class);
                                    if (message != null) {
                                        DatagramPacket expectedResultPacket = new DatagramPacket(message.getBytes(), message.getBytes().length);
                                        expectedResultPacket.setAddress(packet.getAddress());
                                        expectedResultPacket.setPort(packet.getPort());
                                        listenerSocket.send(expectedResultPacket);
                                    }
                                }
                            }
                        }
                        if (lock != null) {
                            lock.release();
                        }
                    } catch (IOException e) {
                        ItvLog.e(TAG, e.toString());
                        if (lock != null) {
                            lock.release();
                        }
                    }
                }
                ItvLog.wtf(TAG, "LISTENER HAS STOPPED");
            }
        };
        listenerThread.start();
        ItvLog.i(TAG, "Listener started");

        // mInstance is set here and again by instantiate, so getInstance works as soon as
        // construction finishes.
        mInstance = this;
    }

    public static void instantiate() {
        mInstance = new LocalMseCommunicator();
        ItvFusionApp.onSingletonInstantiated(mInstance);
    }

    /**
     * Throws instead of creating lazily; instantiate must run first.
     * ItvScreenDevice.getCommunicator calls this method by reflection.
     */
    public static LocalMseCommunicator getInstance() throws InstantiationException {
        if (mInstance == null) {
            throw new InstantiationException(LocalMseCommunicator.class.getSimpleName() + " not instantiated");
        }
        return mInstance;
    }

    @Override
    public synchronized void sendCommandDelayed(ItvScreenDevice device, final String command, boolean expectAnswer, final int delay) {
        if (device == null) {
            return;
        }

        final InetAddress destinationAddress = device.getAddress();
        DatagramSocket msgSocket;
        final int timeout = SOCKET_TIMEOUT;

        msgSocket = null;
        try {
            msgSocket = new DatagramSocket();
            msgSocket.setSoTimeout(timeout);
            msgSocket.setBroadcast(true);
        } catch (SocketException e) {
            if (msgSocket != null) {
                ItvLog.d(TAG, "Socket init failed, closing: " + msgSocket.toString());
                msgSocket.close();
            }
            ItvLog.e(TAG, e.toString());
            return;
        }

        try {
            new ParallelTask<DatagramSocket, Void, Void>() {
                @Override
                protected Void doInBackground(DatagramSocket... msgSocket) {
                    try {
                        // A zero delay skips the wait entirely, because wait(0) would block until
                        // notified.
                        if (delay != 0) {
                            synchronized (msgSocket[0]) {
                                msgSocket[0].wait(delay);
                            }
                        }
                        // A device without an address sends nothing, though the socket is still
                        // closed.
                        if (destinationAddress != null) {
                            msgSocket[0].send(new DatagramPacket(command.getBytes(), 0, command.getBytes().length, destinationAddress, LISTENER_PORT));
                            ItvLog.d(TAG, command + " sent to " + destinationAddress.getHostAddress());
                        }
                    } catch (SocketException e) {
                        ItvLog.e(TAG, e.toString());

                    } catch (InterruptedException e) {
                        ItvLog.e(TAG, e.toString());

                    } catch (IOException e) {
                        ItvLog.e(TAG, "Unable to send: " + command);

                    } finally {
                        if (msgSocket[0] != null) {
                            msgSocket[0].close();
                        }
                    }
                    return null;
                }
            }.exec(msgSocket);
        } catch (Exception e) {
            ItvLog.e(TAG, e.toString());
            msgSocket.close();
        }
    }

    @Override
    public void cleanup() {
    }

    private void closeSockets() {
        continueRun = false;
        if (listenerSocket != null) {
            listenerSocket.close();
        }
    }

    /**
     * Closing the listener socket makes the blocked receive throw. The loop logs it, sees
     * continueRun is false and ends. Clearing mInstance makes later getInstance calls throw until
     * instantiate runs again.
     */
    public static void release() {
        if (mInstance != null) {
            mInstance.closeSockets();
        }
        mInstance = null;
    }

    public static boolean isInstantiated() {
        return (mInstance != null);
    }
}
