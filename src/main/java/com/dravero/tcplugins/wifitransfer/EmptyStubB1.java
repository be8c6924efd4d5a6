/*
 * Final class with no fields and no behaviour beyond a public no-argument constructor.
 */
package com.dravero.tcplugins.wifitransfer;

public final class EmptyStubB1 {

    public EmptyStubB1() {} // public c'tor
}
