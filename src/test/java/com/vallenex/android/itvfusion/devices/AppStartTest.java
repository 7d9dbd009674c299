package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The app starts as the system starts it: App, then the launcher Initializer, then the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    static Activity startToLogin() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Initializer initializer = Robolectric.buildActivity(Initializer.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Intent next = Shadows.shadowOf(initializer).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(Initializer.getLoginClass(initializer.getResources()).getName(), next.getComponent().getClassName());
        assertTrue(initializer.isFinishing());
        ActivityController<? extends Activity> login =
                Robolectric.buildActivity(Initializer.getLoginClass(initializer.getResources()), next).setup();
        ShadowLooper.idleMainLooper();
        return login.get();
    }

    private static void assertLoginFieldsShown(Activity login) {
        for (int id : new int[] {R.id.login_server, R.id.login_user, R.id.login_pass, R.id.login_button}) {
            View field = login.findViewById(id);
            assertNotNull(field);
            assertTrue(field.isShown());
        }
    }

    @Test
    public void phoneReachesTheLoginScreen() {
        assertLoginFieldsShown(startToLogin());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletReachesTheLoginScreen() {
        assertLoginFieldsShown(startToLogin());
    }
}
