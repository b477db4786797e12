/*
 * Rebuilds a NetBook from a parcel. It reads an int and eight strings for the constructor, then a
 * flag that says whether a NetChapter array follows.
 */
package com.tortevik.reader.data;

import android.os.Parcel;
import android.os.Parcelable;

final class NetBookCreator implements Parcelable.Creator {
	
	NetBookCreator() {
	}

	public Object createFromParcel(final Parcel parcel) {
		NetChapter firstChapter = null;
		NetChapter preChapter = null;
		final NetBook netbook = new NetBook(parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readString(),parcel.readString(), parcel.readString(), 
			parcel.readString(), parcel.readString(), parcel.readString()); 
		// Only the exact value 1 marks the chapters as ready; any other int leaves the flag false,
		// and no chapter array is read.
		netbook.chapterReday = parcel.readInt() == 1;
		if (netbook.chapterReday) {
			// link the chapters in order, the book keeps the first one
			for (Parcelable parcelable : parcel.readParcelableArray(NetChapter.class.getClassLoader())) {
				NetChapter chapter = (NetChapter)parcelable;
				if (firstChapter == null) {
					firstChapter = chapter;
				}
				if (preChapter != null) {
					preChapter.setNext(chapter);
				}
				preChapter = chapter;
			}
			// For chapters A, B and C, the loop sets A.next to B and B.next to C, and A is passed
			// here. With an empty array, firstChapter stays null and null is passed.
			netbook.setChapters(firstChapter);
		}
		return netbook;
	}
	
	public Object[] newArray(int size) {
		return new NetBook[size];
	}

}
