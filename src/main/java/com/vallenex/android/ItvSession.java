/*
 * Holds one app-wide streaming-service session: it reads feature, filter and decoder settings from
 * resources, then on request logs in and builds the per-login data managers that callers reach
 * through its getters. home() drives the flow: a credentials provider resolves a shared LoginData
 * promise, login() creates a SessionDataManager and runs the login and device-follow call on the
 * bus network pipeline, onFollowComplete loads the user accounts, and onInitUsersComplete starts
 * the remaining setups as promises whose group ends in prepareLoginResult. The manager fields are
 * shared mutable state written by those callables and by initRemoteScheduler, so EPG setup waits
 * for the parental manager, and recommendations and the remote scheduler wait for EPG. shutdown()
 * cleans up and nulls each per-login manager and forgets the home result. The decoder choice
 * combines a device.xml match, a resource flag and a stored preference.
 */
package com.vallenex.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.backoffice.UsersDataManager;
import com.vallenex.android.backoffice.recommendations.MXRecommendationManager;
import com.vallenex.android.backoffice.recommendations.PromoDataManager;
import com.vallenex.android.backoffice.recommendations.RecommendationsDataManager;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.backoffice.session.ServicePackage.Feature;
import com.vallenex.android.backoffice.session.ServicePackage.FeatureList;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager.UsernameType;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.vod.VodCategoriesManager;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ICasIdProvider;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.remotescheduler.RemoteScheduler;
import com.vallenex.android.throwables.MissingCredentialsProvider;
import com.vallenex.android.utils.CommonFunc;
import com.vallenex.android.utils.CryptoUtils;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;
import com.vallenex.android.utils.urlcache.UrlCacheDbHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("CommitPrefEdits")
public class ItvSession {

    private static final String TAG = "ItvSession";

    /**
     * The process-wide instance; it is null until setInstance is called and is never created by
     * this class itself.
     */
    private static ItvSession sInstance;

    /**
     * Replaces the shared instance; passing null clears it.
     */
    public static void setInstance(ItvSession instance) {
        sInstance = instance;
    }

    public static ItvSession getInstance() {
        return sInstance;
    }

    /**
     * Preference key under which the remembered LoginData JSON is stored through CryptoUtils.
     */
    private static final String PREF_LOGIN_DATA_KEY = "com.vallenex.android.ItvSession.LoginData";

    /**
     * Preference key holding DECODER_TYPE_HARDWARE or DECODER_TYPE_SOFTWARE, read in
     * getDecoderType and written by setSoftwareDecoderEnabled.
     */
    public static final String KEY_DECODER_TYPE = "pref_player_decoder_type";
    /**
     * Used only as a marker by the cache-deletion step called at the end of getDecoderType; it is
     * set to -1 once the vstore.dat file has been handled.
     */
    public static final String KEY_APP_VERSION = "pref_app_version";
    public static final String DECODER_TYPE_HARDWARE = "decoder_type_hardware";
    public static final String DECODER_TYPE_SOFTWARE = "decoder_type_software";

    /**
     * Supplies credentials for home(): an implementation must eventually resolve the given promise
     * with LoginData or an error, because the login chain built in home() waits on that same
     * promise.
     */
    public interface CredentialsProvider {
        void promiseLoginData(Promise<LoginData> promise, ItvSession session);
    }

    /**
     * Connection and account settings for one login; the constructor splits a URL-like address
     * into a scheme flag, a host and a port, so the address field holds only the host part.
     */
    public static class LoginData {
        public final String address;
        public final String port;
        public final boolean https;
        public final String username;
        public final String password;
        public final String device;
        public final UsernameType type;
        public final boolean remember;
        public final boolean autoProvision;
        public final boolean subAccountsEnabled;
        public final boolean isOnlyForLoginAndGettingAccounts;

        public LoginData(String address, String username, String password, String device,
                UsernameType type, boolean remember, boolean autoProvision, boolean subAccountsEnabled,
                boolean isOnlyForLoginAndGettingAccounts) {
            if(address.startsWith("http") && !address.startsWith("https")) {
                this.https = false;
            } else {
                this.https = true;
            }

            int moblanksIdx = address.lastIndexOf("/");
            int portIdx = address.lastIndexOf(":");
            if (portIdx < moblanksIdx)
                portIdx = -1;

            if (portIdx != -1) {
                this.port = address.substring(portIdx + 1);
                this.address = address.substring(moblanksIdx + 1, portIdx);
            } else {
                if (this.https) {
                    this.port = String.valueOf(4446);
                    this.address = address.substring(moblanksIdx + 1);
                } else {
                    this.port = String.valueOf(7780);
                    this.address = address.substring(moblanksIdx + 1);
                }
            }

            this.username = username;
            this.password = password;
            this.device = device;
            this.type = type;
            this.remember = remember;
            this.autoProvision = autoProvision;
            this.subAccountsEnabled = subAccountsEnabled;
            this.isOnlyForLoginAndGettingAccounts = isOnlyForLoginAndGettingAccounts;
        }

        /**
         * Serializes every field for the remembered-credentials preference; the address is stored
         * split into https, address and port, which fromJSON recombines.
         */
        JSONObject toJSON() throws JSONException {
            return new JSONObject()
                    .put("https", https)
                    .put("address", address)
                    .put("port", port)
                    .put("username", username)
                    .put("password", password)
                    .put("device", device)
                    .put("remember", remember)
                    .put("autoProvision", autoProvision)
                    .put("subAccountsEnabled", subAccountsEnabled)
                    .put("type", type)
                    .put("isOnlyForLoginAndGettingAccounts", isOnlyForLoginAndGettingAccounts);
        }

        /**
         * Rebuilds the full address with ItvEdgeManager.makeAddress and sends it back through the
         * constructor, which splits it again. Every key except isOnlyForLoginAndGettingAccounts is
         * required, so a missing key throws JSONException, and a type name that is not a
         * UsernameType constant throws from valueOf.
         */
        static LoginData fromJSON(JSONObject src) throws JSONException {

            final String address = ItvEdgeManager.makeAddress(src.getString("address"), src.getString("port"),
                    src.getBoolean("https"));
            return new LoginData(address, src.getString("username"), src.getString("password"),
                    src.getString("device"), UsernameType.valueOf(src.getString("type")), src.getBoolean("remember"),
                    src.getBoolean("autoProvision"), src.getBoolean("subAccountsEnabled"), src.optBoolean("isOnlyForLoginAndGettingAccounts", false));
        }
    }


