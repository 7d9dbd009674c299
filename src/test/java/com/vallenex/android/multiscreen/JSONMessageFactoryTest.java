/*
 * Drives StbManager with messages built by JSONMessageFactory and with hand-written MSCS messages,
 * as if they came through MscsHttpCommunicator, and records what reaches a stub
 * PlayerCommunicator. Setup installs a session whose data manager reports fixed device and
 * customer ids, which the factory writes into outgoing messages. It then initializes the
 * StbManager singleton, and teardown releases it and clears the session so each test starts over.
 * After each received message the main looper is idled, so work the manager posted there has run
 * before the test checks the calls or the device lists.
 */
package com.vallenex.android.multiscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ItvScreenType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.multiscreen.messagefactory.JSONMessageFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSONMessageFactoryTest {
    /**
     * Player callbacks in arrival order, one string each, compared as a whole list by the first
     * test.
     */
    private final List<String> calls = new ArrayList<>();
    private StbManager manager;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The data manager's constructor takes the session, so the session's override reads the
        // manager through this one-element array, which is filled once both exist.
        final SessionDataManager[] data = new SessionDataManager[1];
        ItvSession session = new ItvSession(app, DeviceFollowData.DeviceType.PHONE, null, false, null) {
            @Override
            public SessionDataManager getSessionData() {
                return data[0];
            }
        };
        // Fixes the device and customer ids: factory messages carry them, and mscs uses the same
        // customer id for incoming messages.
        data[0] = new SessionDataManager(app, "localhost", "7780", false, session) {
            @Override
            public String getDeviceId() {
                return "phone-1";
            }

            @Override
            public String getCustomerId() {
                return "customer-9";
            }
        };
        ItvSession.setInstance(session);
        // This device registers as an Android phone named Phone, and the player stub is attached
        // once the instance exists.
        StbManager.initialize(app, data[0], ItvScreenType.ANDROID_PHONE, "Phone");
        StbManager.instantiate(data[0], null);
        manager = StbManager.getInstance();
        // player is an instance field, set when the test object is constructed, so it already
        // exists here even though it is declared further down.
        manager.setPlayerCommunicator(player);
    }

    @After
    public void tearDown() {
        // Both are process-wide singletons; without this, one test's screens and session would
        // carry into the next.
        StbManager.release();
        ItvSession.setInstance(null);
    }

    private void receive(String message) {
        // The text arrives with a null address and MscsHttpCommunicator as its source; the reply
        // is not needed here.
        manager.onCommandReceived(null, message, MscsHttpCommunicator.class);
        // Runs what the manager posted to the main looper; without it the player calls may not
        // have happened when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an incoming message with this device's customer id and a fixed name and protocol
     * version; only command, type and sender id vary.
     */
    private static String mscs(String command, String type, String deviceId) throws Exception {
        return new JSONObject().put("Command", command).put("CustomerID", "customer-9").put("Type", type)
                .put("DeviceID", deviceId).put("DeviceName", "Bedroom").put("ProtocolVersion", "2.0").toString();
    }

    @Test
    public void commandsCarryTheirSenderAndReachThePlayerOfTheScreenThatSentThem() throws Exception {
        JSONObject push = new JSONObject(JSONMessageFactory.newPushMessage("tv://channel/7", 95, 42, "NETWORK_RECORDING"));
        assertEquals("PushContent", push.getString("Command"));
        assertEquals("customer-9", push.getString("CustomerID"));
        // The factory takes the ids from the session data set up above, not from its arguments.
        assertEquals("phone-1", push.getString("DeviceID"));
        assertEquals("95", push.getString("Position"));

        // Messages are read back as coming from the screen whose id they carry.
        ItvScreenDevice sender = ItvScreenType.STB.instantiate("phone-1", "Box", MscsHttpCommunicator.class);
        // The sender is registered under phone-1, the id the factory wrote into the messages, so
        // received messages are matched to it and reach the player with it as device.
        manager.add(sender);
        receive(push.toString());
        // The status goes out as NO_CONTENT's numeric value and comes back to the player as the
        // enum, with the same id 42.
        receive(JSONMessageFactory.newNotificationMessage(PlayStatus.NO_CONTENT.getValue(), 42));
        // The argument 5 does not appear in the record: the stub notes only that a pull happened,
        // and returns null.
        receive(JSONMessageFactory.newPullMessage(5));
        // Each receive idles the looper before the next is sent, so the list follows the order of
        // sending.
        assertEquals(List.of("push " + sender + " 42 tv://channel/7 95 NETWORK_RECORDING",
                "notification " + sender + " 42 NO_CONTENT", "pull"), calls);
    }

    @Test
    public void mscsListAddsAndRemovesOtherScreensAndTheirCapabilities() throws Exception {
        receive(mscs("Hello", "STB", "stb-2"));
        // This Hello carries the local device's own id, phone-1, and the list afterwards still
        // holds only stb-2.
        receive(mscs("Hello", "ANDROID_PHONE", "phone-1"));
        List<ItvScreenDevice> screens = manager.getAllDevicesFrom(MscsHttpCommunicator.class);
        assertEquals(1, screens.size());
        ItvScreenDevice stb = screens.get(0);
        assertEquals("stb-2", stb.getIdentifier());
        assertTrue(manager.getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.TRANSCODING).isEmpty());

        // ContentAvailable naming Transcoding under the responding-capability tag gives stb-2 that
        // capability, and the capability query returns the same screen object.
        receive(new JSONObject(mscs("ContentAvailable", "STB", "stb-2"))
                .put(JSONMessageFactory.RESPONDING_CAPABILITY_TAG, "Transcoding").toString());
        assertEquals(List.of(stb), manager.getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.TRANSCODING));

        // ByeBye from stb-2 removes it, leaving no MSCS screens at all.
        receive(mscs("ByeBye", "STB", "stb-2"));
        assertTrue(manager.getAllDevicesFrom(MscsHttpCommunicator.class).isEmpty());
    }

    /**
     * Records push, pull and notification calls; availableContent and stopPlayback are empty here,
     * and pushContent returns false.
     */
    private final PlayerCommunicator player = new PlayerCommunicator() {
        @Override
        public void availableContent(ItvScreenDevice device, int id, String uri, String url) {
        }

        @Override
        public boolean pushContent(ItvScreenDevice device, int id, String uri, int position, String type) {
            calls.add("push " + device + " " + id + " " + uri + " " + position + " " + type);
            return false;
        }

        @Override
        public void stopPlayback(int id) {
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
