package com.tortevik.download;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A page request written by a scrape rule as <url function="F">address</url>: the address, the
 * charset to read the page with, and the function that parses it.
 */
public final class ScrapeRequest {
	private final String url;
	private final String charset;
	private final String function;

	private ScrapeRequest(String url, String charset, String function) {
		this.url = url;
		this.charset = charset;
		this.function = function;
	}

	/**
	 * Reads every url element in text, in order; each request gets encoding as its charset.
	 */
	public static List parseRequests(String text, String encoding) throws IOException, XmlPullParserException {
		List requests = new ArrayList();
		XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
		xpp.setInput(new StringReader("<requests>" + text + "</requests>"));
		for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG && "url".equals(xpp.getName())) {
				String function = xpp.getAttributeValue(null, "function");
				requests.add(new ScrapeRequest(xpp.nextText().trim(), encoding, function));
			}
		}
		return requests;
	}

	public String getUrl() {
		return url;
	}

	public String getCharset() {
		return charset;
	}

	public String getFunction() {
		return function;
	}
}
