/*
 * Holds one chapter of a local text book, located by the character offset where its heading line
 * starts. getPosition pairs that offset with the owning book's id, and writeToParcel writes index,
 * label and offset in that order.
 */
package com.tortevik.reader.data;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalChapter extends Chapter
{

    /**
     * Character offset counted by LocalBook.parseChapters or read from the CHAPTER table.
     */
    private int position;

    public final int getCharOffset()
    {
        return this.position;
    }

    @Override
    public final ReadPosition getPosition()
    {
        return new ReadPosition(position, getBook().getId());
    }

    public LocalChapter(String title, Book book, int position)
    {
        super(title, book);
        this.position = position;
    }

    public LocalChapter(String title, int position)
    {
        super(title);
        this.position = position;
    }

    public static final Parcelable.Creator CREATOR = new LocalChapterCreator();

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(this.getIndex());
        dest.writeString(this.getLabel());
        dest.writeInt(this.position);
    }
}
