/*
 * Wraps a SQLite database that has one table of bookmarks and one of history, each holding a
 * label, an address and a creation date. open() must be called first, because it assigns the
 * writable handle that every insert and query method uses. Both query methods return rows sorted
 * by create_date in descending order. An upgrade drops both tables and recreates them, so stored
 * rows are lost.
 */
package com.renvinia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper {
	
	 // Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "dvDB";
  
    // Bookmark & History Table Columns names
    private static final String BM_KEY_ID = "_id";
    private static final String BM_KEY_LABEL = "label";
    private static final String BM_KEY_ADDRESS = "address";

    private static final String HIS_KEY_ID = "_id";
    private static final String HIS_KEY_LABEL = "label";
    private static final String HIS_KEY_ADDRESS = "address";
    
    private static final String KEY_CREATE_DATE = "create_date";

    private static final String TABLE_BOOKMARK = "bookmarks_info";
    private static final String TABLE_HISTORY = "history_info";

    // Table names
    private static final String[] tableNames = {TABLE_BOOKMARK, TABLE_HISTORY};
    
    // Table columns
    public static final String[] bookmarkColumns = new String[] {
    	BM_KEY_ID, BM_KEY_LABEL, BM_KEY_ADDRESS, KEY_CREATE_DATE };

    public static final String[] historyColumns = new String[] {
    	HIS_KEY_ID, HIS_KEY_LABEL, HIS_KEY_ADDRESS, KEY_CREATE_DATE };

    /**
     * This stays null until open() runs.
     */
    private SQLiteDatabase database;

	/**
	 * Constructor
	 */
	public DatabaseHelper(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Add bookmark
	 */
	public long insertBookmark(String label, String url, String createDate) {

	    // ContentValues
	    ContentValues values = new ContentValues();
	    values.put(BM_KEY_LABEL, label);
	    values.put(BM_KEY_ADDRESS, url);
	    values.put(KEY_CREATE_DATE, createDate);

	    // The address column is unique, so bookmarking a URL that is already stored fails, and
	    // insert returns -1 instead of a row id.
	    return database.insert(TABLE_BOOKMARK, null, values);
	}

	/**
	 * Query bookmarks
	 */
	public Cursor queryBookmarks() {
	    
	    // The query is distinct. The cursor is returned unmoved, so the caller must position it
	    // before reading.
	    return database.query(true, TABLE_BOOKMARK, bookmarkColumns, null, null, null, null, KEY_CREATE_DATE + " DESC", null);
	}

	/**
	 * Add history
	 */
	public long insertHistory(String label, String url, String createDate) {

	    // ContentValues
	    ContentValues values = new ContentValues();
	    values.put(HIS_KEY_LABEL, label);
	    values.put(HIS_KEY_ADDRESS, url);
	    values.put(KEY_CREATE_DATE, createDate);

	    // History addresses have no unique constraint, so repeat visits add new rows.
	    return database.insert(TABLE_HISTORY, null, values);
	}

	/**
	 * Query history
	 */
	public Cursor queryHistory() {
		
	    Cursor cursor = database.query(true, TABLE_HISTORY, historyColumns, null, null, null, null, KEY_CREATE_DATE + " DESC", null);
	    
	    if (cursor != null) {

	    	// Unlike queryBookmarks, this cursor comes back already on its first row when one
	    	// exists.
	    	cursor.moveToFirst();
	    }

	    return cursor;
	}

	/**
	 * Open Database
	 */
	public DatabaseHelper open() {

	  // Must run before any insert or query, since those methods use this field directly.
	  database = getWritableDatabase();
	  
	  return this;
	}
	
	/**
	 * create database
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		String query;

		// create table BOOKMARK
		query = "CREATE TABLE " + TABLE_BOOKMARK + "(" + BM_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + BM_KEY_LABEL + " TEXT," + BM_KEY_ADDRESS + " TEXT unique," + KEY_CREATE_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP " + ")";
		db.execSQL(query);

		// create table HISTORY
		query = "CREATE TABLE " + TABLE_HISTORY + "(" + HIS_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + HIS_KEY_LABEL + " TEXT," + HIS_KEY_ADDRESS + " TEXT," + KEY_CREATE_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP " + ")";
		db.execSQL(query);
	}

	/**
	 * upgrade database
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // drop old tables
        for (String name : tableNames) {
        	
            db.execSQL("DROP TABLE IF EXISTS " + name);
        }

		// create new tables
		onCreate(db);
	}
}
