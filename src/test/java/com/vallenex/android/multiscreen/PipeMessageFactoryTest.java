/*
 * Drives StbManager with pipe-separated messages from PipeMessageFactory, as if they came through
 * LocalMseCommunicator from one address, and records what reaches a stub PlayerCommunicator. Setup
 * sets the static device type and name before creating the singleton, because the hello message is
 * built from them, and teardown releases the singleton. The first test shows a HELLO registering
 * its sender by address, after which that sender's commands reach the player. The second shows
 * DISCOVER answered with a reply but no registration, and commands from an address that never said
 * hello dropped.
 */
package com.vallenex.android.multiscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.multiscreen.messagefactory.PipeMessageFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PipeMessageFactoryTest {
    private final List<String> calls = new ArrayList<>();
    private StbManager manager;
    private InetAddress box;

    @Before
    public void setUp() throws Exception {
        // These statics feed the hello message, so they are set before instantiate, which here
        // gets no session data.
        StbManager.deviceType = ItvScreenType.STB;
        StbManager.deviceName = "Living room";
        StbManager.instantiate(null, null);
        manager = StbManager.getInstance();
        manager.setPlayerCommunicator(player);
        // A fixed private-network address plays the other screen; getByName on an IP literal needs
        // no name lookup.
        box = InetAddress.getByName("192.168.1.20");
    }

    @After
    public void tearDown() {
        StbManager.release();
    }

    private String receive(String message, InetAddress from) {
        // Returns the manager's reply, if any, so tests can check answers such as the one to
        // DISCOVER; idling the main looper then lets posted player calls run.
        String reply = manager.onCommandReceived(from, message, LocalMseCommunicator.class);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void helloAddsTheScreenWhoseCommandsThenReachThePlayer() {
        // The fields are command, device type and device name, joined by a vertical bar.
        assertEquals("HELLO|STB|Living room", PipeMessageFactory.newHelloMessage());
        // The box sends the same hello, so it is registered with type STB, the name Living room
        // and the address the message came from.
        receive(PipeMessageFactory.newHelloMessage(), box);
        List<ItvScreenDevice> screens = manager.getAllDevicesFrom(LocalMseCommunicator.class);
        assertEquals(1, screens.size());
        ItvScreenDevice screen = screens.get(0);
        assertEquals(ItvScreenType.STB, screen.getType());
        assertEquals("Living room", screen.getName());
        assertEquals(box, screen.getAddress());

        // The box is now known, so each command reaches the player with that screen as device.
        receive(PipeMessageFactory.newPushMessage("tv://channel/7", 95, 42, "NETWORK_RECORDING"), box);
        receive(PipeMessageFactory.newNotificationMessage(PlayStatus.PARENTAL.getValue(), 42), box);
        // Stop carries only an id, and stopPlayback takes no device.
        receive(PipeMessageFactory.newStopMessage(3), box);
        assertEquals(List.of("push " + screen + " 42 tv://channel/7 95 NETWORK_RECORDING",
                "notification " + screen + " 42 PARENTAL", "stop 3"), calls);
    }

    @Test
    public void discoveryIsAnsweredAndStrangersAreIgnored() throws Exception {
        // DISCOVER is answered with this device's hello as the reply and does not add the asker to
        // the list.
        assertEquals("HELLO|STB|Living room", receive("DISCOVER", box));
        assertTrue(manager.getAllDevicesFrom(LocalMseCommunicator.class).isEmpty());

        // The box never said hello, so the push gets no reply and never reaches the player;
        // building it with a null type does not fail.
        assertNull(receive(PipeMessageFactory.newPushMessage("tv://channel/7", 0, 1, null), box));
        // An unknown command is ignored without an exception and without a player call.
        receive("NO_SUCH_COMMAND|1", box);
        assertTrue(calls.isEmpty());
    }

    /**
     * Every callback records itself here, so any command that got through would show up in calls.
     */
    private final PlayerCommunicator player = new PlayerCommunicator() {
        @Override
        public void availableContent(ItvScreenDevice device, int id, String uri, String url) {
            calls.add("available " + device + " " + id + " " + uri + " " + url);
        }

        @Override
        public boolean pushContent(ItvScreenDevice device, int id, String uri, int position, String type) {
            calls.add("push " + device + " " + id + " " + uri + " " + position + " " + type);
            return false;
        }

        @Override
        public void stopPlayback(int id) {
            calls.add("stop " + id);
        }

        @Override
        public Playable pullContent() {
            calls.add("pull");
            return null;
        }

        @Override
        public void onNotificationReceived(ItvScreenDevice device, int id, PlayStatus status) {
            calls.add("notification " + device + " " + id + " " + status);
        }
    };
}
