package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app starts as the system starts it: App, then the launcher Initializer, then the login screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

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

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletReachesTheLoginScreen() {
        assertLoginFieldsShown(AppDriver.startToLogin());
    }
}
