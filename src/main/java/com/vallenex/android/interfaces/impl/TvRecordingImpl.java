/*
 * Represents one recording or recording task. It can be parsed from a mapped JSON response, copied
 * from another TvRecordingUnit, or restored from a Parcel. The JSON constructor derives the task,
 * series and enabled flags from status strings and computes the end time from start plus duration.
 * Device name, device id, the network-DVR flag and the recording URI are not read from JSON; they
 * stay unset until setRecorder is called. Status and program schedule can be replaced later, and
 * isValid asks the ScheduleStatus whether it fits an asset or a task.
 */
package com.vallenex.android.interfaces.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.constants.ScheduleStatus;
import com.vallenex.android.interfaces.Recorder;
import com.vallenex.android.interfaces.ResponseDataMapper;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecordingUnit;

import org.json.JSONObject;

public class TvRecordingImpl implements TvRecordingUnit, Parcelable {
  private String mDeviceName;
  private ScheduleStatus mScheduleStatus;
  private final boolean mEnabled;
  private final boolean mSeries;
  private final boolean mTask;
  private boolean mNDVR;
  private TvProgram mSchedule;
  private final String mId;
  private final String mSeriesId;
  private final String mRecScheduleId;
  private final String mAdditionalStatusInfo;
  private String mRecUri;
  private String mDeviceId;
  private final String mSrsRecordTaskId;
  private final long mStartDateTime;
  private long mScheduleStartDateTime;
  private final int mDuration;
  private final long mEndDateTime;
  private final String mUuid;

  /**
   * Copy constructor.
   *
   * @param rec recording to copy
   */
  public TvRecordingImpl(TvRecordingUnit rec) {
    // Fields are assigned from the source's getters, so object references such as the schedule are
    // shared with the source, not duplicated.
    mDeviceName = rec.getDeviceName();
    mScheduleStatus = rec.getStatus();
    mEnabled = rec.isEnabled();
    mSeries = rec.isSeries();
    mTask = rec.isTask();
    mNDVR = rec.isNetworkDVR();
    mSchedule = rec.getSchedule();
    mId = rec.getId();
    mRecScheduleId = rec.getRecScheduleId();
    mSeriesId = rec.getSeriesId();
    mAdditionalStatusInfo = rec.getAdditionalStatusInfo();
    mRecUri = rec.getRecordingUri();
    mDeviceId = rec.getDeviceId();
    mSrsRecordTaskId = rec.getSrsRecordTaskId();
    mStartDateTime = rec.getStartDateTime();
    mScheduleStartDateTime = rec.getScheduleStartDateTime();
    mDuration = rec.getDuration();
    mEndDateTime = rec.getEndDateTime();
    mUuid = rec.getUuid();
  }

  /**
   * Main constructor.
   */
  public TvRecordingImpl(ResponseDataMapper mapper, ItvJSONParser<?> parser, JSONObject jsonObject) {
    // A missing status key passes an empty string to ScheduleStatus.parse. mTask and mSeries below
    // depend on this value, so it must be parsed first.
    mScheduleStatus = ScheduleStatus.parse(mapper.valueFor(parser, jsonObject, "TvRecordingUnit.status", ""));
    // The recording is disabled only when enabled_state exactly equals "IDLE.ATRISK". A missing
    // key gives "", which counts as enabled.
    mEnabled = !mapper.valueFor(parser, jsonObject, "TvRecordingUnit.enabled_state", "").equals("IDLE.ATRISK");
    mTask = mScheduleStatus.isTaskStatus();
    // Only a task can be a series; a non-task entry marked SERIES_PROGRAM still gets mSeries
    // false.
    mSeries = mTask && mapper.valueFor(parser, jsonObject, "TvRecordingUnit.series_info", "").equals("SERIES_PROGRAM");

    mId = mapper.valueFor(parser, jsonObject, "TvRecordingsUnit.id", "");
    mRecScheduleId = mapper.valueFor(parser, jsonObject, "TvRecordingsUnit.rec_schedule_id", "");
    mSeriesId = mapper.valueFor(parser, jsonObject, "TvRecordingUnit.series_id", "");
    mAdditionalStatusInfo = mapper.valueFor(parser, jsonObject, "TvRecordingUnit.additional_status_info", "");
    mSrsRecordTaskId = mapper.valueFor(parser, jsonObject, "TvRecordingUnit.srs_task_id", "");
    mStartDateTime = mapper.valueFor(parser, jsonObject, "TvRecordingUnit.start_date_time", 0L);
    mScheduleStartDateTime = mapper.valueFor(parser, jsonObject, "TvRecordingUnit.schedule_start_date_time", 0L);
    // A missing or zero schedule start falls back to the actual start. For example, start
    // 7,000,000 with no schedule start gives 7,000,000 for both.
    if (mScheduleStartDateTime == 0) {
      mScheduleStartDateTime = mStartDateTime;
    }
    // Example: start 5,000,000 ms and duration 600 give an end of 5,000,000 + 600,000 = 5,600,000
    // ms.
    mDuration = mapper.valueFor(parser, jsonObject, "TvRecordingUnit.duration", 0);
    // duration is in seconds
    mEndDateTime = mStartDateTime + mDuration * 1000L;
    mUuid = mapper.valueFor(parser, jsonObject, "TvRecordingUnit.uuid", "");
  }

