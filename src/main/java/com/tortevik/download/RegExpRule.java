/*
 * One node of a scraping rule tree: it fills a numbered result buffer on its Scraper by running a
 * regex rule over expanded input and output templates. Children run first, so their buffers are
 * ready when the parent expands its templates. Templates can name scraper variables and other
 * buffers. A result containing url tags triggers nested scrapes, and their outputs are spliced in
 * before the buffer is written.
 */
package com.tortevik.download;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class RegExpRule {
	private RegExpRule																parent;
	/**
	 * True when dest ended in '+'; the result is then appended to the buffer instead of replacing
	 * it.
	 */
	private boolean																	append				= false;
	public RegexRule																expression;
	private String																	input;
	private String																	output;
	private Integer																	dest;
	private String																	conditional;
	private List																	children		= new ArrayList();
	private Scraper																	scraper;
		
	
	
	public RegExpRule(Scraper scraper, XmlPullParser parser) { 
		this.scraper		= scraper;
		input				= parser.getAttributeValue(null, "input");
		output				= parser.getAttributeValue(null, "output");
		String destString	= parser.getAttributeValue(null, "dest");
		
		// a trailing '+' appends to the destination buffer
		if (destString.trim().charAt(destString.length() - 1)	== '+') {
			this.append		= true;
			destString		= destString.trim().substring(0, destString.length() - 1);
		}
		this.dest			= Integer.parseInt(destString);
		conditional			= parser.getAttributeValue(null, "conditional");		
	}
	
	/**
	 * First substitutes $INFO[name] with the scraper variable of that name, then resolves buffer
	 * references. A template that is exactly "$$N" returns buffer N itself. Otherwise each "$$N"
	 * inside the text is replaced, e.g. "id=$$2;" with buffer 2 holding "42" gives "id=42;".
	 */
	private String expand(String expression) {
		Pattern				pattern			= Pattern.compile("\\$INFO\\[(\\w+?)\\]");
		Matcher				matcher			= pattern.matcher(expression);
		StringBuffer		sb				= new StringBuffer();
		String				originalValue;
		String				replacement;
		
		while(matcher.find()) {
		  originalValue						= matcher.group(1);									// group 1 names the value; the whole match is replaced
		  replacement						= (String)this.scraper.getVariables().get(originalValue);
		  // Quoted, so a '$' or '\' in the value is kept as it is.
		  matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		String string						= sb.toString();
		

		
		pattern								= Pattern.compile("\\$\\$(\\d+)");
		Matcher				bufferMatcher				= null;
		int index;
		
		// \d+ is greedy, so "$$12" reads buffer 12, not buffer 1 followed by '2'; valid indices
		// are 0 to 20.
		if (string.matches("^" + "\\$\\$(\\d+)" + "$")) {
			index = Integer.parseInt(string.substring(2));
			return this.scraper.getResults()[index];
		} else {
			bufferMatcher							= pattern.matcher(string);
			sb							= new StringBuffer();
			
			while(bufferMatcher.find()) {
			  originalValue						= bufferMatcher.group(1);									// group 1 is the buffer index; the whole match is replaced
			  index								= Integer.parseInt(originalValue);
			  replacement						= this.scraper.getResults()[index];
			  bufferMatcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
			}
			bufferMatcher.appendTail(sb);
			
			return sb.toString();
		}
	}
	
	public final RegExpRule getParent() {
		return parent;
	}
	
	/**
	 * Returns the child so ScrapeRule.parse can make it the current node.
	 */
	public final RegExpRule append(RegExpRule rule) {
		children.add(rule);
		rule.parent = this;
		return rule;
	}
	
	
	/**
	 * Post-order: every child rule writes its buffer before this rule expands its own templates.
	 */
	public final void apply() throws IOException, XmlPullParserException, DownloadException {
		
		Iterator it						= this.children.iterator();
		while (it.hasNext()) {
			((RegExpRule)it.next()).apply();
		}
		
		String ret						= expression.apply(expand(this.input), expand(this.output));
		
		if (ret != null && !ret.equals("")) {
			Pattern				pattern			= Pattern.compile("<url[^>]*?function=\"(\\w+)\"[^>]*>([^<]+)</url>");
			Matcher				matcher			= pattern.matcher(ret);
			StringBuffer		sb				= new StringBuffer();

			while (matcher.find()) {
				ScrapeRequest	request				= (ScrapeRequest)ScrapeRequest.parseRequests(matcher.group(), null).get(0);
				
				// A copy has its own empty buffers, so the nested scrape cannot overwrite this
				// scraper's buffers.
				Scraper			innerScraper			= this.scraper.copy();
				innerScraper.setResult(1, this.scraper.getPageFetcher().loadPage(request.getUrl(), request.getCharset()));
				matcher.appendReplacement(sb, Matcher.quoteReplacement(innerScraper.scrape(request.getFunction()).getResult()));
			}
			
			matcher.appendTail(sb);
			ret				= sb.toString();
			
			if (append) {
				this.scraper.getResults()[dest]	= this.scraper.getResults()[dest] + ret;
			} else
				this.scraper.getResults()[dest] = ret;

		} else if (expression.clear) {
			this.scraper.getResults()[dest] = "";
		}
	}
}
