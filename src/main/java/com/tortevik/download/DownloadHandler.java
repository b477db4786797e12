/*
 * Delivers download outcomes to registered listeners on the handler's thread. Each message kind
 * drains one collection in DownloadParams (completed results, failure codes or cancelled keys) and
 * calls the matching callback on every listener whose subscribed returns true for that key. A
 * listener that throws is dropped from the Downloader's list, and the remaining listeners still
 * run.
 */
package com.tortevik.download;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

final class	DownloadHandler extends Handler {
	private Downloader			downloader;
	
	DownloadHandler(Downloader downloader) { 
		this.downloader				= downloader;
	}
	
	@Override
    public final synchronized void handleMessage(Message msg) {
            
	    	// Iterating a copy lets a throwing listener be removed from downloader.listeners
	    	// mid-loop without a ConcurrentModificationException; the removed listener still
	    	// receives the remaining keys of this message.
	    	List<DownloadListener>	listeners		= new ArrayList<DownloadListener>(downloader.listeners);
            Object				result;
            
                switch (msg.what) {
                case 1:
                		// completed downloads
                    	Set			urls				= downloader.params.getResultKeys();
                        // The key set is a snapshot and removeResult takes each entry out, so each
                        // result is delivered once; results added during the loop stay in the map.
                        for (Object key : urls) {
                        	result				= downloader.params.removeResult((String)key);
                        	for (DownloadListener listener : listeners) {
                        		if (listener.subscribed((String)key)) {
                        			try {
                        				listener.onDownloadComplete((String)key, result);
                        			} catch (Exception e) {
                        				downloader.listeners.remove(listener);
                        				Log.e("Downloader", e.getMessage(), e);
                        			}
                        		}
                        	}
                        }
                        break;
                case 2:
                		// failed downloads
    					urls				= downloader.params.getFailureKeys();
						for (Object key : urls) {
							Integer	failure				= downloader.params.removeFailure((String)key);
							for (DownloadListener listener : listeners) {
								if (listener.subscribed((String)key)) {
									try {
										listener.onDownloadFail((String)key, failure.intValue());
									} catch (Exception e) {
										downloader.listeners.remove(listener);
										Log.e("Downloader", e.getMessage(), e);
									}
								}
							}
						}
						break;
                case 3:
                		// cancelled downloads
    					urls				= downloader.params.takeCancelled();
    					for (Object key : urls) {
    						for (DownloadListener listener : listeners) {
    							if (listener.subscribed((String)key)) {
    								try {
    									listener.onDownloadCancel((String)key);
    								} catch (Exception e) {
    									downloader.listeners.remove(listener);
    									Log.e("Downloader", e.getMessage(), e);
    								}
    							}
    						}
    					}
                    break;
                }
         }

}
