/*
 * Checks how RecFactory turns scheduler JSON into a user, tasks and recorded assets, and how
 * RecordingsDataManager finds recorders from the scheduler's DVR list. Setup builds a stub
 * scheduler around the user parsed from LOGIN, a session that returns that scheduler, a session
 * data manager, and a RecordingsDataManager over them. Tasks and assets are parsed against that
 * manager so they can look up their recorder by device id. The tests check how times, durations
 * and bookmarks come back in milliseconds and seconds, and that URIs take the form of the device
 * id in brackets followed by the item id.
 */
package com.vallenex.android.remotescheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import androidx.core.util.Pair;

import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.TvRecordingUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecFactoryTest {
    /**
     * The tests expect version 2.3 to give API level 3, and this user's flags to give NDVR quota
     * support without WH DVR.
     */
    private static final String LOGIN = "{\"user\":{\"accountId\":12,\"username\":\"anna\",\"serverData\":{\"version\":\"2.3\"},"
            + "\"customerData\":{\"customerId\":\"c-1\",\"active\":true,\"isRSDVRServiceEnabled\":true,\"isWHDVRServiceEnabled\":false}}}";
    /**
     * Three recorders: the network DVR, without PVR or address; Living room, running, with
     * address, port and xtv id; Bedroom, with an address but not responding.
     */
    private static final String DVRS = "[{\"name\":\"Network DVR\",\"state\":\"RUNNING\",\"isPVREnabled\":false},"
            + "{\"name\":\"Living room\",\"state\":\"RUNNING\",\"isPVREnabled\":true,\"rsDeviceIp\":\"10.0.0.5\",\"rsDevicePort\":\"8080\",\"xtvDeviceId\":\"stb-5\"},"
            + "{\"name\":\"Bedroom\",\"state\":\"NOTRESPONDING\",\"isPVREnabled\":true,\"rsDeviceIp\":\"10.0.0.6\",\"rsDevicePort\":\"8080\"}]";

    private RecordingsDataManager recordings;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The data manager's constructor takes the session, so the session reads it through this
        // array, which is filled after both exist.
        final SessionDataManager[] holder = new SessionDataManager[1];
        // Built before the session, which returns it; it wraps the user parsed from LOGIN.
        final RemoteScheduler scheduler = new Scheduler(RecFactory.createRSUser(LOGIN));
        ItvSession session = new ItvSession(app, DeviceFollowData.DeviceType.PHONE, null, false, null) {
            @Override
            public SessionDataManager getSessionData() {
                return holder[0];
            }

            @Override
            public RemoteScheduler getRemoteScheduler() {
                return scheduler;
            }
        };
        ItvSession.setInstance(session);
        // onDataManagerInstantiated is overridden with an empty body, so that callback does
        // nothing in these tests.
        SessionDataManager data = holder[0] = new SessionDataManager(app, "localhost", "7780", false, session) {
            @Override
            public void onDataManagerInstantiated(ItvRootObject root) {
            }
        };
        // Built over the session data's edge manager and the stub scheduler; tasks and assets
        // below resolve their device ids through it.
        recordings = new RecordingsDataManager(data, data.getEdgeManager(), null, scheduler);
    }

    @After
    public void tearDown() {
        recordings.pause();
        ItvSession.setInstance(null);
    }

    @Test
    public void readsTheUserAndKeepsOnlyRunningDvrs() throws Exception {
        RSUser user = RecFactory.createRSUser(LOGIN);
        assertEquals(3, user.apiLevel);
        assertEquals(12, user.getAccountId());
        assertEquals("c-1", user.getCustomerId());
        assertTrue(user.isNdvrQuotaSupported());
        assertFalse(user.isWHDVRServiceEnabled());

        // No refresh has run here, yet the DVR lookups already reflect the stub's list.
        assertTrue(recordings.hasNDVR());
        // The network DVR has no address and is found by its name.
        assertTrue(recordings.getDVRById("Network DVR").isNDVR());
        Recorder livingRoom = recordings.getDVRById("10.0.0.5:8080");
        assertEquals("Living room", livingRoom.getName());
        assertEquals("stb-5", livingRoom.getXtvDeviceId());
        // Bedroom is NOTRESPONDING and cannot be found, even though it has an address.
        assertNull(recordings.getDVRById("10.0.0.6:8080"));
    }

    @Test
    public void readsATaskWithItsRecorder() throws Exception {
        // taskDuration is in milliseconds: 5400500 ms reads back as 5400 seconds, with the extra
        // 500 ms dropped.
        RecTask task = RecFactory.createTask(new JSONObject("{\"id\":\"t-1\",\"deviceId\":\"Network DVR\",\"taskChannelId\":7,"
                + "\"taskStartDateTime\":\"2024-03-01T20:00:00+0000\",\"taskDuration\":5400500,\"state\":\"IDLE.READY\","
                + "\"additionalStatusInfo\":\"SERIES_PROGRAM\",\"seriesId\":\"s-3\",\"title\":\"News\"}"), recordings);
        assertTrue(task.isValid(TvRecordingUnit.Type.TASK));
        // The state IDLE.READY maps to TASK_PENDING.
        assertEquals(ScheduleStatus.TASK_PENDING, task.getStatus());
        assertTrue(task.isSeries());
        // 2024-03-01 20:00 UTC is 1709323200000 ms; the JSON has no separate scheduled start, and
        // the schedule start reads the same as the start.
        assertEquals(1709323200000L, task.getStartDateTime());
        assertEquals(1709323200000L, task.getScheduleStartDateTime());
        assertEquals(5400, task.getDuration());
        assertEquals(7, task.getChannelId());
        // The deviceId Network DVR resolves to the network recorder, so the task counts as a
        // network DVR task.
        assertTrue(task.isNetworkDVR());
        // The device id in brackets, then the task id.
        assertEquals("[Network DVR]t-1", task.getUri());
    }

    @Test
    public void aTaskKeepsItsRecordingThroughAParcel() throws Exception {
        // A minimal task with a record schedule id; the round trip must keep its id, URI and
        // status.
        RecTask task = RecFactory.createTask(new JSONObject("{\"id\":\"t-1\",\"deviceId\":\"Network DVR\","
                + "\"state\":\"IDLE.READY\",\"recordScheduleID\":\"rs-4\",\"title\":\"News\"}"), recordings);
        Parcel parcel = Parcel.obtain();
        task.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data, so it is rewound to 0 before reading
        // back.
        parcel.setDataPosition(0);
        RecTask read = RecTask.CREATOR.createFromParcel(parcel);
        // Returns the parcel to the pool once the task has been read from it.
        parcel.recycle();

        assertEquals("t-1", read.getId());
        assertEquals("[Network DVR]t-1", read.getUri());
        assertEquals(ScheduleStatus.TASK_PENDING, read.getStatus());
    }

    @Test
    public void readsARecordedAssetWithItsRecorderAndBookmark() throws Exception {
        // Assets spell the key deviceID with a capital D and nest the channel id inside
        // scheduledChannelId, unlike tasks.
        RecAsset asset = RecFactory.createAsset(new JSONObject("{\"id\":\"r-9\",\"deviceID\":\"10.0.0.5:8080\","
                + "\"scheduledChannelId\":{\"id\":7},\"startTime\":\"2024-03-01T20:00:00+0100\",\"recordedDuration\":1800,"
                + "\"writeStatus\":\"DONE_FULL\",\"lastPlaybackPosition\":\"00:10:05\",\"title\":\"Film\","
                + "\"resources\":[{\"url\":\"http://ndvr/r-9.m3u8\",\"encrypted\":false,\"protocolInfo\":\"http-get:*:application/vnd.apple.mpegurl\"}]}"),
                recordings);
        assertTrue(asset.isValid(TvRecordingUnit.Type.ASSET));
        assertFalse(asset.isValid(TvRecordingUnit.Type.TASK));
        // A resource with a playback URL marks the recording as ingested, whatever its write status.
        assertEquals(ScheduleStatus.ASSET_INGESTED, asset.getStatus());
        PlayableResource resource = asset.getMultiplePlayableResources().get(0);
        // The MPEG URL MIME type in protocolInfo reads as HLS.
        assertEquals(PlayableResource.Protocol.HLS, resource.getPlayableProtocol());
        assertEquals("http://ndvr/r-9.m3u8", resource.getPlaybackUrl());
        // 20:00 at +0100 is 19:00 UTC, 1709319600000 ms, an hour before the task's start above.
        assertEquals(1709319600000L, asset.getStartDateTime());
        // recordedDuration is already in seconds and comes back unchanged.
        assertEquals(1800, asset.getDuration());
        // The bookmark 00:10:05 is 10 × 60 + 5 = 605 seconds.
        assertEquals(605, asset.getPosition());
        assertEquals(7, asset.getChannelId());
        assertEquals("Living room", asset.getDeviceName());
        assertEquals("[10.0.0.5:8080]r-9", asset.getUri());
    }

    /** A scheduler that serves the DVR list and nothing else. */
    private static class Scheduler extends RemoteScheduler {
        private final RSUser user;

        Scheduler(RSUser user) {
            this.user = user;
        }

        @Override public RSUser getRSUser() { return user; }
        /**
         * JSONArray's constructor throws a checked exception, so a parse failure here becomes an
         * AssertionError that fails the test.
         */
        @Override public JSONArray listDVRs() {
            try {
                return new JSONArray(DVRS);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        /**
         * These hooks give the concrete classes for recorders, recorded assets, tasks and
         * channels.
         */
        @Override Class<? extends Recorder> getRecorderClass() { return Dvr.class; }
        /**
         * Every list but the DVRs is null, and every action does nothing or returns false, so only
         * recorder lookups have data.
         */
        @Override public JSONArray listChannels() { return null; }
        @Override public String getSearchAddress() { return null; }
        @Override public JSONArray getNextSearchPage(String address) { return null; }
        @Override public JSONArray listAssets(String device) { return null; }
        @Override public JSONArray listAssets() { return null; }
        @Override public JSONArray listTasks(String device) { return null; }
        @Override public JSONArray listTasks() { return null; }
        @Override public void removeAsset(String assetId, String scheduleId) { }
        @Override public void removeSeries(String parentId, String scheduleId) { }
        @Override public void removeSchedule(String chId, String eventId, String begin, String end) { }
        @Override public boolean createSchedule(String dvr, int mode, String chId, String eventId, long time, String scheduleId) { return false; }
        @Override public void enableSchedule(String chId, String eventId) { }
        @Override public void resetPagingForSearch() { }
        @Override Pair<Long, Long> getNdvrQuota() { return null; }
        @Override Class<? extends TvRecording> getRecAssetClass() { return RecAsset.class; }
        @Override Class<? extends TvRecording> getRecTaskClass() { return RecTask.class; }
        @Override Class<? extends TvChannel> getRecChannelClass() { return RecChannel.class; }
        @Override public boolean setBookmark(String assetId, String bmId, String offset, String count) { return false; }
        @Override public void cleanup() { }
    }
}
