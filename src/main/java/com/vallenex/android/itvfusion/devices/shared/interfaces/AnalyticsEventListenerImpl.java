/*
 * Turns playback, tab navigation, search, login and purchase callbacks into analytics events and
 * hands each one to the AnalyticsDataManager given at construction. Each playback callback picks
 * an Event and a numeric object type from the playable's type, and also from the external source
 * for recordings or the play mode for schedules. It then fills an EnumMap of parameters, builds
 * the JSON through AnalyticsEventFactory and sends it through addEvent. The mPlaybackStarted flag
 * links the playback calls: onStartPlayback sets it, onStopPlayback clears it, and stop and
 * trickplay report nothing while it is false. Parameter errors from the factory are logged as
 * warnings and not rethrown.
 */
package com.vallenex.android.itvfusion.devices.shared.interfaces;

import static com.vallenex.android.analytics.AnalyticsEventFactory.NULL;

import com.vallenex.android.analytics.AnalyticsDataManager;
import com.vallenex.android.analytics.AnalyticsEventFactory;
import com.vallenex.android.analytics.AnalyticsEventFactory.Event;
import com.vallenex.android.analytics.AnalyticsEventFactory.Param;
import com.vallenex.android.analytics.AnalyticsEventFactory.WrongParameterException;
import com.vallenex.android.analytics.AnalyticsEventListener;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer.PlayMode;
import com.vallenex.android.utils.ItvLog;

import java.util.EnumMap;

import org.json.JSONObject;

public final class AnalyticsEventListenerImpl implements AnalyticsEventListener {

    private final static String TAG = AnalyticsEventListenerImpl.class.getSimpleName();

    private final AnalyticsDataManager mAnalytics;

    /**
     * True after a start has gone through its reporting branch and until the next onStopPlayback
     * that passes its guard. It gates stop and trickplay reports and suppresses repeated TUNE_IN
     * events.
     */
    private boolean mPlaybackStarted = false;
    
    public AnalyticsEventListenerImpl(AnalyticsDataManager analyticsDataMgr) {
        mAnalytics = analyticsDataMgr;
    }


    @Override
    public void onStartPlayback(PlayableCopy playable, CommonInfo program, int playModeId) {
        final Event event;
        // The protocol type is fixed at 2 for every start event.
        final int objectTypeId, protocolTypeId = 2;
        final String objectId;
        final Object subObjectId;
        
        final EnumMap<Param, Object> optParams = new EnumMap<>(Param.class);
        
        switch (playable.getType()) {
        case ASSET:
            event = Event.START_PLAYING;
            objectTypeId = 7;
            objectId = playable.getAnalyticsObjectId();
            // Without a program, or when the program has no sub object id, the NULL constant from
            // AnalyticsEventFactory is stored instead of Java null.
            subObjectId = program != null && program.getAnalyticsSubObjectId() != null ? program.getAnalyticsSubObjectId() : NULL;
            break;
        case RECORDING:
            event = Event.START_PLAYING;
            // Network recordings report object type 8; recordings from any other source report 9.
            objectTypeId = playable.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING ? 8 : 9;
            objectId = playable.getAnalyticsObjectId();
            subObjectId = program != null && program.getAnalyticsSubObjectId() != null ? program.getAnalyticsSubObjectId() : NULL;
            break;
        case TV_CHANNEL:
            event = Event.TUNE_IN;
            objectTypeId = 1;
            objectId = playable.getAnalyticsObjectId();
            subObjectId = program != null && program.getAnalyticsSubObjectId() != null ? program.getAnalyticsSubObjectId() : NULL;
            break;
        case TV_SCHEDULE:
            event = Event.START_PLAYING;
            // playModeId is used as an index into PlayMode.values(), so it must be a valid ordinal
            // or an ArrayIndexOutOfBoundsException is thrown. Restart TV maps to 12 and every
            // other mode to 3.
            objectTypeId = PlayMode.values()[playModeId] == PlayMode.RESTART_TV ? 12 : 3;
            objectId = playable.getAnalyticsObjectId();
            subObjectId = program != null && program.getAnalyticsSubObjectId() != null ? program.getAnalyticsSubObjectId() : NULL;
            break;
        case TRAILER:
            event = Event.START_PLAYING;
            objectTypeId = 13;
            objectId = playable.getAnalyticsObjectId();
            // Trailers never carry a sub object id, even when a program is passed.
            subObjectId = NULL;
            break;
        default:
            // Any other playable type leaves event null, so nothing is sent and mPlaybackStarted
            // is left unchanged.
            event = null;
            objectTypeId = -1;
            objectId = null;
            subObjectId = NULL;
            break;
        }
        
        // START_PLAYING is always sent, but TUNE_IN is sent only while no playback is marked as
        // started. For example, after one channel tune-in has been reported, later channel tunes
        // are skipped until onStopPlayback clears the flag.
        if (event != null && (!mPlaybackStarted || event == Event.START_PLAYING)) {
            ItvLog.d(TAG, "adding " + event.name());
            try {
                optParams.put(Param.LOG_LEVEL_ID, 3);
                optParams.put(Param.OBJECT_TYPE_ID, objectTypeId);
                optParams.put(Param.OBJECT_ID, objectId);
                optParams.put(Param.SUB_OBJECT_ID, subObjectId);
                optParams.put(Param.PROTOCOL_TYPE_ID, protocolTypeId);
                if (event == Event.START_PLAYING) {
                    // Only start events carry DURATION, which is the playable's current position
                    // at the moment playback starts.
                    optParams.put(Param.DURATION, playable.getPosition());
                }
                addEvent(AnalyticsEventFactory.createEvent(event, optParams));
            } catch (WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }
            // The flag is set after the try block, so it is set even when createEvent threw and no
            // event was added.
            mPlaybackStarted = true;
        }
    }

