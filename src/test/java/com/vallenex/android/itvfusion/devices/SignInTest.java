package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void phoneSignsInToTheMainScreen() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        assertTrue(main instanceof SharedMain);
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletSignsInToTheMainScreen() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        assertTrue(main instanceof com.vallenex.android.itvfusion.devices.tablets.MainActivity);
    }

    @Test
    public void wrongPasswordShowsWrongCredentials() throws Exception {
        Activity login = AppDriver.startToLogin();
        AppDriver.typeLogin(login, AppDriver.serverAddress(), "alice", "nope");
        Dialog dialog = waitForDialog(login.getString(R.string.login_failed));
        assertEquals(login.getString(R.string.wrong_credentials), title(dialog));
    }

    private static Dialog waitForDialog(String message) {
        AppDriver.waitUntil("dialog " + message, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && message.equals(text(d, android.R.id.message));
        });
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    private static String title(Dialog d) {
        return text(d, androidx.appcompat.R.id.alertTitle);
    }
}
