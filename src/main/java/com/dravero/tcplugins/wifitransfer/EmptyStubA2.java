/*
 * Final class with no fields and no behaviour beyond a public no-argument constructor.
 */
package com.dravero.tcplugins.wifitransfer;

public final class EmptyStubA2 {

    public EmptyStubA2() {} // public c'tor
}
