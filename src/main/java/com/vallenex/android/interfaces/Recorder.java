package com.vallenex.android.interfaces;

/**
 * This Interface represents all Recorder object properties
 */

public interface Recorder extends RecorderUnit {

}
