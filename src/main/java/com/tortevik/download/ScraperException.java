/*
 * Wraps a scraping failure with its source, logs both on construction, and maps the cause to an
 * error code.
 */
package com.tortevik.download;

import android.content.res.Resources;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public final class ScraperException extends Exception {
	private String source;
	private Exception cause;
	
	public  ScraperException(String source, Exception exception) { 
		super(exception.getMessage());
		this.source		= source;
		this.cause		= exception;
		
		Log.e("ScraperException", exception.getMessage() + ":" + source, cause);
	}

	public final int getErrorCode() {
		int result;
		
		// XML errors give 111 and missing resources 113; I/O errors and everything else give 114.
		if (cause instanceof XmlPullParserException)
			result	= 111;
		else if (cause instanceof Resources.NotFoundException)
			result	= 113;
		else if (cause instanceof IOException)
			result	= 114;
		else
			result	= 114;
		
		return result;
	}		
}
