/*
 * Declares an empty final class that has no fields or methods.
 */
package com.dravero.tcplugins.wifitransfer;

public final class SettingsHolder {
}
