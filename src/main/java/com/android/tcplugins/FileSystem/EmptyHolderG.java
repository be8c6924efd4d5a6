/*
 * Declares an empty public final class with no members of its own.
 */
package com.android.tcplugins.FileSystem;

public final class EmptyHolderG {
}
