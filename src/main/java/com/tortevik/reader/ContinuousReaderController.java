/*
 * Shows a networked book in a TextView as one scrolling text that holds a sliding window of
 * chapters. topChapter and bottomChapter are the next chapters to load above and below that
 * window, and null means that edge is the book's start or end. reload clears the text;
 * restoreState sets bottomChapter to the saved chapter, and while active is false adjustScroll
 * keeps loading neighbours around the saved offset before posting a LineChangeNotifier. Chapter
 * downloads return through onNotifyDataChanged, which places the text at an edge or over its
 * ChapterLinkSpan. Key and touch handlers move a selection over visible ClickableSpans and click
 * them.
 */
package com.tortevik.reader;

import android.text.Editable;
import android.text.Layout;
import android.text.NoCopySpan;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tortevik.android.comm.ChangeListener;
import com.tortevik.reader.data.Book;
import com.tortevik.reader.data.NetBook;
import com.tortevik.reader.data.NetChapter;
import com.tortevik.reader.data.ReadPosition;

import java.util.Iterator;

public final class ContinuousReaderController extends ContinuousScrollReader implements ChangeListener {
	private NetBook book;
	private boolean initialized = false;
	/**
	 * The chapter that the next prepend will load; null once the text starts at the book's first
	 * chapter.
	 */
	private NetChapter topChapter;
	/**
	 * The chapter that the next append will load; null once the text ends at the book's last
	 * chapter.
	 */
	private NetChapter bottomChapter;
	/**
	 * False while the saved position is being filled in after reload; trims and scroll-driven edge
	 * loads do nothing until it is true.
	 */
	boolean active = false;
	/**
	 * During fill mode this is the saved position as a character offset into the text, or as a
	 * fraction below 1 of the first chapter before that chapter is appended.
	 */
	float progress = 0;
	/**
	 * These four are returned by the getters below; lineEndFactor and lineStartFactor are also page
	 * multipliers in the trims.
	 */
	private int lineEndFactor = 4;
	private int retainLines = 18;
	private int lineStartFactor = 2;
	private int trimThreshold = 4;
	/**
	 * A zero-width marker at offset 0 that onTakeFocus sets when focus arrives backward, so link
	 * navigation starts from the end of the text.
	 */
	private static Object sentinelSpan = new NoCopySpan.Concrete();
	/**
	 * Fill-mode step run after each edge load: it updates the saved offset, then loads one more
	 * chapter if less than one page of text lies above the offset or less than two pages lie below
	 * it. For example, progress 0.4 with a 5000-character first chapter becomes offset 2000; with
	 * an 800-character page, 2000 is above 800 and 3000 remaining is above 1600, so no load is
	 * needed and the notifier is posted.
	 */
	private void adjustScroll(final int textLength, boolean appended, boolean failed){
		if(!failed){
			if(!appended){
				// Prepended text pushes the saved spot down by the inserted length.
				progress+=textLength;
			}else{
				// Only a proportion is scaled; an offset of 1 or more is left alone by later
				// appends.
				if(progress>0&&progress<1){
					progress = (int) (progress * textLength);
				}
			}
			int pageSize = visibleCharCount();
			if(progress<=pageSize &&topChapter!=null){
				// Each load either re-enters this method through prependChapter or appendChapter,
				// or waits for a download callback, so only one edge is filled per step.
				loadTop();
				return;
			}
			if(textView.getText().length()-progress<=pageSize*2 &&bottomChapter!=null){
				loadBottom();
				return;
			}
		}else{
			// A failed chapter puts the offset at the edge where its text was placed.
			if(appended){
				progress = 0;
			}else{
				progress = textLength;
			}
		}
		
		textView.post(new LineChangeNotifier(this));
	}
	/**
	 * Moves bottomChapter forward before appending, so a further load asks for the chapter after
	 * this one.
	 */
	private void appendChapter(NetChapter content) {
		if(!content.isLast()){
			this.bottomChapter = content.getNext();
		}else{
			this.bottomChapter = null;			
		}
		this.textView.append(content.getSpannableText());
		content.reset();
		if (!active) {
			adjustScroll(content.getTextLength(), true, content.isDownloadFailed());
		} else if (!content.isDownloadFailed() && content.getTextLength() < visibleCharCount()) {
			appendLines(visibleCharCount() - content.getTextLength());
		}
		if (this.listener != null)
			this.listener.onNotifyDataChanged(this,
					1007, null);
	}

