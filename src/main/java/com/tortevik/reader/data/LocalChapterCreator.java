/*
 * Rebuilds a LocalChapter from a parcel. After the first int, a string and then an int go to its
 * constructor, in the order the writer laid them out.
 */
package com.tortevik.reader.data;

import android.os.Parcel;
import android.os.Parcelable;

final class LocalChapterCreator implements Parcelable.Creator {

	LocalChapterCreator() {
	}

	public Object createFromParcel(final Parcel parcel) {
		// the leading int is not used
		parcel.readInt();
		return new LocalChapter(parcel.readString(), parcel.readInt());
	}
	
	public Object[] newArray(int size) {
		return new LocalChapter[size];
	}

}
