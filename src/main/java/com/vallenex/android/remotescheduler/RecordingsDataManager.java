/*
 * Keeps a local model of the user's remote recordings: recorder devices, recordable channels,
 * scheduled tasks, recorded assets and a storage quota, all fetched through RemoteScheduler. The
 * constructor loads devices before channels, because channel filtering reads the device flags that
 * listDVRs sets. A main-looper Handler starts a background RefreshTask, which reloads tasks,
 * assets and quota and then re-arms itself five minutes later. Readers clone mScheduled and
 * mRecorded and either build grouped UI items or stamp EPG programs with a Task state. Mutating
 * calls (schedule, cancel, enable, delete) send the remote request, pause up to two seconds, then
 * reload tasks, assets and quota; their post* variants also notify listeners.
 */
package com.vallenex.android.remotescheduler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.TvRecordingUnit;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.RemoteSchedulerException;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * edgeManager, execute and notifyForUpdate are used without being declared here, so they come from
 * AbsDataManager; parse always returns null, while get looks up cached recordings by URI.
 */
@SuppressLint("SimpleDateFormat")
public class RecordingsDataManager extends AbsDataManager {

    private static final String TAG = RecordingsDataManager.class.getSimpleName();

    /**
     * Static, so every instance shares one handler. Each constructor call clears the old handler's
     * pending refresh and replaces it, and RefreshTask re-arms whichever handler is current at
     * that moment.
     */
    private static Handler mRefreshScheduler;
    /**
     * Delay between the end of one successful refresh and the next one; the static block sets it
     * to five minutes.
     */
    private static final long REFRESH_INTERVAL;
    /**
     * Two minutes in the static block. A pending task that starts at or before (time -
     * TIME_TOLERANCE) is hidden from task lists: with time 20:00, a pending task starting at 19:58
     * is skipped, while one starting at 19:59 is kept.
     */
    private static final long TIME_TOLERANCE;

    private final RemoteScheduler mRemoteScheduler;
    /**
     * When null, channel lookups use mRecordableChannels only, and channels get no parental
     * restriction unit from the EPG.
     */
    @Nullable
    private final EpgDataManager mEpgManager;
    private final RSUser mRSUser;

    /**
     * Concrete Recorder type taken from RemoteScheduler; listDVRs builds its JSON parser from it,
     * so each parsed DVR is of this class.
     */
    private final Class<? extends Recorder> dvrClass;
    /**
     * When true, tasks and assets come from one account-wide call instead of one call per device,
     * and schedule creation sends a null device id.
     */
    private final boolean mWHDVREnabled;

    /**
     * Every parsed DVR, running or not; getAllDVRs and getAllDVRsForProgram read this list.
     */
    private final ArrayList<Recorder> mDvrList;
    /**
     * Only DVRs whose isRunning was true when parsed; per-device listing, getDVRById and getNDVR
     * search only this subset.
     */
    private final ArrayList<Recorder> mActiveDvrList;
    /**
     * Reassigned to a fresh list on each listTasks call rather than edited in place, so a clone
     * taken by a reader stays a consistent snapshot.
     */
    private ArrayList<TvRecording> mScheduled;
    /**
     * Reassigned to a fresh list on each listAssets call, in the same way as mScheduled.
     */
    private ArrayList<TvRecording> mRecorded;

    /**
     * Filled once, in the constructor, by listChannels; getChannelNameById and the fallback in
     * getChannelForProgram read it.
     */
    private final ArrayList<TvChannel> mRecordableChannels;
    /**
     * Shared across instances; the constructor sets it to UTC each time, and getISO8601Date trims
     * its numeric offset.
     */
    private static final SimpleDateFormat ISO8601Format;
    /**
     * Stays (-1,-1) until getQuota receives a non-null pair. getQuotaPercentage divides second by
     * first, and getQuotaString shows first minus second against first.
     */
    private Pair<Long, Long> quotaPair = new Pair<>(-1L,-1L);
    /**
     * Derived in listDVRs from all DVRs; listChannels reads both flags to decide which channels
     * are recordable.
     */
    private boolean mNDVRReady, mPVRBoxReady;

    /**
     * Handed to the session manager at construction, and used as the notification target after
     * refreshes and schedule creation.
     */
    private final ItvRecordingsRoot rootObject;
    /**
     * 2000 ms: the longest pause after a mutating remote call before the lists are reloaded.
     */
    private static final long TASK_REQUEST_EXECUTION_TIMEOUT = TimeUnit.SECONDS.toMillis(2);



