/*
 * Base activity that gathers session-scoped data managers from the ItvSession singleton when it is
 * created, and turns playback requests into calls on abstract hooks that subclasses implement.
 * StartPlaybackTask does the work. In the background it resolves a request into a Playable and the
 * object whose parental rating applies. Back on the main thread it runs an ordered chain of checks
 * and calls exactly one outcome hook: play, unlock dialog, restricted, non-existent, not
 * purchased, no encryption info, technically unavailable, or a schedule switch or stop. A static
 * flag lets only one task run at a time.
 */
package com.vallenex.android;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.analytics.SimpleAnalyticsEventListener;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.recommendations.PromoDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodCategoriesManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ParentalyRestricted;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.PlayableUnit;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.EmergencyReleaseException;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses that call super.onCreate first have every manager field filled before their own setup
 * runs.
 */
public abstract class MinervaActivity extends AppCompatActivity implements DataUpdateListener, SessionExpireListener {

    private static final String TAG = MinervaActivity.class.getSimpleName();

    protected AnalyticsDataManager analyticsDataManager;
    protected BrandingDataManager brandingDataManager;
    protected SessionDataManager sessionDataManager;
    protected RecordingsDataManager recordingsDataManager;
    protected EpgDataManager epgDataManager;
    protected VodCategoriesManager vodCategoriesManager;
    protected VodStorefrontManager vodStorefrontManager;
    protected RecommendationsDataManager recommendationsDataManager;
    @Nullable
    protected MXRecommendationManager mxRecommendationManager;
    protected ItvEdgeManager edgeManager;
    protected UsersDataManager usersDataManager;
    protected SearchDataManager searchDataManager;
    protected PromoDataManager promoDataManager;
    protected ParentalControlManager parentalControlManager;
    /**
     * Compared by reference with a request's commandSource; only an identical object counts as
     * "this screen" and gets the unlock dialog.
     */
    protected ItvScreenDevice THIS_SCREEN;
    /**
     * Plain flag read and written only through the final accessors below; nothing in this class
     * sets it on its own.
     */
    private boolean resumingFromInApp;
    /**
     * Starts as a SimpleAnalyticsEventListener, so getAnalyticsListener returns a non-null
     * listener until a subclass replaces it.
     */
    private AnalyticsEventListener analyticsListener = new SimpleAnalyticsEventListener();
    protected ItvSession itvSession;


    /**
     * Singleton lifecycle helpers that only delegate to ItvFusionApp, keyed by class.
     */
    public static <T extends Singleton> boolean release(Class<T> className) {
        return ItvFusionApp.release(className);
    }

    protected static <T extends Singleton> boolean isInstantiated(Class<T> className) {
        return ItvFusionApp.isInstantiated(className);
    }

    protected <T extends Singleton> T getInstance(Class<T> className) throws InstantiationException {
        return ItvFusionApp.getInstance(className);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resolveDataManagers();
    }

    /**
     * Copies references from the current ItvSession at call time; the fields are not refreshed
     * later unless this runs again.
     */
    protected void resolveDataManagers() {
        itvSession = ItvSession.getInstance();
        edgeManager = itvSession.getEdgeManager();
        this.sessionDataManager = itvSession.getSessionData();
        this.parentalControlManager = itvSession.getParental();
        this.brandingDataManager = itvSession.getBranding();
        this.searchDataManager = itvSession.getSearchManager();
        this.analyticsDataManager = itvSession.getAnalytics();
        this.usersDataManager = itvSession.getUsers();
        this.promoDataManager = itvSession.getPromo();
        this.epgDataManager = itvSession.getEpg();
        this.vodCategoriesManager = itvSession.getVodCategoriesManager();
        this.vodStorefrontManager = itvSession.getVodStorefrontManager();
        this.recordingsDataManager = itvSession.getRecordings();
        this.recommendationsDataManager = itvSession.getRecommendations();
        // May be null, as the annotation on the field declares, so callers must check it.
        mxRecommendationManager = itvSession.getMxRecommendations();
    }

    /**
     * Throws when the session no longer holds session data, so callers can bail out before
     * touching managers that depend on it.
     */
    protected void validate() throws EmergencyReleaseException {
        if (ItvSession.getInstance().getSessionData() == null) {
            throw new EmergencyReleaseException();
        }
    }


    public abstract ItvScreenDevice getCompanionDevice();

    public abstract CompanionScreenType getCompanionScreenType();

    protected abstract ItvScreenDevice getThisDevice();