	@Override
	protected final void appendLines(int lineCount) {
		if (active) {
			loadBottom();
		}
	}
	@Override
	public final void release() {
		this.book.cancelDownloadBook();
	}

	@Override
	public final void onScrollProgress(float progress) {
		// Percent per chapter, e.g. 20 chapters give 5, so progress 37 maps to chapter 7 at 0.4 of
		// its length.
		float progressStep = 100*(1f/this.book.getAllChapters().size());
		int chapterIndex = progressStep<=0? 0 :(int) (progress/progressStep);
		onScrollPosition(new ReadPosition(chapterIndex,(progress-progressStep*chapterIndex)/progressStep,progress));
	}

	@Override
	protected final void trimEnd(Spannable text) {
		if (!this.active) {
			return;
		}
		NetChapter lastChapter;
		// The chapter at the end of the text is the one before bottomChapter, or the book's last
		// chapter when the bottom edge is reached.
		if(bottomChapter ==null){
			lastChapter = book.getLastChapter();
		}else{
			if(bottomChapter.isFirst())return;
			lastChapter = bottomChapter.getPrevious();
		}

		// Nothing is trimmed while the text still starts at the book's start or while no chapter
		// lies between the two edges.
		if(topChapter==null||
				lastChapter ==topChapter)return;
		
		Layout layout = textView.getLayout();
		if(layout !=null){
			int pad = this.textView.getTotalPaddingTop()
					+ this.textView.getTotalPaddingBottom();
			int offsetTop = textView.getScrollY();
			int line = layout.getLineForVertical(this.textView.getHeight() - pad + offsetTop);
			int bottomLen = text.length()-layout.getLineEnd(line)-this.lineEndFactor*visibleCharCount();
			if(lastChapter.getTextLength()<bottomLen){
				Editable editable = textView.getEditableText();
				editable.delete(editable.length()-lastChapter.getTextLength(), editable.length());
				// Setting bottomChapter to the removed chapter makes loadBottom fetch it again
				// when the reader scrolls back down.
				bottomChapter = lastChapter;
			}
		}
	}

	@Override
	protected final void trimStart(Spannable text, int skipThreshold) {
		if (!this.active) {
			return;
		}
		NetChapter firstChapter;
		if(topChapter ==null){
			firstChapter = book.getFirstChapter();
		}else{
			if(topChapter.isLast())return;
			firstChapter = topChapter.getNext();
		}

		if(bottomChapter==null||
				firstChapter ==bottomChapter)return;
		
		Layout layout = textView.getLayout();
		if(layout !=null){
			int scrollY = textView.getScrollY();
			int line = layout.getLineForVertical(scrollY);
			int offset = layout.getLineStart(line);
			// Pixel distance from the top of the first visible line to the scroll position, added
			// back after scrolling so the view does not jump by a partial line.
			int yOffset = scrollY-layout.getLineTop(line);
			if(firstChapter.getTextLength()<(offset-visibleCharCount()*this.lineStartFactor)){
				Editable editable = textView.getEditableText();
				editable.delete(0, firstChapter.getTextLength());
				topChapter = firstChapter;
				int top = layout.getLineTop(layout.getLineForOffset(offset-firstChapter.getTextLength()))+yOffset;
				this.textView.scrollTo(textView.getScrollX(), top);
			}
		}
	}

