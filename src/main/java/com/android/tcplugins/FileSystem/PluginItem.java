/*
 * A single listing entry that is passed across processes as a Parcelable and sorted by name.
 * writeToParcel and readFromParcel must keep the same field order. compareTo orders items by name,
 * ignoring case.
 */
package com.android.tcplugins.FileSystem;

import android.os.Parcel;
import android.os.Parcelable;

public class PluginItem implements Parcelable, Comparable
{
    public String name = null;
    public String path = null;
	public boolean isDirectory = false;
	/**
	 * size and modifiedTime stay -1 until they are filled in.
	 */
	public long size = -1;
	public long modifiedTime = -1;
	public int attributes = 0;
	public int permissions = 0;
    public int status = 0;

	public PluginItem()
	{
	}
    PluginItem(Parcel in) {
        readFromParcel(in);
    }

    public int compareByName(PluginItem other)
    {
        // Both names must be non-null.
        return this.name.compareToIgnoreCase(other.name);
    }
	
	public void readFromParcel(Parcel in) {
		name = in.readString();
		path = in.readString();
		isDirectory = (in.readByte() != 0);
		size = in.readLong();
        modifiedTime = in.readLong();
        attributes = in.readInt();
        permissions = in.readInt();
        status = in.readInt();
    }

	public static final Parcelable.Creator CREATOR = new PluginItemCreator();
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
		// The boolean travels as one byte and is read back as true for any non-zero value.
		dest.writeByte((byte)(isDirectory ? 1 : 0));
		dest.writeLong(size);
        dest.writeLong(modifiedTime);
        dest.writeInt(attributes);
		dest.writeInt(permissions);
		dest.writeInt(status);
	}

	@Override
	public int compareTo(Object anotherPluginItem) {
		return compareByName((PluginItem) anotherPluginItem);
	}
}
