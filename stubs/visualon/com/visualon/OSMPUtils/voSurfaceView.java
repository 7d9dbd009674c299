/*
 * Stand-in for the VisualOn OSMP player SDK (com.visualon.*), which no package registry serves.
 * It holds only the types and members that HlsPlayer and CasIdProvider use. It does no decoding
 * or drawing.
 */
package com.visualon.OSMPUtils;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface the player renders on; here a plain SurfaceView.
 */
public class voSurfaceView extends SurfaceView {

    public voSurfaceView(Context context) {
        super(context);
    }
}
