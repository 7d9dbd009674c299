/*
 * Checks that LocalMseCommunicator holds a Wi-Fi multicast lock while its listener waits for
 * packets and gives it up once released. It uses the loopback address and the Robolectric Wi-Fi
 * manager, whose shadow counts active locks; each state is awaited rather than read once, since it
 * is reached after the calls return.
 */
package com.vallenex.android.multiscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.vallenex.android.itvfusion.devices.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalMseCommunicatorTest {

    @After
    public void tearDown() {
        // Both the instance and the local address are static, so clearing them keeps this test's
        // listener and address out of other tests.
        LocalMseCommunicator.release();
        LocalMseCommunicator.setLocalAddress(null, null);
    }

    @Test
    public void releasingTheListenerLetsGoOfItsMulticastLock() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadowWifi = shadowOf(wifi);
        // Set before instantiate, so the listener starts with this address and Wi-Fi manager.
        LocalMseCommunicator.setLocalAddress(InetAddress.getLoopbackAddress(), wifi);
        LocalMseCommunicator.instantiate();
        // One active lock means the listener has taken it; waiting here also means release comes
        // while the receive is blocked.
        AppDriver.waitUntil("the receive's multicast lock", () -> shadowWifi.getActiveLockCount() == 1);

        // Closing the socket makes the blocked receive fail.
        LocalMseCommunicator.release();
        AppDriver.waitUntil("the multicast lock's release", () -> shadowWifi.getActiveLockCount() == 0);
    }
}
