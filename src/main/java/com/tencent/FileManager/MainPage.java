/*
 * Drives the category home screen: a grid of file categories, SD-card usage text and bar, and a
 * search field that opens the search page. show() starts one background pass that spawns a
 * DataLoader thread for each unfinished category among ids 0 to 6. Each loader waits for the media
 * scanner to go idle, fills the shared CategoryInfo held by DataManager, and posts
 * TYPE_GETFILECOMPLETE to mHandler, which refreshes counts and the adapter on the handler's
 * thread. Progress is shared through FileUtil's GetDataThreadStart and GetDataFinish arrays, which
 * also gate item clicks, while mFirstInit and mInitStopped are read and written by both the loader
 * threads and the screen.
 */
package com.tencent.FileManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.FileManager.DataManager.CategoryType;
import com.tencent.FileManager.adapters.MainPageViewAdapter;
import com.tencent.FileManager.components.FileTypeProgressBar;
import com.tencent.FileManager.components.GridViewBase;
import com.tencent.FileManager.components.dialogs.AboutDialog;
import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.FileManager.types.CategoryInfo;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.text.DecimalFormat;

public class MainPage implements AdapterView.OnItemClickListener{
	@SuppressWarnings("unused")
	private static final String RECENTFILE_FILE_NAME = "/recentfile.rs";
	@SuppressWarnings("unused")
	private static final String COLLECTION_FILE_NAME = "/collection.rs";
	private View mRoot;
	private GridViewBase mGridView;
	private MainPageViewAdapter mAdapter;
	private FileTypeProgressBar mProgressBar;
	private FileCategoryFragment mFragment;
	private Activity mActivity;
	private ContentResolver mResolver;
	private Resources mRes;
	private EditText mSearchView;
	private ImageView mImageView;
	private PasswordManager mPwdManager;
	private TextView mSdAvailCapaTextView;
	private TextView mSdCapaText;
	private String recentFilePath;
	private String collectionPath;

	/**
	 * Ratio last drawn on the progress bar; the bar animates only when a new ratio differs from
	 * it, so the first call animates unless the ratio is 0.
	 */
	private float mLastRatio = 0;