    @Override
    public void onTabEnter(int fragmentType) {
        final Event event;       
        // fragmentType is used as an ordinal of ItvFragmentType. Only LIVE_TV and VOD produce an
        // event, and an out-of-range value throws.
        switch (ItvFragmentType.values()[fragmentType]) {
            case LIVE_TV:
                event = Event.ENTER_EPG;
                break;
            case VOD:
                event = Event.ENTER_WEB_VOD;
                break;
            default:
                event = null;
                break;
        }
        if (event != null) {
            ItvLog.d(TAG, "adding " + event.name());
            try {
                addEvent(AnalyticsEventFactory.createEvent(event));
            } catch (WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    @Override
    public void onTabExit(int fragmentType) {
        final Event event;       
        // Mirrors onTabEnter, with the matching exit events for the same two fragment types.
        switch (ItvFragmentType.values()[fragmentType]) {
            case LIVE_TV:
                event = Event.EXIT_EPG;
                break;
            case VOD:
                event = Event.EXIT_WEB_VOD;
                break;
            default:
                event = null;
                break;
        }
        if (event != null) {
            ItvLog.d(TAG, "adding " + event.name());
            try {
                addEvent(AnalyticsEventFactory.createEvent(event));
            } catch (WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    @Override
    public void onSearch(int fragmentType, String query) {
        final Event event;
        final EnumMap<Param, Object> optParams = new EnumMap<>(Param.class);   
        // Unlike the tab callbacks, the SEARCH fragment also reports, as a federated search.
        switch (ItvFragmentType.values()[fragmentType]) {
            case LIVE_TV:
                event = Event.SEARCH_EPG;
                break;
            case VOD:
                event = Event.SEARCH_VOD;
                break;
            case SEARCH:
                event = Event.SEARCH_FEDERATED;
                break;
            default:
                event = null;
                break;
        }
        if (event != null) {
            ItvLog.d(TAG, "adding " + event.name());
            try {
                optParams.put(Param.LOG_LEVEL_ID, 3);
                // The raw query text is sent as the event value.
                optParams.put(Param.EVENT_VLAUE, query);
                addEvent(AnalyticsEventFactory.createEvent(event, optParams));
            } catch (WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    @Override
    public void onStopPlayback(PlayableCopy playable, CommonInfo program, int playModeId, boolean completed, int playPosition) {
        // A stop without a reported start is dropped. In that case the flag stays false, because
        // the method returns before clearing it.
        if (playable == null || !mPlaybackStarted) {
            return;
        }
        final Event event;
        final int objectTypeId;
        final String objectId;
        final Object subObjectId, playerStatusId;
        Object duration;
        final EnumMap<Param, Object> optParams = new EnumMap<>(Param.class);
        
        // A completed playback reports the caller's playPosition; an interrupted one reports the
        // playable's own position. For example, with completed true and playPosition 3600,
        // DURATION is 3600 whatever getPosition returns.
        duration = completed ? Integer.valueOf(playPosition) : Integer.valueOf(playable.getPosition());
        
        switch (playable.getType()) {
        case ASSET:
            event = Event.STOP_PLAYING;
            objectTypeId = 7;
            objectId = playable.getAnalyticsObjectId();
            subObjectId = program != null && program.getAnalyticsSubObjectId() != null ? program.getAnalyticsSubObjectId() : NULL;
            // Player status is 1 for playback that ran to completion and 2 for playback stopped
            // early.
            playerStatusId = completed ? 1 : 2;
            break;
        case RECORDING:
            event = Event.STOP_PLAYING;
            objectTypeId = playable.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING ? 8 : 9;
            objectId = playable.getAnalyticsObjectId();
            subObjectId = program != null && program.getAnalyticsSubObjectId() != null ? program.getAnalyticsSubObjectId() : NULL;
            playerStatusId = completed ? 1 : 2;
            break;
        case TV_CHANNEL:
            event = Event.TUNE_OUT;
            objectTypeId = 1;
            objectId = playable.getAnalyticsObjectId();
            subObjectId = program != null && program.getAnalyticsSubObjectId() != null ? program.getAnalyticsSubObjectId() : NULL;
            // Channels have no player status, and the position chosen above is replaced by the
            // playable's playback duration.
            playerStatusId = NULL;
            duration = playable.getPlaybackDuration();
            break;
        case TV_SCHEDULE:
            event = Event.STOP_PLAYING;
            objectTypeId = PlayMode.values()[playModeId] == PlayMode.RESTART_TV ? 12 : 3;
            objectId = playable.getAnalyticsObjectId();
            subObjectId = program != null && program.getAnalyticsSubObjectId() != null ? program.getAnalyticsSubObjectId() : NULL;
            playerStatusId = completed ? 1 : 2;
            break;
        case TRAILER:
            event = Event.STOP_PLAYING;
            objectTypeId = 13;
            objectId = playable.getAnalyticsObjectId();
            subObjectId = NULL;
            playerStatusId = completed ? 1 : 2;
            break;
        default:
            event = null;
            objectTypeId = -1;
            objectId = null;
            subObjectId = NULL;
            playerStatusId = NULL;
            // Unknown types send nothing, but the flag is still cleared below.
            duration = NULL;
            break;
        }
        if (event != null) {
            ItvLog.d(TAG, "adding " + event.name());
            try {
                optParams.put(Param.LOG_LEVEL_ID, 3);
                optParams.put(Param.OBJECT_TYPE_ID, objectTypeId);
                optParams.put(Param.OBJECT_ID, objectId);
                optParams.put(Param.PROTOCOL_TYPE_ID, 2);
                optParams.put(Param.SUB_OBJECT_ID, subObjectId);
                optParams.put(Param.PLAYER_STATUS_ID, playerStatusId);
                optParams.put(Param.DURATION, duration);
                addEvent(AnalyticsEventFactory.createEvent(event, optParams));
            } catch (WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
        // Cleared for every type that gets past the guard, including the default case and failed
        // event creation.
        mPlaybackStarted = false;
    }

    @Override
    public void onTrickplay(Playable playable, CommonInfo program, int playModeId, int speed, int position) {
        // Trickplay needs a reported start but never changes mPlaybackStarted.
        if (playable == null || !mPlaybackStarted) {
            return;
        }
        final Event event;
        final int objectTypeId;
        final String objectId;
        final Object subObjectId;
        final EnumMap<Param, Object> optParams = new EnumMap<>(Param.class);
        switch (playable.getType()) {
        case ASSET:
            event = Event.ASSET_TRICKPLAY;
            objectTypeId = 7;
            objectId = playable.getAnalyticsObjectId();
            subObjectId = program != null && program.getAnalyticsSubObjectId() != null ? program.getAnalyticsSubObjectId() : NULL;
            // For assets, recordings, schedules and trailers, the caller's position is replaced by
            // the playable's current position. Channels keep the position argument.
            position = playable.getPosition();
            break;
        case RECORDING:
            event = Event.ASSET_TRICKPLAY;
            objectTypeId = playable.getExternalSourceType() == ExternalSourceType.NETWORK_RECORDING ? 8 : 9;
            objectId = playable.getAnalyticsObjectId();
            subObjectId = program != null && program.getAnalyticsSubObjectId() != null ? program.getAnalyticsSubObjectId() : NULL;
            position = playable.getPosition();
            break;
        case TV_CHANNEL:
            // Channels use the live trickplay event; every other handled type uses the asset
            // trickplay event.
            event = Event.LIVE_TRICKPLAY;
            objectTypeId = 1;
            objectId = playable.getAnalyticsObjectId();
            subObjectId = program != null && program.getAnalyticsSubObjectId() != null ? program.getAnalyticsSubObjectId() : NULL;
            break;
        case TV_SCHEDULE:
            event = Event.ASSET_TRICKPLAY;
            objectTypeId = PlayMode.values()[playModeId] == PlayMode.RESTART_TV ? 12 : 3;
            objectId = playable.getAnalyticsObjectId();
            subObjectId = program != null && program.getAnalyticsSubObjectId() != null ? program.getAnalyticsSubObjectId() : NULL;
            position = playable.getPosition();
            break;
        case TRAILER:
            event = Event.ASSET_TRICKPLAY;
            objectTypeId = 13;
            objectId = playable.getAnalyticsObjectId();
            subObjectId = NULL;
            position = playable.getPosition();
            break;
        default:
            event = null;
            objectTypeId = -1;
            objectId = null;
            subObjectId = NULL;
            break;
        }
        if (event != null) {
            ItvLog.d(TAG, "adding " + event.name());
            try {
                optParams.put(Param.LOG_LEVEL_ID, 3);
                optParams.put(Param.OBJECT_TYPE_ID, objectTypeId);
                optParams.put(Param.OBJECT_ID, objectId);
                optParams.put(Param.PROTOCOL_TYPE_ID, 2);
                optParams.put(Param.SUB_OBJECT_ID, subObjectId);
                // The position is sent under the DURATION key, and the speed is sent as the
                // trickplay type.
                optParams.put(Param.DURATION, position);
                optParams.put(Param.TRICKPLAY_TYPE, speed);
                addEvent(AnalyticsEventFactory.createEvent(event, optParams));
            } catch (WrongParameterException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    @Override
    public void onLogin() {
        try {
            ItvLog.d(TAG, "Adding analytics event LOGIN");
            // Login and logout events carry no optional parameters.
            addEvent(AnalyticsEventFactory.createEvent(Event.LOGIN));
        } catch (WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void onLogout() {
        try {
            ItvLog.d(TAG, "Adding analytics event LOGOUT");
            addEvent(AnalyticsEventFactory.createEvent(Event.LOG_OFF));
        } catch (WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void onVodPurchase(Playable playable) {
        if (playable == null) {
            return;
        }
        try {
            // The bundle check comes first, so an object that is both a VodBundle and a VodAsset
            // is reported as a bundle. Playables that are neither report nothing.
            if (playable instanceof VodBundle) {
                ItvLog.d(TAG, "Adding analytics event PURCHASE VOD BUNDLE");
                final EnumMap<Param, Object> optParams = new EnumMap<>(Param.class);
                optParams.put(Param.LOG_LEVEL_ID, 3);
                // Bundles use object type 14 and include the sub object id but no protocol type.
                optParams.put(Param.OBJECT_TYPE_ID, 14);
                optParams.put(Param.OBJECT_ID, playable.getAnalyticsObjectId());
                optParams.put(Param.SUB_OBJECT_ID, playable.getAnalyticsSubObjectId());
                // The cast assumes the playable implements Purchasable. A ClassCastException here
                // is not caught by the WrongParameterException handler.
                optParams.put(Param.EVENT_VLAUE, ((Purchasable) playable).getPrice());
                addEvent(AnalyticsEventFactory.createEvent(Event.PURCHASE_VOD_BUNDLE, optParams));
            } else if (playable instanceof VodAsset) {
                ItvLog.d(TAG, "Adding analytics event PURCHASE VOD ASSET");
                final EnumMap<Param, Object> optParams = new EnumMap<>(Param.class);
                optParams.put(Param.LOG_LEVEL_ID, 3);
                optParams.put(Param.OBJECT_TYPE_ID, 7);
                optParams.put(Param.OBJECT_ID, playable.getAnalyticsObjectId());
                // The protocol type is 2 when the asset is technically playable and 3 otherwise.
                optParams.put(Param.PROTOCOL_TYPE_ID, playable.isTechnicallyPlayable() ? 2 : 3);
                optParams.put(Param.EVENT_VLAUE, ((Purchasable) playable).getPrice());
                addEvent(AnalyticsEventFactory.createEvent(Event.PURCHASE_VOD, optParams));
            }
        } catch (WrongParameterException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Every event passes through here, so its full JSON is logged at debug level before it is
     * queued with the data manager.
     */
    private void addEvent(JSONObject event) {
        ItvLog.d(TAG, event.toString());
        mAnalytics.addEvent(event);
    }
    
}
