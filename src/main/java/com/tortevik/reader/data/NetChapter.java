/*
 * Models one chapter of a network book as a node in a doubly linked chapter list, whose HTML-like
 * content is fetched through DownloadManager and turned into styled reader text. download
 * registers the chapter as a listener and starts the fetch; the complete, fail and cancel
 * callbacks clear the downloading flag and unregister, and the first two also tell the book's
 * chapter listener, with code 1 or 2. getSpannableText must run before getTextLength, and the
 * plain-text helpers need content to be set. parseChapters builds the list from a chapter XML
 * listing, and the parcel methods write index, url, charset, label and optional content.
 */
package com.tortevik.reader.data;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.tortevik.android.comm.TextUtil;
import com.tortevik.download.DownloadListener;
import com.tortevik.reader.ChapterLinkSpan;
import com.tortevik.reader.ReaderCharacterStyle;
import com.tortevik.reader.booklib.ReaderActivity;
import com.tortevik.reader.download.DownloadManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 表示网络书籍章节
 */
public class NetChapter extends Chapter implements DownloadListener {

	/**
	 * Set in download() and cleared by any callback or unsubscribe; it keeps a second fetch from
	 * starting.
	 */
	private boolean downloading = false;
	private boolean downloadFailed = false;
	private String url, charset;
	private NetChapter previous, next;
	/**
	 * Raw downloaded markup; null until a download completes, and cleared again by download() and
	 * reset().
	 */
	String content;
	/**
	 * -1 until getSpannableText records the length of the text it built.
	 */
	private int textLength = -1;

	public final String getUrl() {
		return url;
	}

	/**
	 * Links both directions, so chapter must not be null.
	 */
	public final void setNext(NetChapter chapter) {
		chapter.previous = this;
		this.next = chapter;
	}

	public NetChapter(int index, String url, String charset) {
		super(index);
		this.url = url;
		this.charset = charset;
	}

	@Override
	public final ReadPosition getPosition() {
		return new ReadPosition(getIndex(), getBook().getId());
	}

	public final boolean isLast() {
		return next == null;
	}

	public final boolean isFirst() {
		return previous == null;
	}

	public final NetChapter getPrevious() {
		return previous;
	}

	public final NetChapter getNext() {
		return next;
	}

	/**
	 * Adds the label as its own line only when the text doesn't already begin with it: label "Ch5"
	 * and text "Intro" give "Ch5\nIntro\n".
	 */
	public final String getFullText() {
		String text = toPlainText();
		if (beginsWithLabel(text)) {
			return text;
		} else {
			return getLabel() + "\n" + text + "\n";
		}
	}

	/**
	 * Whether text starts with the label, after any white space, and white space follows it.
	 */
	private boolean beginsWithLabel(String text) {
		return text.matches("(?s)^\\s*" + TextUtil.escapeRegex(getLabel().trim()) + "\\s+.*");
	}

	public final boolean isDownloadFailed() {
		return downloadFailed;
	}

	/**
	 * Throws until getSpannableText has run at least once.
	 */
	public final int getTextLength() {
		if (textLength == -1) {
			throw new IllegalStateException("mast call getViewText");
		}
		return textLength;
	}

	/**
	 * Order matters: <p> tags become line breaks before all other tags are stripped, and &lt;/&gt;
	 * are decoded last so decoded brackets are not removed as tags. Throws if content is null.
	 */
	private String toPlainText() {
		// Example: "<p class=x>Hi</p>&lt;b&gt;" becomes "\nHi<b>".
		return content.replace("</p>", "")
				.replace("&nbsp;", " ").replace("&quot;", "\"")
				.replaceAll("<p[^>]*?>", "\n").replaceAll("<[^>]*?>", "")
				.replace("&lt;", "<").replace("&gt;", ">");
	}

