package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.multiscreen.ItvScreenDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import standin.server.StandInScreen;

@RunWith(RobolectricTestRunner.class)
public class MultiscreenTest {

    @Test
    public void phoneChoosesWhereToPlay() throws Exception {
        StandInScreen box = AppDriver.server().screen("1001", "box-1", "Living room box", "STB");
        try {
            SharedMain main = (SharedMain) AppDriver.signIn("alice", "alice123");
            AppDriver.waitUntil("the box in the list", () -> {
                try {
                    return main.getMseDevices().size() == 2;
                } catch (InstantiationException e) {
                    return false;
                }
            });
            Toolbar toolbar = main.findViewById(R.id.main_action_bar_bottom);
            toolbar.getMenu().performIdentifierAction(R.id.menu_mse, 0);
            ShadowLooper.idleMainLooper();
            Fragment list = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("MULTISCREEN");
            assertNotNull(list);
            ListView listView = find(list.getView(), ListView.class);
            Shadows.shadowOf(listView).populateItems();
            View row = listView.getChildAt(1);
            listView.performItemClick(row, 1, 0);
            ShadowLooper.idleMainLooper();
            assertEquals("box-1", main.getCompanionDevice().getIdentifier());
        } finally {
            box.leave();
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