  @Override
  public void setRecorder(Recorder recorder) {
    // A null recorder clears the device name and device id to empty strings and turns the
    // network-DVR flag off.
    mDeviceName = recorder != null ? recorder.getName() : "";
    mNDVR = recorder != null && recorder.isNDVR();
    mDeviceId = recorder != null ? recorder.getRSDeviceId() : "";
    // The URI is built after mDeviceId is set. Device "d1" with id "42" gives "[d1]42", and a null
    // recorder gives "[]42".
    mRecUri = "[" + mDeviceId + "]" + mId;
  }

  @Override
  public String getDeviceName() {
    return mDeviceName;
  }

  @Override
  public boolean isTask() {
    return mTask;
  }

  @Override
  public boolean isNetworkDVR() {
    return mNDVR;
  }

  @Override
  public String getId() {
    return mId;
  }

  @Override
  public String getSeriesId() {
    return mSeriesId;
  }

  @Override
  public String getRecScheduleId() {
    return mRecScheduleId;
  }

  @Override
  public ScheduleStatus getStatus() {
    return mScheduleStatus;
  }

  @Override
  public void setStatus(ScheduleStatus scheduleStatus) {
    this.mScheduleStatus = scheduleStatus;
  }

  @Override
  public String getAdditionalStatusInfo() {
    return mAdditionalStatusInfo;
  }

  @Override
  public String getRecordingUri() {
    return mRecUri;
  }

  @Override
  public String getDeviceId() {
    return mDeviceId;
  }

  @Override
  public String getSrsRecordTaskId() {
    return mSrsRecordTaskId;
  }

  @Override
  public boolean isSeries() {
    return mSeries;
  }

  @Override
  public boolean isEnabled() {
    return mEnabled;
  }

  @Override
  public boolean isValid(Type type) {
    // Only ASSET and TASK are handled; any other Type throws IllegalArgumentException instead of
    // returning false.
    switch (type) {
      case ASSET:
        return mScheduleStatus.isAssetStatus();
      case TASK:
        return mScheduleStatus.isTaskStatus();
      default:
        throw new IllegalArgumentException("unknown type");
    }
  }

  @Override
  public TvProgram getSchedule() {
    return mSchedule;
  }

  @Override
  public void setSchedule(TvProgram schedule) {
    mSchedule = schedule;
  }

  @Override
  public long getScheduleStartDateTime() {
    return mScheduleStartDateTime;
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
  public String getUuid() {
    return mUuid;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////
  // Implementation of Parcelable
  ////////////////////////////////////////////////////////////////////////////////////////////////////
  protected TvRecordingImpl(Parcel in) {
    mDeviceName = in.readString();
    // The status travels as its enum ordinal. Restoring is correct only while ScheduleStatus has
    // the same constant order on both sides of the Parcel.
    mScheduleStatus = ScheduleStatus.values()[in.readInt()];
    mEnabled = in.readByte() != 0;
    mSeries = in.readByte() != 0;
    mTask = in.readByte() != 0;
    mNDVR = in.readByte() != 0;
    // The schedule is read with TvProgram's class loader, matching the writeParcelable call in
    // writeToParcel.
    mSchedule = in.readParcelable(TvProgram.class.getClassLoader());
    mId = in.readString();
    mRecScheduleId = in.readString();
    mSeriesId = in.readString();
    mAdditionalStatusInfo = in.readString();
    mRecUri = in.readString();
    mDeviceId = in.readString();
    mSrsRecordTaskId = in.readString();
    mStartDateTime = in.readLong();
    mScheduleStartDateTime = in.readLong();
    mDuration = in.readInt();
    mEndDateTime = in.readLong();
    mUuid = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order mirrors the Parcel constructor's reads exactly; changing one side requires
    // the same change on the other.
    dest.writeString(mDeviceName);
    dest.writeInt(mScheduleStatus.ordinal());
    dest.writeByte((byte) (mEnabled ? 1 : 0));
    dest.writeByte((byte) (mSeries ? 1 : 0));
    dest.writeByte((byte) (mTask ? 1 : 0));
    dest.writeByte((byte) (mNDVR ? 1 : 0));
    dest.writeParcelable(mSchedule, flags);
    dest.writeString(mId);
    dest.writeString(mRecScheduleId);
    dest.writeString(mSeriesId);
    dest.writeString(mAdditionalStatusInfo);
    dest.writeString(mRecUri);
    dest.writeString(mDeviceId);
    dest.writeString(mSrsRecordTaskId);
    dest.writeLong(mStartDateTime);
    dest.writeLong(mScheduleStartDateTime);
    dest.writeInt(mDuration);
    dest.writeLong(mEndDateTime);
    dest.writeString(mUuid);
  }

  public static final Creator<TvRecordingImpl> CREATOR = new Creator<TvRecordingImpl>() {
    @Override
    public TvRecordingImpl createFromParcel(Parcel in) {
      return new TvRecordingImpl(in);
    }

    @Override
    public TvRecordingImpl[] newArray(int size) {
      return new TvRecordingImpl[size];
    }
  };
}