    protected abstract void play(MseBundle request, Playable playable, long timeout, boolean isParentalLock);

    protected abstract CommonInfo getDisplayedDetails();

    protected abstract void showUnlockDialog(Runnable runnable);

    protected abstract void onScheduleSwitch(PlayableCopy toPlay, CommonInfo currentProgramDetails, CommonInfo nextProgramDetails);

    protected abstract void playbackRestricted(MseBundle request, boolean equipmentRestricted);

    protected abstract void playbackNonExistent(MseBundle request);

    protected abstract void playbackNotPurchased(MseBundle request);

    protected abstract void playbackNoEncryptionInfo();

    protected abstract void playbackTechnicallyUnavailable(MseBundle request);

    protected abstract void requestTranscoding(Playable playable);

    protected abstract CommonInfo setPlaybackDetails(CommonInfo details);

    protected abstract void stopRestrictedPlayback();

    protected abstract void scheduleParentalRecheck(long timeout, Playable playable);

    public final void setResumingFromInAppActivity(boolean resuming) {
        resumingFromInApp = resuming;
    }

    protected final boolean isResumingFromInAppActivity() {
        return resumingFromInApp;
    }

    public final AnalyticsEventListener getAnalyticsListener() {
        return analyticsListener;
    }

    protected final void setAnalyticsEventListener(AnalyticsEventListener listener) {
        analyticsListener = listener;
    }

