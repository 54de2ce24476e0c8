/*
 * Static helpers for a file manager. They fill category lists (APK, audio, document, image, video)
 * from MediaStore, or from the app's own provider table. When that table has no scan-complete
 * marker row, they walk the storage root breadth first instead. They also save favorites and
 * recent files as length-prefixed path files, and copy or move files and folders while reporting
 * to a paste listener. The loaders share static per-slot arrays: GetDataFinish caches a finished
 * list, GetDataStartId holds resume ids, GetDataThreadInterrupt stops a running scan, and
 * resetAllMediaScannControl clears all three. mMediaIdMap links paths to media ids and type tags,
 * and the audio and video loaders use it to exclude paths.
 */
package com.tencent.FileManager;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.FileManager.fragments.SDCardBase;
import com.tencent.FileManager.types.CategoryInfo;
import com.tencent.FileManager.utils.FileCache;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so the scan flags, resume ids, media map and copy buffer are shared by
 * all callers and threads in the process.
 */
public class FileUtil {
	
	/**
	 * Values are passed as fileOpt to the paste methods; COPY and NONE force a copy.
	 */
	public static class FileOperationType {
		public static final int NONE = 0;
		public static final int COPY = 1;
		public static final int CUT = 2;
		public static final int MOVE_OUT_OF_SAFEBOX = 3;
		public static final int DELETE = 4 ;
		public static final int MOVE_TO_SAFEBOX = 5;
		public static final int DELETE_IN_SAFEBOX = 6;
		public static final int RENAME = 7;
		public static final int COLLECTION = 8;
		public static final int CANCEL_COLLECTION = 9;
	}
	
	/**
	 * Value kept in mMediaIdMap per path: the MediaStore row id (0 when added by insertAudioMap)
	 * and a numeric tag set by whichever method stored it (2, 4 or 5 in this class).
	 */
	public static class MediaInfo {
		public int mediaType;
		public long mediaId;
	} 
	
	/**
	 * One pair of longs parsed by parseTimeString from an "eject/mounted" item.
	 */
	private static final class TimePair
	{
		long eject_time;
		long mounted_time;
	}
	
	/**
	 * Turns Wi-Fi on if it is off, then reads the connection's IP address and discards it. Returns
	 * false only if one of these calls throws, for example when the service is missing or the
	 * permission is denied.
	 */
	@Deprecated
	public static boolean GetWifiOpen(Context context)
    {
        boolean ret = true;
        
        try
        {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (!wifiManager.isWifiEnabled())
            {
                wifiManager.setWifiEnabled(true);
            }
            
            wifiManager.getConnectionInfo().getIpAddress();            
        }
        catch(Exception e)
        {
            ret = false;
        }        
        
        
        return ret;
    }
	
