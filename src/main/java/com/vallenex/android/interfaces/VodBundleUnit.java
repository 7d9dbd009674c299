package com.vallenex.android.interfaces;

import android.os.Parcelable;

import java.util.List;

/**
 * This Interface represents all VodBundle object properties. Both are filled after parsing, from
 * the bundle's children and its first playable child.
 */
public interface VodBundleUnit extends Parcelable {

    List<CommonInfo> getContents();

    void setContents(List<CommonInfo> contents);

    Playable getPlayable();

    void setPlayable(Playable playable);

}
