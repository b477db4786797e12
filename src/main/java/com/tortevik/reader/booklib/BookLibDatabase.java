/*
 * Creates and upgrades the app's SQLite schema and serves one shared helper instance. init builds
 * the helper from a Context, and getInstance hands it out but throws IllegalStateException until
 * init has run. onCreate builds the scraper tables and seeds three scraper rows keyed by R.xml
 * resource ids. It then creates the book, chapter, restore-point, bookmark and theme tables and
 * seeds twelve system themes. onUpgrade rebuilds only the scraper data; coming from version 1, it
 * also points every book at the sina scraper and rewrites a few preference values.
 */
package com.tortevik.reader.booklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.preference.PreferenceManager;

public final class BookLibDatabase extends SQLiteOpenHelper{
	
	/**
	 * Set by init; each init call replaces it with a new helper.
	 */
	private static BookLibDatabase instance;	
	private Context context;
	
	private BookLibDatabase(Context context){
		// Schema version 2: SQLiteOpenHelper runs onCreate for a new file and onUpgrade for a
		// stored version below 2.
		super(context, "reader_db", null,2);	
		this.context = context;
	}

	public static BookLibDatabase getInstance() {
		if(instance==null){
			throw new IllegalStateException("not call initConfigure() yet!");
		}		
		return instance;
	}
	public static void init(Context context){
		instance= new BookLibDatabase(context);			
    }
	
	/**
	 * The scraper row uses the R.xml resource id as its ID and a string resource as its NAME, and
	 * SCRAPER_PARAMS rows link back through that same id.
	 */
	private void insertBookScraper(SQLiteDatabase db){
		db.execSQL("INSERT INTO SCRAPER(ID,NAME) VALUES(?,?)", new String[]{String.valueOf(R.xml.book163),context.getResources().getString(R.string.scraper_163)});
		// Both params are stored as text in PARAM with TYPE 1; this scraper gets 60 for both
		// browse and search page counts.
		db.execSQL("INSERT INTO SCRAPER_PARAMS(SCRAPER_ID,KEY,PARAM,TYPE) VALUES(?,?,?,?)", new String[]{
				String.valueOf(R.xml.book163),
				"browse_page_count",
				"60",
				String.valueOf(1)
		});
		db.execSQL("INSERT INTO SCRAPER_PARAMS(SCRAPER_ID,KEY,PARAM,TYPE) VALUES(?,?,?,?)", new String[]{
				String.valueOf(R.xml.book163),				
				"search_page_count",
				"60",
				String.valueOf(1)
		});
	}
	
	/**
	 * Same layout as the other seed methods, with 80 for the browse page count and 84 for the
	 * search page count.
	 */
	private void insertSinaScraper(SQLiteDatabase db){		
		db.execSQL("INSERT INTO SCRAPER(ID,NAME) VALUES(?,?)", new String[]{String.valueOf(R.xml.sina),context.getResources().getString(R.string.sina_scraper)});
		db.execSQL("INSERT INTO SCRAPER_PARAMS(SCRAPER_ID,KEY,PARAM,TYPE) VALUES(?,?,?,?)", new String[]{
				String.valueOf(R.xml.sina),
				"browse_page_count",
				"80",
				String.valueOf(1)
		});
		db.execSQL("INSERT INTO SCRAPER_PARAMS(SCRAPER_ID,KEY,PARAM,TYPE) VALUES(?,?,?,?)", new String[]{
				String.valueOf(R.xml.sina),				
				"search_page_count",
				"84",
				String.valueOf(1)
		});
	}