	/**
	 * Handles link keys for the visible area: dir 1 clicks the selected link, 2 selects the
	 * nearest link before the selection, and 3 selects the nearest link after it. It returns true
	 * only when a selection is set.
	 */
	private static boolean navigateLinks(final int dir, TextView widget,final Spannable buffer){
		boolean handled = false;
		ClickableSpan[] link;
		Layout layout = widget.getLayout();
		int pad = widget.getTotalPaddingTop()
				+ widget.getTotalPaddingBottom();
		int offsetTop = widget.getScrollY();
		int offsetBottom = widget.getHeight()+offsetTop-pad;
		int startLine = layout.getLineForVertical(offsetTop);
		int endLine = layout.getLineForVertical(offsetBottom);

		int minOffset = layout.getLineStart(startLine);
		int maxOffset = layout.getLineEnd(endLine);

		link = buffer.getSpans(minOffset, maxOffset, ClickableSpan.class);

		int selectionStart = Selection.getSelectionStart(buffer);
		int selectionEnd = Selection.getSelectionEnd(buffer);

		int start = Math.min(selectionStart, selectionEnd);
		int end = Math.max(selectionStart, selectionEnd);

		// With no selection and the backward-focus marker present, the search starts from the end,
		// so the first backward step picks the last visible link.
		if(start<0&&buffer.getSpanStart(sentinelSpan)>=0){
			start = end = buffer.length();
		}

		// A selection outside the visible range is reset to beyond the relevant edge, so the
		// search starts from the view rather than jumping to off-screen text.
		if(start>maxOffset){
			start =  Integer.MAX_VALUE;
			end =  Integer.MAX_VALUE;
		}
		if(end<minOffset){
			start = -1;
			end = -1;
		}



		switch(dir){
		case 1://center
			// Clicking needs a non-empty selection and exactly one link under it.
			if (start == end){
				return false;
			}
			ClickableSpan[] centerLink = buffer.getSpans(start, end, ClickableSpan.class);
			if(centerLink.length==1){
				centerLink[0].onClick(widget);
			}
			break;
		case 2://left
			int linkEnd=-1;
			int bestStart=-1;
			// An empty selection accepts any link, so the last-ending visible link is chosen.
			for (int i = 0; i < link.length; i++) {
				int thisEnd = buffer.getSpanEnd(link[i]);
				if ((thisEnd < end || start == end)&&
						thisEnd>linkEnd) {
					linkEnd = thisEnd;
					bestStart = buffer.getSpanStart(link[i]);
				}
			}
			if (bestStart >= 0) {
				// The selection is anchored at the link's end, running back to its start.
				Selection.setSelection(buffer, linkEnd, bestStart);
				handled = true;
			}
			break;
		case 3://right
			int linkStart=Integer.MAX_VALUE;
			int bestEnd=Integer.MAX_VALUE;
			for (int i = 0; i < link.length; i++) {
				int thisStart = buffer.getSpanStart(link[i]);
				if ((thisStart > start || start == end)&&
						thisStart<linkStart) {
					linkStart = thisStart;
					bestEnd = buffer.getSpanEnd(link[i]);
				}
			}
			if (bestEnd < Integer.MAX_VALUE) {
				Selection.setSelection(buffer, linkStart, bestEnd);
				handled = true;
			}
			break;
		}
		return handled;
	}

	@Override
	public final void onScrollPosition(ReadPosition pos) {
		// Jumping to a position saves it as the restore point and rebuilds the whole window from
		// it.
		this.book.setRestorePoint(pos);
		reload();
	}

