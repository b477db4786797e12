/*
 * Builds and runs the rule tree for one named function of a scraper XML resource. parse streams
 * the XML until the element named after the function opens. It then turns nested RegExp elements
 * into a RegExpRule tree, and expression elements and their text into each node's RegexRule.
 * getResult applies the tree and reads the destination buffer.
 */
package com.tortevik.download;

import android.content.res.XmlResourceParser;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ScrapeRule {
	private Scraper																	scraper;
	private RegExpRule																rootRule;
	private Integer																	dest;
	private String																	searchStringEncoding;
	/**
	 * Defaults to true when the attribute is absent, so buffers are wiped after each result.
	 */
	private boolean																	clearBuffers;
	
	private	ScrapeRule(Scraper scraper, XmlPullParser xpp) { 
		this.scraper		= scraper;
		dest				= Integer.parseInt( xpp.getAttributeValue(null, "dest") );
		searchStringEncoding = xpp.getAttributeValue(null, "SearchStringEncoding");
		clearBuffers		= Scraper.parseYesNo( xpp.getAttributeValue(null, "clearbuffers"), true );
	}
	
	/**
	 * Returns the rule at the function's closing tag, or null when that element never appears; the
	 * parser is closed in either case.
	 */
	public static ScrapeRule parse(Scraper scraper, XmlResourceParser xpp, String function) throws IOException, XmlPullParserException {
		ScrapeRule rule			= null;
		boolean active	 		= false;
		RegExpRule 				current	= null;
		
	    try  {
			int eventType			= xpp.getEventType();
		    while (eventType != XmlPullParser.END_DOCUMENT)  {
			     if (eventType == XmlPullParser.START_TAG)  {
			    	 
			         if (function.equals(xpp.getName())) {
			        	 active 				= true;
			        	 
			        	 rule 					= new ScrapeRule(scraper, xpp);
			         } else if (active == true && "RegExp".equals(xpp.getName())) {
			        	 if (current == null) {
			        		 current 				= new RegExpRule(scraper, xpp);
			        		 rule.rootRule 		= current;
			        	 } else {
			        		 // A nested RegExp becomes a child of the current node and then the
			        		 // current node itself; its closing tag moves current back up.
			        		 current 				= current.append(new RegExpRule(scraper, xpp));
			        	 }
			         } else if (active == true && "expression".equals(xpp.getName())) {
						 current.expression				= new RegexRule(xpp);						 
			         }
			     }
			     else if(eventType == XmlPullParser.TEXT){
			    	 // Text inside an active function becomes the current node's expression
			    	 // pattern once an expression element has been attached.
			    	 if (active == true && current.expression != null)
			    		 current.expression.pattern = xpp.getText();
			     }
			     else if(eventType == XmlPullParser.END_TAG)  {
			    	 
			    	 // Returns at the function's closing tag. The root has no parent, so current stays
			    	 // on the root there.
			    	 if (active && function.equals(xpp.getName()))
			        	 return rule;
			    	 else if (active && "RegExp".equals(xpp.getName()) && current.getParent() != null)
			    		 current		= current.getParent();
			     }
			     eventType = xpp.next();
			}
	    } finally {
	        xpp.close();	
	    }
	    
		return rule;
	}
	
	public final String getResult() throws IOException, XmlPullParserException, DownloadException {
	    // Applying the regex rules
		this.rootRule.apply();
		
		// The result is read before the buffers are cleared; with the order reversed and
		// clearBuffers on, this would always return "".
		String result		= this.scraper.getResults()[this.dest.intValue()];
		
		if (clearBuffers) {
			for (int i=0; i<this.scraper.getResults().length; i++) {
				this.scraper.getResults()[i]	= "";
			}
		}
		
		return result;
	}
	
	public final String getSearchStringEncoding() {
		return searchStringEncoding;
	}	
	
}
