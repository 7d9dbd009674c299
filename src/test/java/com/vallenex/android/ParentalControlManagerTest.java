/*
 * Exercises ParentalControlManager under Robolectric. Each test builds a manager through the
 * static manager helper, which feeds a SessionDataManager a follow-up JSON carrying the given
 * userData and then sets the unlock string to 1234. The tests then check locking, unlocking, the
 * unlock timeout and the unrated-content permission. setUp runs TestSession.start first, which
 * registers the session as ItvSession's instance and hands it to every manager. Lock changes are
 * observed through the broadcast intents Robolectric records on the application, which
 * lastBroadcastSaysLocked reads.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.vallenex.android.backoffice.session.SessionDataManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** Unlocking with the account's unlock string, locking again, and how long an unlock lasts. */
@RunWith(RobolectricTestRunner.class)
public class ParentalControlManagerTest {

    /**
     * Replaced before every test method by setUp, so no test sees another's session.
     */
    private ItvSession session;

    @Before
    public void setUp() throws Exception {
        session = TestSession.start();
    }

    /** A manager for an account with the given user data, whose unlock string is 1234. */
    public static ParentalControlManager manager(ItvSession session, String userData, boolean allowAdultChannels) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SessionDataManager data = new SessionDataManager(context, "127.0.0.1", "7780", false, session);
        // The JSON is written with single quotes and replace turns every one into a double quote
        // before parsing, so callers pass userData in the same form, e.g.
        // {'parentalData':{'unlockTimeout':5}}.
        data.onFollowCompleted(new JSONObject(("{'followUp':{'device':{'customerId':'c1','deviceId':'d1','MACAddress':'A1B2C3D4E5F6'},"
                + "'userData':" + userData + "}}").replace('\'', '"')));
        // Set after onFollowCompleted, whatever userData holds; every test unlocks with 1234 and
        // fails with 9999 against this value.
        data.setParentalUnlockString("1234");
        return new ParentalControlManager(context, data, allowAdultChannels);
    }

    @Test
    public void unlocksOnlyWithTheUnlockStringAndStaysUnlockedUntilLocked() throws Exception {
        // userData has no parentalControlDefault, so control is on and the manager starts locked.
        ParentalControlManager parental = manager(session, "{'parentalData':{'unlockTimeout':5}}", false);
        assertTrue(parental.isLocked());

        // While locked, both a wrong string and null fail and leave the manager locked.
        assertFalse(parental.unlock("9999"));
        assertFalse(parental.unlock(null));
        assertTrue(parental.isLocked());

        assertTrue(parental.unlock("1234"));
        assertFalse(parental.isLocked());
        // Unlocking sent a parental-condition broadcast whose locked extra is false.
        assertFalse(lastBroadcastSaysLocked());
        // A wrong string once unlocked neither fails nor locks.
        assertTrue(parental.unlock("9999"));
        assertFalse(parental.isLocked());

        parental.lock();
        assertTrue(parental.isLocked());
        // lock sends another broadcast, now with the locked extra set.
        assertTrue(lastBroadcastSaysLocked());
    }

    @Test
    public void parentalControlOffIsNeverLocked() throws Exception {
        // parentalControlDefault false turns control off: isDisabled is true, a wrong string still
        // unlocks, and lock leaves the manager unlocked.
        ParentalControlManager parental = manager(session, "{'parentalControlDefault':false,'parentalData':{'unlockTimeout':5}}", false);
        assertTrue(parental.isDisabled());
        assertFalse(parental.isLocked());
        assertTrue(parental.unlock("9999"));
        parental.lock();
        assertFalse(parental.isLocked());
    }

    @Test
    public void unlockLastsTheAccountsTimeoutAndUnratedNeedsTheUnlockWhenBlocked() throws Exception {
        assertEquals(5, manager(session, "{'parentalData':{'unlockTimeout':5,'blockUnrated':false}}", false).getUnlockTimeout());
        // With no unlockTimeout in parentalData the manager reports -1.
        assertEquals(-1, manager(session, "{'parentalData':{}}", false).getUnlockTimeout());

        // Unrated content is blocked unless the account says otherwise, and then only while locked.
        ParentalControlManager blocking = manager(session, "{'parentalData':{}}", false);
        assertFalse(blocking.isNotRatedAllowed());
        // getPermissions(null) serves as the unrated case; it is refused until the unlock on the
        // next line.
        assertFalse(blocking.getPermissions(null).isAllowed());
        blocking.unlock("1234");
        assertTrue(blocking.getPermissions(null).isAllowed());
        // With blockUnrated false, unrated content is allowed while still locked.
        assertTrue(manager(session, "{'parentalData':{'blockUnrated':false}}", false).getPermissions(null).isAllowed());
    }

    @Test
    public void anAssetsRatingSurvivesAParcel() throws Exception {
        ParentalControlManager.AssetParentalData data = new ParentalControlManager.AssetParentalData(
                new JSONObject("{'rating':'PG-13','movieRatingId':3}".replace('\'', '"')));
        // Round trip through a Parcel: write, rewind to position 0 so the read starts at the
        // written data, read with the class's own loader, then recycle the parcel.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(data, 0);
        parcel.setDataPosition(0);
        ParentalControlManager.AssetParentalData read = parcel.readParcelable(ParentalControlManager.AssetParentalData.class.getClassLoader());
        parcel.recycle();

        // Only the rating is checked; movieRatingId is not asserted after the round trip.
        assertEquals("PG-13", read.getRating());
    }

    /**
     * Looks only at the latest recorded broadcast, so it must be called right after the lock or
     * unlock it checks; with no broadcast at all, get(-1) throws.
     */
    private static boolean lastBroadcastSaysLocked() {
        List<Intent> sent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(ParentalControlManager.PARENTAL_CONDITION_ACTION, last.getAction());
        // The extra defaults to false, so a broadcast without it counts as unlocked.
        return last.getBooleanExtra(ParentalControlManager.EXTRA_PARENTAL_CONDITION_LOCKED, false);
    }
}
