/*
 * Holds download settings and the mailboxes that worker threads fill and DownloadHandler drains:
 * completed results, failure codes and cancelled keys, each guarded by its own lock. It also
 * manages the disk bitmap cache. Files live in a directory on external storage, and a static
 * file-name index, shared by every instance and installed by Downloader, maps each key to its file
 * name. Timeout settings become HttpClient parameters on demand.
 */
package com.tortevik.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public final class DownloadParams {
	/**
	 * Static, so every instance shares one memory cache and one file-name index; whichever
	 * Downloader sets them last wins.
	 */
	private static Map																memoryCache;
	private static Map																fileNameIndex;
	
	private Handler																	handler;
	private int																		maxRetries	= 2;
	private String																	cacheDirName	= "/.sample_vendor";

	private Map																		completedObjects	= new HashMap();
	private Map																		failures			= new HashMap();
	private Set																		cancelled			= new HashSet();

	/**
	 * One lock per collection, so result, failure and cancel traffic never wait on each other.
	 */
	private final Lock																objectLock		= new ReentrantLock();
	private final Lock																failureLock		= new ReentrantLock();
	private final Lock																cancelLock		= new ReentrantLock();
	
	/**
	 * Milliseconds, as HttpConnectionParams expects: 20 s to connect and 60 s of socket
	 * inactivity.
	 */
	private int																		connectTimeout	= 20000;
	private int																		socketTimeout	= 60000;
	private int																		memoryCacheSize	= 20;
	private int																		diskCacheSize	= 200;
	/**
	 * Downloader sizes its worker pool as this times the processor count, e.g. 10 × 4 cores = 40
	 * threads.
	 */
	private int																		threadsPerCore	= 10;
	private int																		maxQueueSize	= 200;
	
	
	static void setMemoryCache(Map map) {
		memoryCache	= map;
	}
	
	static Map getMemoryCache() {
		return memoryCache;
	}
	
	static void setFileNameIndex(Map map) {
		fileNameIndex	= map;
	}
	
	/**
	 * Returns null when no index is installed or the indexed file does not exist; otherwise
	 * decodeFile's result is returned as is.
	 */
	final Bitmap loadBitmap(String key) {
		Bitmap	bitmap;
		
		if (fileNameIndex != null) {
			String	fileName	= (String)fileNameIndex.get(key);
			File	file;
			String	cacheDir	= getCacheDir();
			
			file	= new File(cacheDir + "/" + fileName);
			if (file.exists()) {
				bitmap					= BitmapFactory.decodeFile(file.getPath());
			} else {
				bitmap					= null;
			}			
		} else {
			bitmap						= null;
		}
		return bitmap;
	}
	
	final Handler getHandler() {
		return handler;
	}
	public final void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}
	final void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Writes the bitmap as JPEG at quality 85 into the cache directory and records uri → file name
	 * in the index; with no index installed, nothing is written.
	 */
	final void saveBitmap(String uri, Bitmap bitmap) {
		
		String			fileName;
		
		if (fileNameIndex != null) {
			fileName	= uri.replace("http://", "c").replaceAll("[\\s\\.\\\\/:\\(\\)@#&$\\-\\[\\]%'`^!*\"<>|]", "_");
			// Names are capped at 255 characters, a common file-system limit.
			if (fileName.length() >= 256) {
				fileName	= fileName.substring(0, 255);
			}
			
			File	f						= null;
			String	cacheDir				= getCacheDir();
			
			f				= new File(cacheDir + "/" + fileName);
			if (f.exists())
				f.delete();
					
			try {
				FileOutputStream fos = new FileOutputStream(f);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
						// The index entry is added only after the stream opened and compress
						// returned, so a failed open leaves the index unchanged.
						fileNameIndex.put(uri, fileName);
					} finally {
						fos.close();
					}
			} catch (IOException e) {
				Log.e("DownloadParams", e.getMessage(), e);
			}
		}
	}
	
	public final void putFailure(String key, Integer value) {
		failureLock.lock();
		try {
			failures.put(key, value);
		} finally {
			failureLock.unlock();
		}
	}
	
	public final void putResult(String key, Object value) {
		objectLock.lock();
		try {
			completedObjects.put(key, value);
		} finally {
			objectLock.unlock();
		}
	}
	
	public final void setConnectTimeout(int connectTimeout) {
		this.connectTimeout 	= connectTimeout;
	}
	
	public final void setCacheDirName(String dirName) {
		this.cacheDirName 	= dirName;
	}
	
	/**
	 * Rebuilds the path on each call from the current cacheDirName, with or without a leading '/'
	 * or '\': "/x" and "x" both give <external storage>/x. It also creates the directory if it is
	 * missing.
	 */
	public final String getCacheDir() {
		String dir			= Environment.getExternalStorageDirectory().toString();
		
		if (cacheDirName.trim().startsWith("/") || cacheDirName.trim().startsWith("\\")) {
			dir					= dir + cacheDirName.trim();
		} else {
			dir					= dir + "/" + cacheDirName.trim();
		}
		
		File cachedir		= new File(dir);
		if (!cachedir.exists())
			cachedir.mkdirs();
		
		return dir;
	}
	
	public final void setSocketTimeout(int socketTimeout) {
		this.socketTimeout = socketTimeout;
	}
	
	public final void addCancelled(String entry) {
		cancelLock.lock();
		try{
			cancelled.add(entry);
		} finally {
			cancelLock.unlock();
		}					
	}
	
	public final int getThreadsPerCore() {
		return threadsPerCore;
	}
	
	/**
	 * Read and remove happen under one lock, so two callers cannot both receive the same failure;
	 * an absent key returns null.
	 */
	public final Integer removeFailure(String key) {
		Integer		result;
		
		failureLock.lock();
		try {
			result				= (Integer)failures.get(key);
			failures.remove(key);
		} finally {
			failureLock.unlock();
		}
		return result;
	}
	
	
	public final void setThreadsPerCore(int threadsPerCore) {
		this.threadsPerCore = threadsPerCore;
	}
	
	public final int getMaxQueueSize() {
		return maxQueueSize;
	}
	
	/**
	 * Same take-once pattern as removeFailure, applied to completed objects.
	 */
	public final Object removeResult(String key) {
		Object		result;
		
		objectLock.lock();
		try {
			result				= completedObjects.get(key);
			completedObjects.remove(key);
		} finally {
			objectLock.unlock();
		}
		return result;
	}
	

	public final void setMaxQueueSize(int maxQueueSize) {
		this.maxQueueSize = maxQueueSize;
	}
	
	
	public final int getMemoryCacheSize() {
		return memoryCacheSize;
	}

	public final void setMemoryCacheSize(int memoryCacheSize) {
		this.memoryCacheSize = memoryCacheSize;
	}
	
	public final int getDiskCacheSize() {
		return diskCacheSize;
	}
	
	public final void setDiskCacheSize(int diskCacheSize) {
		this.diskCacheSize = diskCacheSize;
	}
	
	
	/**
	 * Copies and clears in one locked step, so a key added concurrently lands either in this batch
	 * or in the next, never in both.
	 */
	public final Set takeCancelled() {
		Set result;
		
		cancelLock.lock();
		try{
			result			= new HashSet(cancelled);
			cancelled.clear();
		} finally {
			cancelLock.unlock();
		}
		
		return result;
	}
	
	/**
	 * Returns a copy so callers can iterate while workers keep adding failures.
	 */
	public final Set getFailureKeys() {
		failureLock.lock();
		try {
			return new HashSet(failures.keySet());
		} finally {
			failureLock.unlock();
		}

	}
	
	public final Set getResultKeys() {
		objectLock.lock();
		try {
			return new HashSet(completedObjects.keySet());
		} finally {
			objectLock.unlock();
		}
	}
	
	/**
	 * Timeouts are read at call time, so the setters affect only parameter objects created
	 * afterwards.
	 */
	public final BasicHttpParams createHttpParams() {
		BasicHttpParams httpParams				= new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		
		return httpParams;
	}

}
