package com.tortevik.reader.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetChapterRulesTest {
	@Test
	public void chapterListsDropPartNumbersAndRepeats() {
		String[] labels = { "Chapter3 Intro", "Intro (2)", "Part 2 Road 3", "Part 2 Road", "Vol", "Vol 2", "(1)", "第一章 (上)" };
		NetChapter first = null, last = null;
		for (int i = 0; i < labels.length; i++) {
			NetChapter chapter = new NetChapter(i, "u" + i, "");
			chapter.setLabel(labels[i]);
			if (last != null)
				last.setNext(chapter);
			first = first == null ? chapter : first;
			last = chapter;
		}
		NetBook book = new NetBook(0, "");
		book.setChapters(first);
		assertEquals("[Intro, Part 2 Road, Vol, (1), 第一章 (上)]", book.getChapters().toString());
		assertEquals(8, book.getAllChapters().size());
	}
}
