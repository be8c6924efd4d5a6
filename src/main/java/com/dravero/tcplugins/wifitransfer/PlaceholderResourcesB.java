/*
 * Declares an empty final class with no fields or methods.
 */
package com.dravero.tcplugins.wifitransfer;

public final class PlaceholderResourcesB {
}
