/*
 * Final class with no fields and no behaviour beyond a public no-argument constructor.
 */
package com.dravero.tcplugins.wifitransfer;

public final class EmptyStubBU {

    public EmptyStubBU() {} // public c'tor
}
