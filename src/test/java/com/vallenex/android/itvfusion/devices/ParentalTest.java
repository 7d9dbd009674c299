/*
 * Drives the parental lock through the real screens under Robolectric, with each scenario run once
 * in the default phone configuration and once with the tablet qualifiers. Both scenarios sign in
 * to the restricted account and then trigger the PIN dialog, either from the guide or from the
 * lock menu item. waitPinDialog finds that dialog and typePin answers it, and the test checks the
 * outcome against the session's parental state and the lock item's title. That state lives in the
 * ItvSession singleton, so the checks read the same object the app changes.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;

import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * The parental lock job, run as the kids' account (bob), for whom most channels are restricted; the
 * PIN that unlocks is the primary account's (alice's, 1234).
 */
@RunWith(RobolectricTestRunner.class)
public class ParentalTest {

    @Test
    public void phoneAsksForThePinOnRestrictedChannelsAndTitles() throws Exception {
        asksForThePinOnRestrictedChannelsAndTitles();
    }

    /**
     * The tablet variants differ only in the qualifiers, which make RecordingsTest.isTablet true
     * so that lockItem and openGuide take the tablet layout.
     */
    @Test
    @Config(qualifiers = RecordingsTest.TABLET)
    public void tabletAsksForThePinOnRestrictedChannelsAndTitles() throws Exception {
        asksForThePinOnRestrictedChannelsAndTitles();
    }

    @Test
    public void phoneLockIconTogglesAndTheLockReturns() throws Exception {
        lockIconTogglesAndTheLockReturns();
    }

    @Test
    @Config(qualifiers = RecordingsTest.TABLET)
    public void tabletLockIconTogglesAndTheLockReturns() throws Exception {
        lockIconTogglesAndTheLockReturns();
    }

    private void asksForThePinOnRestrictedChannelsAndTitles() throws Exception {
        // Signing in leaves the parental lock on, which is the precondition both scenarios rely
        // on.
        Activity main = AppDriver.signIn("bob", "bob123");
        RecordingsTest.openGuide(main);

        // Drama Plus (TV-14) is above the kids' rating: its channel...
        AppDriver.waitUntil("the channel", () -> RecordingsTest.tapGuide(RecordingsTest.guide(main), "Drama Plus", 0));
        // Cancelling the PIN must not start the channel; the player may be null if nothing has
        // played since sign-in.
        waitPinDialog().cancel();
        MinervaPlayer player = ((SharedMain) main).getPlayer();
        assertTrue(player == null || !player.isActive());

        // ...and its programmes ask for the PIN; a wrong one gets the hint.
        AppDriver.waitUntil("the programme", () -> RecordingsTest.tapGuide(RecordingsTest.guide(main), "Drama Plus", 0.9f));
        AlertDialog pin = waitPinDialog();
        // A wrong PIN keeps the dialog open, clears the field, puts the wrong_pin text in its hint
        // and leaves the lock on.
        EditText field = typePin(pin, "9999");
        assertTrue(pin.isShowing());
        assertEquals(main.getString(R.string.wrong_pin), field.getHint().toString());
        assertEquals("", field.getText().toString());
        assertTrue(ItvSession.getInstance().getParental().isLocked());
        // The correct PIN closes the dialog and unlocks, so the menu item now offers to lock
        // again.
        typePin(pin, "1234");
        assertFalse(pin.isShowing());
        // The programme opens (the phone's details screen, the tablet's preview).
        RecordingsTest.waitView(main, "the programme", v -> v.getId() == R.id.details_all_episodes_btn);
        assertEquals(main.getString(R.string.lock), lockItem(main).getTitle().toString());
    }

    private void lockIconTogglesAndTheLockReturns() throws Exception {
        Activity main = AppDriver.signIn("bob", "bob123");
        // Right after sign-in the item reads "unlock", which matches the locked state.
        assertEquals(main.getString(R.string.unlock), lockItem(main).getTitle().toString());

        unlockFromTheIcon(main);
        // Advances the main looper by the session's unlock timeout, read as minutes. The relock
        // runs within that span, so the title goes back to "unlock".
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(ItvSession.getInstance().getParental().getUnlockTimeout()));
        assertEquals(main.getString(R.string.unlock), lockItem(main).getTitle().toString());

        unlockFromTheIcon(main);
        // Out of the app and back.
        Instrumentation app = InstrumentationRegistry.getInstrumentation();
        // Walks the activity through leaving and returning in lifecycle order; after resume the
        // lock must be back on.
        app.callActivityOnPause(main);
        app.callActivityOnStop(main);
        app.callActivityOnRestart(main);
        app.callActivityOnStart(main);
        app.callActivityOnResume(main);
        assertTrue(ItvSession.getInstance().getParental().isLocked());
        assertEquals(main.getString(R.string.unlock), lockItem(main).getTitle().toString());

        unlockFromTheIcon(main);
        // While unlocked, selecting the item locks again at once, with no PIN dialog.
        assertTrue(main.onOptionsItemSelected(lockItem(main)));
        assertTrue(ItvSession.getInstance().getParental().isLocked());
        assertEquals(main.getString(R.string.unlock), lockItem(main).getTitle().toString());
    }

    /**
     * Selects the lock item and enters the correct PIN; the session must end unlocked with the
     * item titled "lock".
     */
    private static void unlockFromTheIcon(Activity main) {
        assertTrue(main.onOptionsItemSelected(lockItem(main)));
        typePin(waitPinDialog(), "1234");
        assertFalse(ItvSession.getInstance().getParental().isLocked());
        assertEquals(main.getString(R.string.lock), lockItem(main).getTitle().toString());
    }

    /** The lock icon: in the phone's bottom bar, in the tablet's action bar. */
    private static MenuItem lockItem(Activity main) {
        // The tablet's item comes from the options menu kept by the activity shadow; the phone's
        // comes from the bottom toolbar's own menu.
        if (RecordingsTest.isTablet(main)) {
            return Shadows.shadowOf(main).getOptionsMenu().findItem(R.id.menu_unlock);
        }
        return ((Toolbar) main.findViewById(R.id.main_action_bar_bottom)).getMenu().findItem(R.id.menu_unlock);
    }

    private static AlertDialog waitPinDialog() {
        // The latest dialog only counts once it is a shown AlertDialog holding an EditText, which
        // tells the PIN prompt apart from other dialogs.
        AppDriver.waitUntil("the PIN dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && RecordingsTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class::isInstance) != null);
        // The dialog sets up its button when it has been shown.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText typePin(AlertDialog dialog, String pin) {
        // Fills the dialog's first EditText and presses the positive button, which must report
        // that it handled the click. Idling then lets the PIN check run before the caller asserts.
        // The field is returned so that its hint and text can be inspected.
        EditText field = (EditText) RecordingsTest.find(dialog.getWindow().getDecorView(), EditText.class::isInstance);
        field.setText(pin);
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        ShadowLooper.idleMainLooper();
        return field;
    }
}
