package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.R;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * Runs the app as a user does: from the launcher activity, through the login screen, against the
 * stand-in server started in-process.
 */
public final class AppDriver {

    private static StandInServer server;

    private AppDriver() {}

    /** The stand-in server's address (http://127.0.0.1:port), started once per test JVM. */
    public static synchronized String serverAddress() throws Exception {
        if (server == null) {
            server = new StandInServer(0).start();
        }
        return server.getAddress();
    }

    /** The stand-in server itself, started as serverAddress() starts it (e.g. to register a stand-in screen). */
    public static synchronized StandInServer server() throws Exception {
        serverAddress();
        return server;
    }

    /** Keeps running the main looper until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches Initializer as the launcher does and returns the login activity that it starts. */
    public static Activity startToLogin() {
        Initializer initializer = Robolectric.buildActivity(Initializer.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = Shadows.shadowOf(initializer).getNextStartedActivity();
        assertNotNull(next);
        Class<? extends Activity> loginClass = Initializer.getLoginClass(initializer.getResources());
        assertEquals(loginClass.getName(), next.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(loginClass, next).setup().get();
        ShadowLooper.idleMainLooper();
        return login;
    }

    /** Types the login form's fields and presses its button. */
    public static void typeLogin(Activity login, String address, String user, String password) {
        ((EditText) login.findViewById(R.id.login_server)).setText(address);
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_pass)).setText(password);
        ((EditText) login.findViewById(R.id.login_device_name)).setText("Robolectric");
        View button = login.findViewById(R.id.login_button);
        assertTrue(button.performClick());
    }

    /** Signs in from the app's start and returns the main activity that the login starts. */
    public static Activity signIn(String user, String password) throws Exception {
        return signIn(startToLogin(), serverAddress(), user, password);
    }

    /** Signs in on the given login screen and returns the main activity that the login starts. */
    public static Activity signIn(Activity login, String address, String user, String password) {
        typeLogin(login, address, user, password);
        Intent started = mainIntent(login);
        Class<? extends Activity> mainClass;
        try {
            mainClass = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Activity main = Robolectric.buildActivity(mainClass, started).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Waits for the main screen that the login screen starts and gives its intent. Where the account chooser (tablets)
     * shows the customer's accounts instead, it taps the tile of the account that the login signed in.
     */
    public static Intent mainIntent(Activity login) {
        Intent[] started = new Intent[1];
        View[] tile = new View[1];
        waitUntil("the main screen", () -> (started[0] = Shadows.shadowOf(login).getNextStartedActivity()) != null
                || (tile[0] = tile(login)) != null);
        if (started[0] == null) {
            assertTrue(tile[0].performClick());
            waitUntil("the main screen", () -> (started[0] = Shadows.shadowOf(login).getNextStartedActivity()) != null);
        }
        return started[0];
    }

    /** The chooser's tile of the session's account, once no login runs (no progress dialog), or null. */
    private static View tile(Activity login) {
        View pager = login.findViewById(R.id.login_users_pager);
        Dialog progress = ShadowDialog.getLatestDialog();
        SessionDataManager session = ItvSession.getInstance().getSessionData();
        if (pager == null || !pager.isShown() || progress != null && progress.isShowing() || session == null) {
            return null;
        }
        UserAccountObject account = ItvSession.getInstance().getUsers().getCurrentAccount(session.getAccountId());
        View name = account == null ? null : BrowseTest.text(pager, account.getName());
        return name == null ? null : (View) name.getParent();
    }
}
