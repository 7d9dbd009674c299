package com.vallenex.android.itvfusion.devices;

import android.app.Activity;
import android.view.MenuItem;
import androidx.appcompat.widget.Toolbar;

import com.vallenex.android.itvfusion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class J17ScratchTest {
    @Test
    public void explore() throws Exception {
        AppDriver.serverAddress();
        Field f = AppDriver.class.getDeclaredField("server");
        f.setAccessible(true);
        ((StandInServer) f.get(null)).setVerbose(true);
        Activity main = AppDriver.signIn("alice", "alice123");
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        Toolbar tb = main.findViewById(R.id.main_action_bar_bottom);
        for (int i = 0; i < tb.getMenu().size(); i++) {
            MenuItem it = tb.getMenu().getItem(i);
            System.out.println("MENU " + it.getTitle() + " visible=" + it.isVisible());
        }
        System.out.println("ABOUT -> " + tb.getMenu().performIdentifierAction(R.id.menu_about, 0));
        ShadowLooper.idleMainLooper();
        System.out.println("FRAG " + ((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager().getFragments());
    }
}
