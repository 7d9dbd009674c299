/*
 * Queues analytics events as JSON objects, checks the queue against a server-set limit, and drives
 * one AnalyticsManager session through start, pause, resume and stop. The session is built with
 * this object as a parameter. addEvent, flush and the timestamp rewrite posted by
 * onUpdateServerTime all lock on this instance. Event times come from AnalyticsEventFactory's
 * shared server offset: the constructor resets it, and onUpdateServerTime moves it and shifts
 * queued events by the returned amount.
 */
package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.ItvSession;
import com.vallenex.android.MultithreadedExecutor;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.throwables.CalledFromWrongThreadException;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsDataManager extends MultithreadedExecutor
{
    private static final String TAG = AnalyticsDataManager.class.getSimpleName();

    private AnalyticsManager mSession;
    private final DeviceFollowData.DeviceType mDeviceType;

    /**
     * -1 means no limit: addEvent never forces a send until setServerData sets maxEvents.
     */
    private int mMaxQueueSize = -1;


    private final Context mContext;
    private final int mCertificateRes;
    private final ArrayList<JSONObject> mEventQueue;

    public AnalyticsDataManager(Context context, int certificateRes, DeviceFollowData.DeviceType deviceType)
    {
        // Passing the device's own current seconds makes the shared offset 0 (or -1 if a second
        // boundary passes between the two clock reads), so new events start on device time.
        AnalyticsEventFactory.setServerTime(System.currentTimeMillis()/1000);
        mContext = context;
        mCertificateRes = certificateRes;
        mDeviceType = deviceType;
        mMaxQueueSize = -1;
        mEventQueue = new ArrayList<>();
    }

    @Override
    public void cleanup()
    {
    }

    public void startSession(JSONObject params, String gatewayId, String sessionId, String sessionKey)
    {
        try {
            // On either exception the assignment never happens, so any earlier session stays in
            // mSession.
            mSession = new AnalyticsManager(mContext, this, params, mCertificateRes, mDeviceType, gatewayId, sessionId, sessionKey);
        } catch (JSONException | InstantiationException e) {
            ItvLog.d(TAG, "Unable to start Analytics session!", e);
        }
    }

    public void stopSession()
    {
        if(mSession != null){
            try {
                mSession.stop();
            } catch (InstantiationException | CalledFromWrongThreadException e) {
                ItvLog.d(TAG, "Unable to stop Analytics session!", e);
            }
            // Cleared even when stop() failed, so later calls act as if no session exists.
            mSession = null;
        }
    }

    public void pause()
    {
        if(mSession != null)
        {
            try {
                // Queued events are sent before the static pause. If sendNow throws
                // InstantiationException, the pause is skipped and nothing is logged.
                mSession.sendNow();
                AnalyticsManager.pause();
            } catch (InstantiationException e) {
            }
        }
    }

    public void resume()
    {
        if(mSession != null)
        {
            try {
                mSession.resume();
            } catch (InstantiationException e) {
            }
        }
    }


    public int getApiLevel()
    {

        // 0 stands for no session.
        return (mSession != null) ? mSession.apiLevel : 0;
    }

    AnalyticsManager getSession()
    {
        return mSession;
    }

    public int size()
    {
        return mEventQueue.size();
    }

    /**
     * Synchronized so an addEvent cannot land between the copy and the clear. ArrayList.clone is
     * shallow, so the returned list holds the same JSONObject instances.
     */
    public synchronized ArrayList<JSONObject> flush()
    {
        //copy the array
        ArrayList<JSONObject> clone = (ArrayList<JSONObject>) mEventQueue.clone();
        //clear the old array
        mEventQueue.clear();

        ItvLog.d(TAG, "flushed queue size: "+clone.size()+" eventQueue cleared: "+(mEventQueue.size()==0));

        return clone;
    }

    public void addEvent(JSONObject event)
    {
        final boolean full;
        synchronized (this) {
            mEventQueue.add(event);
            // The limit is checked under the same lock as the add. With maxEvents 50, the 50th
            // event sets full, and each later event sets it again until the queue shrinks.
            full = mMaxQueueSize != -1 && mEventQueue.size() >= mMaxQueueSize;
        }

        // The send happens after leaving the synchronized block; with no session the events stay
        // queued and only a warning is logged.
        if(full)
        {
            ItvLog.i(TAG, "Events reached the maximum allowed number of " + mMaxQueueSize + ", forcing send to server");
            if(mSession != null)
            {
                mSession.sendNow();
            }
            else
            {
                ItvLog.w(TAG, "Analytics session is not started");
            }
        }
    }




    public long onUpdateServerTime(long serverTime)
    {
        ItvLog.d(TAG, "Updating server time to " + serverTime);
        // The returned value is the whole new offset in seconds from device time, not the change
        // from the previous offset.
        final long offsetDelta = AnalyticsEventFactory.setServerTime(serverTime);

        // The size check runs without the lock, and the rewrite is posted to the UI thread, so
        // only events still queued when it runs are shifted. Example: an offset of 12 turns an
        // EVENT_TIME of 1000 into 1012.
        if(mEventQueue.size() > 0 && offsetDelta != 0)
        {
            ItvLog.d(TAG, "changing timestamps of " + mEventQueue.size() + " events");
            ItvSession.getInstance().postOnUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (AnalyticsDataManager.this) {
                        for (JSONObject event : mEventQueue) {
                            try {
                                ItvLog.d(TAG, "Old event: " + event.toString());
                                // getLong throws JSONException for an event without EVENT_TIME;
                                // that event is logged and left as is, and the rest still shift.
                                final long newTime = event.getLong(AnalyticsEventFactory.Param.EVENT_TIME.getKey()) + offsetDelta;
                                event.put(AnalyticsEventFactory.Param.EVENT_TIME.getKey(), newTime);
                                ItvLog.d(TAG, "New event: " + event.toString());
                            } catch (JSONException e) {
                                ItvLog.d(TAG, e.toString());
                            }
                        }
                    }
                }
            });
        }

        return offsetDelta;
    }

    public void setServerData(org.json.JSONObject serializedData) throws JSONException
    {
        // getInt throws JSONException when maxEvents is absent, leaving the previous limit in
        // place.
        this.mMaxQueueSize = serializedData.getInt("maxEvents");
    }

}
