/*
 * Holds one TV program's timing, channel, feature flags and recording task. It can be built from a
 * mapped JSON response, copied from another TvProgramUnit, or restored from a Parcel. The JSON
 * constructor reads each value through ResponseDataMapper with a default. When the end time is
 * absent it derives it from start plus duration, and it enables restart and catchup only when both
 * the response and the current session allow them. The channel and the recording task can be
 * changed after construction, and writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgramUnit;
import com.vallenex.android.utils.UIUtils;

import java.util.Date;

import org.json.JSONObject;

public class TvProgramImpl implements TvProgramUnit {
  private final long mStartDateTime;
  private final int mDuration;
  private long mEndDateTime;
  private final int mChannelId;
  private TvChannel mChannel;
  private final boolean mHD;
  private final boolean mCC;
  private final String mYear;
  private final boolean mRestartEnabled;
  private final boolean mCatchupEnabled;

  private Task mTask;
  private long mExpiresDateTime;

  /**
   * Builds an empty program: zero times, channel id -1, no channel and unscheduled. Catchup is
   * off, so isCatchupEnabled is false for every playback time.
   */
  public TvProgramImpl() {
    mStartDateTime = 0L;
    mDuration = 0;
    mEndDateTime = 0L;
    mChannelId = -1;
    mChannel = null;
    mHD = false;
    mCC = false;
    mYear = "";
    mTask = Task.UNSCHEDULED;
    mExpiresDateTime = 0L;
    mRestartEnabled = false;
    mCatchupEnabled = false;
  }

  /**
   * Copy constructor.
   *
   * @param p program to copy
   */
  public TvProgramImpl(TvProgramUnit p) {
    mStartDateTime = p.getStartDateTime();
    mDuration = p.getDuration();
    mEndDateTime = p.getEndDateTime();
    mChannelId = p.getChannelId();
    mChannel = p.getChannel();
    mHD = p.isHD();
    mCC = p.isCC();
    mYear = p.getYear();
    // isScheduled returns the source's recording Task, so a copy keeps its scheduling state.
    mTask = p.isScheduled();
    mExpiresDateTime = p.getExpiresDateTime();
    mRestartEnabled = p.isRestartEnabled();
    // A playback time of -1 passes the expiry check whenever the source's expiry is not below -1,
    // which holds for the 0 default. In that case the copy keeps the source's plain catchup flag.
    mCatchupEnabled = p.isCatchupEnabled(-1L);
  }

  /**
   * Main constructor.
   */
  public TvProgramImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject jsonObject) {
    // mExpiresDateTime is not assigned on every path below, so it keeps the field default 0 when
    // catchup is off or no expiry key is present.
    mTask = Task.UNSCHEDULED;
    mStartDateTime = mapper.valueFor(parser, jsonObject, "TvProgramUnit.start_date_time", 0L);

    mDuration = mapper.valueFor(parser, jsonObject, "TvProgramUnit.duration", 0);

    // a missing end time is derived from the duration (in seconds)
    long endDateTime = mapper.valueFor(parser, jsonObject, "TvProgramUnit.end_date_time",
        -1L);
    if(endDateTime == -1L) {
      // Example: start 1,000,000 ms and duration 1800 s give an end of 1,000,000 + 1,800,000 =
      // 2,800,000 ms. The 1000L factor makes the multiply run in long.
      mEndDateTime = mStartDateTime + mDuration * 1000L;
    } else {
      mEndDateTime = endDateTime;
    }

    mChannelId = mapper.valueFor(parser, jsonObject, "TvProgramUnit.channel_id", -1);

    mHD = mapper.valueFor(parser, jsonObject, "TvProgramUnit.hd", false);
    mCC = mapper.valueFor(parser, jsonObject, "TvProgramUnit.cc", false);
    mYear = mapper.valueFor(parser, jsonObject, "TvProgramUnit.year", "");
    long expiresTime = mapper.valueFor(parser, jsonObject,
        "TvProgramUnit.expires_date_time", (long) -1);
    boolean isRestartEnabled = mapper.valueFor(parser, jsonObject, "TvProgramUnit.restart_enabled", false);
    boolean isCatchupEnabled = mapper.valueFor(parser, jsonObject, "TvProgramUnit.catchup_enabled", false);

    // A response flag alone never enables restart or catchup; the session's capability must also
    // be present. The session data must therefore be available whenever a program is parsed.
    SessionDataManager sessionDataManager = ItvSession.getInstance().getSessionData();
    mRestartEnabled = sessionDataManager.hasRestartTv() && isRestartEnabled;
    mCatchupEnabled = sessionDataManager.hasCatchupTV() && isCatchupEnabled;
    // The expiry value is an offset in seconds from the start: start 1,000,000 ms with expiry 3600
    // gives 4,600,000 ms. Without it the expiry stays 0, so isExpired is true for any positive
    // playback time.
    if (mCatchupEnabled && expiresTime != -1) {
      mExpiresDateTime = mStartDateTime + expiresTime * 1000L;
    }
  }

  @Override
  public long getStartDateTime() {
    return mStartDateTime;
  }

  @Override
  public int getDuration() {
    return mDuration;
  }

  @Override
  public long getEndDateTime() {
    return mEndDateTime;
  }

  @Override
  public boolean isCurrentlyRunning() {
    // The window is half-open, so at the exact end instant the program is no longer running and a
    // program starting then already is.
    long currentTime = System.currentTimeMillis();
    return currentTime >= mStartDateTime && currentTime < mEndDateTime;
  }

  @Override
  public int getChannelId() {
    return mChannelId;
  }

  @Override
  public TvChannel getChannel() {
    return mChannel;
  }

  @Override
  public void setChannel(TvChannel channel) {
    mChannel = channel;
  }

  @Override
  public boolean isHD() {
    return mHD;
  }

  @Override
  public boolean isCC() {
    return mCC;
  }

  @Override
  public void scheduleForRecording(Task task) {
    mTask = task;
  }

  @Override
  public boolean isRestartEnabled() {
    return mRestartEnabled;
  }

  @Override
  public boolean isCatchupEnabled(long playbackTime) {
    // Catchup needs both the construction-time flag and a playback time that has not passed the
    // expiry. Both values are in the same millisecond scale as the start time.
    return mCatchupEnabled && !isExpired(playbackTime);
  }

  @Override
  public Task isScheduled() {
    return mTask;
  }

  @Override
  public long getExpiresDateTime() {
    return mExpiresDateTime;
  }

  @Override
  public String getExpiresDateTimeString() {
    // Formats the stored expiry with the app's shared date format. It does not check whether an
    // expiry was ever set.
    return UIUtils.createOtherYearDateFormat().format(new Date(mExpiresDateTime));
  }

  @Override
  public boolean isExpired(long playbackTime) {
    // The comparison is strict, so a playback time exactly equal to the expiry still counts as not
    // expired.
    return playbackTime > mExpiresDateTime;
  }

  @Override
  public String getYear() {
    return mYear;
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation of Parcelable
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  protected TvProgramImpl(Parcel in) {
    mStartDateTime = in.readLong();
    mDuration = in.readInt();
    mEndDateTime = in.readLong();
    mChannelId = in.readInt();
    // The channel is read with the ItvChannelObject class loader. The read order here must match
    // writeToParcel field for field.
    mChannel = in.readParcelable(ItvChannelObject.class.getClassLoader());
    mHD = in.readByte() != 0;
    mCC = in.readByte() != 0;
    mYear = in.readString();
    mExpiresDateTime = in.readLong();
    mRestartEnabled = in.readByte() != 0;
    mCatchupEnabled = in.readByte() != 0;
    // readValue pairs with writeValue in writeToParcel, so a null task is restored as null.
    mTask = (Task) in.readValue(Task.class.getClassLoader());
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Each write must stay in the same order and type as the reads in the Parcel constructor, or
    // every later field is misread.
    dest.writeLong(mStartDateTime);
    dest.writeInt(mDuration);
    dest.writeLong(mEndDateTime);
    dest.writeInt(mChannelId);
    dest.writeParcelable(mChannel, flags);
    dest.writeByte((byte) (mHD ? 1 : 0));
    dest.writeByte((byte) (mCC ? 1 : 0));
    dest.writeString(mYear);
    dest.writeLong(mExpiresDateTime);
    dest.writeByte((byte) (mRestartEnabled ? 1 : 0));
    dest.writeByte((byte) (mCatchupEnabled ? 1 : 0));
    dest.writeValue(mTask);
  }

  public static final Parcelable.Creator<TvProgramImpl> CREATOR
      = new Parcelable.Creator<TvProgramImpl>() {
    @Override
    public TvProgramImpl createFromParcel(Parcel in) {
      return new TvProgramImpl(in);
    }

    @Override
    public TvProgramImpl[] newArray(int size) {
      return new TvProgramImpl[size];
    }
  };
}