    /**
     * Default provider: it resolves with the remembered login data when there is any, and
     * otherwise with a MissingCredentialsProvider error.
     */
    private static final CredentialsProvider NULL_CREDENTIALS = new CredentialsProvider() {
        @Override
        public void promiseLoginData(Promise<LoginData> promise, ItvSession session) {
            final LoginData savedLoginData = session.getSavedLoginData();
            if (null != savedLoginData) {
                promise.resolve(Promise.forValue(savedLoginData));
            } else {
                promise.resolve(Promise.<LoginData>forError(new MissingCredentialsProvider("No credentials provider is set!")));
            }
        }
    };

    /**
     * Never null: setCredentialsProvider replaces null with NULL_CREDENTIALS, and the constructor
     * calls it with null.
     */
    @NonNull
    private CredentialsProvider credentialsProvider;


    /**
     * Takes effect for the next login request, since home() reads this field inside doRequest.
     */
    public void setCredentialsProvider(CredentialsProvider credentialsProvider) {
        this.credentialsProvider = null == credentialsProvider ? NULL_CREDENTIALS : credentialsProvider;
    }

    @NonNull
    public Bus getBus() {
        return mBus;
    }

    public BrandingDataManager getBranding() {
        return mBranding;
    }

    public UsersDataManager getUsers() {
        return mUsers;
    }

    public PromoDataManager getPromo() {
        return mPromo;
    }

    public AnalyticsDataManager getAnalytics() {
        return mAnalytics;
    }

    public SessionDataManager getSessionData() {
        return mSessionManager;
    }

    public ItvEdgeManager getEdgeManager() {
        return mEdge;
    }

    public ParentalControlManager getParental() {
        return mParental;
    }

    public SearchDataManager getSearchManager() {
        return mSearchManager;
    }

    /**
     * The nullable VOD, EPG, scheduler, recording and recommendation managers stay null until the
     * matching login step creates them. They become null again after shutdown or when the service
     * lacks that feature.
     */
    @Nullable
    public VodCategoriesManager getVodCategoriesManager() {
        return mVodCategoriesManager;
    }

    @Nullable
    public VodStorefrontManager getVodStorefrontManager() {
        return mVodStorefrontManager;
    }

    @Nullable
    public EpgDataManager getEpg() {
        return mEpg;
    }

    @Nullable
    public RemoteScheduler getRemoteScheduler() {
        return mRemoteScheduler;
    }

    @Nullable
    public RecordingsDataManager getRecordings() {
        return mRecordings;
    }

    @Nullable
    public RecommendationsDataManager getRecommendations() {
        return mRecommendations;
    }

    @Nullable
    public MXRecommendationManager getMxRecommendations() {
        return mMXRecommendationManager;
    }

    @Nullable
    public UrlCacheDbHelper getDbHelper() {
        return mDbHelper;
    }

    /**
     * Looks up one of five per-login managers by class. isAssignableFrom matches when clazz is
     * that manager's class or one of its supertypes, so the branches are tried in order and a
     * supertype that EpgDataManager also has resolves to the EPG manager. Any other class, or a
     * manager not yet created, yields null.
     */
    @Nullable
    public <T extends AbsDataManager> T get(@NonNull Class<T> clazz) {
        if (clazz.isAssignableFrom(EpgDataManager.class)) {
            return (T) getEpg();
        } else if (clazz.isAssignableFrom(VodCategoriesManager.class)) {
            return (T) getVodCategoriesManager();
        } else if (clazz.isAssignableFrom(VodStorefrontManager.class)) {
            return (T) getVodStorefrontManager();
        } else if (clazz.isAssignableFrom(RecordingsDataManager.class)) {
            return (T) getRecordings();
        } else if (clazz.isAssignableFrom(MXRecommendationManager.class)) {
            return (T) getMxRecommendations();
        } else {
            return null;
        }
    }

    /**
     * Default shared preferences of the application context; the remembered login data is stored
     * here.
     */
    private final SharedPreferences prefs;
    /**
     * Main-looper handler behind postOnUIThread.
     */
    private final Handler mHandler;
    private final Context mContext;

    private final DeviceFollowData.DeviceType mDeviceType;
    /**
     * Features asked of the server, an empty list when the constructor gets null. The list also
     * decides whether promo and branding managers exist and whether MX recommendations are
     * created.
     */
    private final FeatureList mRequestFeatures;
    /**
     * When true, loginAndFollow sets mRequestFeatures on the session manager before login instead
     * of requesting each one after it.
     */
    private final boolean mRequestFeaturesOverridesServerFeatures;
    private final int mDefaultReverseEpgDays;
    private final int mCertificateResource;
    private final int mRecommendationsTitleRes;
    private final int mRecommendationForLastSeenRes;
    private final boolean mCasEnabled;
    private final boolean mAllowAdultChannels;
    private final boolean mHlsFilterEnabled;
    private final ICasIdProvider mCasIdProvider;
    /**
     * Features from the itv_disabled_features resource; each is requested off after every login.
     */
    private final FeatureList mDisabledFeatures;
    private SessionDataManager mSessionManager;
    private ItvEdgeManager   mEdge;
    private ParentalControlManager    mParental;
    private SearchDataManager         mSearchManager;
    private VodCategoriesManager      mVodCategoriesManager;
    private VodStorefrontManager      mVodStorefrontManager;
    private EpgDataManager            mEpg;
    private RemoteScheduler           mRemoteScheduler;
    private RecordingsDataManager     mRecordings;
    private RecommendationsDataManager mRecommendations;
    private MXRecommendationManager     mMXRecommendationManager;
    /**
     * Code from the last RemoteSchedulerCommException in initRemoteScheduler(LoginData). It is 0
     * until one occurs and is not reset by later logins or by shutdown.
     */
    private int rsLoginFailedCode;

    @NonNull private final Bus mBus;
    @NonNull private final UrlCacheDbHelper mDbHelper;

