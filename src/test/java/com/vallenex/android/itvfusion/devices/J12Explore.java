package com.vallenex.android.itvfusion.devices;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class J12Explore {

    static void idle(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50); }
    }

    static void dump(Activity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.getWindow().getDecorView(), sb, "");
        System.out.println("=== " + a.getClass().getName() + sb);
    }

    static void collect(View v, StringBuilder sb, String ind) {
        if (!v.isShown()) return;
        String id = v.getId() > 0 ? safeName(v) : "";
        sb.append("\n").append(ind).append(v.getClass().getSimpleName()).append(" ").append(id);
        if (v instanceof TextView && !TextUtils.isEmpty(((TextView) v).getText())) sb.append(" '").append(((TextView) v).getText()).append("'");
        if (v.getTag() != null) sb.append(" tag=").append(v.getTag().getClass().getSimpleName());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb, ind + " ");
    }

    static String safeName(View v) {
        try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#" + v.getId(); }
    }

    @Test
    public void phone() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        idle(3000);
        dump(main);
        main.findViewById(R.id.main_content_vod).performClick();
        idle(3000);
        dump(main);
    }
}
