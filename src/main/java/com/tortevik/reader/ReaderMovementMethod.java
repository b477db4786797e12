/*
 * Turns touches and arrow keys into page turns for the reader's text view, with a timed
 * auto-scroll mode. Left and right map onto up and down; down makes the first line not fully shown
 * the new top line through scrollToLine, and up moves back so the old top line sits just below the
 * new page. onTouchEvent sorts each touch into a horizontal swipe, a vertical drag or a tap, and a
 * tap picks back, forward or menu by where it lands. While auto-scrolling, up and down change the
 * delay between steps instead, stored in shared preferences. initialize must run first, since it
 * sets the text view every other method uses.
 */
package com.tortevik.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.method.Touch;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.tortevik.android.comm.ChangeListener;
import com.tortevik.reader.data.Bookmark;
import com.tortevik.reader.data.ReadPosition;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 阅读器专用翻页滚动控制器
 */
public abstract class ReaderMovementMethod extends ScrollingMovementMethod
		implements MovementMethod {

	/**
	 * May be null; every notification checks it before calling. Codes sent here: 1007 back, 1008
	 * forward, 1009 middle tap.
	 */
	protected ChangeListener listener;
	protected TextView textView;

	/**
	 * The fling flags are set by a mostly horizontal move, read on ACTION_UP, and cleared on
	 * ACTION_DOWN and on any other move.
	 */
	private boolean flingDown = false;
	private boolean flingUp = false;
	/**
	 * True once vertical movement reaches the touch slop; a release while dragging skips the tap
	 * and swipe handling.
	 */
	private boolean dragging = false;
	private int 	touchDownX;
	private int 	touchDownY;
	private long	touchDownTime;
	
	private final long 		fastSpeed	 = 20L; //最短刷新间隔
	private final long 		slowSpeed	 = 140L; //最长刷新间隔
	/**
	 * Delay in milliseconds between auto-scroll steps, so a lower value scrolls faster; up and
	 * down move it in steps of 10 between 20 and 140.
	 */
	private long 		scrollSpeed = 100L; //当前刷新间隔
	public boolean		autoScrolling = false;

	public ReaderMovementMethod() {
		super();
	}

	/**
	 * Each call posts one AutoScrollTask after the current delay; nothing is posted once
	 * autoScrolling is false.
	 */
	final void scheduleAutoScroll() {
		if (autoScrolling)
			textView.postDelayed(new AutoScrollTask(this), scrollSpeed);
	}

	/**
	 * Writes to the same preferences file and key that toggleAutoScroll reads back.
	 */
	private void saveScrollSpeed() {
		SharedPreferences prefs = textView.getContext().getSharedPreferences(
				"com.tortevik.reader.booklib", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("READER_AUTOSCROLL_SPEED", scrollSpeed);
		editor.commit();
	}

	public final void setListener(ChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void initialize(TextView widget, Spannable text) {
		super.initialize(widget, text);
		// Stored here because scrollToLine, the toasts, auto-scroll and bookmarks all use this
		// view rather than a passed widget.
		this.textView = widget;
	}

	@Override
	public boolean canSelectArbitrarily() {
		Log.d("ReaderScrollingMovementMethod", "call canSelectArbitrarily");
		return super.canSelectArbitrarily();
	}

	@Override
	protected boolean left(TextView widget, Spannable buffer) {
		return up(widget, buffer);
	}

	@Override
	protected boolean right(TextView widget, Spannable buffer) {
		return down(widget, buffer);
	}

	/**
	 * Scrolls so that line lineDown is at the top, and returns false when there is no layout or
	 * the line does not exist.
	 */
	protected final boolean scrollToLine(int lineDown, Spannable text) {
		boolean flag = false;
		Layout layout = textView.getLayout();
		if (layout != null) {
			int paddingVertical = textView.getTotalPaddingTop()
					+ textView.getTotalPaddingBottom();
			// A line past the last one means the end was already on screen: no scroll, only the
			// last-page notice.
			if (lineDown <= layout.getLineCount() - 1) {
				int desired = layout.getLineTop(lineDown);
				// Check if this will make the text scroll past the last line..
				if (desired >= layout.getLineBottom(layout.getLineCount() - 1)
						- (textView.getHeight() - paddingVertical)) {
					// ... if so, stop at the last page
					desired = layout.getLineBottom(layout.getLineCount() - 1)
							- (textView.getHeight() - paddingVertical);
					onBottomReached(text);
				}
				textView.scrollTo(textView.getScrollX(), desired);
				// Re-applies the scroll through Touch.scrollTo, which keeps it within the layout's
				// extent.
				Touch.scrollTo(textView, layout, textView.getScrollX(),
						textView.getScrollY());
				notifyScrolled(text);
				flag = true;
			} else
				onBottomReached(text);
		}
		return flag;
	}

	protected void onTopReached(Spannable text) {
		textView.post(new FirstPageToast(this));
	}

	protected void onBottomReached(Spannable text) {
		textView.post(new LastPageToast(this));
	}

	protected void notifyPageTurn(Spannable text) {
		if (listener != null)
			listener.onNotifyDataChanged(this, 1007, null);
	}

	protected void notifyScrolled(Spannable text) {
		if (listener != null)
			listener.onNotifyDataChanged(this, 1008, null);
	}

	@Override
	protected boolean up(TextView widget, Spannable buffer) {
		if (autoScrolling) {
			// In auto-scroll mode up slows scrolling by 10 ms per press, with a notice on reaching
			// 140.
			if (scrollSpeed < slowSpeed) {
				scrollSpeed += 10L;
				saveScrollSpeed();
				if (scrollSpeed == slowSpeed)
					textView.post(new MinSpeedToast(this));
			}
		} else {
			Layout layout = widget.getLayout();
			boolean result = false;
			if (layout != null) {
				int paddingTop = widget.getTotalPaddingTop();
				int paddingBottom = widget.getTotalPaddingBottom();
				int paddingVertical = paddingTop + paddingBottom;
				int displayTop = widget.getScrollY();
				// A partly hidden top line is skipped so the count starts at the first fully
				// visible line.
				int curLineNum = layout.getLineForVertical(displayTop);
				if (displayTop > layout.getLineTop(curLineNum))
					curLineNum++;
				
				if (curLineNum > 0) {
					// The previous page ends where that line begins: with 40-pixel lines, scrollY
					// 1000 and visible height 800, the view moves to 200.
					int destY = layout.getLineTop(curLineNum)
							- (widget.getHeight() - paddingVertical);
					// Anything at or above zero is clamped to the start and shows the first-page
					// notice.
					if (destY <= 0) {
						onTopReached(buffer);
						destY = 0;
					}
					widget.scrollTo(widget.getScrollX(), destY);
					Touch.scrollTo(widget, layout, widget.getScrollX(),
							widget.getScrollY());
					notifyPageTurn(buffer);
					result = true;
				} else
					onTopReached(buffer);
			}
			return result;
		}
		// Speed changes return false, so the key press is not reported as a movement.
		return false;
	}

	@Override
	protected boolean down(TextView widget, Spannable buffer) {
		if (autoScrolling) {
			if (scrollSpeed > fastSpeed) {
				scrollSpeed -= 10L;
				saveScrollSpeed();
				if (scrollSpeed == fastSpeed)
					textView.post(new MaxSpeedToast(this));
			}
		} else {
			Layout layout = widget.getLayout();
			boolean result = false;
			if (layout != null) {
				int paddingTop = widget.getTotalPaddingTop();
				int paddingBottom = widget.getTotalPaddingBottom();
				int paddingVertical = paddingTop + paddingBottom;
				// Pixel row of the bottom edge of the visible text area.
				int displayBottom = widget.getScrollY() + widget.getHeight()
						- paddingVertical;
				int curLineNum = layout.getLineForVertical(displayBottom);
				// Moves past a line whose bottom fits on screen; at the end the last line fits, so
				// the index becomes the line count and scrollToLine reports the bottom.
				if (layout.getLineTop(curLineNum + 1) < displayBottom + 1)
					curLineNum++;

				result = scrollToLine(curLineNum, buffer);
			}
			return result;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer,
			MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownX = (int) event.getX();
			touchDownY = (int) event.getY();
			touchDownTime = event.getEventTime();
			// A swipe counts only for the touch it was made in.
			flingDown = false;
			flingUp = false;
			break;

		case MotionEvent.ACTION_UP:
			// Only a release before the long-press timeout and without a drag counts as a swipe or
			// tap.
			if (!dragging && event.getEventTime() - touchDownTime < ViewConfiguration.getLongPressTimeout()) {
				if (flingDown) {
					down(widget, buffer);
				} else if (flingUp) {
					up(widget, buffer);
				} else {
					int paddingTop = widget.getTotalPaddingTop();
					int paddingBottom = widget.getTotalPaddingBottom();
					int paddingVertical = paddingTop + paddingBottom;
					// Splits the visible height into eighths: with 800 pixels, a tap above 300
					// goes back, below 500 goes forward, and between sends 1009.
					int blockHeight = (widget.getHeight() - paddingVertical) / 8;
					if (event.getY() < (blockHeight * 3))
						up(widget, buffer);
					else if (event.getY() > (blockHeight * 5))
						down(widget, buffer);
					else {
						if (listener != null)
							listener.onNotifyDataChanged(this, 1009, null);
					}
				}
				dragging = false;
				break;
			}
			
			if (dragging) {
				Layout layout = widget.getLayout();
				if (layout != null) {
					int paddingTop = widget.getTotalPaddingTop();
					int paddingBottom = widget.getTotalPaddingBottom();
					int paddingVertical = paddingTop + paddingBottom;
					final int scrollY = widget.getScrollY();
					final int startLine = layout
							.getLineForVertical(scrollY);
					final int endLine = layout
							.getLineForVertical(scrollY + widget.getHeight() - paddingVertical);
					// Finger moving down pulls the text back, so it is reported as a page back
					// with a top check; otherwise forward with a bottom check.
					if (event.getY() > touchDownY) {
						notifyPageTurn(buffer);
						if (startLine <= 0)
							onTopReached(buffer);
					} else {
						notifyScrolled(buffer);
						if (endLine >= layout.getLineCount() - 1) {
							onBottomReached(buffer);
						}
					}
				}
			}
			dragging = false;
			break;

		case MotionEvent.ACTION_MOVE:
			final int slop = ViewConfiguration.get(widget.getContext())
					.getScaledTouchSlop();
			int curX = (int) event.getX();
			int curY = (int) event.getY();
			// A move counts as a swipe when it is more horizontal than vertical and at least the
			// touch slop, and only before a drag has begun.
			if (!dragging
					&& Math.abs(touchDownX - curX) > Math.abs(touchDownY - curY)
					&& Math.abs(touchDownX - curX) >= slop) {
				// horizontal swipe: handled on ACTION_UP, not passed to the scroller
				if (touchDownX > curX) {
					flingDown = true;
					flingUp = false;
				} else {
					flingDown = false;
					flingUp = true;
				}
				// Returning here keeps the move from the superclass, so the text does not scroll
				// sideways.
				return false;
			}
			flingDown = false;
			flingUp = false;
			// Recomputed on every move from the distance to the down point, so returning within
			// the slop clears it.
			dragging = (Math.abs(touchDownY - curY) >= slop);
			break;
		}

		// Every other event reaches ScrollingMovementMethod, which scrolls the text during drags.
		return super.onTouchEvent(widget, buffer, event);
	}

	@Override
	public boolean onTrackballEvent(TextView widget, Spannable text,
			MotionEvent event) {
		Log.d("ReaderScrollingMovementMethod", "call onTrackballEvent");
		return super.onTrackballEvent(widget, text, event);
	}

	@Override
	public void onTakeFocus(TextView widget, Spannable text, int direction) {
	}

	public abstract void onScrollPosition(ReadPosition position);

	public abstract void onScrollProgress(float progress);
	
	public abstract void onConfigurationChanged();
	
	
	/**
	 * Turning on reloads the stored delay (100 ms if none), starts the step chain and shows a
	 * notice; turning off only clears the flag, so the next scheduleAutoScroll posts nothing.
	 */
	public final void toggleAutoScroll() {
		autoScrolling = !autoScrolling;
		if (autoScrolling) {
			SharedPreferences prefs = textView.getContext().getSharedPreferences(
					"com.tortevik.reader.booklib", Context.MODE_PRIVATE);
			scrollSpeed = prefs.getLong("READER_AUTOSCROLL_SPEED", 100L);
			scheduleAutoScroll();
			textView.post(new AutoScrollStartToast(this));
		}
	}
	
	public abstract void release();

	public abstract float getProgress();
	
	public abstract ReadPosition getPosition();
	
	/**
	 * Builds a bookmark from the current position and a word from the first fully visible line,
	 * for use as its label.
	 */
	public final Bookmark createBookmark() {
		String word = "";
		Layout layout = textView.getLayout();
		if (layout != null) {
			int lineStart = 0;
			int topLine = layout.getLineForVertical(textView.getScrollY());
			// Takes the next line when the top line is partly hidden, but never past the last
			// line.
			if (textView.getScrollY() > layout.getLineTop(topLine))
				topLine++;
			if (topLine > layout.getLineCount() - 1)
				topLine = layout.getLineCount() - 1;
			lineStart = layout.getLineStart(topLine);
			// Finds the first run of ASCII letters, digits or CJK ideographs with a character
			// outside that set on each side; a word starting exactly at the line start is skipped.
			Pattern p = Pattern.compile("[^A-Za-z0-9\u4e00-\u9fa5]([A-Za-z0-9\u4e00-\u9fa5]+)[^A-Za-z0-9\u4e00-\u9fa5]");
			Matcher m = p.matcher(textView.getText().subSequence(lineStart,
					textView.getText().length() - 1));
			// The word stays empty when no such run is found.
			if (m.find())
				word = m.group(1);
		}
		return new Bookmark(getPosition(), word);
	}
}
