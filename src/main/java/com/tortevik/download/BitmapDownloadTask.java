/*
 * Runs one bitmap fetch for a key on an executor thread. It reports either the bitmap through
 * notifyComplete or an error code through notifyFailed; Downloader.download creates and submits
 * it.
 */
package com.tortevik.download;

import android.graphics.Bitmap;
import android.util.Log;

final class BitmapDownloadTask extends DownloadThread {
	private Downloader								owner;
	private final String key;
	
	BitmapDownloadTask(Downloader downloader, DownloadParams params, String key) { 
		super(params);
		this.owner		= downloader;
		this.key				= key;
	}
	
	@Override
	public final void run() { 
		super.run();
		Bitmap bitmap;
		
		try {
			bitmap				= downloader.loadBitmap(key);
			notifyComplete(key, bitmap);
		} catch (DownloadException e) {
			notifyFailed(key, e.getErrorCode());
		} catch (Exception e) {
			Log.e("Downloader", e.getMessage(), e);
			// Any other exception maps to 105, the same code DownloadException gives when its
			// cause matches none of its known types.
			notifyFailed(key, 105);
		}
	}
	
}
