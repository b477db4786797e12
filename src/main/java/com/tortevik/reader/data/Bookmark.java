package com.tortevik.reader.data;

public final class Bookmark extends ReadPosition {
	
	private int order;
	private String label;
	
	public Bookmark(int order, int offset, float align, float radio, String label, String date) {
		super(offset, align, radio, date);
		this.label = label;
		this.order = order;

	}
	
	/**
	 * The date is not copied and order stays 0.
	 */
	public Bookmark(final ReadPosition readPosition, final String label) {
		super(readPosition.getPosition(), readPosition.getOffset(), readPosition.getProgress());
		this.label = label;
	}
	
	/**
	 * Set only by the full constructor; 0 for bookmarks built from a position.
	 */
	public final int getOrder() {
		return order;
	}
	
	public final String getLabel() {
		return label;
	}
	
	
	public final String toString() {
		return label;
	}
}
