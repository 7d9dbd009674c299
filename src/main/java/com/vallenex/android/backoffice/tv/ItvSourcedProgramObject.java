package com.vallenex.android.backoffice.tv;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.SourcedItem;

import org.json.JSONObject;

/**
 * A program that an episode, movie or show can be watched from, together with the kind of source
 * (live, future, catch-up, recording) it was listed under.
 */
public class ItvSourcedProgramObject extends ItvProgramObject implements SourcedItem {

    /**
     * Not in the program JSON: set by the owner of the sources list once it knows the list's type.
     */
    private MultipleAvailableSources.Source mSource;

    public ItvSourcedProgramObject(ItvJSONParser<?> parser, JSONObject object) {
        super(parser, object);
    }

    /**
     * Reads the program, then the source ordinal that writeToParcel appends (-1 for none).
     */
    protected ItvSourcedProgramObject(Parcel in) {
        super(in);
        final int source = in.readInt();
        mSource = source < 0 ? null : MultipleAvailableSources.Source.values()[source];
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(mSource == null ? -1 : mSource.ordinal());
    }

    public static final Parcelable.Creator<ItvSourcedProgramObject> CREATOR = new Parcelable.Creator<ItvSourcedProgramObject>() {
        public ItvSourcedProgramObject createFromParcel(Parcel in) {
            return new ItvSourcedProgramObject(in);
        }

        public ItvSourcedProgramObject[] newArray(int size) {
            return new ItvSourcedProgramObject[size];
        }
    };

    @Override
    public MultipleAvailableSources.Source getSource() {
        return mSource;
    }

    public void setSource(MultipleAvailableSources.Source source) {
        mSource = source;
    }
}
