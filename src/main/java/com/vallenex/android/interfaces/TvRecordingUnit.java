package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.constants.ScheduleStatus;

/**
 * Represents a tv recording
 */

public interface TvRecordingUnit extends Parcelable {
	/**
	 * final key representing a tv recording id
	 */
	public static final String ID = "TvRecordingsUnit.id";

	/**
	 * final key representing a tv recording uuid
	 */
	public static final String UUID = "TvRecordingUnit.uuid";

	/**
	 * final key representing a tv recording schedule id
	 */
	public static final String REC_SCHEDULE_ID = "TvRecordingsUnit.rec_schedule_id";

	/**
	 * final key representing a tv recording series id
	 */
	public static final String SERIES_ID = "TvRecordingUnit.series_id";
	/**
	 * final key representing the start date and time of the recording
	 */
	public static final String START_DATE_TIME = "TvRecordingUnit.start_date_time";
	/**
	 * final key representing the schedule start date and time of the recording
	 */
	public static final String SCHEDULE_START_DATE_TIME = "TvRecordingUnit.schedule_start_date_time";

	/**
	 * final key representing the duration of the recording
	 */
	public static final String DURATION = "TvRecordingUnit.duration";

	/**
	 * final key representing the series info of the recording
	 */
	public static final String SERIES = "TvRecordingUnit.series_info";

	/**
	 * final key representing that enabled state of the parent schedule of the
	 * recording
	 */
	public static final String ENABLED_STATE = "TvRecordingUnit.enabled_state";
	/**
	 * final key representing that status of the parent schedule of the recording
	 */
	public static final String STATUS = "TvRecordingUnit.status";
	/**
	 * final key representing that additional status info of the parent schedule of the recording
	 */
	public static final String ADDITIONAL_STATUS_INFO = "TvRecordingUnit.additional_status_info";

	/**
	 * final key representing the recording task id
	 */

	public static final String SRS_TASK_ID = "TvRecordingUnit.srs_task_id";

	/**
	 * Enum for different types of supported recordings
	 */
	public enum Type {
		/**
		 * for assets
		 */
		ASSET,

		/**
		 * for tasks
		 */
		TASK
	}

	/**
	 * Method for retrieving the duration of the recording
	 */
	public int getDuration();

	/**
	 * Method for retrieving the expected start date and time of the recording
	 * 
	 * @return The start date and time, if applicable
	 */
	public long getStartDateTime();

	/**
	 * Method for retrieving the real/expected end date and time of the
	 * recording
	 * 
	 * @return The end date and time, if applicable
	 */
	public long getEndDateTime();

	/**
	 * @return The id, if applicable
	 */
	public String getId();

	/**
	 * @return The uuid, if applicable
	 */
	public String getUuid();

	/**
	 * Get the id of the recording schedule
	 */
	public String getRecScheduleId();

	/**
	 * @return true if enabled
	 */
	public boolean isEnabled();
	
	/**
	 * @return schedule status
	 */
	public ScheduleStatus getStatus();
	
	/**
	 * Set the schedule status.
	 * @param status
	 */
	public void setStatus(ScheduleStatus status);

	/**
	 * @return the series record task id
	 */
	public String getSrsRecordTaskId();
	/**
	 * @return the scheduled start date and time
	 */
	public long getScheduleStartDateTime();

	/**
	 * @return the program/asset containing the metadata for this recording
	 */
	@Deprecated 
	public TvProgram getSchedule();
	/**
	 * Set the program/asset to use for the recording metadata
	 * @param schedule
	 */
	public void setSchedule(TvProgram schedule);

	/**
	 * Check if this recording is valid, i.e. corresponds to the desired type
	 */
	public boolean isValid(Type type);

	/**
	 * Whether this recording belongs to a series. Series recordings also carry a series id from
	 * getSeriesId().
	 */
	public boolean isSeries();

	/**
	 * Whether this item is a recording task. Compare with Type.TASK passed to isValid().
	 */
	public boolean isTask();
	
	/**
	 * Whether the recording is kept on the network rather than on a local device.
	 */
	public boolean isNetworkDVR();
	
	/**
	 * Location used to play this recording.
	 */
	public String getRecordingUri();
	
	/**
	 * Sets the recorder this recording is tied to; getDeviceName() and getDeviceId() describe a
	 * device.
	 */
	public void setRecorder(Recorder recorder);
	
	public String getDeviceName();

	public String getDeviceId();

	public String getSeriesId();

	/**
	 * Extra text that goes with getStatus(). It is stored under the ADDITIONAL_STATUS_INFO key.
	 */
	public String getAdditionalStatusInfo();
}