	/**
	 * Only a SCRAPER row is written here, with no SCRAPER_PARAMS entries.
	 */
	private void insertAbadaScraper(SQLiteDatabase db){		
		db.execSQL("INSERT INTO SCRAPER(ID,NAME) VALUES(?,?)", new String[]{String.valueOf(R.xml.abada),context.getResources().getString(R.string.abada_scraper)});
	}	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
        // ID has no AUTOINCREMENT; the seed methods supply resource ids as keys.
        db.execSQL("CREATE TABLE SCRAPER("
                + "\tID INTEGER NOT NULL UNIQUE PRIMARY KEY,"
                + "\tNAME TEXT NOT NULL, CATEGORY_ID TEXT);");
        db.execSQL("CREATE TABLE SCRAPER_PARAMS("
                + "\tID INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT,"
                + "\tSCRAPER_ID INTEGER NOT NULL,"
                + "KEY TEXT NOT NULL,"
                + "\tPARAM TEXT NOT NULL,"
                + "TYPE INTEGER NOT NULL);");
        db.execSQL("CREATE TABLE SCRAPER_CATEGORY("
                + "\tID TEXT NOT NULL UNIQUE PRIMARY KEY, "
                + "NAME TEXT NOT NULL, "
                + "SCRAPER_ID INTEGER NOT NULL,"
                + "\tPARAM TEXT NOT NULL,"
                + "PARENT_ID TEXT);");
        
        insertSinaScraper(db);
        insertAbadaScraper(db);
        insertBookScraper(db);
        
		db.execSQL("CREATE TABLE BOOK(ID TEXT NOT NULL UNIQUE PRIMARY KEY,BOOK_ID TEXT NOT NULL,"
				+ "TITLE TEXT NOT NULL,AUTHOR TEXT,PRESS TEXT,PLOT TEXT,TYPE INTEGER NOT NULL,SCRAPER_ID INTEGER,THUMB TEXT,"
				+ "LOCATE_PATCH TEXT,URL TEXT,LAST_CHAPTER_INDEX INTEGER,LAST_READ_TIME INTEGER,ENCODE_TYPE TEXT);");
		
		// CHAPTER, RESTORE_POINT and BOOKMARK declare no foreign key, so SQLite does not remove
		// their rows when a BOOK row goes.
		db.execSQL("CREATE TABLE CHAPTER(ID INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT,"
				+ "BOOK_ID TEXT NOT NULL,CHAPTER_INDEX INTEGER NOT NULL,NAME TEXT NOT NULL,POSITION INTEGER NOT NULL);");
		db.execSQL("CREATE TABLE RESTORE_POINT(ID INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT,"
				+ "OFFSET FLOAT,POSITION INTEGER NOT NULL,PROGRESS FLOAT,BOOK_ID TEXT NOT NULL);");
		db.execSQL("CREATE TABLE BOOKMARK(ID INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT,POSITION INTEGER NOT NULL,NAME TEXT NOT NULL,"
				+ "OFFSET FLOAT,PROGRESS FLOAT,BOOK_ID TEXT NOT NULL);");
		
		// THEME rows use either BACKGROUND_PATH or BACKGROUND_COLOR, while FONT_COLOR is always
		// required.
		db.execSQL("CREATE TABLE THEME(ID INTEGER NOT NULL UNIQUE PRIMARY KEY AUTOINCREMENT,ISSYSTEM INTEGER NOT NULL, BACKGROUND_PATH TEXT,"
				+ "BACKGROUND_COLOR INTEGER,FONT_COLOR INTEGER NOT NULL);");
		
		// The first six system themes store a drawable resource id as text in BACKGROUND_PATH and
		// leave BACKGROUND_COLOR null; font colours are Color int values written as decimal text.
		db.execSQL("INSERT INTO THEME(ISSYSTEM,BACKGROUND_PATH,FONT_COLOR) VALUES(?,?,?)", new String[]{"1",String.valueOf(R.drawable.reader_blackground_green),String.valueOf(Color.BLACK)});
		db.execSQL("INSERT INTO THEME(ISSYSTEM,BACKGROUND_PATH,FONT_COLOR) VALUES(?,?,?)", new String[]{"1",String.valueOf(R.drawable.reader_blackground_green2),String.valueOf(Color.BLACK)});
		db.execSQL("INSERT INTO THEME(ISSYSTEM,BACKGROUND_PATH,FONT_COLOR) VALUES(?,?,?)", new String[]{"1",String.valueOf(R.drawable.reader_blackground_pink),String.valueOf(Color.BLACK)});
		db.execSQL("INSERT INTO THEME(ISSYSTEM,BACKGROUND_PATH,FONT_COLOR) VALUES(?,?,?)", new String[]{"1",String.valueOf(R.drawable.reader_blackground_pink_pearl),String.valueOf(Color.BLACK)});
		db.execSQL("INSERT INTO THEME(ISSYSTEM,BACKGROUND_PATH,FONT_COLOR) VALUES(?,?,?)", new String[]{"1",String.valueOf(R.drawable.reader_blackground_yellow),String.valueOf(-10273792)});
		db.execSQL("INSERT INTO THEME(ISSYSTEM,BACKGROUND_PATH,FONT_COLOR) VALUES(?,?,?)", new String[]{"1",String.valueOf(R.drawable.reader_blackground_yellow3),String.valueOf(Color.BLACK)});
		
