package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.vallenex.android.MinervaActivity;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** NFC hand-over: the NDEF message one device's SharedMain builds, received by another at launch or while running. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {

    private static final String CHANNEL_1 = "/api/content/live/channels/1";

    @Before
    public void enableNfc() {
        MultiscreenTest.endMainScreens();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @After
    public void release() {
        MultiscreenTest.endMainScreens();
    }

    @Test
    public void phoneResumesAtLaunchWhatAnotherDeviceHandsOver() throws Exception {
        resumesAtLaunch();
    }

    @Test
    @Config(qualifiers = MultiscreenTest.TABLET)
    public void tabletResumesAtLaunchWhatAnotherDeviceHandsOver() throws Exception {
        resumesAtLaunch();
    }

    @Test
    public void phoneResumesWhileRunningWhatAnotherDeviceHandsOver() throws Exception {
        resumesWhileRunning();
    }

    @Test
    @Config(qualifiers = MultiscreenTest.TABLET)
    public void tabletResumesWhileRunningWhatAnotherDeviceHandsOver() throws Exception {
        resumesWhileRunning();
    }

    /** The other device is started by the touch: Initializer takes the message, and the item resumes after sign-in. */
    private static void resumesAtLaunch() throws Exception {
        ActivityController<? extends Activity> sender = signIn(AppDriver.startToLogin());
        NdefMessage handOver = watchChannelOneAndTouch((SharedMain) sender.get());
        // The sending device is only simulated in this process: it is closed before the receiving one starts.
        sender.pause().stop().destroy();

        Initializer initializer = Robolectric.buildActivity(Initializer.class, ndefIntent(handOver)).setup().get();
        Intent login = Shadows.shadowOf(initializer).getNextStartedActivity();
        Activity loginScreen = Robolectric.buildActivity(Initializer.getLoginClass(initializer.getResources()), login).setup().get();
        // This device signed in before, so it signs in again by itself (a tablet's chooser on a tap of the account).
        SharedMain main = (SharedMain) mainOf(loginScreen).get();
        assertResumed(main);
    }

    /** The other device plays another channel when touched. */
    private static void resumesWhileRunning() throws Exception {
        ActivityController<? extends Activity> controller = signIn(AppDriver.startToLogin());
        SharedMain main = (SharedMain) controller.get();
        NdefMessage handOver = watchChannelOneAndTouch(main);
        MultiscreenTest.tapChannel(main, 1);
        AppDriver.waitUntil("another channel playing", () -> !CHANNEL_1.equals(main.getPlayer().getPlaybackCopy().getUri()));

        // Foreground dispatch delivers the intent to the running activity, which Android pauses first.
        controller.pause().newIntent(ndefIntent(handOver)).resume();
        assertResumed(main);
    }

    /**
     * Four MIME records (application/com.vallenex.android.itvfusion.devices) hold whether something plays, the
     * customer id, the item's uri and its position in seconds; the application record follows. With nothing
     * playing they hold false, NO_CUSTOMER, NULL and 0.
     */
    @Test
    public void ndefRecordLayout() throws Exception {
        SharedMain main = (SharedMain) signIn(AppDriver.startToLogin()).get();
        assertEquals("[false, NO_CUSTOMER, NULL, 0]", payloads(touch(main)));
        NdefMessage handOver = watchChannelOneAndTouch(main);
        assertEquals("[true, 1001, " + CHANNEL_1 + ", 90]", payloads(handOver));
        for (int i = 0; i < 4; i++) {
            assertEquals(NdefRecord.TNF_MIME_MEDIA, handOver.getRecords()[i].getTnf());
            assertEquals("application/com.vallenex.android.itvfusion.devices", handOver.getRecords()[i].toMimeType());
        }
        assertEquals(NdefRecord.createApplicationRecord("com.vallenex.android.itvfusion.devices"), handOver.getRecords()[4]);
    }

    /** The login passes the hand-over on to the main screen only when it comes from the signed-in customer. */
    @Test
    public void anotherCustomersHandOverIsIgnored() throws Exception {
        Activity carolLogin = AppDriver.startToLogin();
        AppDriver.typeLogin(carolLogin, AppDriver.serverAddress(), "carol", "carol123");
        ActivityController<? extends Activity> sender = mainOf(carolLogin);
        NdefMessage carols = watchChannelOneAndTouch((SharedMain) sender.get());
        // Carol signs out, so the login screen below waits for alice.
        MultiscreenTest.menu((SharedMain) sender.get()).performIdentifierAction(R.id.menu_logout, 0);
        sender.pause().stop().destroy();

        Initializer initializer = Robolectric.buildActivity(Initializer.class, ndefIntent(carols)).setup().get();
        Activity loginScreen = Robolectric.buildActivity(Initializer.getLoginClass(initializer.getResources()),
                Shadows.shadowOf(initializer).getNextStartedActivity()).setup().get();
        assertEquals(CHANNEL_1, loginScreen.getIntent().getStringExtra("NFC_URI"));
        assertNull(signIn(loginScreen).get().getIntent().getStringExtra("NFC_URI"));
    }

    private static NdefMessage touch(SharedMain main) {
        return Shadows.shadowOf(NfcAdapter.getDefaultAdapter(main)).getNdefPushMessageCallback().createNdefMessage(null);
    }

    private static String payloads(NdefMessage message) {
        List<String> payloads = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            payloads.add(new String(message.getRecords()[i].getPayload()));
        }
        return payloads.toString();
    }

    /** The NDEF intent the system delivers when another device's message is touched. */
    private static Intent ndefIntent(NdefMessage message) {
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setType("application/com.vallenex.android.itvfusion.devices")
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
    }

    /** Plays the first channel of the guide for 90 s, then builds the message a touch sends, as Android Beam asks for it. */
    private static NdefMessage watchChannelOneAndTouch(SharedMain main) {
        MultiscreenTest.openGuide(main);
        MultiscreenTest.tapChannel(main, 0);
        MultiscreenTest.startSurfaces(main);
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        // A programme that ended meanwhile started its successor's parental check, and only one playback request
        // may be in flight in the process: it is let finish before anything else is played.
        AppDriver.waitUntil("the programme change", () -> !playbackRequestInFlight());
        return touch(main);
    }

    private static boolean playbackRequestInFlight() {
        try {
            Field locked = MinervaActivity.StartPlaybackTask.class.getDeclaredField("locked");
            locked.setAccessible(true);
            return locked.getBoolean(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void assertResumed(SharedMain main) {
        MultiscreenTest.startSurfaces(main);
        AppDriver.waitUntil("channel 1 playing", () -> main.getPlayer().getPlaybackCopy() != null
                && CHANNEL_1.equals(main.getPlayer().getPlaybackCopy().getUri()));
        assertTrue("position " + main.getPlayer().getPosition(), main.getPlayer().getPosition() >= 90);
    }

    /** Signs in on the login screen as AppDriver does, keeping the main activity's controller. */
    private static ActivityController<? extends Activity> signIn(Activity login) throws Exception {
        AppDriver.typeLogin(login, AppDriver.serverAddress(), "alice", "alice123");
        return mainOf(login);
    }

    private static ActivityController<? extends Activity> mainOf(Activity login) throws Exception {
        Intent started = AppDriver.mainIntent(login);
        ActivityController<? extends Activity> main = Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }
}
