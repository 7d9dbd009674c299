/*
 * Robolectric tests that launch the app and reach the login screen in a phone and a tablet
 * configuration, and check that a signed-in session's data and EPG are gone after every screen is
 * destroyed and a minute passes. Both login tests share assertLoginFieldsShown. The shutdown test
 * uses destroyAllScreens to take each live activity through the lifecycle calls the system would
 * make before it advances the main looper's clock.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.vallenex.android.ItvSession;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The app starts as the system starts it: App, then the launcher Initializer, then the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Fails unless the running application is App and each of the four login widgets exists in the
     * given activity and is shown, meaning it and all its ancestors are visible and attached to a
     * window.
     */
    private static void assertLoginFieldsShown(Activity login) {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        for (int id : new int[] {R.id.login_server, R.id.login_user, R.id.login_pass, R.id.login_button}) {
            View field = login.findViewById(id);
            assertNotNull(field);
            assertTrue(field.isShown());
        }
    }

    @Test
    public void phoneReachesTheLoginScreen() {
        assertLoginFieldsShown(AppDriver.startToLogin());
    }

    /**
     * The sw600dp-land qualifier makes Robolectric resolve resources as for a landscape screen at
     * least 600dp wide, so the same check covers the tablet layouts.
     */
    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletReachesTheLoginScreen() {
        assertLoginFieldsShown(AppDriver.startToLogin());
    }

    /** Once the signed-in user leaves and the last screen is destroyed, the session shuts down after a while. */
    @Test
    public void phoneShutsTheSessionDownAfterTheLastScreenIsDestroyed() throws Exception {
        AppDriver.signIn("alice", "alice123");
        assertNotNull(ItvSession.getInstance().getSessionData());
        // The session is checked only after a minute of main-looper time has run, so a shutdown
        // posted with a delay of up to one minute is covered.
        destroyAllScreens();
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertNull(ItvSession.getInstance().getSessionData());
        assertNull(ItvSession.getInstance().getEpg());
    }

    /** The system finishes and destroys every screen still alive, as after the user leaves the app. */
    private static void destroyAllScreens() {
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        List<Activity> alive = new ArrayList<>();
        // All live activities are collected before any is destroyed, because destroying them
        // changes what the monitor reports for each stage.
        for (Stage stage : new Stage[] {Stage.CREATED, Stage.STARTED, Stage.RESUMED, Stage.PAUSED, Stage.STOPPED}) {
            alive.addAll(monitor.getActivitiesInStage(stage));
        }
        for (Activity a : alive) {
            // The stage is read before finish() so the calls start from where the activity was: a
            // RESUMED one is paused, stopped and destroyed; a PAUSED or STARTED one is stopped and
            // destroyed; a CREATED or STOPPED one is only destroyed.
            Stage stage = monitor.getLifecycleStageOf(a);
            a.finish();
            if (stage == Stage.RESUMED) {
                system.callActivityOnPause(a);
            }
            if (stage == Stage.RESUMED || stage == Stage.PAUSED || stage == Stage.STARTED) {
                system.callActivityOnStop(a);
            }
            system.callActivityOnDestroy(a);
        }
        // Runs whatever the destroy callbacks posted to the main looper, without advancing its
        // clock.
        ShadowLooper.idleMainLooper();
    }
}
