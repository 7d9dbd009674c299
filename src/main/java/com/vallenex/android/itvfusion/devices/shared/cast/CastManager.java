/*
 * Process-wide holder of Chromecast parental state: flags for restricted content and a restricted
 * device, the URI being cast, and a LOADING, LOCKED or UNLOCKED status. parentalStatusUpdated
 * reads the URI and type from incoming media custom data. For a new URI it broadcasts LOADING and
 * asks the registered message listener for the restriction, and the answer sets the device flag
 * and broadcasts LOCKED or UNLOCKED. onParentalStatusUpdated stores each status and hands it to
 * every registered parental consumer. setCastListener needs to be called before media updates
 * arrive, because parentalStatusUpdated reads that listener.
 */
package com.vallenex.android.itvfusion.devices.shared.cast;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.CastSession;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerDataListener;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerMessageListener;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerParentalUpdateListener;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public class CastManager {

    public static final String TAG = "CastManager";
    private static CastManager instance;
    public static final String EXTRA_MEDIA = "media";
    /**
     * Held weakly so this singleton does not keep the listener alive; get() returns null once it
     * has been collected, and callers check for that.
     */
    public WeakReference<CastManagerMessageListener> mListener;

    public enum CastParentalStatus {
        LOCKED,
        UNLOCKED,
        LOADING;
    }

    // Local media is parentally restricted
    private boolean isContentParentalRestricted = false;
    // Remote cast device is parentally restricted
    private boolean isDeviceParentalRestricted = false;
    // Whether the cast activity is shown
    private boolean showCastActivity = false;
    private String mUri;
    private ParentalCheckThread parentalCheckThread;
    /**
     * Copy-on-write set: duplicates are ignored, and consumers may add or remove themselves during
     * a broadcast without disturbing the iteration.
     */
    private Set<CastManagerParentalUpdateListener> parentalConsumersList = new CopyOnWriteArraySet<>();
    private CastParentalStatus castParentalStatus = CastParentalStatus.LOADING;

    private CastManager() {
    }

    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized CastManager getInstance() {
        if (instance == null) {
            instance = new CastManager();
        }
        return instance;
    }

    /**
     * The next getInstance call creates a fresh manager with default flags, LOADING status and no
     * consumers.
     */
    public void clearInstance() {
        instance = null;
    }

    public boolean isContentParentalRestricted() {
        return isContentParentalRestricted;
    }

    public void setContentParentalRestricted(boolean contentParentalRestricted) {
        this.isContentParentalRestricted = contentParentalRestricted;
    }

    public boolean isDeviceParentalRestricted() {
        return isDeviceParentalRestricted;
    }

    public void setDeviceParentalRestricted(boolean deviceParentalRestricted) {
        this.isDeviceParentalRestricted = deviceParentalRestricted;
    }

    public boolean isShowCastActivity() {
        return showCastActivity;
    }

    public void setShowCastActivity(boolean showCastActivity) {
        this.showCastActivity = showCastActivity;
    }

    public void setCastListener(@NonNull CastManagerMessageListener mListener) {
        this.mListener = new WeakReference<>(mListener);
    }

    public void removeParentalConsumers(CastManagerParentalUpdateListener listener) {
        parentalConsumersList.remove(listener);
    }

    public void addParentalConsumers(CastManagerParentalUpdateListener listener) {
        parentalConsumersList.add(listener);
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String mUri) {
        this.mUri = mUri;
    }

    public CastParentalStatus getCastParentalStatus() {
        return castParentalStatus;
    }

    public void setCastParentalStatus(CastParentalStatus castUnlocked) {
        this.castParentalStatus = castUnlocked;
    }

    public void parentalStatusUpdated(MediaInfo mediaInfo) {
        try {
            JSONObject data = mediaInfo.getCustomData();
            final String uri = data.getString("uri");
            String type = data.getString("type");
            // The URI is recorded before the answer arrives, so a repeat of the same URI while
            // waiting takes the else branch below, which rebroadcasts LOADING when the content is
            // restricted.
            if (!uri.equals(mUri)) {
                // Not the same movie
                onParentalStatusUpdated(CastParentalStatus.LOADING);
                mUri = uri;
                if (mListener.get() != null) {
                    mListener.get().onUpdateReceived(uri, type, new CastManagerDataListener() {
                        @Override
                        public void receivedData(boolean isRestricted, long timeUntilSessionStop, String deviceId, CastSession castsession) {
                            setDeviceParentalRestricted(isRestricted);
                            onParentalStatusUpdated(isRestricted ? CastParentalStatus.LOCKED
                                    : CastParentalStatus.UNLOCKED);
                        }
                    });
                }
            } else {
                // For the same URI, consumers get the current status again only while it is not
                // UNLOCKED and the local content is restricted. For example, LOCKED with
                // restricted content is resent, while an unrestricted item sends nothing.
                if (getCastParentalStatus() != CastParentalStatus.UNLOCKED && isContentParentalRestricted()) {
                    // The same and parental is not unlocked
                    onParentalStatusUpdated(getCastParentalStatus());
                }
            }
        } catch (Exception e) {
            // A missing uri or type key ends up here before any state changes.
            ItvLog.e(TAG, "Can't set parental", e);
        }
    }

    public void onParentalStatusUpdated(CastParentalStatus status) {
        ItvLog.d(TAG, "onParentalStatusUpdated - " + status);
        // Stored before notifying, so consumers that call getCastParentalStatus during the
        // callback see the new value.
        castParentalStatus = status;
        Iterator<CastManagerParentalUpdateListener> iterator = parentalConsumersList.iterator();
        while (iterator.hasNext()) {
            CastManagerParentalUpdateListener listener = iterator.next();
            listener.onParentalUpdate(status);
        }
    }

    public void createParentalCheckThread(String uri) {
        // Replaces the kept reference; a thread started earlier is not stopped here.
        parentalCheckThread = new ParentalCheckThread(uri);
        parentalCheckThread.start();
    }

    public void clearParentalCheckThread() {
        // Only drops the reference; a running thread keeps running.
        parentalCheckThread = null;
    }
}