    private final UsersDataManager mUsers;
    private final PromoDataManager mPromo;
    private final AnalyticsDataManager mAnalytics;
    private final BrandingDataManager mBranding;
    @NonNull private final ImageCacher mImageManager;
    @NonNull private final List<EpgDataManager.ChannelFilter> filters;

    /**
     * Lazily created login promise and the wrapper handed to callers. home() builds both together,
     * and later only their results are forgotten.
     */
    private Promise<ManagerHolder> home;
    private Promise<ManagerHolder> homeWrapper;

    /**
     * Software decoding as chosen by the user or the preference. When forceSoftwareDecoder is
     * true, the getter reports software regardless of this flag and the setter ignores changes.
     */
    private boolean isSoftwareDecoderEnabled;
    private boolean forceSoftwareDecoder;

    /**
     * Shared promise that the credentials provider resolves; getLoginPromise creates it on first
     * use and shutdown resets it to null.
     */
    private Promise<LoginData> loginDataPromise;

    /**
     * Reads all configuration from resources once; the login work starts only through home(). The
     * passed context is swapped for the application context, so the session does not keep the
     * caller's context.
     */
    @SuppressLint("NewApi")
    public ItvSession(Context c, DeviceFollowData.DeviceType deviceType,
                      @Nullable FeatureList requestedFeatures,
                      boolean requestedFeaturesOverridesServerFeatures,
                      ICasIdProvider casIdProvider) {
        c = c.getApplicationContext();
        final Resources r = c.getResources();
        mContext = c;

        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        mHandler = new Handler(Looper.getMainLooper());
        mDeviceType = deviceType;
        mRequestFeatures = (null == requestedFeatures) ? (new FeatureList()) : requestedFeatures;
        mRequestFeaturesOverridesServerFeatures = requestedFeaturesOverridesServerFeatures;
        mDefaultReverseEpgDays = r.getInteger(R.integer.reverse_epg_days);
        mCertificateResource = R.raw.edgekeystore;
        mRecommendationsTitleRes = R.string.recommendations_title;
        mRecommendationForLastSeenRes = R.string.recommendation_for_last_seen;
        mCasEnabled = r.getBoolean(R.bool.cas_enabled);
        mAllowAdultChannels = r.getBoolean(R.bool.allow_adult_channels);
        mHlsFilterEnabled = r.getBoolean(R.bool.hls_filter_enabled);
        // Writes a static field of PlayableImpl, so the pattern from this session's resources
        // applies to every PlayableImpl in the process.
        PlayableImpl.STREAM_PRIORITY_PREDEFINED_PATTERN = r.getString(R.string.stream_priority_predefined_pattern);

        mCasIdProvider = casIdProvider;

        // Installs NULL_CREDENTIALS so credentialsProvider is never null.
        setCredentialsProvider(null);

        final TypedArray disFeaturesA = r.obtainTypedArray(R.array.itv_disabled_features);
        mDisabledFeatures = new FeatureList();
        // Walking backwards and inserting at index 0 keeps the resource order: for [A, B], B is
        // inserted first giving [B], then A at 0 gives [A, B]. A name that is not a Feature
        // constant makes valueOf throw and aborts construction.
        for (int i = disFeaturesA.length() - 1; i >= 0; --i) {
            mDisabledFeatures.add(0, ServicePackage.Feature.valueOf(disFeaturesA.getString(i)));
        }
        disFeaturesA.recycle();


        // read enabled filters from xml resources
        final TypedArray filtersIds = c.getResources().obtainTypedArray(R.array.channel_filters);
        // Resource IDs are copied first so the TypedArray can be recycled before mapping; an entry
        // without a resource ID reads as 0.
        final int[] filtersIdsArray = new int[filtersIds.length()];
        for (int i = 0; i < filtersIds.length(); i++) {
            filtersIdsArray[i] = filtersIds.getResourceId(i, 0);
        }
        filtersIds.recycle();
        filters = new ArrayList<>();
        // Only the filter_all, filter_hls and filter_cutv IDs map to filters; any other entry is
        // skipped, so filters keeps the resource order of the recognised ones.
        for (int filterId : filtersIdsArray) {
            EpgDataManager.ChannelFilter filter = null;
            if (filterId == R.id.filter_all) {
                filter = EpgDataManager.ChannelFilter.ALL;
            } else if (filterId == R.id.filter_hls) {
                filter = EpgDataManager.ChannelFilter.HLS_CHANNELS;
            } else if (filterId == R.id.filter_cutv) {
                filter = EpgDataManager.ChannelFilter.CATCHUP_ENABLED;
            }
            if (null != filter) {
                filters.add(filter);
            }
        }

        mBus = new Bus(mContext, mCertificateResource);
        mDbHelper = new UrlCacheDbHelper(mContext, getBus().serial);

        mUsers = new UsersDataManager(mContext);

        // Promo and branding managers exist only when those features are requested. Otherwise the
        // fields stay null for the whole session and the matching login steps are skipped.
        if(mRequestFeatures.contains(ServicePackage.Feature.PROMO)) {
            mPromo = new PromoDataManager();
        } else {
            mPromo = null;
        }

        mAnalytics = new AnalyticsDataManager(c, mCertificateResource, deviceType);

        if (mRequestFeatures.contains(ServicePackage.Feature.BRANDING)) {
            mBranding = new BrandingDataManager(mContext, mBus);
        } else {
            mBranding = null;
        }

        // The image cacher is built on the bus's http member.
        mImageManager = new ImageCacher(mContext, mBus.http);
    }

    public void postOnUIThread(Runnable r) {
        postOnUIThread(r, 0);
    }

    /**
     * Runs r on the main thread after delayMs through the main-looper handler; with 0 it is simply
     * queued on the main thread.
     */
    public void postOnUIThread(Runnable r, long delayMs) {
        mHandler.postDelayed(r, delayMs);
    }

    public ImageCacher getImageManager() {
        return mImageManager;
    }

