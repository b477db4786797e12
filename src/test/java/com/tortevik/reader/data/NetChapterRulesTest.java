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

	@Test
	public void indentedResultsAndChapterListsKeepTheirTexts() throws Exception {
		NetBook book = (NetBook) NetBook.netBookFactory("<results>\n  <book>\n    <title>T</title>\n    <author>A</author>\n  </book>\n</results>", "", 0).get(0);
		assertEquals("T A", book.getTitle() + " " + book.getAuthor());
		NetChapter first = NetChapter.parseChapters("<chapters>\n  <chapter url=\"a\">One</chapter>\n  <chapter url=\"b\">Two</chapter>\n</chapters>", "");
		assertEquals("One Two", first.getLabel() + " " + first.getNext().getLabel());
	}

	@Test
	public void aTextThatBeginsWithItsLabelShowsItOnce() {
		NetChapter chapter = new NetChapter(0, "u", "");
		chapter.setLabel("第1章 下山");
		chapter.content = "<p>第1章 下山</p><p>天亮了。</p>";
		assertEquals("\n第1章 下山\n天亮了。", chapter.getFullText());
		assertEquals(1, chapter.getSpannableText().toString().split("下山").length - 1);
	}
}
