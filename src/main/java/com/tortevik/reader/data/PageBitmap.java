package com.tortevik.reader.data;

import android.graphics.Bitmap;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Callers must pair lock() and unlock() on the same thread; ReentrantLock throws if a thread that
 * does not hold it unlocks.
 */
public final class PageBitmap {

	public int index;
	public int line;
	public float x, y;
	private Bitmap bitmap;
	private final Lock lock = new ReentrantLock();

	public PageBitmap(int index, int line, float x, float y, Bitmap bitmap) {
		super();
		this.index = index;
		this.line = line;
		this.x = x;
		this.bitmap = bitmap;
		this.y = y;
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
