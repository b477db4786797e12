/*
 * Each node of a scraper's category tree has an id, a display name, a URL parameter, and links to
 * its parent and children. parseCategories builds a whole tree from nested category XML elements.
 * A node made with the public constructor loads its children from SCRAPER_CATEGORY on the first
 * getChildren call. Once a node's child list exists, it is never reloaded.
 */
package com.tortevik.reader.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortevik.reader.booklib.BookLibDatabase;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ScraperCategory {

	private String id;
	private String name;
	private String param;
	private ScraperCategory parent;
	private List children;
	/**
	 * XML nesting depth of the element, used only during parseCategories to place the next
	 * category.
	 */
	private int depth;

	/**
	 * Used by the parser, which fills in name and param afterwards.
	 */
	private ScraperCategory(String id) {
		this.id = id;
	}

	public ScraperCategory(String id, String name, String param) {
		super();
		this.name = name;
		this.param = param;
		this.id = id;
	}

	/**
	 * Sets the back link and returns the child so the parser can make it current.
	 */
	private ScraperCategory addChild(ScraperCategory category) {
		if (children == null) {
			children = new ArrayList();
		}
		category.parent = this;
		children.add(category);
		return category;
	}

	public final boolean isRoot() {
		return parent == null;
	}

	public final String getName() {
		// A null name or param is reported as an empty string.
		return name == null ? "" : name;
	}

	public final String getParam() {
		return param == null ? "" : param;
	}

	public final ScraperCategory getParent() {
		return parent;
	}

	public final String getId() {
		return id;
	}

	/**
	 * Loads rows whose PARENT_ID is this id, each child getting this node as parent; an empty
	 * result still leaves a non-null list, so the query is not repeated. Children loaded this way
	 * fetch their own children only when asked.
	 */
	public final List getChildren() {
		if (children == null) {
			children = new ArrayList();
			SQLiteDatabase db = BookLibDatabase.getInstance()
					.getReadableDatabase();
			try {
				Cursor cr = db
						.rawQuery(
								"SELECT ID,NAME,PARAM FROM SCRAPER_CATEGORY WHERE PARENT_ID=?",
								new String[] { id });
				try {
					while (cr.moveToNext()) {
						addChild(new ScraperCategory(cr.getString(0), cr
								.getString(1), cr.getString(2)));
					}
				} finally {
					cr.close();
				}
			} finally {
				db.close();
			}
		}
		return children;
	}

	@Override
	public final String toString() {
		return getName();
	}

	/**
	 * Ids are scraperID, "-", and a counter starting at 1 in document order: for scraper 7, the
	 * root is "7-1" and the next category "7-2". Name and param are set only in the non-root
	 * branch, so the root keeps them null.
	 */
	public synchronized static ScraperCategory parseCategories(String xml,
			int scraperID) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xml));
		int eventType = xpp.getEventType();
		ScraperCategory root = null;
		ScraperCategory current = root;
		int nextId = 1;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if ("category".equals(xpp.getName())) {
					if (root == null) {
						current = new ScraperCategory(new StringBuilder(
								String.valueOf(scraperID)).append("-").append(
								nextId++).toString());
						root = current;
						current.depth = xpp.getDepth();
					} else {
						// A category at the same or a shallower depth than current walks up
						// parents until one at that depth, then adds a sibling under that node's
						// parent. In <cats><category><category/><category/></category></cats>, the
						// second inner category becomes a sibling of the first under the root. The
						// walk stops at the root.
						if (current.depth >= xpp.getDepth()) {
							while (true) {
								if (current.depth == xpp.getDepth()) {
									current = current.parent
											.addChild(new ScraperCategory(
													new StringBuilder(
															String
																	.valueOf(scraperID))
															.append("-").append(
																	nextId++)
															.toString()));
									break;
								}
								current = current.parent;
								if (current.isRoot()) {
									break;
								}
							}
						} else {
							// A deeper category becomes a child of current.
							current = current.addChild(new ScraperCategory(
									new StringBuilder(String
											.valueOf(scraperID)).append("-")
											.append(nextId++).toString()));
						}
						current.depth = xpp.getDepth();
						current.name = xpp.getAttributeValue(null, "name");
						current.param = xpp.getAttributeValue(null, "urlparam");
					}
				}
			}
			eventType = xpp.next();
		}
		return root;
	}
}