	/**
	 * While true, getCategoryData clears each category before loading it; a loader sets it false
	 * once the finish flags for ids 0 to 6 are all set.
	 */
	private boolean mFirstInit = true;
	/**
	 * On finger release, drops focus from the search field if it holds focus and switches to the
	 * search page; returning false leaves the event to the field's own handling.
	 */
	private View.OnTouchListener searchViewTouchListener=new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
            case MotionEvent.ACTION_UP:	                		  
            		View view=mFragment.getCurrentFocus();
            		if(view!=null&&(view==mSearchView))
            			mFragment.getCurrentFocus().setFocusable(false);
            		mFragment.toSearchContentPage();         	
                break;
            default:
                break;
        }
        return false;
		}
	};
	
	public static MainPage create(FileCategoryFragment fragment, View root) {

		return new MainPage(fragment, root);
	}

	/**
	 * The fragment is also stored as the Activity, so FileCategoryFragment must be an Activity
	 * subtype; every view is looked up in root, which must hold the grid, the SD texts, the
	 * progress bar and the search field.
	 */
	private MainPage(FileCategoryFragment fragment, View root) {
		this.mFragment = fragment;
		mActivity = mFragment;
		mRes = mActivity.getResources();
		mResolver = mActivity.getContentResolver();

		mRoot = root;
		mGridView = (GridViewBase) mRoot.findViewById(R.id.categoryMainList);
		// A transparent selector hides the default press highlight on grid items.
		mGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

		mGridView.setVerticalScrollBarEnabled(false);

		mAdapter = new MainPageViewAdapter(mActivity);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);

		mSdCapaText = (TextView)mRoot.findViewById(R.id.sdTextView);
		mSdAvailCapaTextView = (TextView)mRoot.findViewById(R.id.sdAvailCapaTextView);
		mProgressBar = (FileTypeProgressBar)mRoot.findViewById(R.id.progressbar_updown);

		mPwdManager = DataManager.getInstance().getPwdManager();
		

		// Both record files live in the app's private files directory.
		collectionPath = mActivity.getFilesDir().getAbsolutePath()+COLLECTION_FILE_NAME;
		recentFilePath = mActivity.getFilesDir().getAbsolutePath()+RECENTFILE_FILE_NAME;
		
		
		mSearchView = (EditText)mRoot.findViewById(R.id.search_inputView);
		
		mSearchView.setOnTouchListener(searchViewTouchListener);

		
		mImageView = (ImageView)mRoot.findViewById(R.id.search_img);
				
	}

	public class MessageType {
		public final static int TYPE_GETFILECOMPLETE = 1;
		public final static int TYPE_MEDIASCANNING = 2;
	}

	/**
	 * True when no loading pass is running; initCategoryData flips it to false and a loader sets
	 * it back once ids 0 to 6 are finished.
	 */
	private boolean mInitStopped = true;
	/**
	 * The loading toast is shown at most once per MainPage, since nothing resets this flag.
	 */
	private boolean mToastIsShown = false;	
	/**
	 * Built without a Looper argument, so messages run on the thread that created MainPage; loader
	 * threads post here to keep view updates on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MessageType.TYPE_GETFILECOMPLETE:
				refreshNumbers();
				mAdapter.notifyDataSetChanged();
				
				break;
			case MessageType.TYPE_MEDIASCANNING:
				if(!mToastIsShown){
					Toast.makeText(mActivity,R.string.list_is_loading, Toast.LENGTH_SHORT).show();
					mToastIsShown = !mToastIsShown;
				}
				
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Formats bytes with 1024-based units and two decimals: 500 gives "500B", 1536 gives "1.50KB",
	 * and 3 * 1024 * 1024 gives "3.00 MB", because the MB and GB patterns carry a trailing space
	 * before the unit.
	 */
	private String Capa2Str(long capacity)
	{		
		String retString = new String();
		if(capacity < 1024){
			retString = Long.toString(capacity) + "B";
		}else if(capacity < 1024 * 1024){
			float ft = (float)capacity / (float)1024;
			DecimalFormat dc = new DecimalFormat("#0.00");
			retString = dc.format(ft) + "KB";
		}else if(capacity < 1024 * 1024*1024){
			float ft = (float)capacity / (float)1024 / (float)1024;
			DecimalFormat dc = new DecimalFormat("#0.00 ");
			retString = dc.format(ft) + "MB";
		}else{
			float ft = (float)capacity / (float)1024 / (float)1024/(float)1024;
			DecimalFormat dc = new DecimalFormat("#0.00 ");
			retString = dc.format(ft) + "GB";
		}
		
		return retString;		
	}

	
	/**
	 * Free bytes on external storage, as available block count times block size.
	 */
	private long getAvailaleSize(){
		File path = Environment.getExternalStorageDirectory(); //取得sdcard文件路径
        StatFs stat = new StatFs(path.getPath()); 
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        return availableBlocks * blockSize;
	}

	public long mSDUsedCapacity;
	public long mSDAvaliable;
	public long mSDCapacity;
	/**
	 * Total bytes on external storage, as block count times block size.
	 */
	private long getAllSize(){
		File path = Environment.getExternalStorageDirectory(); //取得sdcard文件路径
        StatFs stat = new StatFs(path.getPath()); 
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();

        return totalBlocks * blockSize;
	}

	public long mAvailMemory;
	@Deprecated
	private long getMemoryInfo(){
		ActivityManager am = (ActivityManager) mFragment.getSystemService(Context.ACTIVITY_SERVICE);
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    am.getMemoryInfo(mi);
		return  mi.availMem;
	}

	/**
	 * Reads free and total space on every call, so the text follows the current disk state.
	 */
	private void updateSDCapacityView(){

		mSDAvaliable = getAvailaleSize();
		mSDCapacity = getAllSize();
		mSDUsedCapacity = mSDCapacity - mSDAvaliable;
		
		// Used fraction between 0 and 1; for example 3 GB used of 4 GB gives 0.75.
		float ratio = (float) ((mSDCapacity - mSDAvaliable)/(double)(mSDCapacity));

		String text = String.format(mRes.getString(R.string.sdcardcapa), Capa2Str(mSDUsedCapacity), Capa2Str(mSDCapacity));
		mSdCapaText.setText(text);

		text = String.format(mRes.getString(R.string.sdcardavailcapa), Capa2Str(mSDAvaliable));
		mSdAvailCapaTextView.setText(text);

		// 仅在比例变化时播放进度条动画
		mProgressBar.setOneTypeRatio(ratio, mLastRatio!=ratio ? true : false);

		mLastRatio = ratio;
	}

	/**
	 * Starts at most one spawning pass at a time: the guard stays false until a loader sees every
	 * flag from 0 to 6 finished, and categories already running or finished are skipped.
	 */
	private void initCategoryData(){
		if(mInitStopped){
			mInitStopped = !mInitStopped;
			Thread thread = new Thread() {
				public void run() {
					// Only category ids 0 to 6 are loaded by this pass.
					for(int i=0; i<7; i++){
						if(!FileUtil.GetDataThreadStart[i] && !FileUtil.GetDataFinish[i]){
							new DataLoader(mHandler, i).start();
						}
					}
				};
			};
			thread.start();
		}

	}
	
	/**
	 * 后台扫描数据线程
	 *
	 */
	class DataLoader extends Thread {
		private Handler mHandler = null;
		private int mCategoryId = -1;
		
		public DataLoader(Handler handler, int categoryId) {
			mHandler = handler;
			mCategoryId = categoryId;
		}

		/**
		 * Runs at background priority: marks its slot as started, polls the media scanner every
		 * 300 ms until it is idle, loads the category once, then notifies the handler.
		 */
		@Override
		public synchronized void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);		// 设置后台线程
			FileUtil.GetDataThreadStart[mCategoryId] = true;
			boolean isMediaScanning = false;
			do {
				isMediaScanning = isMediaScannerScanning(mResolver);
				if (!isMediaScanning) {
					getCategoryData(isMediaScanning, mCategoryId);
				} else {
					SystemClock.sleep(300);
				}
			} while (isMediaScanning);

			Message.obtain(mHandler,MessageType.TYPE_GETFILECOMPLETE)
					.sendToTarget();
			// Checks flags 0 to 6 in order and stops at the first unfinished one; only when index
			// 6 is reached with all set does it reopen initCategoryData and end the first-init
			// phase.
			synchronized(FileUtil.GetDataFinish){
				for(int index=0; index<7; index++){
					if(!FileUtil.GetDataFinish[index]){
						break;
					}
					
					if(index == 6){
						mInitStopped = true;
						if(mFirstInit){
							mFirstInit = false;
						}
					}
				}
			}
			// Cleared so a later pass may start this category again.
			FileUtil.GetDataThreadStart[mCategoryId] = false;
			// The document category gets an extra FileUtil.RefreshFiles call and a second
			// completion message so its counts update afterwards.
			if(mCategoryId == CategoryType.TYPE_DOC)
			{
				FileUtil.RefreshFiles(mResolver, 100);
				mHandler.sendEmptyMessage(MessageType.TYPE_GETFILECOMPLETE);
			}
		}
	}

	private CategoryInfo getCategoryInfo(int categoryId)
	{
		return  DataManager.getInstance().mArrayCategory[categoryId];
	}
	
	synchronized public void refreshNumber(int categoryId)
	{
		// Count label such as "(12)" for ids 0 to 5, size label only for ids 1 to 5; any other id
		// leaves the labels untouched.
		if(categoryId >= 0 && categoryId <= 5)
		CategoryItemIds.mNumTexts[categoryId] = "(" + getCategoryInfo(categoryId).mFileInfo.size() + ")";
		if(categoryId>=1 && categoryId <= 5)
		CategoryItemIds.mSizeTexts[categoryId] = Capa2Str(getCategoryInfo(categoryId).mTotalLength);		
	}
		
	
	
	private void refreshNumbers()
	{
		// Loops over every label slot; refreshNumber skips slots above 5.
		int count = CategoryItemIds.mNumTexts.length;
		for(int i=0; i<count; i++){
			refreshNumber(i);			
		}		
	}
	
	
	/**
	 * Queries the media scanner URI; true only when exactly one row comes back and its volume is
	 * "external", while a null cursor or any other row count means not scanning.
	 */
	private boolean isMediaScannerScanning(ContentResolver cr) {
		boolean result = false;
	    String[] projection = { MediaStore.MEDIA_SCANNER_VOLUME };
	    Cursor cursor = cr.query(MediaStore.getMediaScannerUri(), projection, null, null, null);
	    if (cursor == null) {
	        result = false;	        
	    } else {
	        int columnIndex = cursor.getColumnIndex(MediaStore.MEDIA_SCANNER_VOLUME);
	        if (cursor.getCount() == 1) {
	            cursor.moveToFirst();
	            result =  "external".equals(cursor.getString(columnIndex));
	        } else {
	            result = false;
	        }
	        cursor.close();
	    }
	    return result;
	}

	public void getCategoryData(boolean isMediaScanning, int type)
	{
		CategoryInfo categoryInfo = getCategoryInfo(type);
		
		// Only during first init are the list and total reset; afterwards each call adds onto what
		// the category already holds.
		if(mFirstInit){
			categoryInfo.mTotalLength = 0;
			categoryInfo.mFileInfo.clear();
		}
		
		switch(type)
		{
		// Collection, USB-import, safe-box and Bluetooth entries set their finish flag here, while
		// the media types add the length returned by FileUtil to the category total.
		case CategoryType.TYPE_COLLECTION:
			FileUtil.getCollection(collectionPath);
			FileUtil.GetDataFinish[0] = true;
			break;
		case CategoryType.TYPE_APK:
			categoryInfo.mTotalLength += FileUtil.AddAPKMap(categoryInfo.mFileInfo, mResolver, isMediaScanning);
			break;

		case CategoryType.TYPE_AUDIO:
			categoryInfo.mTotalLength += FileUtil.AddAudioMap(categoryInfo.mFileInfo, mResolver, isMediaScanning);
			break;
		case CategoryType.TYPE_DOC:
			categoryInfo.mTotalLength += FileUtil.AddDocMap(categoryInfo.mFileInfo, mResolver, isMediaScanning);
			break;
		case CategoryType.TYPE_IMG:
			categoryInfo.mTotalLength += FileUtil.AddImageMap(categoryInfo.mFileInfo, mResolver, isMediaScanning);
			break;
		case CategoryType.TYPE_VIDEO:
			categoryInfo.mTotalLength += FileUtil.AddVideoMap(categoryInfo.mFileInfo, mResolver, isMediaScanning);
			break;
		case CategoryType.TYPE_USB_IMPORT:
			FileUtil.getRecentFile(recentFilePath);
			FileUtil.GetDataFinish[6] = true;
			break;
		case CategoryType.TYPE_SAFEBOX://隐私保险箱
			DataManager.getInstance().getSafeBoxFile(null);
			FileUtil.GetDataFinish[7] = true;
			break;
		case CategoryType.TYPE_BLUETOOTH:
			FileUtil.GetDataFinish[8] = true;
			break;
		default:
			break;
		}
		
	}

	public boolean isShow() {
		return mRoot.getVisibility() == View.VISIBLE;
	}
	/**
	 * Syncs the menu, shows the root, queues an adapter refresh behind pending messages, starts
	 * loading if no pass is running, then redraws the SD figures and counts from current data.
	 */
	public void show() {
		Menu menu = mFragment.getCurOptionsMenu();
		if(menu !=null)
			onPrepareOptionsMenu(menu);

		
		mRoot.setVisibility(View.VISIBLE);
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mAdapter.notifyDataSetChanged();
			}
		});
		initCategoryData();

		updateSDCapacityView();

		refreshNumbers();
	}

	public void hide() {
		mRoot.setVisibility(View.GONE);
	}


	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions 0 to 6 are blocked with a toast until their finish flag is set.
		if(position<7 && !FileUtil.GetDataFinish[position])
		{
			Toast.makeText(mActivity, R.string.list_is_loading, Toast.LENGTH_SHORT).show();
			return;
		}
		// The safe box first needs a password set, then checked; only after both are its files
		// loaded and its page opened.
		if (position == CategoryType.TYPE_SAFEBOX) {
			if(!mPwdManager.hasSetPwd()){
				mPwdManager.startSetPasswordDialog(mActivity);
				mFragment.gotosafebox();
			} else if(!mPwdManager.hasCheckPwd()){
				mPwdManager.startCheckPasswordDialog(mActivity);
				mFragment.gotosafebox();
			} else {
				DataManager.getInstance().getSafeBoxFile(null);

				mFragment.toContentPage(position);
			}

		} else if (position == CategoryType.TYPE_BLUETOOTH) {
			// Sets the flag read through MessageList.GetIsGoBluetooth before going to the SD card
			// page.
			MessageList.mGoBluetooth = true;
			mFragment.goSDCard();
			
		} else {
			// The collection is reloaded on each click so its page reflects the record file.
			if(position == CategoryType.TYPE_COLLECTION){
				getCategoryData(false, position);
			}
			mFragment.toContentPage(position);
		}
		// Record ids are offset from the grid position, by 5 and by 4.
		DataManager.recordAct(mFragment,5+position);
		DataManager.addrecord(mFragment,4+position);
	}

	/**
	 * The home page menu shows feedback, update check and about, and hides category-only items.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_cateogry_refresh).setVisible(false);
		menu.findItem(R.id.menu_reset_pwd).setVisible(false);
		menu.findItem(R.id.menu_feedback).setVisible(true);
		menu.findItem(R.id.menu_check_update).setVisible(true);
		menu.findItem(R.id.menu_about).setVisible(true);
		menu.findItem(R.id.menu_category_clearlist).setVisible(false);
		menu.findItem(R.id.menu_category_clearsafebox).setVisible(false);
	
	}

	/**
	 * Returns true for the three items it handles and false for anything else so the caller can
	 * handle it.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_feedback) {
			mFragment.getFeedBackDialog().show();
			return true;
		} else if (id == R.id.menu_check_update) {
			CheckUpdateNc checkUpdate = new CheckUpdateNc();
			new PostDataCmd(null, checkUpdate).excute();
			return true;
		} else if (id == R.id.menu_about) {
			AboutDialog.show(mFragment).show();
			return true;
		}
		return false;

	}
}
