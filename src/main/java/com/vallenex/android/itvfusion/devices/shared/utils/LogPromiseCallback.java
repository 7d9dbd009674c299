/*
 * Promise callback that writes a debug log line when an image promise resolves or fails, tagging
 * each entry with its numeric id and text label. On arrival it also logs the object held by the
 * result's request builder.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

final class LogPromiseCallback extends Promise.AbstractCallback<ImagePromise.Result> {
    final int logPromiseTag;
    final String tag;

    LogPromiseCallback(int logPromiseTag, String tag) {
        this.logPromiseTag = logPromiseTag;
        this.tag = tag;
    }

    @Override
    protected void onArrival(ImagePromise.Result result) {
        ItvLog.d(MXDetailsInfoUtils.TAG, "logPromise " + logPromiseTag + " : onArrival " + tag + ", commonInfo : " + result.builder.getItvObject());
    }

    @Override
    protected void onError(Exception e) {
        ItvLog.d(MXDetailsInfoUtils.TAG, "logPromise " + logPromiseTag + ": onError " + tag);

    }
}