    /**
     * True only when a session exists, it has live TV, the edge manager's root list includes the
     * LIVE_TV root, and the EPG has at least one channel in its lineup. Before login or after
     * shutdown it returns false.
     */
    public boolean hasLiveTvData() {
        if (mSessionManager == null || mEdge == null) {
            return false;
        }
        ItvRootObject root = mEdge.getRoot(ItvObjectType.LIVE_TV);
        return mSessionManager.hasLiveTv()  && mEdge.getRootList().contains(root)
                && mEpg != null && (mEpg.getChannelLineup().length != 0);
    }


    public boolean isCasEnabled() {
        return mCasEnabled;
    }

    /**
     * Creates the login promise once and returns the same wrapper on every call. Inside doRequest
     * the login chain subscribes to the login data promise first, and only then is the credentials
     * provider asked to resolve it, so the chain is already in place when the data arrives. The
     * chain's result feeds home through internalCallback.
     */
    public Promise<ManagerHolder> home() {
        if (home == null) {
            home = new Promise<ManagerHolder>(null) {
                @Override
                protected void doRequest(Pipeline.Priority p) {
                    getLoginPromise().then(new Functions.F1<Object, LoginData>() {
                        @Override
                        public Object apply(LoginData arg) {
                            return login(arg);
                        }
                    }).subscribe(internalCallback);

                    credentialsProvider.promiseLoginData(getLoginPromise(), ItvSession.this);
                }
            };

            homeWrapper = Promise.forPromise(home);
        }

        return homeWrapper;
    }

    /**
     * Requires home() to have run first, since both promise fields are dereferenced here; shutdown
     * checks home for null before calling it.
     */
    public void forgetHome(Promise.Amnesia level) {
        home.forgetResult(level);
        homeWrapper.forgetResult(level);
    }

    /**
     * Lazily created and shared between home()'s chain and the credentials provider. Both call
     * this method and get the same object until shutdown clears it.
     */
    public Promise<LoginData> getLoginPromise() {
        if (this.loginDataPromise == null) {
            loginDataPromise = Promise.forLater();
        }

        return loginDataPromise;
    }

    /**
     * Waits for home, then, if the holder carries an MX recommendations manager, waits for its
     * recommendations before yielding home again. home() is passed as both continuations, so the
     * result is the home holder either way; without that manager it returns home() directly.
     */
    public Promise<ManagerHolder> promiseWaitRecommendations() {
        return home().also(new Functions.F1<Promise<ManagerHolder>, ManagerHolder>() {
            @Override
            public Promise<ManagerHolder> apply(ManagerHolder home) {
                final MXRecommendationManager mxRecommendations = home.recommendations;
                if (null != mxRecommendations) {
                    return mxRecommendations.promiseRecommendations().also(home(), home());
                } else {
                    return home();
                }
            }
        });
    }

    /**
     * Replaces any previous session and edge managers with new ones for data's host, port and
     * scheme. It then runs loginAndFollow on the network pipeline and continues with
     * onFollowComplete when that finishes.
     */
    public Promise<ManagerHolder> login(final LoginData data) {
        ItvLog.d(TAG, "login()");

        mSessionManager = new SessionDataManager(mContext, data.address, data.port, data.https, this);
        mEdge = mSessionManager.getEdgeManager();

        return makePromise(""+"SessionDataManager.login()", loginAndFollow(data)).also(new Functions.F1<Promise<ManagerHolder>, Void>() {
            @Override
            public Promise<ManagerHolder> apply(Void arg) {
                return onFollowComplete(data);
            }
        });
    }

