/*
 * Holds one constant resource identifier named themeId, in a class that cannot be instantiated.
 */
package com.dravero.tcplugins.wifitransfer;

public final class ResourceIdsA {
    private ResourceIdsA() {
    }

    public static final int themeId = 0x7f010000;
}
