package com.vallenex.android.interfaces;

import java.util.ArrayList;

/**
 * Helper interface for UI scenarios where recording objects play the role of
 * tree item, maintaining the hierarchical relationship between tasks and recs
 * Do not use this in SDK 
 */
public interface UIRecItem extends TvRecording {
	/**
	 * Children build the task and recording tree that getRecChildren() and hasChildren() expose.
	 */
	void addChild(UIRecItem child);

	ArrayList<UIRecItem> getRecChildren();

	boolean hasChildren();

	boolean isMasterFor(TvRecording child);

	boolean isCurrentTask();

	boolean isMasterTask();

	boolean isForcedToSingle();

	@Override
	boolean isRestricted();
}
