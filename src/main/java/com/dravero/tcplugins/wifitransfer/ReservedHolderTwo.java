package com.dravero.tcplugins.wifitransfer;

/**
 * Empty public class that declares no members and holds no state.
 */
public final class ReservedHolderTwo {
}
