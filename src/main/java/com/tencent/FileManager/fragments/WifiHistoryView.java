/*
 * Shows the Wi-Fi transfer history as two collapsible lists, received and sent, inside the
 * activity's existing wifi_history layout. The constructor binds the views, loads both histories
 * through WThistory into FileItem lists sorted newest first, and attaches one
 * WifiHistoryViewAdapter per list. Clicking a header expands that list and collapses the other,
 * then RefreshList redraws both adapters and resizes the received list. Clicking a row opens the
 * file with FileUtil, or first extracts it when an archive path is set. notifyDataChange posts a
 * full reload of data and thumbnails to mHandler.
 */
package com.tencent.FileManager.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.FileManager.DataManager;
import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.ThumbCache;
import com.tencent.FileManager.UpdateThumbCache;
import com.tencent.FileManager.types.FileItem;
import com.tencent.FileManager.utils.RarUtil;
import com.tencent.FileManager.utils.ZipUtils;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class WifiHistoryView {

	/**
	 * Positions that GetCheckPath looks up in the DataManager category list; a position at or
	 * beyond that list's size is skipped there.
	 */
	private List<Integer> mSelectedList = new ArrayList<Integer>();

	private View 		   theView = null;
	/**
	 * Both lists are created once in refreshData and later cleared and refilled in place, so the
	 * adapters built from them keep seeing the same list objects.
	 */
	protected List<FileItem> recvlist = null;
	protected List<FileItem> sendlist = null;
	private ListView recvlistview = null;
	private ListView sendlistview = null;
	private LayoutInflater inflater = null;	
	private UpdateThumbCache utb = null;
	private WifiHistoryViewAdapter recvadapter = null;
	private WifiHistoryViewAdapter sendadapter = null;
	private int mCategoryIndex=0;
	/**
	 * When non-null, a row click checks that this file exists instead of the row's own file, and a
	 * row path longer than it is extracted from this archive before opening.
	 */
	String mArchiveFilePath;
	private RelativeLayout recvgroup = null;
	private RelativeLayout sendgroup = null;
	private RelativeLayout recvlistlayout = null;
	private RelativeLayout sendlistlayout = null;
	private ImageView recvgroup_status = null;
	private ImageView sendgroup_status = null;
	private ImageView recvgroup_background =null;
	private ImageView sendgroup_background =null;
	/**
	 * The header click handlers keep at most one of these flags true at a time.
	 */
	private boolean recvgroup_isExplend = false;
	private boolean sendgroup_isExplend = false;

	protected Resources mRes;

	protected ThumbCache mThumbCache = ThumbCache.getSelf();
	private Context mContext = null;
	private WThistory wtHistory = null;
	
	/**
	 * Order matters here: refreshData must fill the lists before the adapters take references to
	 * them, and RefreshList needs both adapters to be non-null.
	 */
	public WifiHistoryView(WifiActivity context) {
		mContext = context;
		if(utb == null) 
			utb =new UpdateThumbCache(mContext);	
		inflater = LayoutInflater.from(mContext);
		theView = (RelativeLayout) context.findViewById(R.id.wifi_history);

		recvlistview= (ListView) context.findViewById(R.id.recvlist_list);
		sendlistview= (ListView) context.findViewById(R.id.sendlist_list);
		recvgroup = (RelativeLayout) context.findViewById(R.id.recvgroup);
		sendgroup = (RelativeLayout) context.findViewById(R.id.sendgroup);
		recvgroup_status = (ImageView) context.findViewById(R.id.recvgroup_status);
		sendgroup_status = (ImageView) context.findViewById(R.id.sendgroup_status);
		recvgroup_background = (ImageView) context.findViewById(R.id.recvgroup_background);
		recvlistlayout = (RelativeLayout) context.findViewById(R.id.recvlist);
		sendlistlayout = (RelativeLayout) context.findViewById(R.id.sendlist);
		
		recvgroup_isExplend = false;
		sendgroup_isExplend = false;
		recvgroup.setVisibility(View.VISIBLE);
		sendgroup.setVisibility(View.VISIBLE);
		
		recvlistlayout.setVisibility(View.VISIBLE);
		sendlistlayout.setVisibility(View.VISIBLE);
		recvgroup_status.setBackgroundResource(R.drawable.group_right);
		sendgroup_status.setBackgroundResource(R.drawable.group_right);
		
		// Toggles the received group; opening it closes the sent group. Thumbnails for the
		// received items are requested whether the group opens or closes.
		recvgroup.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				recvgroup_isExplend= !recvgroup_isExplend;
				if(recvgroup_isExplend){
					recvlistview.setVisibility(View.VISIBLE);
					recvgroup_status.setBackgroundResource(R.drawable.group_down);
					if(sendgroup_isExplend)
					{
						sendlistview.setVisibility(View.GONE);
						sendgroup_status.setBackgroundResource(R.drawable.group_right);
						sendgroup_isExplend = false;
					}
				}else{
					recvlistview.setVisibility(View.GONE);
					recvgroup_status.setBackgroundResource(R.drawable.group_right);
				}
				RefreshList();
				refreshThumb(recvlist);
			}
		});
		// Mirror of the received header: opening the sent group closes the received group, then
		// thumbnails for the sent items are requested.
		sendgroup.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				sendgroup_isExplend= !sendgroup_isExplend;
				if(sendgroup_isExplend){
					sendlistview.setVisibility(View.VISIBLE);
					sendgroup_status.setBackgroundResource(R.drawable.group_down);
					if(recvgroup_isExplend)
					{
						recvlistview.setVisibility(View.GONE);
						recvgroup_status.setBackgroundResource(R.drawable.group_right);
						recvgroup_isExplend = false;
					}
				}else{
					sendlistview.setVisibility(View.GONE);
					sendgroup_status.setBackgroundResource(R.drawable.group_right);
				} 
				RefreshList();
				refreshThumb(sendlist);
			}
		});
		recvlistview.setOnItemClickListener(mListItemListener);
		sendlistview.setOnItemClickListener(mListItemListener);
		refreshData();
		recvadapter= new WifiHistoryViewAdapter(mContext,recvlist);
		sendadapter= new WifiHistoryViewAdapter(mContext,sendlist);
		recvlistview.setAdapter(recvadapter);
		sendlistview.setAdapter(sendadapter);	
		// Both lists end up hidden, so only the group headers show until a group is expanded.
		recvlistview.setVisibility(View.VISIBLE);
		sendlistview.setVisibility(View.VISIBLE);
		recvlistview.setVisibility(View.GONE);
		sendlistview.setVisibility(View.GONE);
		// Posts a second reload to mHandler, so the data and thumbnails are read again after the
		// constructor returns.
		notifyDataChange();
		recvlistview.setDivider(null);
		sendlistview.setDivider(null);
		RefreshList();
		// If there is any received history, the received group starts expanded; the sent group
		// always starts collapsed.
		if(recvlist.size()>0)
		{
			recvgroup_isExplend=true;
			recvlistview.setVisibility(View.VISIBLE); 
			recvgroup_status.setBackgroundResource(R.drawable.group_down);
			recvlistview.setVisibility(View.VISIBLE);
			RefreshList();
		}
	}
	
	private void Refresh() {

	}

	/**
	 * Redraws both lists, then recomputes the received list's height from the new row count.
	 */
	private void RefreshList() {
		recvadapter.notifyDataSetChanged();  
		sendadapter.notifyDataSetChanged();  
		autosetListView();
	}

	/**
	 * The row is resolved through the adapter's getItem. If the file being checked does not exist,
	 * the click does nothing.
	 */
	private AdapterView.OnItemClickListener mListItemListener=new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			FileItem infoItem=(FileItem) parent.getItemAtPosition(position);

			String path=infoItem.mFilePath;
			File tempFile=null;
			if(mArchiveFilePath==null)
				tempFile=new File(path.toString());
			else
				tempFile=new File(mArchiveFilePath);
			if(tempFile.exists())
			{
				//如果父路径不等于自身路径，则表示打开的是压缩包中的文件
				if((mArchiveFilePath!=null) && (path.length() > mArchiveFilePath.length()))
				{
					//打开的是压缩文件
					String targetFolderPath=null;
					// If the archive is neither zip nor rar, targetFolderPath stays null and the
					// toast below is shown, the same as when extraction fails.
					if(FileUtil.isZipFile(mArchiveFilePath))
						targetFolderPath=ZipUtils.extractFile(mArchiveFilePath,path.toString());
					else if(FileUtil.isRarFile(mArchiveFilePath))
						targetFolderPath=RarUtil.extractFile(mArchiveFilePath,path.toString());
					if(targetFolderPath==null)
					{
						showToast(R.string.file_cant_be_opened);
						return;
					}
					else
					{
						FileUtil.OpenFile(mContext,targetFolderPath);
					}
				}
				else
				{
					//不是压缩文件，则直接打开
					//打开该文件
					if(infoItem.mSubFileNum==-2) //目录
						enterFolderOrOpenFile(path.toString(),path.toString());
					else
						FileUtil.OpenFile(mContext,path.toString());
				}
			}
		}
	};
	
	protected void enterFolderOrOpenFile(String path) {
		enterFolderOrOpenFile(path, null);
	}
	
	/**
	 * Folder navigation is not offered in this view: both overloads only show the
	 * cant_enter_folder toast, and the type argument is ignored.
	 */
	protected void enterFolderOrOpenFile(String path, String type) {
		showToast(R.string.cant_enter_folder);

	}

	protected void showToast(int resId) {
		Toast.makeText(mContext, getTextByResId(resId), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Only the toast's context comes from the argument; the text is still resolved through
	 * mContext.
	 */
	protected void showToast(Context context, int resId) {
		Toast.makeText(context, getTextByResId(resId), Toast.LENGTH_SHORT).show();
	}

	protected void showToast(String info) {
		Toast.makeText(mContext, info, Toast.LENGTH_SHORT).show();
	}

	protected String getTextByResId(int resId) {
		return mContext.getText(resId).toString();
	}

	/**
	 * Cached child views of one row, stored as the row's tag so that a recycled row skips the
	 * findViewById lookups.
	 */
	class ViewHolder{
		public TextView 	 mFileNameSubFileNumView;
		public TextView   mFileTimeSizeView;
		public ImageView  mImageView;
		public CheckBox mCheckBox;
		public View 		mDevideLine;
		public String 		mFileName;
	}

	
	/**
	 * Holds the list it is given by reference, so the in-place refill done by refreshData reaches
	 * it after notifyDataSetChanged.
	 */
	public class WifiHistoryViewAdapter extends BaseAdapter{

		List<FileItem> mData;
		private int largeTextSize;
		private int middleTextSize;
		
		public WifiHistoryViewAdapter(Context context,List<FileItem> mData)
		{
			this.mData=mData;
			// Both sizes are read once, in pixels: the file name uses the large size and the child
			// count uses the middle size.
			largeTextSize=context.getResources().getDimensionPixelSize(R.dimen.default_large_textsize);
			middleTextSize=context.getResources().getDimensionPixelSize(R.dimen.default_middle_textsize);
			mThumbCache=ThumbCache.getSelf();
		}

		@Override
		public int getCount() {
			return this.mData.size();
		}

		@Override
		public Object getItem(int position) {
			// A position past the end returns null here, and getItemId returns -1, rather than
			// indexing out of range.
			if(position<this.mData.size())
				return this.mData.get(position);
			return null;
		}

		@Override
		public long getItemId(int position) {
			if(position<this.mData.size())
				return this.mData.get(position).mId;
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View view=null;
			ViewHolder holder = null;
			// A recycled view reuses its ViewHolder tag; a new row is inflated without a parent,
			// and its holder is attached.
			if (convertView != null) {
				view = convertView;
				holder = (ViewHolder)convertView.getTag();
			}else{
				view = inflater.inflate(R.layout.sd_card_list_item, null);
				holder = new ViewHolder();
				holder.mImageView=(ImageView)view.findViewById(R.id.fileIcon);
				holder.mFileNameSubFileNumView=(TextView)view.findViewById(R.id.fileNameSubFileNum);
				holder.mFileTimeSizeView=(TextView)view.findViewById(R.id.fileTimeSize);
				holder.mCheckBox=(CheckBox)view.findViewById(R.id.handleCheckbox);
				view.setTag(holder);
			}
			
			//set list item color
			if(position %2 == 0){
				view.setBackgroundResource(R.drawable.listview_odd_item);
			}else{
				view.setBackgroundResource(R.drawable.listview_even_item);
			}
			
			//Set Check Box
			holder.mCheckBox.setVisibility(View.INVISIBLE);
			
			//Set Image View
			FileItem infoItem=this.mData.get(position);
			if(infoItem!=null){

				String path=infoItem.mFilePath;
					//尝试从缩略图中找
				Drawable image=null;
				// A cached thumbnail is used only for types that needThumbnail accepts. On a cache
				// miss, or for other types, the default icon is used, and isDir is true only for a
				// positive child count, so history entries (-1) get file icons.
				if(needThumbnail(path) && mThumbCache.containsKey(path))
				{
					image=mThumbCache.getThumb(path);
				}
				if(image != null)
				{
					holder.mImageView.setImageDrawable(image);
				}
				else
				{
					boolean isDir=infoItem.mSubFileNum> 0;
					int iconResID=FileUtil.getDefaultIconRes(path,isDir);
					holder.mImageView.setImageResource(iconResID);
				}
				//Set File Name
				SpannableStringBuilder sb=new SpannableStringBuilder();
				
				holder.mFileName=infoItem.mFileName;
				SpannableString fileName=new SpannableString(holder.mFileName);

				TextAppearanceSpan textSpan = new TextAppearanceSpan(
						null, Typeface.NORMAL, largeTextSize, null, null);
				fileName.setSpan(textSpan, 0, fileName.length(),
						Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				sb.append(fileName);

				//add sub file number
				if (infoItem.mSubFileNum > 0) {
					StringBuffer sbf = new StringBuffer(
							String.valueOf(infoItem.mSubFileNum));
					sbf.insert(0, '(');
					sbf.insert(sbf.length(), ')');
					
					SpannableString subFileNum = new SpannableString(
							sbf.toString());
					textSpan = new TextAppearanceSpan(null,
							Typeface.NORMAL, middleTextSize, null, null);
					subFileNum.setSpan(textSpan, 0, subFileNum.length(),
							Spannable.SPAN_INCLUSIVE_INCLUSIVE);
					sb.append(" ").append(subFileNum);
				} 

				holder.mFileNameSubFileNumView.setText(sb);
				holder.mFileNameSubFileNumView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				//Set File Time
				String fileTimeSize=FileUtil.GetFileTimeByLong(infoItem.mFileTime);
				// A negative mSubFileNum marks a file, so the row shows the time, a space and then
				// the size; for a directory it shows the time alone.
				if(infoItem.mSubFileNum <0) //若是文件，再加上文件大小
					fileTimeSize+=" "+FileUtil.GetFileSizeByStr(infoItem.mFileSize);
				holder.mFileTimeSizeView.setText(fileTimeSize);
			}
				
			return view;
		}

	}

	// 判断该类型文件是否需要缩略图
	private boolean needThumbnail(String filePath) {
		// True only when FileUtil.getFileType returns 0, 2 or 3, which getCategoryType maps to 1,
		// 4 and 5.
		int categoryIndex=getCategoryType(filePath);
		return categoryIndex==1
				||categoryIndex==4
				||categoryIndex==5;
	}
	/**
	 * Maps FileUtil.getFileType values 0, 2 and 3 to categories 1, 4 and 5; any other value gives
	 * -1.
	 */
	private int getCategoryType(String filePath)
	{
		int categoryType=-1;
		switch (FileUtil.getFileType(filePath))
		{
		case 0:
			categoryType=1;
			break;
		case 2:
			categoryType=4;
			break;
		case 3:
			categoryType=5;
			break;
		default:
			break;
		}
		return categoryType;
	}	

	/**
	 * Returns the root wifi_history layout that the constructor found in the activity.
	 */
	public View getview(){
		return theView;
	}
	
	/**
	 * Only the received list is resized, and only while it is expanded. The needed height is the
	 * row count times the first row's measured height. Example: 20 rows of 60px plus two 50px
	 * headers gives 1300; if the container is 800, the list is set to 800-50-50=700 so both
	 * headers stay visible. Otherwise the list wraps its content.
	 */
	private void autosetListView() {  
		if(recvgroup_isExplend){
        	int sum =0;
        	int smnum=  recvadapter.getCount();
        	if(smnum > 0)
        	{
	        	// A throwaway first row is built and measured with unspecified constraints
	        	// (measure(0,0)); every row is assumed to have this height.
	        	View smView = recvadapter.getView(0, null, recvlistview);
	    		smView.measure(0, 0);
	        	smnum*=smView.getMeasuredHeight();
        	} 
        	sum = smnum + recvgroup.getHeight() + sendgroup.getHeight();
        	if(sum >=  theView.getHeight()){
        		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  
            			theView.getHeight() - recvgroup.getHeight() - sendgroup.getHeight());
        		recvlistview.setLayoutParams (layoutParams );
        	}else{
	        	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,  
	        			RelativeLayout.LayoutParams.WRAP_CONTENT);
	        	recvlistview.setLayoutParams (layoutParams );  
        	} 
		} 
	 }  
	

	/**
	 * Reads both histories from a new WThistory on every call. The size comes from File.length,
	 * which gives 0 for a missing file, while the time comes from the history record, not the
	 * file.
	 */
	private void refreshData() {
		wtHistory = new WThistory(mContext);
  	    ArrayList <WThistory.WThistoryNode> mRecvfilelist = wtHistory.ReadReceivefileList();
  	    ArrayList <WThistory.WThistoryNode> mSendfilelist = wtHistory.ReadSendfileList();
  	    if(recvlist == null) { 
  	    	recvlist=new ArrayList<FileItem>();
  	    }
  	    if(sendlist == null) {
  	    	sendlist=new ArrayList<FileItem>();
  	    }
  	    // The lists are cleared rather than replaced, because the adapters hold these same list
  	    // objects.
  	    recvlist.clear();
  	    sendlist.clear();
  	    File tempfile=null;
  	    FileItem infoItem = null;
  	    for(int i = 0 ; i < mRecvfilelist.size() ; i++){
			tempfile = new File(mRecvfilelist.get(i).filename);
			infoItem = new FileItem();
			infoItem.mFileName = tempfile.getName();
			infoItem.mFilePath = mRecvfilelist.get(i).filename;
			infoItem.mFileSize = tempfile.length();
			infoItem.mFileTime =  mRecvfilelist.get(i).time;
			infoItem.mSubFileNum=-1;
			recvlist.add(infoItem);	
  	    }
  	    //Sort
  	    if(recvlist.size()>1)
  	    {
  	    	 // Compares rhs against lhs, so the order is newest first: times 100 and 200 sort as
  	    	 // 200, then 100. Long.compare avoids the overflow that subtracting two longs could
  	    	 // cause.
  	    	 Collections.sort(recvlist,new Comparator<FileItem>(){
  	    		 @Override
  	    			public int compare(FileItem lhs, FileItem rhs)
  	    			{
  	    			 	return Long.compare(rhs.mFileTime, lhs.mFileTime);
  	    			}
  	    	 });
  	    }

  	    for(int i = 0 ; i < mSendfilelist.size() ; i++){
			tempfile = new File(mSendfilelist.get(i).filename);
			infoItem = new FileItem();
			infoItem.mFileName = tempfile.getName();
			infoItem.mFilePath = mSendfilelist.get(i).filename;
			infoItem.mFileSize = tempfile.length();
			infoItem.mFileTime =  mSendfilelist.get(i).time;
			infoItem.mSubFileNum=-1;
			sendlist.add(infoItem);	
  	    }
  	    if(sendlist.size()>1)
	    {
	    	 Collections.sort(sendlist,new Comparator<FileItem>(){
	    		 @Override
	    			public int compare(FileItem lhs, FileItem rhs)
	    			{
	    			 	return Long.compare(rhs.mFileTime, lhs.mFileTime);
	    			}
	    	 });
	    }
  	    
  	    // These are still null on the first call from the constructor, because the adapters are
  	    // created after refreshData.
  	    if(recvadapter!=null)
  	    	recvadapter.notifyDataSetChanged();  
  	    if(sendadapter!=null)
  	    	sendadapter.notifyDataSetChanged();  
	}	
	
	//刷新缩略图
	private  void refreshThumb(List<FileItem>  ldata){
		// Requests thumbnails for the whole list, positions 0 to size-1; for example, 5 items give
		// the range 0 to 4. A null or empty list is skipped.
		if(ldata==null) return;
		int mEnd = ldata.size();
		int mstart = 0;
		if(ldata.size()==0) return;
		int end=mstart+mEnd-1;
		utb.UpdateThumb(ldata, mHandler, 0, end);
		
	}
	
	/**
	 * Bound to the looper of the thread that constructs this view; notifyDataChange and
	 * UpdateThumb both use it.
	 */
	private Handler mHandler=new Handler()
	{
	};		
	
	/**
	 * Builds the paths in mSelectedList order by reading the "filePath" value of each selected map
	 * in the current DataManager category.
	 */
	public ArrayList<String> GetCheckPath()
	{
		ArrayList<String> mArrayCheckPath=new ArrayList<String>();
		List<Map<String, Object>> mData=DataManager.getInstance().mArrayCategory[mCategoryIndex].mFileInfo;
		int mDataSize=mData.size();
		for(int index:mSelectedList)
		{
			if(index<mDataSize)
			{
				String filePath=mData.get(index).get("filePath").toString();
				mArrayCheckPath.add(filePath);
			}
		}
		return mArrayCheckPath;
	}	
	
	/**
	 * Does nothing until both adapters exist. Otherwise the reload, redraw and thumbnail requests
	 * run later on mHandler's looper thread, not on the caller's thread.
	 */
	public void notifyDataChange(){
		if(recvadapter != null && sendadapter != null){
			mHandler.post(new Runnable(){

				@Override
				public void run() {
					refreshData();
					RefreshList();
					refreshThumb(recvlist);
					refreshThumb(sendlist);
				}
				
			});
		}
	}
	
}
