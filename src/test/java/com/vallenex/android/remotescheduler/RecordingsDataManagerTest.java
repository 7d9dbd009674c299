/*
 * Checks RecordingsDataManager's recording groups, its four group sorts and its network DVR quota
 * text and percentage against a stub scheduler that answers from the test's own task, asset and
 * quota fields. Setup wires a session to a session data manager given follow data, a parental
 * control manager and the stub, and then registers a static update listener. tearDown pauses the
 * manager and clears both statics. New data reaches the manager only through refresh, which sets
 * the quota, resumes the manager and waits for a new update, so the lists must be filled before it
 * is called.
 */
package com.vallenex.android.remotescheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;

import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.DataUpdateListener;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** How the recordings list is grouped and sorted, and how the network DVR's quota reads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordingsDataManagerTest {
    /**
     * Written with single quotes for readability; the quotes are turned into double quotes before
     * parsing.
     */
    private static final String LOGIN = "{'user':{'accountId':12,'username':'anna','serverData':{'version':'2.3'},"
            + "'customerData':{'customerId':'c-1','active':true,'isRSDVRServiceEnabled':true,'isWHDVRServiceEnabled':false}}}";
    /**
     * Device and user ids and parental settings, given to the session data before the parental
     * manager is built.
     */
    private static final String FOLLOW = "{'followUp':{'device':{'customerId':'c-1','deviceId':'d-1','MACAddress':'A1B2C3D4E5F6'},"
            + "'userData':{'accountId':'a-1','parentalData':{'unlockTimeout':5,'blockUnrated':false}}}}";
    /**
     * The network DVR and Living room, whose ip:port key is LIVING_ROOM.
     */
    private static final String DVRS = "[{'name':'Network DVR','state':'RUNNING','isPVREnabled':false},"
            + "{'name':'Living room','state':'RUNNING','isPVREnabled':true,'rsDeviceIp':'10.0.0.5','rsDevicePort':'8080'}]";
    /**
     * Channel 1 is News 24 and channel 2 is Arena; the channel sort compares these names.
     */
    private static final String CHANNELS = "[{'channelId':1,'channelNumber':'1','name':'News 24','isDVREnabled':true},"
            + "{'channelId':2,'channelNumber':'2','name':'Arena','isDVREnabled':true}]";
    /** The time the lists are asked for: 2024-03-01 20:00 UTC. */
    private static final long NOW = 1709323200000L;
    private static final String LIVING_ROOM = "10.0.0.5:8080";

    /**
     * Quota pairs are in milliseconds.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    /**
     * The stub reads these on each refresh and filters them by device, so changes show only after
     * the next refresh.
     */
    private final List<JSONObject> tasks = new ArrayList<>();
    private final List<JSONObject> assets = new ArrayList<>();
    /**
     * Returned by the stub's getNdvrQuota; null until refresh first sets it.
     */
    private Pair<Long, Long> quota;
    /** What the manager tells the app it has refreshed (the listener is held weakly). */
    private final List<Object> updates = new ArrayList<>();
    /**
     * Kept in a field so it stays reachable for as long as the test object lives; it records only
     * each update's result.
     */
    private final DataUpdateListener listener = (manager, result, e) -> updates.add(result);
    private RecordingsDataManager recordings;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The session's overrides return objects that take the session in their constructors, so
        // they are read through arrays filled afterwards.
        final SessionDataManager[] data = new SessionDataManager[1];
        final ParentalControlManager[] parental = new ParentalControlManager[1];
        // The scheduler exists before the session that returns it.
        final RemoteScheduler scheduler = new Scheduler(RecFactory.createRSUser(LOGIN.replace('\'', '"')));
        ItvSession session = new ItvSession(app, DeviceFollowData.DeviceType.PHONE, null, false, null) {
            @Override
            public SessionDataManager getSessionData() {
                return data[0];
            }

            @Override
            public ParentalControlManager getParental() {
                return parental[0];
            }

            @Override
            public RemoteScheduler getRemoteScheduler() {
                return scheduler;
            }
        };
        ItvSession.setInstance(session);
        data[0] = new SessionDataManager(app, "127.0.0.1", "7780", false, session) {
            @Override
            public void onDataManagerInstantiated(ItvRootObject root) {
            }
        };
        // Follow data goes in before the parental manager is created over the same session data.
        data[0].onFollowCompleted(json(FOLLOW));
        parental[0] = new ParentalControlManager(app, data[0], false);
        recordings = new RecordingsDataManager(data[0], data[0].getEdgeManager(), null, scheduler);
        // The listener is static on AbsDataManager, so tearDown sets it back to null.
        AbsDataManager.setDataUpdateListener(listener);
    }

    @After
    public void tearDown() {
        // Stops the manager before the static listener and session are cleared.
        recordings.pause();
        AbsDataManager.setDataUpdateListener(null);
        ItvSession.setInstance(null);
    }

    @Test
    public void groupsByTitleAndChannelHeadedByTheOneNearestNow() throws Exception {
        // The lists reach the manager only through the refresh that loadGroups ends with.
        loadGroups();
        List<UIRecItem> groups = recordings.getAllRecordings(NOW);

        // Recordings before tasks, and tasks device by device.
        assertEquals(Arrays.asList("News", "Late", "Film"), titles(groups));
        // Both recorded News and the scheduled one; the recording at 19:00 ties with the task at 21:00
        // for nearest to 20:00, and the earlier child wins.
        assertEquals(Arrays.asList("r-1", "r-2", "t-next"), ids(groups.get(0).getRecChildren()));
        // The group takes its id from the child nearest NOW.
        assertEquals("r-2", groups.get(0).getId());
        // A pending task that started three minutes ago is gone; one that started a minute ago stays.
        assertEquals(Arrays.asList("t-late"), ids(groups.get(1).getRecChildren()));
        // The film being recorded shows once, as its task; a group of one holds itself.
        assertEquals(Arrays.asList("t-rec"), ids(groups.get(2).getRecChildren()));
        assertEquals("t-rec", groups.get(2).getId());
    }

    @Test
    public void sortsGroupsByTitleDateChannelAndDevice() throws Exception {
        loadGroups();
        ArrayList<UIRecItem> groups = recordings.getAllRecordings(NOW);

        // Both asc and DESC are understood, so the order string is read regardless of case.
        RecordingsDataManager.sortScheduleGroupsByTitle(groups, "asc");
        assertEquals(Arrays.asList("Film", "Late", "News"), titles(groups));
        RecordingsDataManager.sortScheduleGroupsByTitle(groups, "DESC");
        assertEquals(Arrays.asList("News", "Late", "Film"), titles(groups));

        RecordingsDataManager.sortScheduleGroupsByDate(groups, "asc");
        // News, recorded at 17:00 and 19:00, comes before Film at 19:30 and Late at 19:59.
        assertEquals(Arrays.asList("News", "Film", "Late"), titles(groups));
        RecordingsDataManager.sortScheduleGroupsByDate(groups, "desc");
        assertEquals(Arrays.asList("Late", "Film", "News"), titles(groups));

        // Channel titles: News 24 and Arena; equal channels keep their order.
        RecordingsDataManager.sortScheduleGroupsByChannel(groups, "asc");
        // Arena sorts before News 24, so the channel-2 groups Late and Film lead, in the order the
        // date sort left them.
        assertEquals(Arrays.asList("Late", "Film", "News"), titles(groups));

        // By device name, then groups with more recordings first (fewer first when descending).
        RecordingsDataManager.sortScheduleGroupsByDevice(groups, "asc");
        assertEquals(Arrays.asList("News", "Film", "Late"), titles(groups));
        RecordingsDataManager.sortScheduleGroupsByDevice(groups, "desc");
        assertEquals(Arrays.asList("Late", "Film", "News"), titles(groups));
    }

    @Test
    public void quotaReadsFreeOfTotalInHoursAndMinutes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Before any refresh the quota reads as zero of zero and as 100 percent.
        assertEquals("0m free of 0m", quotaText(app));
        assertEquals(100, recordings.getQuotaPercentage());

        // The pair is total, then used: a 20 h total with 2 h 50 m used leaves 17 h 10 m free.
        refresh(new Pair<>(20 * HOUR, 2 * HOUR + TimeUnit.MINUTES.toMillis(50)));
        // Zero minutes are left out but their space stays, giving "20h " with a trailing space.
        assertEquals("17h 10m free of 20h ", quotaText(app));
        // The percentage is the used share: 170 of 1200 minutes is 14.17 percent, cut to 14.
        assertEquals(14, recordings.getQuotaPercentage());

        // Use exceeds the total by 59 seconds; free time stops at 0m and the percentage at 100.
        refresh(new Pair<>(5 * HOUR, 5 * HOUR + TimeUnit.SECONDS.toMillis(59)));
        assertEquals("0m free of 5h ", quotaText(app));
        assertEquals(100, recordings.getQuotaPercentage());

        refresh(new Pair<>(0L, 0L));
        // A zero total also reads as 100 percent.
        assertEquals(100, recordings.getQuotaPercentage());
    }

    private String quotaText(Application app) {
        return recordings.getQuotaString(app, R.string.ndvr_values, R.string.hour_short, R.string.minute_short);
    }

    /** Two recordings of News and a film being recorded; News again tonight and two tasks that began before now. */
    private void loadGroups() throws Exception {
        // r-1 and r-2 have an empty task id and stand as recordings; r-3 links to t-rec and is
        // merged with that task.
        assets.add(asset("r-1", "News", 1, "Network DVR", "2024-03-01T17:00:00+0000", ""));
        assets.add(asset("r-2", "News", 1, "Network DVR", "2024-03-01T19:00:00+0000", ""));
        assets.add(asset("r-3", "Film", 2, LIVING_ROOM, "2024-03-01T19:30:00+0000", "t-rec"));
        tasks.add(task("t-rec", "Film", 2, LIVING_ROOM, "2024-03-01T19:30:00+0000", "ACTIVE.RECORDING.FROMSTART.OK"));
        tasks.add(task("t-next", "News", 1, "Network DVR", "2024-03-01T21:00:00+0000", "IDLE.READY"));
        // t-old began three minutes before NOW and t-late one minute before.
        tasks.add(task("t-old", "Old", 2, "Network DVR", "2024-03-01T19:57:00+0000", "IDLE.READY"));
        tasks.add(task("t-late", "Late", 2, "Network DVR", "2024-03-01T19:59:00+0000", "IDLE.READY"));
        // One hour of quota with none used; this refresh makes the manager read all the items
        // above.
        refresh(new Pair<>(HOUR, 0L));
    }

    /** Lets the manager list tasks, recordings and quota again, as it does every five minutes. */
    private void refresh(Pair<Long, Long> newQuota) {
        // Set before resume so the stub returns it during this refresh.
        quota = newQuota;
        // The count is taken before resuming, so the wait ends only on an update that comes after
        // this call.
        int before = updates.size();
        // resume starts the listing that the wait below depends on.
        recordings.resume();
        AppDriver.waitUntil("the refresh", () -> updates.size() > before);
        // assertSame checks that the manager holds this very pair, so the refresh has reached the
        // quota.
        assertSame(newQuota, recordings.getQuotaPair());
    }

    private static JSONObject task(String id, String title, int channel, String device, String start, String state) throws Exception {
        // Tasks give durations in milliseconds (1800000, thirty minutes) and repeat the start as
        // the scheduled start.
        return json("{'id':'" + id + "','title':'" + title + "','taskChannelId':" + channel + ",'deviceId':'" + device
                + "','taskStartDateTime':'" + start + "','scheduledStartTime':'" + start + "','taskDuration':1800000,'state':'"
                + state + "','additionalStatusInfo':'SINGLE_PROGRAM'}");
    }

    private static JSONObject asset(String id, String title, int channel, String device, String start, String task) throws Exception {
        // Assets give recordedDuration in seconds, a zero bookmark and an HLS resource, plus the
        // linked task id; an empty id links none.
        return json("{'id':'" + id + "','title':'" + title + "','scheduledChannelId':{'id':" + channel + "},'deviceID':'" + device
                + "','startTime':'" + start + "','scheduledStartTime':'" + start + "','recordedDuration':1800,"
                + "'writeStatus':'DONE_FULL','state':'DONE_FULL','lastPlaybackPosition':'00:00:00','srsRecordTaskID':'" + task + "',"
                + "'resources':[{'url':'http://ndvr/" + id + ".m3u8','protocolInfo':'http-get:*:application/vnd.apple.mpegurl'}]}");
    }

    private static JSONObject json(String text) throws Exception {
        // Turns every single quote into a double quote before parsing, so test values must not
        // contain an apostrophe.
        return new JSONObject(text.replace('\'', '"'));
    }

    private static List<String> titles(List<UIRecItem> items) {
        List<String> titles = new ArrayList<>();
        for (UIRecItem item : items) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    private static List<String> ids(List<UIRecItem> items) {
        List<String> ids = new ArrayList<>();
        for (UIRecItem item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    private static JSONArray array(String text) {
        try {
            return new JSONArray(text.replace('\'', '"'));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A remote scheduler that answers from the test's lists. */
    private class Scheduler extends RemoteScheduler {
        /**
         * An inner class rather than a static one, so its methods can read the test's tasks,
         * assets and quota.
         */
        private final RSUser user;

        Scheduler(RSUser user) {
            this.user = user;
        }

        private JSONArray on(List<JSONObject> list, String device) {
            JSONArray out = new JSONArray();
            for (JSONObject o : list) {
                // Tasks name their device under deviceId and assets under deviceID; optString
                // falls back to the second key and then to an empty string, which matches no
                // device.
                if (device.equals(o.optString("deviceId", o.optString("deviceID")))) {
                    out.put(o);
                }
            }
            return out;
        }

        @Override public RSUser getRSUser() { return user; }
        @Override public JSONArray listDVRs() { return array(DVRS); }
        @Override Class<? extends Recorder> getRecorderClass() { return Dvr.class; }
        @Override public JSONArray listChannels() { return array(CHANNELS); }
        @Override public String getSearchAddress() { return null; }
        @Override public JSONArray getNextSearchPage(String address) { return null; }
        /**
         * Only the per-device listings answer; the forms without a device return null.
         */
        @Override public JSONArray listAssets(String device) { return on(assets, device); }
        @Override public JSONArray listAssets() { return null; }
        @Override public JSONArray listTasks(String device) { return on(tasks, device); }
        @Override public JSONArray listTasks() { return null; }
        @Override public void removeAsset(String assetId, String scheduleId) { }
        @Override public void removeSeries(String parentId, String scheduleId) { }
        @Override public void removeSchedule(String chId, String eventId, String begin, String end) { }
        @Override public boolean createSchedule(String dvr, int mode, String chId, String eventId, long time, String scheduleId) { return false; }
        @Override public void enableSchedule(String chId, String eventId) { }
        @Override public void resetPagingForSearch() { }
        /**
         * Reads the test's quota field at call time, so each refresh can change it.
         */
        @Override Pair<Long, Long> getNdvrQuota() { return quota; }
        @Override Class<? extends TvRecording> getRecAssetClass() { return RecAsset.class; }
        @Override Class<? extends TvRecording> getRecTaskClass() { return RecTask.class; }
        @Override Class<? extends TvChannel> getRecChannelClass() { return RecChannel.class; }
        @Override public boolean setBookmark(String assetId, String bmId, String offset, String count) { return false; }
        @Override public void cleanup() { }
    }
}
