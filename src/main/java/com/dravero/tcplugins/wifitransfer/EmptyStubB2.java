/*
 * Final class with no fields and no behaviour beyond a public no-argument constructor.
 */
package com.dravero.tcplugins.wifitransfer;

public final class EmptyStubB2 {

    public EmptyStubB2() {} // public c'tor
}
