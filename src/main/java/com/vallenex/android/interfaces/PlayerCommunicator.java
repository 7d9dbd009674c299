package com.vallenex.android.interfaces;

import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.multiscreen.ItvScreenDevice;

/**
 * Callback interface for multiscreen content exchange.
 * It allow to interact and get content for play on local device
 */
public interface PlayerCommunicator {

    /**
     * Called when new remote content available
     *
     * @param device - device that provide remote content
     * @param lastViewNumber - last watched channel
     * @param serviceName  -  last played service
     * @param playableUnitId - last played content playable id
     */
    void availableContent(ItvScreenDevice device, int lastViewNumber, String serviceName, String playableUnitId);

    /**
     * Called when local device need to play new content
     *
     * @param onScreenDevice - device that provide remote content
     * @param lastViewingChannelId - last watched channel
     * @param serviceName  -  last played service
     * @param playPosition -  position to start from
     * @param playableUnitId - last played content playable id
     * @return true - if content receiver initiate playback, false - any other error
     */
    boolean pushContent(ItvScreenDevice onScreenDevice, int lastViewingChannelId, String serviceName, int playPosition, String playableUnitId);

    /**
     * Called when last played content stopped
     *
     * @param lastViewNumber - last watched channel
     */
    void stopPlayback(int lastViewNumber);

    /**
     * Called when remote device need to get currently played content
     *
     * @return - the currently played content
     */
    Playable pullContent();

    /**
     * Called when remote device send notification to login device
     *
     * @param onScreenDevice - Notification sender device
     * @param notificationType - Notification type
     * @param status - play status
     */
    void onNotificationReceived(ItvScreenDevice onScreenDevice, int notificationType, PlayStatus status);

}