	/**
	 * Each line is trimmed, prefixed with the indentation and ended with a newline, and a blank
	 * line is added at the end. indentPos records where each indentation starts before any label
	 * is inserted, so offsets shift by prefix (label length plus one for the newline). With label
	 * "Ch1", indentation "  " and lines "a" and "b", the text becomes "Ch1\n  a\n  b\n\n", with
	 * indent spans at 4-6 and 8-10. The bold span always covers the first getLabel().length()
	 * characters.
	 */
	public final Spannable getSpannableText() {
		if (!downloadFailed) {
			StringBuffer viewText = new StringBuffer("");
			String chapter = toPlainText();
			String[] lines = chapter.split("\n");
			List<Integer> indentPos = new ArrayList<Integer>();
			for (String line : lines) {
				indentPos.add(viewText.length());
				viewText.append(ReaderActivity.indentation);
				viewText.append(line.trim());
				viewText.append("\n");
			}
			viewText.append("\n");
			int prefix = 0;
			if (!beginsWithLabel(viewText.toString())) {
				viewText.insert(0, getLabel() + "\n");
				prefix = 1 + getLabel().length();
			}
			Spannable spannable = new SpannableString(viewText.toString());
			spannable.setSpan(new StyleSpan(Typeface.BOLD), 0,
					getLabel().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			for (Integer pos : indentPos) {
				spannable.setSpan(new ReaderCharacterStyle(), pos + prefix, pos
						+ prefix + ReaderActivity.indentation.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			textLength = spannable.length();
			return spannable;
		} else {
			// On failure the text shows the retry message while a new fetch is running, or the
			// failure message otherwise, and one ChapterLinkSpan bound to this chapter covers it
			// all.
			SpannableString text;
			if (downloading) {
				text = new SpannableString("\n" + getLabel() + " "
						+ ReaderActivity.retryLoadText + "\n");
			} else {
				text = new SpannableString("\n" + getLabel() + " "
						+ ReaderActivity.loadFailText + "\n");

			}
			text.setSpan(new ChapterLinkSpan(this), 0, text.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textLength = text.length();
			return text;
		}
	}

	/**
	 * Throws when the chapter has no book or the book isn't a NetBook, which also makes the
	 * callbacks and download throw.
	 */
	private NetBook getNetBook() {
		if (getBook() != null && getBook() instanceof NetBook) {
			return (NetBook) getBook();
		} else {
			throw new IllegalStateException(
					"NetChpate's book is null or not a NetBook");
		}
	}

	/**
	 * Only cancels a fetch in progress; the listener is removed in onDownloadCancel, not here.
	 */
	public final void unsubscribe() {
		if (downloading) {
			downloading = false;
			DownloadManager.getInstance().cancel(url);
		}
	}

	public final String getTitle() {
		String title = getLabel().trim();
		// Drops a trailing bracketed number in ASCII or full-width brackets: "Rain (2)" becomes
		// "Rain". The (?<!^) lookbehind keeps a title made only of that bracket.
		if (title.matches("^(.|\\s)+?(\\(|\uff08) *\\d*[零一二三四五六七八九十壹贰叁肆伍陆柒捌玖拾]* *(\\)|\uff09)$")) {
			title = title
					.replaceAll(
							"(?<!^)(\\(|\uff08) *\\d*[零一二三四五六七八九十壹贰叁肆伍陆柒捌玖拾]* *(\\)|\uff09)$",
							"").trim();
		} else if (title.matches("^Chapter\\d+(.|\\s)+$")) {
			// Otherwise a leading "Chapter" and its digits are removed: "Chapter12 Dawn" becomes
			// "Dawn".
			title = title.replaceAll("^Chapter\\d+(?!$)", "").trim();
		}
		// When a numeral is followed by more text that ends in digits, those trailing digits are
		// removed: "Part 3 Night 2" becomes "Part 3 Night".
		if (title.matches("^(.|\\s)*?([零一二三四五六七八九十壹贰叁肆伍陆柒捌玖拾]|\\d)+(.|\\s)+?\\d+$")) {
			title = title.replaceAll("(?<!^)\\d+$", "").trim();
		}
		return title;
	}

	@Override
	public void onDownloadCancel(String downAddress) {
		downloading = false;
		DownloadManager.getInstance().removeListener(this);
	}

	@Override
	public void onDownloadComplete(String downAddress, Object result) {
		downloading = false;
		downloadFailed = false;
		// Cast to String, so the download must deliver text.
		content = (String) result;
		DownloadManager.getInstance().removeListener(this);
		if (getNetBook().getChapterDataChangedListener() != null) {
			getNetBook().getChapterDataChangedListener().onNotifyDataChanged(
					this, 1, result);
		}
	}

	@Override
	public void onDownloadFail(String downAddress, int errorCode) {
		downloading = false;
		downloadFailed = true;
		DownloadManager.getInstance().removeListener(this);
		if (getNetBook().getChapterDataChangedListener() != null) {
			getNetBook().getChapterDataChangedListener().onNotifyDataChanged(
					this, 2, new Integer(errorCode));
		}
	}

	public final boolean hasContent() {
		return content != null;
	}

	/**
	 * Clears content first so hasContent is false while fetching; the task comes from the scraper
	 * registered for the book's scraper id. The flag is set only after downloadBookText returns.
	 */
	public final void download() {
		if (!downloading) {
			content = null;
			DownloadManager.getInstance().addListener(this);
			DownloadManager.getInstance().downloadBookText(
					Scraper.getScraper(getNetBook().getScraperId()).buildTask(),
					url, charset);
			downloading = true;
		}
	}

	public final void reset() {
		content = null;
		unsubscribe();
	}

	@Override
	public boolean subscribed(String downAddress) {
		// Matches callbacks by exact URL.
		return downAddress.equals(url);
	}

	public static final Parcelable.Creator CREATOR = new NetChapterCreator();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(getIndex());
		out.writeString(url);
		out.writeString(charset);
		out.writeString(getLabel());
		// The 0/1 flag tells the reader whether a content string follows; links to other chapters,
		// the book and download state are not written.
		out.writeInt(content == null ? 0 : 1);
		if (content != null) {
			out.writeString(content);
		}
	}

	/**
	 * Each <chapter> element becomes the next chapter in a linked list indexed from 0. Any text
	 * event other than white space sets the label of the most recently opened chapter. Returns
	 * null when there is no chapter element.
	 */
	public static NetChapter parseChapters(String xml, String charset)
			throws IOException, XmlPullParserException {
		// The url attribute is read with no namespace, so a chapter without one gets a null url.
		// Text inside nested elements also sets the label, and a later text event replaces an
		// earlier one. Example: <list><chapter url="a">One</chapter><chapter
		// url="b">Two</chapter></list> gives chapter 0 "One" linked to chapter 1 "Two".
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xml));
		int eventType = xpp.getEventType();
		NetChapter root = null;
		NetChapter current = root;
		int i = 0;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if ("chapter".equals(xpp.getName())) {
					NetChapter chapter = new NetChapter(i++,
							xpp.getAttributeValue(null, "url"), charset);
					if (current != null) {
						current.setNext(chapter);
					}
					if (root == null) {
						current = root = chapter;
					} else {
						current = chapter;
					}
				}
			} else if (eventType == XmlPullParser.TEXT) {
				// White space between chapter elements is not a label.
				if (current != null && !xpp.isWhitespace()) {
					current.setLabel(xpp.getText());
				}
			}
			eventType = xpp.next();
		}
		return root;
	}

	@Override
	public String toString() {
		return getTitle();
	}

}