	@Override
	public final void onNotifyDataChanged(Object src, int flag, Object obj) {
		switch (flag) {
		case Book.DATA_CHANGE_BY_CHAPTER_COMPLETE:
			this.restoreState();
			break;
		// The failure case shows a toast and falls through, so the failed chapter's text is still
		// placed.
		case 2:
			textView.post(new ToastRunnable(this,obj));
			// a failed chapter is still placed into the text below
		case 1:
			NetChapter content = (NetChapter) src;
			if(content==this.bottomChapter){
				appendChapter(content);
			}else if(content==this.topChapter){
				prependChapter(content);
			}else{
				int topIndex = topChapter==null ? -1 
						:this.topChapter.getIndex();
						// With no bottom edge, one past the last index counts, so every chapter
						// after topChapter is inside the window.
						int bottomIndex = bottomChapter==null ? book.getLastChapter().getIndex() + 1
								:this.bottomChapter.getIndex();
								if (content.getIndex() <= topIndex
										|| content.getIndex() >= bottomIndex) {
									content.reset();
								}else{
									Editable txt = textView.getEditableText();
									if (txt != null) {
										// A chapter inside the window is shown by a
										// ChapterLinkSpan until its text arrives; that span's
										// range is replaced by the chapter text.
										ChapterLinkSpan[] container = txt.getSpans(0, txt.length(), ChapterLinkSpan.class);
										ChapterLinkSpan link = null;
										for (int i = 0; i < container.length; i++) {
											if (container[i].getChapter() != content)
												continue;
											link = container[i];
											break;
										}
										if (link == null){
											content.reset();
											break;
										}
										txt.replace(txt.getSpanStart(link), txt.getSpanEnd(link),
												content.getSpannableText());
										txt.removeSpan(link);
										Selection.removeSelection(txt);
										content.reset();
									} else {
										content.reset();
									}
								}
			}
			break;
		case Book.DATA_CHANGE_BY_CHAPTER_FAIL:
			if(this.listener!=null){
				this.listener.onNotifyDataChanged(this, 1005, obj);
			}
			break;
		}
	}

	@Override
	protected final void prependLines(int lineCount) {
		if(active)this.loadTop();
	}
	
	/**
	 * Moves topChapter back first, so a further prepend asks for the chapter before this one.
	 */
	private void prependChapter(NetChapter content) {
		if(!content.isFirst()){
			this.topChapter = content.getPrevious();
		}else{
			this.topChapter = null;			
		}
		if (!active) {
			Editable editable = textView.getEditableText();
			editable.insert(0, content.getSpannableText());
			content.reset();
			adjustScroll(content.getTextLength(),false, content.isDownloadFailed());
			return;
		} else {
			// In active mode the first visible line and its pixel offset are recorded before the
			// insertion. The view then scrolls to the line holding offset plus the inserted
			// length: offset 300, offset 12 pixels and 4000 inserted characters give the top of
			// the line at character 4300, plus 12.
			Layout layout = textView.getLayout();
			int scrollY = textView.getScrollY();
			int line = layout.getLineForVertical(scrollY);
			int offset = layout.getLineStart(line);
			int yOffset = scrollY-layout.getLineTop(line);
			Editable editable = textView.getEditableText();
			editable.insert(0, content.getSpannableText());
			content.reset();

			line = layout.getLineForOffset(content.getTextLength()+offset);
			scrollY = layout.getLineTop(line);
			scrollY = scrollY+yOffset;
			this.textView.scrollTo(textView.getScrollX(),scrollY);
			if (!content.isDownloadFailed() && content.getTextLength() < visibleCharCount()) {
				prependLines(visibleCharCount() - content.getTextLength());
			}
			if (this.listener != null)
				this.listener.onNotifyDataChanged(this,
						1008, null);
		}
	}

	@Override
	protected final boolean isAtEnd() {
		return bottomChapter ==null;
	}

	@Override
	protected final boolean isAtStart() {
		return topChapter==null;
	}

	/**
	 * The saved position is reached: loading leaves fill mode.
	 */
	final void onPositionRestored() {
		this.active = true;
	}

	final void notifyAutoScroll() {
		scheduleAutoScroll();
	}

	@Override
	protected final int getLoadLines() {
		return lineEndFactor;
	}

	

