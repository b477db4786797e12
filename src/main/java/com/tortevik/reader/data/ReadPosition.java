package com.tortevik.reader.data;

/**
 * A reading position as stored in RESTORE_POINT and BOOKMARK: POSITION is a chapter index or a
 * file offset, OFFSET the offset within it, PROGRESS the percentage of the book.
 */
public class ReadPosition {
	private final int position;
	private final float offset;
	private final float progress;
	private final String bookId;

	public ReadPosition(int position, float offset, float progress, String bookId) {
		this.position = position;
		this.offset = offset;
		this.progress = progress;
		this.bookId = bookId;
	}

	public ReadPosition(int position, float offset, float progress) {
		this(position, offset, progress, null);
	}

	public ReadPosition(int position, String bookId) {
		this(position, 0, 0, bookId);
	}

	public final int getPosition() {
		return position;
	}

	public final float getOffset() {
		return offset;
	}

	public final float getProgress() {
		return progress;
	}
}
