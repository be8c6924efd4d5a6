/*
 * Named item with an optional start and end range. Both ends are -1 unless the three-argument
 * constructor supplies them, and the no-argument constructor also sets the name to "".
 */
package com.android.tcplugins.FileSystem;

public class RootItem {
    public RootItem() {
        name = "";
        rangeStart=-1;
        rangeEnd=-1;
    }

    public RootItem(String s) {
        name = s;
        rangeStart=-1;
        rangeEnd=-1;
    }

    public RootItem(String s, long start, long end) {
        name = s;
        rangeStart=start;
        rangeEnd=end;
    }

    public String name;
    public long rangeStart;
    public long rangeEnd;
}; // class RootItem