	@Override
	protected final boolean down(TextView widget, Spannable buffer) {
		return navigateLinks(3,widget,buffer)
				||super.down(widget, buffer);
	}

	@Override
	protected final int getRetainLines() {
		return retainLines;
	}
	@Override
	protected final int getPrefetchThreshold() {
		return lineStartFactor;
	}
	@Override
	protected final int getTrimThreshold() {
		return trimThreshold;
	}
	@Override
	public final float getProgress() {
		ReadPosition pos = getPosition();
		// Returns -1 when no position can be worked out, for example before layout.
		return pos!=null? pos.getProgress():-1;
	}

	@Override
	public final ReadPosition getPosition(){
		// Walks the chapters in the text, starting after topChapter, adding their lengths until
		// the sum reaches the first visible line's start. Example: 20 chapters, chapter 7 as the
		// second chapter after lengths 5000 and 4000, and visible offset 7000: the position is
		// 2000 into chapter 7, and progress is 2000/4000 times 5, plus 35, which is 37.5.
		Layout layout = this.textView.getLayout();
		if (layout != null) {
			int line = layout.getLineForVertical(textView.getScrollY());
			int offset = layout.getLineStart(line);
			NetChapter cnt = topChapter == null ? book
					.getFirstChapter() : topChapter
							.getNext();
							int charCount = 0;
							for (; cnt != null && cnt != bottomChapter; cnt = cnt.getNext()) {
								charCount += cnt.getTextLength();
								int chapterEnd = charCount;
								if (chapterEnd >= offset) {
									int positionTop = cnt.getTextLength() - (chapterEnd - offset);
									int chapterIndex = cnt.getIndex();
									
									int chapterTextLengthTop = cnt.getTextLength();
									
									float progress = 0;
									
									if(book.getAllChapters().size()==0 || chapterTextLengthTop == 0)
										progress = 0;
									else{
										float chapterProgress = 1f*chapterIndex/book.getAllChapters().size()*100;
										progress = 1f*positionTop/chapterTextLengthTop *
												(1f/book.getAllChapters().size())*100+ chapterProgress;
									}
									
									// Keeps progress below 100 even at the very end of the last
									// chapter.
									if(progress>=100)progress = 99.99f;
									
									return new ReadPosition(chapterIndex,
											positionTop, progress);
								}
							}
				}
		return null;
	}
	@Override
	public final void initialize(TextView widget, Spannable text){
		super.initialize(widget, text);
		Selection.removeSelection(text);
		text.removeSpan(sentinelSpan);
		// The window is built only on the first initialization; later calls only clear the
		// selection and the focus marker.
		if (!initialized) {
			reload();
			initialized = true;
		}
	}
	
	/**
	 * A chapter that already holds text is appended at once; otherwise it is downloaded, and
	 * onNotifyDataChanged appends it on arrival if it is still bottomChapter.
	 */
	private void loadBottom(){
		if (this.bottomChapter != null){
			if(this.bottomChapter.hasContent()){
				this.appendChapter(bottomChapter);
			}else{
				this.bottomChapter.download();
			}
		}
	}
	private void loadTop(){
		if (this.topChapter != null){
			if(this.topChapter.hasContent()){
				this.prependChapter(topChapter);
			}else{
				this.topChapter.download();
			}
		}
		
	}

	@Override
	protected final boolean left(TextView widget, Spannable buffer) {
		return navigateLinks(2,widget,buffer)
				||super.left(widget, buffer);
	}
	
