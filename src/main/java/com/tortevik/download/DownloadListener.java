/*
 * Callback contract for download outcomes; subscribed decides which keys a listener hears about
 * and which pending downloads are counted or cancelled for it.
 */
package com.tortevik.download;

public interface DownloadListener {
	public  void	onDownloadCancel(String url);
	public  void	onDownloadFail(String url, int error);
	public  void	onDownloadComplete(String url, Object result);
	public  boolean	subscribed(String url);
}
