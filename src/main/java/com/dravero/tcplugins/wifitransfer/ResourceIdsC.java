/*
 * Holds two constant resource identifiers, arrayFirst and arraySecond, in a class that cannot be
 * instantiated.
 */
package com.dravero.tcplugins.wifitransfer;

public final class ResourceIdsC {
    private ResourceIdsC() {
    }

    public static final int arrayFirst = 0x7f030000;
    public static final int arraySecond = 0x7f030001;
}
