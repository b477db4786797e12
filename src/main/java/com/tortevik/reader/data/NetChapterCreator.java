/*
 * Rebuilds a NetChapter from an int, two strings and a label. The content is read only when the
 * next int is 1; otherwise the constructor's value stays.
 */
package com.tortevik.reader.data;

import android.os.Parcel;
import android.os.Parcelable;

final class NetChapterCreator implements Parcelable.Creator {

	NetChapterCreator() {
	}

	public Object createFromParcel(final Parcel parcel) {
		final NetChapter netChapter = new NetChapter(parcel.readInt(), parcel.readString(),parcel.readString());
		netChapter.setLabel(parcel.readString());
		if (parcel.readInt() == 1) netChapter.content = parcel.readString();
		return netChapter;
	}
	
	public Object[] newArray(int size) {
		return new NetChapter[size];
	}

}
