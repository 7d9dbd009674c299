/*
 * Defines the abstract base for remote recording schedulers. The static instantiate hands creation
 * to RemoteSchedulerManager, and subclasses supply the listing, schedule, search-paging and
 * bookmark operations through the abstract methods. hashClass is final and returns
 * RemoteScheduler.class, so every subclass registers under that one key, which is also the class
 * that release passes to ItvFusionApp. getRootSearchables is the one concrete query. It reads the
 * recordings root from the current ItvSession, not from the scheduler itself.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.RemoteSchedulerException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an nDVR scheduler of some sort.
 */
public abstract class RemoteScheduler implements Singleton {

    /**
     * Checked exception that carries an int status code, which callers read with getCode;
     * instantiate declares it among its failures.
     */
    public static class RemoteSchedulerCommException extends Exception {
        
        private static final long serialVersionUID = 1L;
        // Status code implicated in the failure.
        private final int mCode;

        public RemoteSchedulerCommException(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    @NonNull
    public static RemoteScheduler instantiate(Context context, int type, JSONObject singleton, String user) throws
            RemoteSchedulerCommException, InstantiationException, JSONException {
        // All construction goes through RemoteSchedulerManager; the type, singleton JSON and user
        // are passed on unchanged.
        return RemoteSchedulerManager.instantiate(context, type, singleton, user);
    }

    public static void release() {
        // Releases by the base class rather than the concrete subclass, matching the key that
        // hashClass returns.
        ItvFusionApp.release(RemoteScheduler.class);
    }

    /**
     * Holds no data; its only behaviour is a toString that yields "conflict".
     */
    public static class Conflict {
        @Override
        public String toString() {
            return "conflict";
        }
    }

    public abstract RSUser getRSUser();

    public abstract String getSearchAddress();

    public abstract JSONArray getNextSearchPage(String address) throws EdgeCommException;

    public abstract JSONArray listAssets(String divteam);

    public abstract JSONArray listAssets();

    public abstract JSONArray listChannels();

    public abstract JSONArray listTasks(String divteam);

    public abstract JSONArray listTasks();

    public abstract JSONArray listDVRs();

    public abstract void removeAsset(String assetId, String scheduleId) throws RemoteSchedulerException;

    public abstract void removeSeries(String parentId, String scheduleId) throws RemoteSchedulerException;

    public abstract void removeSchedule(String chId, String eventId, String beginTime, String endTime) throws RemoteSchedulerException;

    public abstract boolean createSchedule(String domteam, int mode, String chId, String eventId, long mediaTime, String scheduleId) throws RemoteSchedulerException;

    public abstract void enableSchedule(String chId, String eventId) throws RemoteSchedulerException;

    public abstract void resetPagingForSearch();

    /**
     * The result holds at most one element. The recordings root is added only when the session has
     * a recordings manager and that root reports itself searchable; otherwise the list comes back
     * empty.
     */
    public final ItvList<ItvRootObject> getRootSearchables() {
        ItvList<ItvRootObject> result = new ItvList<ItvRootObject>();
        RecordingsDataManager mgr = ItvSession.getInstance().getRecordings();
        if (mgr != null) {
            ItvRootObject root = mgr.getRoot();
            if(root.isSearchable())
                result.add(root);
        }
        return result;
    }

    /**
     * This accessor and the class accessors below are package-private, so only code in this
     * package can call them.
     */
    abstract Pair<Long, Long> getNdvrQuota();

    abstract Class<? extends TvRecording> getRecAssetClass();

    abstract Class<? extends TvRecording> getRecTaskClass();

    abstract Class<? extends Recorder> getRecorderClass();

    abstract Class<? extends TvChannel> getRecChannelClass();

    public abstract boolean setBookmark(String assetId, String bmId, String offset, String count) throws EdgeCommException;


    @Override
    public final Class<? extends Singleton> hashClass() {
        return RemoteScheduler.class;
    }

}
