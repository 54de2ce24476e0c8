/*
 * Opens or creates a SQLite database with one table, other, that records file paths with their
 * sizes and modification times. onCreate builds the table at schema version 1, and every
 * constructor ends in the four-argument one.
 */
package com.tencent.FileManager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{
		 public final static String FILE_SIZE = "_size";
		 public final static String FILE_PATH = "_data";
		 public final static String LAST_MODIFIED_TIME = "date_modified";
		 public final static String TABLE_NAME = "other";
		 /**
		  * Sizes are stored as varchar(30) text, paths are declared up to 300 characters, and _id
		  * is filled in automatically.
		  */
		 public final static String CREATEDATABASE = "CREATE TABLE " + TABLE_NAME + 
		 "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " + 
				FILE_PATH + " varchar(300), " + FILE_SIZE + " varchar(30), " + LAST_MODIFIED_TIME + " datetime);";
		 public static final int version = 1;
	public DatabaseHelper(Context context, String name) {
		// The two shorter constructors always pass schema version 1; this one also passes a null
		// cursor factory.
		this(context, name, null, version);
	}

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory) {
		this(context, name, factory, version);
	}

	public DatabaseHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATEDATABASE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
