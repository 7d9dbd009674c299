package com.vallenex.android.itvfusion.devices.shared.utils;

import static org.junit.Assert.assertEquals;

import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RCMapperTest {

    /** Each key of the soft remote goes to the other screen as the remote key its string resource names. */
    @Test
    public void everyRemoteControlKeyMapsToTheRemoteKeyOfItsResource() {
        RCMapper mapper = new RCMapper(RuntimeEnvironment.getApplication());
        for (RemoteControlLayout.RCListener.Keys key : RemoteControlLayout.RCListener.Keys.values()) {
            int res = RuntimeEnvironment.getApplication().getResources().getIdentifier(key.name(), "string",
                    RuntimeEnvironment.getApplication().getPackageName());
            assertEquals(key.name(), RuntimeEnvironment.getApplication().getString(res), mapper.getRemoteKey(key).getRemoteKey());
        }
    }
}
