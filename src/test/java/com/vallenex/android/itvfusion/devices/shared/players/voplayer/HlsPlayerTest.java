package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import static com.vallenex.android.itvfusion.devices.LiveTvTest.waitFor;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.waitForPlayback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.devices.AppDriver;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How the player plays an item: its mode and where it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class HlsPlayerTest {

    @Test
    public void aChannelPlaysLiveARunningProgrammeRestartsAndAPastOneIsCaughtUp() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        HlsPlayer player = (HlsPlayer) ((SharedMain) main).getPlayer();
        EpgDataManager epg = ItvSession.getInstance().getEpg();

        // The running programme that began the longest ago, and the one before it on its channel.
        ItvTvAssetObject running = null;
        for (TvChannel channel : epg.getChannelLineup()) {
            ItvTvAssetObject now = epg.getCurrentProgram(channel);
            if (running == null || now.getStartDateTime() < running.getStartDateTime()) {
                running = now;
            }
        }
        TvChannel channel = running.getChannel();
        long start = running.getStartDateTime();
        epg.getMultithreadedEpgPage(epg.findChannel(channel), 1, start - 1000, 1, epg.getChannelLineup());
        waitFor(main, "the programme before", () -> before(epg, channel, start) != null);
        ItvTvAssetObject past = (ItvTvAssetObject) epg.get(before(epg, channel, start));

        assertTrue(player.setItvObject(channel));
        waitForPlayback(main, channel, MinervaPlayer.PlayMode.LIVE);
        assertFalse(player.isSeekable());

        // Restarted from a minute in, not from now.
        running.setPosition(60);
        assertTrue(player.setItvObject(running));
        waitForPlayback(main, running, MinervaPlayer.PlayMode.RESTART_TV);
        assertEquals(60, player.getPosition(), 2);
        assertTrue(player.isSeekable());

        past.setPosition(0);
        assertTrue(player.setItvObject(past));
        waitForPlayback(main, past, MinervaPlayer.PlayMode.CUTV);
        assertEquals(0, player.getPosition(), 2);
        past.setPosition(120);
        assertTrue(player.setItvObject(past));
        waitFor(main, "the resume point", () -> Math.abs(player.getPosition() - 120) <= 2);
        assertEquals(MinervaPlayer.PlayMode.CUTV, player.getMode());
    }

    private static TvProgram before(EpgDataManager epg, TvChannel channel, long start) {
        for (TvProgram programme : epg.getCachedEpg(channel)) {
            if (programme.getEndDateTime() == start) {
                return programme;
            }
        }
        return null;
    }
}