    /**
     * Throws InstantiationException only through listDVRs; all loading is synchronous on the
     * calling thread.
     */
    public RecordingsDataManager(SessionDataManager sessionDataManager, ItvEdgeManager edgeManager, @Nullable EpgDataManager epgManager, RemoteScheduler remoteScheduler) throws InstantiationException {
        super(edgeManager);

        // Stops a refresh queued by a previous instance's handler so it does not fire after the
        // static field is replaced.
        if(mRefreshScheduler != null)
            mRefreshScheduler.removeMessages(0);
        // No message is sent here, so periodic refresh begins only when resume is called.
        mRefreshScheduler = new RecordingsHandler(this);

        mRemoteScheduler = remoteScheduler;
        mEpgManager = epgManager;
        mRSUser = remoteScheduler.getRSUser();
        dvrClass = remoteScheduler.getRecorderClass();
        mWHDVREnabled = mRSUser.isWHDVRServiceEnabled();

        mDvrList = new ArrayList<>();
        mActiveDvrList = new ArrayList<>();
        mScheduled = new ArrayList<>();
        mRecorded = new ArrayList<>();
        mRecordableChannels = new ArrayList<>();

        // Makes getISO8601Date produce UTC times; because the formatter is static, this affects
        // every instance.
        ISO8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));

        rootObject =  new ItvRecordingsRoot(ItvObjectType.DVR);
        // Searching is enabled only when the remote scheduler API level is at least
        // REMOTE_SCHEDULER_20.
        rootObject.setSearchable(mRSUser.apiLevel >= RSUser.REMOTE_SCHEDULER_20);
        sessionDataManager.onDataManagerInstantiated(rootObject);

        // listDVRs must run first: it sets mPVRBoxReady and mNDVRReady, and listChannels filters
        // on them. Tasks and assets are not loaded here; the first refresh loads them.
        listDVRs();
        listChannels();
    }

    /**
     * Drops the queued refresh only; a RefreshTask already running still finishes, and its
     * onPostExecute queues another refresh five minutes later.
     */
    public void pause(){
        mRefreshScheduler.removeMessages(0);
    }

    /**
     * Triggers an immediate refresh on the main looper. After it succeeds, the next one follows
     * REFRESH_INTERVAL later, and so on.
     */
    public void resume(){
        mRefreshScheduler.sendEmptyMessage(0);
    }

    /**
     * Builds channels from the scheduler's list and keeps only those a known device can record. If
     * the user has neither a PVR box nor NDVR, the list stays empty.
     */
    private void listChannels(){
        JSONArray jsonChannels = mRemoteScheduler.listChannels();
        if(jsonChannels != null) {
            for (int i = 0, len = jsonChannels.length(); i < len; i++) {
                JSONObject jsonChannel = jsonChannels.optJSONObject(i);
                if (jsonChannel != null) {
                    TvChannel channel = RecFactory.createChannel(jsonChannel);
                    // Copies the parental restriction unit from the EPG channel with the same id,
                    // so recording views can apply the same restriction as the EPG.
                    if (mEpgManager != null && channel != null) {
                        TvChannel epgChannel = mEpgManager.getChannelWithId(channel.getChannelId());
                        if (epgChannel != null)
                            channel.setParentallyRestrictedUnit(epgChannel.getParentallyRestrictedUnit());
                    }
                    if (channel != null) {
                        // With a PVR box every channel is kept; otherwise a channel is kept only
                        // when NDVR is available and the channel is NDVR-enabled.
                        if (mPVRBoxReady)
                            mRecordableChannels.add(channel);
                        else if(mNDVRReady && channel.isNDVREnabled())
                            mRecordableChannels.add(channel);
                    }
                }
            }
        }
        ItvLog.d(TAG, "Recordable channels count: " + mRecordableChannels.size());
    }

    /**
     * A reflection failure ends the parsing loop early, but DVRs parsed before the failure stay in
     * both lists.
     */
    private void listDVRs() throws InstantiationException {
        JSONArray dvrs = mRemoteScheduler.listDVRs();
        if(dvrs != null) {
            try {
                Recorder recorder;
                // One parser for the configured Recorder class, reused for every entry.
                final ItvJSONParser<?> itvRecorderParser = ItvJSONParser.newParser(dvrClass);
                for (int i = 0, len = dvrs.length(); i < len; i++) {
                    JSONObject jsonObject = dvrs.optJSONObject(i);
                    if (jsonObject != null) {
                        recorder = (Recorder) itvRecorderParser.toItvObject(jsonObject);
                        mDvrList.add(recorder);
                        // Running state is sampled once, here; later calls to getDVRs do not
                        // re-check it.
                        if(recorder.isRunning())
                            mActiveDvrList.add(recorder);
                    }
                }
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                ItvLog.w(TAG, e.toString(), e);
            }
        }

        // Both flags are reset and recomputed over all DVRs, running or not. A DVR that reports
        // isNDVR counts only toward mNDVRReady, because of the else-if, even if it is also
        // PVR-enabled.
        mNDVRReady = false;
        mPVRBoxReady = false;
        for(Recorder dvr : mDvrList){
            if(dvr.isNDVR()) {
                mNDVRReady = true;
            } else if(dvr.isPVREnabled()){
                mPVRBoxReady = true;
            }
        }
        ItvLog.d(TAG, "User has WHDVR enabled: " + mWHDVREnabled);
        ItvLog.d(TAG, "User has NDVR enabled: " + mNDVRReady);
        ItvLog.d(TAG, "User has PVR box: " + mPVRBoxReady);
    }

    public boolean hasWHDVR() {
        return mWHDVREnabled;
    }

    public boolean hasNDVR() {
        return mNDVRReady;
    }

    /**
     * Fills the format with the value of first minus second, then with first. Example: first 7 200
     * 000 ms and second 1 800 000 ms give 5 400 000 ms, shown as "1" + hours text + " 30" +
     * minutes text, against "2" + hours text + " ". Returns "" without a context.
     */
    public String getQuotaString(Context context, @StringRes int resFormat, @StringRes int resHours, @StringRes int resMinutes) {
        return context != null ? context.getString(resFormat,
                getFormattedTime(quotaPair.first - quotaPair.second, context, resHours, resMinutes),
                getFormattedTime(quotaPair.first, context, resHours, resMinutes)) : "";
    }

    /**
     * Splits milliseconds into whole hours and leftover minutes and drops any seconds. Example: 5
     * 400 000 ms is 5400 s, so hours = 1 and minutes = 90 % 60 = 30.
     */
    private String getFormattedTime(long millis, Context context, @StringRes int resHours, @StringRes int resMinutes){
        // Integer division truncates: 59 999 ms becomes 59 s, which shows as 0 minutes.
        int totalSeconds = (int)(millis / 1000);
        int hours = totalSeconds / 3600;
        int minutes = (int)((totalSeconds / 60) % 60);
        StringBuilder sb = new StringBuilder();
        if(hours != 0)
            sb.append(hours).append(context.getString(resHours)).append(" ");
        // An exact number of hours shows no minutes, and the result keeps the trailing space: 7200
        // s gives "2" + hours text + " ". Under one hour, only minutes are shown, even "0".
        if(hours != 0 && minutes == 0)
            return sb.toString();
        sb.append(minutes).append(context.getString(resMinutes));
        return sb.toString();
    }

    /**
     * A null answer keeps the previous pair, so the last known quota survives a failed request.
     */
    private void getQuota() {
        Pair<Long, Long> temp = mRemoteScheduler.getNdvrQuota();
        if(temp != null)
            quotaPair = temp;
    }

    /**
     * Rebuilds mScheduled from the remote scheduler. Invalid or unparsable entries are dropped one
     * by one, and a failed metadata request still leaves the tasks in place, without metadata.
     */
    private void listTasks() {
        ItvLog.d(TAG, "listing tasks");
        ArrayList<TvRecording> tasksList = new ArrayList<>();

        // Whole-home DVR uses one account-wide call; otherwise there is one call per running DVR,
        // and all results go into the same list.
        if (mWHDVREnabled) {
            JSONArray tasks = mRemoteScheduler.listTasks();
            if (tasks != null) {
                int len = tasks.length();
                ItvLog.d(TAG, "received " + len + " tasks");
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = tasks.optJSONObject(i);
                    if (jsonObject != null) {
                        try {
                            // A ParseException skips only this entry; isValid with type TASK drops
                            // entries whose status is not acceptable and logs that status.
                            RecTask recTask = RecFactory.createTask(jsonObject, this);
                            if(recTask.isValid(TvRecordingUnit.Type.TASK)){
                                tasksList.add(recTask);
                            } else {
                                ItvLog.d(TAG, "Invalid task: " + recTask.getStatus());
                            }
                        } catch ( ParseException e) {
                            ItvLog.w(TAG, "Parsing task for WHDRV failed " + e.toString());
                        }
                    }
                }
                ItvLog.d(TAG,"valid tasks " + tasksList.size());
            }
        } else {
            for(Recorder recorder : mActiveDvrList) {
                JSONArray tasks = mRemoteScheduler.listTasks(recorder.getRSDeviceId());
                if (tasks != null) {
                    int len = tasks.length();
                    ItvLog.d(TAG, "received " + len + " tasks");
                    for (int i = 0; i < len; i++) {
                        JSONObject jsonObject = tasks.optJSONObject(i);
                        if (jsonObject != null) {
                            try {
                                TvRecording recTask = RecFactory.createTask(jsonObject, this);
                                if(recTask.isValid(TvRecordingUnit.Type.TASK)){
                                    tasksList.add(recTask);
                                } else {
                                    ItvLog.d(TAG, "Invalid task: " + recTask.getStatus());
                                }
                            } catch ( ParseException e) {
                                ItvLog.w(TAG, "Parsing tasks for " + recorder.getName() + " failed " + e.toString());
                            }
                        }
                    }
                    ItvLog.d(TAG,"valid tasks " + tasksList.size());
                }
            }
        }
        // Back-office metadata is requested only when there is at least one task and the edge API
        // level is 4 or higher; failures are printed, and the tasks are kept.
        if (tasksList.size() > 0 && ItvEdgeManager.getApiLevel() >= 4) {
            try {
                ItvLog.d(TAG, "requesting schedule data from BO");
                final JSONObject scheduleMetadataRequestBody = getTasksMetadataRequestBody(tasksList);
                // The returned programs are matched to tasks by channel and schedule start time;
                // see matchMetadata.
                matchMetadata(tasksList, new ItvList<TvProgram>()
                        .parseFromJSONArray(edgeManager.getRecordingTasksInfo(scheduleMetadataRequestBody), false));
            } catch (JSONException | MalformedURLException | EdgeCommException e) {
                e.printStackTrace();
            }
        }
        // Channels are attached after metadata matching. A task whose channel id is in neither the
        // EPG nor the recordable list gets a null channel.
        setChannelForProgram(tasksList);
        // removeAdultRecordings edits tasksList in place, and that same list becomes mScheduled,
        // so readers never see the unfiltered list.
        mScheduled = removeAdultRecordings(tasksList);
        ItvLog.d(TAG,"Tasks count: "+mScheduled.size());
    }

    private void setChannelForProgram(List<TvRecording> tasks) {
        for (TvRecording task : tasks) {
            setChannelForProgram(task);
        }
    }

    private void setChannelForProgram(TvRecording task) {
        task.setChannel(getChannelForProgram(task));
    }

    /**
     * Groups tasks by content id and type into {"request":{"schedules":[{contentId, contentType,
     * rec_tasks:[{channelId, startDateTime}]}]}}. Example: two non-series tasks with content id
     * "A" share one schedule holding two rec_tasks, while a series task with "A" gets a separate
     * SERIES schedule.
     */
    private JSONObject getTasksMetadataRequestBody(List<TvRecording> tasks) throws JSONException {
        JSONArray schedules = new JSONArray();

        for (TvRecording task : tasks) {
            // Tasks without a content id are left out of the request but stay in the task list, so
            // they simply get no metadata.
            if (task.getContentId().isEmpty()) {
                continue;
            }

            final JSONObject recTask = new JSONObject();
            recTask.put("channelId", task.getChannelId());
            recTask.put("startDateTime", task.getStartDateTime());

            String contentType = task.isSeries() ? "SERIES" : "PROGRAM";
            String contentId = task.getContentId();

            boolean found = false;
            // Linear search over the schedules built so far; a match on both id and type appends
            // to that schedule instead of adding a new one.
            for (int j = 0; j < schedules.length(); j++) {
                final JSONObject schedule = schedules.getJSONObject(j);
                final String scheduleId = schedule.getString("contentId");
                final String scheduleType = schedule.getString("contentType");
                if (scheduleId.equals(contentId) &&
                        scheduleType.equals(contentType)) {
                    final JSONArray array = schedule.getJSONArray("rec_tasks");
                    array.put(recTask);
                    found = true;
                    break;
                }
            }
            if (!found) {
                final JSONArray recTasks = new JSONArray();
                recTasks.put(recTask);
                final JSONObject schedule = new JSONObject();
                schedule.put("contentId", contentId);
                schedule.put("contentType", contentType);
                schedule.put("rec_tasks", recTasks);

                schedules.put(schedule);
            }
        }
        final JSONObject scheduleSet = new JSONObject().put("schedules", schedules);
        return new JSONObject().put("request", scheduleSet);
    }

    /**
     * Gives each task the first program on the same channel whose [start, end) contains the task's
     * schedule start time. The matched program is removed, so it cannot match a second task, and
     * earlier tasks in the list take priority. Example: a program 20:00–21:00 on channel 5 matches
     * a channel-5 task starting at 20:30; a second task in that slot gets nothing.
     */
    private void matchMetadata(List<TvRecording> tasks, List<? extends TvProgram> metaData) {
        for (TvRecording task : tasks) {
            Iterator<? extends TvProgram> iterator = metaData.iterator();
            while (iterator.hasNext()) {
                TvProgram metadata = iterator.next();
                // Uses the schedule start time, not getStartDateTime, and an end-exclusive range,
                // so a task starting exactly at the program's end does not match.
                final long scheduleStartDateTime = task.getScheduleStartDateTime();
                if (metadata.getChannelId() == task.getChannelId() &&
                        scheduleStartDateTime >= metadata.getStartDateTime() &&
                        scheduleStartDateTime < metadata.getEndDateTime()) {
                    task.setSchedule(metadata);
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Looks up each id among tasks first, then among assets, with a case-insensitive comparison.
     * Ids that are not found are logged and skipped, so the result can be shorter than recIDs;
     * order follows recIDs.
     */
    public ItvList<CommonInfo> getMatching(List<String> recIDs) {
        final int size = recIDs.size();

        // Local references keep one consistent pair of lists for the whole loop even if a refresh
        // reassigns the fields meanwhile.
        ArrayList<TvRecording> tasks = mScheduled;
        ArrayList<TvRecording> assets = mRecorded;
        ItvList<CommonInfo> matchingRecordings = new ItvList<>(size);


        for (int i = 0; i < size; i++) {
            final String id = recIDs.get(i);

            TvRecording recording = getMatchingRecording(tasks, id);
            if (recording == null) {
                recording = getMatchingRecording(assets, id);
            }

            if (recording != null) {
                matchingRecordings.add(recording);
            } else {
                ItvLog.w(TAG, "could not find matching task for recording with id " + id);
            }
        }
        return matchingRecordings;
    }

    /**
     * Returns the first recording whose id equals id, ignoring case, or null when there is none.
     */
    private TvRecording getMatchingRecording(List<TvRecording> recordings, String id) {
        for (TvRecording recording : recordings) {
            if (recording.getId().equalsIgnoreCase(id)) {
                return recording;
            }
        }
        return null;
    }


    /**
     * Same flow as listTasks, but for recorded assets with type ASSET validation. Metadata is
     * requested by recording uuid, and a failure is logged through ItvLog.
     */
    private void listAssets() {
        ItvLog.d(TAG, "listing assets");
        ArrayList<TvRecording> assetsList = new ArrayList<>();

        if (mWHDVREnabled) {
            JSONArray assets = mRemoteScheduler.listAssets();
            if (assets != null) {
                int len = assets.length();
                ItvLog.d(TAG, "received " + len + " assets");
                for (int i = 0; i < len; i++) {
                    JSONObject jsonObject = assets.optJSONObject(i);
                    if (jsonObject != null) {
                        try {
                            TvRecording recAsset = RecFactory.createAsset(jsonObject, this);
                            if(recAsset.isValid(TvRecordingUnit.Type.ASSET)){
                                assetsList.add(recAsset);
                            } else {
                                ItvLog.d(TAG, "Invalid asset: " + recAsset.getStatus());
                            }
                        } catch (ParseException e) {
                            ItvLog.w(TAG, "Parsing assets for WHDRV failed " + e.toString());
                        }
                    }
                }
                ItvLog.d(TAG,"valid assets " + assetsList.size());
            }
        } else {
            for (Recorder recorder : mActiveDvrList) {
                JSONArray assets = mRemoteScheduler.listAssets(recorder.getRSDeviceId());
                if (assets != null) {
                    int len = assets.length();
                    ItvLog.d(TAG, "received " + len + " assets");
                    for (int i = 0; i < len; i++) {
                        JSONObject jsonObject = assets.optJSONObject(i);
                        if (jsonObject != null) {
                            try {
                                TvRecording recAsset = RecFactory.createAsset(jsonObject, this);
                                if(recAsset.isValid(TvRecordingUnit.Type.ASSET)){
                                    assetsList.add(recAsset);
                                } else {
                                    ItvLog.d(TAG, "Invalid asset: " + recAsset.getStatus());
                                }
                            } catch (ParseException e) {
                                ItvLog.w(TAG, "Parsing assets for " + recorder.getName() + " failed " + e.toString());
                            }
                        }
                    }
                    ItvLog.d(TAG,"valid assets " + assetsList.size());
                }
            }
        }
        // Memorized metadata is requested only for a non-empty list and edge API level 4 or
        // higher; on any listed exception the assets stay without metadata.
        if (assetsList.size() > 0 && ItvEdgeManager.getApiLevel() >= 4) {
            try {
                ItvLog.d(TAG, "requesting memorized schedule data from BO");
                final JSONObject scheduleMetadataRequestBody = getAssetsMetadataRequestBody(assetsList);
                matchMetadata(assetsList, new ItvList<TvProgram>()
                        .parseFromJSONArray(edgeManager.getRecordingAssetsInfo(scheduleMetadataRequestBody), false));
            } catch (JSONException | MalformedURLException | EdgeCommException e) {
                ItvLog.w(TAG, "Failed getting memorized schedule data from BO", e);
            }
        }

        setChannelForProgram(assetsList);
        // The filtered list replaces mRecorded as a whole, as in listTasks.
        mRecorded = removeAdultRecordings(assetsList);
        ItvLog.d(TAG,"Assets count: " + mRecorded.size());
    }

    /**
     * Removes, in place, every recording the session's parental manager reports as adult, and
     * returns the same list object.
     */
    private ArrayList<TvRecording> removeAdultRecordings(ArrayList<TvRecording> recordings) {
        Iterator<TvRecording> it = recordings.iterator();
        ParentalControlManager parentalControlManager = ItvSession.getInstance().getParental();
        while (it.hasNext()) {
            TvRecording next = it.next();
            if (parentalControlManager.isAdult(next)) {
                ItvLog.v(TAG, "Removed " + ( next.isTask() ? "task" : "asset") + " for adult content: "+next.getTitle());
                it.remove();
            }
        }
        return recordings;
    }

    /**
     * Builds {"recordings":{"uuids":[...]}}, leaving out assets with an empty uuid; those assets
     * get no metadata.
     */
    private JSONObject getAssetsMetadataRequestBody(List<TvRecording> assets) throws JSONException {
        JSONArray uuids = new JSONArray();
        for (TvRecording asset : assets) {
            final String uuid = asset.getUuid();
            if (!uuid.isEmpty()) {
                uuids.put(uuid);
            }
        }

        final JSONObject uuidsList = new JSONObject().put("uuids", uuids);
        return new JSONObject().put("recordings", uuidsList);
    }

    /**
     * Returns the internal list itself, so changes made by a caller show up in this manager.
     */
    public ArrayList<Recorder> getDVRs() {
        return mActiveDvrList;
    }

    /**
     * Returns the internal list of all parsed DVRs, not a copy.
     */
    public ArrayList<Recorder> getAllDVRs() {
        return mDvrList;
    }

    /**
     * Starts from a shallow copy of all DVRs and drops the network DVR when the program cannot go
     * there. If no running DVR has the network id, getNDVR returns null, and remove(null) leaves
     * the copy unchanged as long as it holds no null entry.
     */
    public ArrayList<Dvr> getAllDVRsForProgram(TvProgram program){
        ArrayList<Dvr> retVal = (ArrayList<Dvr>)mDvrList.clone();
        if(!isNDVRRecordable(program))
            retVal.remove((Dvr) getNDVR());
        return retVal;
    }

    public Recorder getDVRById(String id){
        for(Recorder rec : mActiveDvrList){
            if(rec.getRSDeviceId().equals(id)){
                return rec;
            }
        }
        ItvLog.d(TAG,"DVR " + id + " not found!");
        return null;
    }

    /**
     * Finds the network recorder among running DVRs by its fixed device id; logs and returns null
     * when it is missing.
     */
    private Recorder getNDVR(){
        return getDVRById("Network DVR");
    }

    /**
     * A restricted program is never recordable. Otherwise it needs at least one device left after
     * the NDVR filter: a TvAsset with NDVR disabled, offered only by the network DVR, ends with an
     * empty list and returns false.
     */
    public boolean isRecordable(TvProgram program){
        return !program.isRestricted() && !getAllDVRsForProgram(program).isEmpty();
    }

    /**
     * Restricted programs are excluded. A TvAsset additionally needs isNdvrEnabled; other programs
     * pass on the restriction check alone.
     */
    private boolean isNDVRRecordable(TvProgram prog){
        boolean retVal = !prog.isRestricted();
        if(prog instanceof TvAsset){
            // assets with NDVR disabled cannot be recorded on the NDVR
            retVal = retVal && ((TvAsset) prog).isNdvrEnabled();
        }
        return retVal;
    }

    /**
     * For each task that overlaps the program on its channel, adds a master copy. If that task is
     * a series, the master is followed by every task sharing its channel, device and schedule id,
     * sorted by start time. The master's own occurrence appears again in that run, flagged as
     * current.
     */
    public ArrayList<ExtendedRecTask> getAllSchedulesForSeries(ItvTvAssetObject program){
        ArrayList<ExtendedRecTask> retVal = new ArrayList<>();

        ArrayList<TvRecording> recordingTasks = getRecordingTasks(program);
        if(recordingTasks.size() != 0) {
            for(TvRecording obj : recordingTasks){
                ExtendedRecTask task = RecFactory.createExtendedRecTask(obj);
                task.setMasterTask(true);
                retVal.add(task);
                if(task.isSeries())
                    retVal.addAll(getWholeSeriesForTask(task));
            }
        }
        return retVal;
    }

    /**
     * Same selection of overlapping tasks, but each copy is forced to single and no series
     * expansion follows.
     */
    public ArrayList<ExtendedRecTask> getAllSchedulesForSingle(ItvTvAssetObject program){
        ArrayList<ExtendedRecTask> retVal = new ArrayList<>();

        ArrayList<TvRecording> recordingTasks = getRecordingTasks(program);
        if(recordingTasks.size() != 0) {
            for(TvRecording obj : recordingTasks){
                ExtendedRecTask task = RecFactory.createExtendedRecTask(obj);
                task.setMasterTask(true);
                task.setForceSingle(true);
                retVal.add(task);
            }
        }
        return retVal;
    }

    /**
     * Groups scheduled tasks into UI items: a task joins the first item whose isMasterFor accepts
     * it, or else starts a new master item holding itself as its first child. A second pass
     * replaces the head of each multi-child group with a copy of the child starting closest to
     * time.
     */
    public ArrayList<UIRecItem> getTasks(long time){
        ArrayList<UIRecItem> items = new ArrayList<>();
        // Iterates a snapshot so a refresh that reassigns mScheduled during grouping does not
        // affect this pass.
        ArrayList<RecTask> copyOfList = (ArrayList<RecTask>)mScheduled.clone();
        for(RecTask task : copyOfList){
            if(task.getStartDateTime() <= (time - TIME_TOLERANCE) && task.getStatus() == ScheduleStatus.TASK_PENDING){
                continue; // skip pending tasks whose start time has already passed
            }
            boolean conflictFound = false;
            for(UIRecItem item : items){
                if(item.isMasterFor(task)){
                    ExtendedRecTask newTask = RecFactory.createExtendedRecTask(task);
                    item.addChild(newTask);
                    conflictFound = true;
                    break;
                }
            }
            if(!conflictFound){
                ExtendedRecTask newTask = RecFactory.createExtendedRecTask(task);
                newTask.setForceSingle(true);
                newTask.setMasterTask(true);
                newTask.addChild(RecFactory.createExtendedRecTask(task));  // the master also holds itself as first child
                items.add(newTask);
            }
        }

        // The count is fixed before the loop; items.set only replaces entries, so the size does
        // not change.
        int count = items.size();
        for(int i = 0; i < count; i++) {
            UIRecItem item = items.get(i);
            // Example: with time 20:00 and children starting at 19:00, 20:30 and 22:00, the
            // distances are 60, 30 and 120 minutes, so the 20:30 child becomes the head. On equal
            // distances the earlier child stays, because the comparison is strict.
            if(item.getRecChildren().size() > 1) { // group with several recordings
                UIRecItem tempTask = item.getRecChildren().get(0);
                for(UIRecItem task : item.getRecChildren()){
                    if(Math.abs(tempTask.getStartDateTime() - time) > Math.abs(task.getStartDateTime() - time)){
                        tempTask = task;
                    }
                }
                ExtendedRecTask newTask = null;
                if(tempTask instanceof ExtendedRecTask){
                    newTask = RecFactory.createExtendedRecTask(tempTask);
                    newTask.setMasterTask(item.isMasterTask());
                    newTask.setForceSingle(item.isForcedToSingle());
                    // The new head reuses the old item's child list object, so expandRecordings
                    // later returns that same list.
                    newTask.setChildren(item.getRecChildren());
                }else if(tempTask instanceof ExtendedRecAsset) {
                    ExtendedRecAsset newAsset = RecFactory.createExtendedRecAsset(tempTask);
                    newAsset.setMasterTask(item.isMasterTask());
                    newAsset.setForceSingle(item.isForcedToSingle());
                    newAsset.setChildren(item.getRecChildren());
                    items.set(i,newAsset);
                }
                if(newTask != null) {
                    items.set(i,newTask);
                }
            }
        }
        return items;
    }

    /**
     * Same two-pass grouping as getTasks, but for recorded assets. No entries are filtered by
     * time; time is used only to choose each group's head.
     */
    public ArrayList<UIRecItem> getAssets(long time){
        ArrayList<UIRecItem> items = new ArrayList<>();
        ArrayList<RecAsset> copyOfList = (ArrayList<RecAsset>)mRecorded.clone();
        for(RecAsset asset : copyOfList){
            boolean conflictFound = false;
            for(UIRecItem item : items){
                if(item.isMasterFor(asset)){
                    ExtendedRecAsset newAsset = RecFactory.createExtendedRecAsset(asset);
                    item.addChild(newAsset);
                    conflictFound = true;
                    break;
                }
            }
            if(!conflictFound){
                ExtendedRecAsset newAsset = RecFactory.createExtendedRecAsset(asset);
                newAsset.setForceSingle(true);
                newAsset.setMasterTask(true);
                newAsset.addChild(RecFactory.createExtendedRecAsset(asset));  // the master also holds itself as first child
                items.add(newAsset);
            }
        }

        int count = items.size();
        for(int i = 0; i < count; i++) {
            UIRecItem item = items.get(i);
            if(item.getRecChildren().size() > 1) { // group with several recordings
                UIRecItem tempTask = item.getRecChildren().get(0);
                for(UIRecItem task : item.getRecChildren()){
                    if(Math.abs(tempTask.getStartDateTime() - time) > Math.abs(task.getStartDateTime() - time)){
                        tempTask = task;
                    }
                }
                ExtendedRecTask newTask = null;
                if(tempTask instanceof ExtendedRecTask){
                    newTask = RecFactory.createExtendedRecTask(tempTask);
                    newTask.setMasterTask(item.isMasterTask());
                    newTask.setForceSingle(item.isForcedToSingle());
                    newTask.setChildren(item.getRecChildren());
                } else if(tempTask instanceof ExtendedRecAsset) {
                    ExtendedRecAsset newAsset = RecFactory.createExtendedRecAsset(tempTask);
                    newAsset.setMasterTask(item.isMasterTask());
                    newAsset.setForceSingle(item.isForcedToSingle());
                    newAsset.setChildren(item.getRecChildren());
                    items.set(i,newAsset);
                }
                if(newTask != null) {
                    items.set(i,newTask);
                }
            }
        }
        return items;
    }

    /**
     * Merges assets and tasks into one grouped list, assets first. An asset is skipped when its
     * record task id names a task that is currently recording, so an ongoing recording appears
     * once, as a task. Tasks then join an existing group, which may be headed by an asset, or
     * start their own.
     */
    public ArrayList<UIRecItem> getAllRecordings(long time){
        ArrayList<UIRecItem> items = new ArrayList<>();
        ArrayList<RecTask> tempTasks = (ArrayList<RecTask>)mScheduled.clone();
        ArrayList<RecAsset> copyOfList = (ArrayList<RecAsset>)mRecorded.clone();
        for(RecAsset asset : copyOfList){
            boolean conflictFound = false;
            for(RecTask task : tempTasks){
                String recId = asset.getSrsRecordTaskId();
                // Recomputed for each task; the loop stops at the first match. An empty record
                // task id never matches.
                conflictFound = !recId.isEmpty() && recId.equalsIgnoreCase(task.getId()) && task.getStatus() == ScheduleStatus.TASK_RECORDING;
                if(conflictFound){
                    break;
                }
            }
            if(conflictFound){
                continue;
            }
            // Reached only when no recording task matched, so conflictFound is false at this point
            // and now means a grouping match.
            for(UIRecItem item : items){
                if(item.isMasterFor(asset)){
                    ExtendedRecAsset newAsset = RecFactory.createExtendedRecAsset(asset);
                    item.addChild(newAsset);
                    conflictFound = true;
                    break;
                }
            }
            if(!conflictFound){
                ExtendedRecAsset newAsset = RecFactory.createExtendedRecAsset(asset);
                newAsset.setForceSingle(true);
                newAsset.setMasterTask(true);
                newAsset.addChild(RecFactory.createExtendedRecAsset(asset));  // the master also holds itself as first child
                items.add(newAsset);
            }
        }
        // Tasks use the same TIME_TOLERANCE filter as getTasks; assets have no time filter.
        for(RecTask task : tempTasks){
            if(task.getStartDateTime() <= (time - TIME_TOLERANCE) && task.getStatus() == ScheduleStatus.TASK_PENDING){
                continue; // skip pending tasks whose start time has already passed
            }
            boolean conflictFound = false;
            for(UIRecItem item : items){
                if(item.isMasterFor(task)){
                    ExtendedRecTask newTask = RecFactory.createExtendedRecTask(task);
                    item.addChild(newTask);
                    conflictFound = true;
                    break;
                }
            }
            if(!conflictFound){
                ExtendedRecTask newTask = RecFactory.createExtendedRecTask(task);
                newTask.setForceSingle(true);
                newTask.setMasterTask(true);
                newTask.addChild(RecFactory.createExtendedRecTask(task));  // the master also holds itself as first child
                items.add(newTask);
            }
        }

        int count = items.size();
        for(int i = 0; i < count; i++) {
            UIRecItem item = items.get(i);
            if(item.getRecChildren().size() > 1) { // group with several recordings
                UIRecItem tempTask = item.getRecChildren().get(0);
                for(UIRecItem task : item.getRecChildren()){
                    if(Math.abs(tempTask.getStartDateTime() - time) > Math.abs(task.getStartDateTime() - time)){
                        tempTask = task;
                    }
                }
                ExtendedRecTask newTask = null;
                if(tempTask instanceof ExtendedRecTask){
                    newTask = RecFactory.createExtendedRecTask(tempTask);
                    newTask.setMasterTask(item.isMasterTask());
                    newTask.setForceSingle(item.isForcedToSingle());
                    newTask.setChildren(item.getRecChildren());
                } else if(tempTask instanceof ExtendedRecAsset) {
                    ExtendedRecAsset newAsset = RecFactory.createExtendedRecAsset(tempTask);
                    newAsset.setMasterTask(item.isMasterTask());
                    newAsset.setForceSingle(item.isForcedToSingle());
                    newAsset.setChildren(item.getRecChildren());
                    items.set(i,newAsset);
                }
                if(newTask != null) {
                    items.set(i,newTask);
                }
            }
        }
        return items;
    }

    /**
     * Returns one entry per input item at the same index: the item's own child list when it has
     * more than one child, otherwise a new empty list.
     */
    public static ArrayList<ArrayList<UIRecItem>> expandRecordings(ArrayList<UIRecItem> currentList){
        ArrayList<ArrayList<UIRecItem>> expanded = new ArrayList<>();
        for(UIRecItem item : currentList){
            if(item.getRecChildren().size() > 1) {
                expanded.add(item.getRecChildren());
            } else {
                expanded.add(new ArrayList<UIRecItem>());
            }
        }
        return expanded;
    }

    /**
     * Collections.sort is stable, so elements that compare equal keep their previous order.
     */
    private static void sortScheduleByCriteria(String criteria, ArrayList<UIRecItem> items, String sortOrder){
        Collections.sort(items, new ScheduleGroupsComparator(criteria, sortOrder));
    }

    public static void sortScheduleGroupsByTitle(ArrayList<UIRecItem> items, String sortOrder){
        sortScheduleByCriteria("title", items, sortOrder);
    }

    public static void sortScheduleGroupsByDate(ArrayList<UIRecItem> items, String sortOrder){
        sortScheduleByCriteria("date", items, sortOrder);
    }

    public static void sortScheduleGroupsByChannel(ArrayList<UIRecItem> items, String sortOrder){
        sortScheduleByCriteria("channel", items, sortOrder);
    }

    /**
     * Sorts by device name, then by child count. Because the second sort is stable, child count
     * decides the order and device name only breaks ties.
     */
    public static void sortScheduleGroupsByDevice(ArrayList<UIRecItem> items, String sortOrder){
        sortScheduleByCriteria("device", items, sortOrder);
        sortScheduleByCriteria("single", items, sortOrder);
    }

    /**
     * Collects every scheduled task with a non-null schedule id that shares the given task's
     * channel, device and schedule id. The copy that equals the given task is flagged current, and
     * the result is sorted by ascending start time.
     */
    private ArrayList<ExtendedRecTask> getWholeSeriesForTask(RecTask iTask){
        ArrayList<ExtendedRecTask> retVal = new ArrayList<>();
        ArrayList<TvRecording> copyOfList = (ArrayList<TvRecording>)mScheduled.clone();
        for(TvRecording obj : copyOfList){
            if(obj.getRecScheduleId() != null && obj.getChannelId() == iTask.getChannelId() &&
                    obj.getDeviceId().equals(iTask.getDeviceId()) && obj.getRecScheduleId().equals(iTask.getRecScheduleId())){
                ExtendedRecTask task = RecFactory.createExtendedRecTask(obj);
                if(task.equals(iTask)) {
                    task.setCurrentTask(true);
                }
                retVal.add(task);
            }
        }

        // Long.compare orders the tasks by start time without subtraction overflow.
        Collections.sort(retVal, new Comparator<RecTask>() {
            @Override
            public int compare(RecTask a, RecTask b) {
                return Long.compare(a.getStartDateTime(), b.getStartDateTime());
            }
        });

        return retVal;
    }

    /**
     * Returns every scheduled task on the program's channel whose time range overlaps the program.
     */
    private ArrayList<TvRecording> getRecordingTasks(ItvTvAssetObject program){
        ArrayList<TvRecording> retVal = new ArrayList<>();
        for(TvRecording obj : (ArrayList<TvRecording>)mScheduled.clone()){
            if (getScheduleType(obj, program) != Task.UNSCHEDULED) {
                retVal.add(obj);
            }
        }

        return retVal;
    }

    /**
     * Marks programs that end after now using tasks that have not ended yet. Each program gets the
     * combined status of every overlapping task, which can be conflicting.
     */
    private void markScheduled(EpgPage page) {
        final ArrayList<TvRecording> scheduled = (ArrayList<TvRecording>) this.mScheduled.clone();
        // A second copy lets expired tasks be removed while the first copy is being iterated.
        ArrayList<TvRecording> notExpired = (ArrayList<TvRecording>) scheduled.clone();
        final long now = System.currentTimeMillis();
        for (TvRecording obj : scheduled) {
            if (obj.getEndDateTime() < now) {
                notExpired.remove(obj);
            }
        }

        final long scheduledMarkerThreshold = System.currentTimeMillis();
        final ArrayList<Task> scheduleStatus = new ArrayList<>();

        for (ItvList<TvProgram> channel : page.getChannels()) {
            if (channel == null) {
                continue;
            }
            for (TvProgram tvEvent : channel) {
                // Programs that have already ended are not touched here, so they keep whatever
                // clean or markRecorded set.
                if (tvEvent.getEndDateTime() > scheduledMarkerThreshold) {
                    scheduleStatus.clear();
                    for (TvRecording rec : notExpired) {
                        final Task task = getScheduleType(rec, tvEvent);
                        if (task != Task.UNSCHEDULED) {
                            scheduleStatus.add(task);
                        }
                    }
                    markProgram(tvEvent, scheduleStatus);
                }
            }
        }
    }

    /**
     * Marks programs that started before now with the combined status of overlapping recorded
     * assets; later programs are left as clean set them.
     */
    private void markRecorded(EpgPage page) {
        final ArrayList<TvRecording> recorded = (ArrayList<TvRecording>) this.mRecorded.clone();
        final long recordedMarkerThreshold = System.currentTimeMillis();
        final ArrayList<Task> scheduleStatus = new ArrayList<>();

        for (ItvList<TvProgram> channel : page.getChannels()) {
            if (channel == null) {
                continue;
            }
            for (TvProgram tvEvent : channel) {
                if (tvEvent.getStartDateTime() < recordedMarkerThreshold) {
                    scheduleStatus.clear();
                    for (TvRecording rec : recorded) {
                        final Task task = getScheduleType(rec, tvEvent);
                        if (task != Task.UNSCHEDULED) {
                            scheduleStatus.add(task);
                        }
                    }
                    markProgram(tvEvent, scheduleStatus);
                }
            }
        }

    }

    /**
     * Clears every program on the page, then applies assets if the page starts before now and
     * tasks if it ends after now, so a page spanning now gets both. Tasks run second, so for a
     * program airing now with both an asset and a task, the task's status wins.
     */
    @SuppressWarnings("unchecked")
    public void mark(final EpgPage page) {
        clean(page);

        final long now = System.currentTimeMillis();
        if (page.getStartDateTime() < now) {
            markRecorded(page);
        }
        if (page.getEndDateTime() > now) {
            markScheduled(page);
        }
    }

    /**
     * Resets every program on the page to UNSCHEDULED so marks from an earlier pass do not remain;
     * null channel rows are skipped.
     */
    private void clean(final EpgPage page) {
        for (ItvList<TvProgram> itvProgramEvents : page.getChannels()) {
            if (itvProgramEvents == null) {
                continue;
            }
            for (TvProgram event : itvProgramEvents) {
                event.scheduleForRecording(Task.UNSCHEDULED);
            }
        }
    }

    /**
     * With zero entries it returns UNSCHEDULED and with one it returns that entry unchanged. For
     * several it picks by priority: more than one enabled recording (single or series) gives
     * CONFLICTING_RECORDING, then one single, one series, any disabled series, any disabled
     * single, any failed asset, any single asset. Example: [SINGLE_RECORDING,
     * SINGLE_RECORDING_DISABLED] gives SINGLE_RECORDING.
     */
    private Task getRecordingTaskStatus(ArrayList<Task> status) {

        if (status == null || status.size() == 0) {
            return Task.UNSCHEDULED;
        } else if (status.size() == 1) {
            return status.get(0);
        }

        int singles = 0;
        int series = 0;
        int singleDisabled = 0;
        int seriesDisabled = 0;
        int singleAsset = 0;
        int failedAsset = 0;

        for (Task task : status) {
            // Values without a case here are not counted, so they cannot decide a multi-entry
            // result.
            switch (task) {
                case SINGLE_RECORDING:  singles++;  break;
                case SINGLE_RECORDING_DISABLED:  singleDisabled++;  break;
                case SERIES_RECORDING:  series++;  break;
                case SERIES_RECORDING_DISABLED: seriesDisabled++; break;
                case SINGLE_ASSET: singleAsset++; break;
                case FAILED_ASSET: failedAsset++; break;
            }
        }

        if (singles + series > 1) {
            return Task.CONFLICTING_RECORDING;
        } else if (singles == 1) {
            return Task.SINGLE_RECORDING;
        } else if (series == 1) {
            return Task.SERIES_RECORDING;
        } else if (seriesDisabled > 0) {
            return Task.SERIES_RECORDING_DISABLED;
        } else if (singleDisabled > 0) {
            return Task.SINGLE_RECORDING_DISABLED;
        } else if (failedAsset > 0) {
            return Task.FAILED_ASSET;
        } else if (singleAsset > 0) {
            return Task.SINGLE_ASSET;
        }

        return Task.UNSCHEDULED;
    }

    /**
     * An UNSCHEDULED result overwrites the program only if it is already UNSCHEDULED, so an empty
     * second pass in mark cannot erase a status set by the first pass.
     */
    private void markProgram(TvProgram event, ArrayList<Task> scheduleStatus) {
        final Task recordingTaskStatus = getRecordingTaskStatus(scheduleStatus);
        if (recordingTaskStatus != Task.UNSCHEDULED || event.isScheduled() == Task.UNSCHEDULED) {
            event.scheduleForRecording(recordingTaskStatus);
        }
    }

    /**
     * Marks one program from scheduled tasks only; recorded assets are not considered.
     */
    public void markScheduled(final TvProgram event) {
        final ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();
        final ArrayList<Task> scheduleStatus = new ArrayList<>();
        for (RecTask rec : scheduled) {
            Task task = getScheduleType(rec, event);
            if (task != Task.UNSCHEDULED) {
                scheduleStatus.add(task);
            }
        }
        markProgram(event, scheduleStatus);
    }

    /**
     * Computes the same combined status as markScheduled but returns it without changing the
     * program.
     */
    public Task getScheduledState(TvProgram program) {
        final ArrayList<RecTask> scheduled = (ArrayList<RecTask>) mScheduled.clone();
        final ArrayList<Task> scheduleStatus = new ArrayList<>();
        for (RecTask rec : scheduled) {
            Task task = getScheduleType(rec, program);
            if (task != Task.UNSCHEDULED) {
                scheduleStatus.add(task);
            }
        }

        return getRecordingTaskStatus(scheduleStatus);
    }

    /**
     * @param program   the program for which to get the recorded assets
     * @param dvr       the DVR for which to get the assets; in case it's {@code null}, assets for all DVRs are returned
     */
    public List<RecAsset> getRecordedAssets(TvProgram program, Dvr dvr) {
        // Keeps assets overlapping the program on its channel whose type is SERIES_ASSET or
        // SINGLE_ASSET; failed and disabled assets are excluded. With a DVR given, the asset's
        // device name must equal the DVR's name exactly.
        List<RecAsset> recorded = (List<RecAsset>) mRecorded.clone();
        List<RecAsset> assets = new ArrayList<>();

        for (RecAsset asset : recorded) {
            boolean dvrSatisfied =  dvr == null ||
                                    dvr.getName().equals(asset.getDeviceName());
            if (dvrSatisfied) {
                Task type = getScheduleType(asset, program);
                if (type == Task.SERIES_ASSET || type == Task.SINGLE_ASSET) {
                    assets.add(asset);
                }
            }
        }

        return assets;
    }



    /**
     * Durations are in seconds and starts in milliseconds. Example: A at 20:00 for 3600 s and B at
     * 20:30 for 3600 s overlap, because endA 21:00 falls after startB and before endB. Ranges that
     * only touch, with A ending exactly when B starts, do not overlap.
     */
    private boolean isOverlapping(long startA, int durationA, long startB, int durationB) {
        // The 1000L factor makes the product a long, so large durations do not overflow int.
        long endA = startA + (durationA * 1000L);
        long endB = startB + (durationB * 1000L);

        return endA > startB && endA < endB  ||
                startA >= startB && startA < endB ||
                endB > startA && endB < endA ||
                startB >= startA && startB < endA;
    }

    /**
     * Different channels or no time overlap give UNSCHEDULED. Otherwise, a disabled recording
     * gives the *_RECORDING_DISABLED type whatever its status, an enabled task gives *_RECORDING,
     * and an enabled asset is *_ASSET only when writable, full or ingested, and FAILED_ASSET
     * otherwise.
     */
    private Task getScheduleType(TvRecording rec, TvProgram event) {

        if (rec.getChannelId() != event.getChannelId() ||
                !isOverlapping(rec.getStartDateTime(), rec.getDuration(), event.getStartDateTime(), event.getDuration())) {
            return Task.UNSCHEDULED;
        }

        final boolean isSeries = rec.isSeries();
        final boolean isEnabled = rec.isEnabled();

        if (isSeries) {
            if (isEnabled) {
                if (rec.isTask()) {
                    return Task.SERIES_RECORDING;
                }
                switch (rec.getStatus()) {
                    case ASSET_WRITABLE:
                    case ASSET_FULL:
                    case ASSET_INGESTED:    return Task.SERIES_ASSET;
                    default:                return Task.FAILED_ASSET;
                }
            }
            else {
                return Task.SERIES_RECORDING_DISABLED;
            }
        }
        else {
            if (isEnabled) {
                if (rec.isTask()) {
                    return Task.SINGLE_RECORDING;
                }
                switch (rec.getStatus()) {
                    case ASSET_WRITABLE:
                    case ASSET_FULL:
                    case ASSET_INGESTED:    return Task.SINGLE_ASSET;
                    default:                return Task.FAILED_ASSET;
                }
            }
            else {
                return Task.SINGLE_RECORDING_DISABLED;
            }
        }
    }

    /**
     * Hands the scheduling work to the inherited execute; results reach callers only through
     * notifyForUpdate on the root object.
     */
    public void postScheduleForRecording(final Recorder dvr, final TvProgram program, final boolean series) {
        execute(getScheduleForRecordingRunnable(dvr, program, series), 0, 0);
    }

    /**
     * The runnable returns without notifying when RemoteScheduler cannot be obtained, when no
     * device is available outside whole-home mode, or when the program's channel is not found. A
     * false createSchedule result skips the reload but still notifies with no error.
     */
    private Runnable getScheduleForRecordingRunnable(final Recorder dvr, final TvProgram program, final boolean series){
        return new Runnable(){
            @Override
            public void run() {
                RemoteScheduler remoteScheduler;

                try {
                    remoteScheduler = ItvFusionApp.getInstance(RemoteScheduler.class);
                } catch (InstantiationException e) {
                    return;
                }

                // Whole-home mode always sends a null device id; otherwise a missing DVR falls
                // back to the network DVR.
                Recorder rec = dvr;
                if(mWHDVREnabled){
                    rec = null;
                }else if(rec == null){
                    rec = getNDVR();
                }
                if(rec == null && !mWHDVREnabled){
                    return;
                }
                String recName = rec != null ? rec.getRSDeviceId() : null;
                String seriesId = "";
                TvChannel channel = getChannelForProgram(program);
                // The series id is sent only for a series request on a TvAsset; everything else
                // sends an empty series id.
                if(series && program instanceof TvAsset){
                    seriesId = ((TvAsset)program).getSeriesId();
                }
                RemoteSchedulerException error = null;
                if(channel != null) {
                    try {
                        if (remoteScheduler.createSchedule(recName, channel.getChannelId(), program.getTitle(),
                                getISO8601Date(program.getStartDateTime()), ((long) program.getDuration()) * 1000L, seriesId)) {
                            synchronized (channel) {
                                try {
                                    // Holding the channel's monitor, this pauses for up to two
                                    // seconds unless something notifies that channel, before the
                                    // lists are reloaded.
                                    channel.wait(TASK_REQUEST_EXECUTION_TIMEOUT);
                                } catch (InterruptedException ie) {
                                    ItvLog.w(TAG, "Created schedule timeout interrupted " + ie.toString());
                                }
                            }
                            listTasks();
                            listAssets();
                            getQuota();
                        }
                    } catch (RemoteSchedulerException e) {
                        e.printStackTrace();
                        error = e;
                    }
                    notifyForUpdate(rootObject, error);
                }
            }
        };
    }

    /**
     * Synchronous form of scheduling: it uses the asset's own channel instead of a lookup, and
     * lets RemoteSchedulerException reach the caller. Returns false when no device is available,
     * the channel is null or createSchedule returns false, and true after reloading on success.
     */
    public boolean scheduleForRecording(@Nullable Recorder dvr, final TvAsset program, final boolean series) throws RemoteSchedulerException {
        if(mWHDVREnabled) {
            dvr = null;
        } else if(dvr == null){
            dvr = getNDVR();
        }
        if(dvr == null && !mWHDVREnabled){
            return false;
        }else {
            String recId = dvr != null ? dvr.getRSDeviceId() : null;
            String seriesId = "";
            TvChannel channel = program.getChannel();
            if(series){
                seriesId = program.getSeriesId();
            }
            if(channel != null && mRemoteScheduler.createSchedule(recId, channel.getChannelId(), program.getTitle(),
                    getISO8601Date(program.getStartDateTime()), ((long) program.getDuration()) * 1000L, seriesId)) {
                synchronized (channel) {
                    try {
                        channel.wait(TASK_REQUEST_EXECUTION_TIMEOUT);
                    } catch (InterruptedException e) {
                        ItvLog.w(TAG, "Created schedule timeout interrupted " + e.toString());
                    }
                }
                listTasks();
                listAssets();
                getQuota();
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the whole series by schedule id only when the task is a series and fullSeries is
     * set; otherwise it removes this one occurrence. Always returns true; failures arrive as
     * RemoteSchedulerException.
     */
    public boolean cancelScheduleForRecording(final RecTask task, final boolean fullSeries) throws RemoteSchedulerException {
        if(task.isSeries() && fullSeries){
            mRemoteScheduler.removeSeries(task.getDeviceId(), task.getRecScheduleId());
        } else {
            mRemoteScheduler.removeSchedule(task.getDeviceId(), task.getId(), task.getRecScheduleId(), task.getAdditionalStatusInfo());
        }
        // Same bounded pause as in scheduling, here on the task's monitor, before the lists are
        // reloaded.
        synchronized (task) {
            try {
                task.wait(TASK_REQUEST_EXECUTION_TIMEOUT);
            } catch (InterruptedException e2) {
                ItvLog.e(TAG, "Removing schedule timeout interrupted " + e2.toString());
            }
        }
        listTasks();
        listAssets();
        getQuota();
        return true;
    }

    /**
     * Removes the asset remotely, pauses up to two seconds on the asset's monitor, then reloads
     * tasks, assets and quota.
     */
    private void deleteAsset(final RecAsset asset) throws RemoteSchedulerException {
        mRemoteScheduler.removeAsset(asset.getDeviceId(), asset.getId());
        synchronized (asset) {
            try {
                asset.wait(TASK_REQUEST_EXECUTION_TIMEOUT);
            } catch (InterruptedException e2) {
                ItvLog.e(TAG,"Removing asset timeout interrupted " + e2.toString());
            }
        }
        listTasks();
        listAssets();
        getQuota();
    }

    /**
     * Dispatches on concrete type: assets are deleted, tasks are cancelled as a single occurrence,
     * and anything else is only logged.
     */
    public void removeItem(TvRecording tvRecording) throws RemoteSchedulerException{

        if(tvRecording instanceof  RecAsset) {
            deleteAsset((RecAsset) tvRecording);
        } else if(tvRecording instanceof RecTask){
            cancelScheduleForRecording((RecTask) tvRecording, false);
        } else {
            ItvLog.w(TAG, "Unable to delete item, unknown class");
        }

    }

    /**
     * Runs removeItem through execute and notifies for the recording with the caught exception, or
     * with null on success.
     */
    public void postRemoveItem(final TvRecording recording){
        execute(new Runnable() {
            @Override
            public void run() {
                RemoteSchedulerException exception = null;
                try {
                    removeItem(recording);
                } catch (RemoteSchedulerException e) {
                    exception = e;
                }
                notifyForUpdate(recording, exception);
            }
        });
    }

    /**
     * Enables the schedule remotely, pauses up to two seconds on the task's monitor, reloads, and
     * always returns true.
     */
    public boolean enableRecording(final RecTask task) throws RemoteSchedulerException{
        mRemoteScheduler.enableSchedule(task.getDeviceId(), task.getId());
        synchronized(task){
            try {
                task.wait(TASK_REQUEST_EXECUTION_TIMEOUT);
            } catch (InterruptedException e) {
                ItvLog.e(TAG,"Enabling recording timeout interrupted " + e.toString());
            }
        }
        listTasks();
        listAssets();
        getQuota();
        return true;
    }

    /**
     * Runs enableRecording through execute and notifies for the task with any
     * RemoteSchedulerException, or with null.
     */
    public void postEnableRecording(final RecTask task){
        execute(new Runnable() {
            @Override
            public void run() {
                RemoteSchedulerException exception = null;
                try {
                    enableRecording(task);
                } catch (RemoteSchedulerException e1) {
                    exception = e1;
                }
                notifyForUpdate(task, exception);
            }
        });
    }

    /**
     * Prefers the EPG's full channel array when an EPG manager exists and returns one; otherwise
     * it searches the recordable channels. Returns the first channel with the program's channel
     * id, or null.
     */
    private TvChannel getChannelForProgram(TvProgram program) {
        TvChannel[] channels;
        if (mEpgManager != null && mEpgManager.getAllChannels() != null) {
            channels = mEpgManager.getAllChannels();
        } else {
            channels = mRecordableChannels.toArray(new TvChannel[mRecordableChannels.size()]);
        }
        for (TvChannel channel : channels) {
            if (channel.getChannelId() == program.getChannelId()) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Compares two items by one named criterion. Any sort order other than "desc", matched without
     * case, sorts ascending, and an unknown criterion returns 0 for every pair.
     */
    private static class ScheduleGroupsComparator implements Comparator<UIRecItem> {
        private final String criteria;
        private final String sortOrder;
        public ScheduleGroupsComparator(String type, String currentSort){
            criteria = type;
            sortOrder = currentSort;
        }
        @Override
        public int compare(UIRecItem a, UIRecItem b) {
            // Titles are compared lowercased with Locale.US, so case does not affect order.
            if("title".equalsIgnoreCase(criteria)){
                if("desc".equalsIgnoreCase(sortOrder))
                    return b.getTitle().toLowerCase(Locale.US).compareTo(a.getTitle().toLowerCase(Locale.US));
                else
                    return a.getTitle().toLowerCase(Locale.US).compareTo(b.getTitle().toLowerCase(Locale.US));
            } else if("date".equalsIgnoreCase(criteria)){
                long labelOne = a.getStartDateTime();
                long labelTwo = b.getStartDateTime();
                if("desc".equalsIgnoreCase(sortOrder)){
                    if(labelTwo > labelOne)
                        return 1;
                    else if(labelOne > labelTwo)
                        return -1;
                    else
                        return 0;
                }
                if(labelOne > labelTwo)
                    return 1;
                else if(labelTwo > labelOne)
                    return -1;
                else
                    return 0;
            } else if("channel".equalsIgnoreCase(criteria)){
                // Items with no channel sort as an empty title, before any named channel in
                // ascending order.
                String labelOne = a.getChannel() != null ? a.getChannel().getTitle() : "";
                String labelTwo = b.getChannel() != null ? b.getChannel().getTitle() : "";
                if("desc".equalsIgnoreCase(sortOrder))
                    return labelTwo.toLowerCase(Locale.US).compareTo(labelOne.toLowerCase(Locale.US));
                else
                    return labelOne.toLowerCase(Locale.US).compareTo(labelTwo.toLowerCase(Locale.US));
            } else if("device".equalsIgnoreCase(criteria)){
                String labelOne = a.getDeviceName();
                String labelTwo = b.getDeviceName();
                if("desc".equalsIgnoreCase(sortOrder))
                    return labelTwo.toLowerCase(Locale.US).compareTo(labelOne.toLowerCase(Locale.US));
                else
                    return labelOne.toLowerCase(Locale.US).compareTo(labelTwo.toLowerCase(Locale.US));
            } else if("single".equalsIgnoreCase(criteria)){
                // Child-count order is reversed: with "desc", items with fewer children come
                // first; otherwise items with more children come first.
                int markOne =  a.getRecChildren().size();
                int markTwo =  b.getRecChildren().size();
                if("desc".equalsIgnoreCase(sortOrder)){
                    if(markOne > markTwo)
                        return 1;
                    else if(markTwo > markOne)
                        return -1;
                    else
                        return 0;
                }
                if(markTwo > markOne)
                    return 1;
                else if(markOne > markTwo)
                    return -1;
                else
                    return 0;
            }
            return 0;
        }
    }

    /**
     * Reloads tasks, assets and quota in the background. Any exception makes it return null, so
     * nothing is rescheduled and no update is sent; periodic refresh then stops until resume is
     * called.
     */
    private static class RefreshTask extends ParallelTask<RecordingsDataManager,Void,RecordingsDataManager> {

        @Override
        protected RecordingsDataManager doInBackground(RecordingsDataManager... params) {
            try {
                ItvLog.d(TAG,"refreshing tasks and assets list...");
                params[0].listTasks();
                params[0].listAssets();
                params[0].getQuota();
            } catch (Exception e) {
                return null;
            }
            return params[0];
        }

        @Override
        protected void onPostExecute(RecordingsDataManager obj){
            if(obj != null) {
                // Clearing first leaves at most one queued refresh, even if resume also posted
                // one.
                mRefreshScheduler.removeMessages(0);
                mRefreshScheduler.sendEmptyMessageDelayed(0, REFRESH_INTERVAL);
                obj.notifyForUpdate(obj.rootObject, null);
            }
        }
    }

    /**
     * The pattern's Z appends a numeric offset such as +0000 after the seconds. Keeping the first
     * 19 characters cuts that offset, and a literal "Z" is appended instead, which is correct only
     * because the formatter is set to UTC.
     */
    private String getISO8601Date(long timeInMillis){
        return ISO8601Format.format(new Date(timeInMillis)).substring(0, 19) + "Z";
    }

    /**
     * Only recordable channels are searched; an unknown id returns an empty string.
     */
    public String getChannelNameById(int channelId){
        for(TvChannel channel : mRecordableChannels){
            if(channel.getChannelId() == channelId)
                return channel.getTitle();
        }
        return "";
    }

    /**
     * Edge API level 4 or higher hands the bookmark to the edge manager. Otherwise, positions in
     * seconds are formatted as UTC HH:mm:ss clock times: 3725 s becomes "01:02:05". On success,
     * every cached recording with the same URI gets the new position.
     */
    public void setBookmark(final String deviceId, final Playable asset, final int previousOffset) throws EdgeCommException {
        // This local formatter hides the static ISO8601Format; it formats a duration as a time of
        // day in UTC.
        final SimpleDateFormat ISO8601Format = new SimpleDateFormat("HH:mm:ss");
        ISO8601Format.setTimeZone(TimeZone.getTimeZone("UTC"));

        if (ItvEdgeManager.getApiLevel() >= 4) {
            edgeManager.setBookmark(asset);
        } else {
            final int millis = asset.getPosition() * 1000;
            // Since HH counts within one day, positions of 86 400 s or more wrap around to
            // 00:00:00 onward.
            final String offset = ISO8601Format.format(new Date(millis));
            final String previousTime = ISO8601Format.format(new Date(previousOffset * 1000));
            ItvLog.d(TAG, "setting bookmark of " + asset.getPlayableId() + " from " + previousTime + " to " + offset);
            boolean succeeded = mRemoteScheduler.setBookmark(deviceId, asset.getPlayableId(), offset, previousTime);
            ItvLog.d(TAG, "setting bookmark succeeded " + succeeded);
            if (succeeded) {
                ItvLog.d(TAG, "updating recording uri " + asset.getUri() + " position to " + asset.getPosition());
                for (TvRecording rec : mRecorded) {
                    if (rec.getUri().equals(asset.getUri()) && rec instanceof Playable) {
                        ItvLog.d(TAG, "recording found! " + rec.getTitle());
                        ((Playable) rec).setPosition(asset.getPosition());
                    }
                }
            }
        }
    }

    @Override
    public <T extends CommonInfo> T parse(JSONObject jsonObject) throws EdgeCommException {
        return null;
    }

    public ItvRecordingsRoot getRoot(){
        return rootObject;
    }

    public  int getApiLevel(){
        return mRSUser.apiLevel;
    }

    /**
     * Searches assets first, then tasks, by URI, and returns a new object from RecFactory instead
     * of the cached one; null when nothing matches.
     */
    @Override
    public TvRecording get(CommonInfo commonInfo) throws EdgeCommException {
        for(TvRecording recording : mRecorded){
            if(recording.getUri().equals(commonInfo.getUri())){
                return RecFactory.createAsset((RecAsset)recording);
            }
        }
        for(TvRecording recording : mScheduled){
            if(recording.getUri().equals(commonInfo.getUri())){
                return RecFactory.createTask(recording);
            }
        }
        return null;
    }

    /**
     * Removes every queued message and callback from the shared handler, which stops the periodic
     * refresh.
     */
    @Override
    public void cleanup() {
        mRefreshScheduler.removeCallbacksAndMessages(null);
    }

    public Pair<Long,Long> getQuotaPair(){
        return quotaPair;
    }

    /**
     * Returns second as a percentage of first, truncated and capped at 100. Example: first 7 200
     * 000, second 1 800 000 gives 25. A zero total gives 100, and the initial (-1,-1) also gives
     * 100, since -1/-1 is 1.
     */
    public int getQuotaPercentage() {
        if(quotaPair.first == 0){
            return 100;
        }
        int percent = (int)(((float)quotaPair.second / (float)quotaPair.first) * 100);
        return percent > 100 ? 100 : percent;
    }

    /**
     * Runs on the main looper and holds the manager weakly, so the static handler does not keep a
     * replaced manager alive; each message starts a new RefreshTask if the manager still exists.
     */
    private static class RecordingsHandler extends Handler {
        private final WeakReference<RecordingsDataManager> managerWeakReference;

        public RecordingsHandler(RecordingsDataManager manager) {
            super(Looper.getMainLooper());
            managerWeakReference = new WeakReference<RecordingsDataManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            RecordingsDataManager manager = managerWeakReference.get();
            if (manager != null) {
                RefreshTask refreshTask = new RefreshTask();
                refreshTask.exec(manager);
            }
        }
    }

    static {
        // Locale.ROOT keeps the digits and separators locale-independent; the trailing Z gives a
        // numeric offset, which getISO8601Date trims.
        ISO8601Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        REFRESH_INTERVAL = TimeUnit.MINUTES.toMillis(5);
        TIME_TOLERANCE = TimeUnit.MINUTES.toMillis(2);

    }

}
