/*
 * Holds the state of one scraping run: 21 string result buffers, the caller's variables and the
 * XML rule resource id. scrape parses a named function from that resource into a ScrapeRule, whose
 * RegExpRule nodes read and write the buffers through getResults. Nested requests work on copies.
 * Pages are fetched through a lazily created HttpDownloader built from the DownloadParams.
 */
package com.tortevik.download;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.tortevik.reader.data.DbScraper;

public class Scraper {
	/**
	 * Indices 0–20 are what RegExpRule dest and $$N values address; clearResults makes every slot
	 * non-null at the start.
	 */
	private String																	results[]			= new String[21];
	private Context																	context;
	private DownloadParams															settings;
	protected int																	xmlResId;
	private HttpDownloader																pageFetcher			= null;
	private Map																		variables;

		
	public Scraper(Context context, int xmlResId, Map variables, DownloadParams settings) {
		this.context			= context;
		this.xmlResId			= xmlResId;
		this.variables			= variables;
		this.settings			= settings;
		
		clearResults();
	}
	
	 
	/**
	 * Maps the attrName value of each tagName element to its text, e.g. <n k="a">x</n> with tag
	 * "n" and attribute "k" gives {a=x}; a missing attribute yields a null key.
	 */
	protected static Map	parseAttributes(String xml, String tagName, String attrName) throws IOException, XmlPullParserException {
		Map					mapping			= new HashMap();
	    XmlPullParserFactory	factory			= XmlPullParserFactory.newInstance()			;					
	    factory.setNamespaceAware(true);
	    XmlPullParser			xpp				= factory.newPullParser();

	    xpp.setInput( new StringReader(xml) );
	    int						eventType		= xpp.getEventType();
	    
	    boolean					active	 		= false;
	    String					attrValue		= "";
	    
	    while (eventType != XmlPullParser.END_DOCUMENT) {
		     if (eventType == XmlPullParser.START_TAG) {
		         if (tagName.equals(xpp.getName())) {
		        	 attrValue	= xpp.getAttributeValue(null, attrName);
		        	 active		= true;
		         }
		     } else if(eventType == XmlPullParser.TEXT){
		    	 if (active) {
			         mapping.put(attrValue, xpp.getText());
		    	 }
		     }  else if(eventType == XmlPullParser.END_TAG) {
		    	 if (tagName.equals(xpp.getName()))
		    		 active = false;
		     }
		     eventType = xpp.next();
		}
	    
	    return mapping;
	}	
	
	/**
	 * Only an exact trimmed "yes" is true, so "Yes" and "no" are false; null or blank gives the
	 * default.
	 */
	public static boolean parseYesNo(String s, boolean defaultval) {
		boolean result;
		if (s == null || "".equals(s.trim()))
			result		= defaultval;
		else
			result		= s.trim().equals("yes");
		return result;
	}


	private void		clearResults() {
		int len	= results.length;
		for (int i = 0; i < len; i++) {
			results[i] = "";
		}
	}
	
	/**
	 * The copy shares context, resource id, variables map and settings, but starts with empty
	 * buffers and no page fetcher.
	 */
	public final Scraper copy() {
		return new Scraper(context, xmlResId, variables, settings);
	}
	
	protected final ScrapeRule scrape(String function) throws IOException, XmlPullParserException {
		return ScrapeRule.parse(this, context.getResources().getXml(xmlResId), function);
	}
	
	/**
	 * Null is stored as "", so the slot stays non-null for concatenation and expansion.
	 */
	protected final void setResult(int index, String value) {
		this.results[index] = (value == null ? "" : value);
	}
	

	/**
	 * Returns the live array, so writes by rules change this scraper's state.
	 */
	final String[] getResults() {
		return results;
	}
	
	final HttpDownloader getPageFetcher() {
		if (pageFetcher == null)
			pageFetcher 			= new HttpDownloader(settings);
		return pageFetcher;
	}

	public final Map getVariables() {
		return variables;
	}	
	
	@Override
	public boolean equals(Object o)  {
		boolean		result					= false;
		Scraper	scraper					= null;
		
		// Equal only to itself or to a DbScraper with the same resource id; any other Scraper with
		// that id compares unequal.
		if (o != null) {
			if (this == o) {
				result	= true;
			} else if (o instanceof DbScraper) {
				scraper	= (Scraper)o;
				if (scraper.xmlResId == xmlResId) {
					result	= true;
				}
			}
		}
		
		return result;
	}

}
