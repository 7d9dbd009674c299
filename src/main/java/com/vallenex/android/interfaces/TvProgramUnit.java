package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.constants.Task;

/**
 *         <p>
 *         A program refers to a particular event in a broadcast schedule (e.g.,
 *         America's Funniest Home Videos, from 8:00pm to 8:30pm). It will
 *         contain both program metadata and optional start/end fields that
 *         determine when the program is scheduled to start and end (based on a
 *         configurable EDGE time zone). If no schedule information is present
 *         for the program, the external schedule_id field may be populated with
 *         the ID of the schedule from the external source where the program is
 *         configured.
 *         </p>
 *         
 */
public interface TvProgramUnit extends Parcelable {
	/**
	 * final key representing the start date and time of the tv program
	 */
	public static final String START_DATE_TIME = "TvProgramUnit.start_date_time";

	/**
	 * final key representing the end date and time of the tv program
	 */
	public static final String END_DATE_TIME = "TvProgramUnit.end_date_time";

	/**
	 * final key representing the duration of the tv program
	 */
	public static final String DURATION = "TvProgramUnit.duration";

	/**
	 * final key representing the tv channel id
	 */
	public static final String CHANNEL_ID = "TvProgramUnit.channel_id";

	/**
	 * final key representing the UTC last date and time when the tv program is
	 * available
	 */
	public static final String EXPIRES_DATE_TIME = "TvProgramUnit.expires_date_time";

	/**
	 * final key representing the separate program fields
	 */
	public static final String YEAR = "TvProgramUnit.year";
	/**
	 * Key for the HD flag of the program. Keys here carry the interface name as a prefix, so
	 * TvProgramUnit.channel_id stays distinct from TvChannelUnit.channel_id when both units read
	 * the same response.
	 */
	public static final String HD = "TvProgramUnit.hd";
	/**
	 * Key for the CC flag of the program, under the same TvProgramUnit prefix.
	 */
	public static final String CC = "TvProgramUnit.cc";

	/**
	 * final key representing flag controlling whether catchup is enabled for
	 * this program
	 */
	public static final String CATCHUP_ENABLED = "TvProgramUnit.catchup_enabled";

	/**
	 * final key representing flag controlling whether catchup restart is
	 * enabled for this program
	 */
	public static final String RESTART_ENABLED = "TvProgramUnit.restart_enabled";

	/**
	 * Method for retrieving the combined channel and program info of the tv
	 * program
	 * 
	 * @return
	 */
	public TvChannel getChannel();

	/**
	 * Method for retrieving the start date and time in UTC milliseconds of the
	 * tv program
	 * 
	 * @return
	 */
	public long getStartDateTime();

	/**
	 * Method for retrieving the end date and time in UTC milliseconds of the tv
	 * program
	 * 
	 * @return
	 */
	public long getEndDateTime();

	/**
	 * Method for retrieving the duration of the tv program
	 * 
	 * @return
	 */
	public int getDuration();

	/**
	 * Method for retrieving the channel id of the tv program
	 * 
	 * @return
	 */
	public int getChannelId();

	/**
	 * Method for retrieving the UTC expiration date and time in milliseconds of
	 * the tv program
	 * 
	 * @return
	 */
	public long getExpiresDateTime();

	/**
	 * Method for retrieving the expiration date and time string of the tv
	 * program
	 * 
	 * @return
	 */
	public String getExpiresDateTimeString();

	/**
	 * Method for retrieving the year info of the record
	 * 
	 * @return
	 */
	public String getYear();

	/**
	 * Method for retrieving the HD flag info of the record
	 * 
	 * @return
	 */
	public boolean isHD();

	/**
	 * Method for retrieving the CC flag info of the record
	 * 
	 * @return
	 */
	public boolean isCC();

	/**
	 * Method for retrieving the boolean property which declares if the tv
	 * program is catch-up enabled or not
	 * 
	 * @return true if the catch-up flag is set and false otherwise
	 */
	public boolean isCatchupEnabled(long DVRStartTime);

	/**
	 * Method for retrieving the boolean property which declares if the tv
	 * program is catch-up restart enabled or not
	 * 
	 * @return true if the catch-up flag is set and false otherwise
	 */
	public boolean isRestartEnabled();

	/**
	 * Method for retrieving the boolean property which declares if the tv
	 * program has expired or not
	 * 
	 * @param expireRef
	 *            where to check against for expiration
	 * @return true is expired, false otherwise
	 */
	public boolean isExpired(long expireRef);

	/**
	 * Method for retrieving the recording task this tv program is scheduled
	 * with
	 * 
	 * @return the scheduled task
	 */
	public Task isScheduled();

	/**
	 * Method for declaring that this program is scheduled for
	 * recording/recorded/downloading
	 * 
	 * @param task
	 *            scheduled for this program
	 */
	public void scheduleForRecording(Task task);

	/**
	 * Method for retrieving the boolean property which declares if the tv
	 * program is running or not
	 * 
	 * @return true if the tv program is running and false otherwise
	 */
	public boolean isCurrentlyRunning();

	/**
	 * Method for setting the combined channel and program info of the tv
	 * program
	 * 
	 * @param ch
	 *            channel info of the program
	 */
	public void setChannel(TvChannel ch);
}
