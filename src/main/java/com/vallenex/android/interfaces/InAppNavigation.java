package com.vallenex.android.interfaces;

/**
 * Marks an activity of the app's own navigation. When one pauses, the next MinervaActivity to
 * resume is told it is resuming from such an activity.
 */
public interface InAppNavigation {

}
