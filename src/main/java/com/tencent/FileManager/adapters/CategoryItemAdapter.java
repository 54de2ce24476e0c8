/*
 * Binds one category's files to list rows. The files live in
 * DataManager.getInstance().mArrayCategory[mCategoryIndex].mFileInfo, and each row shows a name
 * with an optional count, a date and size line, a recent or older group header, a checkbox or
 * delete button, an install hint and a thumbnail. getView only reads thumbnails from the shared
 * ThumbCache. startGetItemInfo hands a row range to UpdateThumbCache along with mHandler, and a
 * message with what 15 on that handler makes the list redraw. getThumb and getItemInfo build APK,
 * image and video thumbnails, including for safe-box files with encrypted names, while checkbox
 * and delete actions go to the CategoryPage.
 */
package com.tencent.FileManager.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.FileManager.CategoryPage;
import com.tencent.FileManager.DataManager;
import com.tencent.FileManager.DataManager.CategoryType;
import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.SafeBoxHandle;
import com.tencent.FileManager.ThumbCache;
import com.tencent.FileManager.UpdateThumbCache;
import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.FileManager.types.CategoryInfo;
import com.tencent.FileManager.utils.ApkUtil;
import com.tencent.FileManager.utils.CapacityUtil;
import com.tencent.FileManager.utils.DateUtil;
import com.tencent.LyFileManager.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

public class CategoryItemAdapter extends BaseAdapter
{
	/**
	 * Index into DataManager's category array; it is also compared with CategoryType constants, so
	 * the same number picks both the data and the row layout.
	 */
	int mCategoryIndex;
	/**
	 * Row whose APK install state getView rechecks with isReget true; -1 means no row.
	 */
	private int clickPosition;
	FileCategoryFragment mFragment;
	/**
	 * Worker that fills thumbnails for mItemList; it and the fields down to mEnd are shared with
	 * the GetItemTask callbacks.
	 */
	private GetItemTask mGetItemTask;
	private ContentResolver mResolver;
	
	/**
	 * Items of range mStart..mEnd still lacking a thumbnail or install flag, as built by
	 * getUnCachedFileList.
	 */
	private ArrayList<Map<String, Object>> mItemList;
	private CategoryPage mCategoryPage;
	private int mStart;
	private int mEnd;
		
	private LayoutInflater mInflater;
	private Context mContext;
	private Resources mRes;
	private ThumbCache mThumbCache;
	/**
	 * Value every GetItemTask run returns, also after a ConcurrentModificationException.
	 */
	private static final int RESULT_DONE = 0;
	private SimpleDateFormat simpleDateFormat;
	private UpdateThumbCache utb;
	private TextAppearanceSpan largeTextAppearanceSpan;
	private TextAppearanceSpan middleTextAppearanceSpan;
	/**
	 * One builder reused by every getView call; it is cleared before each row's title is
	 * assembled.
	 */
	private SpannableStringBuilder nameAndSizeBuilder=new SpannableStringBuilder();
	private SpannableString nameSpan;
	private SpannableString sizeSpan;
	
	public CategoryItemAdapter(FileCategoryFragment fragment, int categoryIndex,
			CategoryPage page)
	{
		super();
		clickPosition = -1;
		mCategoryIndex = -1;
		mFragment = fragment;		
		mCategoryPage = page;
		mCategoryIndex = categoryIndex;
		mThumbCache = ThumbCache.getSelf();
		// The fragment is used as the Context, so the inflater, resources and APK lookups all come
		// from it.
		mContext = mFragment;
		mInflater = LayoutInflater.from(mContext);
		mRes = mContext.getResources();
		// File names get the large text size and child counts the middle size, both read as pixel
		// sizes from dimension resources.
		largeTextAppearanceSpan=new TextAppearanceSpan(null,0,mRes.getDimensionPixelSize(R.dimen.default_large_textsize),null,null);
		middleTextAppearanceSpan=new TextAppearanceSpan(null,0,mRes.getDimensionPixelSize(R.dimen.default_middle_textsize),null,null);		
		simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm");
		utb = new UpdateThumbCache(mContext);
	}
	
