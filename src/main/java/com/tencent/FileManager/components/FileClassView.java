/*
 * Shows the files of one DataManager category in a checkable list and records which rows the user
 * selects. The adapter reads that category's list of maps directly on every call, so the list rows
 * and GetCheckPath both work on DataManager's current data. A row can be selected by tapping the
 * row or its checkbox, and both routes end in ListCheckBoxHasChanged, which maintains
 * mSelectedList. Thumbnails are requested from UpdateThumbCache for the visible range on creation
 * and whenever scrolling stops; it reports back through mHandler, which refreshes the adapter.
 * When the category is empty, a placeholder view is shown instead of the list.
 */
package com.tencent.FileManager.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.FileManager.CategoryPage;
import com.tencent.FileManager.DataManager;
import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.ThumbCache;
import com.tencent.FileManager.UpdateThumbCache;
import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.FileManager.types.FileItem;
import com.tencent.FileManager.utils.ApkUtil;
import com.tencent.FileManager.utils.CapacityUtil;
import com.tencent.FileManager.utils.DateUtil;
import com.tencent.LyFileManager.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class FileClassView {
	/**
	 * Positions of checked rows, in the order they were checked; they are indexes, so they refer
	 * to whatever item sits at that index in DataManager's list when read.
	 */
	private List<Integer> mSelectedList = new ArrayList<Integer>();

	private View theView = null;
	private ListView listview = null;
	private LinearLayout nofileview = null;
	private LayoutInflater inflater = null;
	private UpdateThumbCache utb = null;
	public FileClassViewAdapter adapter = null;
	int mCategoryIndex = 0;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so
	 * refreshes after thumbnail updates run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 15:
				// thumbs changed
				FileClassViewChang();
				break;
			default:
				break;
			}
		}
	};
	
	
	public FileClassView(Context context, int index, UpdateThumbCache utb) {
		this.utb = utb;
		mCategoryIndex = index;
		
		// Falls back to a private UpdateThumbCache when the caller passes none.
		if (this.utb == null) this.utb = new UpdateThumbCache(context);
		
		inflater = LayoutInflater.from(context);
		theView = inflater.inflate(R.layout.wirelesstransmission_path, null);
		
		listview = (ListView) theView.findViewById(R.id.wtfilelistpath);
		adapter = new FileClassViewAdapter();
		listview.setAdapter(adapter);
		listview.setDivider(null);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// The tag is the ViewHolder set in getView; toggling the checkbox fires its change
				// listener, so a row tap and a checkbox tap update the selection the same way.
				FileClassViewAdapter.ViewHolder holder = (FileClassViewAdapter.ViewHolder)itemView.getTag();
				boolean isChecked = holder.checkbox.isChecked();
				holder.checkbox.setChecked(!isChecked);
			}
		});

		// register the adapter with DataManager
		DataManager.AddBaseAdapter(adapter);

		// when scrolling stops, update the thumbs of the visible items
		listview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView v, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					int first = v.getFirstVisiblePosition();
					// end is one past the last visible row, hence end - 1 below; e.g. first 10
					// with 7 children requests rows 10 to 16.
					int end = v.getChildCount() + first;
					// update the thumb by the current category
					if(adapter != null){
						FileClassView.this.utb.UpdateThumbEx(mCategoryIndex, mHandler, first, end - 1);
					}
				}
			}
		});

		nofileview = (LinearLayout) theView.findViewById(R.id.nofile_linearLayout);
		
		
		// With no files the placeholder replaces the list and no thumbnails are requested.
		if (adapter.getCount() <= 0) {
			nofileview.setVisibility(View.VISIBLE);
			listview.setVisibility(View.GONE);
		}
		else{
			listview.setVisibility(View.VISIBLE);
			nofileview.setVisibility(View.GONE);
			// update thumbs when the FileClassView is created
			int end = adapter.getCount() > 15 ? 15 : adapter.getCount() - 1;
			FileClassView.this.utb.UpdateThumbEx(mCategoryIndex, mHandler, 0,
					end);
		}
	}
	
	/**
	 * Redraws the rows so getView picks up thumbnails that are now in ThumbCache.
	 */
	public void FileClassViewChang() {
		if(adapter != null) adapter.notifyDataSetChanged();
	}
	
	/**
	 * Turns the selected positions into file paths in selection order, skipping any position at or
	 * beyond the current list size, as happens when the category list has shrunk since selection.
	 */
	public ArrayList<String> GetCheckPath(){
		ArrayList<String> fileList = new ArrayList<String>();
		
		List<Map<String, Object>> filelist = DataManager.getInstance().mArrayCategory[mCategoryIndex].mFileInfo;
		int len = filelist.size();
		for(int index : mSelectedList){
			if (index < len) {
				Map<String, Object> map = filelist.get(index);
				fileList.add(map.get("filePath").toString());
			}
		}
		return fileList;
	}
	
	/**
	 * State changes only when it differs from mSelectedList, so a call that repeats the current
	 * state does nothing; getView's setChecked relies on this.
	 */
	public void ListCheckBoxHasChanged(boolean ischeck, int position) {
		if (ischeck) {
			if (!mSelectedList.contains(position)) {
				mSelectedList.add(position);
				listview.setItemChecked(position, true);
			}
		} else {
			if (mSelectedList.contains(position)) {
				// Boxing to Integer makes this List.remove(Object), which removes the value;
				// remove(int) would remove by index instead.
				mSelectedList.remove(new Integer(position));
				listview.setItemChecked(position, false);
			}
		}
	}
	public String getbuttonstr() {
		// Returns the first label when the list is empty and the second otherwise, including when
		// there is no adapter.
		return ((adapter != null) && (adapter.getCount() <= 0)) ? "返回": "完成";
	}
	
	public View getview() {
		return theView;
	}

	/**
	 * Adapter over the same DataManager category list; it keeps no copy, so counts and items
	 * reflect that list at each call.
	 */
	public class FileClassViewAdapter extends BaseAdapter {
		private static final int MSG_GET_ITEM_INFO_OK = 0;
		private Context mContext;
		FileCategoryFragment mFragment;
		private ThumbCache mThumbCache = ThumbCache.getSelf();
		private LayoutInflater mInflater;
		private TextAppearanceSpan largeTextAppearanceSpan;
		private TextAppearanceSpan middleTextAppearanceSpan;
		private Resources mRes;
		private SpannableString nameSpan;
		private SpannableString sizeSpan;
		private int clickPosition = -1;
		private CategoryPage mCategoryPage;
		private SpannableStringBuilder nameAndSizeBuilder = new SpannableStringBuilder();
		
		/**
		 * Cached on each recycled row view so getView skips findViewById; it also carries the
		 * row's path, name and sub-file count.
		 */
		public final class ViewHolder {
			public String mFilePath;
			public String mFileName;
			public String mSubfileNum;
			public ImageView img; // left icon
			public ImageView label; // group title
			public CheckBox checkbox;
			public TextView title; // file name and sub file number
			public TextView info; // date and file size
			public TextView install;		// show/hide install string, control in adapter!!!
			public View divideLine;
			public int fileType;
			
			public ViewHolder(){
				fileType = 0;
			}
		}
		
		private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		
		/**
		 * Resolves the APK's package name from its path and stores the installed flag back into
		 * the item map, where getView reads it.
		 */
		private void getInstalled(Map<String, Object> map, boolean refresh){
			String path = (String) map.get("filePath");
			String appPkgName = ApkUtil.getSelf().getPackageName(mContext, path);
			map.put("installed", ApkUtil.getSelf().isInstalled(mContext, appPkgName, refresh));
		}

		private void setGroupTitle(ImageView v, boolean recentFiveDay){
			int resId = recentFiveDay ? R.drawable.recentfiveday : R.drawable.unrecentfiveday;
			v.setImageResource(resId);
		}

		private void setGroupTitle(TextView v, boolean recentFiveDay){
			v.setText(recentFiveDay ? "五天以内" : "五天以前");
		}
		
		// -----------------------------------------------------------------------------------
		//  showGroupTitle()
		//
		//      控制分组标题的显示
		//
		// -----------------------------------------------------------------------------------
		//  calendar  - 由调用方传入的Calendar
		//  holder    - view holder
		//  position  - 当前item的position
		//  prevTime  - 前一项的修改时间, 如果position==0, 值忽略
		//  lastModifiedTime - 当前项的修改时间
		private void showGroupTitle(Calendar calendar, ViewHolder holder,
				int position, long prevTime, long lastModifiedTime){
			// A header appears wherever this flag differs from the previous row's, so each group
			// gets a single header only when the list is ordered by modification time.
			boolean recentFiveDay = DateUtil.isRecentFiveDay(calendar, lastModifiedTime);
			if(position == 0){
			    // 第一项,必然显示标题, 标题种类根据是否5天内进行区分
				holder.label.setVisibility(View.VISIBLE);
				setGroupTitle(holder.label, recentFiveDay);
			}
			else{
				// 不是第一项的时候, 比较前后项的状态
				if (recentFiveDay != DateUtil.isRecentFiveDay(calendar, prevTime)){
					holder.label.setVisibility(View.VISIBLE);
					setGroupTitle(holder.label, recentFiveDay);
				}
				else{
					if(holder.label != null) {
						holder.label.setVisibility(View.GONE);
					}
				}
			}
		}

		@Override
		public int getCount() {
			return DataManager.getInstance().mArrayCategory[mCategoryIndex].mFileInfo.size();
		}
	
		@Override
		public Object getItem(int position) {
			return DataManager.getInstance().mArrayCategory[mCategoryIndex].mFileInfo.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public List<FileItem> getAllFileList(){
			return null;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			
			mInflater = inflater;
			
			if(convertView == null) {
				holder = new ViewHolder();
				
				// Categories 2 and 5 use the media row layout; mCategoryIndex is fixed for this
				// view, so recycled rows always match the layout chosen here.
				if(mCategoryIndex == 2 || 
						mCategoryIndex == 5){
					convertView = inflater.inflate(R.layout.media_filelistitem, null);
				}
				else convertView = inflater.inflate(R.layout.file_list_item, null);
				
				holder.label = (ImageView) convertView.findViewById(R.id.title);
				holder.img = (ImageView) convertView.findViewById(R.id.fileIcon);
				holder.title = (TextView) convertView.findViewById(R.id.fileNameSubFileNum);
				holder.info = (TextView) convertView.findViewById(R.id.fileTimeSize);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.handleCheckbox);
				holder.install = (TextView) convertView.findViewById(R.id.installhint);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			List<Map<String, Object>> filelist = DataManager.getInstance().mArrayCategory[mCategoryIndex].mFileInfo;
	
			if (position < filelist.size()) {
				Map<String, Object> map = filelist.get(position);
		
				long lastModifiedTime;
				String sizeStr = null;
				int drawable, fileType;
				
				// The builder is shared by all rows, so it is cleared before each row's title is
				// built.
				nameAndSizeBuilder.clear();
				
				holder.mFileName = (String) map.get("fileName");
				nameSpan = null;
				nameSpan = SpannableString.valueOf(holder.mFileName);
				
				nameSpan.setSpan(largeTextAppearanceSpan, 0, nameSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				sizeSpan = null;
				
				// add (n) to the name of dir, n is sub-file count.
				if(map.containsKey("subFileNum")) {
					int num = (Integer) map.get("subFileNum");
					sizeSpan = new SpannableString("(" + num + ")");
					sizeSpan.setSpan(middleTextAppearanceSpan, 0, sizeSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					holder.mSubfileNum = Integer.toString(num);
					nameAndSizeBuilder.append(nameSpan).append(" ").append(sizeSpan);
				}
				else {
					holder.mSubfileNum = null;
					nameAndSizeBuilder.append(nameSpan);
				}
		
				holder.title.setText(nameAndSizeBuilder);
				holder.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);

				// get last modify time
				final Calendar calendar = Calendar.getInstance();
				lastModifiedTime = (Long) map.get("lastModifiedTime");
				
				// prev modified time
				long prevTime = 0;
				// Position 0 has no previous row, so its prevTime of 0 is ignored by
				// showGroupTitle.
				if(position != 0) prevTime = (Long)DataManager.getInstance().mArrayCategory[mCategoryIndex].mFileInfo.get(position - 1).get("lastModifiedTime");
				
				// get time for showing group title
				showGroupTitle(calendar, holder, position, prevTime, lastModifiedTime);
				
				// get file show time
				sizeStr = holder.mSubfileNum != null ? "" :CapacityUtil.Capa2Str((Long) map.get("fileSize"));
				// Set only after showGroupTitle, which received the calendar still holding the
				// current time; from here it holds the item's time for the date text.
				calendar.setTimeInMillis(lastModifiedTime);
				
				holder.info.setText(simpleDateFormat.format(calendar.getTime()) + "  " + sizeStr);
				// The listener is replaced before setChecked so that on a recycled view the change
				// fires for this position with a value equal to mSelectedList.contains(position),
				// which ListCheckBoxHasChanged treats as no change. Setting it afterwards would
				// run the previous row's listener and alter that row's selection.
				holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton button,boolean ischeck) {
						ListCheckBoxHasChanged(ischeck, position);
					}
				});
				
				holder.checkbox.setChecked(mSelectedList.contains(position));
				holder.checkbox.setVisibility(View.VISIBLE);
	
				holder.mFilePath = map.get("filePath").toString();
				fileType = FileUtil.getFileType(holder.mFilePath);
				
				Drawable thumb = null;
				// Only file types 0, 2 and 3 look up a cached thumbnail; other types, and cache
				// misses, get the default icon.
				switch (fileType){
				case 0:
				case 2:
				case 3:
					// show thumb
					thumb = mThumbCache.getThumb(holder.mFilePath);
					break;
				default:
					break;
				}
				
				// Clears any image left on a recycled row before the new one is set.
				holder.img.setImageDrawable(null);
				
				if(thumb != null)
					holder.img.setImageDrawable(thumb);
				else {
	    			drawable = FileUtil.getDefaultIconRes(holder.mFilePath, holder.mSubfileNum != null);
					holder.img.setImageResource(drawable);
				}
				
				// Only items carrying the installed key show the hint, and only when the flag is
				// true; the flag is re-queried from ApkUtil just for clickPosition.
				if (map.containsKey("installed"))
				{
					holder.install.setVisibility(View.VISIBLE);
					if (position == clickPosition){
						getInstalled(map, true);
					}
					
					boolean IsInstalled = (Boolean) map.get("installed");
					if(IsInstalled){
						holder.install.setText(R.string.is_install);
					}else{
						holder.install.setVisibility(View.GONE);
					}
				} else {
					if(holder.install != null){
						holder.install.setVisibility(View.GONE);
					}
				}
				
				// Position 0 is the first row, so even positions get the odd-row background.
				if (position%2 == 0) {
					convertView.setBackgroundResource(R.drawable.listview_odd_item);
				} 
				else {
					convertView.setBackgroundResource(R.drawable.listview_even_item);
				}
			}
	
			return convertView;
		}
	}
}
