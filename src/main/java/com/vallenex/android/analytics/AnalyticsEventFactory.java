/*
 * Builds analytics events as JSONObjects keyed by the numeric string keys of Param. Each event
 * gets its type id, a time in seconds shifted by a static server offset, and a fixed application
 * id. It then gets the values its Event constant declares, each checked against the Param's
 * expected Java type. The offset is set through setServerTime, which AnalyticsDataManager calls at
 * construction and on server time updates, and it lives in one static field shared by all callers.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.utils.ItvLog;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsEventFactory
{
    private static final String TAG = AnalyticsEventFactory.class.getSimpleName();
    
    /**
     * Sentinel to put in the params map for a declared parameter that should be left out. Only
     * this exact instance is matched; a missing or null value still fails.
     */
    public static final Object NULL = new Object();
    
    private static final String APPLICATION_ID = "1"; 

    /**
     * Seconds to add to the device clock; shared static state, written by setServerTime and read
     * by every createEvent.
     */
    private static long mServerTimeOffset = 0;
    
    public enum Param
    {

        /**
         * Each constant pairs a JSON key with the class a value must be an instance of.
         * Object.class accepts any non-null value, while Integer.class rejects a Long such as 5L.
         */
        EVENT_TYPE_ID("10", Integer.class),
        EVENT_TIME("11", Long.class),
        APPLICATION_ID("12", String.class),
        OBJECT_TYPE_ID("13", Integer.class),
        OBJECT_ID("14", String.class),
        PROTOCOL_TYPE_ID("15", Integer.class),
        SYSTEM_STATUS_ID("16", Integer.class),
        PLAYER_STATUS_ID("17", Integer.class),
        TRICKPLAY_TYPE("18", Integer.class),
        LOG_LEVEL_ID("19", Integer.class),
        LOG_VALUE("20", String.class),
        DURATION("21", Integer.class),
        SUB_OBJECT_ID("22", String.class),
        EVENT_VLAUE("16", Object.class);


        private final String mKey;
        private final Class<?> mType;

        private Param(String key, Class<?> clazz)
        {
            mKey = key;
            mType = clazz;
        }

        public String getKey()
        {
            return mKey;
        }

        /**
         * Constants are checked in declaration order and the first match wins, so "16", shared by
         * SYSTEM_STATUS_ID and EVENT_VLAUE, returns SYSTEM_STATUS_ID. An unknown key throws
         * IllegalArgumentException.
         */
        public static Param getByKey(String key)
        {
            for(Param p: values())
            {
                if(p.mKey.equals(key))
                {
                    return p;
                }
            }
            throw new IllegalArgumentException("Unknown Param key: "+key);
        }

    }

    /**
     * Each constant holds its numeric type id and the Param values createEvent requires for it, in
     * the order they are checked.
     */
    public enum Event
    {
        ENTER_EPG(1),
        EXIT_EPG(2),
        ENTER_WEB_VOD(3),
        EXIT_WEB_VOD(4),

        PURCHASE_VOD(41, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.EVENT_VLAUE),
        PURCHASE_VOD_BUNDLE(44, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.SUB_OBJECT_ID, Param.EVENT_VLAUE),

        START_PLAYING(31, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID, Param.DURATION),
        ASSET_TRICKPLAY(35, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.TRICKPLAY_TYPE, Param.SUB_OBJECT_ID, Param.DURATION),
        STOP_PLAYING(36, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.PLAYER_STATUS_ID, Param.SUB_OBJECT_ID, Param.DURATION),

        TUNE_IN(51, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.SUB_OBJECT_ID),
        TUNE_OUT(52, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.DURATION, Param.SUB_OBJECT_ID),
        LIVE_TRICKPLAY(53, Param.LOG_LEVEL_ID, Param.OBJECT_TYPE_ID, Param.OBJECT_ID, Param.PROTOCOL_TYPE_ID, Param.TRICKPLAY_TYPE, Param.DURATION, Param.SUB_OBJECT_ID),

        SEARCH_FEDERATED(81, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),
        SEARCH_VOD(82, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),
        SEARCH_EPG(84, Param.LOG_LEVEL_ID, Param.EVENT_VLAUE),

        LOGIN(101),
        LOG_OFF(102),

        BOOT(104, Param.LOG_LEVEL_ID, Param.LOG_VALUE, Param.SYSTEM_STATUS_ID);

        private final Param[] mParams;
        private final int mKey;

        /**
         * Events built this way have null mParams and carry only the three fields every event
         * gets.
         */
        private Event(int key)
        {
            mParams = null;
            mKey = key;
        }

        private Event(int key, Param... params)
        {
            mParams = params;
            mKey = key;
        }

        /**
         * Linear search over the constants; an id with no constant throws IllegalArgumentException
         * rather than returning null.
         */
        public static Event getByTypeID(int key)
        {
            for(Event e: values())
            {
                if(e.mKey == key)
                {
                    return e;
                }
            }
            throw new IllegalArgumentException("Unknown Event Type ID: "+key);
        }

    }

    private static StringBuilder sDebugEventBuilder = new StringBuilder();
    
    /**
     * Returns the value unchanged for any parameter.
     */
    private static Object toHumanValue(Param param, Object val)
    {
        return val;
    }
    
    /**
     * Returns an empty string for every event.
     */
    static String debugEvent(JSONObject event)
    {
        return "";
    }

    private static SimpleDateFormat sDateFormatter = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);

    /**
     * Example: server time 1000 with the device at 990 stores and returns 10. The value replaces
     * any earlier offset rather than adding to it.
     */
    public static long setServerTime(long serverTime){
        final long delta = serverTime - System.currentTimeMillis()/1000;
        mServerTimeOffset = delta;
        return delta;
    }

    public static JSONObject createEvent(Event event) throws WrongParameterException
    {
        return createEvent(event, null);
    }

    public static JSONObject createEvent(Event event, Map<Param, Object> params) throws WrongParameterException
    {
        // The two counts are only logged; a mismatch does not by itself fail the call.
        int expectedArgCount = (event.mParams != null ? event.mParams.length : 0);
        final int receivedArgCount = (params != null ? params.keySet().size(): 0);
        ItvLog.d(TAG, "expected " + expectedArgCount + " params, received " + receivedArgCount + " params");
        JSONObject in = new JSONObject();

        try
        {
            in.put(Param.EVENT_TYPE_ID.getKey(), event.mKey);

            long time;

            time = System.currentTimeMillis()/1000 + mServerTimeOffset;
            // TUNE_IN events are dated 30 seconds before now, since 30 * 1000 milliseconds
            // converts to 30 seconds.
            if(event.equals(Event.TUNE_IN)){
                //offset the EVENT_TIME of TUNE_IN events 30 sec into the past
                time -= TimeUnit.MILLISECONDS.toSeconds(30 * 1000);
            }
        
            in.put(Param.EVENT_TIME.getKey(), time);
            in.put(Param.APPLICATION_ID.getKey(), APPLICATION_ID);
        
            // Validation runs only when both sides exist: a null params map on an event with
            // declared parameters still returns an event with just the three base fields.
            if(event.mParams != null && params != null)
            {
                // Only the event's declared parameters are read from the map, and extra entries
                // are ignored. Example: SEARCH_VOD with LOG_LEVEL_ID 3 and EVENT_VLAUE "foo" gives
                // {"10":82,"11":time,"12":"1","19":3,"16":"foo"}.
                for(Param param: event.mParams)
                {
                    Object val = params.get(param);
                    if(val == null)
                    {
                        throw new WrongParameterException("Event "+event.name()+" is missing parameter "+param.name());
                    }
                    if(val == NULL)
                    {
                        ItvLog.d(TAG, "Event "+event.name()+" skips parameter "+param.name());
                    }
                    else
                    {
                        if(!param.mType.isInstance(val))
                        {
                            throw new WrongParameterException("Parameter "+param.name()+" expects "+param.mType.getSimpleName()+" value but received "+val.getClass().toString());
                        }

                        in.put(param.getKey(), val);
                    }
                }
            }
        } 
        catch (JSONException e)
        {
            // Any JSONException from the puts is rethrown wrapped, so callers handle one exception
            // type.
            throw new WrongParameterException(e);
        }
        return in;
    }
    
    
    /**
     * Extends Throwable rather than RuntimeException, so it is checked and callers must catch or
     * declare it. Its constructors are private, so only this factory creates it.
     */
    public static class WrongParameterException
        extends Throwable
    {

        private static final long serialVersionUID = 1L;

        private WrongParameterException(String message)
        {
            super(message);
        }

        private WrongParameterException(Throwable cause)
        {
            super(cause);
        }
    }
    
    
}
