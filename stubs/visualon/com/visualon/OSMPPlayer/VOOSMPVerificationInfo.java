/*
 * Stand-in for the VisualOn OSMP player SDK (com.visualon.*), which no package registry serves.
 * It holds only the types and members that HlsPlayer and CasIdProvider use. It does no decoding
 * or drawing.
 */
package com.visualon.OSMPPlayer;

public class VOOSMPVerificationInfo {
    private int dataFlag;
    private String verificationString;

    public void setDataFlag(int dataFlag) {
        this.dataFlag = dataFlag;
    }

    public void setVerificationString(String verificationString) {
        this.verificationString = verificationString;
    }
}
