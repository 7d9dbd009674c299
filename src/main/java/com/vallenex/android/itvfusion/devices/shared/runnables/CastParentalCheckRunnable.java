/*
 * Decides on a worker thread whether cast content needs a PIN and how long the cast session may
 * last, then hands that result to a CastManagerDataListener on the UI thread. The constructor
 * captures the activity, source type, media URI, listener and cast session. run() looks the
 * content up through AbsDataManager for backoffice sources and through the recordings manager
 * otherwise, checks the session-wide parental lock, and builds an (end time, restricted) pair. Any
 * exception along the way produces a fallback result, so the listener is answered on both paths
 * unless the activity is finishing.
 */
package com.vallenex.android.itvfusion.devices.shared.runnables;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.google.android.gms.cast.framework.CastSession;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerDataListener;
import com.vallenex.android.itvfusion.devices.shared.utils.RecordingsUtils;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Performs the parental restriction check for cast content on a separate thread
 * and delivers the result to the listener on the UI thread.
 */
public class CastParentalCheckRunnable implements Runnable {

    private static final String TAG = CastParentalCheckRunnable.class.getSimpleName();

    private final AppCompatActivity mContext;
    private final ExternalSourceType externalSourceType;
    private final CastManagerDataListener mListener;
    private final String mMediaUri;
    private CastSession castSession;

    public CastParentalCheckRunnable(AppCompatActivity context, ExternalSourceType type, String uri, CastManagerDataListener listener, CastSession session) {
        mContext = context;
        externalSourceType = type;
        mListener = listener;
        mMediaUri = uri;
        castSession = session;
    }

    @Override
    public void run() {
        try {

            ItvSession session = ItvSession.getInstance();
            EpgDataManager epg = session.getEpg();

            CastManager.getInstance();

            RecordingsDataManager recordings = session.getRecordings();

            // Captured once, before the lookups, so the session end time is measured from when the
            // check started.
            long currentTime = new Date().getTime();
            CommonInfo content;
            if (externalSourceType == ExternalSourceType.BACKOFFICE) {
                content = AbsDataManager.get(mMediaUri);
            } else {
                // Without a recordings manager the failure below answers the listener.
                if (recordings == null) throw new IllegalStateException("No recordings manager");

                // these are recordings
                content = recordings.get(RecordingsUtils.getDummyCommonObject(mMediaUri,
                        externalSourceType.name()));
            }

            boolean parentalLocked = session.getParental().isLocked();

            // The resource holds hours and is converted to milliseconds. For example, 2 gives
            // 7,200,000 ms, which is added to currentTime below.
            long limitTime = TimeUnit.HOURS.toMillis(mContext.getResources()
                    .getInteger(R.integer.cast_session_timeout_when_restricted_hours));

            long castSessEndTime = currentTime + limitTime;

            // This is the answer while parental control is unlocked, or for object types not
            // handled below: not restricted, with the computed end time.
            Pair<Long, Boolean> finalPair = new Pair<>(castSessEndTime, false);

            // content is only dereferenced inside this branch. A null lookup result therefore only
            // fails when parental control is locked, and the catch block then reports it as
            // restricted.
            if (parentalLocked) {

                ItvObjectType objectType = content.getType();

                if (objectType == ItvObjectType.TV_CHANNEL) {
                    // live assets
                    if (content.getAdult() == 1) {
                        // Adult channels are always restricted, with the full session limit as the
                        // end time.
                        finalPair = new Pair<>(castSessEndTime, true);
                    } else if (epg != null) {
                        // Non-adult channels take both the end time and the restriction flag from
                        // the EPG, which is given the limit in milliseconds. Without an EPG, the
                        // default pair stays.
                        finalPair = epg.getParentalRestrictedUntil(limitTime, (TvChannel) content);
                    }
                } else if (objectType == ItvObjectType.ASSET || objectType == ItvObjectType.RECORDING) {
                    // media and recordings (if recorded channels) to be checked for restriction (parental lock)
                    boolean isPinNeeded = content.isRestricted();
                    // Assets and recordings get -1 as the end time, and their own restriction flag
                    // decides whether a PIN is needed.
                    finalPair = new Pair<>(-1L, isPinNeeded);
                }
            }

            // The anonymous Runnable can only capture a final variable, and finalPair is
            // reassigned above.
            final Pair<Long, Boolean> finalPair2 = finalPair;
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mContext.isFinishing()) {
                        // The pair is unpacked in swapped order: the restriction flag first, then
                        // the end time.
                        mListener.receivedData(finalPair2.second, finalPair2.first, session.getSessionData().getDeviceId(), castSession);
                    }
                }
            });

        } catch (Exception e) {
            // Any failure is logged and the listener receives a result with no end time: restricted
            // unless parental control is known to be unlocked.
            ItvLog.e(TAG, e.toString());
            ParentalControlManager parental = ItvSession.getInstance().getParental();
            // A missing ParentalControlManager is treated as locked, so a failure never reports
            // unrestricted content unless the lock is known to be off.
            final boolean restricted = parental == null || parental.isLocked();
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mContext.isFinishing()) {
                        mListener.receivedData(restricted, -1L, ItvSession.getInstance().getSessionData().getDeviceId(), castSession);
                    }
                }
            });
        }

    }

}
