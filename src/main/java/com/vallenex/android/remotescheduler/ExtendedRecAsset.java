/*
 * Extends a recording asset with what a UI needs to group recordings: flags for a master entry,
 * the current entry, and an entry forced to show alone, plus the UIRecItem children listed under
 * it. Package-private setters fill these after construction. The flags and children are written to
 * a parcel after the superclass data and read back in the same order.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.UIRecItem;

import java.util.ArrayList;

public class ExtendedRecAsset extends RecAsset implements UIRecItem, Parcelable {

	private boolean masterTask;
    private boolean currentTask;
    private boolean forceSingle;
    private ArrayList<UIRecItem> mChildren;

	/**
	 * The flags start false and mChildren starts null, so setChildren must be called before
	 * addChild, hasChildren or getRecChildren use the list.
	 */
	ExtendedRecAsset(TvRecording record) {
		super(record);
	}

	/**
	 * Reads in exactly the order writeToParcel writes: superclass data, the three flag bytes, then
	 * the children list.
	 */
	private ExtendedRecAsset(Parcel in) {
		super(in);
		// Any nonzero byte reads as true; writeToParcel writes 1 or 0.
		this.masterTask = in.readByte() != 0;
		this.currentTask = in.readByte() != 0;
		this.forceSingle = in.readByte() != 0;
		this.mChildren = in.readArrayList(UIRecItem.class.getClassLoader());
	}

	public static final Parcelable.Creator<ExtendedRecAsset> CREATOR = new Parcelable.Creator<ExtendedRecAsset>() {

		@Override
		public ExtendedRecAsset createFromParcel(Parcel source) {
			return new ExtendedRecAsset(source);
		}

		@Override
		public ExtendedRecAsset[] newArray(int size) {
			return new ExtendedRecAsset[size];
		}
	};

	void setMasterTask(boolean masterTask) {
		this.masterTask = masterTask;
	}

	void setCurrentTask(boolean currentTask) {
		this.currentTask = currentTask;
	}

	void setForceSingle(boolean forceSingle) {
		this.forceSingle = forceSingle;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (this.masterTask ? 1 : 0));
		dest.writeByte((byte) (this.currentTask ? 1 : 0));
		dest.writeByte((byte) (this.forceSingle ? 1 : 0));
		dest.writeList(mChildren);
	}

	@Override
	public boolean isMasterTask() {
		return masterTask;
	}

	public boolean isCurrentTask() {
		return currentTask;
	}

	@Override
	public boolean isForcedToSingle() {
		return forceSingle;
	}

	@Override
	public void addChild(UIRecItem child) {
		this.mChildren.add(child);
	}

	/**
	 * Keeps the caller's list itself, not a copy, so addChild also changes the list the caller
	 * passed in.
	 */
	void setChildren(ArrayList<UIRecItem> children) {
		this.mChildren = children;
	}

	@Override
	public boolean hasChildren() {
		return this.mChildren.size() > 0;
	}

	@Override
	public ArrayList<UIRecItem> getRecChildren() {
		return this.mChildren;
	}

	/**
	 * Matches on title and channel: the title is compared with equals, so this item's title must
	 * not be null, and channel IDs are compared with ==. For example, the same title on channels 5
	 * and 7 gives false.
	 */
	@Override
	public boolean isMasterFor(TvRecording rec) {
		return super.getTitle().equals(rec.getTitle())
				&& super.getChannelId() == rec.getChannelId();
	}

    /**
     * Restriction is not stored on the item; the session decides it each time this is called.
     */
    @Override
    public boolean isRestricted() {
        return ItvSession.getInstance().isRestricted(this);
    }
	@Override
	public String toString() {
		return super.toString() + " ExtendedRecAsset [masterTask=" + masterTask
				+ ", currentTask=" + currentTask + ", forceSingle="
				+ forceSingle + ", mChildren=" + mChildren + "]";
	}
}
