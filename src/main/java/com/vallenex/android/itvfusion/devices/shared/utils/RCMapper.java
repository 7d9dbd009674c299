/*
 * Translates the keys reported by the on-screen remote control into the app's remote key
 * constants. It builds the table once, in the constructor, from string resources. Each resource's
 * entry name picks the listener key and its string value names the remote key. Lookups after that
 * are plain map reads.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.content.Context;

import androidx.annotation.StringRes;

import com.vallenex.android.constants.ItvScreenRemoteKey;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.views.RemoteControlLayout;

import java.util.HashMap;
import java.util.Map;

public class RCMapper {

    @StringRes
    private final int[] remoteControlResMapper = new int[] {
            R.string.RED,
            R.string.GREEN,
            R.string.YELLOW,
            R.string.BLUE,
            R.string.CH_SWITCH,
            R.string.MUTE,
            R.string.REC,
            R.string.STOP,
            R.string.MENU,
            R.string.EPG,
            R.string.EXIT,
            R.string.KEYBOARD,

            R.string.DOUBLE_TAP,
            R.string.LONG_PRESS,

            R.string.DOWN,
            R.string.LEFT,
            R.string.RIGHT,
            R.string.UP,
            R.string.CENTER,

            R.string.PG_DOWN,
            R.string.PG_UP,
            R.string.VOLUME_DOWN,
            R.string.VOLUME_UP,
            R.string.SCROLL_DOWN,
            R.string.SCROLL_LEFT,
            R.string.SCROLL_RIGHT,
            R.string.SCROLL_UP,
            R.string.PINCH_IN,
            R.string.PINCH_OUT,

            R.string.KEY_DELETE,
            R.string.KEY_ENTER,

            R.string.KEY_NINE,
            R.string.KEY_EIGHT,
            R.string.KEY_SEVEN,
            R.string.KEY_SIX,
            R.string.KEY_FIVE,
            R.string.KEY_FOUR,
            R.string.KEY_THREE,
            R.string.KEY_TWO,
            R.string.KEY_ONE,
            R.string.KEY_ZERO
    };

    private final Map<RemoteControlLayout.RCListener.Keys, ItvScreenRemoteKey> remoteControllerKeysMap;

    private final Context mContext;

    public RCMapper(Context context) {
        // Keeps the application context, so the mapper never holds on to an activity.
        this.mContext = context.getApplicationContext();
        this.remoteControllerKeysMap = new HashMap<>();
        initMapper();
    }

    private void initMapper() {
        // A missing resource entry makes its key unmappable. An entry name that is not a Keys
        // constant makes Keys.valueOf throw, so the constructor fails.
        for (@StringRes int rcRes : remoteControlResMapper) {
            remoteControllerKeysMap.put(
                    getKeyFromRes(rcRes),
                    getRemoteKeyFromResource(rcRes));
        }
    }

    public ItvScreenRemoteKey getRemoteKey(RemoteControlLayout.RCListener.Keys keys) {
        // Returns null both for keys missing from the table and for keys whose resource value
        // names no remote key.
        return remoteControllerKeysMap.get(keys);
    }

    private ItvScreenRemoteKey getRemoteKeyFromResource(@StringRes int resource) {
        final String name = mContext.getString(resource);
        // The localized string must equal a constant name exactly. Otherwise the key maps to null
        // instead of throwing.
        return ItvScreenRemoteKey.containsKey(name) ? ItvScreenRemoteKey.valueOf(name) : null;
    }

    private RemoteControlLayout.RCListener.Keys getKeyFromRes(@StringRes int res) {
        return RemoteControlLayout.RCListener.Keys.valueOf(mContext.getResources().getResourceEntryName(res));
    }
}
