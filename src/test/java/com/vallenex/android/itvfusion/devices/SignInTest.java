package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.CookieHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import standin.server.StandInServer;

/** The start and sign-in jobs, run from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** A 10" tablet: on a narrower one Robolectric's spinner shadow crashes the collapsed action bar tabs. */
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    @Test
    public void phoneSignsInToTheMainScreen() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        assertTrue(main instanceof com.vallenex.android.itvfusion.devices.phones.MainActivity);
    }

    /**
     * A tablet's first sign-in goes through the form, after which the account chooser shows the customer's accounts
     * and a tap signs that one in; switching users shows them again; a logout forgets them and shows the empty form.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletSignsInThroughTheAccountChooser() throws Exception {
        Activity login = AppDriver.startToLogin();
        AppDriver.typeLogin(login, AppDriver.serverAddress(), "alice", "alice123");
        Activity main = tap(login, "Alice");
        assertTrue(main instanceof com.vallenex.android.itvfusion.devices.tablets.MainActivity);
        assertEquals("alice", ItvSession.getInstance().getSessionData().getAccountId());

        Activity chooser = next(menu(main, R.id.menu_switch_users));
        assertNotNull(find(chooser.getWindow().getDecorView(), "Alice"));
        main = tap(chooser, "Bob (kids)");
        assertEquals("bob", ItvSession.getInstance().getSessionData().getAccountId());

        login = logOut(main);
        assertEquals("", ((EditText) login.findViewById(R.id.login_user)).getText().toString());
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void phoneShowsLoginErrors() throws Exception {
        loginErrors();
    }

    /** Wrong password, an empty field, and a server code with its own buttons. */
    private static void loginErrors() throws Exception {
        Activity login = AppDriver.startToLogin();
        AppDriver.typeLogin(login, AppDriver.serverAddress(), "alice", "nope");
        AlertDialog dialog = waitForDialog(login.getString(R.string.login_failed));
        assertEquals(login.getString(R.string.wrong_credentials), text(dialog, androidx.appcompat.R.id.alertTitle));
        dialog.dismiss();

        AppDriver.typeLogin(login, AppDriver.serverAddress(), "alice", "");
        waitForDialog(login.getString(R.string.login_alert_password_not_provided_msg)).dismiss();

        AppDriver.typeLogin(login, AppDriver.serverAddress(), "frank", "frank123");
        dialog = waitForDialog(login.getString(R.string.max_companion_devices));
        assertEquals(login.getString(R.string.manage_provisioned_devices), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(login.getString(R.string.cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.dismiss();

        Shadows.shadowOf(login.getPackageManager()).getInternalMutablePackageInfo(login.getPackageName()).versionName = "0.9";
        AppDriver.typeLogin(login, AppDriver.serverAddress(), "alice", "alice123");
        dialog = waitForDialog(login.getString(R.string.app_force_update_error_message));
        assertEquals(login.getString(R.string.update_required), text(dialog, androidx.appcompat.R.id.alertTitle));
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        ShadowLooper.idleMainLooper();
        assertEquals("https://example.com/app", Shadows.shadowOf(login).getNextStartedActivity().getDataString());
        assertFalse(login.isFinishing());
    }

    /** After alice's sign-in the phone's login form steps through her customer's accounts. */
    @Test
    public void phonePicksASubAccountOnTheLoginForm() throws Exception {
        Activity login = logOut(AppDriver.signIn("alice", "alice123"));
        EditText user = login.findViewById(R.id.login_user);
        assertEquals("Alice", user.getText().toString());
        assertTrue(login.findViewById(R.id.user_arrow_right).performClick());
        assertEquals("Bob (kids)", user.getText().toString());
        ((EditText) login.findViewById(R.id.login_pass)).setText("bob123");
        assertTrue(login.findViewById(R.id.login_button).performClick());
        next(login);
        assertEquals("bob", ItvSession.getInstance().getSessionData().getAccountId());
    }

    /** On a tablet, a tile whose saved password the back office no longer takes signs in the customer's main account. */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletChooserFallsBackToTheMainAccount() throws Exception {
        // bob's password changes on the back office (restarted with this device provisioned) after the chooser saved it.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(StandInServer.DEFAULT_DATA)), StandardCharsets.UTF_8));
        JSONObject customer = data.getJSONArray("customers").getJSONObject(0);
        DeviceFollowData device = new DeviceFollowData(RuntimeEnvironment.getApplication(), DeviceFollowData.DeviceType.TABLET);
        customer.getJSONArray("devices").put(new JSONObject().put("uuid", device.getUuid()).put("MACAddress", device.getMacAddress()));
        Path changed = Files.write(Files.createTempFile("standin", ".json"), data.toString().getBytes(StandardCharsets.UTF_8));
        customer.getJSONArray("accounts").getJSONObject(1).put("password", "bob-old");
        Path old = Files.write(Files.createTempFile("standin", ".json"), data.toString().getBytes(StandardCharsets.UTF_8));
        StandInServer before = new StandInServer(0, old).start();
        int port = before.getPort();
        Activity login = AppDriver.startToLogin();
        AppDriver.typeLogin(login, before.getAddress(), "alice", "alice123");
        AppDriver.waitUntil("the chooser", () -> find(login.getWindow().getDecorView(), "Bob (kids)") != null);
        before.stop();
        StandInServer after = new StandInServer(port, changed).start();
        try {
            tap(login, "Bob (kids)");
            assertEquals("alice", ItvSession.getInstance().getSessionData().getAccountId());
        } finally {
            after.stop();
        }
    }

    /** On a tablet's next start the chooser signs a customer's only account in at once. */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletSignsInASingleAccountOnTheNextStart() throws Exception {
        leave(AppDriver.signIn("carol", "carol123"));
        assertTrue(next(AppDriver.startToLogin()) instanceof SharedMain);
        assertEquals("carol", ItvSession.getInstance().getSessionData().getAccountId());
    }

    /** "Remember" saved the login: the next start fills the form and signs in by itself. */
    @Test
    public void phoneSignsInAgainOnTheNextStart() throws Exception {
        leave(AppDriver.signIn("alice", "alice123"));
        Activity login = AppDriver.startToLogin();
        assertEquals("Robolectric", ((EditText) login.findViewById(R.id.login_device_name)).getText().toString());
        assertTrue(next(login) instanceof SharedMain);
        assertEquals("alice", ItvSession.getInstance().getSessionData().getAccountId());
    }

    @Test
    public void phoneSignsInToTheDvrAfterARetry() throws Exception {
        dvrSignIn();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSignsInToTheDvrAfterARetry() throws Exception {
        dvrSignIn();
    }

    /** dave's DVR has its own login: a wrong password clears the form, the right one reaches recordings. */
    private static void dvrSignIn() throws Exception {
        Activity login = dvrLogin();
        typeDvr(login, "dave.rec", "wrong");
        waitForDialog(login.getString(R.string.login_failed)).dismiss();
        waitForView(login, R.id.login_rs_user);
        assertEquals("", ((EditText) login.findViewById(R.id.login_rs_pass)).getText().toString());
        typeDvr(login, "dave.rec", "tape42");
        assertTrue(hasRecordings(next(login)));
    }

    @Test
    public void phoneSkipsTheDvr() throws Exception {
        skipDvr();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSkipsTheDvr() throws Exception {
        skipDvr();
    }

    private static void skipDvr() throws Exception {
        Activity login = dvrLogin();
        assertTrue(login.findViewById(R.id.login_rs_skipbutton).performClick());
        assertFalse(hasRecordings(next(login)));
    }

    /** Help and the sign-up link on the first start; clearing the saved login after a sign-in. */
    @Test
    public void phoneLoginScreenHelpLinkAndClear() throws Exception {
        Activity login = AppDriver.startToLogin();
        assertTrue(login.findViewById(R.id.login_help).performClick());
        Dialog help = ShadowDialog.getLatestDialog();
        assertNotNull(find(help.getWindow().getDecorView(), login.getString(R.string.text_help_linkout)));
        help.dismiss();

        assertTrue(login.findViewById(R.id.html_txt_sign_up).performClick());
        Intent link = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(login.getString(R.string.login_url_register), link.getDataString());

        login = logOut(AppDriver.signIn(login, AppDriver.serverAddress(), "alice", "alice123"));
        assertTrue(login.findViewById(R.id.login_clear).performClick());
        AlertDialog clear = waitForDialog(login.getString(R.string.clear_credentials_warning_message));
        assertTrue(clear.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        ShadowLooper.idleMainLooper();
        assertEquals("", ((EditText) login.findViewById(R.id.login_user)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.login_pass)).getText().toString());
        assertEquals(AppDriver.serverAddress(), ((EditText) login.findViewById(R.id.login_server)).getText().toString());
        assertEquals("", ((EditText) AppDriver.startToLogin().findViewById(R.id.login_user)).getText().toString());
    }

    /**
     * Started offline, the login form is disabled on resume and again by the system's connectivity report; once
     * online, it can be used again.
     */
    @Test
    public void phoneLoginFormComesBackAfterStartingOffline() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity login = AppDriver.startToLogin();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(login.findViewById(R.id.login_button).isEnabled());

        Shadows.shadowOf(connectivity).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        assertTrue(login.findViewById(R.id.login_user).isEnabled());
    }

    /** Log out leads to a login form that does not sign in by itself; switch user too. */
    @Test
    public void phoneLogsOutAndSwitchesUser() throws Exception {
        Activity login = logOut(AppDriver.signIn("alice", "alice123"));
        assertTrue(login instanceof SharedLogin);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());
        assertTrue(next(menu(AppDriver.signIn(login, AppDriver.serverAddress(), "Alice", "alice123"),
                R.id.menu_switch_users)) instanceof SharedLogin);
    }

    @Test
    public void phoneReturnsToLoginWhenTheSessionIsGone() throws Exception {
        sessionExpires(com.vallenex.android.itvfusion.devices.phones.MainActivity.class);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletReturnsToLoginWhenTheSessionIsGone() throws Exception {
        sessionExpires(com.vallenex.android.itvfusion.devices.tablets.MainActivity.class);
    }

    /**
     * A main screen restored in a new process has no session; the server answers 403 once it has
     * forgotten the session. Both lead back to login.
     */
    private static void sessionExpires(Class<? extends Activity> mainClass) throws Exception {
        assertTrue(next(Robolectric.buildActivity(mainClass).create().get()) instanceof SharedLogin);

        Activity main = AppDriver.signIn("carol", "carol123");
        ((AbsUrlCommunicator.CompositeCookieManager) CookieHandler.getDefault()).removeAllCookies();
        openVod(main);
        assertTrue(next(main) instanceof SharedLogin);
    }

    /**
     * Closes the windows of this test's screens, so that nothing they still lay out (images arriving late) runs
     * in the next test against its new, empty session.
     */
    @After
    public void closeScreens() {
        for (Stage stage : Stage.values()) {
            for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                if (a.getWindow().getDecorView().isAttachedToWindow()) {
                    a.getWindowManager().removeViewImmediate(a.getWindow().getDecorView());
                }
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private static boolean isTablet(Activity a) {
        return a.getResources().getBoolean(R.bool.tablet);
    }

    /** Picks a shown menu item of the main screen: the phone's bottom toolbar, the tablet's options menu. */
    private static Activity menu(Activity main, int id) {
        Menu menu = isTablet(main) ? Shadows.shadowOf(main).getOptionsMenu()
                : ((Toolbar) main.findViewById(R.id.main_action_bar_bottom)).getMenu();
        assertTrue(menu.findItem(id).isVisible());
        assertTrue(menu.performIdentifierAction(id, 0));
        return main;
    }

    /** Logs out from the main screen's menu and returns the login screen it leads to. */
    private static Activity logOut(Activity main) {
        return next(menu(main, R.id.menu_logout));
    }

    /** Waits for the chooser's tile of that account, taps it and returns the main screen it leads to. */
    private static Activity tap(Activity chooser, String account) {
        View[] name = new View[1];
        AppDriver.waitUntil("the tile " + account, () -> (name[0] = find(chooser.getWindow().getDecorView(), account)) != null);
        assertTrue(((View) name[0].getParent()).performClick());
        return next(chooser);
    }

    /** The user leaves the app and the system destroys the screen. */
    private static void leave(Activity a) {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        a.finish();
        system.callActivityOnPause(a);
        system.callActivityOnStop(a);
        system.callActivityOnDestroy(a);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the activity that the given one starts, and starts it. */
    private static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        AppDriver.waitUntil("the next screen", () -> (started[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        try {
            Class<? extends Activity> type = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(type, started[0]).setup().get();
            ShadowLooper.idleMainLooper();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Activity dvrLogin() throws Exception {
        Activity login = AppDriver.startToLogin();
        AppDriver.typeLogin(login, AppDriver.serverAddress(), "dave", "dave123");
        waitForView(login, R.id.login_rs_user);
        EditText user = login.findViewById(R.id.login_rs_user);
        assertEquals("dave.rec", user.getText().toString());
        return login;
    }

    private static void typeDvr(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_rs_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_rs_pass)).setText(password);
        assertTrue(login.findViewById(R.id.login_rs_okbutton).performClick());
    }

    private static boolean hasRecordings(Activity main) {
        return isTablet(main) ? tab(main, R.string.recordings) != null : main.findViewById(R.id.main_content_dvr).isShown();
    }

    private static void openVod(Activity main) {
        if (isTablet(main)) {
            tab(main, R.string.on_demand).select();
        } else {
            assertTrue(main.findViewById(R.id.main_content_vod).performClick());
        }
    }

    /** The tablet main screen's tab with this title, or null. */
    private static ActionBar.Tab tab(Activity main, int title) {
        ActionBar bar = ((AppCompatActivity) main).getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            if (main.getString(title).contentEquals(bar.getTabAt(i).getText())) {
                return bar.getTabAt(i);
            }
        }
        return null;
    }

    private static void waitForView(Activity a, int id) {
        AppDriver.waitUntil("view " + a.getResources().getResourceEntryName(id), () -> {
            View v = a.findViewById(id);
            return v != null && v.isShown();
        });
    }

    private static AlertDialog waitForDialog(String message) {
        AppDriver.waitUntil("dialog " + message, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && message.equals(text(d, android.R.id.message));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    /** The view showing exactly this text under root, or null. */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
