/*
 * Schedules keyed bitmap downloads on a fixed thread pool, tracks their futures by key, and keeps
 * a disk cache index that survives restarts. Construction loads the index from bitmap_cache.ser,
 * deletes unindexed files, and installs the index and the DownloadHandler on the DownloadParams.
 * download, cancel and the listener methods then work on the futures map, which removeFinished
 * prunes before each use. saveCache cancels all work and writes the index back.
 */
package com.tortevik.download;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.tortevik.android.comm.EntryFilter;
import com.tortevik.android.comm.PageCache;

/**
 * This class is the base class for all classes that implements the download logic.
 * 
 * It uses a Map that relate Task id keys with ExecutorService Future objects, to know
 * which tasks are being executed and which are done.
 * 
 * It also should be use to manage errors and the notification of events that occur with
 * the downloaded objects or tasks.
 *
 */
public class Downloader implements EntryFilter  {
	/**
	 * Disk cache index mapping keys to file names; it is also the object serialised to
	 * bitmap_cache.ser.
	 */
	private PageCache 												cache								= null;
	@SuppressWarnings("unchecked")
	private Map																	futures				= new HashMap();	
	private ExecutorService														executor;
	List							listeners			= new ArrayList();
	
	private boolean																queueFull			= false;
	private QueueListener														queueListener;
	protected DownloadParams													params;
	/**
	 * Set by the field initialiser, which runs before either constructor body, so initCache can
	 * already hand it to params.
	 */
	private Handler																handler				= new DownloadHandler(this);
	
	protected Downloader() {
		params	= new DownloadParams();
		initCache();
	}
	
	protected Downloader(DownloadParams params) {
		this.params	= params;
		initCache();
	}
	
