/*
 * Holds per-session data from the back office and answers feature questions for the app. Login is
 * delegated to the `ItvEdgeManager` built in the constructor. `onFollowCompleted` then wraps the
 * follow-up response in a `FollowUpData`, and most getters read it directly, so they need that
 * call to have happened first. Feature checks combine the static `ServicePackage` set with
 * follow-up flags, the Google Play services flag and the `castEnabled` preference. `setFeatures`
 * and `setReverseEpgDays` only take effect at the next `onFollowCompleted`.
 */
package com.vallenex.android.backoffice.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.UserAccountObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Singleton;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class SessionDataManager implements Singleton {

    /**
     * Default ports for plain and secure connections.
     */
    public static final int DEFAULT_HTTP_PORT  = 7780;
    public static final int DEFAULT_HTTPS_PORT = 4446;
    /**
     * Preference key read by `isCastEnabled`; an absent value counts as enabled.
     */
    public static final String CAST_ENABLED = "castEnabled";
    // CHECKSTYLE:OFF
    public static final int BINGE_NO_LIMIT = -1;
    // CHECKSTYLE:ON

    private static final int BINGE_DISABLED = 0;

    private static final String TAG = SessionDataManager.class.getSimpleName();
    private final ItvSession session;
    private final ItvEdgeManager  mDeviceManager;
    private FollowUpData          followUp;
    private List<ItvRootObject>   rootList;
    private ServicePackage.Feature[] hardcodedFeatures = null;
    private int reverseEpgDays = -1;
    private boolean hasStreamManagement = false;
    private final Context context;
    private DetailedInfoProvider mInfoProvider;
    private Locale currentLocale = null;
    private Promise<String> mVuidPromise;
    private Promise<String> tokenPromise;
    private boolean hasGooglePlayServices = true;
    private final SharedPreferences appSharedPrefs;

    /**
     * Preferences come from the application context; the edge manager receives this object
     * together with the session's bus and database helper.
     */
    public SessionDataManager(Context context, String edgeUrl, String edgeKey, boolean secure, ItvSession session) {
        this.context = context;
        this.session = session;
        Context appContext = context.getApplicationContext();
        appSharedPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        mDeviceManager = new ItvEdgeManager(edgeUrl, edgeKey, secure, session.getBus(), this, session.getDbHelper());
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    @Override
    public void cleanup() {

    }

    public ItvEdgeManager getEdgeManager() {
        return mDeviceManager;
    }

    public void login(String user, String pwd, UsernameType loginType, DeviceFollowData followData, boolean keepSession) throws IOException, EdgeCommException {
        mDeviceManager.doLogin(user, pwd, loginType, followData, keepSession);
    }

    /**
     * Rebuilds the follow-up data and resets the root list, discarding roots registered before. A
     * non-negative override from `setReverseEpgDays` replaces the follow-up value. Stream
     * management is recomputed only when tracking data exists; otherwise the earlier value is
     * kept.
     */
    public void onFollowCompleted(JSONObject followResult) {
        followUp = new FollowUpData(followResult, hardcodedFeatures);
        if (reverseEpgDays >= 0) {
            followUp.setReverseEpgDays(reverseEpgDays);
        }
        rootList = new ArrayList<>();
        if (hasDeviceTracking()) {
            hasStreamManagement = followUp.trackingData.optInt("maxStreams", 0) > 0;
        }
    }

    /**
     * Duplicate registrations are ignored. `onFollowCompleted` must have created the list first.
     */
    public void onDataManagerInstantiated(ItvRootObject root) {
        if (!rootList.contains(root)) {
            rootList.add(root);
        }
    }

    /**
     * Returns the first registered root of the type, or null when none matches.
     */
    public ItvRootObject getRootObject(ItvObjectType type) {
        for (ItvRootObject root : rootList) {
            if (root.getType() == type) {
                return root;
            }
        }
        return null;
    }

    public boolean isInitialized() {
        return followUp != null;
    }

    /**
     * With a service package, both the REMOTE_SCHEDULER feature and the follow-up flag are
     * required; without one, the follow-up flag alone decides.
     */
    public boolean hasRS() {
        if (ServicePackage.isInstantiated()) {
            try {
                return ServicePackage.getInstance().has(ServicePackage.Feature.REMOTE_SCHEDULER)
                        && followUp.hasRS;
            } catch (InstantiationException e) {
                // do nothing
            }
        }
        return followUp.hasRS;
    }

    public boolean hasAnalytics() {
        return followUp.analyticsSystem != null;
    }

    public boolean hasPromo() {
        return followUp.promoContent != null;
    }

    public boolean hasMSCS() {
        return followUp.hasMSCS;
    }

    /**
     * True when there is no package. With a package it is false unless MSE is present; with MSE it
     * is false only when CAST, Play services and the cast preference are all on. For example,
     * MSE+CAST with Play services and `castEnabled` true gives false, while `hasCastIntegration`
     * gives true.
     */
    public boolean hasMultiScreen() {
        if (ServicePackage.isInstantiated()) {
            try {
                if (ServicePackage.getInstance().has(ServicePackage.Feature.MSE)) {
                    if (!ServicePackage.getInstance().has(ServicePackage.Feature.CAST) || !this.hasGooglePlayServices) {
                        return true;
                    }
                    if (!isCastEnabled()) {
                        return true;
                    }
                }
                return false;
            } catch (InstantiationException e) {

            }
        }
        return true;
    }

    /**
     * The promise is created once: from the follow-up VUID when non-empty, otherwise from a
     * network call to the edge manager. Amnesia is applied on every call, including to an already
     * cached promise.
     */
    public Promise<String> getVuid(final String deviceId) {
        if (mVuidPromise == null) {
            if(!TextUtils.isEmpty(followUp.vuid)) {
                mVuidPromise = Promise.forValue(followUp.vuid);
            } else {
                mVuidPromise = session.getBus().network.makePromise(new Callable<Promise<String>>() {
                    @Override
                    public Promise<String> call() throws Exception {
                        return Promise.forValue(getEdgeManager().getDeviceVuId(deviceId));
                    }
                });
            }
        }
        mVuidPromise.forgetResult(Promise.Amnesia.FAILURES_ONLY);
        return mVuidPromise;
    }

    /**
     * Created on first request and cached for the life of this object.
     */
    public Promise<String> getToken() {
        if(tokenPromise == null) {
            tokenPromise = getEdgeManager().generateMscsTokenPromise();
        }
        return tokenPromise;
    }

    @Nullable
    public String[] getPreferredAudio() {
        return followUp.preferredAudio;
    }

    @Nullable
    public String[] getPreferredSubtitles() {
        return followUp.preferredSubtitles;
    }

    public boolean hasDeviceTracking() {
        return followUp.trackingData != null;
    }

    public String getVuid() {
        return followUp.vuid;
    }

    public boolean hasStreamManagement() {
        return hasStreamManagement;
    }

    /**
     * Value read straight from the follow-up data; this class applies no range check.
     */
    public int getQuotaWarningPercent() {
        return followUp.quotaWarningPercent;
    }

    /**
     * False when there is no service package, even if recommendation data arrived in the
     * follow-up.
     */
    public boolean hasRecommendations() {
        try {
            return followUp.recommendationsData != null && ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.RECOMMENDATIONS);
        } catch (InstantiationException e) {
            return false;
        }
    }

    /**
     * Without a service package every live-TV request is allowed; with one it depends on EPG.
     */
    public boolean hasLiveTv() {
        if (ServicePackage.isInstantiated()) {
            try {
                return ServicePackage.getInstance().has(ServicePackage.Feature.EPG);
            } catch (InstantiationException e) {
                // do nothing
            }
        } else {
            // assume all yes
            return true;
        }
        return false;
    }

    /**
     * Without a package the follow-up flag alone decides; with one, VOD must also be in the
     * package.
     */
    public boolean hasVod() {
        if (ServicePackage.isInstantiated()) {
            try {
                return (ServicePackage.getInstance().has(ServicePackage.Feature.VOD) && followUp.hasVod);
            } catch (InstantiationException e) {
                // do nothing
            }
        } else {
            return followUp.hasVod;
        }
        return false;
    }

    /**
     * Unlike live TV, a missing package means no app library.
     */
    public boolean hasAppLibrary() {
        if(ServicePackage.isInstantiated()) {
            try {
                return ServicePackage.getInstance().has(ServicePackage.Feature.APP_LIBRARY);
            } catch (InstantiationException e) {
                // do nothing
            }
        }
        return false;
    }

    public boolean isDefaultParentalControl() {
        return followUp.parentalControlDefault;
    }

    public boolean hasPlayback() {
        try {
            return ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.PLAYBACK);
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        return false;
    }

    public boolean hasAnyFeature() {
        return hasVod()
                || hasLiveTv()
                || hasRS();
    }

    public String getMasterPin() {
        return followUp.pin;
    }

    public String getMacAddress() {
        return followUp.macAddress;
    }

    /**
     * Both limits must be non-zero and the edge API level at least 4. Episodes -1 and time 3600
     * enable binge play on API 4, while episodes 0 disables it regardless of the time limit.
     */
    public boolean isBingeEnabled() {
        return followUp.limitAutoplayEpisodesCount != BINGE_DISABLED && followUp.limitAutoplayTimeSeconds != BINGE_DISABLED && ItvEdgeManager.getApiLevel()>= 4;
    }

    public int getBingeAutoplayEpisodesCount() {
        return followUp.limitAutoplayEpisodesCount;
    }

    public long getBingeAutoplayTimeLimitSeconds() {
        return followUp.limitAutoplayTimeSeconds;
    }

    /**
     * Calls `getInstance` without checking `isInstantiated`, so a missing package is reported
     * through the caught exception and yields false. It also requires a positive day count.
     */
    public final boolean hasReverseEpg() {
        try {
            return ServicePackage.getInstance().has(ServicePackage.Feature.REVERSE_EPG) && followUp.reverseEpgDays > 0;
        } catch (InstantiationException ignore) {
        }
        return false;
    }

    public boolean hasRestartTv() {
        try {
            return  ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.RESTART_TV);
        } catch (InstantiationException ignore) {
        }
        return false;
    }

    public boolean hasCatchupTV() {
        try {
            return ServicePackage.isInstantiated() && ServicePackage.getInstance().has(ServicePackage.Feature.CATCHUP_TV);
        } catch (InstantiationException ignore) {
        }
        return false;
    }

    /**
     * Play services must be available, and both CAST and MSE must be in the current package.
     */
    public boolean hasBothCastAndMse(){
        try {
            return ServicePackage.isInstantiated() && hasGooglePlayServices &&
                    ServicePackage.getInstance().has(ServicePackage.Feature.CAST) &&
                    ServicePackage.getInstance().has(ServicePackage.Feature.MSE);
        } catch (InstantiationException ignore) {
        }
        return false;
    }

    /**
     * With CAST and Play services present, cast is offered when MSE is absent or the user's cast
     * preference is on. This is the counterpart of `hasMultiScreen`, which yields true in the MSE
     * case only when the preference is off.
     */
    public boolean hasCastIntegration() {
        try {
            if (ServicePackage.isInstantiated() && hasGooglePlayServices
                    && ServicePackage.getInstance().has(ServicePackage.Feature.CAST)) {
                if (!ServicePackage.getInstance().has(ServicePackage.Feature.MSE) || isCastEnabled()) {
                    return true;
                }
            }
        } catch (InstantiationException ignore) {
        }
        return false;
    }

    public void setHasGooglePlayServices(boolean hasGooglePlayServices) {
        this.hasGooglePlayServices = hasGooglePlayServices;
    }

    private boolean isCastEnabled() {
        return appSharedPrefs.getBoolean(CAST_ENABLED, true);
    }

    /**
     * True only when a package exists and CAST was actually in its current set.
     */
    public boolean removeCastFeature(){
        try {
            return ServicePackage.isInstantiated() && ServicePackage.getInstance().remove(ServicePackage.Feature.CAST);
        } catch (InstantiationException ignore) {
        }
        return false;
    }

    public long getReverseEpgMillis() {
        return followUp.reverseEpgMillis;
    }

    /**
     * Returns 0 unless `hasReverseEpg` passes, so callers never see days for a feature the package
     * lacks.
     */
    public int getReverseEpgDays() {
        return hasReverseEpg() ? followUp.reverseEpgDays : 0;
    }

    public int getForwardEpgDays() {
        return followUp.forwardEpgDays;
    }

    public String getCurrency() {
        return followUp.currency;
    }

    public String getDeviceId() {
        return followUp.deviceId;
    }

    public String getCustomerId() {
        return followUp.customerId;
    }

    /**
     * The only getter here that tolerates a missing follow-up, returning null before
     * `onFollowCompleted`.
     */
    public String getAccountId(){
        return followUp != null ? followUp.accountId:null;
    }

    public void setCurrentAccount(UserAccountObject account) {
        followUp.currentAccount = account;
    }

    @Nullable
    public UserAccountObject getCurrentAccount() {
        return followUp.currentAccount;
    }

    public void setParentalUnlockString(String pin) { followUp.parentalUnlock = pin; }

    public String getParentalUnlockString() {
        return followUp.parentalUnlock;
    }

    public String getBrandingUri() {
        return followUp.brandingUri;
    }

    public String getResgionId(){
        return followUp.regionId;
    }
    public String getBrandingVersion() {
        return followUp.brandingVersion;
    }

    public void setMscsData(JSONObject data) {
        followUp.mscsData = data;
    }
    public JSONObject getMscsData() {
        return followUp.mscsData;
    }
    public JSONObject getParentalData() {
        return followUp.parentalData;
    }

    public String getServerVersion() {
        return followUp.serverVersion;
    }

    public enum UsernameType {
        ACCOUNT_ID("accountid"),
        CUSTOMER_ID("customerid"),
        CVA("cva"),
        RS_ID("rsid"),
        UNDEFINED("undefined"),
        ETI_TVID("etitvid"),
        SSO("sso");

        public final String value;

        UsernameType(String value) {
            this.value = value;
        }

        /**
         * Case-insensitive match, e.g. "RSID" gives RS_ID; an unknown value throws
         * `IllegalArgumentException` instead of returning UNDEFINED.
         */
        public static UsernameType getByValue(String value) {
            for (UsernameType item : UsernameType.values()) {
                if (item.value.equalsIgnoreCase(value)) {
                    return item;
                }
            }
            throw new IllegalArgumentException(value + " is not a valid login type");
        }

        /**
         * Converts values in order and stops with the first invalid one, so no partial array is
         * returned.
         */
        public static UsernameType[] getByValues(String ... values) {
            UsernameType[] ret = new UsernameType[values.length];
            for (int i = 0; i < values.length; i++) {
                ret[i] = getByValue(values[i]);
            }
            return ret;
        }
    }

    public String getPromoUri() {
        return followUp.promoUri;
    }

    public boolean isPinRequired() {
        return followUp.requiresPin;
    }

    public JSONObject getRemoteSchedulerData() {
        return followUp.remoteScheduler;
    }

    public JSONObject getRecommendationsData() {
        return followUp.recommendationsData;
    }

    public JSONObject getTrackingData() {
        return followUp.trackingData;
    }

    public JSONObject getAnalyticsData() {
        return followUp.analyticsSystem;
    }

    public String getClientCasId() {
        return followUp.clientCasId;
    }

    public DecimalFormat getCurrencyFormatter() {
        return followUp.currencyFormatter;
    }

    public boolean isCurrencyPrefixed() {
        return followUp.currencyPrefixed;
    }

    public boolean isVodPurchaseShared() {
        return followUp.sharedVod;
    }

    /**
     * False when no service package exists.
     */
    public boolean hasSoftRemote() {
        if (ServicePackage.isInstantiated()) {
            try {
                return ServicePackage.getInstance().has(ServicePackage.Feature.SOFT_REMOTE);
            } catch (InstantiationException e) {
                // do nothing
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Adds or removes through `ServicePackage`, so the SOFT_REMOTE dependency rule applies. It
     * returns false when there is no package, when the feature is already present on add, or
     * absent on remove.
     */
    public boolean requestFeature(ServicePackage.Feature feature, boolean add) {
        try {
            if (ServicePackage.isInstantiated()) {
                return add ? ServicePackage.getInstance().add(feature) : ServicePackage.getInstance().remove(feature);
            }
        } catch (InstantiationException e) {
        }

        return false;
    }

    /**
     * Stored only, then handed to `FollowUpData` at the next `onFollowCompleted`.
     */
    public void setFeatures(ServicePackage.Feature ... hardcodedFeatures) {
        this.hardcodedFeatures = hardcodedFeatures;
    }

    /**
     * A negative value, the default -1, leaves the follow-up's own reverse EPG days untouched.
     */
    public void setReverseEpgDays(int days) {
        reverseEpgDays = days;
    }

    /**
     * Returns a copy of the active set, or null when no package has been instantiated.
     */
    public ServicePackage.FeatureList getAllFeatures() {
        try {
            return ServicePackage.getInstance().getAssignedFeatures();
        } catch (InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }

        return null;
    }

    /**
     * The provider is rebuilt after a change of default locale, because `ensureLocale` drops the
     * cached one first.
     */
    public DetailedInfoProvider getInfoProvider() {
        ensureLocale();
        if (mInfoProvider == null) {
            mInfoProvider = new DetailedInfoProvider(context, this);
        }
        return mInfoProvider;
    }

    private void ensureLocale() {
        // Compares object identity, not equality. On the first call `currentLocale` is null, so it
        // is always set; afterwards any different default `Locale` object clears the cached
        // provider.
        if (currentLocale != Locale.getDefault()) {
            currentLocale = Locale.getDefault();
            mInfoProvider = null;
        }
    }

    public String getPaseoDataUrl() {
        return followUp.paseoDataUel;
    }
}
