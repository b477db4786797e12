/*
 * Represents a book kept as a local text file, with an optional cover image beside it that shares
 * its base name. Chapters come either from the CHAPTER table through getChapters or from
 * parseChapters, which scans the file for heading lines and writes what it finds into that table.
 * prepareChapter starts that work on a separate thread through ChangeNotifyTask. Thumbnails are
 * decoded again on each getThumb call, using the ThumbSpec stored by prepareThumb. deleteBook
 * removes the file, its cover and its database rows, and writeToParcel flattens the book together
 * with any loaded chapters.
 */
package com.tortevik.reader.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.tortevik.android.comm.BitmapUtils;
import com.tortevik.reader.LocalBookMovement;
import com.tortevik.reader.ReaderMovementMethod;
import com.tortevik.reader.booklib.BookLibDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalBook extends Book
{

    /**
     * File system path of the book's text file; the cover image is found by replacing its last
     * extension.
     */
    String path;

    /**
     * Heading patterns tried on every line, each with leading whitespace, a number in Arabic
     * digits or Chinese numerals, and 章 (chapter) or 卷 (volume), capturing the heading up to the
     * line end in group 1.
     */
    static final String[] chapterTitlePatterns = { "\\s+(第\\s*[0123456789零一二三四五六七八九十百千万壹贰叁肆伍陆柒捌仇拾]+\\s*章[^\n]*)\n",
            "\\s+([0123456789零一二三四五六七八九十百千万壹贰叁肆伍陆柒捌仇拾]+\\s*章[^\n]*)\n",
            "\\s+(第\\s*[0123456789零一二三四五六七八九十百千万壹贰叁肆伍陆柒捌仇拾]+\\s*卷[^\n]*)\n",
            "\\s+(卷\\s*[0123456789零一二三四五六七八九十百千万壹贰叁肆伍陆柒捌仇拾]+[^\n]*)\n", };

    /**
     * Cover extensions are tried in this order, so a .jpg wins over a .png with the same base
     * name.
     */
    private final String[] imageSuffixes = { ".jpg", ".png" };

    /**
     * Stays null until chapters are parsed or loaded from the database; isChapterReday treats null
     * as not ready.
     */
    List chapters = null;

    /**
     * Set only by prepareThumb; it does not mean a decoded image is cached.
     */
    private boolean thumbReady = false;

    private ThumbSpec thumbOptions;

    public LocalBook()
    {
        super();
    }

    @Override
    public boolean isChapterReday()
    {
        // Goes through getChapters, so the first call may query the database.
        if (getChapters() != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public ReaderMovementMethod createBookMovementMethod()
    {
        return new LocalBookMovement(this);
    }

    @Override
    public boolean isThumbReday()
    {
        return thumbReady;
    }

    @Override
    public String getRevertStr()
    {
        // Combines a leading "1", the separator defined on NetBook and the book's id.
        return "1" + NetBook.REVERT_STR_SPLIT + getId();
    }

    public LocalBook(String id, String title, String author, String press, String plot, String path, String bookId)
    {
        super(id, title, author, press, plot);
        setBookId(bookId);
        this.path = path;
    }

    public final String getPath()
    {
        return path;
    }

    @Override
    public void prepareThumb(ThumbSpec options)
    {
        // Only records the spec; decoding happens later in decodeThumb.
        thumbReady = true;
        this.thumbOptions = options;
    }

    @Override
    public void prepareChapter()
    {
        // The scan runs off the calling thread, and ChangeNotifyTask receives this book.
        Thread downloadThread = new Thread(new ChangeNotifyTask(this));
        downloadThread.start();
    }

    /**
     * Scans the text file for chapter headings, keeps the heading pattern with the most
     * matches and stores the resulting chapters in the database.
     */
    void parseChapters()
    {
        // One candidate chapter list per pattern, indexed like chapterTitlePatterns.
        List<List> candidates = new ArrayList<List>();
        Integer[] counts = new Integer[chapterTitlePatterns.length];
        for (int i = 0; i < chapterTitlePatterns.length; i++)
        {
            candidates.add(new ArrayList());
            counts[i] = 0;
        }
        // The reader is closed when the scan ends, whether it succeeds or throws.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)), 20480))
        {
            // Character offset of the current line's start, counting one character for each line
            // break.
            int position = 0;
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                // readLine strips the line break, so it is added back for the patterns, which need
                // a trailing newline.
                String text = line + "\n";
                for (int i = 0; i < chapterTitlePatterns.length; i++)
                {
                    // The text holds a single line, so a match needs whitespace at the start of
                    // that line before the heading.
                    Matcher matcher = Pattern.compile(chapterTitlePatterns[i]).matcher(text);
                    if (matcher.find())
                    {
                        candidates.get(i).add(new LocalChapter(matcher.group(1), this, position));
                        counts[i]++;
                    }
                    else if (position == 0)
                    {
                        // the first line counts as a chapter of its own
                        candidates.get(i).add(new LocalChapter(text.substring(0, text.length() - 1), this, position));
                        counts[i]++;
                    }
                }
                // Example: a first line "abc" becomes "abc\n", so the next line starts at offset
                // 4.
                position = text.length() + position;
            }
            // Keeps the list with the most entries; only a strictly larger list replaces the
            // current choice, so on ties the earlier pattern wins. Example: sizes 3, 5, 5 and 0
            // select the second pattern.
            this.chapters = candidates.get(0);
            for (List candidate : candidates)
            {
                if (candidate.size() > 0 && candidate.size() > this.chapters.size())
                {
                    this.chapters = candidate;
                }
            }
            // All rows go in one transaction, so a failure stores none of them; endTransaction
            // rolls back unless setTransactionSuccessful was reached.
            SQLiteDatabase database = BookLibDatabase.getInstance().getWritableDatabase();
            try
            {
                database.beginTransaction();
                try
                {
                    // Each row holds the book id, chapter index, label and character offset, the
                    // columns getChapters reads back.
                    for (Chapter chapter : (List<Chapter>) this.chapters)
                    {
                        database.execSQL(
                                "INSERT INTO CHAPTER(BOOK_ID,CHAPTER_INDEX,NAME,POSITION) VALUES(?,?,?,?)",
                                new String[] { getId(), String.valueOf(chapter.getIndex()), chapter.getLabel(),
                                        String.valueOf(((LocalChapter) chapter).getCharOffset()) });
                    }
                    database.setTransactionSuccessful();
                }
                finally
                {
                    database.endTransaction();
                }
            }
            finally
            {
                database.close();
            }
        }
        catch (IOException e)
        {
            // An unreadable file leaves an empty, non-null list, so isChapterReday then reports
            // true with no chapters.
            this.chapters = new ArrayList();
            Log.e("LocalBook", e.getMessage(), e);
        }
    }

    @Override
    public List getChapters()
    {
        // Reads the database only while nothing is held in memory.
        if (this.chapters == null)
        {
            List chapters = new ArrayList();
            SQLiteDatabase database = BookLibDatabase.getInstance().getReadableDatabase();
            try
            {
                Cursor chaptersCursor = database.rawQuery(
                        "SELECT CHAPTER_INDEX,NAME,POSITION FROM CHAPTER WHERE BOOK_ID=? ORDER BY CHAPTER_INDEX",
                        new String[] { getId() });
                try
                {
                    // Rows arrive sorted by CHAPTER_INDEX, so the list keeps chapter order.
                    while (chaptersCursor.moveToNext())
                    {
                        chaptersCursor.getInt(0);
                        String title = chaptersCursor.getString(1);
                        int position = chaptersCursor.getInt(2);
                        chapters.add(new LocalChapter(title, this, position));
                    }
                }
                finally
                {
                    chaptersCursor.close();
                }
                // An empty result is not cached, so chapters stays null and the next call queries
                // again.
                if (chapters.size() > 0)
                {
                    this.chapters = chapters;
                }
            }
            finally
            {
                database.close();
            }
        }
        return this.chapters;
    }

    private Bitmap decodeThumb()
    {
        // Drops the last extension; for example "books/a.txt" becomes "books/a".
        String imagePath = path.replaceAll("\\.[^\\.]+$", "");
        File file = null;
        for (String suffix : imageSuffixes)
        {
            file = new File(imagePath + suffix);
            if (file.exists())
            {
                break;
            }
        }
        Bitmap bitmap = null;
        // When neither candidate exists, file is the last one tried and the method returns null.
        if (file.exists())
        {
            if (this.thumbOptions != null)
            {
                BitmapFactory.Options defaultOptions = new BitmapFactory.Options();
                // The first pass reads only the image size, without allocating pixels.
                defaultOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), defaultOptions);
                defaultOptions.inJustDecodeBounds = false;
                // Sample size is the width divided by 200, truncated; a 900-pixel-wide image gives
                // 4, and anything under 200 pixels gives 0, which is raised to 1.
                int scale = (int) (defaultOptions.outWidth / 200f);
                if (scale <= 0)
                {
                    scale = 1;
                }
                defaultOptions.inSampleSize = scale;
                Bitmap scaleBitmap = BitmapFactory.decodeFile(file.getPath(), defaultOptions);
                if (scaleBitmap == null)
                {
                    bitmap = null;
                }
                else
                {
                    // The subsampled image is then scaled to the exact size the spec asks for, and
                    // its corners are rounded when a radius is set.
                    bitmap = Bitmap.createScaledBitmap(scaleBitmap, thumbOptions.width, thumbOptions.height, true);
                    if (thumbOptions.cornerRadius > 0)
                    {
                        bitmap = BitmapUtils.roundCorners(bitmap, thumbOptions.cornerRadius);
                    }
                    // The spec's overlay bitmap is read under its lock, which is released even if
                    // overlay throws.
                    thumbOptions.lock();
                    try
                    {
                        if (thumbOptions.getBitmap() != null)
                        {
                            bitmap = BitmapUtils.overlay(bitmap, thumbOptions.getBitmap(), thumbOptions.shadow);
                        }
                    }
                    finally
                    {
                        thumbOptions.unlock();
                    }
                }
            }
            else
            {
                // Without a spec the image is decoded at full size.
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
        }
        return bitmap;
    }

    @Override
    public Bitmap getThumb()
    {
        // Each call reads and decodes the image file again.
        return decodeThumb();
    }

    public final void deleteBook()
    {
        // Removes the text file, then its cover images, then the database rows; any file that is
        // missing is skipped.
        File f = new File(path);
        if (f.exists())
        {
            f.delete();
        }
        String imagePath = path.replaceAll("\\.[^\\.]+$", "");
        for (String suffix : imageSuffixes)
        {
            File file = new File(imagePath + suffix);
            if (file.exists())
            {
                file.delete();
            }
        }
        SQLiteDatabase db = BookLibDatabase.getInstance().getWritableDatabase();
        try
        {
            LocalBookStore.getInstance().deleteBook(db, getId());
        }
        finally
        {
            db.close();
        }
    }

    /**
     * Created along with the book, so it is bound to the Looper of the thread that constructs it.
     */
    Handler handler = new Handler();

    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator CREATOR = new LocalBookCreator();

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.getId());
        dest.writeString(this.getTitle());
        dest.writeString(this.getAuthor());
        dest.writeString(this.getPress());
        dest.writeString(this.getPlot());
        dest.writeString(path);
        dest.writeString(getBookId());
        // A 1 or 0 flag tells a reader whether a chapter array follows; a reader must take the
        // fields in the same order they are written here.
        dest.writeInt(chapters != null ? 1 : 0);
        if (chapters != null)
        {
            dest.writeParcelableArray(
                    (Chapter[]) this.chapters.toArray(new Chapter[this.chapters.size()]), flags);
        }
    }
}
