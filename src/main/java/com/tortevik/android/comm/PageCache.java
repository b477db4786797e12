/*
 * Size-bounded map built on LinkedHashMap in access order, so get moves an entry to the end and
 * the eldest is the least recently used. After each insert that leaves more than maxSize entries,
 * the eviction listener, if set, decides through accept whether the eldest is dropped; clear
 * passes every entry to it first.
 */
package com.tortevik.android.comm;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class PageCache extends LinkedHashMap {

	private final int maxSize;

	private EntryFilter evictionListener;

	/** Lock guarding get, put and clear. */
	private final Lock lock = new ReentrantLock();

	public PageCache(int maxSize) {

		// Initial capacity maxSize, load factor 0.75, and true for access order.
		super(maxSize, 0.75f, true);
		this.maxSize = maxSize;
	}

	public final void setEvictionListener(
			EntryFilter entryEvictionListener) {
		this.evictionListener = entryEvictionListener;
	}

	/**
	 * Clears the contents of the cache.
	 */
	public final void clear() {
		lock.lock();
		try {
			if (evictionListener != null) {
				Iterator it = this.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry entry = (Map.Entry) it.next();
					evictionListener.accept(entry);
				}
			}
			super.clear();
		} finally {
			lock.unlock();
		}
	}

	public final Object get(Object key) {
		lock.lock();
		try {
			return super.get(key);
		} finally {
			lock.unlock();
		}
	}

	public final Object put(Object key,
			Object value) {
		lock.lock();
		try {
			return super.put(key, value);
		} finally {
			lock.unlock();
		}
	}

	@Override
	protected final boolean removeEldestEntry(Map.Entry eldest) {

		// Example: with maxSize 2, a third put gives size 3, so the eldest goes unless the
		// listener's accept returns false.
		boolean sizeExceeded = size() > maxSize;
		if (evictionListener != null) {
			return sizeExceeded ? evictionListener.accept(eldest) : false;

		} else {
			return sizeExceeded;
		}
	}
}
