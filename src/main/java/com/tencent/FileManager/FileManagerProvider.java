/*
 * Serves one SQLite table, other, from other.db through a DatabaseHelper built in onCreate. URIs
 * match the whole table, a single row by numeric id, or the others path. Query, update and delete
 * accept only the first two and throw IllegalArgumentException otherwise; getType also accepts
 * others, and insert does not check the URI. Each write notifies observers, and query registers
 * its cursor for change notifications on the requested URI.
 */
package com.tencent.FileManager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

public class FileManagerProvider extends ContentProvider {

	private static final String TAG = "MyProvider";

	public static final String AUTHORITY = "com.tencent.FileManager";

	private static final String DATABASE_NAME = "other.db";

	public static final String TABLE_NAME = "other";

	// UriMatcher code for the whole table
	private static final int NOTES = 1;

	// UriMatcher code for a single row
	private static final int NOTE_ID = 2;
	/**
	 * Only getType recognises this code, answering note/id.
	 */
	private static final int NOTE = 3;

	private static final UriMatcher sUriMatcher;

	private DatabaseHelper dbHelper;

	public static class Notes implements BaseColumns {

		public static final Uri CONTENT_URI = Uri
				.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

		/**
		 * The directory type ends in other, while the item type ends in others.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
				+ TABLE_NAME;

		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
				+ "others";
	}

	static {
		// URIs matching no pattern give -1 and reach each switch's default branch.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		sUriMatcher.addURI(AUTHORITY, TABLE_NAME, NOTES);
		// # matches only a numeric segment: other/5 gives NOTE_ID, while other/abc matches
		// nothing.
		sUriMatcher.addURI(AUTHORITY, TABLE_NAME + "/#", NOTE_ID);
		sUriMatcher.addURI(AUTHORITY, TABLE_NAME+"s", NOTE);
	}

	@Override
	public int  delete(Uri uri, String selection, String[] selectionArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int count = 0;

		switch (sUriMatcher.match(uri)) {
		case NOTES:
			count = db.delete(TABLE_NAME, selection, selectionArgs);
			break;

		case NOTE_ID:
			// For other/5 the segments are other and 5, so index 1 is the id.
			String rowId = uri.getPathSegments().get(1);
			count = db.delete(TABLE_NAME, Notes._ID + "=" + rowId, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	@Override
	public String  getType(Uri uri) {

		String type = null;

		switch (sUriMatcher.match(uri)) {

		case NOTES:
			type = Notes.CONTENT_TYPE;
			break;

		case NOTE_ID:
			type = Notes.CONTENT_ITEM_TYPE;
			break;
		case NOTE:
			type = "note/id";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// The URI is not matched, so any URI inserts into the same table; insert returns -1 on
		// failure.
		long rowId = db.insert(TABLE_NAME, null, values);

		Uri resultUri = null;

		// On success, build the URI of the new row and notify observers
		if (rowId != -1) {
			resultUri = ContentUris.withAppendedId(Notes.CONTENT_URI, rowId);

			getContext().getContentResolver().notifyChange(resultUri, null);
		}
		return resultUri;
	}

	@Override
	public boolean  onCreate() {
		dbHelper = new DatabaseHelper(getContext(), DATABASE_NAME);
		// Returning true reports the provider as loaded.
		return true;
	}

	@Override
	public Cursor  query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		SQLiteDatabase db = dbHelper.getReadableDatabase();

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case NOTES:
			break;
		case NOTE_ID:
			String rowId = uri.getPathSegments().get(1);
			// SQLiteQueryBuilder joins this clause with the caller's selection by AND, so both
			// limit the result.
			builder.appendWhere(Notes._ID + "=" + rowId);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		builder.setTables(TABLE_NAME);

		Cursor cursor = builder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder, null);

		// The cursor is told of changes when notifyChange is called on this URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		int count = 0;

		switch (sUriMatcher.match(uri)) {

		case NOTES:
			count = db.update(TABLE_NAME, values, selection, selectionArgs);
			break;

		case NOTE_ID:
			String rowId = uri.getPathSegments().get(1);
			// As in delete, the caller's selection is ignored here, and so are its arguments.
			count = db.update(TABLE_NAME, values, Notes._ID + "=" + rowId,
					null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// As in delete, observers are notified even when no row changed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
