package com.vallenex.android;

import android.content.Context;

import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * A session as the app holds it once the follow-up answer is in, for tests of objects that read
 * the session while they parse (programs do).
 */
public final class TestSession {

    private static final String FOLLOW = "{\"followUp\":{"
            + "\"device\":{\"customerId\":\"c1\",\"deviceId\":\"d1\",\"MACAddress\":\"A1B2C3D4E5F6\"},"
            + "\"userData\":{\"accountId\":\"a1\",\"parentalControlDefault\":false,"
            + "\"parentalData\":{\"unlockTimeout\":5,\"blockUnrated\":false}}}}";

    private TestSession() {
    }

    public static ItvSession start() throws JSONException {
        final Context context = RuntimeEnvironment.getApplication();
        final SessionDataManager[] data = new SessionDataManager[1];
        // login() would make the session data through the edge; here it is made from a follow-up.
        final ItvSession session = new ItvSession(context, DeviceFollowData.DeviceType.PHONE, null, false, null) {
            @Override
            public SessionDataManager getSessionData() {
                return data[0];
            }
        };
        ItvSession.setInstance(session);
        data[0] = new SessionDataManager(context, "127.0.0.1", "7780", false, session);
        data[0].onFollowCompleted(new JSONObject(FOLLOW));
        return session;
    }
}
