package com.vallenex.android.analytics;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;

/**
 * Told of the user actions that analytics reports: playback, tabs, search, login and purchase.
 */
public interface AnalyticsEventListener {

    void onStartPlayback(PlayableCopy playable, CommonInfo program, int playModeId);

    /**
     * @param completed    whether playback ran to the end
     * @param playPosition the position playback stopped at
     */
    void onStopPlayback(PlayableCopy playable, CommonInfo program, int playModeId, boolean completed, int playPosition);

    void onTrickplay(Playable playable, CommonInfo program, int playModeId, int speed, int position);

    void onTabEnter(int fragmentType);

    void onTabExit(int fragmentType);

    void onSearch(int fragmentType, String query);

    void onLogin();

    void onLogout();

    void onVodPurchase(Playable playable);
}