    /**
     * Reads the remembered login through CryptoUtils with the secret from the users manager and
     * parses it. It returns null when nothing is stored or the JSON cannot be parsed.
     */
    public LoginData getSavedLoginData() {
        final String secret = mUsers.getSecret();
        final String jsonString = CryptoUtils.getString(secret, prefs, PREF_LOGIN_DATA_KEY, null);
        if (null != jsonString) {
            try {
                return LoginData.fromJSON(new JSONObject(jsonString));
            } catch (JSONException je) {
                ItvLog.w(TAG, "Unable to parse saved credentials string", je);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Removes only the remembered credentials; the decoder and other preferences stay.
     */
    public void clearSavedLoginData() {
        prefs.edit().remove(PREF_LOGIN_DATA_KEY).apply();
    }

    /**
     * Clears the caches, cleans up every per-login manager that exists, forgets the home results
     * and drops the login data promise. It then nulls the manager fields so the getters report no
     * data until the next login. Analytics, created once in the constructor, only has its session
     * stopped and is kept.
     */
    void shutdown() {
        ItvLog.d(TAG, "shutdown()");

        mDbHelper.postClearCache();
        mImageManager.purgeCache();

        if (null != mSessionManager) {
            mSessionManager.cleanup();
        }
        if (null != mEdge) {
            mEdge.cleanup();
        }
        if (null != mParental) {
            mParental.cleanup();
        }
        if (null != mSearchManager) {
            mSearchManager.cleanup();
        }
        if (null != mAnalytics) {
            mAnalytics.stopSession();
        }
        if (null != mVodCategoriesManager) {
            mVodCategoriesManager.cleanup();
        }
        if (null != mVodStorefrontManager) {
            mVodStorefrontManager.cleanup();
        }
        if (null != mEpg) {
            mEpg.cleanup();
        }
        if (null != mRemoteScheduler) {
            mRemoteScheduler.cleanup();
        }
        if (null != mRecordings) {
            mRecordings.cleanup();
        }
        if (null != mRecommendations) {
            mRecommendations.cleanup();
        }
        if (null != mMXRecommendationManager) {
            mMXRecommendationManager.cleanup();
        }

        // home is null when home() was never called, and forgetHome needs it.
        if (home != null) {
            forgetHome(Promise.Amnesia.FULL);
        }
        // getLoginPromise will create a new promise for the next login, which the credentials
        // provider must resolve again.
        loginDataPromise = null;

        mSessionManager = null;
        mEdge = null;
        mParental = null;
        mSearchManager = null;
        mVodCategoriesManager = null;
        mVodStorefrontManager = null;
        mEpg = null;
        mRemoteScheduler = null;
        mRecordings = null;
        mRecommendations = null;
        mMXRecommendationManager = null;
    }

    /**
     * Runs on the network pipeline and performs the blocking session login with the device follow
     * data.
     */
    private Callable<Promise<Void>> loginAndFollow(final LoginData data) {
        return new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                // autoProvision is always enabled unless logging in by account id
                boolean autoProvision = data.type != UsernameType.ACCOUNT_ID || data.autoProvision;
                // Overriding features must be set before login; otherwise they are requested one
                // by one after it.
                if (mRequestFeaturesOverridesServerFeatures) {
                    mSessionManager.setFeatures(mRequestFeatures.toArray(new Feature[mRequestFeatures.size()]));
                }

                mSessionManager.setReverseEpgDays(mDefaultReverseEpgDays);
                mDbHelper.postClearCache();

                // getFollowData throws IOException when no device UUID is available, which ends
                // this callable before login.
                mSessionManager.login(data.username, data.password, data.type, getFollowData(data), autoProvision);

                if (!mRequestFeaturesOverridesServerFeatures) {
                    for (ServicePackage.Feature feature: mRequestFeatures) {
                        mSessionManager.requestFeature(feature, true);
                    }
                }
                // Disabled features are requested off after the requested ones, so a feature in
                // both lists gets false as its last request.
                for (ServicePackage.Feature feature: mDisabledFeatures) {
                    mSessionManager.requestFeature(feature, false);
                }

                return null;
            }
        };
    }

    /**
     * Fetches the account list through the new session, stores it in the users manager, then
     * returns the stored list.
     */
    private Callable<Promise<List<UserAccountObject>>> initUserAcounts = new Callable<Promise<List<UserAccountObject>>>() {
      @Override
      public Promise<List<UserAccountObject>> call() throws Exception {
          mUsers.retrieveAndStoreAccounts(mSessionManager);
          return Promise.forValue(mUsers.getAccounts());
      }
    };

    /**
     * Loads accounts at CRITICAL priority and then picks a path. With exactly one account, or when
     * the login is not accounts-only, it rebuilds the data with isOnlyForLoginAndGettingAccounts
     * false and runs full manager setup. On an accounts-only login with zero or several accounts
     * it returns a holder with the original data and no setup. If loading accounts fails, full
     * setup runs with the original data.
     */
    private Promise<ManagerHolder> onFollowComplete(final LoginData data) {
        final Promise<List<UserAccountObject>> initUsersPromise = makePromise("initUserAcounts", initUserAcounts);
        initUsersPromise.poke(Pipeline.Priority.CRITICAL);
        final Promise<ManagerHolder> prepareLoginResultPromise = initUsersPromise
                .also(new Functions.F1<Promise<ManagerHolder>, List<UserAccountObject>>() {
                    @Override
                    public Promise<ManagerHolder> apply(List<UserAccountObject> userAccountObjects) {
                        if(userAccountObjects.size() == 1 || !data.isOnlyForLoginAndGettingAccounts) {
                            // The address is rebuilt with makeAddress because data.address holds
                            // only the host, and the constructor splits it again.
                            final LoginData updatedData = new LoginData(ItvEdgeManager
                                    .makeAddress(data.address, data.port, data.https), data.username, data.password,
                                    data.device, data.type, data.remember, data.autoProvision, data.subAccountsEnabled, false);
                            return onInitUsersComplete(updatedData);
                        } else {
                            return Promise.forValue(new ManagerHolder(ItvSession.this, data));
                        }
                    }
                }, this.makePromise("onInitUsersFailed", new Callable<Promise<ManagerHolder>>() {
                    @Override
                    public Promise<ManagerHolder> call() throws Exception {
                        return onInitUsersComplete(data);
                    }
                }));
        return prepareLoginResultPromise;
    }

    /**
     * Starts every setup step this session's features allow and returns a promise group that
     * completes with prepareLoginResult once all listed steps finish. Steps that read other
     * managers are chained: EPG waits for baseInit because EpgDataManager takes mParental, and
     * recommendations and the remote scheduler wait for EPG because they take mEpg.
     */
    private Promise<ManagerHolder> onInitUsersComplete(final LoginData data) {
        // begin async calls and bookkeeping
        List<Promise<Void>> all = new ArrayList<>();

        final Promise<Void> baseInit = makePromise("initBase", new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                // let's try to init stb manager
                if (LayoutUtils.deviceType != null) {
                    // The STB manager is initialised only when LayoutUtils has a device type.
                    StbManager.initialize(mContext, mSessionManager, LayoutUtils.deviceType, data.device);
                }
                // initialize ParentalControlManager
                mParental = new ParentalControlManager(mContext, mSessionManager, mAllowAdultChannels);
                return null;
            }
        });
        all.add(baseInit);

        // Decoder detection runs alongside the other steps; its outcome sets the decoder fields,
        // not a manager.
        final Promise<Void> decoderTypeInit = makePromise("Decoder type", getDecoderType);
        all.add(decoderTypeInit);

        // apply branding
        if (mBranding != null) {
            final Promise<Void> apply = makePromise("applyBranding", applyBranding);
            all.add(apply);
        }

        //load promos
        if(mPromo != null) {
            final Promise<Void> promoPromise = makePromise("loadPromo", loadPromo);
            all.add(promoPromise);
        }

        // initialize VOD
        if (mEdge.getRoot(ItvObjectType.VOD) != null && mSessionManager.hasVod()) {
            final Promise<Void> vod = makePromise("loadVod", loadVod);
            all.add(vod);
        } else {
            // we do not support VOD
            mVodCategoriesManager = null;
            mVodStorefrontManager = null;
        }

        // initialize EPG
        final Promise<Void> loadEpg;
        // loadEpg is poked at CRITICAL so it starts before the group is waited on. With no live
        // TV, mEpg is cleared and the later steps run without waiting for it.
        if (mEdge.getRoot(ItvObjectType.LIVE_TV) != null && mSessionManager.hasLiveTv()) {
            loadEpg = baseInit.also(makePromise("loadEpg", this.loadEpg), null);
            all.add(loadEpg);
            loadEpg.poke(Pipeline.Priority.CRITICAL);
        } else {
            // we do not support EPG
            mEpg = null;
            loadEpg = null;
        }


