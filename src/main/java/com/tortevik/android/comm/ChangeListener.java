package com.tortevik.android.comm;

/**
 * Callback for data change notifications.
 * */
public interface ChangeListener {
	/**
	 * The meaning of state and tag is set by whoever sends the notification.
	 */
	public void onNotifyDataChanged(Object object, int state, Object tag);
}
