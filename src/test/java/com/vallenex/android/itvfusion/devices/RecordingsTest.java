package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Activity main = AppDriver.signIn("alice", "alice123");
        AppDriver.waitUntil("dvr tile", () -> main.findViewById(R.id.main_content_dvr) != null && main.findViewById(R.id.main_content_dvr).isShown());
        print(main);
        assertTrue(main.findViewById(R.id.main_content_live_tv).performClick());
        AppDriver.waitUntil("epg", () -> find(main.getWindow().getDecorView(), com.vallenex.android.itvfusion.devices.shared.views.EpgView.class) != null);
        com.vallenex.android.itvfusion.devices.shared.views.EpgView epg = find(main.getWindow().getDecorView(), com.vallenex.android.itvfusion.devices.shared.views.EpgView.class);
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        System.out.println("EPG " + epg.getWidth() + "x" + epg.getHeight() + " shown " + epg.isShown());
        tap(epg, epg.getWidth() - 20, 48 + 24);
        end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(50); }
        print(main);
    }

    static void tap(View v, float x, float y) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T r = find(((ViewGroup) v).getChildAt(i), c); if (r != null) return r; }
        return null;
    }

    static void print(Activity screen) {
        StringBuilder text = new StringBuilder();
        collect(screen.getWindow().getDecorView(), text);
        System.out.println("=== " + screen.getClass().getName() + " ===" + text);
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && !TextUtils.isEmpty(((TextView) view).getText())) {
            text.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
