/*
 * Defines a fixed category whose children path is given directly and whose title comes from a
 * string resource, so it can be built without JSON. The children path also serves as its URI, and
 * both values are written to the Parcel after the parent's fields.
 */
package com.vallenex.android;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.StringRes;

import com.vallenex.android.constants.ItvObjectType;

public class ItvPresetObject extends ItvParentObject implements Parcelable {
    private final String children;
    private final int titleResId;

    public static final Creator<ItvPresetObject> CREATOR = new Creator<ItvPresetObject>() {
        @Override
        public ItvPresetObject createFromParcel(Parcel in) {
            return new ItvPresetObject(in);
        }

        @Override
        public ItvPresetObject[] newArray(int size) {
            return new ItvPresetObject[size];
        }
    };

    public ItvPresetObject (String children, @StringRes int titleResId) {
        super(ItvObjectType.CATEGORY);
        this.children = children;
        this.titleResId = titleResId;
        setUri(children);
    }

    /**
     * Reads in the same order writeToParcel writes: parent fields, then children, then the title
     * resource id.
     */
    public ItvPresetObject(Parcel in) {
        super(in);
        children = in.readString();
        titleResId = in.readInt();
        setUri(children);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(children);
        dest.writeInt(titleResId);
    }

    public int getTitleResId() {
        return titleResId;
    }

    /**
     * Resolved from the application's resources on each call rather than stored.
     */
    @Override
    public String getTitle () {
        return ItvFusionApp.getInstance().getString(getTitleResId());
    }

    @Override
    public String getChildren () {
        return children;
    }
	
	@Override
	public int describeContents() {
		return 0;
	}
}
