/*
 * Holds two constant resource identifiers, iconPlay and iconStop, in a class that cannot be
 * instantiated.
 */
package com.dravero.tcplugins.wifitransfer;

public final class ResourceIdsB {
    private ResourceIdsB() {
    }

    public static final int iconPlay = 0x7f020000;
    public static final int iconStop = 0x7f020001;
}
