/*
 * Rebuilds a LocalBook from a parcel. It reads seven strings for the constructor, then an int
 * flag, and a LocalChapter array follows only when that flag is 1; fields must be read in the
 * order they were written.
 */
package com.tortevik.reader.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

final class LocalBookCreator implements Parcelable.Creator {

	LocalBookCreator() {
	}

	public Object createFromParcel(final Parcel parcel) {
		final LocalBook localBook = new LocalBook(parcel.readString(), parcel.readString(), parcel.readString(),parcel.readString(), parcel.readString(), 
			parcel.readString(), parcel.readString()); 
		if (parcel.readInt() == 1) {
			List chapters = new ArrayList(); 
			for (Parcelable parcelable : parcel.readParcelableArray(LocalChapter.class.getClassLoader())) {
				((LocalChapter)parcelable).setBook(localBook);
				chapters.add(parcelable);
			}
			// The book's chapter list is replaced only for a non-empty array, so an empty array
			// leaves the constructor's list in place.
			if (chapters.size() > 0)
				localBook.chapters = chapters;
		}
		return localBook;
	}
	
	public Object[] newArray(int size) {
		return new LocalBook[size];
	}

}
