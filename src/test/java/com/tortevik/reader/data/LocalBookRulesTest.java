package com.tortevik.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tortevik.reader.booklib.BookLibDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under local books: chapter headings and revert strings. */
@RunWith(RobolectricTestRunner.class)
public class LocalBookRulesTest {
	private int books = 0;

	/** The chapters parseChapters finds, as "label@char offset". */
	private String chapters(String text) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		BookLibDatabase.init(context);
		String id = "b" + books++;
		File file = new File(context.getFilesDir(), id + ".txt");
		if (text != null)
			Files.write(file.toPath(), text.getBytes("UTF-8"));
		LocalBook book = new LocalBook(id, id, null, null, null, file.getPath(), id);
		book.parseChapters();
		assertTrue(book.isChapterReday());
		// the scan leaves no handle on the file open
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(file.getCanonicalPath().equals(fd.getCanonicalPath()));
		StringBuilder found = new StringBuilder();
		for (Object c : book.getChapters())
			found.append(c).append('@').append(((LocalChapter) c).getCharOffset()).append(';');
		return found.toString();
	}

	@Test
	public void headingsNeedABlankBeforeThemAndTheCommonestPatternWins() throws Exception {
		// the first line is a chapter of its own; a heading at the line start is not one
		assertEquals("序@0;第一章 甲@2;第2章 乙@17;", chapters("序\n  第一章 甲\n第三章 不算\n\t第2章 乙\n"));
		// more volume headings than chapter headings: the volumes win
		assertEquals("卷首@0;第一卷 b@11;第二卷 c@19;", chapters("卷首\n  第1章 a\n  第一卷 b\n  第二卷 c\n"));
		// the bare forms "12章" and "卷三" are headings too
		assertEquals("x@0;12章 a@2;13章 b@9;", chapters("x\n 12章 a\n 13章 b\n 卷三 c\n"));
		assertEquals("x@0;卷三 c@2;卷四 d@8;", chapters("x\n 卷三 c\n 卷四 d\n 12章 a\n"));
		// a tie keeps the earlier pattern
		assertEquals("序@0;第1章 a@2;", chapters("序\n  第1章 a\n  第一卷 b\n"));
		// a missing file gives no chapters, and they count as ready
		assertEquals("", chapters(null));
	}

	@Test
	public void revertStringOfANetBookBringsItBack() {
		Context context = RuntimeEnvironment.getApplication();
		assertNull(LocalBookStore.loadRevertBook(context));
		NetBook net = new NetBook(7, "n1", "Title", "Author", "Press", "Plot", "thumb", "url", "GBK");
		context.getSharedPreferences("com.tortevik.reader", 0).edit()
				.putString(Book.REVERT_PREFERENCE_NAME, net.getRevertStr()).commit();
		Book back = LocalBookStore.loadRevertBook(context);
		assertTrue(back instanceof NetBook);
		assertEquals("n1", back.getId());
		assertEquals("Title", back.getTitle());
		assertEquals("Plot", back.getPlot());
		assertEquals(net.getRevertStr(), back.getRevertStr());
	}
}
