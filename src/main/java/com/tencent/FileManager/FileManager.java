/*
 * Hosts three tabs (category browsing, SD card directory browsing and wireless transfer) inside a
 * TabHost, and swaps the whole content between that tab layout and a no-SD-card screen as external
 * storage changes. onCreate inflates both screens, sends a check-in report and, when allowed, a
 * click-count report, then adds the tabs and queues a pass over each of them. onResume registers
 * the media receiver, picks a screen from the storage state and forwards files from SEND or
 * SEND_MULTIPLE intents to the wireless tab; onPause unregisters the receiver. onDestroy raises
 * FileUtil's interrupt flags and waits until no data thread reports itself running.
 */
package com.tencent.FileManager;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.format.Time;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tencent.FileManager.components.ListViewBase;
import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.FileManager.fragments.SDCardFragment;
import com.tencent.FileManager.fragments.WifiActivity;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class FileManager extends ActivityGroup {
	public static final int THUMB_SIZE = 40;
	/**
	 * Tab indices follow the order of addTab in onCreate: category 0, SD card 1, wireless 2.
	 */
	public static final int FRAGMENT_CATEGORY = 0;
	public static final int FRAGMENT_SDCARD = 1;
	public static final int FRAGMENT_WIFI = 2;
	public static final int FRAGMENT_COUNT = 3;
	/**
	 * Stays null until onCreate finds the host, which is why the receiver, onKeyDown and
	 * handleSharedFiles check it.
	 */
	public static TabHost tabHost = null;
	/**
	 * True from onStart to onStop.
	 */
	public static boolean mActivityStart;
	/**
	 * Inflated once in initView; initTabs and the receiver put it back as content after the
	 * no-SD-card screen.
	 */
	public static View mTabView;
	public static Context ct = null;
	private ScrollView container = null;
	private Display mDisplay;
	private View mNoSdcardView;
	private LayoutInflater mInflater;
	private TextView mNoSdcardHint;
	private Handler mHandler = new Handler();
	// Sdcard mounted or unmounted, need to update view
	private IntentFilter mSdcardFilter = new IntentFilter();
	/**
	 * Registered in onResume and unregistered in onPause, so it reacts only while the activity is
	 * resumed; the unmount, removal, shared and bad-removal branches do nothing.
	 */
	private BroadcastReceiver mMediaReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
				showNoSdCardView();
			} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				// A mount only updates the hint text; the tab screen returns once the media
				// scanner has finished.
				if (mNoSdcardHint != null) {
					mNoSdcardHint.setText(R.string.update_sdcard);
				}
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

				// Once initTabs has run, the flag is 1 and only the content is restored; otherwise
				// initTabs also selects the category tab.
				if (mTabsInitialized == 1) {
					setContentView(mTabView);
				} else {
					initTabs();
					if (tabHost != null)
						tabHost.setCurrentTabByTag(getString(R.string.category_browse));
				}
			}else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
					|| action.equals(Intent.ACTION_MEDIA_REMOVED)
					|| action.equals(Intent.ACTION_MEDIA_SHARED)) {

			} else if (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
			}
		}
	};

	/**
	 * The label matches the string used as the tab's tag, so tags and visible names stay in step.
	 */
	private View createTabView(String tabString) {
		View view = LayoutInflater.from(this).inflate(R.layout.tab_indicator, null);
		TextView tvTab = (TextView) view.findViewById(R.id.tv_tab);
		tvTab.setText(tabString);
		return view;
	}

	private void initSdcardFilter() {
		mSdcardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mSdcardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mSdcardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mSdcardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		mSdcardFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		mSdcardFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		mSdcardFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Media broadcasts carry a file URI for the volume, and a filter without a data scheme
		// would not match intents that have data.
		mSdcardFilter.addDataScheme("file");
	}

	/**
	 * Shows the tab screen only; the tabs themselves are built once in onCreate.
	 */
	private void initTabs() {
		mTabsInitialized = 1;
		setContentView(mTabView);
	}

	/**
	 * Both screens are inflated once, so switching is just setContentView; mNoSdcardHint must
	 * exist before showNoSdCardView or the receiver runs.
	 */
	private void initView() {

		mInflater = LayoutInflater.from(this);

		// initialize variables
		mNoSdcardView = mInflater.inflate(R.layout.nosdcard, null);
		mNoSdcardHint = (TextView) mNoSdcardView.findViewById(R.id.textView1);

		mTabView = mInflater.inflate(R.layout.main, null);

		// Must precede findViewById for the tab host in onCreate, since the lookup searches the
		// current content view.
		setContentView(mTabView);
	}

	private void registerSdcardReceiver() {
		registerReceiver(mMediaReceiver, mSdcardFilter);
	}

	private void resetFastScrollerSize() {
		mDisplay = getWindowManager().getDefaultDisplay();
		// Only displays wider than 480 pixels change the size: a 720-pixel width gives 108 by 108,
		// while 480 keeps ListViewBase's default.
		if (mDisplay.getWidth() > 480) {
			ListViewBase.setFastScrollerSize(108, 108);
		}
	}

	private void showNoSdCardView() {
		mNoSdcardHint.setText(R.string.no_sdcard);
		setContentView(mNoSdcardView);
	}

	private void unregisterSdcardReceiver() {
		unregisterReceiver(mMediaReceiver);
	}

	public IBinder getAppWindowToken() {
		View view = getWindow().getDecorView();
		return view.getWindowToken();
	}

	@Override
	public void   onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void  onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before initView, so the size is set before any list is built.
		resetFastScrollerSize();
		initView();

		initSdcardFilter();
		ct = this;
		AppSetting.getInstance().init(this);
		DataManager.recordAct(this, 1);

		// The check-in report is sent on every onCreate, independent of the daily check below.
		CheckInNc checkIn = new CheckInNc();
		PostDataCmd cmd = new PostDataCmd(null, checkIn);
		cmd.excute();
		String strDate = "";
		FuncClickCountNc funcCount = new FuncClickCountNc();
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"yyyyMMdd");

		// Eight digits, year then month then day, compared with the last report date stored in
		// AppSetting.
		strDate = dateFormatter.format(new Date());

		// Report click counts at most once per day
		if (FuncClickCountData.bNeedReport && !strDate.equals(AppSetting.getInstance().getReport_data())) {
			cmd = new PostDataCmd(null, funcCount);
			cmd.excute();

		}

		tabHost = (TabHost) findViewById(R.id.tabhost);
		// Tab content is given as activity Intents, which TabHost only accepts after setup with
		// this group's LocalActivityManager.
		tabHost.setup(this.getLocalActivityManager());

		tabHost.addTab(tabHost.newTabSpec(getString(R.string.category_browse)).setIndicator(
				createTabView(getString(R.string.category_browse)))
				.setContent(new Intent(this, FileCategoryFragment.class)));

		tabHost.addTab(tabHost.newTabSpec(getString(R.string.catalog_browse)).setIndicator(
				createTabView(getString(R.string.catalog_browse)))
				.setContent(new Intent(this, SDCardFragment.class)));

		tabHost.addTab(tabHost.newTabSpec(getString(R.string.wireless_transmission)).setIndicator(
				createTabView(getString(R.string.wireless_transmission)))
				.setContent(new Intent(this, WifiActivity.class)));

		// Visit every tab once so each tab activity is created, then return to the first one
		Runnable initTabRunnable = new Runnable() {
			@Override
			public void run() {
				// Ends on the category tab, so after the pass the first tab is visible again.
				tabHost.setCurrentTab(FRAGMENT_SDCARD);
				tabHost.setCurrentTab(FRAGMENT_WIFI);
				tabHost.setCurrentTab(FRAGMENT_CATEGORY);
			}
		};
		// The thread only posts to mHandler, which was created on the main thread, so the pass
		// runs there after onCreate returns.
		new Thread() {
			@Override
			public void run() {
				mHandler.post(initTabRunnable);
			}
		}.start();

	}

	public void setCanScroll(boolean canScroll) {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		return null;
	}

	@Override
	protected void onDestroy() {

		// FileUtil's flag arrays are handled as seven entries, indices 0 to 6.
		for (int i = 0; i < 7; i++) {
			FileUtil.GetDataThreadInterrupt[i] = true;
		}
		// Wait until no data thread is still running
		boolean isStoped = false;
		// The inner loop stops at the first thread still running and the outer loop starts again;
		// only a scan that reaches index 6 with none running ends the wait and resets the scan
		// control, keeping the main thread busy until then.
		do {
			for (int i = 0; i < 7; i++) {
				if (FileUtil.GetDataThreadStart[i]) {
					break;
				}
				if (i == 6) {
					isStoped = true;
					FileUtil.resetAllMediaScannControl(true);
				}
			}

		} while (!isStoped);

		super.onDestroy();
	}

	@Override
	public boolean  onKeyDown(int keyCode, KeyEvent event) {
		// The search key is always consumed; from another tab it switches to the category tab and
		// sets mSeachKeyToSearchView to 1.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (tabHost != null)
				if (!getString(R.string.category_browse).equals(tabHost.getCurrentTabTag())) {
					mSeachKeyToSearchView = 1;
					tabHost.setCurrentTabByTag(getString(R.string.category_browse));
				}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Called from onResume and onNewIntent; removing EXTRA_STREAM from the stored intent keeps a
	 * later onResume from sharing the same files again.
	 */
	private void handleSharedFiles()
	{
		if (tabHost == null)
		{
			return;
		}
		Intent intent = getIntent();
		if (intent == null)
		{
			return;
		}
		ArrayList<String> sharedPaths = new ArrayList<String>();
		String strAction = intent.getAction();
		if (strAction == null)
		{
			return;
		}
		// A single SEND URI goes through GetFilePath, while SEND_MULTIPLE takes each URI's path as
		// it stands, with no content query.
		if (strAction.equalsIgnoreCase("android.intent.action.SEND"))
		{	
			Uri streamUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (null != streamUri)
			{
				intent.removeExtra(Intent.EXTRA_STREAM);
				
				String path = GetFilePath(streamUri);
				if (path != null)
				{
					sharedPaths.add(path);
				}
			}
		} else if (strAction.equalsIgnoreCase("android.intent.action.SEND_MULTIPLE"))
		{
			ArrayList<Uri> streamUris = (ArrayList<Uri>)intent.getSerializableExtra(Intent.EXTRA_STREAM);
			if (null != streamUris)
			{
				intent.removeExtra(Intent.EXTRA_STREAM);
			}
			if (streamUris != null)
			{
				Iterator<Uri> iterator = streamUris.iterator();
				while(iterator.hasNext()){
					Uri uri = iterator.next();
					String uriPath = uri.getPath();
					if (uriPath != null)
					{
						sharedPaths.add(uriPath);
					}
				}
			}
		} 
		
		
		if (sharedPaths.size() > 0)
		{
			// the shared files go to the wireless tab, to be sent to a friend
			WifiActivity.SetShareFiles(sharedPaths);
			// Posted to mHandler, so the tab switch runs on the main thread after the current
			// callback returns.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					tabHost.setCurrentTab(FRAGMENT_WIFI);
				}
			});
		}
		
	}
	/**
	 * If the URI path names an existing file, it is returned as is. Otherwise the DATA column of
	 * the first row from a content query on the URI is used, or null when the query has no row.
	 */
	private String GetFilePath(Uri uri)
	{
		String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        String fileName = uri.getPath();
        File f = new File(fileName);
        if(!f.exists())
        {
	        // managedQuery ties the cursor to this activity's lifecycle.
	        cursor = managedQuery(uri, proj, null, null, null);
	        if (cursor == null)
	        {
	        	return null;
	        }
	        // Throws IllegalArgumentException if the result has no DATA column.
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        if (!cursor.moveToFirst())
	        {
	        	return null;
	        }
	        
	        fileName = cursor.getString(column_index);
        }
        return fileName;
        
	}

	/**
	 * Starts at 0 and is set to 1 only by initTabs; nothing shown resets it.
	 */
	private int mTabsInitialized;
	public void  switchFragment(int index) {

	}

	@Override
	protected void  onResume() {
		super.onResume();

		registerSdcardReceiver();

		String state = Environment.getExternalStorageState();
		// Any state other than MEDIA_MOUNTED, such as a read-only mount, shows the no-SD-card
		// screen.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			showNoSdCardView();
		} else {
			initTabs();
		}
		// Runs after the screen choice, and returns early if tabHost is still null.
		handleSharedFiles();
	}

	@Override
	protected void  onStart() {
		mActivityStart = true;
		
		super.onStart();
	}

	@Override
	protected void  onStop() {
		mActivityStart = false;
		// Leaving the activity clears the record of a passed password check.
		DataManager.resetHasCheckPassword();
		 
		super.onStop();
	}

	/**
	 * Stores the time in milliseconds under lastUpdateTime in the private AppCheckUpdateConfig
	 * preferences; toMillis(false) honours the time's DST field, and commit writes synchronously.
	 */
	public void setUpdateTime(Time updateTime) {
		SharedPreferences share = getSharedPreferences("AppCheckUpdateConfig",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = share.edit();
		edit.putLong("lastUpdateTime", updateTime.toMillis(false));
		edit.commit();
	}

	public void setViewPagerRequestDisallowInterceptTouchEvent(boolean disallow) {

	}

	/**
	 * Set to 1 when the search key switches to the category tab; nothing shown clears it.
	 */
	public static int mSeachKeyToSearchView = 0;

	@Override
	protected void  onPause() {
		// When the category tab demands a password, pausing marks the check as not done, so it is
		// asked again.
		if(FileCategoryFragment.mMustInputPassword){
			PasswordManager.mhasCheckPassword = false;
		}
		// Pairs with registration in onResume; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterSdcardReceiver();
		super.onPause();
	}

	@Override
	protected void  onPrepareDialog(int id, Dialog dialog) {
		
	}

	@Override
	protected void  onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so handleSharedFiles reads the new one rather than the launch
		// intent.
		setIntent(intent);
		handleSharedFiles();
	}
}