        // init Recommendations
        if (mSessionManager.hasRecommendations()) {
            Promise<Void> recommendationsInit = makePromise("initRecommendations", initRecommendatations);
            // With EPG present this step is chained after loadEpg, using itself for both
            // continuations, so mEpg is set before MXRecommendationManager reads it.
            all.add((null != loadEpg) ? loadEpg.also(recommendationsInit, recommendationsInit) : recommendationsInit);
        } else {
            mRecommendations = null;
            mMXRecommendationManager = null;
        }

        // load analytics
        if (mSessionManager.hasAnalytics()) {
            // Analytics is poked to start but not added to all, so the login result does not wait
            // for it.
            final Promise<Void> analytics = makePromise("loadAnalytics", loadAnalytics);
            analytics.poke();
        }

        // init remote scheduler
        if (mSessionManager.hasRS() && mSessionManager.getRemoteSchedulerData() != null) {
            // Remote scheduler setup needs both the RS feature and scheduler data. Otherwise
            // search, scheduler and recordings are cleared, and prepareLoginResult creates a
            // search manager without a scheduler.
            final Promise<Void> remoteSchedulerInit = makePromise("initRemoteScheduler", initRemoteScheduler(data));
            all.add((null != loadEpg) ? loadEpg.also(remoteSchedulerInit, remoteSchedulerInit) : remoteSchedulerInit);
        } else {
            mSearchManager = null;
            mRemoteScheduler = null;
            mRecordings = null;
        }