    /**
     * The transcoder-available flag is cleared in both branches. Only a non-null device list also
     * replays a null-argument EPG update through onDataManagerUpdate, so subclasses refresh
     * EPG-driven UI.
     */
    public final void onMultiscreenUpdate(ItvScreenDevice[] devices){
        if (devices != null){
            ItvLog.d(TAG, "MSE devices list updated");
            ItvCommonObject.setTranscoderAvailable(false);

            if(epgDataManager != null){
                onDataManagerUpdate(epgDataManager, null, null);
            }
        } else {
            ItvCommonObject.setTranscoderAvailable(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback is disabled only when a session manager exists and reports no playback; a null
        // manager leaves playback enabled.
        ItvCommonObject.setPlaybackDisabled(sessionDataManager != null && !sessionDataManager.hasPlayback());
        // With null, this only clears the transcoder flag and skips the EPG refresh.
        onMultiscreenUpdate(null);
    }

    /**
     * Immutable result passed from doInBackground to onPostExecute. It carries the playable, the
     * object whose rating applies, and the cast parental timeout and lock flag.
     */
    private static class PlaybackTaskParams {

        private final ParentalyRestricted parental;
        private final Playable playback;
        private final boolean isParentalLock;
        private final long castParentalSessionTimeoutMillis;

        public PlaybackTaskParams(boolean isParentalLock, long castParentalSessionTimeoutMillis, Playable playback, ParentalyRestricted parental) {
            this.isParentalLock = isParentalLock;
            this.castParentalSessionTimeoutMillis = castParentalSessionTimeoutMillis;
            this.playback = playback;
            this.parental = parental;
        }

        public ParentalyRestricted getParental() {
            return parental;
        }

        public Playable getPlayback() {
            return playback;
        }

        public boolean isParentalLock() {
            return isParentalLock;
        }

        public long getCastParentalSessionTimeoutMillis() {
            return castParentalSessionTimeoutMillis;
        }
    }

    /**
     * Runs once per request. Construct it on the main thread with an activity whose managers are
     * already resolved, then execute it with a single MseBundle.
     */
    public static class StartPlaybackTask extends ParallelTask<MseBundle, Void, PlaybackTaskParams> {

        /**
         * Shared by all instances. It is set in onPreExecute and cleared at the start of
         * onPostExecute, so a new task cannot be constructed while another is between those two
         * points.
         */
        private static boolean locked = false;
        private final boolean isCastConnected;
        private MseBundle mPlaybackRequest = null;

        /**
         * Held weakly so a pending task does not keep a closed activity alive. Both background and
         * post-execute steps stop when the activity is gone.
         */
        private final WeakReference<MinervaActivity> mActivity;

        /**
         * Managers are captured in the constructor, on the caller's thread, so the background step
         * does not read activity fields.
         */
        private final EpgDataManager epg;
        private final ParentalControlManager parentalManager;

        private final RecordingsDataManager recordingsDataManager;

        public StartPlaybackTask(final MinervaActivity activity, boolean isCastConnected) throws IllegalStateException {

            if (locked) {
                throw new IllegalStateException("last playback request still not completed");
            }

            mActivity = new WeakReference<>(activity);

            epg = activity.epgDataManager;
            parentalManager = activity.parentalControlManager;
            recordingsDataManager = activity.recordingsDataManager;
            this.isCastConnected = isCastConnected;
        }

        @Override
        protected void onPreExecute() {
            locked = true;
        }

        @Override
        protected PlaybackTaskParams doInBackground(MseBundle... request) {
            MinervaActivity activity = mActivity.get();


            // Returning null here makes onPostExecute skip all hooks, because the activity check
            // there also fails.
            if (activity == null) {
                return null;
            }

            mPlaybackRequest = request[0];
            CommonInfo toPlayCommonInfo = mPlaybackRequest.playback;

            Playable toPlay = null;
            ParentalyRestricted parental = null;
            // Default for non-channel content or when casting is off: no expiry (-1) and no
            // parental lock.
            Pair<Long, Boolean> timeout_isParentalLock = new Pair<>(-1L, false);
            try {
                // Resolution is needed when the info is not already a Playable, or when it is an
                // ItvPlayableObject, which is always looked up again. Any other Playable is used
                // as is.
                if (!(toPlayCommonInfo instanceof Playable) || toPlayCommonInfo instanceof ItvPlayableObject) {

                    if (toPlayCommonInfo.getExternalSourceType() == ExternalSourceType.LOCAL_RECORDING
                            || toPlayCommonInfo.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING) {
                        TvRecording tvRecording = recordingsDataManager.get(toPlayCommonInfo);
                        if (tvRecording instanceof Playable) {
                            toPlay = (Playable) tvRecording;
                        }
                    } else if (toPlayCommonInfo.getExternalSourceType() == ExternalSourceType.TRANSCODED_CONTENT){

                        // Transcoded content is rebuilt from the EPG channel as an unencrypted
                        // object whose URL comes from the default resource, or "" if there is
                        // none. The channel's current program becomes the parental object, so the
                        // block below is skipped when one is found.
                        Playable transcodedPlayable = (Playable) toPlayCommonInfo;
                        TvChannel channel = epg.getChannelByUri(transcodedPlayable.getUri());
                        ItvPlayableObject transcodedObject = new ItvPlayableObject(channel);
                        transcodedObject.setEncryption(false);
                        transcodedObject.setEncryptionType("None");
                        transcodedObject.setPlaybackUrl(transcodedPlayable.getDefaultPlayableResource() != null ? transcodedPlayable.getDefaultPlayableResource().getPlaybackUrl() : "");
                        transcodedObject.setExternalSourceType(ExternalSourceType.TRANSCODED_CONTENT);
                        toPlay = transcodedObject;
                        parental = epg.getCurrentProgram(channel);
                    } else {
                        ItvLog.d(TAG, "Getting object at " + toPlayCommonInfo.getUri());
                        // Any other source is fetched by URI through the edge manager; a failed
                        // fetch or cast ends in the catch below.
                        toPlay = (Playable) AbsDataManager.get(toPlayCommonInfo.getUri(), activity.edgeManager);
                    }
                } else {
                    toPlay = (Playable) toPlayCommonInfo;
                }
                // Runs when an object was resolved and no parental object was set yet. It applies
                // the start position and picks the rating source: the current program for
                // channels, the playable itself otherwise.
                if (toPlay != null && parental == null) {
                    // A negative position means "keep the playable's own position".
                    if (mPlaybackRequest.position >= 0) {
                        ItvLog.d(TAG, "setting playable position to " + mPlaybackRequest.position);
                        toPlay.setPosition(mPlaybackRequest.position);
                    }
                    if (toPlay instanceof TvChannel) {
                        parental = epg.getCurrentProgram((TvChannel) toPlay);
                        if (isCastConnected) {
                            // The resource value is in hours. For example, 4 gives
                            // TimeUnit.HOURS.toMillis(4) = 14,400,000 ms.
                            long castSessionTimeout = TimeUnit.HOURS.toMillis(activity.getResources().getInteger(R.integer.cast_session_timeout_when_restricted_hours));
                            // Without an EPG manager, or with parental control unlocked, the cast
                            // session simply expires at now plus the timeout with no lock.
                            // Otherwise the EPG decides both values for this channel.
                            if (activity.epgDataManager == null || !parentalManager.isLocked()) {
                                timeout_isParentalLock = new Pair<>(new Date().getTime() + castSessionTimeout, false);
                            } else {
                                timeout_isParentalLock = activity.epgDataManager.getParentalRestrictedUntil(castSessionTimeout, (TvChannel) toPlay);
                            }
                        }
                    } else {
                        parental = toPlay;
                    }
                }
            } catch (Exception e) {
                ItvLog.w(TAG, e.toString());
            }

            // The pair holds (timeout, isParentalLock), so second and first are swapped here to
            // match the constructor order.
            return new PlaybackTaskParams(timeout_isParentalLock.second, timeout_isParentalLock.first, toPlay, parental);
        }

        @Override
        protected void onPostExecute(PlaybackTaskParams result) {
            // Cleared before any early return, so every completed task frees the lock for the next
            // request.
            locked = false;
            Playable playbackToStart = null;
            ParentalyRestricted parentalToStart = null;
            long castSessionTimeout = -1;
            boolean isParentalLock = false;
            if (result != null) {
                playbackToStart = result.getPlayback();
                parentalToStart = result.getParental();
                isParentalLock = result.isParentalLock();
                castSessionTimeout = result.getCastParentalSessionTimeoutMillis();
            }

            final MinervaActivity activity = mActivity.get();
            // A finishing activity is treated like a collected one, and no hook is called.
            if (activity == null || activity.isFinishing()) {
                ItvLog.i(TAG, "activity disposed");
                return;
            }

            if (playbackToStart == null) { // getting object has failed
                ItvLog.i(TAG, "Could not get playable");
                activity.playbackNonExistent(mPlaybackRequest);
                return;
            }

            ItvScreenDevice thisScreen = activity.getThisDevice();
            // Device-type denial is checked before parental rules and reported with
            // equipmentRestricted set to true.
            if (thisScreen != null && playbackToStart.isPlaybackDenied(PlayableUnit.DeniedPlatform.getByScreenType(thisScreen.getType()))) {
                activity.playbackRestricted(mPlaybackRequest, true);
                return;
            }

            ParentalControlManager.Response access = parentalManager.getPermissions(parentalToStart);
            // Casting uses the cast-specific resource; local playback uses the playable's default
            // resource.
            PlayableResource preferredResource = getPlayableResource(playbackToStart);
            // A missing resource is reported only when access is allowed. Denied content with no
            // resource falls through to the restricted handling below.
            if (access != null && access.isAllowed() && preferredResource == null) {
                ItvLog.d(TAG, "content is not playable");
                activity.playbackTechnicallyUnavailable(mPlaybackRequest);
                return;
            }

            // Encrypted content needs CAS server info from ItvEdgeManager; without it playback
            // cannot start.
            if (preferredResource != null && preferredResource.isEncrypted() && ItvEdgeManager.CAS_SERVER == null) {
                ItvLog.e(TAG, "Encrypted content with no DRM server info!");
                activity.playbackNoEncryptionInfo();
                return;
            }

            // An asset whose resource has no URL is treated as not purchased. Other object types
            // skip this check.
            if (playbackToStart.getType() == ItvObjectType.ASSET && preferredResource != null && !preferredResource.hasPlaybackUrl()) {
                ItvLog.i(TAG, "can't start playback - no url. Not purchased.");
                activity.playbackNotPurchased(mPlaybackRequest);
                return;
            }

            // A commandId equal to Integer.MAX_VALUE marks a switch triggered by the schedule
            // rather than by a user command.
            boolean isScheduled = Integer.valueOf(Integer.MAX_VALUE).equals(mPlaybackRequest.commandId);

            // Allowed and user-requested content plays at once. For an allowed scheduled switch,
            // the subclass gets the new playable, the currently displayed details and the next
            // program, and then the recheck runs without calling play.
            if (access != null && access.isAllowed()) {
                if (!isScheduled) {
                    play(playbackToStart, parentalToStart, activity, access, castSessionTimeout, isParentalLock);
                } else {
                    CommonInfo currentProgramDetails = activity.getDisplayedDetails();
                    activity.onScheduleSwitch(new ItvPlayableObject(playbackToStart), currentProgramDetails, (CommonInfo) parentalToStart);
                    scheduleParentalRecheck(playbackToStart, parentalToStart, activity, access);
                }
            } else {
                // Denied requests from this screen get an unlock dialog whose Runnable plays with
                // the same arguments. Denied requests from another screen are reported as
                // restricted with equipmentRestricted false. A denied scheduled switch stops
                // playback and still shows the program details.
                if (!isScheduled) {
                    if (mPlaybackRequest.commandSource == activity.THIS_SCREEN) {
                        // Copies into final locals so the anonymous Runnable can capture them.
                        final Playable _playback = playbackToStart;
                        final ParentalyRestricted _parental = parentalToStart;
                        final long _castParentalTimeout = castSessionTimeout;
                        final boolean _isParentalLock = isParentalLock;
                        activity.showUnlockDialog(new Runnable() {
                            @Override
                            public void run() {
                                play(_playback, _parental, activity, access, _castParentalTimeout, _isParentalLock);
                            }
                        });
                    } else {
                        activity.playbackRestricted(mPlaybackRequest, false);
                    }
                } else {
                    ItvLog.d(TAG, "Stopping player due to parental control");
                    activity.stopRestrictedPlayback();
                    activity.setPlaybackDetails((CommonInfo) parentalToStart);
                }
            }
        }


        /**
         * Each start path goes through here, so playback always leads to a parental recheck and to
         * setPlaybackDetails.
         */
        private void play(Playable playback, ParentalyRestricted parental, MinervaActivity activity, ParentalControlManager.Response access, long castSessionTimeout, boolean isParentalLock) {
            activity.play(mPlaybackRequest, playback, castSessionTimeout, isParentalLock);
            scheduleParentalRecheck(playback, parental, activity, access);
        }

        /**
         * TV_SCHEDULE objects get no recheck. Otherwise a non-negative expire time from the
         * permission response is passed on as is. A channel with no program info is rechecked at
         * the next program's start, for example starting 90,000 ms from now gives a 90 s delay; a
         * start time of 0 or less schedules nothing.
         */
        private void scheduleParentalRecheck(Playable playbackToStart, ParentalyRestricted parentalToStart, MinervaActivity activity, ParentalControlManager.Response access) {
            if (playbackToStart.getType() != ItvObjectType.TV_SCHEDULE) {
                if (access.getExpireTime() >= 0) {
                    activity.scheduleParentalRecheck(access.getExpireTime(), playbackToStart);
                } else if (parentalToStart == null && playbackToStart.getType() == ItvObjectType.TV_CHANNEL) {
                    TvChannel channel = epg.getChannelByUri(playbackToStart.getUri());
                    long nextBeginTime = epg.getNextProgramStartTime(channel);
                    if (nextBeginTime > 0) {
                        ItvLog.i(TAG, "Scheduling parental control for next begin time " + nextBeginTime);
                        activity.scheduleParentalRecheck(nextBeginTime - System.currentTimeMillis(), playbackToStart);
                    }
                }
            }
            activity.setPlaybackDetails((CommonInfo) parentalToStart);
        }

        private PlayableResource getPlayableResource(final Playable toPlay) {
            // Matches the choice made for preferredResource, so the resource checks and playback
            // see the same resource.
            return isCastConnected? PlayableImpl.getCastPlayableResource(toPlay): toPlay.getDefaultPlayableResource();
        }
    }


    /**
     * Sends the status to the device that issued the command, tagged with its commandId; a missing
     * device or a failed StbManager creation is only logged.
     */
    protected void sendStatusUpdate(MseBundle mseBundle, PlayStatus status) {
        try {
            StbManager.getInstance().sendStatusUpdate(mseBundle.commandSource, status.getValue(), mseBundle.commandId);
        } catch (StbManager.DeviceNotFoundException e) {
            ItvLog.d(TAG, e.getDevice() + " not found");
        } catch (InstantiationException e) {
            ItvLog.d(TAG, e.toString());
        }
    }

    /**
     * A null item is ignored. A disabled item's icon is dimmed to alpha 0x64 (100 of 255) instead
     * of being hidden.
     */
    protected void setMenuItemEnabled(MenuItem item, boolean enabled) {
        if (item == null) {
            return;
        }
        item.setEnabled(enabled);
        if (item.getIcon() != null) {
            item.getIcon().setAlpha(enabled ? 0xFF : 0x64);
        }
    }

    /**
     * An inner, non-static class, so each instance also holds a reference to its enclosing
     * activity.
     */
    public class AnalyticsBundle {
        public final PlayableCopy playable;
        public final CommonInfo subObject;
        public final int playMode;

        public AnalyticsBundle(PlayableCopy playable, CommonInfo subObject, int playMode) {
            this.playable = playable;
            this.subObject = subObject;
            this.playMode = playMode;
        }

    }
}
