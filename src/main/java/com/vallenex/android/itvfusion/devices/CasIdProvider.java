/*
 * Provides the CAS device identifier and a set of static hooks for the VisualOn player that select
 * the Verimatrix DRM libraries. The identifier comes from the VisualOn unique-ID helper.
 * m_bUseOldVersion is computed once, when the class loads. Below JELLY_BEAN_MR2 it selects the S42
 * / ViewRightWebClient pair. From that level up it selects S43 / ViewRightVideoMarkClient.
 */
package com.vallenex.android.itvfusion.devices;

import android.content.Context;
import android.os.Build;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.session.DeviceFollowData;
import com.vallenex.android.interfaces.ICasIdProvider;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOOSMPType;
import com.visualon.OSMPUtils.voOSUniqID;

public class CasIdProvider implements ICasIdProvider {
    private static final boolean m_bUseOldVersion = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;

    @Override
    public String getCasId(Context context, DeviceFollowData deviceFollowData) {
        return new voOSUniqID(context).getDeviceUUIDString();
    }

    public static String getDRMLibraryName() {
        return m_bUseOldVersion ? "voDRM_Verimatrix_AES128_S42" : "voDRM_Verimatrix_AES128_S43";
    }

    public static String getDRMLibrarySOName() {
        return m_bUseOldVersion ? "ViewRightWebClient" : "ViewRightVideoMarkClient";
    }

    /**
     * Ignores every argument and always returns VO_OSMP_ERR_NONE, so a sync event never reports a
     * failure back to the player.
     */
    public static VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(HlsPlayer hlsPlayer, VOCommonPlayerListener.VO_OSMP_CB_SYNC_EVENT_ID eventId, int param1, int param2, Object eventObject, ItvPlayableObject itvPlayableObject) {
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public static boolean isPlayerPlaying(VOCommonPlayer player) {
        // Only the PLAYING state counts. Paused, stopped or any other state returns false.
        return player.getPlayerState() == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING;
    }

    public static boolean shouldInitDRMOnStart() {
        return true;
    }

    public static String getDRMLibraryAPIName() {
        return "voGetVerimatrixDRMAPI";
    }
}
