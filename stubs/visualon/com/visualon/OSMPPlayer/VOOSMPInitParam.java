/*
 * Stand-in for the VisualOn OSMP player SDK (com.visualon.*), which no package registry serves.
 * It holds only the types and members that HlsPlayer and CasIdProvider use. It does no decoding
 * or drawing.
 */
package com.visualon.OSMPPlayer;

import android.content.Context;

public class VOOSMPInitParam {
    private Context context;
    private String libraryPath;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
    }
}
