/*
 * Final class with no members; only the implicit default constructor exists.
 */
package com.dravero.tcplugins.wifitransfer;

public final class HotspotCallback {
}
