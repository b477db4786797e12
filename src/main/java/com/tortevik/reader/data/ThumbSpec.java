/*
 * Holds a thumbnail's size, corner radius, shadow and bitmap, plus a reentrant lock that callers
 * take with lock() and must release with unlock() on the same thread. Size fields are public and
 * mutable; the bitmap is set once.
 */
package com.tortevik.reader.data;

import android.graphics.Bitmap;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class ThumbSpec {

	public int width;
	public int height;
	public float cornerRadius, shadow;
	private Bitmap bitmap;
	private final Lock lock = new ReentrantLock();

	public ThumbSpec(int width, int height, float cornerRadius, float shadow, Bitmap bitmap) {
		super();
		this.width = width;
		this.height = height;
		this.cornerRadius = cornerRadius;
		this.bitmap = bitmap;
		this.shadow = shadow;
	}

	public final void lock() {
		lock.lock();
	}

	public final void unlock() {
		lock.unlock();
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}
}
