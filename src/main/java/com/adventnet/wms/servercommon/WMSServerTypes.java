/*
 * Lists the server kinds; toString lowercases the constant name, so MSSERVER prints as "msserver".
 */
package com.adventnet.wms.servercommon;

/**
 * The kinds of WMS server; toString gives the server-type text that DC answers, such as
 * "rserver".
 */
public enum WMSServerTypes {
    RSERVER, PSERVER, AWSERVER, XMPPSERVER, ACSERVER, MPSERVER, IRSERVER, DAVSERVER, NRSERVER, MSSERVER, HSSERVER;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