	/**
	 * Background pass over mItemList; cancelling rebuilds the list for the same range and starts a
	 * fresh task, while finishing clears the list and resets the range to 0..0.
	 */
	class GetItemTask extends AsyncTask<String, Integer, Integer>
	{
		protected Integer doInBackground(String... params)
		{
			// Lowers the worker thread's priority so thumbnail decoding competes less with the UI
			// thread.
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);	
			try 
			{				
				getItemInfo(mResolver, mItemList);				
			} catch (ConcurrentModificationException cme) {				
				mItemList.clear();
			}
			return RESULT_DONE;
		}
		
		protected void onCancelled()
		{
			super.onCancelled();	
			mItemList.clear();						
			// Recomputed from the current cache, so items thumbnailed before the cancel are not
			// processed again.
			mItemList = getUnCachedFileList(mStart, mEnd);		
			mGetItemTask = new GetItemTask();
			mGetItemTask.execute(null, null, null);
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			mItemList.clear();			
			mGetItemTask = null;
			mStart = 0;
			mEnd = 0;
		}
		
		protected void onPreExecute()
		{
			super.onPreExecute();		
		}
	}
	
	// maps the file type to the media type: apk -> 1, image -> 4, video -> 5
	private int getCategoryType(String filePath) {

		// Any type code other than 0, 2 or 3 leaves -1, which matches none of the thumbnail
		// branches in getItemInfo or getThumb.
		int mediaType = -1;
		int fileType = FileUtil.getFileType(filePath);
		switch (fileType) {
		case 0:
			mediaType = CategoryType.TYPE_APK;
			break;
		case 2:
			mediaType = CategoryType.TYPE_IMG;
			break;
		case 3:
			mediaType = CategoryType.TYPE_VIDEO;
			break;

		}

		return mediaType;
	}
	
	/**
	 * Stores the APK's install state under "installed"; isReget is passed through to ApkUtil,
	 * false from getItemInfo and true from getView for the clicked row.
	 */
	private void getInstalled(Map<String, Object> fileItem , boolean isReget)
	{
		String filePath = (String)fileItem.get("filePath");
		String pkname = ApkUtil.getSelf().getPackageName(mContext, filePath);
		Boolean isInstalled = ApkUtil.getSelf().isInstalled(mContext, pkname, isReget);
		fileItem.put("installed", isInstalled);
	}
	
	/**
	 * For each item whose cached thumbnail is missing or null, builds one and stores it, or
	 * removes the key when none could be made; APK items then get their "installed" flag
	 * refreshed.
	 */
	private void getItemInfo(ContentResolver resolver, ArrayList<Map<String, Object>> itemList)	{	

		for (Map<String, Object> fileItem : itemList)
		{
			String filePath = (String) fileItem.get("filePath");
			long mediaID = -1;
			if(fileItem.containsKey("id"))
				mediaID = (Long)fileItem.get("id");
			
			int mediaType = getCategoryType(filePath);
			Drawable drawable = null;
			
			boolean bNeedGetThumb = true;		
			// A key mapped to null counts as missing, so a failed earlier attempt is retried.
			if (mThumbCache.containsKey(filePath)) {

				Drawable thumb = mThumbCache.getThumb(filePath);
				if (thumb != null) {
					bNeedGetThumb = false;
				}
			}

			if (bNeedGetThumb) 
			{
				if (mediaType == CategoryType.TYPE_APK)
				{
					// APK icons come from the package itself; -1 is harmless because getThumb
					// checks the id only for images and videos.
					drawable = getThumb(resolver, -1, filePath);
				} 
				else if (mediaType == CategoryType.TYPE_IMG
						|| mediaType == CategoryType.TYPE_VIDEO)
				{					
					// Reuses a media id found on an earlier pass instead of querying the
					// ContentResolver again.
					if (FileUtil.mMediaIdMap.containsKey(filePath))
					{
						FileUtil.MediaInfo mediaInfo = FileUtil.mMediaIdMap.get(filePath);
						drawable = getThumb(resolver, mediaInfo.mediaId, filePath);
					} 
					else {

						mediaID = FileUtil.getImageThumbID(filePath, resolver);
						drawable = getThumb(resolver, mediaID, filePath);
						
						// The id is remembered only when it produced a thumbnail, so a failed
						// lookup is repeated on the next pass.
						if(drawable != null)
						{
							FileUtil.MediaInfo mediaInfo = new FileUtil.MediaInfo();
							mediaInfo.mediaId = mediaID;
							mediaInfo.mediaType = mediaType;
							FileUtil.mMediaIdMap.put(filePath, mediaInfo);
						}
					}
				}	
				
				if(drawable != null)
				{
					mThumbCache.putThumb(filePath, drawable);					
				}
				else
				{
					// Drops the key so the cache holds no entry for a file whose thumbnail could
					// not be built.
					if(mThumbCache.containsKey(filePath))
					{
						mThumbCache.removeThumb(filePath);						
					}
				}
			}			
			
			if (mediaType == CategoryType.TYPE_APK)
			{
				getInstalled(fileItem, false);
			}
		}
	}
	
	/**
	 * Returns, in list order, the items at start..end inclusive with no non-null cached thumbnail
	 * or, in the APK category, no "installed" flag yet. The range must lie inside the list: with 5
	 * items, start 0 and end 9 fail the end+1 <= size check and give an empty list, as does start
	 * > end.
	 */
	private ArrayList<Map<String, Object>> getUnCachedFileList(int start, int end) {

		ArrayList<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
		CategoryInfo categoryInfo = DataManager.getInstance().mArrayCategory[mCategoryIndex];

		int size = categoryInfo.mFileInfo.size();
		if (start <= end && start >= 0 && (end + 1) <= size) {
			List<Map<String, Object>> subList = categoryInfo.mFileInfo
					.subList(start, end+1);
			// Gives the cache the whole requested range before the per-item checks below.
			mThumbCache.prepareCache(subList);
			for (int i = start; i <= end && i < size; i++) {
				
				Map<String, Object> fileItem = categoryInfo.mFileInfo.get(i);					
				boolean isInstalledNotCache = false;
				// Compares the category index, not each file's type, so only the APK category
				// checks for a missing install flag.
				if(mCategoryIndex == CategoryType.TYPE_APK)
				{
					if(!fileItem.containsKey("installed"))
					{
						isInstalledNotCache = true;
					}
				}				

				String filePath = (String) fileItem.get("filePath");
				boolean isThumbCached = mThumbCache.containsKey(filePath);

				if ((!isThumbCached || (isThumbCached && mThumbCache
						.getThumb(filePath) == null))|| isInstalledNotCache) {
					itemList.add(fileItem);
				}
			}
		}
		
		return itemList;
	}
	
	/**
	 * Created in a field initializer, so it is bound to the Looper of the thread that builds the
	 * adapter and notifyDataSetChanged runs there; codes other than 15 are ignored.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 15 :
					notifyDataSetChanged();
					break;
				default :
					break;
			}
		}
	};	
	
	private void setGroupTitle(ImageView item, boolean recent) {

		if (recent) {
			item.setImageResource(R.drawable.recentfiveday);
		} else {
			item.setImageResource(R.drawable.unrecentfiveday);
		}
	}
	
	private void setGroupTitle(TextView item, boolean recent) {

		if (recent) {
			item.setText(mFragment.getString(R.string.recent_five_days));
		} else {
			item.setText(mFragment.getString(R.string.before_five_days));
		}
	}
	
	/**
	 * Shows the header on the first row and wherever the within-five-days status differs from the
	 * row above; other rows hide it. Example: if rows 0 and 1 are recent and row 2 is not, headers
	 * appear on rows 0 and 2 only.
	 */
	private void showGroupTitle(Calendar calendar, ViewHolder holder,
			int position, long lastModifiedTimePrev, long lastModifiedTimeCurrent) {

		boolean isRecent = DateUtil.isRecentFiveDay(calendar,
				lastModifiedTimeCurrent);

		if (position == 0) {
			holder.label.setVisibility(View.VISIBLE);
			setGroupTitle(holder.label, isRecent);
		} else {

			boolean isRecentPrev = DateUtil.isRecentFiveDay(calendar,
					lastModifiedTimePrev);

			if (isRecent != isRecentPrev) {
				holder.label.setVisibility(View.VISIBLE);
				setGroupTitle(holder.label, isRecent);
			} else {
				if (holder.label != null) {
					holder.label.setVisibility(View.GONE);
				}
			}
		}
	}
	
	public void clearThumbCache()
	{
		mThumbCache.clear();
	}
	
	/**
	 * Reads the live category list each time, so DataManager changes appear after
	 * notifyDataSetChanged.
	 */
	public int getCount()
	{
		return DataManager.getInstance().mArrayCategory[mCategoryIndex].mFileInfo.size();
	}
	
	public Object getItem(int position)
	{	
		return DataManager.getInstance().mArrayCategory[mCategoryIndex].mFileInfo.get(position);
	}

	public long getItemId(int id)
	{		
		return id;
	}
	
	/**
	 * Builds a thumbnail: images at 36 by 36 and videos at 45 by 45 through SafeBoxHandle, APKs
	 * through ApkUtil. Returns null for a null path, an unknown type, an image or video with id
	 * -1, or any exception.
	 */
	public Drawable getThumb(ContentResolver resolver, long id, String filePath)
	{
		Bitmap b;
		Drawable drawable = null;
		if(filePath == null)
			return drawable;		
		int mediaType = -1;
		
		// Safe-box names are encrypted, so the last path segment is decrypted only to detect the
		// type, while the thumbnail is still read from the stored filePath.
		if(filePath.startsWith("/mnt/sdcard/.LYSafeBox"))
		{			
			String sPath = filePath.substring(filePath.lastIndexOf("/")+1);
			sPath = SafeBoxHandle.getInstance().decryptPath(sPath);
			// A name that cannot be decrypted yields no thumbnail.
			if(sPath == null || sPath.length() == 0)
			{
				Log.d("kiwi getThumb", "path"+filePath);
				return null;
			}
			else
			{
				Log.d("kiwi getThumb", "length"+sPath.length() + "path"+filePath);
			}
			mediaType = getCategoryType(sPath);
		}
		else
		{
			mediaType = getCategoryType(filePath);
		}
					
		switch (mediaType)
		{
		case CategoryType.TYPE_IMG:
			try
			{
				if(id == -1)
					return null;
				
				b = SafeBoxHandle.getInstance().getImageThumbnail(filePath, 36, 36);
				if (b != null)
					drawable = new BitmapDrawable(mRes, b);
				break;
			}catch(Exception e)
			{
				
			}
			break;
			
		case CategoryType.TYPE_VIDEO:
			try
			{
				if(id == -1)
					return null;
				
				b = SafeBoxHandle.getInstance().getVideoThumbnail(filePath, 45, 45, MediaStore.Images.Thumbnails.MICRO_KIND);
				if(b != null)
					drawable = new BitmapDrawable(mRes, b);
				break;	
			}catch(Exception e)
			{
				
			}
			break;
			
		case CategoryType.TYPE_APK:
			try
			{
				drawable = ApkUtil.getSelf().getApkThumb(mContext, filePath);
				break;	
			}catch(Exception e)
			{
				
			}
			break;
			
		default:
			break;		
		}	
		
		return drawable;
	}
	
	public ThumbCache getThumbCache(){

		return mThumbCache;
	}
	
	/**
	 * Passes rows start..end and the category index to UpdateThumbCache, together with mHandler.
	 */
	public void startGetItemInfo(ContentResolver resolver, int start, int end) {
		
		utb.UpdateThumbEx(mCategoryIndex, mHandler, start, end);		
	}	
	
	/**
	 * Recycled views keep their ViewHolder in the tag, so findViewById runs only when a new row
	 * view is inflated.
	 */
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder = null;	  
		if(convertView == null)
		{	
			holder = new ViewHolder();			
			// Audio and video use the media layout, USB import history uses a layout with a delete
			// button instead of a checkbox, and all others use the plain file layout.
			if (mCategoryIndex == CategoryType.TYPE_AUDIO||mCategoryIndex == CategoryType.TYPE_VIDEO)
			{
				convertView = mInflater.inflate(R.layout.media_filelistitem,parent, false);
			}
			else {
				
				if (mCategoryIndex == CategoryType.TYPE_USB_IMPORT) {					
					convertView = mInflater.inflate(R.layout.historyfile_list_item, parent,
									false);
				}
				else{
					convertView = mInflater.inflate(R.layout.file_list_item,parent, false);
				}
			}
			holder.label = (ImageView) convertView.findViewById(R.id.title);
			holder.img = (ImageView) convertView.findViewById(R.id.fileIcon);
			holder.title = (TextView) convertView.findViewById(R.id.fileNameSubFileNum);			
			holder.info = (TextView) convertView.findViewById(R.id.fileTimeSize);	
			if (mCategoryIndex != CategoryType.TYPE_USB_IMPORT) {
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.handleCheckbox);
			} else {
				holder.deleteBtn = (ImageView) convertView.findViewById(R.id.handleDeletebtn);
			}
			holder.install = (TextView) convertView.findViewById(R.id.installhint);	
			convertView.setTag(holder);
		}else
		{			
			holder = (ViewHolder) convertView.getTag();
		}	
		
		List<Map<String,Object>> itemList = DataManager.getInstance().mArrayCategory[mCategoryIndex].mFileInfo;
		// A position at or beyond the current list size returns the view without rebinding it.
		if(position < itemList.size())
		{
			Map<String, Object> fileItem = itemList.get(position);
			nameAndSizeBuilder.clear();
			holder.mFileName = (String)fileItem.get("fileName");
			nameSpan=null;
			if(holder.mFileName!=null)
			{
				nameSpan=SpannableString.valueOf(holder.mFileName);
			}
			if(nameSpan==null){
				nameSpan=SpannableString.valueOf("nofilename");
			}
			nameSpan.setSpan(largeTextAppearanceSpan, 0, nameSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			sizeSpan=null;
			// Entries with "subFileNum" get a count and no size: name Music with 12 gives "Music
			// (12)", and the info line shows only the date.
			if(fileItem.containsKey("subFileNum"))
			{
				int subfilenum = (Integer)fileItem.get("subFileNum");
				String s="("+subfilenum+")";
				sizeSpan=new SpannableString(s);
				sizeSpan.setSpan(middleTextAppearanceSpan, 0, sizeSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.mSubfileNum = "" + subfilenum;
				nameAndSizeBuilder.append(nameSpan).append(" ").append(sizeSpan);				
			}
			else{
				holder.mSubfileNum = null;	
				nameAndSizeBuilder.append(nameSpan);
			}
			holder.title.setText(nameAndSizeBuilder);
			holder.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);		

			Calendar calendar = Calendar.getInstance();
			long fileTime = (Long)fileItem.get("lastModifiedTime");
			
			// USB import rows have no group header; the others compare their time with the row
			// above.
			if(mCategoryIndex != CategoryType.TYPE_USB_IMPORT)
			{
				long fileTimePrev = 0;
				if(position != 0)
				{
					Map<String, Object> fileItemPrev = DataManager.getInstance().mArrayCategory[mCategoryIndex].mFileInfo
					.get(position - 1);
					fileTimePrev = (Long)fileItemPrev.get("lastModifiedTime");	
				}
				showGroupTitle(calendar, holder, position, fileTimePrev, fileTime);				
			}
			
			String fileSize = ""; 
			if(holder.mSubfileNum == null)
			{		
				long size = (Long)fileItem.get("fileSize");
				fileSize = CapacityUtil.Capa2Str(size);
			}
			
			calendar.setTimeInMillis(fileTime);
			holder.info.setText(simpleDateFormat.format(calendar.getTime())+"  "+fileSize);
			
			if(mCategoryIndex != CategoryType.TYPE_USB_IMPORT)
			{
				// The listener is attached before setChecked, so when the restored state differs
				// from the recycled view's, ListCheckBoxHasChanged is also called with this
				// position.
				holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

					@Override
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
					{
						mCategoryPage.ListCheckBoxHasChanged(isChecked, position);
					}
				});
				holder.checkbox.setChecked(mCategoryPage.getSelectedList().contains(position) ? true : false);
				holder.checkbox.setVisibility(View.VISIBLE);
			}
			else{
				// The path is looked up at click time from the current list, using the position
				// captured when the row was bound.
				holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String historyPath = DataManager.getInstance().mArrayCategory[mCategoryIndex].mFileInfo.get(position).get("filePath").toString();
						mCategoryPage.historyItemDelete(historyPath, position);
					}
				});
			}
			
			holder.mFilePath = fileItem.get("filePath").toString();
			
			Drawable drawable = null;
			// Only type codes 0, 2 and 3, which getCategoryType maps to APK, image and video, look
			// for a cached thumbnail; the rest use the default icon.
			int fileType = FileUtil.getFileType(holder.mFileName);	
			if(fileType == 0 
					|| fileType == 2 
					|| fileType == 3)
			{
				if(holder.mFilePath != null)
					drawable = mThumbCache.getThumb(holder.mFilePath);
			}				

			// Cleared first so a recycled view never keeps the previous row's thumbnail.
			holder.img.setImageDrawable(null);		

			if (drawable != null) 
			{					
				holder.img.setImageDrawable(drawable);
			} else {

				holder.img.setImageResource(FileUtil.getDefaultIconRes(
						holder.mFileName, holder.mSubfileNum != null));
			}
			
			
			if(fileItem.containsKey("installed"))
			{
				holder.install.setVisibility(View.VISIBLE);
				// The clicked row's install state is rechecked every time it is bound.
				if(position == clickPosition)
				{
					getInstalled(fileItem, true);
				}
				
				// An APK that is not installed hides the hint, so text appears only for installed
				// ones.
				if((Boolean)fileItem.get("installed")){
					holder.install.setText(R.string.is_install);
				}
				else
				{
					holder.install.setVisibility(View.GONE);
				}
			}
			else
			{
				if(holder.install != null)
					holder.install.setVisibility(View.GONE);
			}
						
			// zebra stripes
			if (position % 2 == 0) {
				// Position 0 gets listview_odd_item, since rows are counted from one.
				convertView.setBackgroundResource(R.drawable.listview_odd_item);
			} else {
				convertView.setBackgroundResource(R.drawable.listview_even_item);
			}
		}
		
		return convertView;
	}

	/**
	 * Per-row view and data references stored in the row view's tag.
	 */
	public final class ViewHolder
	{
		public ImageView img;
		public TextView title;		
		public TextView info;		
		public CheckBox checkbox;
		public ImageView label;
		public ImageView deleteBtn;
		public View divideLine;
		public String mFileName;
		public String mFilePath;
		public String mSubfileNum;
		public int fileType = 0;	
		public TextView install;
	}

	/**
	 * Sets the row whose install state getView rechecks the next time it is bound.
	 */
	public void setClickPosition(int pos) {
		clickPosition =pos;
	}
	
}
