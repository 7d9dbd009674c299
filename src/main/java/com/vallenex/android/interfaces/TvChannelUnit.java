package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 *         <p>
 *         This object represents a channel in ITV. As part of the standard EDGE
 *         API platform, a channel is a combination of various objects assigned
 *         to a TV schedule and/or assets. These objects may contain additional
 *         metadata on the resource itself and play a role in its display or
 *         other relevant applications. In the case of TV Channel, it is a
 *         combination of multiple programs assigned to a sequential or random
 *         schedule. Each assigned program contains its own metadata which is
 *         used to display and provide details on what is being shown in a
 *         certain area of the whole schedule.
 *         </p>
 *         
 */

public interface TvChannelUnit extends Parcelable {
	/**
	 * final key representing the number of the channel
	 */
	final static String CHANNEL_NUMBER = "TvChannelUnit.channel_number";

	/**
	 * final key representing the user friendly channel number of the channel
	 */
	final static String CHANNEL_DOT_NUMBER = "TvChannelUnit.channel_dot_number";

	/**
	 * final key representing the channel id
	 */
	final static String CHANNEL_ID = "TvChannelUnit.channel_id";

	/**
	 * final key representing the name of the channel
	 */
	final static String CALL_SIGN = "TvChannelUnit.call_sign";

	/**
	 * final key representing the controller boolean field that declares if the
	 * channel is catchup-enabled
	 */
	final static String CATCHUP_ENABLED = "TvChannelUnit.catchup_enabled";

	/**
	 * final key representing the controller boolean field that declares if the
	 * channel is NDVR-enabled
	 */
	final static String NDVR_ENABLED = "TvChannelUnit.ndvr_enabled";

	/**
	 * Method for retrieving the user friendly channel number of the channel
	 * 
	 * @return
	 */
	public String getChannelNumber();

	/**
	 * Method for retrieving the numeric internal representation of the channel
	 * number Used for comparing and sorting channel objects by number
	 * 
	 * @return
	 */
	public int getChannelIntNumber();

	/**
	 * Method for retrieving the name of the channel
	 * 
	 * @return
	 */
	public String getCallSign();

	/**
	 * Method for retrieving the channel id
	 * 
	 * @return
	 */
	public int getChannelId();

	/**
	 * Method for retrieving the controller boolean value that declares if the
	 * channel is catchup-enabled
	 * 
	 * @return true if the channel is catchup-enabled, false otherwise.
	 */
	public boolean isCatchupEnabled();

	/**
	 * Method for retrieving the controller boolean value that declares if the
	 * channel is NDVR-enabled
	 * 
	 * @return true if the channel is NDVR-enabled, false otherwise.
	 */
	public boolean isNDVREnabled();
}
