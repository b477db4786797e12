/*
 * Turns matched text into output by filling a template: each "\n" in the template is replaced with
 * capture group n after optional cleaning and trimming. The constructor reads the repeat, noclean,
 * trim and clear attributes from an XmlPullParser; apply matches pattern against the input and
 * joins the filled template for the first match, or for every match when repeat is set.
 */
package com.tortevik.download;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public final class RegexRule {

	private boolean repeat = false;
	String pattern;
	public boolean clear = false;
	private List<Integer> noCleanGroups = new ArrayList<Integer>();
	private List<Integer> trimGroups = new ArrayList<Integer>();

	public RegexRule(XmlPullParser parser) {

		String repeatStr = parser.getAttributeValue(null, "repeat");
		repeat = Scraper.parseYesNo(repeatStr, false);

		String noclean = parser.getAttributeValue(null, "noclean");
		if (noclean != null && !noclean.trim().equals("")) {
			// noclean and trim list 1-based group numbers such as "1,3"; pieces are parsed
			// untrimmed, so "1, 3" throws NumberFormatException.
			String[] ids = noclean.split(",");
			for (int i = 0, len = ids.length; i < len; i++) {
				noCleanGroups.add(Integer.parseInt(ids[i]));
			}
		}
		String trim = parser.getAttributeValue(null, "trim");
		if (trim != null && !trim.trim().equals("")) {
			String[] ids = trim.split(",");
			for (int i = 0, len = ids.length; i < len; i++) {
				trimGroups.add(Integer.parseInt(ids[i]));
			}
		}
		String clearStr = parser.getAttributeValue(null, "clear");
		clear = Scraper.parseYesNo(clearStr, false);
	}

	private String fillTemplate(List<String> sArray, String sTemplate) {
		// Groups run from last to first so "\10" is replaced before "\1", which would otherwise
		// consume its start.
		for (int i = sArray.size() - 1; i >= 0; i--) {
			String s = sArray.get(i);

			if (s == null)
				s = "";
			// Example: "<b>Tom's</b>" loses its tags and becomes "Tom&apos;s"; entities other than
			// &nbsp; are deleted before escaping.
			if (!noCleanGroups.contains(new Integer(i + 1))) {
				// Remove HTML tags.
				s = s.replaceAll("</{0,1}.*?>", "");

				s = s.replace("&nbsp;", " ");
				s = s.replaceAll("&#?\\w+;", "");

				// Clean string.
				s = s.replace("&", "&amp;");
				s = s.replace("<", "&lt;");
				s = s.replace(">", "&gt;");
				s = s.replace("'", "&apos;");
				s = s.replace("\"", "&quot;");
			}
			if (trimGroups.contains(new Integer(i + 1))) {
				s = s.trim();
			}
			sTemplate = sTemplate.replace("\\" + (i + 1), s);
		}

		return sTemplate;
	}

	public final String apply(String sInput, String sTemplate) {

		String sResult = "";

		List<String> groupResult = new ArrayList<String>();

		if (pattern == null || pattern.trim().equals("")) {// use input as output
															// if no pattern
			groupResult.add(sInput);
			// The whole input is still cleaned and trimmed under the settings for group 1.
			sResult = fillTemplate(groupResult, sTemplate);
		} else {
			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(sInput);
			boolean accepted = false;
			// Example: pattern "(\d+)", input "a1b22" and template "[\1]" give "[1]", or "[1][22]"
			// with repeat; no match at all gives null.
			while (m.find()) {
				accepted = true;
				groupResult.clear();

				for (int i = 1; i <= m.groupCount(); i++) {
					if (m.group(i) == null) {
						groupResult.add("");
					} else {
						groupResult.add(m.group(i));
					}
				}

				// Fill in the output template.
				sResult += fillTemplate(groupResult, sTemplate);

				if (!repeat) {
					break;
				}
			}
			if (!accepted) {
				sResult = null;
			}
		}

		return sResult;
	}
}