        // now we wait for all calls to complete and then notify finish
        return new PromiseGroup<>(
                new Functions.FN<Future<ManagerHolder>, Future<Void>>() {
                    @Override
                    public Future<ManagerHolder> apply(Future<Void>... voids) {
                        return new Present<>(prepareLoginResult(data));
                    }
                }, all);
    }

    /**
     * Builds the holder returned from home(). A search manager without a scheduler is created if
     * the scheduler step did not make one. With sub-accounts enabled and a current account found
     * for the session's account id, that account's id and password replace the entered
     * credentials, so those are what get remembered.
     */
    private ManagerHolder prepareLoginResult(LoginData data) {

        if (mSearchManager == null) {
            mSearchManager = new SearchDataManager(mEdge, mEpg , null);
        }
        UserAccountObject currentAccount = mUsers.getCurrentAccount(mSessionManager.getAccountId());


        String username = data.username;
        String password = data.password;
        if (data.subAccountsEnabled && currentAccount != null) {
            username = currentAccount.getAccountId();
            password = currentAccount.getPassword();
        }
        final LoginData updatedData = new LoginData(ItvEdgeManager
                .makeAddress(data.address, data.port, data.https), username, password,
                data.device, data.type, data.remember, data.autoProvision, data.subAccountsEnabled,
                data.isOnlyForLoginAndGettingAccounts);


        // save credentials if necessary
        if (data.remember) {
            // The remembered data is the JSON form of updatedData stored through CryptoUtils with
            // the users manager's secret, the same path getSavedLoginData reads. A JSON error is
            // only logged, and the holder is still returned.
            try {
                final SharedPreferences.Editor e = prefs.edit();
                final String jsonString = updatedData.toJSON().toString();
                final String secret = mUsers.getSecret();
                CryptoUtils.putString(secret, e, PREF_LOGIN_DATA_KEY, jsonString);
                e.apply();
            } catch (JSONException je) {
                ItvLog.w(TAG, "Unable to save credentials", je);
            }
        }
        return new ManagerHolder(ItvSession.this, updatedData);
    }

    /**
     * Uses the promo address for the session's promo URI, or the edge manager's default address
     * when the session has none.
     */
    private final Callable<Promise<Void>> loadPromo = new Callable<Promise<Void>>() {
        public Promise<Void> call() throws Exception {
            final String promoUri = mSessionManager.getPromoUri();
            final String promoAddress;
            if (promoUri != null) {
                promoAddress = mEdge.getPromoAddress(promoUri);
            } else {
                promoAddress = mEdge.getDefaultPromoAddress();
            }
            mPromo.load(promoAddress, mEdge);
            return null;
        }
    };

    /**
     * Resets branding and applies the bundled asset branding first. It then requests server
     * branding for the session's branding URI, or the region default when there is none, tagged
     * with the session's branding version.
     */
    private final Callable<Promise<Void>> applyBranding = new Callable<Promise<Void>>() {
        @Override
        public Promise<Void> call() throws Exception {
            mBranding.resetBranding();

            mBranding.applyBrandingFromAssets(mContext);

            final String brandingAddress;
            if (mSessionManager.getBrandingUri() != null) {
                brandingAddress = mEdge.getBrandingAddress(mSessionManager.getBrandingUri());
            } else {
                brandingAddress = mEdge.getDefaultBrandingAddress(mSessionManager.getResgionId());
            }

            ItvLog.d(TAG, "Requesting branding from url " + brandingAddress);
            mBranding.applyBranding(mSessionManager.getBrandingVersion(), brandingAddress);
            return null;
        }
    };

    /**
     * API level 4 or above together with the support_vod_filters flag adds a storefront manager;
     * otherwise only the categories manager is made.
     */
    private final Callable<Promise<Void>> loadVod = new Callable<Promise<Void>>() {
        @Override
        public Promise<Void> call() throws Exception {
            ItvLog.i(TAG, "Initializing VOD");
            mVodCategoriesManager = null;
            mVodStorefrontManager = null;
            if (ItvEdgeManager.getApiLevel() >= 4
                    && mContext.getResources().getBoolean(R.bool.support_vod_filters)) {
                mVodCategoriesManager = new VodCategoriesManager(mSessionManager, mEdge);
                mVodStorefrontManager = VodStorefrontManager.instantiate(mContext, mEdge, mSessionManager);
            } else {
                mVodStorefrontManager = null;
                mVodCategoriesManager = new VodCategoriesManager(mSessionManager, mEdge);
            }
            return null;
        }
    };

    /**
     * Runs after baseInit, so mParental is already set when it is passed to EpgDataManager.
     */
    private final Callable<Promise<Void>> loadEpg = new Callable<Promise<Void>>() {
        @Override
        public Promise<Void> call() throws Exception {
            ItvLog.i(TAG, "Initializing Live Tv");
            mEpg = null;
            mEpg = new EpgDataManager(mContext, mSessionManager, mEdge, mParental);
            return null;
        }
    };

    /**
     * Starts the analytics session with the session manager's analytics data and its device,
     * customer and account ids; the local copy fixes which session manager all four reads use.
     */
    private final Callable<Promise<Void>> loadAnalytics = new Callable<Promise<Void>>() {
        @Override
        public Promise<Void> call() throws Exception {
            final SessionDataManager sessionDataManager = mSessionManager;
            mAnalytics.startSession(sessionDataManager.getAnalyticsData(),
                    sessionDataManager.getDeviceId(),
                    sessionDataManager.getCustomerId(),
                    sessionDataManager.getAccountId());
            return null;
        }
    };

    /**
     * Builds the recommendations manager from the session's recommendations JSON and the title
     * strings. The MX manager is added only when MXRECOMMENDATIONS is requested and the edge API
     * level is at least 4, and it receives mEpg, which is null when live TV is off.
     */
    private Callable<Promise<Void>> initRecommendatations = new Callable<Promise<Void>>() {
        @Override
        public Promise<Void> call() throws Exception {
            mRecommendations = null;
            mMXRecommendationManager = null;
            final JSONObject recommendationsData = mSessionManager.getRecommendationsData();
            mRecommendations = new RecommendationsDataManager(recommendationsData,
                    mContext.getString(mRecommendationsTitleRes),
                    mContext.getString(mRecommendationForLastSeenRes), mEdge);
            if(mRequestFeatures.contains(ServicePackage.Feature.MXRECOMMENDATIONS) &&
                    ItvEdgeManager.getApiLevel() >= 4) {
                mMXRecommendationManager = MXRecommendationManager.instantiate(mContext,
                        recommendationsData, mSessionManager,
                        mEdge, mEpg);
            }
            return null;
        }
    };

    /**
     * Runs callable on the bus network pipeline.
     */
    public <T> Promise<T> makePromise(String name, Callable<Promise<T>> callable) {
        return mBus.network.makePromise(callable);
    }

    /**
     * Reads an Android system property through reflection on android.os.SystemProperties.get. Any
     * failure, such as the class or method not being found, prints the stack trace and returns
     * null.
     */
    @SuppressWarnings("TryWithIdenticalCatches")
    public String getSystemProperty(String key) {
        String ret=null;
        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method m = systemProperties.getMethod("get", String.class);
            ret = (String) m.invoke(null, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * str is the device.xml value and prefix is the device's value, so an empty entry acts as a
     * wildcard and otherwise the entry must start with the device value. Example: entry "ABC-100"
     * matches model "ABC", while entry "AB" does not.
     */
    private boolean isEmptyOrStartsWith(String str, String prefix) {
        return TextUtils.isEmpty(str) || str.startsWith(prefix);
    }

    /**
     * Runs its body once: the stored value defaults to 0, so the first call writes -1 and deletes
     * vstore.dat under the user path if it exists. Example: the first run reads 0, stores -1 and
     * deletes the file; the next run reads -1 and skips.
     */
    private void deleteVerimatrixCacheOnUpdate(SharedPreferences prefs) {
        int lastVersion = prefs.getInt(KEY_APP_VERSION, 0);
        if (lastVersion != -1) {
            prefs.edit().putInt(KEY_APP_VERSION, -1).apply();
            File vstoreDat = new File(CommonFunc.getUserPath(mContext) + "/vstore.dat");
            if (vstoreDat.exists()) {
                boolean deleted = vstoreDat.delete();
                ItvLog.d(TAG, "vstore.dat file '" + vstoreDat.getAbsolutePath() + "' "
                        + (deleted ? "deleted successfully!" : "delete failed"));
            }
        }
    }

    /**
     * Decides the decoder after login. A matching device.xml item or the force_software_decoder
     * resource forces software decoding; otherwise the stored preference, defaulting to hardware,
     * is applied and saved.
     */
    private final Callable<Promise<Void>> getDecoderType = new Callable<Promise<Void>>() {
        @Override
        public Promise<Void> call() throws Exception {
            // A missing device.xml asset or a parse error throws out of call; the finally closes
            // the stream either way.
            InputStream inputStream = mContext.getAssets().open("device.xml");
            try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new InputStreamReader(inputStream));

            String model, platform, release, codecSolution;
            model = Build.MODEL;
            release = Build.VERSION.RELEASE;
            platform = getSystemProperty("ro.board.platform");
            // Entries are compared with the fixed codec value "None", so a CodecSolution entry
            // matches only when it is empty or starts with "None".
            codecSolution = "None";
            int eventType = parser.getEventType();
            String tempModel = null;
            String tempRelease = null;
            String tempPlatform = null;
            String tempCodecSolution = null;

            // Child values are collected on START_TAG events, and nextText moves the parser to
            // that child's end tag. At each item end tag all four values are matched and then
            // reset, so no value carries over to the next item.
            do {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        switch (parser.getName()) {
                            case "Model":
                                tempModel = parser.nextText();
                                break;
                            case "Release":
                                tempRelease = parser.nextText();
                                break;
                            case "Platform":
                                tempPlatform = parser.nextText();
                                break;
                            case "CodecSolution":
                                tempCodecSolution = parser.nextText();
                                break;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Example: an item with Model "XYZ" and empty Release, Platform and
                        // CodecSolution matches a device whose model is "XYZ" on any release.
                        if ("item".equalsIgnoreCase(parser.getName())) {
                            boolean isModelMatch = isEmptyOrStartsWith(tempModel, model);
                            boolean isReleaseMatch = isEmptyOrStartsWith(tempRelease, release);
                            boolean isPlatformMatch = isEmptyOrStartsWith(tempPlatform, platform);
                            boolean isCodecSolutionMatch = isEmptyOrStartsWith(tempCodecSolution, codecSolution);
                            if (isModelMatch && isReleaseMatch
                                    && isPlatformMatch && isCodecSolutionMatch) {
                                forceSoftwareDecoder = true;
                            }
                            tempModel = null;
                            tempRelease = null;
                            tempPlatform = null;
                            tempCodecSolution = null;
                        }
                }
                // Stops at the first matching item; later items are not read.
                if (isSoftwareDecoderForced()) {
                    break;
                }
                eventType = parser.next();
            } while (eventType != XmlPullParser.END_DOCUMENT);
            } finally {
                inputStream.close();
            }

            // The resource flag is consulted only when no item matched, so it can force software
            // but can never undo a device.xml match.
            if (!isSoftwareDecoderForced()) {
                forceSoftwareDecoder = mContext.getResources().getBoolean(R.bool.force_software_decoder);
            }

            String defaultValue = getDecoderTypeValue(isSoftwareDecoderForced());
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            String decoderType = appPrefs.getString(KEY_DECODER_TYPE, defaultValue);
            // Runs after decoderType has been read, so the value read above falls back to
            // defaultValue rather than to a default from that preferences file.
            PreferenceManager.setDefaultValues(mContext, R.xml.preferences, false);
            // When software is forced this call changes nothing, and isSoftwareDecoderEnabled
            // reports true anyway.
            setSoftwareDecoderEnabled(DECODER_TYPE_SOFTWARE.equals(decoderType), true);
            deleteVerimatrixCacheOnUpdate(appPrefs);

            return null;
        }
    };

    /**
     * Uses the current account's password when the users manager has one for the session's
     * account, and the entered password otherwise.
     */
    private Callable<Promise<Void>> initRemoteScheduler(final LoginData data) {
        return new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() throws Exception {
                String accountId = mSessionManager.getAccountId();
                String password = data.password;

                UserAccountObject currUserAccount = mUsers.getCurrentAccount(accountId);
                if (currUserAccount != null) {
                    password = currUserAccount.getPassword();
                }
                JSONObject rsObject;
                try {
                    // The scheduler data is copied through its string form, so adding accountId
                    // and, later, the password changes only the copy.
                    rsObject = new JSONObject(mSessionManager.getRemoteSchedulerData().toString());
                    rsObject.put("accountId", accountId);
                    initRemoteScheduler(rsObject, accountId, password);
                } catch (RemoteScheduler.RemoteSchedulerCommException e) {
                    // The failure code is kept for getRsLoginFailedCode and the exception is
                    // rethrown, so this setup step fails.
                    rsLoginFailedCode = e.getCode();
                    throw e;
                }
                return null;
            }
        };
    }

    /**
     * Throws IOException when no UUID can be obtained. Otherwise it fills in the CAS id from the
     * provider, the device name from data and the IP address from StbManager.
     */
    private DeviceFollowData getFollowData(LoginData data) throws IOException {
        DeviceFollowData dfd = new DeviceFollowData(mContext, mDeviceType);
        if (dfd.getUuid() == null) {
            throw new IOException("no uuid can be set, wifi possibly off?");
        }

        dfd.setCasId(mCasIdProvider.getCasId(mContext, dfd));
        dfd.setDeviceName(data.device);
        dfd.setIpAddress(StbManager.getIpAddress(mContext));

        return dfd;
    }

    /**
     * Clears search, scheduler and recordings before creating them again. If creating the
     * scheduler or setting up recordings throws, the finally still creates a search manager with
     * whatever scheduler was set, null if instantiation failed, before the exception propagates.
     */
    public void initRemoteScheduler(final JSONObject remoteSchedulerData,
                               String accountId, String password) throws JSONException,
            RemoteScheduler.RemoteSchedulerCommException, InstantiationException {
        remoteSchedulerData.put("password", password);
        ItvLog.d(TAG, "trying to auto-login in RS");
        mSearchManager = null;
        mRemoteScheduler = null;
        mRecordings = null;
        try {
            mRemoteScheduler = RemoteScheduler.instantiate(mContext, mCertificateResource, remoteSchedulerData, accountId);
            mRecordings = new RecordingsDataManager(mSessionManager, mEdge, mEpg, mRemoteScheduler);
            mRecordings.resume();
        } finally {
            mSearchManager = new SearchDataManager(mEdge, mEpg, mRemoteScheduler);
        }
        ItvLog.d(TAG, "auto-login in RS succeeded");
    }

    public int getRsLoginFailedCode() {
        return rsLoginFailedCode;
    }

    public boolean isHlsFilterEnabled() {
        return mHlsFilterEnabled;
    }

    @NonNull
    public List<EpgDataManager.ChannelFilter> getFilters() {
        return filters;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Reports software when it was chosen or is forced.
     */
    public boolean isSoftwareDecoderEnabled() {
        return isSoftwareDecoderEnabled || isSoftwareDecoderForced();
    }

    /**
     * Ignored entirely while software is forced. Otherwise it sets the flag and, when saveToPrefs
     * is true, stores the matching decoder type string under KEY_DECODER_TYPE.
     */
    public void setSoftwareDecoderEnabled(boolean enabled, boolean saveToPrefs) {
        if (isSoftwareDecoderForced()) {
            return;
        }

        isSoftwareDecoderEnabled = enabled;
        String decoderTypeValue = getDecoderTypeValue(enabled);
        ItvLog.d(TAG, "Switch app to: " + decoderTypeValue);

        if (saveToPrefs) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString(KEY_DECODER_TYPE, decoderTypeValue)
                    .apply();
        }
    }

    private boolean isSoftwareDecoderForced() {
        return forceSoftwareDecoder;
    }

    /**
     * The setting is offered only when software is not forced and the
     * enable_decoder_preference_setting resource is true.
     */
    public boolean isDecoderPreferenceEnabled() {
        return !isSoftwareDecoderForced() &&
                mContext.getResources().getBoolean(R.bool.enable_decoder_preference_setting);
    }

    /**
     * Passes the forced flag: when software is forced the setter ignores the call, otherwise it
     * selects and saves hardware.
     */
    public void restoreDefaultMediaDecoder() {
        setSoftwareDecoderEnabled(isSoftwareDecoderForced(), true);
    }

    /**
     * With no parental manager, before base setup or after shutdown, every unit counts as
     * restricted.
     */
    public boolean isRestricted(ParentallyRestrictedUnit programme) {
        return mParental == null || !mParental.getPermissions(programme).isAllowed();
    }

    /**
     * Maps the flag to the string stored under KEY_DECODER_TYPE.
     */
    private String getDecoderTypeValue(boolean isSoft) {
        return isSoft ? DECODER_TYPE_SOFTWARE : DECODER_TYPE_HARDWARE;
    }
}
