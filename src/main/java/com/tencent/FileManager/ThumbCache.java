/*
 * Holds a single lazily created instance whose LinkedHashMap maps file paths to drawables. Once
 * its size passes DataManager.THUMBNAIL_CACHE, the oldest insertion is evicted. Use containsKey,
 * not getThumb, to tell a missing entry from a stored null. The two prepare methods shrink the map
 * to the paths that are about to be shown.
 */
package com.tencent.FileManager;

import android.graphics.drawable.Drawable;

import com.tencent.FileManager.types.FileItem;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide thumbnail cache keyed by file path. A key may hold null: looked up, no thumbnail.
 * Thumbnail tasks write it while the UI thread reads it, so every method is synchronized.
 */
public class ThumbCache {
	private static ThumbCache mSelf = null;

	// Oldest first; past DataManager.THUMBNAIL_CACHE entries the oldest goes.
	private final LinkedHashMap<String, Drawable> mCache = new LinkedHashMap<String, Drawable>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {
			// Called after each put. With the default constructor the map keeps insertion order,
			// so a get does not refresh an entry's age. Example: with a limit of 3, the fourth put
			// leaves 4 entries and the first one inserted is dropped.
			return size() > DataManager.THUMBNAIL_CACHE;
		}
	};

	private ThumbCache() {
	}

	public static synchronized ThumbCache getSelf() {
		if (mSelf == null) {
			mSelf = new ThumbCache();
		}
		return mSelf;
	}

	public synchronized boolean containsKey(String path) {
		return mCache.containsKey(path);
	}

	public synchronized Drawable getThumb(String path) {
		return mCache.get(path);
	}

	public synchronized void putThumb(String path, Drawable thumb) {
		mCache.put(path, thumb);
	}

	public synchronized void removeThumb(String path) {
		mCache.remove(path);
	}

	public synchronized void clear() {
		mCache.clear();
	}

	/**
	 * Keeps only the entries of the given visible rows (key "filePath"), before a fetch for them.
	 */
	public synchronized void prepareCache(List<Map<String, Object>> rows) {
		Set<String> paths = new HashSet<String>();
		for (Map<String, Object> row : rows) {
			paths.add((String) row.get("filePath"));
		}
		// retainAll on the key set view removes the matching map entries themselves.
		mCache.keySet().retainAll(paths);
	}

	public synchronized void prepareFileCache(List<FileItem> rows) {
		Set<String> paths = new HashSet<String>();
		for (FileItem item : rows) {
			paths.add(item.mFilePath);
		}
		mCache.keySet().retainAll(paths);
	}
}
