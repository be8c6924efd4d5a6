/*
 * Rebuilds PluginItem objects from parcels and allocates arrays of them for Android's Parcelable
 * machinery.
 */
package com.android.tcplugins.FileSystem;

import android.os.Parcel;
import android.os.Parcelable;

class PluginItemCreator implements Parcelable.Creator<PluginItem> {
	@Override
	public PluginItem createFromParcel(Parcel parcel) {
		return new PluginItem(parcel);
	}

	@Override
	public PluginItem[] newArray(int size) {
		return new PluginItem[size];
	}
}
