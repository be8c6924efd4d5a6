/*
 * Final class with no fields and no behaviour beyond a public no-argument constructor.
 */
package com.dravero.tcplugins.wifitransfer;

public final class EmptyStubC1 {

    public EmptyStubC1() {} // public c'tor
}