	@Override
	public final boolean onKeyDown(TextView widget, Spannable buffer, int keyCode,
			KeyEvent event) {
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			// Only the first Enter or centre press clicks a link; repeats and misses fall through
			// to the scroll handling.
			if (event.getRepeatCount() == 0 && navigateLinks(1,widget,buffer)) {
				return true;
			}
			break;
		}
		return super.onKeyDown(widget, buffer, keyCode, event);
	}
	

	@Override
	public final boolean onKeyUp(TextView widget, Spannable buffer, int keyCode,
			KeyEvent event) {
		return false;
	}

	@Override
	protected final boolean right(TextView widget, Spannable buffer) {
		return navigateLinks(3,widget,buffer)
				||super.right(widget, buffer);
	}

	@Override
	public final void onTakeFocus(TextView widget, Spannable buffer, int dir) {
		Selection.removeSelection(buffer);
		if ((dir & View.FOCUS_BACKWARD) != 0) {
			buffer.setSpan(sentinelSpan, 0, 0, Spannable.SPAN_POINT_POINT);
		} else {
			buffer.removeSpan(sentinelSpan);
		}
	}

	@Override
	protected final boolean up(TextView widget, Spannable buffer) {
		return navigateLinks(2,widget,buffer)
				||super.up(widget, buffer);
	}

	@Override
	public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event){	
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP ||
			action == MotionEvent.ACTION_DOWN) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			x -= widget.getTotalPaddingLeft();
			y -= widget.getTotalPaddingTop();

			x += widget.getScrollX();
			y += widget.getScrollY();

			Layout layout = widget.getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);
			ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

			if (links.length != 0) {
				if (action == MotionEvent.ACTION_UP) {
					links[0].onClick(widget);
				} else if (action == MotionEvent.ACTION_DOWN) {
					Selection.setSelection(buffer,
							buffer.getSpanStart(links[0]),
							buffer.getSpanEnd(links[0]));
				}
				return true;
			} else {
				Selection.removeSelection(buffer);
			}
		}
		return super.onTouchEvent(widget, buffer, event);
	}

	
	/**
	 * Registers as the book's data listener, so chapter preparation and downloads report back to
	 * onNotifyDataChanged.
	 */
	public ContinuousReaderController(NetBook book) {
		this.book = book;		
		this.book.setDataChangedListener(this);
		this.active = false;
	}
	
	/**
	 * Clears the text and leaves fill mode, then either waits for preparation, which calls
	 * restoreState through the chapter-complete callback, or restores at once.
	 */
	private void reload() {
		this.active = false;
		Editable editable = textView.getEditableText();
		if (editable == null) {
			textView.append("");
		} else {
			editable.replace(0, editable.length(), "");
		}
		if (this.listener != null)
			this.listener.onNotifyDataChanged(this, 1003, null);
		if (!book.isChapterReday())
			this.book.prepareChapter();
		else {
			this.restoreState();
		}
	}

	private void restoreState() {
		// With no chapters, the listener gets code 1006 and no window is built.
		if (book.getAllChapters().isEmpty()) {
			if (this.listener != null)
				this.listener.onNotifyDataChanged(this, 1006, null);
			return;
		}
		ReadPosition pos = this.book.getRestorePoint();
		book.setChapterDataChangedListener(this);
		// A position that matches no chapter starts at the first one, from its top.
		bottomChapter = null;
		this.progress = 0;
		// restore here
		if (pos != null) {
			Iterator<? extends NetChapter> iter = book.getAllChapters()
					.iterator();
			NetChapter cnt;
			while (iter.hasNext()) {
				cnt = iter.next();
				// The saved position's chapter index picks the chapter to load first, and its
				// offset becomes the fill-mode offset.
				if (cnt.getIndex() == pos.getPosition()) {
					bottomChapter= cnt;
					this.progress = pos.getOffset();
					break;
				}
			}
		}
		if (bottomChapter== null)
			bottomChapter= book.getFirstChapter();
		if (bottomChapter!= null) {
			// topChapter is the chapter before the start chapter, so prepends during fill go back
			// from there.
			if (bottomChapter.isFirst())
				topChapter= null;
			else
				topChapter= bottomChapter.getPrevious();
			visibleCharCount();
			loadBottom();
		}
	}
	
	
}
