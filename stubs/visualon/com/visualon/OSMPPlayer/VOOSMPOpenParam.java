/*
 * Stand-in for the VisualOn OSMP player SDK (com.visualon.*), which no package registry serves.
 * It holds only the types and members that HlsPlayer and CasIdProvider use. It does no decoding
 * or drawing.
 */
package com.visualon.OSMPPlayer;

public class VOOSMPOpenParam {
    private int decoderType;

    public void setDecoderType(int decoderType) {
        this.decoderType = decoderType;
    }
}
