/*
 * Empty final class; nothing is declared in its body.
 */
package com.android.tcplugins.FileSystem;

public  final class ReservedG2 {

}
