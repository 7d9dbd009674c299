/*
 * Background task that loads the full video details for one asset and then adds extra data to the
 * result. First it gets the details from the default data manager of the asset's type. Unless the
 * task is cancelled, it then attaches the trailer playable to VOD assets. On edge API level 4 or
 * higher it also sets the bookmark position on recordings.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;

public class VideoDetailsTask extends ParallelTask<CommonInfo, Void, VideoDetails> {

    private static final String TAG = "VideoDetailsTask";

    private final ItvEdgeManager edgeManager;

    protected VideoDetailsTask(ItvEdgeManager edgeManager) {
        this.edgeManager = edgeManager;
    }

    @Override
    protected VideoDetails doInBackground(CommonInfo... params) {

        VideoDetails videoDetails = null;

        try {
            // Only the first parameter is used, and the result is cast to VideoDetails.
            videoDetails = (VideoDetails) params[0].getType().getDefaultDataManager().get(params[0]);

            // Cancellation is checked again before each extra edge call so that a cancelled task
            // stops early.
            if (!isCancelled())
                if (null != videoDetails && videoDetails.hasTrailer() && videoDetails instanceof VodAsset) {
                    ((VodAsset) videoDetails).setTrailerPlayable((Playable) AbsDataManager.get(videoDetails.getTrailer(), edgeManager));
                }

            if (!isCancelled() && ItvEdgeManager.getApiLevel() >= 4 && videoDetails instanceof TvRecording && videoDetails instanceof Playable) {
                ((Playable) videoDetails).setPosition(edgeManager.getRecordingsBookmark((TvRecording) videoDetails));
            }

        } catch (EdgeCommException | IOException e) {
            // Communication failures are only logged. The details loaded so far, or null, are
            // still returned.
            ItvLog.e(TAG, "Can't get video details of " + params[0], e);
        } catch (InstantiationException e) {
            // whatever was loaded so far is kept and returned
        }

        // Marks the task cancelled when nothing was loaded.
        if (null == videoDetails) cancel(true);

        return videoDetails;
    }
}
