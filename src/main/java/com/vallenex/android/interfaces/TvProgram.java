package com.vallenex.android.interfaces;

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
public interface TvProgram extends CommonInfo, TvProgramUnit {
	/**
	 * Method for setting the TvProgramUnit information
	 * 
	 * @param tvProgramUnit
	 */
	public void setTvProgramUnit(TvProgramUnit tvProgramUnit);

	/**
	 * Method for getting the TvProgramUnit properties fields
	 * 
	 * @return
	 */
	public TvProgramUnit getTvProgramUnit();
}