	private void initCache() {
		if (params.getMemoryCacheSize() > 0) {
			DownloadParams.setMemoryCache(new PageCache(params.getMemoryCacheSize()));
		}
		
		String	cacheDir	= params.getCacheDir();
		
		// The index file holds an int (the disk cache size it was written with) followed by the
		// PageCache. It is reused only when that int equals the current setting. Otherwise, or
		// after any read error, which is logged, a new empty index is created.
		if (params.getDiskCacheSize()	> 0) {
			try {
				FileInputStream fis = new FileInputStream(cacheDir + "/bitmap_cache.ser");
				try {
					ObjectInputStream		ois	= openCacheStream(fis);
					
					if (ois.readInt()	== params.getDiskCacheSize()) {
						cache	= (PageCache)ois.readObject();
						Log.d("Downloader","load cache frome file");
					}
					
				} finally {
					fis.close();
				}
			} catch( Exception e) {
				Log.w("Downloader", e.getMessage(), e);
			}
			
			if (cache == null) {
				cache								= new PageCache(params.getDiskCacheSize());
			}
			// Evictions reach accept, which deletes the evicted file.
			cache.setEvictionListener(this);
			DownloadParams.setFileNameIndex(cache);
			
			// delete the files in the cache dir that the index doesn't know
			File[] files	= (new File(cacheDir)).listFiles();
			int len			= files.length;
			
			// Deletes every file whose name is not a value in the index, including
			// bitmap_cache.ser itself, which saveCache writes again.
			for (int i=0;i < len; i++) {
				File	f	= files[i];
				
				if (!f.equals(".") &&  !f.equals("..")) {
					if (!cache.values().contains(f.getName()))
						f.delete();
				}
			}
		} else {
			// With disk caching off, every file in the cache directory is deleted.
			File[] files	= (new File(cacheDir)).listFiles();
			for (File f : files) {
				if (!f.equals(".") &&  !f.equals("..")) {
						f.delete();
				}
			}
		}
		
		
		
		params.setHandler(handler);
		// Pool size is processors × threadsPerCore, e.g. 8 × 10 = 80 threads.
		executor			= Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * params.getThreadsPerCore());	
	}
	
	/**
	 * Deserialises only PageCache, its superclasses, the classes of its lock and String; any other
	 * class throws InvalidClassException, which initCache catches.
	 */
	private static ObjectInputStream openCacheStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String	name	= desc.getName();
				for (Class c = PageCache.class; c != null; c = c.getSuperclass()) {
					if (c.getName().equals(name))
						return super.resolveClass(desc);
				}
				if (String.class.getName().equals(name) || name.startsWith("java.util.concurrent.locks."))
					return super.resolveClass(desc);
				throw new InvalidClassException(name, "unexpected class in cache index");
			}
		};
	}
	
	/**
	 * Collects done keys first and removes them afterwards, because removing through the map while
	 * its entry iterator is live would throw ConcurrentModificationException.
	 */
	private void removeFinished() {
		
		List removeIds		= new ArrayList();
		Iterator it			= futures.entrySet().iterator();
		Future				task;
		Map.Entry			entry;
		
		while (it.hasNext()) {
			entry			= (Map.Entry)it.next();
			task			= (Future)entry.getValue();
			if (task.isDone()) {
				removeIds.add((String)entry.getKey());
			}
		}
		
		it	= removeIds.iterator();
		String	key;
		
		while (it.hasNext()) {
			key				= (String)it.next();
			futures.remove(key);
		}
	}
	
	public final DownloadParams getParams() {
		return params;
	}
	
	public final void addListener(DownloadListener listener) {
		// Listeners are notified in the order they were registered.
		if (listeners.contains(listener)) {
			// Removing first moves a re-added listener to the end of the notification order.
			listeners.remove(listener);
		}
		listeners.add(listener);
	}
	
	public final void setQueueListener(QueueListener listener) {
		queueListener	= listener;
	}

	
	public final void cancel(String uri) {
		removeFinished();
		Future task			= (Future)futures.get(uri);
		if (task != null) {
			// cancel(true) interrupts a running task; an unknown or already finished key is
			// ignored.
			task.cancel(true);
			
			Log.d("Downloader", "cancel Download from cancel for key:" + uri);
		}
	}
	
	protected final void submit(String key, DownloadThread task) {
		removeFinished();
		// A key whose task is still pending is not submitted a second time.
		if (futures.get(key) != null) {
			Log.w("Downloader", "thread in request");
		} else {
			futures.put(key, executor.submit(task));
		}
		
		// queueFull is never reset in this class, so onQueueFull fires at most once per
		// Downloader: when the pending count first reaches maxQueueSize (200 by default).
		if (!queueFull && futures.size() >= params.getMaxQueueSize()) {
			queueFull	= true;
			queueListener.onQueueFull();
		}
	}
	
	@Override
	public final boolean accept(Map.Entry entry) {
		File file	= new File(params.getCacheDir() + "/" + entry.getValue());
		if (file.exists()) {
			file.delete();
		}
		
		return true;
	}
	
	/**
	 * Counts pending downloads whose key the listener subscribes to.
	 */
	public final int countSubscribed(DownloadListener listener) {
		removeFinished();
		int					count	= 0;
		Iterator 			it		= futures.entrySet().iterator();
		Map.Entry			entry;
		
		while (it.hasNext()) {
			entry			= (Map.Entry)it.next();
			if (listener.subscribed((String)entry.getKey())) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * Cancels every pending download, then drops index entries whose file is gone, and writes the
	 * index in the same int-then-object form that initCache reads.
	 */
	public final void saveCache() {	
		removeFinished();	
		Log.d("Downloader", "Downloader is cancel all");
		Iterator		it				= futures.entrySet().iterator();
		Future			task;
		Map.Entry		entry;
		
		while (it.hasNext()) {
			entry			= (Map.Entry)it.next();
			task			= (Future)entry.getValue();
			task.cancel(true);
		}
		
		if (cache != null) {
			
			// The eviction listener is cleared before the index is pruned and written out.
			cache.setEvictionListener(null);
			
			String	cacheDir	= params.getCacheDir();
			
			it							= cache.entrySet().iterator();
			Map.Entry		e;
			File 			f;
			
			
			while (it.hasNext()) {
				e		= (Map.Entry)it.next();
				f		= new File(cacheDir + "/" + e.getValue());
				if (!f.exists()) {
					it.remove();
				}
			}
			
			f					= new File(cacheDir + "/bitmap_cache.ser");
			if (f.exists())
				f.delete();
			
			try {
				FileOutputStream fos = new FileOutputStream(cacheDir + "/bitmap_cache.ser");
				
					try {
						ObjectOutputStream oos	= new ObjectOutputStream(fos);
						
						oos.writeInt(params.getDiskCacheSize());
						oos.writeObject(this.cache);
						oos.flush();
					} finally {
						fos.close();
					}
			} catch (IOException e2) {
				Log.e("Downloader", e2.getMessage(), e2);
			}
		}
	}

	
	public final void download(String uri) {
		// Downloads are keyed by uri, so submit drops a second request for a uri that is still
		// pending.
		DownloadThread	task		= new BitmapDownloadTask(this, params, uri);
		submit(uri, task);
	}
	
	public final void removeListener(DownloadListener listener) {
		// Before removing the listener, cancels every pending download it subscribes to, including
		// downloads that other listeners also subscribe to.
		if (listeners.contains(listener)) {
			this.cancelSubscribed(listener);
			listeners.remove(listener);
		}
	}
	
	/**
	 * Cancelled tasks stay in futures until the next removeFinished finds them done.
	 */
	public final void cancelSubscribed(DownloadListener listener) { 
		removeFinished();
		Iterator 			it		= futures.entrySet().iterator();
		Future				task;
		Map.Entry			entry;
		
		while (it.hasNext()) {
			entry			= (Map.Entry)it.next();
			task			= (Future)entry.getValue();
			if (listener.subscribed((String)entry.getKey())) {
				task.cancel(true);
				Log.d("Downloader", "cancel Download from cancel subscribe key:" + entry.getKey());
			}
		}
	}
}
