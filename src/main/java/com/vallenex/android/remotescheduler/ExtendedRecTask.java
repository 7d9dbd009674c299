/*
 * Gives a recording task the grouping data a UI list needs: master, current and forced-single
 * flags, plus a list of child UIRecItems. Package-private setters assign these after construction.
 * Parceling appends the three flags as bytes and then the children after the superclass fields,
 * and the private parcel constructor reads them back in that order. A task counts as master for
 * another recording when the titles are equal and the channel IDs match.
 */
package com.vallenex.android.remotescheduler;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.UIRecItem;

import java.util.ArrayList;

public class ExtendedRecTask extends RecTask implements UIRecItem, Parcelable {

    private boolean masterTask;
    private boolean currentTask;
    private boolean forceSingle;
    private ArrayList<UIRecItem> mChildren;
    
    /**
     * Only the superclass is set up here, so mChildren stays null until setChildren supplies a
     * list.
     */
    ExtendedRecTask(TvRecording record) {
        super(record);
    }
    
    /**
     * Field order must match writeToParcel; adding a field to one side without the other would
     * shift every later read.
     */
    private ExtendedRecTask(Parcel in){
        super(in);
        this.masterTask = in.readByte() != 0;
        this.currentTask = in.readByte() != 0;
        this.forceSingle = in.readByte() != 0;
        this.mChildren = in.readArrayList(UIRecItem.class.getClassLoader());
    }

    public static final Parcelable.Creator<ExtendedRecTask> CREATOR = new Parcelable.Creator<ExtendedRecTask>() {

        @Override
        public ExtendedRecTask createFromParcel(Parcel source) {
            return new ExtendedRecTask(source);
        }

        @Override
        public ExtendedRecTask[] newArray(int size) {
            return new ExtendedRecTask[size];
        }
    };
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first because the parcel constructor calls super(in) before
        // reading the flags.
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (this.masterTask ? 1 : 0));
        dest.writeByte((byte) (this.currentTask ? 1 : 0));
        dest.writeByte((byte) (this.forceSingle ? 1 : 0));
        dest.writeList(mChildren);
    }
    
    @Override
    public int describeContents() {
        // Returns 0 because nothing written here is a file descriptor.
        return 0;
    }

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
    public boolean isMasterTask() {
        return masterTask;
    }

    @Override
    public boolean isCurrentTask() {
        return this.currentTask;
    }

    @Override
    public boolean isForcedToSingle() {
        return this.forceSingle;
    }

    @Override
    public void addChild(UIRecItem child) {
        // Appends to the list given to setChildren, which must already have been set.
        this.mChildren.add(child);
    }
    
    void setChildren(ArrayList<UIRecItem> children){
        this.mChildren = children;
    }

    @Override
    public ArrayList<UIRecItem> getRecChildren() {
        return this.mChildren;
    }
    
    @Override
    public boolean hasChildren() {
        // True when at least one child has been added or supplied.
        return this.mChildren.size()>0;
    }

    @Override
    public boolean isMasterFor(TvRecording otherRec) {
	    // Title equality plus a channel ID compared with ==; this task's title must be non-null
	    // for equals to be called.
	    return super.getTitle().equals(otherRec.getTitle()) && super.getChannelId() == otherRec.getChannelId();
    }

    @Override
    public boolean isRestricted() {
        return ItvSession.getInstance().isRestricted(this);
    }

}
