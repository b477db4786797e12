/*
 * A ReadPosition that also carries a numeric id and a display label. The full constructor sets
 * every field, while the second one builds from an existing ReadPosition.
 */
package com.tortevik.reader.data;

public final class Bookmark extends ReadPosition {
	
	private int id;
	private String label;
	
	public Bookmark(int id, int position, float offset, float progress, String label, String bookId) {
		super(position, offset, progress, bookId);
		this.label = label;
		this.id = id;

	}
	
	/**
	 * The book id is not copied and id stays 0.
	 */
	public Bookmark(final ReadPosition readPosition, final String label) {
		super(readPosition.getPosition(), readPosition.getOffset(), readPosition.getProgress());
		this.label = label;
	}
	
	public final int getId() {
		return id;
	}
	
	public final String getLabel() {
		return label;
	}
	
	
	/**
	 * A bookmark prints as its label, and as null when no label was given.
	 */
	public final String toString() {
		return label;
	}
}
