/*
 * Runs the file category screen as one Activity. It swaps between a main category page,
 * per-category content pages, a search page and a safe box lock view, all placed in one root
 * layout that is inflated once. Each navigation method hides what is showing and shows the target,
 * and most build the target from its ViewStub the first time it is needed. mCurCategoryPage holds
 * the open content page and goes back to null when the main page returns. The key handler,
 * lifecycle callbacks and activity results drive these moves, and static fields expose this
 * instance, screen metrics and password flags to other classes.
 */
package com.tencent.FileManager.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.FileManager.CategoryPage;
import com.tencent.FileManager.DataManager;
import com.tencent.FileManager.DialogManager;
import com.tencent.FileManager.FeedbackNc;
import com.tencent.FileManager.FileManager;
import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.MainPage;
import com.tencent.FileManager.MessageList;
import com.tencent.FileManager.PasswordManager;
import com.tencent.FileManager.PostDataCmd;
import com.tencent.FileManager.SafeBoxView;
import com.tencent.FileManager.SearchView;
import com.tencent.FileManager.UpdateManager;
import com.tencent.FileManager.components.dialogs.CreateSafeBoxDialog;
import com.tencent.FileManager.components.dialogs.DetailDialog;
import com.tencent.FileManager.components.dialogs.PasswordDialog;
import com.tencent.LyFileManager.R;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FileCategoryFragment extends Activity {
	public static Map<String, Object> mMapSelect = null;
	
	private String collectionPath ;
	
	private String recentFilePath ;
	
	private Context mContext;
	
	public static Boolean mScanThreadIsRunning = false;
	
	private LayoutInflater mInflater;
	
	private MainPage mMainPage;
	
	public static int  CURRENT_GIRD_VIEW_HEIGHT = 0;
	
	private static final int LOW_DPI_STATUS_BAR_HEIGHT = 19;

	private static final int MEDIUM_DPI_STATUS_BAR_HEIGHT = 25;

	private static final int HIGH_DPI_STATUS_BAR_HEIGHT = 38;
	
	private CategoryPage mCurCategoryPage;
	public SearchView mSearchView;
	
	/**
	 * Set in onCreate to the latest instance, together with ct; onPause and initSafeBoxView use it
	 * as their context.
	 */
	public static Activity act;
	
	private DialogManager mDialogManager;

	/**
	 * A category type number is used directly as the index into this array and mCategoryPages, so
	 * every type passed to getContentPage must lie in 0 to 8.
	 */
	private int[] stubRes = { R.id.content_apk_stub,
			R.id.content_audio_stub,
			R.id.content_image_stub,
			R.id.content_video_stub,
			R.id.content_doc_stub,
			R.id.content_collection_stub,
			R.id.content_safebox_stub,
			R.id.content_bluetooth_stub,
			R.id.content_import_stub
	};
	
	/**
	 * One cached page per stub; getContentPage fills each entry on first request, and until then
	 * it stays null.
	 */
	private CategoryPage[] mCategoryPages = new CategoryPage[stubRes.length];
	
	boolean mShowCheckBox = false;
	private Menu mCurOptionsMenu = null;
	
	/**
	 * True until the first onPause, so that first pause skips saving the collection and
	 * recent-file lists.
	 */
	private Boolean enterFirst = true;
	
	PasswordDialog mPasswordDialog = null;
	public String mMovingToSafebox;
	
	public SafeBoxView mSafeBoxView;
	/**
	 * Static, so every instance reads and writes the same value; inPutPassWord and onResume set it
	 * to 2 before the password prompt appears.
	 */
	public static int PasswordDialogState;
	public void setPasswordDialogState(int state){
		PasswordDialogState = state;
	}
	/**
	 * onResume sets this back to true every time, so a false value skips the safe box password
	 * check for one resume only. While it is false, onPause also leaves
	 * PasswordManager.mhasCheckPassword as it is.
	 */
	public static boolean mMustInputPassword = true;
	public static Context ct;
	private View mRootLayout = null;
	
	RelativeLayout main_categories_RelativeLayout = null;
	
	private IntentFilter mIntentFilter;
	
	private boolean categoryPageIsShow() {
		if (mCurCategoryPage == null) {
			return false;
		}

		return mCurCategoryPage.isShow();
	}
	
	private boolean mainPageIsShow() {
		if (mMainPage == null) {
			return false;
		}

		return mMainPage.isShow();
	}
	
	
	
	private CategoryPage getContentPage(int type) {
		if (mCategoryPages[type] == null) {
			View view;

			ViewStub stub = (ViewStub) mRootLayout
					.findViewById(stubRes[type]);
			// A ViewStub leaves the view tree once it is inflated, so this lookup succeeds only
			// once; if the stub is gone and nothing is cached, the method returns null.
			if (stub != null) {
				view = stub.inflate();

				mCategoryPages[type] = CategoryPage.create( this, view,
						type);
			}
		}

		// Assigned even when the page comes from the cache, so CategoryPage.mType always holds the
		// type requested last, including when null is returned.
		CategoryPage.mType = type;

		return mCategoryPages[type];
	}
	
	
	public String getSDCardCurrentPath(){
		return null;
	}
	

	private SearchView getSearchContentPage() {
		if (mSearchView == null) {
			ViewStub stub = (ViewStub) mRootLayout
					.findViewById(R.id.searchPage_stub);
			if (stub != null) {
				View view = null;
				view = stub.inflate();
				mSearchView = SearchView.create(this, view, 0);
			}
		}
		
		return mSearchView;
	}

	private boolean hasTask = false;

	Timer tExit = new Timer();

	TimerTask task;

	public static void goSDCard() {
		// Does nothing unless both FileManager statics are set; otherwise it selects the tab whose
		// tag is the catalog_browse string.
		if (FileManager.tabHost != null && FileManager.ct != null) {
			FileManager.tabHost.setCurrentTabByTag(FileManager.ct
					.getString(R.string.catalog_browse));
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Dialogs are created by the visible content page; with no content page showing, no dialog
		// is returned.
		if (categoryPageIsShow()) {
			return mCurCategoryPage.onCreateDialog(id);
		}

		return null;
	}

	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		
		if(categoryPageIsShow()){
			mCurCategoryPage.onPrepareDialog(id, dialog);
		}
		
	}
	
	public MainPage getMainPage() {
		if (mMainPage == null) {
			// Builds the main page from its stub on first call; returns null if the stub is
			// already gone and no page was kept.
			ViewStub stub = (ViewStub) mRootLayout
					.findViewById(R.id.main_categories);
			if (stub == null) {
				return null;
			}
			View view = null;
			view = stub.inflate();
			if (view != null) {
				mMainPage = MainPage.create(FileCategoryFragment.this, view);
			}
		}
		return mMainPage;
	}

	public AlertDialog.Builder getRenameDialogBuilder() {
		return mDialogManager.getRenameDialogBuilder();
	}

	public AlertDialog.Builder getDeleteDialogBuilder() {
		return mDialogManager.getDeleteDialogBuilder();
	}

	public AlertDialog.Builder getClearHistoryDialogBuilder() {
		return mDialogManager.getClearHistoryDialogBuilder();
	}

	public DetailDialog.DetailDialogBuilder getDetailDialogBuilder() {
		return mDialogManager.getDetailBuilder();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("com.android.my.action.nofityDataChange");

		mContext = this;
		ct = this;
		act = this;
		// Both list files sit in the app's private files directory, and FileUtil receives their
		// paths before any load or save.
		collectionPath = mContext.getFilesDir().getAbsolutePath()+"/collection.rs";
		recentFilePath = mContext.getFilesDir().getAbsolutePath()+"/recentfile.rs";
		FileUtil.setCollectionPath(collectionPath);
		FileUtil.setRecentFilePath(recentFilePath);
		
		// The splash activity is started on top of this one while setup continues below it.
		Intent intent = new Intent(FileCategoryFragment.this,SplashViewActivity.class);
		ct.startActivity(intent);
		
		UpdateManager.sharedUpdateManager().init(mContext);
		
		// The password check flag begins false, so the safe box counts as locked until
		// gotoSafeBoxContentPage sets it.
		DataManager.getInstance().startPwdManager(this);
		DataManager.getInstance().getPwdManager().setCheckPwd(false);
		
		mDialogManager = new DialogManager(mContext);

		// Messages are fetched only on a fresh start, not when the activity is recreated from
		// saved state.
		if (savedInstanceState == null) {
			MessageList.GetMessage();
		}
		
		DM=new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(DM);
		// Densities other than low, medium and high keep this medium default of 25 px.
		int statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
		switch (DM.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			statusBarHeight = LOW_DPI_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			statusBarHeight = MEDIUM_DPI_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			statusBarHeight = HIGH_DPI_STATUS_BAR_HEIGHT;
			break;
		}
		
		// The cast applies before doubling. For example, a high-density screen 800 px tall with
		// density 1.5 gives 800 - 38 - 67*2 - 112 = 516.
		CURRENT_GIRD_VIEW_HEIGHT = DM.heightPixels
				                   - statusBarHeight
				                   - (int)(45.f*DM.density)*2
				                   - (int)(75.f*DM.density);
		DataManager.addrecord(this, 0);
		initView(savedInstanceState);
		
	}
	
	public static DisplayMetrics DM;
	

	public View initView(Bundle savedInstanceState) {
		this.mInflater = LayoutInflater.from(this);
		
		// The root layout is built only once; later calls reuse it and only pick which page to
		// show.
		if(mRootLayout == null){
			mRootLayout = mInflater.inflate(R.layout.category_browse, null);
			main_categories_RelativeLayout = (RelativeLayout)mRootLayout.findViewById(R.id.main_categories_RelativeLayout);
		}
		
		// Restores the open content page first, then the search page, and falls back to the main
		// page.
		if (mCurCategoryPage != null) {
			mCurCategoryPage.show();
		}else if(mSearchView != null){
				mSearchView.show();
		} else {
			
			toMainPage();
		}

		this.setContentView(mRootLayout);
		return mRootLayout;
	}

	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch tests resultCode, not requestCode; other result codes leave mMovingToSafebox
		// unchanged.
		switch (resultCode) {
		case Activity.RESULT_CANCELED:
			mMovingToSafebox = null;
			break;

		case Activity.RESULT_OK:
			if (mMovingToSafebox != null) {
				// A pending path means a move into the safe box was waiting on this result, so the
				// move runs as a background task against the current page.
				new DataManager.MoveToSafeBox(mCurCategoryPage,mMovingToSafebox,this)
				.execute(null, null, null);
				mMovingToSafebox = null;
			} else if(requestCode != 3){
				toContentPage(DataManager.CategoryType.TYPE_SAFEBOX);
			}
			mMovingToSafebox = null;
			break;

		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Leaving the tab locks the box, as leaving the app does (FileManager.onPause).
		if(mMustInputPassword){
			PasswordManager.mhasCheckPassword = false;
		}
		if(mCurCategoryPage != null) {
	    	mCurCategoryPage.hideToolbar1();
	    	mCurCategoryPage.hideToolbar2();
	    	mCurCategoryPage.unSelectAll();
	    }
		// Every pause after the first writes the collection and recent-file lists through
		// FileUtil.
		if(!enterFirst){
			FileUtil.saveCollection();
			FileUtil.saveRecentFile();
		}else{
			enterFirst = false;
		}
		
		// While search is visible, its text is cleared and the soft keyboard is hidden so neither
		// carries over.
		if(mSearchView!=null 
				&& mSearchView.isShow()){
					mSearchView.SetEditTextClear();

					mSearchView.imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
					
					if (mSearchView.imm.isActive()){
						mSearchView.imm.hideSoftInputFromWindow(mSearchView.mSearchView.getWindowToken(), 0);
					}
			}
	}
	
	

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The exit timer's thread would otherwise outlive this activity.
		tExit.cancel();
		super.onDestroy();
	}
	
	private void gotoSafeBoxContentPage(){
		// Needs mSafeBoxView to exist. It marks the password as checked, reloads the safe box list
		// and raises the safe box view within the main layout.
		mSafeBoxView.OpenRun();
		DataManager.getInstance().getPwdManager().setCheckPwd(true);
		mCurCategoryPage = getContentPage(DataManager.CategoryType.TYPE_SAFEBOX);
		mCurCategoryPage.reInitList();
		mCurCategoryPage.show();
		main_categories_RelativeLayout.bringChildToFront(mSafeBoxView.GetView());
	}
	
	public void toContentPage(int type) {
		// Calling getMainPage here may inflate the main page only to hide it at once.
		if (getMainPage() != null) {
			getMainPage().hide();
		}
		if (mSearchView != null) {
			mSearchView.hide();
		}
		
		mCurCategoryPage = getContentPage(type);
		mCurCategoryPage.show();
	
	}
	
	public void setCanScroll(boolean canScoll){
	}
	
	public void setViewPagerRequestDisallowInterceptTouchEvent(boolean requestDisallowInterceptTouchEvent){
		
	}

	public void toMainPage() {
		// Dropping mCurCategoryPage here makes onResume and the key handler treat the main page as
		// current.
		if (mCurCategoryPage != null) {
			mCurCategoryPage.hide();
			mCurCategoryPage = null;
		}
		if (mSearchView != null) {

			mSearchView.hide();

		}
		if(mSafeBoxView!=null){
			mSafeBoxView.hide();
		}
		// When the password had been checked, this relocks the safe box when leaving, so the next
		// visit asks again.
		if(DataManager.getInstance().getPwdManager().hasCheckPwd()){
			DestroySafeBoxContentPage();
		}
		if (getMainPage() != null) {
			getMainPage().show();
		}
	}

	
	public void toSearchContentPage() {
		if (getMainPage() != null) {
			getMainPage().hide();
		}
		
		getSearchContentPage();
		
		if(mSearchView != null){
			if (!mSearchView.mSearchView.hasFocus()) {
				mSearchView.mSearchView.setFocusable(true);
				mSearchView.mSearchView.requestFocus();
				mSearchView.mSearchView.setFocusableInTouchMode(true);
				}
			mSearchView.show();
		}
	}
	
	public void gotosafebox(){
		
		if(this.getMainPage()!=null){
			this.getMainPage().hide();
		}
		if(mSearchView!=null){
			mSearchView.hide();
		}
		// The safe box view is built on first use, so gotosafebox works before initSafeBoxView has
		// been called.
		if(mSafeBoxView==null){
			initSafeBoxView();
		}
		if(mCurCategoryPage!=null){
			mCurCategoryPage.hide();
		}
		mSafeBoxView.show();
	}
	
	public void initSafeBoxView(){
		
		// Inflates the safe box stub and connects its four callbacks to the password prompt, box
		// creation, hiding the view and returning to the main page.
		if(mSafeBoxView == null)
		  {
			View view;
			ViewStub stub = (ViewStub) mRootLayout
	                .findViewById(R.id.safebox_view_stub);
			view = stub.inflate();
			mSafeBoxView = new SafeBoxView(act,view,DataManager.CategoryType.TYPE_SAFEBOX);
			
			mSafeBoxView.SetOnInputPass(new SafeBoxView.OnListen(){
				@Override
				public void Listen() {
					inPutPassWord();
				}
				
			});
			
			mSafeBoxView.SetOnNewSafeBox(new SafeBoxView.OnListen(){
				@Override
				public void Listen() {
					onNewSafeBox();
				}
				
			});
			
			mSafeBoxView.SetOnOpenRunCB(new SafeBoxView.OnListen(){
				@Override
				public void Listen() {
					openRunCB();
				}
				
			});
			
			mSafeBoxView.SetOnClickToMain(new SafeBoxView.OnListen(){
				@Override
				public void Listen() {
					toMainPage();
				}
				
			});		
		  }
	}
	
	private void inPutPassWord(){
		setPasswordDialogState(2);
		popPasswordDialog();
	}
	
	private void onNewSafeBox(){
		popCreateSafeBoxDialog();
	}

	private void openRunCB(){
		mSafeBoxView.hide();
	}
	
	private void popCreateSafeBoxDialog(){
		// After the dialog's own import step, the subclass also opens the safe box content page.
		CreateSafeBoxDialog dialog = new CreateSafeBoxDialog(this,this){
			@Override
			public void GotoImportPage(){
				super.GotoImportPage();
				gotoSafeBoxContentPage();
			}
		};
		dialog.show();
	}
	
	private void popPasswordDialog(){
		// The password dialog is built once and reused; on later calls initview resets it before
		// it is shown again.
		if(mPasswordDialog == null){
			mPasswordDialog = new PasswordDialog(this,this){
				@Override
				public void GotoImportPage(){
					super.GotoImportPage();
					
					gotoSafeBoxContentPage();
				}
			};
		}else{
			mPasswordDialog.initview();
		}
		
		mPasswordDialog.show();
	}
	
	public int getPasswordDialogState(){
		return PasswordDialogState ;
		
	}
	
	
	private void DestroySafeBoxContentPage(){
		// Clears the page reference as well as the check flag, so the box must be unlocked again.
		mCurCategoryPage = null;
		DataManager.getInstance().getPwdManager().setCheckPwd(false);
	}
		
	
	@Override
	public void closeOptionsMenu() {
		super.closeOptionsMenu();
		mCurOptionsMenu = null;
	}
	
	private boolean isExit = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Search and back count as handled (true); any other key returns false so the framework
		// handles it.
		boolean bHandled = true;
		
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Search closes an open content page, clearing its toolbars and selection, before
			// switching to search.
			if(mCurCategoryPage != null && mCurCategoryPage.isShow()){
				mCurCategoryPage.hideToolbar1();
				mCurCategoryPage.hideToolbar2();
				mCurCategoryPage.unSelectAll();
				mCurCategoryPage.hide();
				mCurCategoryPage = null;
			}
			toSearchContentPage();
		} else if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(mCurCategoryPage != null && mCurCategoryPage.isShow()) {
				if (mSafeBoxView != null && !mSafeBoxView.Ishide())
					mSafeBoxView.hide();
				
				// The page consumes the press first, for example to leave a subfolder; only when
				// it declines does the page close.
				if(mCurCategoryPage.handleBackPressed()){
					return true;
				}
				
				// When the safe box contents changed, its file list is reloaded and the page told
				// to refresh before closing.
				if(mCurCategoryPage.mSafeboxChanged){
					
					DataManager.getInstance().getSafeBoxFile(null);
					mCurCategoryPage.notifyCategoryDataChange();
					mCurCategoryPage.mSafeboxChanged = false;
				}
				
				mCurCategoryPage.hide();
				mCurCategoryPage = null;
				if(getMainPage() != null){
					
					getMainPage().show();
				}
				
				// Closing any content page, safe box or not, relocks the safe box.
				DestroySafeBoxContentPage();
			}else if(mSearchView != null && mSearchView.isShow()){
				mSearchView.hide();
				mSearchView.SetEditTextClear();
				if(getMainPage() != null){
				getMainPage().show();
				}				
			}else if(mSafeBoxView != null && !mSafeBoxView.Ishide()){
				mSafeBoxView.hide();
				DestroySafeBoxContentPage();
				if(getMainPage() != null){
					
					getMainPage().show();
				}
			}else if (mainPageIsShow()) {
				// A second back press within two seconds exits the app
				if (!isExit) {
					isExit = true;
					Toast.makeText(FileCategoryFragment.this, R.string.SureExit,
							Toast.LENGTH_SHORT).show();
					// Any earlier reset task is cancelled so only one is ever pending on tExit.
					if (!hasTask) {
						if(task!=null){
							task.cancel();
						}
						task = new TimerTask() {
							@Override
							public void run() {
								isExit = false;
								hasTask = false;
							}
						};
						
						// After 2000 ms the task clears isExit, so a second press after that
						// counts as a first press again.
						tExit.schedule(task, 2000);
					}
				} else {
					try{
						// The second press stops the Wifi part, saves the day's data, finishes and
						// ends the process; an exception is only printed.
						WifiActivity.WSDestroy();

						DataManager.saveTodayData(this);
						finish();
						System.exit(0);
					}catch(Exception e){
						e.printStackTrace();
						
					}
				
				}
			}

		} else {
			bHandled = false;
		}
		
		return bHandled;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A value of 1 forces the search page on resume, and the flag is then set back to 0 so
		// this happens once.
		if(FileManager.mSeachKeyToSearchView == 1){
			if(mSearchView!=null){
				mSearchView.SetEditTextClear();
			}
			if(mCurCategoryPage != null && mCurCategoryPage.isShow()){
				mCurCategoryPage.hide();
				mCurCategoryPage = null;
			}
			toSearchContentPage();
			FileManager.mSeachKeyToSearchView = 0;
			
		}else{

			// A safe box page reopened without a checked password opens the password check and
			// puts the lock view in front.
			if (mCurCategoryPage!=null
					&& !(DataManager.getInstance().getPwdManager().hasCheckPwd())&& mCurCategoryPage.checkCurPageTye(DataManager.CategoryType.TYPE_SAFEBOX)
					&& mMustInputPassword) {
				DataManager.getInstance().getPwdManager().startCheckPasswordDialog(this);
				setPasswordDialogState(2);
				gotosafebox();
			}
			
			if(!mMustInputPassword){
				mMustInputPassword = true;
			}
		
			// With no content page, the main page returns unless the safe box lock view is
			// showing.
			if (mCurCategoryPage == null) {
				if(mSafeBoxView != null && !mSafeBoxView.Ishide()){
				}else{
					toMainPage();
				}
			} else if (mSafeBoxView == null || mSafeBoxView.Ishide()) {
				// Page 7 stays hidden under a lock page brought back above, until the PIN opens it.
				// A type 0 page refreshes the main page's counts and its own data on every resume.
				if (mCurCategoryPage.checkCurPageTye(DataManager.CategoryType.TYPE_COLLECTION)) {
					if (getMainPage() != null) {
						getMainPage().getCategoryData(false, 0);
					}
					mCurCategoryPage.notifyCategoryDataChange();
				}
				mCurCategoryPage.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.category_menu, menu);
        mCurOptionsMenu = menu;

        return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Returning false hides the options menu while search or the safe box lock view is in
		// front.
		if(mSearchView!=null 
				   && mSearchView.isShow()){
					return false;
		}else if(mSafeBoxView!=null && !mSafeBoxView.Ishide()){
			return false;
		}
		
		if(categoryPageIsShow()){
			mCurCategoryPage.onPrepareOptionsMenu(menu);
		}else if(mainPageIsShow()){
			mMainPage.onPrepareOptionsMenu(menu);
		}	

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu items go to the visible content page first, then to the main page; otherwise the
		// item is not handled.
		if(categoryPageIsShow()){
			return mCurCategoryPage.onOptionsItemSelected(item);
		}else if(mainPageIsShow()){
			return mMainPage.onOptionsItemSelected(item);
		}
		
		return false;
	}

	public Menu getCurOptionsMenu() {
		return mCurOptionsMenu;
	}
	
	public AlertDialog getFeedBackDialog() {
		final LayoutInflater factory = LayoutInflater.from(this);
		final View v = factory.inflate(R.layout.feedback_content, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.feedback_title);
		builder.setView(v);
		final EditText contact_method_EditText = (EditText) v.findViewById(R.id.feedback_contact_method);
		final EditText feedback_comment_EditText = (EditText) v.findViewById(R.id.feedback_comment);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.feedback_dialog_ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Comment and contact text are read only when OK is pressed, then posted
						// as one feedback command.
						FeedbackNc nc = new FeedbackNc(feedback_comment_EditText.getText().toString(), contact_method_EditText.getText().toString());
						new PostDataCmd(null,nc).excute();
					}
				});

		AlertDialog feedBackDialog = builder.create();
		// When the dialog opens, the soft keyboard is requested for the contact field.
		feedBackDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				if (dialog instanceof AlertDialog) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(contact_method_EditText, 0);
				}
			}
		});
		
		return feedBackDialog;
	}
	
	public void upDateMainPageNumbers(int number) {
		
		// May inflate the main page just to pass the new number to it.
		if(getMainPage()!=null){
		getMainPage().refreshNumber(number);
		}
	}
	
}
