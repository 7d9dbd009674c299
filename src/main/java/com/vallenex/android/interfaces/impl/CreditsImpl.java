/*
 * Holds a title's directors, cast, actors and hosts as display strings, plus optional structured
 * person lists, and carries them across processes through Parcel. The no-argument constructor
 * starts every string as "" and leaves the lists null, and each setter replaces one field without
 * touching the others. writeToParcel writes the four strings and then the hosts, directors and
 * actors lists, and the Parcel constructor reads them back in exactly that order, so the two must
 * change together. Each person list passes through writePersons and readPersons, which carry only
 * each person's name.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.interfaces.CreditsUnit;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Credits of a title. Built empty and filled by CreditsFactory; the person lists stay null unless
 * the response had a structured "credits" object.
 */
public class CreditsImpl implements CreditsUnit {
	private static final String TAG = CreditsImpl.class.getSimpleName();

	/**
	 * Written by setDirectorString and returned by getDirector; it holds the whole directors
	 * string despite the singular name.
	 */
	private String mDirector;
	private String mCast;
	private String mActors;
	private String mHosts;
	/**
	 * These three stay null until a setter, the copy constructor or a parcel fills them.
	 */
	private List<ItvPersonObject> mHostsList;
	private List<ItvPersonObject> mDirectorsList;
	private List<ItvPersonObject> mActorsList;

	public static final Parcelable.Creator<CreditsImpl> CREATOR = new Parcelable.Creator<CreditsImpl>() {
		@Override
		public CreditsImpl createFromParcel(Parcel in) {
			return new CreditsImpl(in);
		}

		@Override
		public CreditsImpl[] newArray(int size) {
			return new CreditsImpl[size];
		}
	};

	/**
	 * Starting the strings at "" means a fresh object never returns null from the string getters.
	 */
	public CreditsImpl() {
		mDirector = "";
		mCast = "";
		mActors = "";
		mHosts = "";
	}

	/**
	 * Copy constructor. The person lists are shared with the copied unit, not copied.
	 */
	public CreditsImpl(CreditsUnit impl) {
		mDirector = impl.getDirector();
		mCast = impl.getCast();
		mActors = impl.getActors();
		mHosts = impl.getHosts();
		mHostsList = impl.getHostsList();
		mDirectorsList = impl.getDirectorsList();
		mActorsList = impl.getActorsList();
	}

	/**
	 * Must read in the same order writeToParcel writes: four strings, then hosts, directors and
	 * actors lists.
	 */
	protected CreditsImpl(Parcel in) {
		mDirector = in.readString();
		mCast = in.readString();
		mActors = in.readString();
		mHosts = in.readString();
		mHostsList = readPersons(in);
		mDirectorsList = readPersons(in);
		mActorsList = readPersons(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mDirector);
		dest.writeString(mCast);
		dest.writeString(mActors);
		dest.writeString(mHosts);
		writePersons(dest, mHostsList);
		writePersons(dest, mDirectorsList);
		writePersons(dest, mActorsList);
	}

	/**
	 * ItvPersonObject is not Parcelable, so a list travels as its count (-1 for null) and the
	 * names.
	 */
	private static void writePersons(Parcel dest, List<ItvPersonObject> persons) {
		if (persons == null) {
			// The -1 count lets the reader return null rather than an empty list; an empty list
			// writes 0 and comes back empty.
			dest.writeInt(-1);
			return;
		}
		dest.writeInt(persons.size());
		for (ItvPersonObject person : persons) {
			// Only the name travels, so every other field of a person is lost on the way through a
			// parcel.
			dest.writeString(person.name);
		}
	}

	/**
	 * A person is rebuilt from its full name given as first name, which gives the same name back.
	 */
	private static List<ItvPersonObject> readPersons(Parcel in) {
		final int size = in.readInt();
		if (size < 0) {
			return null;
		}
		final List<ItvPersonObject> persons = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			final String name = in.readString();
			try {
				// If building a person throws, the entry is logged and skipped, so the list can
				// come back shorter than the written count.
				persons.add(new ItvPersonObject(new JSONObject().put("firstName", name)));
			} catch (JSONException e) {
				ItvLog.w(TAG, e.toString());
			}
		}
		return persons;
	}

	@Override
	public String getDirector() {
		return mDirector;
	}

	@Override
	public String getCast() {
		return mCast;
	}

	@Override
	public String getActors() {
		return mActors;
	}

	@Override
	public String getHosts() {
		return mHosts;
	}

	@Override
	public List<ItvPersonObject> getHostsList() {
		return mHostsList;
	}

	@Override
	public List<ItvPersonObject> getDirectorsList() {
		return mDirectorsList;
	}

	@Override
	public List<ItvPersonObject> getActorsList() {
		return mActorsList;
	}

	@Override
	public void setHosts(List<ItvPersonObject> hosts) {
		// Replaces only the list; the hosts display string from getHosts is not rebuilt from it.
		mHostsList = hosts;
	}

	@Override
	public void setDirectors(List<ItvPersonObject> directors) {
		mDirectorsList = directors;
	}

	@Override
	public void setActors(List<ItvPersonObject> actors) {
		mActorsList = actors;
	}

	@Override
	public void setCastString(String cast) {
		// The cast string is set on its own and is not derived from the actor or host strings.
		mCast = cast;
	}

	@Override
	public void setActorString(String actors) {
		mActors = actors;
	}

	@Override
	public void setHostString(String hosts) {
		mHosts = hosts;
	}

	@Override
	public void setDirectorString(String directors) {
		mDirector = directors;
	}
}
