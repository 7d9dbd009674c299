package com.vallenex.android;

import androidx.annotation.Nullable;

import com.vallenex.android.interfaces.CommonInfo;

/**
 * Notify that the backoffice communicator's have data ready
 *
 * @see AbsDataManager
 */
public interface DataUpdateListener {
    void onDataManagerUpdate(AbsDataManager dm, @Nullable CommonInfo result, Exception e);
}
