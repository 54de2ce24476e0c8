/*
 * Host stand-in (Robolectric): the device's MediaStore provider (authority "media"), which
 * Robolectric lacks. Like the device's media scanner it indexes the audio, image and video files
 * under /mnt/sdcard (hidden names and folders holding .nomedia left out) in its own SQLite
 * tables, and answers queries and deletes on them with the caller's selection and order. The
 * scanner's status (MediaStore.getMediaScannerUri()) has no row: it is always idle. A thumbnail
 * (ContentResolver.loadThumbnail) is answered with the media file itself, which the caller scales.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class HostMediaProvider extends ContentProvider {
	public static final String ROOT = "/mnt/sdcard";
	private static final String[] TABLES = { "audio", "images", "video" };
	private static final List<List<String>> EXTENSIONS = Arrays.asList(
			Arrays.asList("mp3", "wav", "ogg", "m4a", "aac", "amr", "flac", "mid", "wma"),
			Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp"),
			Arrays.asList("mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb"));
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		for (String table : TABLES) {
			// Only these seven columns exist. A projection or selection that names another
			// MediaStore column, such as mime_type or width, fails with an SQLite error; the
			// device's provider has those columns.
			db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
					+ " _size INTEGER, _display_name TEXT, title TEXT, date_modified INTEGER, duration INTEGER)");
			db.execSQL("CREATE TABLE " + table + "_known (_data TEXT PRIMARY KEY)");
		}
		return true;
	}

	/** "audio", "images" or "video" for content://media/external/<kind>/media[/id], else null. */
	private static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() >= 3 && "external".equals(segments.get(0)) && "media".equals(segments.get(2))
				&& Arrays.asList(TABLES).contains(segments.get(1))) {
			return segments.get(1);
		}
		return null;
	}

	private static String withId(Uri uri, String selection) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 4) {
			return selection;
		}
		String byId = "_id = " + Long.parseLong(segments.get(3));
		return selection == null ? byId : "(" + selection + ") AND " + byId;
	}

	/** Brings a table in line with the files: new files get a row, gone files lose theirs. */
	private void scan(String table) {
		List<String> extensions = EXTENSIONS.get(Arrays.asList(TABLES).indexOf(table));
		Set<String> found = new HashSet<String>();
		collect(new File(ROOT), extensions, found);
		Cursor rows = db.query(table + "_known", new String[] { "_data" }, null, null, null, null, null);
		try {
			while (rows.moveToNext()) {
				String path = rows.getString(0);
				if (!found.remove(path)) {
					db.delete(table, "_data = ?", new String[] { path });
					db.delete(table + "_known", "_data = ?", new String[] { path });
				}
			}
		} finally {
			rows.close();
		}
		for (String path : found) {
			File file = new File(path);
			ContentValues values = new ContentValues();
			values.put("_data", path);
			values.put("_size", file.length());
			values.put("_display_name", file.getName());
			values.put("title", file.getName().replaceFirst("\\.[^.]*$", ""));
			values.put("date_modified", file.lastModified() / 1000);
			// Duration is always 0 here, where the device's scanner reads it from the media file.
			values.put("duration", 0);
			db.insert(table, null, values);
			ContentValues known = new ContentValues();
			known.put("_data", path);
			db.insert(table + "_known", null, known);
		}
	}

	private static void collect(File dir, List<String> extensions, Set<String> found) {
		File[] files = dir.listFiles();
		if (files == null || new File(dir, ".nomedia").exists()) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (name.startsWith(".")) {
				continue;
			}
			if (file.isDirectory()) {
				collect(file, extensions, found);
			} else if (name.lastIndexOf('.') > 0
					&& extensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
				found.add(file.getAbsolutePath());
			}
		}
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		String table = table(uri);
		if (table == null) {
			// the media scanner's status, and anything else this stand-in does not index
			return new MatrixCursor(projection == null ? new String[] { "volume" } : projection);
		}
		// Every query rescans the card first, so files are indexed as soon as they exist, without
		// waiting for a scan as on a device.
		scan(table);
		return db.query(table, projection, withId(uri, selection), selectionArgs, null, null, sortOrder);
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri);
		// Only the row goes, and the file stays on disk; the device's provider deletes the file
		// too.
		return table == null ? 0 : db.delete(table, withId(uri, selection), selectionArgs);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		String table = table(uri);
		if (table == null) {
			return null;
		}
		long id = db.insert(table, null, values);
		ContentValues known = new ContentValues();
		known.put("_data", values.getAsString("_data"));
		db.insertWithOnConflict(table + "_known", null, known, SQLiteDatabase.CONFLICT_IGNORE);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri);
		return table == null ? 0 : db.update(table, values, withId(uri, selection), selectionArgs);
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts)
			throws FileNotFoundException {
		Cursor row = table(uri) == null ? null : query(uri, new String[] { "_data" }, null, null, null);
		try {
			if (row == null || !row.moveToFirst()) {
				throw new FileNotFoundException(uri.toString());
			}
			return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(row.getString(0)),
					ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
		} finally {
			if (row != null) {
				row.close();
			}
		}
	}

	/**
	 * No MIME type is given for any URI, unlike the device's provider.
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}
}
