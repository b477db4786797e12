/*
 * Wraps a download failure and logs it when constructed, then turns the wrapped cause into the
 * numeric error code that BitmapDownloadTask passes to notifyFailed.
 */
package com.tortevik.download;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;

public final class DownloadException extends Exception {
	private Exception cause;
	
	public  DownloadException(Exception ex) { 
		super(ex.getMessage());
		this.cause = ex;
		
		Log.e("DownloadException", ex.getMessage(), ex);
	}
	
	public  DownloadException(String msg) { 
		super(msg);
		Log.e("DownloadException", msg, cause);
	}	

	public final int getErrorCode() {
		int result;
		
		// The three subclass checks must stay ahead of the IOException check, because
		// SocketTimeoutException, ConnectException and ClientProtocolException are all
		// IOExceptions. A null cause, as left by the message-only constructor, falls through to
		// 105.
		if (cause instanceof SocketTimeoutException)
			result	= 104;
		else if (cause instanceof ConnectException)
			result	= 103;
		else if (cause instanceof ClientProtocolException)
			result	= 102;
		else if (cause instanceof IOException)
			result	= 101;
		else
			result	= 105;
		
		return result;
	}		
}