		// The last six themes set BACKGROUND_COLOR instead and leave BACKGROUND_PATH null.
		db.execSQL("INSERT INTO THEME(ISSYSTEM,BACKGROUND_COLOR,FONT_COLOR) VALUES(?,?,?)", new String[]{"1",String.valueOf(Color.BLACK),String.valueOf(Color.WHITE)});
		db.execSQL("INSERT INTO THEME(ISSYSTEM,BACKGROUND_COLOR,FONT_COLOR) VALUES(?,?,?)", new String[]{"1",String.valueOf(Color.WHITE),String.valueOf(Color.BLACK)});
		db.execSQL("INSERT INTO THEME(ISSYSTEM,BACKGROUND_COLOR,FONT_COLOR) VALUES(?,?,?)", new String[]{"1",String.valueOf(-14609359),String.valueOf(-7572068)});
		db.execSQL("INSERT INTO THEME(ISSYSTEM,BACKGROUND_COLOR,FONT_COLOR) VALUES(?,?,?)", new String[]{"1",String.valueOf(-15199224),String.valueOf(-7043477)});
		db.execSQL("INSERT INTO THEME(ISSYSTEM,BACKGROUND_COLOR,FONT_COLOR) VALUES(?,?,?)", new String[]{"1",String.valueOf(-5907481),String.valueOf(-15725494)});
		db.execSQL("INSERT INTO THEME(ISSYSTEM,BACKGROUND_COLOR,FONT_COLOR) VALUES(?,?,?)", new String[]{"1",String.valueOf(-3742778),String.valueOf(-13537941)});
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Scraper tables are emptied and reseeded on every upgrade, so their rows carry the
		// resource ids of the running build; books, chapters, bookmarks and themes are kept.
		db.execSQL("DELETE FROM SCRAPER");
		db.execSQL("DELETE FROM SCRAPER_PARAMS");
		db.execSQL("DELETE FROM SCRAPER_CATEGORY");
		// Since the helper's version is 2, onUpgrade is reached only from version 1, so each
		// oldVersion == 1 branch runs.
		if(oldVersion ==1){
			// Every existing book is pointed at the sina scraper, whatever scraper it had.
			db.execSQL("UPDATE BOOK SET SCRAPER_ID =?", new String[]{String.valueOf(R.xml.sina)});
		}
		insertSinaScraper(db);
		insertBookScraper(db);
		insertAbadaScraper(db);
		
		if(oldVersion ==1){
			// The default preferences get a buffer size of "200" stored as a string; commit writes
			// synchronously.
			SharedPreferences dpre = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = dpre.edit();    
			editor.putString("preference_bitmap_buffer_size", "200"); 
			editor.commit(); 
		}
		if(oldVersion ==1){
			// The private "com.tortevik.reader" preferences get USE_SCRAPER -1 and CONTINUE_FOR 2
			// as ints, so these keys must be read with getInt.
			SharedPreferences sp = context.getSharedPreferences("com.tortevik.reader", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();    
			editor.putInt("USE_SCRAPER", -1); 
			editor.putInt("CONTINUE_FOR", 2);
			editor.commit(); 
		}
	}
}
