/*
 * Callback Downloader fires once the number of pending downloads reaches the configured queue
 * limit.
 */
package com.tortevik.download;

public interface QueueListener {
	public  void	onQueueFull();
}