	/**
	 * Fills detailList with APK entries and returns their summed size. If the category is already
	 * marked finished, it only returns the total that DataManager holds. Otherwise it looks for
	 * the "scan apk complete" marker row in the provider. If the marker is there, it lists
	 * provider rows whose path ends in .apk. If not, GetFiles walks storage and writes the marker.
	 * In every branch that reaches the end, the category is then marked finished.
	 */
	public static long AddAPKMap(List<Map<String, Object>>  detailList, ContentResolver resolver, boolean bNewTask) {
		Cursor c = null;
		long totalLength = 0;
		
		if(GetDataFinish[DataManager.CategoryType.TYPE_APK]){
			totalLength = DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_APK].mTotalLength;	
		}else{
			// A null cursor takes the same branch as a found marker: the listing query below is
			// tried rather than a storage walk.
			c = resolver.query(OHTER_FILE_URI, projectionOther, "_data = 'scan apk complete'", null, null);
			if (c == null || c.moveToFirst()){
				try{
					// The marker cursor is closed before c is reused for the listing query, so the
					// final close only handles the second cursor.
					if(c != null)
						c.close();
					
					int idCol = -1;
					int fileNameCol = -1;
					int filePathCol = -1;
					int dataModifiedCol = -1;
					int fileSizeCol = -1;
					
					// Rows come newest first. Any path containing the safe-box folder name is
					// excluded by the NOT LIKE clause.
					c = resolver.query(OHTER_FILE_URI, projectionOther, 
										MediaStore.Files.FileColumns.DATA+" LIKE '%.apk' and _data NOT LIKE '%.LYSafeBox%'", null, "date_modified DESC");	
					if (c == null){					
						// Returns 0 without setting the finished flag, so the next call queries
						// again.
						return 0;
					}
					if(c.moveToFirst()){
						idCol = c.getColumnIndex(MediaStore.Files.FileColumns._ID);
						// The name and the path both come from the DATA column; computeDisplayName
						// cuts the name out of the full path.
						fileNameCol = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
						filePathCol = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
						dataModifiedCol = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
						fileSizeCol = c.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
						
						while(true){
							// Another thread sets this slot to stop the loop. The current row's id
							// is saved, not id + 1, so a resume starts at the row that was not
							// handled.
							if(GetDataThreadInterrupt[1] == true){
								GetDataStartId[1] = c.getInt(idCol);//break without update
								break;
							}		
							
							long fileSize = 0;									
							
							File apkFile = new File(c.getString(fileNameCol));
							// A provider row whose file is gone from disk adds nothing to the list
							// or the total.
							if(apkFile.exists()){
								fileSize = c.getLong(fileSizeCol); 
								HashMap<String, Object> fileInfo = new HashMap<String, Object>();
								
								String path = c.getString(filePathCol);
								
								fileInfo.put("id", c.getLong(idCol));
								fileInfo.put("fileName", computeDisplayName(path));
								fileInfo.put("filePath", c.getString(filePathCol));
								// The provider stores seconds, and lastModifiedTime is in
								// milliseconds everywhere else: 1700 s becomes 1700000 ms.
								fileInfo.put("lastModifiedTime", c.getLong(dataModifiedCol)*1000);
								fileInfo.put("fileSize", fileSize);								
								
								totalLength+= fileSize;
								detailList.add(fileInfo);
								FileCache.getInstance().add(FileCache.CacheType.TYPE_APK, fileInfo);
								// The resume id moves to one past the last kept row; rows for
								// missing files do not move it.
								GetDataStartId[1] = c.getInt(idCol) + 1;
							}			
							
							if(!c.moveToNext())
								break;
						}
					}
				}catch(Exception e){
					// Any exception ends the listing early. Entries already added stay in
					// detailList, and the flag below still marks the category finished.
					Log.e("FileUtil", e.toString());
				}
			}else{		
				// No marker yet: the full walk fills detailList and also inserts every matching
				// file and the marker row into the provider.
				totalLength = GetFiles(detailList, resolver, 1);
			}
			GetDataFinish[DataManager.CategoryType.TYPE_APK] = true;
			if(c != null)
				c.close();
		}
		return totalLength;
	}
	
	/**
	 * Loads audio rows whose id is at or above the saved resume id for slot 2, newest first. Paths
	 * known to mMediaIdMap (through isMediaFile) or to DataManager.isFileException are skipped.
	 * Returns the summed size of the files added. The finished flag is set only when the cursor
	 * was read to its end and bNewTask is false.
	 */
	public static long AddAudioMap(List<Map<String, Object>> detailList, ContentResolver resolver, boolean bNewTask) {
		Cursor audioCursor = null;
		long totalLength = 0;
		if(GetDataFinish[DataManager.CategoryType.TYPE_AUDIO]){
			totalLength = DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_AUDIO].mTotalLength;
		}else{
			try{
				String[] cols = new String[]{
					MediaStore.Audio.Media._ID,
					MediaStore.Audio.Media.DATA,
					MediaStore.Audio.Media.SIZE,
					MediaStore.Audio.Media.DISPLAY_NAME,
					MediaStore.Audio.Media.DATE_MODIFIED};
				// With GetDataStartId[2] at 0 every row is read. After an interrupt, only rows
				// from the saved id up are read again.
				audioCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
											  	MediaStore.Audio.Media._ID + " >= " + GetDataStartId[2],null, 
											  	MediaStore.Audio.Media.DATE_MODIFIED + " DESC");
				
				if (audioCursor == null){	 
					return 0;
				}
				if(audioCursor.moveToFirst()) {	
					int filePathCol = audioCursor.getColumnIndex(MediaStore.Audio.Media.DATA);		
					int idCol = audioCursor.getColumnIndex(MediaStore.Audio.Media._ID);
					int fileSizeCol = audioCursor.getColumnIndex(MediaStore.Audio.Media.SIZE);
					int fileNameCol = audioCursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
					
					do {
						if(GetDataThreadInterrupt[2] == true){
							GetDataStartId[2] = audioCursor.getInt(idCol);//break without update
							break;
						}		
						
						long fileSize = 0;
						int id = 0;
						String path = null;
						String name = null;
						boolean bException = false;
						
						id = audioCursor.getInt(idCol);
						path = audioCursor.getString(filePathCol);	
						
						// isMediaFile returns -1 for an unknown path, so any stored tag excludes
						// the file, whichever loader stored it.
						if (isMediaFile(path) != -1)
							bException = true;
						else if(DataManager.getInstance().isFileException(path)) {
							bException = true;
						}							
						
						if(bException == false) {	
							fileSize = audioCursor.getLong(fileSizeCol);	
							name = audioCursor.getString(fileNameCol);
							
							HashMap<String, Object> fileInfo = new HashMap<String, Object>();
							File audioFile = new File(path);
							if(audioFile.exists()){
								// A zero SIZE column falls back to the on-disk length. A file
								// still at zero is skipped; continue jumps to the while condition,
								// so the cursor still advances.
								if(fileSize == 0)
									fileSize = audioFile.length();
								
								if(fileSize == 0)
									continue;
								
								totalLength+= fileSize;
								fileInfo.put("id", (long)id);
								fileInfo.put("fileName", name);
								fileInfo.put("filePath", path);
								// The modification time comes from the file in milliseconds, not
								// from the DATE_MODIFIED column that was queried.
								fileInfo.put("lastModifiedTime", audioFile.lastModified());
								fileInfo.put("fileSize", fileSize);
								detailList.add(fileInfo);											
								FileCache.getInstance().add(FileCache.CacheType.TYPE_AUDIO, fileInfo);
							}
							// The resume id advances for every row that is not excluded, even if
							// its file no longer exists.
							GetDataStartId[2] = audioCursor.getInt(idCol) + 1;
						}
					} while(audioCursor.moveToNext());
				}	
			} finally {			
				if (audioCursor != null) { 
					// After a full loop the cursor is past the last row, so moveToNext fails and
					// the list counts as complete. After an interrupt break it still sits on a
					// row, and the flag stays false unless that was the last row.
					if(!audioCursor.moveToNext() && bNewTask == false)
						GetDataFinish[DataManager.CategoryType.TYPE_AUDIO] = true;
					audioCursor.close();
				}
			}
		}
		return totalLength;
	}
	
	/**
	 * Same flow as AddAPKMap, with the "scan file complete" marker. It takes every provider row
	 * whose path does not end in .apk and lies outside the safe-box folder, so scan marker rows
	 * and any other non-APK rows are included as long as their path exists on disk.
	 */
	public static long AddDocMap(List<Map<String, Object>>  detailList, ContentResolver resolver, boolean bNewTask) {
		Cursor c = null;		
		long totalLength = 0;
		
		if (GetDataFinish[DataManager.CategoryType.TYPE_DOC]){
			totalLength = DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_DOC].mTotalLength;	
		}else{
			c = resolver.query(OHTER_FILE_URI, projectionOther, "_data = 'scan file complete'", null, null);
			if (c == null || c.moveToFirst()){
				try{
					if(c != null)
						c.close();
					
					int idCol = -1;
					int fileNameCol = -1;
					int filePathCol = -1;
					int dataModifiedCol = -1;
					int fileSizeCol = -1;
					
					c = resolver.query(OHTER_FILE_URI, projectionOther, 
										MediaStore.Files.FileColumns.DATA+" NOT LIKE '%.apk' and _data NOT LIKE '%.LYSafeBox%'", null, "date_modified DESC");
					if (c == null){							
						return 0;
					}
					if(c.moveToFirst()){	
						idCol = c.getColumnIndex(MediaStore.Files.FileColumns._ID);
						fileNameCol = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
						filePathCol = c.getColumnIndex(MediaStore.Files.FileColumns.DATA);
						dataModifiedCol = c.getColumnIndex(MediaStore.Files.FileColumns.DATE_MODIFIED);
						fileSizeCol = c.getColumnIndex(MediaStore.Files.FileColumns.SIZE);
						
						while(true){
							if(GetDataThreadInterrupt[3] == true){
								GetDataStartId[3] = c.getInt(idCol);//break without update
								break;
							}
							
							// Unlike AddAPKMap, the resume id moves before the existence check, so
							// rows for missing files are also passed over on resume.
							GetDataStartId[3] = c.getInt(idCol) + 1;								
							long fileSize = 0;										
							File docFile = new File(c.getString(fileNameCol));
							if(docFile.exists()){
								fileSize = c.getLong(fileSizeCol);
		
								HashMap<String, Object> fileInfo = new HashMap<String, Object>();							
								String path = c.getString(filePathCol);	
								fileInfo.put("id", c.getLong(idCol));
								fileInfo.put("fileName", computeDisplayName(path));
								fileInfo.put("filePath", c.getString(filePathCol));
								fileInfo.put("lastModifiedTime", c.getLong(dataModifiedCol)*1000);
								fileInfo.put("fileSize", fileSize);
								
								totalLength+= fileSize;
								detailList.add(fileInfo);
								FileCache.getInstance().add(FileCache.CacheType.TYPE_DOC, fileInfo);
							}	
							if(!c.moveToNext())
								break;
						}
					}
				}catch(Exception e){
					Log.e("FileUtil", "error:" + e);
				}
			}else{
				// Slot 3 selects the document extension list in GetFiles, and the walk writes the
				// file marker.
				totalLength = GetFiles(detailList, resolver, 3);
			}
			GetDataFinish[DataManager.CategoryType.TYPE_DOC] = true;
			if(c != null)
				c.close();
		}
		
		return totalLength;
	}
	
	/**
	 * First removes every mMediaIdMap entry tagged 4, the tag this method writes, and then re-adds
	 * one entry per queried row, so the map's tag-4 entries follow the latest query. Only rows
	 * above 10 KiB (SIZE > 10*1024 = 10240 bytes) with an id at or above GetDataStartId[4] are
	 * read, newest first. Errors inside the loop are swallowed, and the finally block still
	 * decides the finished flag.
	 */
	public static long AddImageMap(List<Map<String, Object>> detailList, ContentResolver resolver, boolean bNewTask) {
		Cursor imageCursor = null;
		long totalLength = 0;
		if(GetDataFinish[DataManager.CategoryType.TYPE_IMG]){
			totalLength = DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_IMG].mTotalLength;	
		}else{	
			try{
				// mMediaIdMap is a ConcurrentHashMap, so removing through its key iterator while
				// other threads write is allowed and raises no ConcurrentModificationException.
				Iterator it = mMediaIdMap.keySet().iterator();			
			    while(it.hasNext()){
				   String key = (String) it.next();
				   MediaInfo mi = mMediaIdMap.get(key);
				   if (mi.mediaType == 4) {
					   it.remove();
				   }
			   	}
		   	}catch(Exception e){
		    }
			try{
				String[] cols = new String[]{
					MediaStore.Images.Media._ID ,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.SIZE,
					MediaStore.Images.Media.DISPLAY_NAME,
					MediaStore.Images.Media.DATE_MODIFIED					
			   	};
				imageCursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols,
									MediaStore.Images.Media.SIZE + " > 10*1024 and " + MediaStore.Images.ImageColumns._ID + " >= " + GetDataStartId[4],
									null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
								
				if (imageCursor == null){	
					return 0;
				}
				if((imageCursor != null) && imageCursor.moveToFirst()){	
					int filePathCol = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);		
					int idCol = imageCursor.getColumnIndex(MediaStore.Images.Media._ID);
					int fileSizeCol = imageCursor.getColumnIndex(MediaStore.Images.Media.SIZE);
					int fileNameCol = imageCursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
			        
					do {
						if(GetDataThreadInterrupt[4] == true){
							GetDataStartId[4] = imageCursor.getInt(idCol);//break without update						
							break;
						}
						long fileSize = 0;	
						int id = 0;
						String path;					
						String name;
						
						fileSize = imageCursor.getLong(fileSizeCol);
						id = imageCursor.getInt(idCol);							
						path = imageCursor.getString(filePathCol);	
						name = imageCursor.getString(fileNameCol);
						
						// Every row is recorded here before the existence and size checks, so
						// paths of missing or empty files still get an id for getImageThumbID.
						MediaInfo mi = new MediaInfo();
						mi.mediaId = id;
						mi.mediaType = 4;
						mMediaIdMap.put(path, mi);
						
						HashMap<String, Object> fileInfo = new HashMap<String, Object>();
						File imageFile = new File(path);
						if(imageFile.exists()){
							// Adding to zero acts as an assignment: an empty SIZE column becomes
							// the on-disk length.
							if(fileSize == 0)
								fileSize+= imageFile.length();
							
							if(fileSize == 0)
								continue;
			 		        
							totalLength+= fileSize;
							fileInfo.put("id", (long)id);
							fileInfo.put("fileName", name);
							fileInfo.put("filePath", path);
							fileInfo.put("lastModifiedTime", imageFile.lastModified());
							fileInfo.put("fileSize", fileSize);
							detailList.add(fileInfo);
							FileCache.getInstance().add(FileCache.CacheType.TYPE_IMAGE, fileInfo);
						}

						GetDataStartId[4] = imageCursor.getInt(idCol) + 1;
					} while(imageCursor.moveToNext());
				}
				
			}catch (Exception e) {
				
			}finally {
				// The swallowed-exception case also reaches this block, so an error on the last
				// row can still mark the list finished.
				if(imageCursor != null) {
					if(!imageCursor.moveToNext() && bNewTask == false)
						GetDataFinish[DataManager.CategoryType.TYPE_IMG] = true;
					imageCursor.close();
				}
			}
		}
		
		return totalLength;
	}
	
	public static long AddVideoMap(List<Map<String, Object>> detailList, ContentResolver resolver, boolean bNewTask) {
		Cursor videoCursor = null;
		long totalLength = 0;
		if(GetDataFinish[DataManager.CategoryType.TYPE_VIDEO]){
			totalLength = DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_VIDEO].mTotalLength;	
		}else{ 
			try{
					Iterator it = mMediaIdMap.keySet().iterator();
					
				    while(it.hasNext()){
					   String key = (String) it.next();
					   MediaInfo mi = mMediaIdMap.get(key);
					   if (mi.mediaType == 5) {
						   it.remove();
					   }
				   } 
			}catch(Exception e){
			}
			
			try{
				String[] cols = new String[]{
					MediaStore.Video.Media._ID,
					MediaStore.Video.Media.DATA,	
					MediaStore.Video.Media.SIZE,
					MediaStore.Video.Media.DISPLAY_NAME,
					MediaStore.Video.Media.DATE_MODIFIED,
					MediaStore.Video.Media.DURATION
				};			
				videoCursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cols,
											 		MediaStore.Video.Media._ID  + " >= " + GetDataStartId[5],
											 		null, 
											 		MediaStore.Video.Media.DATE_MODIFIED + " DESC");
							
				if (videoCursor == null)
					return 0;
				if(videoCursor.moveToFirst()) {	
					int filePathCol = videoCursor.getColumnIndex(MediaStore.Video.Media.DATA);
					int idCol = videoCursor.getColumnIndex(MediaStore.Video.Media._ID);
					int fileSizeCol = videoCursor.getColumnIndex(MediaStore.Video.Media.SIZE);
					int filenameCol = videoCursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME);
			        int durationCol = videoCursor.getColumnIndex(MediaStore.Video.Media.DURATION);
			        
					do {
						if(GetDataThreadInterrupt[5] == true){
							GetDataStartId[5] = videoCursor.getInt(idCol);//break without update
							break;
						}
						
						long fileSize = 0;
						int id = 0;
						long duration = 0;					
						String path = null;
						String name = null;
						
						boolean bException = false;
						id = videoCursor.getInt(idCol);
						path = videoCursor.getString(filePathCol);		
						
						// Unlike the image loader, the exclusion check comes first, and a video
						// path is recorded in mMediaIdMap only when it passes.
						if (isMediaFile(path) != -1)
							bException = true;					
						else if(DataManager.getInstance().isFileException(path)) {
							bException = true;
						}	
												
						if(!bException) { 
							fileSize = videoCursor.getLong(fileSizeCol);
							name = videoCursor.getString(filenameCol);
							duration = videoCursor.getLong(durationCol);
							HashMap<String, Object> fileInfo = new HashMap<String, Object>();
							MediaInfo mi = new MediaInfo();
							mi.mediaId = id;
							mi.mediaType = 5;
							mMediaIdMap.put(path, mi);
							
							File videoFile = new File(path);
							if(videoFile.exists()){
								if(fileSize == 0)
									fileSize = videoFile.length();
								if(fileSize == 0)
									continue;							
								totalLength+= fileSize;
								
								fileInfo.put("id", (long)id);
								fileInfo.put("fileName", name);
								fileInfo.put("filePath", path);
								fileInfo.put("lastModifiedTime", videoFile.lastModified());
								fileInfo.put("fileSize", fileSize);
								
								// MediaStore stores DURATION in milliseconds. Entries from this
								// loader are the only ones in this class that carry a duration
								// key.
								fileInfo.put("duration", duration);
								detailList.add(fileInfo);					
								
								FileCache.getInstance().add(FileCache.CacheType.TYPE_VIDEO, fileInfo);
							}	
							
							GetDataStartId[5] = videoCursor.getInt(idCol) + 1;
						}
					} while(videoCursor.moveToNext());
				}				
			}  finally {			
				// There is no catch in this method: an exception reaches the caller after this
				// block closes the cursor and may set the finished flag.
				if (videoCursor != null) { 
					if(!videoCursor.moveToNext() && bNewTask == false)
						GetDataFinish[DataManager.CategoryType.TYPE_VIDEO] = true;
					videoCursor.close();
				}
			}
		}		
		return totalLength;	
	}
	
	public static String GetFileSizeByStr(long filesize)
	{
		  double file_size;
	
		  file_size = filesize;
	
		  StringBuffer bytecount = new StringBuffer();
	
		  if (file_size < 1024)
		  {
			  // Formats bytes with two decimals, rounding half up, in 1024-based units. Examples:
			  // 500 becomes "500.0Byte", 1536 becomes 1.50 then "1.5KB" (doubleValue drops
			  // trailing zeros), and 3*1024*1024 becomes "3.0MB". Sizes of a gigabyte or more are
			  // still shown in MB.
			  BigDecimal bigDecimal = new BigDecimal(file_size).setScale(2, BigDecimal.ROUND_HALF_UP);
		      double num = bigDecimal.doubleValue();
		      bytecount.append(String.valueOf(num));
		      bytecount.append("Byte");
		  } 
		  else if (file_size < 1024 * 1024)
		  {
			  BigDecimal bigDecimal = new BigDecimal(file_size / 1024).setScale(2, BigDecimal.ROUND_HALF_UP);
		      double num = bigDecimal.doubleValue();
		      bytecount.append(String.valueOf(num));
		  	  bytecount.append("KB");
		  }
		  else
		  {
			  BigDecimal bigDecimal = new BigDecimal( file_size / (1024 * 1024)).setScale(2, BigDecimal.ROUND_HALF_UP);
		      double num = bigDecimal.doubleValue();
		      bytecount.append(String.valueOf(num));
			  bytecount.append("MB");
		  }
	
		  return bytecount.toString();
	}
	
	public static String GetFileTimeByLong(long filetime)
	{
		// A new SimpleDateFormat on each call, in the default time zone and locale, so callers on
		// different threads share no formatter state. Takes epoch milliseconds.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(filetime);
        
        return df.format(cal.getTime());
	}
	/**
	 * Start of the walks in GetFiles and RefreshFiles, and the base of the only safe-box folder
	 * path those walks skip. The value is fixed rather than read from Environment.
	 */
	private static String sdRootPath = "/mnt/sdcard";
	
	/*
	 * type: 1 APK files
	 * 		 3 document files
	 * 		 other: all listed extensions
	 */
	public static long GetFiles(List<Map< String, Object >> detailList, ContentResolver resolver, int type){
		// Breadth-first walk: filterFiles is a queue whose head is handled and then removed, and a
		// folder's children are appended at the tail. Unreadable entries and folders that cannot
		// be listed are dropped. A file whose lowercased name ends with a selected extension is
		// added to detailList and FileCache, and is inserted into the provider if no row has its
		// path. The list is then sorted newest first and a marker row is inserted. Returns the
		// summed size.
		long result = 0;
		File[] rootFiles = (new File(sdRootPath)).listFiles();
		if(rootFiles == null)
			return result;
		
		ArrayList<File> filterFiles = new ArrayList<File>();
        
		String [] extensionName = null;
		if (type == 1) {
			extensionName = apkExtensionName;
		} else if (type == 3) {
			extensionName = fileExtensionName;
		} else {
			extensionName = otherExtensionName;
		}
        
        // Seed the queue with the root's entries; the root itself is never added as an entry.
        for(File rf : rootFiles) {        	
        	filterFiles.add(rf);
        }

        while(!filterFiles.isEmpty()) {                	
        	File cf = filterFiles.get(0);
        	
        	if (!cf.canRead()){
        		filterFiles.remove(0);
        		continue;
        	}
        		
            if (cf.isFile()) {
                for (int i = 0; i < extensionName.length; i++) {
                    // Matching uses the lowercased name, so "Setup.APK" matches ".apk". The break
                    // after the first match adds each file once.
                    if (cf.getName().toLowerCase().endsWith(extensionName[i])) {
                    	long fileSize = 0;
                    		fileSize = cf.length();
                    		result+=fileSize;
                    	HashMap<String, Object> fileInfo = new HashMap<String, Object>();
                    								
                		fileInfo.put("fileName", cf.getName());
                		fileInfo.put("filePath", cf.getPath());
                		fileInfo.put("lastModifiedTime", cf.lastModified());
                		fileInfo.put("fileSize", cf.length());

                		detailList.add(fileInfo);                		
                		// The scan type number (1, 3 or another value) is passed unchanged as the
                		// FileCache category.
                		FileCache.getInstance().add(type, fileInfo);
                		
                		Cursor cursor = resolver.query(OHTER_FILE_URI, projectionOther, 
								MediaStore.Files.FileColumns.DATA + " = ?", new String[]{cf.getPath()}, null);
                		// A row is inserted only when the query returns a cursor with no rows; a
                		// null cursor skips the insert.
                		if(cursor != null && !cursor.moveToFirst()) {
                			ContentValues insertValues = new ContentValues();
                			insertValues.put(projectionOther[1],cf.getPath());
                			insertValues.put(projectionOther[2],cf.length());
                			// The provider column holds seconds, computed by integer division:
                			// 1700999 ms is stored as 1700.
                			insertValues.put(projectionOther[3], cf.lastModified()/1000);
                			resolver.insert(OHTER_FILE_URI, insertValues);
                		} 
                		if(cursor != null)
                			cursor.close();
                													
						break;
                    }
                }
            } else if (cf.isDirectory() && !cf.toString().equals(sdRootPath + "/" + safeBoxPathString)) {
            	// Only the exact path sdRootPath + "/" + safe-box name is skipped; a folder with
            	// that name deeper down is still walked.
            	File[] files = new File(cf.getPath()).listFiles();
            	
            	if(files == null){
            		filterFiles.remove(0);
            		continue;
            	}
            	for(File f: files) {
            		filterFiles.add(f);
            	}
            }
            // The head is removed only after its children were queued, so index 0 always refers to
            // the entry just handled.
            filterFiles.remove(0);
        }	
        
        if (!detailList.isEmpty()) {
			// The negated compareTo sorts in descending order, newest first. Every entry must hold
			// a Long under lastModifiedTime, or the cast throws.
			Collections.sort(detailList, new Comparator<Map<String, Object>>(){ //按照时间排序
		        @Override
		        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
		            return -((Long) o1.get("lastModifiedTime")).compareTo((Long) o2.get("lastModifiedTime"));
		        }});
		}        
        
        // The marker row tells AddAPKMap (type 1) or AddDocMap (any other type) to read from the
        // provider next time instead of walking storage.
        ContentValues insertValues = new ContentValues();
        if (type == 1) {
        	insertValues.put(projectionOther[1], "scan apk complete");
        } else {
        	insertValues.put(projectionOther[1], "scan file complete");
        }
	    resolver.insert(OHTER_FILE_URI, insertValues);	
		
		return result;			
	}
	
	/**
	 * Walks storage the same way as GetFiles but handles only matching files that have no provider
	 * row yet. Each new file is inserted into the provider, appended to the DataManager category
	 * that FileCache.CacheType.getFileCacheType picks for its path, and added to FileCache. It
	 * returns nothing and writes no marker. Afterwards the document and APK lists are re-sorted,
	 * each only when CategoryPage reports its page as not current.
	 */
	static public void RefreshFiles(ContentResolver resolver, int type){
		File[] rootFiles = (new File(sdRootPath)).listFiles();
		if(rootFiles == null)
			return;
		
		ArrayList<File> filterFiles = new ArrayList<File>();
	    
		String [] extensionName = null;
		if (type == 1) {
			extensionName = apkExtensionName;
		} else if (type == 3) {
			extensionName = fileExtensionName;
		} else {
			extensionName = otherExtensionName;
		}
	    
	    for(File rf : rootFiles) {        	
	    	filterFiles.add(rf);
	    }
	
	    while(!filterFiles.isEmpty()) {                	
	    	File cf = filterFiles.get(0);
	    	
	    	if (!cf.canRead()){
	    		filterFiles.remove(0);
	    		continue;
	    	}
	    		
	        if (cf.isFile()) {
	            for (int i = 0; i < extensionName.length; i++) {
	                if (cf.getName().toLowerCase().endsWith(extensionName[i])) {
	                	Cursor cursor = resolver.query(OHTER_FILE_URI, projectionOther, 
								MediaStore.Files.FileColumns.DATA + " = ?", new String[]{cf.getPath()}, null);	                	
	            		// A file that already has a row only has its cursor closed, and the
	            		// remaining extensions are tried. A new file breaks after its single
	            		// insert.
	            		if(cursor != null && !cursor.moveToFirst()) {
	            			ContentValues insertValues = new ContentValues();
	            			insertValues.put(projectionOther[1],cf.getPath());
	            			insertValues.put(projectionOther[2],cf.length());
	            			insertValues.put(projectionOther[3], cf.lastModified()/1000);	
	            			Log.e("MyProvider","DatabaseHelper refresh insert"+cf.getPath());	  
	            			resolver.insert(OHTER_FILE_URI, insertValues);

	            			HashMap<String, Object> fileInfo = new HashMap<String, Object>();
                    								
	                		fileInfo.put("fileName", cf.getName());
	                		fileInfo.put("filePath", cf.getPath());
	                		fileInfo.put("lastModifiedTime", cf.lastModified());
	                		fileInfo.put("fileSize", cf.length());	                	
	                		
	                		DataManager.getInstance().mArrayCategory[FileCache.CacheType.getFileCacheType(cf.getPath())].mFileInfo.add(fileInfo);
		                	FileCache.getInstance().add(type, fileInfo);
		                	cursor.close();
		                	break;
	            		}
	            		if (cursor != null) cursor.close();
	                }
	            }
	        } else if (cf.isDirectory() && !cf.toString().equals(sdRootPath + "/" + safeBoxPathString)) {
	        	File[] files = new File(cf.getPath()).listFiles();
	        	
	        	if(files == null){
	        		filterFiles.remove(0);
	        		continue;
	        	}
	        	for(File f: files) {
	        		filterFiles.add(f);
	        	}
	        }
	        filterFiles.remove(0);
	    }	      	   		
	    
	    //re-sort documents and APKs when their category page is not shown
		if(!CategoryPage.checkCurPageTye(DataManager.CategoryType.TYPE_DOC)){
			// The finished flag is false only while the sort runs. It is then set to true, even if
			// it was false before this call.
			GetDataFinish[DataManager.CategoryType.TYPE_DOC] = false;
			SortFiles(DataManager.CategoryType.TYPE_DOC);
			GetDataFinish[DataManager.CategoryType.TYPE_DOC] = true;
		}
		
		if(!CategoryPage.checkCurPageTye(DataManager.CategoryType.TYPE_APK)){
			GetDataFinish[DataManager.CategoryType.TYPE_APK] = false;
			SortFiles(DataManager.CategoryType.TYPE_APK);
			GetDataFinish[DataManager.CategoryType.TYPE_APK] = true;
		} 
		
		return;
	}
	/**
	 * Sorts the DataManager list at index type in place, newest lastModifiedTime first. Each entry
	 * must hold a Long under that key.
	 */
	public static void SortFiles(int type){
		CategoryInfo catInfo = DataManager.getInstance().mArrayCategory[type];		
		List<Map< String, Object >> fileDetailList = catInfo.mFileInfo;
		
        if (!fileDetailList.isEmpty()) {
			Collections.sort(fileDetailList, new Comparator<Map<String, Object>>(){ 
		        @Override
		        public int compare(Map<String, Object> o1, Map<String, Object> o2) {
		            return -((Long) o1.get("lastModifiedTime")).compareTo((Long) o2.get("lastModifiedTime"));
		        }});
		}        
	}
	
	/**
	 * Returns the text after the last '/': "/mnt/sdcard/a.apk" gives "a.apk". A null value gives
	 * an empty string, and a value without '/' comes back whole.
	 */
	private static String computeDisplayName(String data) {		
		String returnData = (data == null ? "" : data.toString());
	    int index = returnData.lastIndexOf('/');
	    if (index >= 0) {
	        returnData = returnData.substring(index + 1);
	    }
	    return returnData;
	}
	
	
	 /**
     * 功能：递归删除文件夹下的所有文件夹和文件,可以删除文件
     */
    public static ArrayList < String > deleteFile(String path) {
        // Returns null when the path does not exist. Otherwise it returns the absolute paths
        // actually deleted, depth first, with each folder after its contents. A folder's own
        // delete succeeds only if everything inside was removed. Failed deletes are just left out
        // of the list, and a folder that cannot be listed is treated as empty.
        File file = new File(path);
        ArrayList < String > deleted = null;
        if (!file.exists()) {
        } else {
            deleted = new ArrayList < String > ();

            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File f: files != null ? files : new File[0]) {
                    if (f.isDirectory()) {
                        deleted.addAll(deleteFile(f.getAbsolutePath()));
                    } else if (f.isFile()) {
                        if (f.delete()) {
                            deleted.add(f.getAbsolutePath());
                        }
                    }
                }
                if (file.delete()) {
                    deleted.add(file.getAbsolutePath());
                }
            } else if (file.isFile()) {
                if (file.delete()) {
                    deleted.add(file.getAbsolutePath());
                }
            }
        }
        return deleted;
    }
    
    /**
     * Appends the absolute path of every regular file below dirPath, recursing into every entry
     * that is not a regular file. The order follows listFiles, which is unspecified. Nothing is
     * added when dirPath is missing or not a folder.
     */
    public static void getAllFileInDir(List<String> fileList, String dirPath) {
    	File dir = new File(dirPath);
    	if (dir.exists() && dir.isDirectory()) {
    		File[] subFiles = dir.listFiles();
    		if (subFiles != null) {
    			for (File subFile: subFiles) {
    				if (subFile.isFile()) {
    					fileList.add(subFile.getAbsolutePath());
    				} else {
    					getAllFileInDir(fileList, subFile.getAbsolutePath());
    				}
    			}
    		}
    	}
    }
    
    private static final String EXT_ZIP = "zip";
    private static final String EXT_RAR = "rar";
    private static final String TEMP_FOLDER_NAME = "tmp";
    private static final String APP_FOLDER_NAME = "QResourceManager";
    /**
     * Computed once when the class loads, from the external storage directory; getAppFolderPath
     * and getTempFolderPath create these folders on demand.
     */
    private static String AppFolderPath = Environment.getExternalStorageDirectory().getAbsoluteFile() + File.separator + APP_FOLDER_NAME;
    private static String TempFolderPath = AppFolderPath + File.separator + TEMP_FOLDER_NAME;
    
    /**
     * Returns the lowercased text after the last dot. It returns "" for null, for empty input, for
     * a name without a dot, and for a name ending in a dot. Examples: "A.TAR.GZ" gives "gz",
     * "notes." gives "", ".hidden" gives "hidden".
     */
    public static String getExtension(String name) {
        String ext = "";
        if (name != null && name.length() > 0) {
            int i = name.lastIndexOf(".");
            if (i > -1 && i < name.length() - 1) {
                ext = name.substring(i + 1);
                ext = ext.toLowerCase();
            }
        }
        return ext;
    }
    
    public static boolean isZipFile(String fileName) {
        return EXT_ZIP.equalsIgnoreCase(getExtension(fileName));
    }
    
    public static boolean isRarFile(String fileName) {
        return EXT_RAR.equalsIgnoreCase(getExtension(fileName));
    }
    
    public static boolean isArchiveFile(String fileName) {
    	String fileExtension = getExtension(fileName);
    	return (EXT_ZIP.equalsIgnoreCase(fileExtension) || EXT_RAR.equalsIgnoreCase(fileExtension));
    }
    
    /**
     * A failed mkdirs is ignored; the path string is returned whether or not the folder now
     * exists.
     */
    public static String getTempFolderPath() {
        File file = new File(TempFolderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return TempFolderPath;
    }
    
    public static String getAppFolderPath() {
        File file = new File(AppFolderPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return AppFolderPath;
    }
    
    /**
     * Rejects names that begin with '.', so hidden entries are left out of child counts. Only the
     * name argument is checked; dir is not used.
     */
    public static class UnexpectFileFilter implements FilenameFilter {
    	@Override
    	public boolean accept(File dir, String filename) {
    		File f = new File(filename);
    		String fName = f.getName();
    		return fName.indexOf(".") != 0;
    	}
	};
	
	/**
	 * Rebuilds the favorites category from the file saveCollection writes. The file starts with a
	 * 4-byte big-endian entry count. Then each entry has a 4-byte big-endian byte length followed
	 * by that many path bytes in the platform charset. Paths that no longer exist are dropped.
	 * mTotalLength is reset to 0 and not recomputed.
	 */
	public static void getCollection(String collectionPath) {
		DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_COLLECTION].mFileInfo.clear();
		DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_COLLECTION].mTotalLength = 0;		
		UnexpectFileFilter expectfileFilter = new UnexpectFileFilter();		
		File file = new File(collectionPath);
		try {
			if (file.exists()) {
							
				FileInputStream fins = new FileInputStream(file);
				ByteBuffer lengthBB = ByteBuffer.allocate(4);
				fins.read(lengthBB.array());				
				int entryCount = lengthBB.getInt();
				
				if(entryCount > 0)
				{
					for(int i = 0; i< entryCount; i ++)
					{
						lengthBB.clear();
						// A file shorter than its count ends the loop early, because read returns
						// -1 only at end of stream.
						if(fins.read(lengthBB.array())== -1)
							break;
						int len = lengthBB.getInt();
						byte[] bytePath = new byte[len];
						fins.read(bytePath, 0, len);
						String path = new String(bytePath);
						File aFile = new File(path);
							
						if (aFile.exists()) {
							HashMap<String,Object> fileInfo = new HashMap<String,Object>();
							
							fileInfo.put( "fileName", aFile.getName());
							fileInfo.put( "filePath", aFile.getAbsolutePath());
							fileInfo.put( "lastModifiedTime", aFile.lastModified());
							// Folders get a count of non-hidden children instead of fileSize.
							// bFile holds isDirectory(), so it is true for folders.
							if (!aFile.isDirectory()) {
								fileInfo.put( "fileSize", getFileSize(aFile.getAbsolutePath()));
							} else {
								fileInfo.put("subFileNum", aFile.listFiles(expectfileFilter).length);
							}
							fileInfo.put("bFile", aFile.isDirectory());
							DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_COLLECTION].mFileInfo.add(fileInfo);
				    		FileCache.getInstance().add(FileCache.CacheType.TYPE_COLLECTION, fileInfo);
						}
					}	
				}
				fins.close();
			}
		} catch (Exception e) {
			// Any error is printed, and the list keeps whatever was read before it.
			e.printStackTrace();
		}
	}

	/**
	 * Writes the favorites list in the format getCollection reads: the count first, then each
	 * filePath as a length-prefixed run of bytes. setCollectionPath must run first, because new
	 * File(null) throws a NullPointerException outside the try.
	 */
	public static void saveCollection()
	{
		File file = new File(collectionPath);
		try
		{
			
			FileOutputStream fout;
			
			// The old file is deleted and a new one created, so the list is always written from
			// the start and never appended.
			file.delete();
			
			file.createNewFile();		
			fout = new FileOutputStream(file);		
						
			ByteBuffer wBB = ByteBuffer.allocate(4);
			wBB.putInt(DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_COLLECTION].mFileInfo.size()); 
			fout.write(wBB.array());
		
			for(int i =0; i<DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_COLLECTION].mFileInfo.size(); i++)
			{
				Map<String,Object> item = DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_COLLECTION].mFileInfo.get(i);
				wBB.clear();
				// The prefix counts bytes of the platform-charset encoding, not characters, and
				// getCollection reads back exactly that many bytes. A two-byte character counts as
				// 2.
				wBB.putInt(item.get("filePath").toString().getBytes().length);
				fout.write(wBB.array());	
				fout.write(item.get("filePath").toString().getBytes());
			}
			fout.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
		
	/**
	 * Same format and steps as getCollection, but it fills DataManager category 6 and FileCache
	 * type 6. Every entry gets a recursive fileSize, folders included, and no child count or bFile
	 * key.
	 */
	public static void getRecentFile(String recentFilePath)	{
		DataManager.getInstance().mArrayCategory[6].mFileInfo.clear();
		DataManager.getInstance().mArrayCategory[6].mTotalLength = 0;				
		File file = new File(recentFilePath);
		try {
			if (file.exists()) {
				FileInputStream fins = new FileInputStream(file);
				ByteBuffer lengthBB = ByteBuffer.allocate(4);
				fins.read(lengthBB.array());				
				int entryCount = lengthBB.getInt();
				
				if(entryCount > 0)
				{
					for(int i = 0; i< entryCount; i ++)
					{
						lengthBB.clear();
						if(fins.read(lengthBB.array())== -1)
							break;
						int len = lengthBB.getInt();
						byte[] bytePath = new byte[len];
						fins.read(bytePath, 0, len);
						String path = new String(bytePath);
						File aFile = new File(path);
							
						if (aFile.exists()) {
							HashMap<String,Object> fileInfo = new HashMap<String,Object>();
							fileInfo.put( "fileName", aFile.getName());
							fileInfo.put( "filePath", aFile.getAbsolutePath());
							fileInfo.put( "lastModifiedTime", aFile.lastModified());												
							fileInfo.put( "fileSize", getFileSize(aFile.getAbsolutePath()));
							DataManager.getInstance().mArrayCategory[6].mFileInfo.add(fileInfo);
				    		FileCache.getInstance().add(6, fileInfo);
						}
					}	
				}
				fins.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mirrors saveCollection for category 6 and recentFilePath, and needs setRecentFilePath to
	 * have run first for the same reason.
	 */
	public static void saveRecentFile()
	{
		File file = new File(recentFilePath);
		try
		{			
			FileOutputStream fout;
			
			file.delete();
			
			file.createNewFile();		
			fout = new FileOutputStream(file);		
			
			List<Map<String,Object>> fileInfo = DataManager.getInstance().mArrayCategory[6].mFileInfo;
			// The size is read once and used for the header and the loop, so the list must not
			// change while it is written.
			int size = fileInfo.size();		
			ByteBuffer wBB = ByteBuffer.allocate(4);
			wBB.putInt(size); 
			fout.write(wBB.array());
		
			for(int i =0; i < size; i++)
			{
				Map<String,Object> item = fileInfo.get(i);
				wBB.clear();
				wBB.putInt(item.get("filePath").toString().getBytes().length);
				fout.write(wBB.array());	
				fout.write(item.get("filePath").toString().getBytes());
			}
			fout.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Both paths stay null until their setter runs; the load methods then only fail inside their
	 * try, while the save methods throw.
	 */
	private static String collectionPath = null;
	private static String recentFilePath = null;
	public static void setCollectionPath(String cPath)
	{
		collectionPath = cPath;
	}
	
	public static void setRecentFilePath(String cPath)
	{
		recentFilePath = cPath;
	}
	
	/**
	 * Formats milliseconds as HH:MM:SS. k steps through 3600, 60 and 1 by dividing by 60 until it
	 * reaches 0, and any part under 10 gets a leading zero. Example: 3725000 ms is 3725 s, giving
	 * 01 hours, then 125 s gives 02 minutes, then 5 gives 05, so the result is "01:02:05". Hours
	 * are not capped, so 100 hours prints "100:00:00".
	 */
	public static String getTimeFormat(long time) {
		String timestring ="";
		long k = time/1000;
		long total = k;

		k = 3600;
		while(k != 0) {		
			long num = total / k;
			if(num < 10) {		    	
				timestring += "0";
			}
			timestring += String.valueOf(num);
			total = total % k;
			k = k / 60;
			if(k != 0) {
				timestring += ":";
			}
		}		
	   return timestring;
	}
	
	/**
	 * Compares only the first path segment: "/mnt/sdcard/a" and "/mnt/ext/b" both give "/mnt" and
	 * count as the same. A relative path, or one with no second '/' such as "/mnt", returns false.
	 */
	public static boolean isSameMountPoint(String path1, String path2) {
		
		File tempPathFile1 = new File(path1);
		File tempPathFile2 = new File(path2);
		
		if (tempPathFile1.isAbsolute() && tempPathFile2.isAbsolute()) {
		} else {
			return false;
		}
		String tempPath1 = null;
		String tempPath2 = null;
		
		int end = path1.indexOf('/', 1);
		if (end != -1) {
			tempPath1 = path1.substring(0, end);
		}
		
		end = path2.indexOf('/', 1);
		if (end != -1) {
			tempPath2 = path2.substring(0, end);
		}
		
		if(tempPath1 == null || tempPath2 == null ) 
			return false;
		return tempPath1.equals(tempPath2);
	}

	/**
	 * True when the name contains none of \ / : * ? " | < >. A null name throws in matcher.
	 */
	@Deprecated
	public static boolean isFileNameValid(String fileName) {
		return !FILE_NAME_VALID_PATTERN.matcher(fileName).find();
	}

	public static void shareFile(ArrayList<String> paths,Context context) {
		Intent intent = null;
		int size = paths.size();
		if(size == 1)
		{
			intent = new Intent(Intent.ACTION_SEND);	
			String path = paths.get(0);
			intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(path)));
			intent.setType(getMimeTypeByExtension(getExtension(path)));
		}
		else if(size > 0)
		{
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);	
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (int i = 0; i < paths.size(); ++i) {
				uris.add(Uri.fromFile(new File(paths.get(i))));
			}
			intent.putExtra(Intent.EXTRA_STREAM,uris);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.setType("*/*");
		}
		
		try {	
			// A null type (unknown extension) shows the toast, but the activity is still started.
			// An empty list leaves intent null, and the exception that causes inside this try also
			// ends in the toast.
			if(intent.getType() == null) {
				Toast.makeText(context, R.string.no_app_can_do, Toast.LENGTH_SHORT).show();
			}
			context.startActivity(intent);
		} catch(Exception e) {
			Toast.makeText(context, R.string.no_app_can_do, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Takes an extension without the dot, as getExtension returns it.
	 */
	public static String getMimeTypeByExtension(String extension) {
        // Returns null when the platform table has no entry; openFileWithNoCatch turns that null
        // into an exception.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

	/**
	 * Uses the exact key only; unlike isMediaFile, no "/mnt" prefix is added.
	 */
	public static void removeMediaInMap(String path) {	
   	    if (mMediaIdMap.containsKey(path)) {	   	    	
   	    	mMediaIdMap.remove(path);		   	    	
   	    }
	}
	
	/**
	 * Records the path with tag 2 and id 0. isMediaFile then reports 2 for this key, which makes
	 * the audio and video loaders skip a path that maps to it.
	 */
	public static void insertAudioMap(String path) {	
		MediaInfo mi = new MediaInfo();
		mi.mediaId = 0;
		mi.mediaType = 2;
		mMediaIdMap.put(path, mi);
	}
	
	/**
	 * Returns the stored tag for the path, or -1. A path that does not start with "/mnt" gets it
	 * prepended first: "/sdcard/a.mp3" is looked up as "/mnt/sdcard/a.mp3".
	 */
	public static int isMediaFile(String path) {
		int result = -1;
		String audioPath = path;
    	if (path.startsWith("/mnt") == false) {
    		audioPath = "/mnt" + path;	
    	}
       	if (mMediaIdMap.containsKey(audioPath)) {
       		MediaInfo mi = mMediaIdMap.get(audioPath);
       		result = mi.mediaType;
       	}
		return result;
	}
	
	/**
	 * Returns the MediaStore image id for an exact DATA match, or -1. The map is checked first and
	 * returns any stored id, whatever its tag, so an entry from insertAudioMap yields 0. A query
	 * hit is cached with tag 4. Errors, including a null cursor, are printed and give -1.
	 */
	public static long getImageThumbID(String path, ContentResolver resolver) {
		Cursor c = null;
		long mediaId = -1;
		try {
			String[] cols = new String[]{
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA};
			if (mMediaIdMap.containsKey(path)) {
				return mMediaIdMap.get(path).mediaId;
			}
			c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cols,
								MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
			if (c.moveToFirst()) {
				mediaId = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
				MediaInfo mi = new MediaInfo();
				mi.mediaId = mediaId;
				mi.mediaType = 4;
				mMediaIdMap.put(path, mi);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return mediaId;
	}
	
	/**
	 * Clears mMediaIdMap and resets slots 0 to 6 of the finish, thread-start and interrupt arrays.
	 * Resume ids are reset only when bResetStartId is true, so later scans can go on from saved
	 * ids. Each array is locked on its own, and the scan-running flag is cleared last.
	 */
	public static void resetAllMediaScannControl(boolean bResetStartId) {			
        synchronized(mMediaIdMap){
        	mMediaIdMap.clear(); 
    	}
        synchronized(GetDataFinish){
        	for (int i = 0; i <= 6; i ++) 
        		GetDataFinish[i] = false; 
        }
        synchronized(GetDataThreadStart){
        	for (int i = 0; i <= 6; i ++) 
        		GetDataThreadStart[i] = false; 
        }
        if (bResetStartId) {
        	synchronized(GetDataStartId){
        		for (int i = 0; i <= 6; i ++) 
            		GetDataStartId[i] = 0; 
        	}
        } 
        synchronized(GetDataThreadInterrupt){
        	for (int i = 0; i <= 6; i ++) 
        		GetDataThreadInterrupt[i] = false; 	
        }
        
        synchronized(FileCategoryFragment.mScanThreadIsRunning) {        	
        	FileCategoryFragment.mScanThreadIsRunning = false;        	
        }            
	}
	
	/**
	 * Used when GetFiles or RefreshFiles get type 3. Names are lowercased before matching, so
	 * entries must be lowercase and include the dot.
	 */
	private static String[] fileExtensionName = {   
		".doc", 
		".txt", 
		".zip", 
		".rar",
		".docx",
		".xls",
		".xlsx",
		".ppt",
		".pptx",
		".umd",
		".epub",
		".pdf"};
	
	/**
	 * Used for type 1.
	 */
	private static String[] apkExtensionName = {   
			".apk"};
	
	/**
	 * Used for any type other than 1 or 3: the APK list plus the document list.
	 */
	private static String[] otherExtensionName = {   
		".apk",
		".doc", 
		".txt", 
		".zip", 
		".rar",
		".docx",
		".xls",
		".xlsx",
		".ppt",
		".pptx",
		".umd",
		".epub",
		".pdf"};
	
    /**
     * Folder name kept out of the storage walks and the provider listings; the same name is also
     * part of the fixed prefix that OpenFile and openFileWithNoCatch check.
     */
    private static String safeBoxPathString = ".LYSafeBox";
	private static Pattern FILE_NAME_VALID_PATTERN = Pattern.compile("[\\\\\\/\\:\\*\\?\\\"\\|\\<\\>]", Pattern.CASE_INSENSITIVE);
	/**
	 * Shared across threads: written by the image and video loaders, insertAudioMap and
	 * getImageThumbID, and read by isMediaFile. ConcurrentHashMap rejects null keys, so a null
	 * path throws on put.
	 */
	public static Map<String, MediaInfo> mMediaIdMap = new java.util.concurrent.ConcurrentHashMap<String, MediaInfo>();
	
	/**
	 * The app's own provider table for non-media files. It holds the rows that GetFiles and
	 * RefreshFiles insert and the two scan marker rows.
	 */
	public static final Uri OHTER_FILE_URI = Uri.parse("content://com.tencent.FileManager/other");
	public static final int THUMBNAIL_SIZE = 36;
	/**
	 * Copy buffer size: 1024 * 1024 = 1048576 bytes.
	 */
	public static final int BUFFER_SIZE = 1024 * 1024;
	/**
	 * The copy buffer is held softly, so the collector may reclaim it under memory pressure;
	 * pasteByCopy allocates a new one when get() returns null.
	 */
	private static SoftReference<byte[]> mBufferRef;

	/**
	 * Order matters: indexes 1, 2 and 3 (DATA, SIZE, DATE_MODIFIED) are used as column keys when
	 * rows are inserted.
	 */
	public static final String[] projectionOther = new String[] {
		MediaStore.Files.FileColumns._ID,
		MediaStore.Files.FileColumns.DATA,
		MediaStore.Files.FileColumns.SIZE,
		MediaStore.Files.FileColumns.DATE_MODIFIED		
	};
    /**
     * A row's index is the type that getFileType returns, and getDefaultIconRes and parseMedia
     * switch on it. Rows are searched in order and the first one holding the extension wins, so
     * ".mpg", found only in row 1, gets the music icon and the audio URI.
     */
    private static final String[][] mFileExtension = new String[][] {		
		{ ".apk" },
		{ ".mp2",".mp3", ".m4a", ".ogg", ".wav", ".wma", ".m3u",".mpg",".aiff", ".aac", ".amr", ".awb", ".oga",".mka", ".mid", ".midi",".xmf", ".rtttl", ".smf",".imy", ".rtx", ".ota" },
		{ ".jpg" ,".jpeg", ".bmp", ".png", ".gif", ".ico", ".tif",".tiff", ".wbmp" },
		{ ".avi",".asf", ".mov", ".mpeg", ".wmv", ".m4v", ".mp4",".3gp", ".3gpp", ".3g2", ".3gpp2", ".mkv", ".webm",".ts", ".asf" },
		{ ".txt",".epub" },
		{ ".doc", ".docx" },
		{ ".xls",".xlsx" },
		{ ".ppt",".pptx" },
		{ ".umd" },
		{ ".rar",".zip" },
		{ ".pdf" }
	};
    /**
     * True means a slot's list is loaded, and its Add*Map call returns the DataManager total
     * without querying.
     */
    public static boolean[] GetDataFinish = {false, false, false, false, false, false, false};
    /**
     * Only reset here; resetAllMediaScannControl clears slots 0 to 6.
     */
    public static boolean[] GetDataThreadStart = {false, false, false, false, false, false, false};
    /**
     * The next MediaStore id each slot should read from; the audio, image and video queries filter
     * with id >= this value.
     */
    public static int[] GetDataStartId = {0, 0, 0, 0, 0, 0, 0};
    /**
     * Set from another thread to stop a running loader at its next row, which then saves that
     * row's id as the resume point.
     */
    public static boolean[] GetDataThreadInterrupt = {false, false, false, false, false, false, false};
    
    /**
     * Total bytes of external storage, computed as block size times block count. Both values are
     * held in longs before multiplying, so large cards do not overflow int. Unlike
     * getSDCardAvailable, the mount state is not checked.
     */
    public static long getSDCardSize(){  
    	StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
    	long blockSize = sf.getBlockSize();
    	long totalBlocks = sf.getBlockCount();    
    	
    	return blockSize * totalBlocks;
     }  

    // 取得文件可用大小(字节)  
    public static long getSDCardAvailable(){  
    	// Stays 0 unless storage is mounted; pasteByCopy compares each source file's size against
    	// this value.
    	long result = 0;
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
	        File path = Environment.getExternalStorageDirectory();
	    	StatFs sf = new StatFs(path.getPath());
	    	long blockSize = sf.getBlockSize();    
	    	long availableBlocks = sf.getAvailableBlocks(); 
	    	 
	    	result +=  blockSize * availableBlocks ;      	
    	}
     	return result;
     } 
    
    // 取得文件系统总空间  
    public static final long getTotalSpace(String path){  
    	// StatFs throws IllegalArgumentException for a path it cannot stat; that exception is not
    	// caught here.
    	StatFs sf = new StatFs(path);
    	long blockSize = sf.getBlockSize();    
    	long totalBlocks = sf.getBlockCount();    
    	
      return blockSize * totalBlocks;
    }
    
    /**
     * Recursive list of regular-file paths under path. The filter applies at each folder level, so
     * a folder it rejects is not entered. A plain file is returned as itself, and a missing path
     * gives an empty list.
     */
    public static ArrayList<String> getSubFilesInPath(String path, FileFilter filter) {
    	ArrayList<String> result = new ArrayList<String>();
    	File file = new File(path);
    	if (file.exists()) {
    		if (file.isDirectory()) {
    			File[] subFiles = file.listFiles(filter);
    			if (subFiles != null) {
    				for (File subFile: subFiles) {
    					result.addAll(getSubFilesInPath(subFile.getAbsolutePath(), filter));
    				}
    			}
    		} else if (file.isFile()) {
    			result.add(path);
    		}
    	}
    	return result;
    }
    
    /**
     * Case-insensitive exact match, so ".JPG" matches ".jpg". A null fileExt throws.
     */
    public static boolean isInStringArray(String fileExt, String[] cmpString) {
		boolean result = false;
    	for (int i = 0; i < cmpString.length; i ++) {
    		if (fileExt.equalsIgnoreCase(cmpString[i])) {
    			result = true;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * Types 1, 2 and 3 from getFileType map to the audio, image and video MediaStore URIs. Every
     * other type, including -1, keeps the app's provider URI.
     */
    public static final Uri parseMedia(String fileName) {
    	Uri uri = OHTER_FILE_URI;
    	int fileType = getFileType(fileName);
    	switch (fileType){
	    	case 1:	    		
	    		uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	    		break;
	    	case 2:
	    		uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	    		break;
	    	case 3:
	    		uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	    		break;	    	
    	}

    	return uri;
    }
    
    /**
     * Chooses by the prefix of the URI's encoded path: "/external/audio/media/5" gives the audio
     * URI, a "/external/file" path gives the media scanner URI, and anything unmatched gives null.
     */
    public static final Uri parseMedia(Uri uri) {
    	Uri scanUri = null;
    	String path = uri.getEncodedPath();
	   
    	if(path.startsWith("/external/file"))
    	{
	 		scanUri = MediaStore.getMediaScannerUri();
    	} else if (path.startsWith("/external/audio")) {
    		scanUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    	} else if (path.startsWith("/external/images")) {
    		scanUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    	}  else if (path.startsWith("/external/video")) {
    		scanUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    	}
    	return scanUri;
    }
    
    // entries look like "eject/mounted%eject/mounted%..."
    private static void parseTimeString(List<TimePair> timeList, String timeString) {
    	// Each turn takes the text before the first '%', parses "eject/mounted" as two longs, and
    	// deletes the item along with its '%'. "10/20%30/40%" yields (10,20) then (30,40). An item
    	// without a '/' after its first character is dropped.
    	try {
    		timeList.clear();
    		StringBuffer buffer = new StringBuffer(timeString);
    		for (int i = 0; i < buffer.length(); i++) {
    			int end = buffer.indexOf("%");
    			// Stops when no '%' remains or the text starts with one. A number that fails to
    			// parse throws to the empty catch, and the pairs parsed so far are kept.
    			if (end <= 0) {
    				return;
    			}
    			StringBuffer item = new StringBuffer(buffer.subSequence(0, end));
    			int split = item.indexOf("/");
    			if (split > 0) {
    				TimePair pair = new TimePair();
    				pair.eject_time = Long.parseLong(item.substring(0, split));
    				pair.mounted_time = Long.parseLong(item.substring(split + 1, item.length()));
    				timeList.add(pair);
    			}
    			buffer.delete(0, end + 1);
    		}
    	} catch (Exception e) {
    	}
    }
    
    /**
     * Takes the last dot and everything after it through the end, then returns the index of the
     * first mFileExtension row holding it, or -1. "photo.JPG" gives ".JPG", which is row 2. The
     * match can include '/', so "/a.b/c" gives ".b/c", which fits no row.
     */
    public static int getFileType (String fileName) {
    	int i;
    	Matcher m = mFileTypePattern.matcher(fileName);
    	int fileTypeCount = mFileExtension.length;
    	String fileExt = null;
    	if (m.find()) {
    		fileExt = m.group(0);
    		for (i = 0; i < fileTypeCount; i ++) {
    			if (isInStringArray(fileExt, mFileExtension[i])) {
    				return i;
    			}
    		}
    	}
		return -1;
    }
    
    private static Pattern mFileTypePattern = Pattern.compile("\\.[^\\.]+$");
    
    /**
     * Creates one folder named dirname inside an existing folder. Returns false if path is missing
     * or not a folder, or if mkdir fails, for example because the name already exists. Parent
     * folders are not created.
     */
    public static boolean makeDir(String path, String dirname) {
    	boolean createFileResult = false;
    	File dirPath = new File(path);
    	if (!dirPath.exists() || !dirPath.isDirectory()) {
    		return createFileResult;
    	}
    	File newDir = new File(path + "/" + dirname);
		createFileResult = newDir.mkdir();
		return createFileResult;
    }
    
    /**
     * Moves the file at oldPath to newPath, only when oldPath exists and newPath does not; returns
     * true on success.
     */
    public static boolean renameFile(String newPath, String oldPath) {
    	boolean result = false;
    	File newFile = new File(newPath);
    	File oldFile = new File(oldPath);
    	// renameTo can fail, for example across file systems; this method has no copy fallback.
    	if (oldFile.exists() && !newFile.exists()) {
    		result = oldFile.renameTo(newFile);
    	}
    	return result;
    }
    
    /**
     * COPY and NONE always copy. Any other operation renames when both paths share a first segment
     * (isSameMountPoint) and copies otherwise.
     */
    public static void pasteFile(String dstPath,
    		String srcPath, boolean keepBothSide, int fileOpt, SDCardBase.PasteListener listener) {
    	// CUT from "/mnt/sdcard/a" to "/mnt/ext/b" shares "/mnt" and goes to pasteByRename. A CUT
    	// between "/storage/x" and "/mnt/y" is copied.
    	boolean needcopy = true;
    	if (fileOpt != FileUtil.FileOperationType.COPY && fileOpt != FileUtil.FileOperationType.NONE) {
    		needcopy = false;
    	}
    	if (FileUtil.isSameMountPoint(dstPath, srcPath) && (needcopy == false)) {
    		pasteByRename(dstPath, srcPath, keepBothSide, fileOpt, listener);
    	} else {
    		pasteByCopy(dstPath, srcPath, keepBothSide, fileOpt, listener);
    	}
    }
    
    /**
     * An existing file at dstPath is deleted and reported to
     * DataManager as FileOperationType.DELETE when keepBothSide is false and the paths
     * differ. Otherwise its length is reported as progress and nothing is copied. If srcPath is
     * neither a file nor a folder, nothing happens.
     */
    public static void pasteByCopy(String dstPath, String srcPath, 
    		boolean keepBothSide, int fileOpt,  SDCardBase.PasteListener listener) {
    	File dstFile = new File(dstPath);
    	File srcFile = new File(srcPath);
    	FileInputStream fis = null;
    	FileOutputStream fos = null;

    	// Cancellation is checked on entry, before each buffer write, before each folder child,
    	// and once more in the finally block.
    	if (listener.isCancelled()) {
    		listener.onCancelled();
    		return;
    	} 

    	if (srcFile.isFile()) {
    		if (dstFile.exists()) {
    			if (keepBothSide != true && !dstPath.equals(srcPath)) {//if ==, cut to current directory	 
    				dstFile.delete();
    				DataManager.getInstance().update(dstPath, null, DataManager.getInstance().GetType(dstPath), FileOperationType.DELETE);
    			} else {
    				listener.onPasteProgressUpdate(dstFile.length());
    				return;
    			}
    		}
    		
    		if (!dstFile.exists()) {
    			long srcSize = srcFile.length();
    			// Only the source file's size is compared with free space, and it must be strictly
    			// smaller. Otherwise onMemoryExceed is called and nothing is written.
    			if (srcSize < FileUtil.getSDCardAvailable()) {
    				try {
    					File fParent = new File(dstFile.getParent());
    					if (!fParent.exists()) {
    						fParent.mkdirs();
    					}
    					
						// createNewFile returns false if the file appeared in the meantime; then
						// nothing is copied and the listener gets no callback.
						if (dstFile.createNewFile()) {
	    					fis = new FileInputStream(srcFile);
	    					fos = new FileOutputStream(dstFile);
	    					int count = 0;   			    					
	    					byte[] buffer;
	    					// Reuses the cached buffer. A missing reference, or one the collector
	    					// cleared, leads to a new allocation that becomes the cached buffer.
	    					if (mBufferRef == null) {
	    						buffer = new byte[BUFFER_SIZE];
	    						mBufferRef = new SoftReference<byte[]>(buffer);
	    					} else {
	    						buffer = mBufferRef.get();
	    					}
	    					if (buffer == null) {
	    						buffer = new byte[BUFFER_SIZE];
	    						mBufferRef = new SoftReference<byte[]>(buffer);
	    					}
	    					while ( (count = fis.read(buffer)) != -1) {
	    						if (listener.isCancelled()) {
    								listener.onCancelled();
    								// The finally block below closes both streams and deletes the
    								// partial dstPath file.
    								return;
    							}
	    						fos.write(buffer, 0, count);
	    						// Progress is reported per chunk in bytes, at most BUFFER_SIZE at
	    						// a time.
	    						listener.onPasteProgressUpdate(count);
	    					}
	    					
	    					// The streams are closed here and again in finally; closing an
	    					// already-closed file stream does nothing.
	    					fos.flush();
	    					fos.close();
	    					fis.close();
	    					listener.onSingleFilePasteSuccess(srcPath, dstPath, fileOpt);						
		    			}
					} catch (FileNotFoundException e) {
						// I/O errors are only printed; no listener callback reports them.
						e.printStackTrace();						
					} catch (IOException e) {
						e.printStackTrace();
					} finally {		
						
						if(fos != null) {
							try {
								fos.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
		    			if(fis != null) {
		    				try {
								fis.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
		    			}
						// This is checked after any ending, success included, so a cancel seen
						// here removes the dstPath file.
						if (listener.isCancelled()) {
							if (dstFile.exists()) {
								dstFile.delete();
							}
						}
					}							
    			} else {
    				listener.onMemoryExceed(srcPath);
    			}
    		}//end of "if is or not in exists"
    	} else if (srcFile.isDirectory()) { // srcPath is a directory 
    		if(listener.isCancelled()) {
    			listener.onCancelled();
    			return;
    		} 
    		if (!srcFile.exists()) {
    			srcFile.mkdirs();
    		}
    		if (!dstFile.exists()) { 
    			dstFile.mkdirs();
    		} 
    		
    		// A folder is reported as a success with zero progress before any of its children is
    		// handled.
    		listener.onPasteProgressUpdate(0);
    		listener.onSingleFilePasteSuccess(srcPath, dstPath, fileOpt);
        	// Children are mapped by replacing the source folder's parent prefix with the
        	// destination's. With srcPath "/mnt/a/x" and dstPath "/mnt/b/x", child "/mnt/a/x/f" goes
        	// to "/mnt/b/x/f". String.replace swaps every occurrence of the prefix.
        	String dstParentPath = dstFile.getParent(); 
        	String srcParentPath = srcFile.getParent(); 
        	
        	File[] children = srcFile.listFiles();
        	// listFiles returns null for an unreadable folder, which is then treated as empty.
        	for (File child: children != null ? children : new File[0]) { // run through all sub files 
        		if (listener.isCancelled()) {
        			listener.onCancelled();
        			return;
        		} 
        		String childPath = child.getAbsolutePath(); 
        		pasteByCopy(childPath.replace(srcParentPath, dstParentPath), childPath, keepBothSide, fileOpt, listener);
        	}
    	}
    }
    
    /**
     * Same roles and overwrite rule as pasteByCopy, but files move with renameTo, which works only
     * within one file system; a file it cannot move is copied and then deleted. A folder moves
     * child by child and is deleted at the end; that delete succeeds only if every child moved out.
     */
    public static void pasteByRename(String dstPath, String srcPath, 
    		boolean keepBothSide, int fileOpt,  SDCardBase.PasteListener listener) {
    	File dstFile = new File(dstPath);
    	File srcFile = new File(srcPath);
		// Computed before the type checks and used only to map child paths, in the same way as
		// pasteByCopy.
		String dstParentPath = dstFile.getParent(); 
		String srcParentPath = srcFile.getParent();
		if (listener.isCancelled()) {
    		listener.onCancelled();
    		return;
    	} 

    	if (srcFile.isFile()) { // srcPath is a file
    		if (dstFile.exists()) {
    			if (keepBothSide != true && !dstPath.equals(srcPath)) {
    				dstFile.delete();
    			    DataManager.getInstance().update(dstPath, null, DataManager.getInstance().GetType(dstPath), FileOperationType.DELETE);
    			} else {
    				listener.onPasteProgressUpdate(dstFile.length());
    				return;
    			}
    		}
    		
    		// dstPath needs a parent component; a bare name gives null here.
    		File parPath = dstFile.getParentFile();
    		if (!parPath.exists()) {
    			parPath.mkdirs();
    		}
    		
    		// A rename that fails, as across file systems, is done as a copy; the file leaves
    		// srcPath only once the copy is whole.
    		if (srcFile.renameTo(dstFile)) {
    			// For a rename, success is reported before progress, the reverse of the copy path.
    			listener.onSingleFilePasteSuccess(srcPath, dstPath, fileOpt);
    			long fileSize = dstFile.length();
				listener.onPasteProgressUpdate(fileSize);
    		} else {
    			pasteByCopy(dstPath, srcPath, keepBothSide, fileOpt, listener);
    			// The source is removed only when the copy exists with the same length, so a
    			// cancelled or failed copy leaves the source in place.
    			if (dstFile.exists() && dstFile.length() == srcFile.length()) {
    				srcFile.delete();
    			}
    		}
    	} else if (srcFile.isDirectory()) {
        	if (!dstFile.exists()) { 
        		dstFile.mkdirs();
        	} else if (keepBothSide == true || dstPath.equals(srcPath)) { //if ==, cut to current directory	 
				// A destination folder that exists stops here when keepBothSide is true or the
				// paths are equal. With keepBothSide false, the children are merged into it.
				listener.onPasteProgressUpdate(dstFile.length());
				return;
        	}
        	
        	listener.onSingleFilePasteSuccess(srcPath, dstPath, fileOpt);
        	
    		listener.onPasteProgressUpdate(0);    		
    		File[] children = srcFile.listFiles();
    		for (File child: children != null ? children : new File[0]) { // run through all sub files
    			if (listener.isCancelled()) {
    	    		listener.onCancelled();
    	    		return;
    	    	} 
        		String childPath = child.getAbsolutePath();         		
        		pasteByRename(childPath.replace(srcParentPath, dstParentPath), childPath, keepBothSide, fileOpt, listener);
        		
        	}
    		//all sub file be pasted..
    		srcFile.delete();
    	} 
    }
    
    /**
     * Recursive sum of file lengths. A folder's own entry size is not counted, a missing path
     * gives 0, and a folder that cannot be listed counts as 0.
     */
    public static long getFileSize(String filePath){
    	File file = new File(filePath);
    	long totalSize = 0;
    	if (file.exists()) {
    		if (file.isDirectory()) {
    			File[] subFiles = file.listFiles();
    			if (subFiles != null) {
    				for (File subFile: subFiles) {
    					totalSize += getFileSize(subFile.getAbsolutePath());
    				}
    			}   				
    		} else {
    			totalSize += file.length();
    		}
    	}
    	return totalSize;
    }
    
    /**
     * Folders get the folder icon. Files are typed by getFileType, so -1 falls through to the
     * default icon.
     */
    public static int getDefaultIconRes(String filePath, boolean bFolder) {
    	return  bFolder ? R.drawable.folder_icon : getDefaultIconRes(FileUtil.getFileType(filePath));
    }
    
    /**
     * The case numbers follow the row order of mFileExtension.
     */
    public static int getDefaultIconRes(int type) {
    	int result;
    	switch (type) {
    	case 0:
    		result = R.drawable.file_apk_icon;
    		break;
    	case 1:
    		result = R.drawable.file_music_icon;
    		break;
    	case 2:
    		result = R.drawable.file_pic_icon;
    		break;
    	case 3:
    		result = R.drawable.file_video_icon;
    		break;
    	case 4:
    		result = R.drawable.file_txt_icon;
    		break;
    	case 5:
    		result = R.drawable.file_doc_icon;
    		break;
    	case 6:
    		result = R.drawable.file_xls_icon;
    		break;
    	case 7:
    		result = R.drawable.file_ppt_icon;
    		break ;   	
    	case 8:	    	
    		result = R.drawable.file_umd_icon;
    		break;     		
    	case 9:	    	
    		result = R.drawable.file_zip_icon;
    		break;    		
    	case 10:	
    		result = R.drawable.file_pdf_icon;
    		break;
    	default:
    		result = R.drawable.file_other_icon;
    	}
    	return result;
    }
    
    /**
     * Shows a toast and returns if the path is gone. A path outside the fixed safe-box prefix is
     * recorded as recent: inRecentFile is called, and a new entry goes to the front of category 6
     * and into FileCache. Then a viewer is started. If that throws, for example because no MIME
     * type is known, a dialog lets the user pick a media class and retries with it; a second
     * failure is ignored.
     */
    public static void OpenFile(Context context, String filePath){ 
    	// Cleared first, even when the file turns out to be missing.
    	FileCategoryFragment.mMustInputPassword = false;
		File file = new File(filePath);
		if(!file.exists()) {
			Toast.makeText(context.getApplicationContext(), context.getText(R.string.file_no_exist), Toast.LENGTH_SHORT).show();
			return;
		}
		if(!filePath.startsWith("/mnt/sdcard/.LYSafeBox"))
		{
			DataManager.getInstance().inRecentFile(filePath);
			HashMap<String,Object> fileInfo = new HashMap<String,Object>();
	        fileInfo.put( "fileName", file.getName());
			fileInfo.put( "filePath", file.getAbsolutePath());
			fileInfo.put( "lastModifiedTime", file.lastModified());							
			fileInfo.put( "fileSize", getFileSize(file.getAbsolutePath()));
			// Inserted at index 0, which saveRecentFile writes first; nothing here removes an
			// earlier entry for the same path.
			DataManager.getInstance().mArrayCategory[6].mFileInfo.add(0, fileInfo);
			FileCache.getInstance().add(6, fileInfo);
		}

		try {
			openFileWithNoCatch(context,filePath,null);
		} catch (Exception e) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(context.getText(R.string.select_file_type));
			builder.setItems(R.array.default_tpye, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int item) {
		            	StringBuilder sb = new StringBuilder();
		          	    // Items 0 to 3 of R.array.default_tpye choose a type prefix; any other
		          	    // item returns without opening anything.
		          	    switch(item) {
			          	  case 0:
			          		  sb.append("text");//txt  
			          		  break;
			          	  case 1:
			          		  sb.append("audio");//audio  
			          		  break;
			          	  case 2:
			          		  sb.append("video");//video  
			          		  break;
			          	  case 3:
			          		  sb.append("image");
			          		  break;
			          	  default:
			          		  return;
		          	    }
		          	    sb.append("/*");
		          	    try{
		          		    openFileWithNoCatch(context,filePath, sb.toString());
		          	    }catch (Exception e1){}
		           }
			});
			builder.create().show();
		}				
	}    
    
    /**
     * Starts ACTION_VIEW with a file Uri. When newType is null, the MIME type comes from the
     * extension. For files under the safe-box prefix, the stored name is first passed through
     * SafeBoxHandle.decryptPath and the extension is taken from the result. An unknown type throws
     * IllegalArgumentException, and any startActivity failure also reaches the caller.
     */
    private static void openFileWithNoCatch(Context context, String filePath, String newType){
    	File file = new File(filePath);    	
    	Intent intent = new Intent();   
    	
    	// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.setAction(Intent.ACTION_VIEW);    	
        
    	String type;
    	if (newType != null) {
    		type = newType;
    	} else {
    		if(filePath.startsWith("/mnt/sdcard/.LYSafeBox"))
    		{
    			type = getMimeTypeByExtension(FileUtil.getExtension(SafeBoxHandle.getInstance().decryptPath(file.getName())));
    			if(type == null)
    				throw new IllegalArgumentException();
    		}else{
    			type = getMimeTypeByExtension(FileUtil.getExtension(file.getName()));
    			if(type == null)
    				throw new IllegalArgumentException();
    		}        	
    		
    	}
        intent.setDataAndType(Uri.fromFile(file), type);   
        context.startActivity(intent);   
    }   	

}
