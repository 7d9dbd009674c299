/*
 * Implements every AnalyticsEventListener callback with an empty body, so every event passed to it
 * is dropped. A subclass can override just the callbacks it cares about and inherit no-ops for the
 * rest.
 */
package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;

/**
 * An {@link AnalyticsEventListener} that reports nothing.
 */
public class SimpleAnalyticsEventListener implements AnalyticsEventListener {

    @Override
    public void onStartPlayback(PlayableCopy playable, CommonInfo program, int playModeId) {
    }

    /**
     * The completion flag and stop position are ignored like all other arguments.
     */
    @Override
    public void onStopPlayback(PlayableCopy playable, CommonInfo program, int playModeId, boolean completed, int playPosition) {
    }

    @Override
    public void onTrickplay(Playable playable, CommonInfo program, int playModeId, int speed, int position) {
    }

    @Override
    public void onTabEnter(int fragmentType) {
    }

    @Override
    public void onTabExit(int fragmentType) {
    }

    @Override
    public void onSearch(int fragmentType, String query) {
    }

    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onVodPurchase(Playable playable) {
    }
}
