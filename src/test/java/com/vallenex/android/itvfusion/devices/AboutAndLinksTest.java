/*
 * Drives the app through sign-in and its menus to check the about screen and each link that leaves
 * the app, on both the phone and the tablet layout. Each pair of tests runs the same helper, the
 * tablet test under WatchingTest's TABLET qualifiers. A link is checked by taking the next
 * activity the screen started and comparing its VIEW intent's data with an address string
 * resource. On the login screen, two accounts are used whose logins end in particular error
 * dialogs, and each dialog's positive button is what opens the link.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.itvfusion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The versions screen, and the links that open an address outside the app. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndLinksTest {

    @Test
    public void phoneShowsTheVersions() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        WatchingTest.menu(main, R.id.menu_about);
        // On a phone the about screen is a support fragment tagged ABOUT in the main activity.
        View about = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("ABOUT").getView();
        assertVersions(about);
    }

    @Test
    @Config(qualifiers = WatchingTest.TABLET)
    public void tabletShowsTheVersions() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        WatchingTest.menu(main, R.id.menu_about);
        // On a tablet it is a framework DialogFragment tagged aboutFragment, so the framework
        // fragment manager is searched and its dialog must be showing.
        DialogFragment about = (DialogFragment) main.getFragmentManager().findFragmentByTag("aboutFragment");
        assertTrue(about.getDialog().isShowing());
        assertVersions(about.getView());
    }

    /** The app's version and build, from its version string "1.10.700-5691_d30390910", shown whole. */
    private static void assertVersions(View about) {
        assertTrue(about.isShown());
        assertEquals("1.10.700", ((TextView) about.findViewById(R.id.fm_about_app_version_tv)).getText().toString());
        TextView build = about.findViewById(R.id.fm_about_build_number_tv);
        assertEquals("5691_d30390910", build.getText().toString());
        // The build row must be at least as wide as its measured text, so a layout that cuts the
        // row short fails, with the actual width in the message.
        assertTrue("build row cut to " + build.getWidth(), build.getWidth() >= build.getPaint().measureText("5691_d30390910"));
    }

    @Test
    public void phoneOpensTheLinks() throws Exception {
        links();
    }

    @Test
    @Config(qualifiers = WatchingTest.TABLET)
    public void tabletOpensTheLinks() throws Exception {
        links();
    }

    /**
     * The menu's manage account and devices, the recordings' increase quota, and the login screen's sign-up and
     * manage-devices buttons (stream management: WatchingTest; update: SignInTest).
     */
    private static void links() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        WatchingTest.menu(main, R.id.menu_manage_account);
        assertOpened(main, R.string.url_manage_account);
        WatchingTest.menu(main, R.id.menu_manage_devices);
        assertOpened(main, R.string.url_manage_devices);

        // Tablets reach recordings through a tab named by the recordings string, while phones
        // press the DVR view in the main content.
        if (main instanceof com.vallenex.android.itvfusion.devices.tablets.MainActivity) {
            WatchingTest.tab(main, main.getString(R.string.recordings));
        } else {
            main.findViewById(R.id.main_content_dvr).performClick();
        }
        // The quota button may not be shown right away, so waitUntil keeps running the main looper
        // until it is.
        AppDriver.waitUntil("the increase quota button", () -> {
            View increase = main.findViewById(R.id.btn_increase_quota);
            return increase != null && increase.isShown();
        });
        assertTrue(main.findViewById(R.id.btn_increase_quota).performClick());
        assertOpened(main, R.string.ndvr_increase_quota_linkout);

        // Logging out returns the login activity, where two accounts are tried in turn, each
        // ending in a different error dialog.
        Activity login = WatchingTest.logOut(main);
        AppDriver.typeLogin(login, AppDriver.serverAddress(), "gina", "gina123");
        // This login ends in the not-subscribed dialog, whose action opens the sign-up address.
        clickAction(login, R.string.external_account_not_subscribed_for_minerva);
        assertOpened(login, R.string.login_url_register);
        AppDriver.typeLogin(login, AppDriver.serverAddress(), "frank", "frank123");
        // This login ends in the companion-device-limit dialog, whose action opens the device
        // management address.
        clickAction(login, R.string.max_companion_devices);
        assertOpened(login, R.string.url_manage_devices);
    }

    /** Presses the action button of the login error dialog with this message. */
    private static void clickAction(Activity login, int message) {
        String text = login.getString(message);
        AppDriver.waitUntil("the dialog " + text, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing dialog whose message text matches counts, so an earlier dialog with
            // another message does not end the wait.
            return d != null && d.isShowing() && text.equals(WatchingTest.text(d, android.R.id.message));
        });
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        // Idling the main looper lets the click's effects run before assertOpened reads the
        // started intent.
        ShadowLooper.idleMainLooper();
    }

    private static void assertOpened(Activity from, int address) {
        // getNextStartedActivity takes the next recorded intent off the queue, so each
        // assertOpened uses up one, and any other start before it would be checked instead.
        Intent opened = Shadows.shadowOf(from).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(from.getString(address), opened.getDataString());
    }
}
