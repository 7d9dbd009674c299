package com.vallenex.android.interfaces;

/**
 * Carries a channel together with one program of its schedule.
 */
public interface ChannelScheduleCarrier {

    TvProgram getSchedule();

    TvChannel getChannel();

}
