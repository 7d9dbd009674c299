/*
 * Immutable holder for a multi-screen playback command: playback info, a position, the device the
 * command came from and a nullable Integer command id. The four-argument constructor sets
 * notifyStopListener to true.
 */
package com.vallenex.android.multiscreen;

import com.vallenex.android.interfaces.CommonInfo;

public class MseBundle {
    public final CommonInfo playback;
    public final int position;
    public final ItvScreenDevice commandSource;
    public final Integer commandId;
    public final boolean notifyStopListener;
    public MseBundle(CommonInfo playback, int position, ItvScreenDevice commandSource, Integer commandId) {
        this(playback, position, commandSource, commandId, true);
    }
    public MseBundle(CommonInfo playback, int position, ItvScreenDevice commandSource, Integer commandId, boolean notifyStopListener) {
        this.playback = playback;
        this.position = position;
        this.commandSource = commandSource;
        this.commandId = commandId;
        this.notifyStopListener = notifyStopListener;
    }
}
