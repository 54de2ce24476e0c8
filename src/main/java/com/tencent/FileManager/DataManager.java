/*
 * Keeps the app's per-category file lists in memory in one lazily created DataManager, with one
 * CategoryInfo for each CategoryType index from favourites to Bluetooth. It keeps those lists in
 * step with FileCache, the thumbnail and APK caches and FileUtil's media id map after a file is
 * deleted, copied, renamed, cut or moved into or out of the safe box. The category of a file comes
 * from its name's extension, through a table built when the instance is created. Many entries are
 * single maps held both by a list here and by FileCache, so rewriting one in place updates both
 * views. Registered adapters and listeners are kept in static lists and are notified on the main
 * thread through DataManagerChang. The class also searches names across the typed categories and
 * runs an AsyncTask that moves one item into the safe box, then passes the result through update,
 * updateCollection and updateRecentFile.
 */
package com.tencent.FileManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.tencent.FileManager.FileUtil.FileOperationType;
import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.FileManager.types.CategoryInfo;
import com.tencent.FileManager.utils.ApkUtil;
import com.tencent.FileManager.utils.FileCache;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataManager
{
	public static final String FILEDOWN_PATH = "/mnt/sdcard/filedown";//下载默认目录
	public static final String BLUEBOOTH_PATH = "/mnt/sdcard/bluetooth";//蓝牙接受默认目录
	/**
	 * 7*24*60*60 works out to 604800, which is one week counted in seconds, not milliseconds.
	 */
	public static final long USB_FILE_VALIDITY_TIME = 7*24*60*60L;//USB导入的计数最晚是7天前
	public static final int THUMBNAIL_CACHE = 100;
	public static final String MEDIA_MOUNTED_TIME = "media_mounted_time";
	public static final String MEDIA_EJECT_TIME = "media_eject_time";
	
	public static final String Preferences_USB = "USB";
	public static final String Preferences_UsbMaxId = "UsbMaxId";
	
	/**
	 * One slot for each CategoryType index from 0 to 8, so nine CategoryInfo objects are built,
	 * and the loops in initData and searchKey run over this count.
	 */
	public final int mTypeSize = 9;
	/**
	 * Slot i holds the CategoryInfo for CategoryType value i. Each mFileInfo entry is a map with
	 * keys such as filePath, fileName, fileSize or subFileNum, and lastModifiedTime, and
	 * mTotalLength is adjusted by hand as entries are added and removed.
	 */
	public CategoryInfo[] mArrayCategory;
	/**
	 * Maps a lower-cased extension with its dot, such as ".mp3", to its row in mStrExtension;
	 * initData fills it once.
	 */
	public Map<String, Integer> mExtFindMap;
	/**
	 * Static, so registrations are shared by all callers and outlive any one DataManager; the add
	 * methods keep duplicates out.
	 */
	private static ArrayList<ClaseDataManagerChang> mClaseDataManagerChangList = new ArrayList<ClaseDataManagerChang>();
	private static ArrayList<BaseAdapter> mBaseAdapterList = new ArrayList<BaseAdapter>();
	/**
	 * Lower-case substrings that isFileException looks for anywhere in a name.
	 */
	public String[] mFileException = new String[]{"cache"};
	/**
	 * Matches the last dot plus the run of non-dot characters after it up to the end, so
	 * "a.tar.gz" yields ".gz", while a name ending in a dot yields no match.
	 */
	public final Pattern mPattern = Pattern.compile("\\.[^\\.]+$");
	private static boolean mHasFirstScanned = false;
	
	/**
	 * Index values for mArrayCategory. TYPE_APK to TYPE_VIDEO also equal the mStrExtension row
	 * plus one, which is exactly what GetType returns.
	 */
	public class CategoryType
	{
		public static final int TYPE_COLLECTION = 0;//默认收藏类型
		public static final int TYPE_APK = 1;//apk文件类型
		public static final int TYPE_AUDIO = 2;//音频文件类型
		public static final int TYPE_DOC = 3;//文档文件类型
		public static final int TYPE_IMG = 4;//图像文件类型
		public static final int TYPE_VIDEO = 5;//视频文件类型
		public static final int TYPE_USB_IMPORT = 6;//USB导入文件类型
		public static final int TYPE_SAFEBOX = 7;//隐私保险箱
		public static final int TYPE_BLUETOOTH = 8;//蓝牙接收文件类型
		
		public static final int TYPE_COUNT = 7;
	}

	/**
	 * Rows are apk, audio, document, image and video, in that order. Each row index plus one must
	 * stay equal to the matching CategoryType value, because GetType adds one to it. If an
	 * extension is listed twice, the later put in initData wins.
	 */
	public static String[][] mStrExtension = new String[][]{
		{".apk"},
		{".mp2", ".mp3", ".m4a", ".ogg", ".wav", ".wma", ".m3u", ".mpg", ".aiff", ".aac",
		".amr", ".awb", ".oga", ".mka", ".mid", ".midi", ".xmf", ".rtttl", ".smf",
		".imy", ".rtx", ".ota"},
		{".doc", ".txt", ".zip", ".rar", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".umd", ".epub", ".pdf"},
		{".jpg", ".jpeg", ".bmp", ".png", ".gif", ".ico", ".tif", ".tiff", ".wbmp"},
		{".avi", ".asf", ".mov", ".mpeg", ".wmv", ".m4v", ".mp4", ".3gp", ".3gpp", ".3g2", ".3gpp2", ".mkv", ".webm", ".ts", ".asf"}
	};
	private static DataManager mInstance = null;

	/**
	 * Callback that DataManagerChang runs after every registered adapter has been refreshed.
	 */
	public interface ClaseDataManagerChang
	{
		public void DataManagerChang();
	}

	/**
	 * Private, so getInstance is the only way to get an instance; the category array must exist
	 * before initData fills it.
	 */
	private DataManager()
	{
		mArrayCategory = new CategoryInfo[mTypeSize];
		initData();
	}
	
	/**
	 * Builds the instance on the first call and returns that same object on every later call.
	 */
	public static DataManager getInstance()
	{
		if(mInstance == null)
			mInstance = new DataManager();

		return mInstance;
	}
	
	/**
	 * Gives each category its own empty list before the extension table is loaded.
	 */
	private void initData()
	{
		for(int i = 0; i < mTypeSize; i++)
		{
			mArrayCategory[i] = new CategoryInfo();
			mArrayCategory[i].mFileInfo = new ArrayList<Map<String, Object>>();
		}
		mExtFindMap = new HashMap<String, Integer>();
		// TYPE_IMG is 4, so k runs from 0 to 4 and covers all five extension rows, video included.
		for(int k = 0; k <= CategoryType.TYPE_IMG; k++)
		{
			for(int f = 0; f < mStrExtension[k].length; f++)
				mExtFindMap.put(mStrExtension[k][f], k);
		}
	}

	/**
	 * contains compares with equals, so a listener that is already present is not added twice, and
	 * null is ignored.
	 */
	public static void AddClaseDataManagerChang(ClaseDataManagerChang listener)
	{
		if(listener != null && !mClaseDataManagerChangList.contains(listener))
			mClaseDataManagerChangList.add(listener);
	}

	/**
	 * Does nothing for null or for a listener that was never added; the adapter methods below
	 * follow the same rules.
	 */
	public static void RemoveClaseDataManagerChang(ClaseDataManagerChang listener)
	{
		if(listener != null && mClaseDataManagerChangList.contains(listener))
			mClaseDataManagerChangList.remove(listener);
	}

	public static void AddBaseAdapter(BaseAdapter adapter)
	{
		if(adapter != null && !mBaseAdapterList.contains(adapter))
			mBaseAdapterList.add(adapter);
	}

	public static void RemoveBaseAdapter(BaseAdapter adapter)
	{
		if(adapter != null && mBaseAdapterList.contains(adapter))
			mBaseAdapterList.remove(adapter);
	}

	/**
	 * All adapters are refreshed before the other listeners run, on the UI thread: the safe box
	 * movers call this from their worker threads.
	 */
	public static void DataManagerChang()
	{
		// Off the main thread, the call re-posts itself to the main looper and returns at once, so
		// a caller on a worker thread returns before any adapter or listener has run.
		if(Looper.myLooper() != Looper.getMainLooper())
		{
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					DataManagerChang();
				}
			});
			return;
		}
		for(BaseAdapter obj:mBaseAdapterList)
			obj.notifyDataSetChanged();

		for(ClaseDataManagerChang obj:mClaseDataManagerChangList)
			obj.DataManagerChang();
	}
	
	/*
	 * 设置是否验证过密码
	 */
	public static void resetHasCheckPassword()
	{
		// The flag is cleared only when FileManager and PasswordActivity are both not started and
		// a password is still required; if any one of these three conditions fails, the flag is
		// left unchanged.
		if(!(FileManager.mActivityStart || PasswordActivity.mActivityStart || !FileCategoryFragment.mMustInputPassword))
			PasswordManager.mhasCheckPassword = false;
	}

	/**
	 * Rejects names that begin with a dot, such as ".nomedia". A name with no dot gives indexOf -1
	 * and is kept, and only the last path segment of filename is tested. Being a non-static inner
	 * class, it has to be created through a DataManager instance.
	 */
	public class UnexpectFileFilter implements FilenameFilter
	{
		public boolean accept(File dir, String filename)
		{
			return new File(filename).getName().indexOf(".") != 0 ? true : false;
		}
	}
	
	/*
	 * 按照规则获得文件类型
     */
	public int GetType(String filename)
	{
		// Example: "Song.MP3" gives ".MP3", which is lower-cased to ".mp3" and found in row 1, so
		// 2 (TYPE_AUDIO) is returned. "notes" and "a.xyz" stay at -1.
		int iRet = -1;
		Matcher matcher = mPattern.matcher(filename);
		if(matcher.find() && mExtFindMap.containsKey(matcher.group(0).toLowerCase()))
			iRet = mExtFindMap.get(matcher.group(0).toLowerCase());
		// Turns the row index into its CategoryType value; -1, meaning no known extension, is
		// returned unchanged.
		if(iRet != -1) iRet += 1 ;
		return iRet;
	}
	
	public PasswordManager getPwdManager()
	{
		return mPwdManager;
	}
	
	/**
	 * mPwdManager stays null until startPwdManager has run, so that call has to come first.
	 */
	public void changeCallBack(PwdCallBack callback)
	{
		mPwdManager.changeCallBack(callback);
	}
	
	/**
	 * Creates the manager only once; later calls keep the first one and ignore the new context.
	 */
	public void startPwdManager(Context context)
	{
		if(mPwdManager == null)
		{
			mPwdManager = new PasswordManager(context);
		}
	}

	/**
	 * Returns true once SetCheckedPwd has been called; nothing in this class sets the flag back to
	 * false.
	 */
	public boolean isNeedCheckOrSetPwd()
	{
		return mbSetPassword;
	}
	
	public void SetCheckedPwd()
	{
		mbSetPassword = true;
	}

	/**
	 * Drops only the first USB-import list entry whose filePath equals path, then stops. Unlike
	 * updateRecentFile, it leaves FileCache untouched and does not call saveRecentFile.
	 */
	public void inRecentFile(String path)
	{
		List<Map<String, Object>> fileList = null;
		int len = 0;
		if(path != null)
		{
			fileList = getInstance().mArrayCategory[CategoryType.TYPE_USB_IMPORT].mFileInfo;
			len = fileList.size();
			for(int i = 0; i < len; i++)
			{
				if((fileList.get(i)).get("filePath").toString().equals(path))
				{
					fileList.remove(i);
					return;
				}
			}
		}
	}
	
	/**
	 * Linear scan of the favourites list that compares filePath strings exactly, so a path
	 * differing only in case or by a trailing slash does not match; null gives false.
	 */
	public boolean isInCollection(String path)
	{
		List<Map<String, Object>> fileList = null;
		int len = 0;
		if(path != null)
		{
			fileList = mArrayCategory[CategoryType.TYPE_COLLECTION].mFileInfo;

			len = fileList.size();

			for(int i = 0; i < len; i++)
			{
				if((fileList.get(i)).get("filePath").toString().equals(path))
					return true;
			}
			
			return false;
		}
		
		return false;
	}
	
	/**
	 * The safe-box list and its cache are emptied first, so SafeBoxHandle refills them from path
	 * with nothing left over from an earlier listing.
	 */
	public void getSafeBoxFile(String path)
	{
		mArrayCategory[CategoryType.TYPE_SAFEBOX].mFileInfo.clear();
		FileCache.getInstance().clear(CategoryType.TYPE_SAFEBOX);
		SafeBoxHandle.getInstance().getSafeboxFileList(mArrayCategory[CategoryType.TYPE_SAFEBOX].mFileInfo, path);
	}

	/**
	 * Brings every cache and list in step after one file operation on oldPath. newType is the
	 * category whose list holds the file, and actionId picks the branch. When the category cache
	 * has no entry for oldPath, only favourites are touched, through
	 * specialFileCollectionListener.
	 */
	public void update(String oldPath, String newPath, int newType, int actionId)
	{
		int iOldType = FileCache.CacheType.getFileCacheTypeFromCategory(newType);
		HashMap<String, Object> oldMap =  FileCache.getInstance().get(iOldType, oldPath);
		if(oldMap == null)
		{
			specialFileCollectionListener(oldPath, newPath, actionId);
			return;
		}

		List<Map<String, Object>> oldList = mArrayCategory[newType].mFileInfo;
		ThumbCache thumbCache = ThumbCache.getSelf();
		ApkUtil apkUtil = ApkUtil.getSelf();
		// An entry without fileSize, such as the folder maps built in this class, counts as 0, so
		// mTotalLength does not change for it.
		long size = 0;
		if(oldMap.get("fileSize") != null)
		{
			size = ((Long)oldMap.get("fileSize")).longValue();
		}

		if(actionId == FileOperationType.DELETE)
		{
			//分类数据源管理
			FileCache.getInstance().remove(iOldType, oldPath);
			// The size is subtracted only when the map is found in the list and removed from it.
			if(oldList.contains(oldMap))
			{
				oldList.remove(oldMap);
				mArrayCategory[newType].mTotalLength -= size;
			}
			
			// The map is cleared only after the removals, because ArrayList.remove matches by
			// equals and an emptied map would equal any other empty map in the list. Anything else
			// still holding this map now sees it empty.
			if(oldMap != null)
				oldMap.clear();

			//缩略图处理
			if(thumbCache.containsKey(oldPath))
			{
				thumbCache.removeThumb(oldPath);
			}
			//ApkUtil数据管理
			apkUtil.remove(oldPath);
			
			//收藏数据管理
			HashMap<String, Object> tmpMap = null;
			// Every other store keyed by oldPath (favourites, safe box, media ids and USB imports)
			// loses its entry the same way: the entry is taken out of the cache and the list, then
			// emptied.
			tmpMap = FileCache.getInstance().get(CategoryType.TYPE_COLLECTION, oldPath);
			if(tmpMap != null)
			{
				FileCache.getInstance().remove(CategoryType.TYPE_COLLECTION, oldPath);
				mArrayCategory[CategoryType.TYPE_COLLECTION].mFileInfo.remove(tmpMap);
			}
			if(tmpMap != null)
			{
				tmpMap.clear();
			}
			
			//隐私保险箱处理
			tmpMap = FileCache.getInstance().get(CategoryType.TYPE_SAFEBOX, oldPath);
			if(tmpMap != null)
			{
				FileCache.getInstance().remove(CategoryType.TYPE_SAFEBOX, oldPath);
				mArrayCategory[CategoryType.TYPE_SAFEBOX].mFileInfo.remove(tmpMap);
			}
			if(tmpMap != null)
			{
				tmpMap.clear();
			}
			
			//通知删除媒体数据库对应条目
			if(FileUtil.mMediaIdMap.containsKey(oldPath))
			{
				FileUtil.mMediaIdMap.remove(oldPath);
			}
			
			//批量导入中的信息；
			tmpMap = FileCache.getInstance().get(CategoryType.TYPE_USB_IMPORT, oldPath);
			if(tmpMap != null)
			{
				FileCache.getInstance().remove(CategoryType.TYPE_USB_IMPORT, oldPath);
				mArrayCategory[CategoryType.TYPE_USB_IMPORT].mFileInfo.remove(tmpMap);
			}
			if(tmpMap != null)
			{
				tmpMap.clear();
			}
		}
		else if(actionId == FileOperationType.COPY)
		{
			// The copy is a new map, so the original entry keeps its path. Only path, name and
			// modified time differ; for example, newPath "/sdcard/b/c.jpg" gives fileName "c.jpg"
			// and the new file's modified time on disk.
			HashMap<String, Object> tmpMap = new HashMap<String, Object>();
			tmpMap.putAll(oldMap);
			tmpMap.remove("filePath");
			tmpMap.remove("fileName");
			tmpMap.remove("lastModifiedTime");
			tmpMap.put("filePath", newPath);
			tmpMap.put("fileName", newPath.substring(newPath.lastIndexOf('/') + 1));
			tmpMap.put("lastModifiedTime", new File(newPath).lastModified());
			FileCache.getInstance().add(iOldType, tmpMap);
			// Inserted at the front of the list and counted in mTotalLength with the source's
			// size.
			mArrayCategory[newType].mFileInfo.add(0, tmpMap);
			mArrayCategory[newType].mTotalLength += size;
			//缩略图处理
			if(thumbCache.containsKey(oldPath))
			{
				// The source thumbnail is stored again under the new path, so a new one does not
				// have to be made.
				thumbCache.putThumb(newPath, thumbCache.getThumb(oldPath));
			}

			//对批量导入中的信息的拷贝处理
			if(FileUtil.mMediaIdMap.containsKey(oldPath))
			{
				// Both paths now map to the same MediaInfo object.
				FileUtil.MediaInfo mi = FileUtil.mMediaIdMap.get(oldPath);
				FileUtil.mMediaIdMap.put(newPath, mi);
			}
			
			// If the source was a USB import, the copy is listed there too, at the front, with its
			// own rewritten map.
			tmpMap = FileCache.getInstance().get(CategoryType.TYPE_USB_IMPORT, oldPath);
			if(tmpMap != null)
			{
				HashMap<String, Object> usbMap = new HashMap<String, Object>();
				usbMap.putAll(tmpMap);
				usbMap.remove("filePath");
				usbMap.remove("fileName");
				usbMap.remove("lastModifiedTime");
				usbMap.put("filePath", newPath);
				usbMap.put("fileName", newPath.substring(newPath.lastIndexOf('/') + 1));
				usbMap.put("lastModifiedTime", new File(newPath).lastModified());
				FileCache.getInstance().add(CategoryType.TYPE_USB_IMPORT, usbMap);
				mArrayCategory[CategoryType.TYPE_USB_IMPORT].mFileInfo.add(0, usbMap);
			}
		}
		else if(actionId == FileOperationType.MOVE_TO_SAFEBOX)
		{
			// name is the last segment of the new path. path is the safe-box root that
			// SafeBoxHandle reports for it, and rootName is that root's last segment, which stays
			// null when no root is found.
			String name = newPath.substring(newPath.lastIndexOf('/') + 1);
			String path = SafeBoxHandle.getInstance().getSafeBoxRootPath(newPath, name);
			String rootName = null;
			if(path != null)
				rootName = path.substring(path.lastIndexOf("/") + 1);
			HashMap<String, Object> tmpMap1 = null;
			HashMap<String, Object> tmpMap2 = null;
			// A non-null rootName means newPath lies under a safebox top-level folder. That folder is
			// listed as one entry, built from oldMap here if the safebox cache has no entry for
			// it.
			if(rootName != null && newPath.indexOf(rootName) != -1)
			{
				//该目录下的条目全部进入，或者只进入一个子条目
				tmpMap2 = FileCache.getInstance().get(CategoryType.TYPE_SAFEBOX, path);
				// Built only when the safe-box cache has no entry for the folder yet; for a
				// directory, the copied fileSize is replaced by the folder's current child count.
				if(tmpMap2 == null)
				{
					tmpMap1 = new HashMap<String, Object>();
					tmpMap1.putAll(oldMap);
					tmpMap1.remove("filePath");
					tmpMap1.remove("fileName");
					tmpMap1.remove("lastModifiedTime");
					tmpMap1.put("filePath", path);
					tmpMap1.put("fileName", rootName);

					File f = new File(path);
					if(f.isDirectory())
					{
						tmpMap1.remove("fileSize");
						tmpMap1.put("subFileNum", f.list().length);
					}
					tmpMap1.put("lastModifiedTime", f.lastModified());
				}
			}
			// The category cache is re-keyed: the entry under oldPath is removed, and the same map
			// is added back, with its path and name rewritten if it is in the list. It is also
			// filed in the safe-box cache.
			FileCache.getInstance().remove(newType, oldPath);
			if(oldList.contains(oldMap))
			{
				oldMap.remove("filePath");
				oldMap.remove("fileName");
				oldMap.put("filePath", newPath);
				oldMap.put("fileName", name);
			}
			FileCache.getInstance().add(newType, oldMap);
			//隐私保险箱管理
			FileCache.getInstance().add(CategoryType.TYPE_SAFEBOX, oldMap);
			// Three cases follow. A new top-level folder entry is listed; or an existing folder
			// entry whose child count on disk has changed is refreshed; or, when there is no
			// folder entry at all, the moved file's own safe-box entry is listed.
			if(tmpMap1 != null)
			{
				FileCache.getInstance().add(CategoryType.TYPE_SAFEBOX, tmpMap1);
				mArrayCategory[CategoryType.TYPE_SAFEBOX].mFileInfo.add(FileCache.getInstance().get(CategoryType.TYPE_SAFEBOX, path));
				
				// This cuts oldPath just after the top-level folder name. For example, oldPath
				// "/m/dir/x.jpg" with rootName "dir" gives "/m/dir". Any favourite for that folder is
				// dropped.
				String oldRootPath = oldPath.substring(0, oldPath.indexOf(rootName) + rootName.length());
				Map<String, Object> colMap = FileCache.getInstance().get(CategoryType.TYPE_COLLECTION, oldRootPath);
				if(colMap != null)
				{
					FileCache.getInstance().remove(CategoryType.TYPE_COLLECTION, oldRootPath);
					mArrayCategory[CategoryType.TYPE_COLLECTION].mFileInfo.remove(colMap);
				}
			}
			else if(tmpMap2 != null  && path != null)
			{
				File file = new File(path);
				int len = -1;
				
				if(file.isDirectory())
					len = file.listFiles().length;

				// Example: the cached folder records 2 children and the folder now lists 3, so the
				// entry is taken out, given subFileNum 3 and put back; if the counts match,
				// nothing changes. len stays -1 when path is not a directory, which also skips the
				// refresh.
				if(len != -1 && len != ((Integer)tmpMap2.get("subFileNum")).intValue())
				{
					tmpMap2.remove("id");
					tmpMap2.remove("fileSize");
					FileCache.getInstance().remove(CategoryType.TYPE_SAFEBOX, path);
					mArrayCategory[CategoryType.TYPE_SAFEBOX].mFileInfo.remove(tmpMap2);
					tmpMap2.remove("subFileNum");

					tmpMap2.put("subFileNum", len);
					FileCache.getInstance().add(CategoryType.TYPE_SAFEBOX, tmpMap2);
					mArrayCategory[CategoryType.TYPE_SAFEBOX].mFileInfo.add(FileCache.getInstance().get(CategoryType.TYPE_SAFEBOX, path));
				}
			}
			else if(tmpMap2 == null)
			{
				mArrayCategory[CategoryType.TYPE_SAFEBOX].mFileInfo.add(FileCache.getInstance().get(CategoryType.TYPE_SAFEBOX, newPath));
			}
			// Keeps the safe-box list newest first after any of the additions above.
			Collections.sort(mArrayCategory[CategoryType.TYPE_SAFEBOX].mFileInfo, new DataListByTimeComparator()); 

			//缩略图处理
			if(thumbCache.containsKey(oldPath))
			{
				// The thumbnail moves to the new key rather than being copied, so the old path no
				// longer has one.
				Drawable dl = thumbCache.getThumb(oldPath);
				thumbCache.removeThumb(oldPath);
				thumbCache.putThumb(newPath, dl);
			}
			//ApkUtil数据管理
			apkUtil.updateWhenRenameFile(oldPath, oldPath.substring(oldPath.lastIndexOf('/') + 1), newPath, name);
			//收藏数据管理
			tmpMap2 = FileCache.getInstance().get(CategoryType.TYPE_COLLECTION, oldPath);
			if(tmpMap2 != null)
			{
				FileCache.getInstance().remove(CategoryType.TYPE_COLLECTION, oldPath);
				mArrayCategory[CategoryType.TYPE_COLLECTION].mFileInfo.remove(tmpMap2);
			}
			
			//对批量导入中的信息的拷贝处理
			if(FileUtil.mMediaIdMap.containsKey(oldPath))
			{
				FileUtil.MediaInfo mi = FileUtil.mMediaIdMap.get(oldPath);
				FileUtil.mMediaIdMap.remove(oldPath);
				FileUtil.mMediaIdMap.put(newPath, mi);
			}
			
			// The USB-import map is rewritten in place with the new path and name, and it stays in
			// its list.
			tmpMap2 = FileCache.getInstance().get(CategoryType.TYPE_USB_IMPORT, oldPath);
			if(tmpMap2 != null)
			{
				tmpMap2.remove("filePath");
				tmpMap2.remove("fileName");
				tmpMap2.put("filePath", newPath);
				tmpMap2.put("fileName", name);
			}
		}
		else if(actionId == FileOperationType.MOVE_OUT_OF_SAFEBOX)
		{
			// The safe-box root is looked up from the old path, because that is where the file is
			// leaving from.
			String name = newPath.substring(newPath.lastIndexOf('/') + 1);
			String path = SafeBoxHandle.getInstance().getSafeBoxRootPath(oldPath, name);
			//隐私保险箱管理
			Map<String, Object> tmpMap2 = FileCache.getInstance().get(CategoryType.TYPE_SAFEBOX, path);
			// If the file sat under a top-level safe-box folder, that folder's entry is dropped
			// from the list and the cache. Otherwise the file's own entry, found through the
			// category cache, is dropped from the safe-box list.
			if(tmpMap2 != null)
			{
				tmpMap2.remove("id");
				tmpMap2.remove("fileSize");
				if(mArrayCategory[CategoryType.TYPE_SAFEBOX].mFileInfo.contains(tmpMap2))
					mArrayCategory[CategoryType.TYPE_SAFEBOX].mFileInfo.remove(tmpMap2);
				FileCache.getInstance().remove(CategoryType.TYPE_SAFEBOX, path);
			}
			else
				mArrayCategory[CategoryType.TYPE_SAFEBOX].mFileInfo.remove(FileCache.getInstance().get(newType, oldPath));
			
			// Both caches forget oldPath before the rewritten map is added back to the category
			// cache.
			FileCache.getInstance().remove(CategoryType.TYPE_SAFEBOX, oldPath);
			FileCache.getInstance().remove(newType, oldPath);
			if(oldList.contains(oldMap))
			{
				oldMap.remove("filePath");
				oldMap.remove("fileName");
				oldMap.put("filePath", newPath);
				oldMap.put("fileName", name);
			}
			FileCache.getInstance().add(newType, oldMap);

			Collections.sort(mArrayCategory[CategoryType.TYPE_SAFEBOX].mFileInfo, new DataListByTimeComparator()); 

			//缩略图处理
			if(thumbCache.containsKey(oldPath))
			{
				Drawable dl = thumbCache.getThumb(oldPath);
				thumbCache.removeThumb(oldPath);
				thumbCache.putThumb(newPath, dl);
			}
			//ApkUtil数据管理
			apkUtil.updateWhenRenameFile(oldPath, oldPath.substring(oldPath.lastIndexOf('/') + 1), newPath, name);
			//收藏数据管理
			tmpMap2 = FileCache.getInstance().get(CategoryType.TYPE_COLLECTION, oldPath);
			// Unlike a move into the safe box, a move out keeps the favourite and renames it in
			// place.
			if(tmpMap2 != null)
			{
				tmpMap2.remove("filePath");
				tmpMap2.remove("fileName");
				tmpMap2.put("filePath", newPath);
				tmpMap2.put("fileName", name);
			}
			
			//对批量导入中的信息的拷贝处理
			if(FileUtil.mMediaIdMap.containsKey(oldPath))
			{
				FileUtil.MediaInfo mi = FileUtil.mMediaIdMap.get(oldPath);
				FileUtil.mMediaIdMap.remove(oldPath);
				FileUtil.mMediaIdMap.put(newPath, mi);
			}
			
			tmpMap2 = FileCache.getInstance().get(CategoryType.TYPE_USB_IMPORT, oldPath);
			if(tmpMap2 != null)
			{
				tmpMap2.remove("filePath");
				tmpMap2.remove("fileName");
				tmpMap2.put("filePath", newPath);
				tmpMap2.put("fileName", name);
			}
		}
		else
		{
			// Covers the remaining actions, CUT and rename among them. The shared map is rewritten
			// first, so the cache and the list both see the new path.
			if(oldList.contains(oldMap))
			{
				oldMap.remove("filePath");
				oldMap.remove("fileName");
				oldMap.put("filePath", newPath);
				oldMap.put("fileName", newPath.substring(newPath.lastIndexOf('/') + 1));
			}
			// The cache entry is removed by its old path and re-added with the rewritten map,
			// unless the entry leaves its category (actionId 2).
			FileCache.getInstance().remove(newType, oldPath);
			if(actionId != FileOperationType.CUT)
				FileCache.getInstance().add(newType, oldMap);
			//从原分类列表中移除
			if(actionId == FileOperationType.CUT)
			{
				// A cut entry leaves this category: it comes out of the list, its size is taken
				// off mTotalLength, and the map is emptied only after it has been removed.
				if(oldList.contains(oldMap))
				{
					oldList.remove(oldMap);
					mArrayCategory[newType].mTotalLength -= size;
				}
				if(oldMap != null)
					oldMap.clear();
			}
			//隐私保险箱管理
			HashMap<String, Object> tmpMap = FileCache.getInstance().get(CategoryType.TYPE_SAFEBOX, oldPath);
			if(tmpMap != null)
			{
				// A safe-box entry survives only a rename within the same folder. For example,
				// "/s/box/a.jpg" to "/s/box/b.jpg" has parent "/s/box" on both sides and is
				// rewritten, while a move to another folder drops the entry from the cache and the
				// list.
				String filePath = newPath.substring(0, newPath.lastIndexOf('/'));
				String folder = oldPath.substring(0, oldPath.lastIndexOf('/'));
				if(folder.equals(filePath))
				{
					tmpMap.remove("filePath");
					tmpMap.remove("fileName");
					tmpMap.put("filePath", newPath);
					tmpMap.put("fileName", newPath.substring(newPath.lastIndexOf('/') + 1));
				}
				else
				{
					FileCache.getInstance().remove(CategoryType.TYPE_SAFEBOX, oldPath);
					mArrayCategory[CategoryType.TYPE_SAFEBOX].mFileInfo.remove(tmpMap);
					if(tmpMap != null)
						tmpMap.clear();
				}
			}
			//缩略图处理
			if(thumbCache.containsKey(oldPath))
			{
				Drawable dl = thumbCache.getThumb(oldPath);
				thumbCache.removeThumb(oldPath);
				thumbCache.putThumb(newPath, dl);
			}
			//ApkUtil数据管理
			apkUtil.updateWhenRenameFile(oldPath, oldPath.substring(oldPath.lastIndexOf('/') + 1), newPath, newPath.substring(newPath.lastIndexOf('/') + 1));
			//收藏数据管理
			tmpMap = FileCache.getInstance().get(CategoryType.TYPE_COLLECTION, oldPath);
			if(tmpMap != null)
			{
				tmpMap.remove("filePath");
				tmpMap.remove("fileName");
				tmpMap.put("filePath", newPath);
				tmpMap.put("fileName", newPath.substring(newPath.lastIndexOf('/') + 1));
			}

			//对批量导入中的信息的拷贝处理
			if(FileUtil.mMediaIdMap.containsKey(oldPath))
			{
				FileUtil.MediaInfo mi = FileUtil.mMediaIdMap.get(oldPath);
				FileUtil.mMediaIdMap.remove(oldPath);
				FileUtil.mMediaIdMap.put(newPath, mi);
			}
			
			//批量导入中的信息
			tmpMap = FileCache.getInstance().get(CategoryType.TYPE_USB_IMPORT, oldPath);
			if(tmpMap != null)
			{
				tmpMap.remove("filePath");
				tmpMap.remove("fileName");
				tmpMap.put("filePath", newPath);
				tmpMap.put("fileName", newPath.substring(newPath.lastIndexOf('/') + 1));
				// This branch also passes both paths to FileCache.put for the USB-import cache,
				// which the other branches do not do.
				FileCache.getInstance().put(CategoryType.TYPE_USB_IMPORT, oldPath, newPath);
			}
		}
	}

	/**
	 * Used when the category cache has no entry for oldPath. Nothing happens unless the path is a
	 * favourite, and in that case the favourites are saved afterwards, even for an action that
	 * changes nothing.
	 */
	private void specialFileCollectionListener(String oldPath, String newPath, int actionId)
	{
		if(isInCollection(oldPath))
		{
			Map<String, Object> oldMap;
			switch(actionId)
			{
				case FileOperationType.CUT:
				case FileOperationType.MOVE_TO_SAFEBOX:
				case FileOperationType.RENAME:
					//这三种操作一致
					String name = newPath.substring(newPath.lastIndexOf("/") + 1);
					// The entry is taken out, rewritten and appended at the end, so it leaves its
					// sorted place until the list is sorted again.
					oldMap = FileCache.getInstance().get(CategoryType.TYPE_COLLECTION, oldPath);
					mArrayCategory[CategoryType.TYPE_COLLECTION].mFileInfo.remove(oldMap);
					if(oldMap != null)
					{
						oldMap.remove("filePath");
						oldMap.remove("fileName");
						oldMap.put("filePath", newPath);
						oldMap.put("fileName", name);
					}
					// 添加到收藏的文件列表
					mArrayCategory[CategoryType.TYPE_COLLECTION].mFileInfo.add(oldMap);
					break;
				case FileOperationType.DELETE:
					// Only the list entry is removed; the favourites cache keeps its map for
					// oldPath.
					oldMap = FileCache.getInstance().get(CategoryType.TYPE_COLLECTION, oldPath);
					mArrayCategory[CategoryType.TYPE_COLLECTION].mFileInfo.remove(oldMap);
					break;
				default:
					break;
			}
			FileUtil.saveCollection();
		}
	}
	
	//在收藏夹中update一个文件
	public boolean updateCollection(String path, int type, int actionId)
	{
		// Adds a favourite for COLLECTION and removes one for CANCEL_COLLECTION; type names the
		// cache that is tried first for an existing map. Returns false for a null path, for any
		// other actionId, or when a path to favourite is neither cached nor on disk. Every call
		// past the null check saves the favourites.
		boolean bResult = false;
		
		if(path == null)
			return false;

		HashMap<String, Object> tmpMap = FileCache.getInstance().get(type, path);
		CategoryInfo ci = mArrayCategory[CategoryType.TYPE_COLLECTION];
		if(actionId == FileOperationType.COLLECTION)
		{
			File dir = Environment.getExternalStorageDirectory();
			int i = 0;
			int len = ci.mFileInfo.size();
			
			for(i=0; i<len; i++)
			{
				if(ci.mFileInfo.get(i).get("filePath").equals(dir.getAbsolutePath()))
					break;
			}
			
			if(tmpMap == null)
			{
				// A path missing from the given cache is described from disk: a file gets fileSize
				// and a folder gets subFileNum, which is 0 when listFiles returns null.
				File file = new File(path);
				if(file.exists())
				{
					tmpMap = new HashMap<String, Object>();
					tmpMap.put("fileName", file.getName());
					tmpMap.put("filePath", file.getAbsolutePath());
					if(!file.isDirectory())
					{
						tmpMap.put("fileSize", FileUtil.getFileSize(file.getAbsolutePath()));
					}
					else
					{
						File[] arrayFile = file.listFiles();
						tmpMap.put("subFileNum", arrayFile == null ? 0 : arrayFile.length);
					}

					tmpMap.put("lastModifiedTime", file.lastModified());
				}
			}

			// A path gone from disk and from the cache is not added.
			if(tmpMap != null)
			{
				FileCache.getInstance().add(CategoryType.TYPE_COLLECTION, tmpMap);
				// mTotalLength grows by FileUtil.getTotalSpace of the path rather than by the
				// map's fileSize.
				ci.mTotalLength += FileUtil.getTotalSpace(tmpMap.get("filePath").toString());
				ci.mFileInfo.add(tmpMap);

				// 排序
				Collections.sort(ci.mFileInfo, new DataListByTimeComparator()); 
				
				bResult = true;
			}
		}
		else if(actionId == FileOperationType.CANCEL_COLLECTION)
		{
			// Falls back to the favourites cache, so the list entry can still be found when the
			// typed cache lacks it.
			if(tmpMap == null)
			{
				tmpMap = FileCache.getInstance().get(CategoryType.TYPE_COLLECTION, path);
			}
			
			FileCache.getInstance().remove(CategoryType.TYPE_COLLECTION, path);
			ci.mFileInfo.remove(tmpMap);
			
			bResult = true;
		}
		FileUtil.saveCollection();

		return bResult;
	}
	
	public void updateRecentFile(String path)
	{
		if(path == null)
		{
			return;
		}
		// Removes path from both the USB-import cache and its list, then saves that list; a path
		// that was not listed still triggers the save.
		HashMap<String, Object> tmpMap = FileCache.getInstance().get(CategoryType.TYPE_USB_IMPORT, path);
		FileCache.getInstance().remove(CategoryType.TYPE_USB_IMPORT, path);
		mArrayCategory[CategoryType.TYPE_USB_IMPORT].mFileInfo.remove(tmpMap);
		FileUtil.saveRecentFile();
	}
	
	/**
	 * Case-insensitive substring test over mFileException, so "Cache" and "imgcache.db" both match
	 * "cache". Lower-casing uses a fixed locale, so the device's default locale does not change
	 * the result.
	 */
	public boolean isFileException(String filename)
	{
		for(int i = 0; i < mFileException.length; i++)
		{
			if(filename.toLowerCase(Locale.CHINA).contains(mFileException[i]))
				return true;
		}
		return false;
	}
	
	// 按修改时间倒序排列
	class DataListByTimeComparator implements Comparator<Map<String, Object>>
	{
		/**
		 * The cast below needs a Long under this key; the maps built in this class store
		 * File.lastModified() there.
		 */
		private static final String key = "lastModifiedTime";

		@Override
		public int compare(Map<String, Object> data1, Map<String, Object> data2)
		{
			boolean hasTime1 = data1.containsKey(key);
			boolean hasTime2 = data2.containsKey(key);
			int ret = 0;
			// Newer comes first: times 200 and 100 give -1, so the entry with 200 sorts ahead. If
			// either map lacks the key, the pair counts as equal.
			if(hasTime1 && hasTime2)
			{
				long time1 = ((Long)data1.get(key)).longValue();
				long time2 = ((Long)data2.get(key)).longValue();
				ret = time1 < time2 ? 1 : time1 == time2 ? 0 : -1;
			}

			return ret;
		}
	}
	
	private PasswordManager mPwdManager = null;
	private boolean mbSetPassword = false;
	
	/**
	 * One name match: the file's name and path, plus mkeywordPos, the index where the lower-cased
	 * keyword starts in the lower-cased name.
	 */
	public static class SearchResultSet
	{
		public String mFileName = "";
		public String mFilePath = "";
		public int mkeywordPos = 0;
		SearchResultSet(String name, String path, int pos)
		{
			mFileName = name;
			mFilePath = path;
			mkeywordPos = pos;
		}
	};
	
	/**
	 * Searches only the APK, audio, document, image and video lists; favourites, USB imports, the
	 * safe box and Bluetooth are left out. Matching is a case-insensitive substring test: for
	 * example, keyword "Pic" against "MyPic.JPG" gives position 2, and an empty keyword matches
	 * every name at position 0.
	 */
	public void searchKey(String keyword, List<SearchResultSet> results)
	{
		// The results replace whatever the list held.
		results.clear();
		
		for(int type=0; type<mTypeSize; type++)
		{
			if( (type != CategoryType.TYPE_SAFEBOX) 
				&& (type != CategoryType.TYPE_COLLECTION)
				&& (CategoryType.TYPE_BLUETOOTH != type)
				&& (CategoryType.TYPE_USB_IMPORT != type) )
			{
				for(int i=0; i<mArrayCategory[type].mFileInfo.size(); i++)
				{
					keyword = keyword.toLowerCase();
					
					int idx = mArrayCategory[type].mFileInfo.get(i).get("fileName").toString().toLowerCase().indexOf(keyword);
					if(idx != -1)
					{
						SearchResultSet result = new SearchResultSet(mArrayCategory[type].mFileInfo.get(i).get("fileName").toString()
								,mArrayCategory[type].mFileInfo.get(i).get("filePath").toString()
								,idx);
						results.add(result);
					}	
				}
			}
		}
	}

	  /**
	   * Moves one path into the safe box off the UI thread, then updates the shared lists on the
	   * UI thread. mContext must be an Activity, because onPostExecute casts it to one.
	   */
	  public static class MoveToSafeBox extends AsyncTask<Integer, Integer, Boolean>
	  {
	    private StringBuilder mSelectedItemPath= null;
	    private ProgressDialog mProgressDialog = null;
		private Context mContext = null;
		private CategoryPage categoryPage = null;
		private ArrayList<String> mResultPath;
	    
	    /**
	     * The dialog is built here but shown in onPreExecute. The user cannot cancel it, so it
	     * stays up until onPostExecute dismisses it.
	     */
	    public MoveToSafeBox(CategoryPage page, String selectedItemPath, Context ctx)
	    {
	    	mProgressDialog  = new ProgressDialog(ctx);
	    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);  //设置样式为水平进度条
	    	mProgressDialog.setCancelable(false);  
	    	mProgressDialog.setIndeterminate(false);
	    	mSelectedItemPath = new StringBuilder();
	    	mSelectedItemPath.append(selectedItemPath);
	    	mContext = ctx;
	    	categoryPage = page;
	    }

		@Override
		protected Boolean doInBackground(Integer... actionIDs)
		{
			// Returns false only when the safe box already holds the same name. In every other
			// case the move is attempted and true is returned, even if nothing was moved.
			boolean bRet = false;
			
			if(SafeBoxHandle.getInstance().checkSameNameInSafebox(mSelectedItemPath.toString()))
			{
				// 如果文件夹需要显示提示文件夹里有同名文件或文件夹已存在
				bRet = false;
	    		return bRet;
			}
			else
			{
				ArrayList<String> itemsToMove =new ArrayList<String>();
				itemsToMove.add(mSelectedItemPath.toString());
				mResultPath = SafeBoxHandle.getInstance().moveToSafebox(itemsToMove);
				bRet = true;
			}
			return bRet;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// onPostExecute already runs on the UI thread, so runOnUiThread runs these Runnables
			// at once.
			if(result == false)
			{
				((Activity)mContext).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(mContext, R.string.has_same_path_file_in_safebox, Toast.LENGTH_SHORT).show();
						mProgressDialog.dismiss();
					}
				});
			}
			else
			{
				// With a maximum of 1, setting progress to 1 shows the bar full just before the
				// dialog closes.
				mProgressDialog.setProgress(1);
				String dest_path[] = new String[1];
				// Only the first returned path is used, since a single item was moved.
				if (mResultPath.size() != 0) {
					dest_path[0] = mResultPath.get(0);
				}
				ArrayList<String> fileToMove = new ArrayList<String>();
				fileToMove.add(mSelectedItemPath.toString());
				mProgressDialog.dismiss();
				// Nothing was moved: the file is no longer there.
				if (dest_path[0] == null) {
					Toast.makeText(mContext, R.string.file_no_exist, Toast.LENGTH_SHORT).show();
					return;
				}

				// The item is handled as a CUT from its category to dest_path[0], and newType
				// comes from the destination name's extension through GetType.
				int newType = getInstance().GetType(dest_path[0]);
				getInstance().update(mSelectedItemPath.toString(), dest_path[0], newType, FileOperationType.CUT);
				// 查询一下该文件/夹是否已收藏，如果已收藏则删除收藏
				getInstance().updateCollection(mSelectedItemPath.toString(), -1, FileOperationType.CANCEL_COLLECTION);
				// The moved path is also dropped from the USB-import list, and that list is saved.
				getInstance().updateRecentFile(mSelectedItemPath.toString());
				((Activity)mContext).runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(mContext, R.string.move_to_safebox, Toast.LENGTH_SHORT).show();
						categoryPage.notifyCategoryDataChange();
					}
				});
			}
			
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
	    	mProgressDialog.setTitle(mContext.getText(R.string.move_to_safebox_ing));
	    	mProgressDialog.setMax(1);
	    	mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {}
	  }

	public static List<Long> USBFileCreateTime = new ArrayList<Long>();
	 
	public static void addrecord(final Context context,final  int data_id)
	{
		// Both record helpers pass the same fixed leading arguments to
		// FuncClickCountData.addRecord; addrecordimport differs only in passing picSize where this
		// method passes 1.
		FuncClickCountData.getInstance().addRecord(context, 7, 1, data_id, 1, true);
	}
	public static void addrecordimport(final Context context,final  int data_id,int picSize)
	{
		FuncClickCountData.getInstance().addRecord(context, 7, 1, data_id, picSize, true);
	}
	
	 public static void recordAct(final Context context,final int data_id)
	 {
	 }
	 
	 public static void saveTodayData(Context context)
	 {
		 FuncClickCountData.getInstance().saveTodayData(context);
	 }
}
