/*
 * Stores a scraper's pages, chapter map, settings and extras as key/value rows in SCRAPER_PARAMS,
 * told apart by a type code (1, 2, 3, 4 in that order), and stores its category tree in
 * SCRAPER_CATEGORY. Getters fill the inherited field from the database the first time they find it
 * null, then return the superclass getter's result. Setters write to the database first and pass
 * the value to the superclass only after that write returns. Each helper opens its own database
 * handle and closes it before returning.
 */
package com.tortevik.reader.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortevik.reader.booklib.BookLibDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public final class DbScraper extends Scraper {

	public DbScraper(Context context, int id, String name, String category) {
		super(context, id, name, category);
	}

	/**
	 * Puts every KEY/PARAM row for this scraper and type into map, replacing any entry with the
	 * same key; when no rows match, map is left unchanged.
	 */
	private void loadParams(Map map, int type) {
		SQLiteDatabase db = BookLibDatabase.getInstance().getReadableDatabase();
		try {
			Cursor cr = db.rawQuery(
					"SELECT KEY,PARAM FROM SCRAPER_PARAMS WHERE SCRAPER_ID=? AND TYPE=?", 
					new String[]{String.valueOf(scraperId),String.valueOf(type)});
			try {
				while (cr.moveToNext()) {
					map.put(cr.getString(0), cr.getString(1));
				}
			} finally {
				cr.close();
			}
		} finally {
			db.close();
		}
	}
	
	/**
	 * Replaces the stored rows for this scraper and type: one DELETE, then one INSERT per entry,
	 * all in a single transaction, so a failing insert also undoes the delete. Keys and values are
	 * cast to String, so any other type throws ClassCastException and nothing is saved; an empty
	 * map only clears the rows.
	 */
	private void saveParams(Map map, int type){
		SQLiteDatabase db = BookLibDatabase.getInstance().getWritableDatabase();
		try {
			db.beginTransaction();
			try{
				db.execSQL("DELETE FROM SCRAPER_PARAMS WHERE SCRAPER_ID = ? AND TYPE=?", new String[]{String.valueOf(scraperId),String.valueOf(type)});
				Iterator it = map.entrySet().iterator();
				while(it.hasNext()){
					Entry entry = (Entry) it.next();
					db.execSQL("INSERT INTO SCRAPER_PARAMS(SCRAPER_ID,KEY,PARAM,TYPE) VALUES(?,?,?,?)", new String[]{String.valueOf(scraperId),(String) entry.getKey(),(String) entry.getValue(),String.valueOf(type)});
				}
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
		}finally{
			db.close();
		}
	}
	
	/**
	 * Flattens the tree depth first, each parent before its children, so every PARENT_ID names a
	 * row inserted earlier: root A with children B (which has child D) and C gives [A, B, D, C].
	 * Single quotes are doubled to keep values inside SQL literals, and roots get a null
	 * PARENT_ID. For a node whose child list was never set, getChildren queries SCRAPER_CATEGORY.
	 */
	private List buildCategoryInserts(ScraperCategory category){
		List inserts = new ArrayList();
		inserts.add("INSERT INTO SCRAPER_CATEGORY(ID,NAME,SCRAPER_ID,PARAM,PARENT_ID) VALUES('"+category.getId().replace("'", "''")+"','"+category.getName().replace("'", "''")+"',"+scraperId+",'"+category.getParam().replace("'", "''")+"',"+(category.isRoot() ? "null" : "'"+category.getParent().getId().replace("'", "''")+"'")+")");
		boolean hasChildren = !category.getChildren().isEmpty();
		if(hasChildren){
			for (Iterator iter = category.getChildren().iterator(); iter.hasNext();) {
				ScraperCategory child = (ScraperCategory) iter.next();
				inserts.addAll(buildCategoryInserts(child));
			}
		}
		return inserts;
	}
	
	@Override
	public final Map getPages() {
		// Loaded from type 1 rows once; later calls reuse this map.
		if(pages == null){
			pages = new HashMap();
			loadParams(pages,1);
		}
		return super.getPages();
	}

	@Override
	public final void setResult(ScraperCategory result) {
		// Built before the writable handle is opened, because building may itself open handles
		// through getChildren.
		List inserts = buildCategoryInserts(result);
		SQLiteDatabase db = BookLibDatabase.getInstance().getWritableDatabase();
		try{
			db.beginTransaction();
			try{
				// Drops this scraper's whole previous tree; the delete, the inserts and the UPDATE
				// below commit or roll back together.
				db.execSQL("DELETE FROM SCRAPER_CATEGORY WHERE SCRAPER_ID = "+scraperId);
				for (Iterator iterator = inserts.iterator(); iterator.hasNext();) {
					String ins = (String) iterator.next();
					db.execSQL(ins);
				}
				//更新scraper的分类id
				db.execSQL("UPDATE SCRAPER SET CATEGORY_ID = ? WHERE ID = ?", new String[]{result.getId(),String.valueOf(scraperId)});
				db.setTransactionSuccessful();
			}finally{
				db.endTransaction();
			}
		}finally{
			db.close();
		}
		// Reached only if none of the database work threw.
		super.setResult(result);
	}

	@Override
	public final void setChapters(Map chapters) {
		saveParams(chapters, 2);
		super.setChapters(chapters);
	}

	@Override
	public final ScraperCategory getResult() {
		// Reads only the row whose ID equals category, which becomes a root with no parent; its
		// children are fetched later by ScraperCategory.getChildren. A null or empty category, or
		// no matching row, leaves result null.
		if(result == null && category != null && !"".equals(category)){
			SQLiteDatabase db = BookLibDatabase.getInstance().getReadableDatabase();
			try{
				Cursor cr = db.rawQuery("SELECT ID,NAME,PARAM,PARENT_ID FROM SCRAPER_CATEGORY WHERE ID=?", new String[]{category});
				try{
					if(cr.moveToFirst()){
						result = new ScraperCategory(cr.getString(0),cr.getString(1),cr.getString(2));
					}
				}finally{
					cr.close();
				}
			}finally{
				db.close();
			}
		}
		return super.getResult();
	}

	@Override
	public final synchronized void setSettings(Map settings) {
		saveParams(settings, 3);
		super.setSettings(settings);
	}

	@Override
	public final synchronized Map getChapters() {
		// Loaded from type 2 rows only while the field is null.
		if(chapters == null){
			chapters = new HashMap();
			loadParams(chapters,2);
		}
		return super.getChapters();
	}

	@Override
	public final synchronized void setExtras(Map extras) {
		saveParams(extras, 4);
		super.setExtras(extras);
	}

	@Override
	public final synchronized Map getExtras() {
		// Type 4 rows, loaded once, matching what setExtras writes.
		if(extras == null){
			extras = new HashMap();
			loadParams(extras, 4);
		}
		return super.getExtras();
	}
	
}
