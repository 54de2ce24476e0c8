/*
 * Runs one category list screen of the file manager. It binds a multi-choice ListView to the
 * DataManager category slot chosen by mType and records checked rows as positions in
 * mSelectedList. Those positions index straight into that category's mFileInfo list. Checking rows
 * opens one of two bottom toolbars whose buttons copy, cut, share, collect, rename, delete or move
 * the selected files. Slow work (deleting, renaming, reloading, moving into the safe box) runs on
 * worker threads that report back through mHandler, which closes progress dialogs and refreshes
 * the adapter. The safe-box type adds folder navigation through the mSpnnerData breadcrumb and the
 * path bar, plus an import view shown only at the safe-box root.
 */
package com.tencent.FileManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.FileManager.DataManager.CategoryType;
import com.tencent.FileManager.FileUtil.FileOperationType;
import com.tencent.FileManager.adapters.CategoryItemAdapter;
import com.tencent.FileManager.components.ListViewBase;
import com.tencent.FileManager.components.ScrollViewPathNavigation;
import com.tencent.FileManager.components.dialogs.BackKeyProgressDialog;
import com.tencent.FileManager.components.dialogs.DetailDialog;
import com.tencent.FileManager.components.dialogs.MoveToSafeBoxDialog;
import com.tencent.FileManager.components.dialogs.SafeBoxMoveOutDialog;
import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.FileManager.fragments.SDCardBase;
import com.tencent.FileManager.types.CategoryInfo;
import com.tencent.FileManager.utils.ApkUtil;
import com.tencent.FileManager.utils.CapacityUtil;
import com.tencent.FileManager.utils.FileCache;
import com.tencent.FileManager.utils.MediaScannerUtil;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the scroll listener so item details load only once scrolling stops, and the path bar
 * observer so breadcrumb taps navigate. Instances are built only through create.
 */
public class CategoryPage implements
		AbsListView.OnScrollListener,
		ScrollViewPathNavigation.ScrollViewPathNavigationBarObserver {

	/**
	 * Shared by every page. It is read and written only through isDeleteCancel and
	 * setDeleteCancel, and DeleteRunnable polls it between files.
	 */
	private static boolean mDeleteCancel = false;
	private ListViewBase mListView;
	private CategoryItemAdapter mAdapter;
	/**
	 * Static, so each newly built page replaces the type seen by every instance and by
	 * checkCurPageTye. It indexes DataManager.mArrayCategory and the CategoryItemIds text arrays.
	 */
	public static int mType;
	private FileCategoryFragment mFragment;
	private Activity mActivity;
	private View mRoot;
	private ProgressDialog mProgressDialog;
	private ContentResolver mResolver;
	private ListView mFolderPathListView;
	private Resources mRes;
	/**
	 * Positions of checked rows. Each one indexes getCategoryInfo(mType).mFileInfo, so it becomes
	 * meaningless once that list changes.
	 */
	private List<Integer> mSelectedList;
	/**
	 * Snapshot of mSelectedList, taken before the delete or rename dialog opens. The selection
	 * itself is cleared right after the dialog shows, and the worker reads only this copy.
	 */
	private List<Integer> mTempSelectedList;
	/**
	 * Backing list for ListItemAdapter.
	 */
	private List<String> mListForPathSelectShow = new ArrayList<String>();
	private ImageButton mActionModeButton;
	private TextView textView;
	/**
	 * When set, returning to the category root through the path bar reloads the safe-box listing
	 * first and then clears the flag.
	 */
	public boolean mSafeboxChanged = false;
	/**
	 * Inverted meaning: true while not every row is checked, so the select-all icon shows; false
	 * when all rows are checked, so the unselect icon shows.
	 */
	private boolean isSelectAll;

	private AlertDialog.Builder mRenameBuilder;
	private AlertDialog.Builder mDeleteBuilder;
	private AlertDialog.Builder mClearHisBuilder;
	private DetailDialog.DetailDialogBuilder mDetailBuilder;
	private AlertDialog mClearHisDialog;
	/**
	 * Breadcrumb text for the path bar. It starts as "main page/category name" and gains "/folder"
	 * for each safe-box folder entered.
	 */
	private String mSpnnerData = null;
	private ScrollViewPathNavigation mPathNavigationBar = null;
	/**
	 * Set by selectAll so that the next checkbox callback into ListCheckBoxHasChanged is ignored.
	 */
	private boolean mbStateSelectAll = false;
	
	private ProgressDialog mRefreshDialog;
	private BackKeyProgressDialog mDeleteProgressDialog;
	
	private View mCustomView;

	/**
	 * Registered with DataManager in the constructor, so any DataManager change posts an adapter
	 * refresh.
	 */
	private DataManager.ClaseDataManagerChang mDataManagerChang;

	protected LinearLayout mToolbar;
	protected LinearLayout mToolbar2;
	/**
	 * Slides the toolbar in horizontally from one parent width to the left (-1.0) to its resting
	 * place (0.0).
	 */
	private Animation myToolBar_Trans_Anim = null;
	private boolean mShowCheckBox = false;

	protected ImageView mCopy;
	protected ImageView mCut;
	protected ImageView mCollection;
	protected ImageView mRename;
	protected ImageView mDetail;
	protected ImageView mMore;
	protected ImageView mShare;
	protected ImageView mSelect_all;
	protected ImageView mSelect_all2;
	protected ImageView mUnSelect_all2;
	protected ImageView mUnSelect_all;
	protected ImageView mDelete;
	protected ImageView mDelete2;
	protected ImageView mCancel_collection;
	protected ImageView mCancel_collection2;
	protected ImageView mMove_to_safe;
	protected ImageView mRemove_from_safebox;
	protected ImageView mRemove_from_safebox2;
	
	private AlertDialog mRenameDialog;
	private AlertDialog mDeleteDialog;
	private SafeBoxImportFileView mImportFileView = null;

	/**
	 * Queues one action and path pair in MessageList. The copy and cut buttons call it once per
	 * selected file before switching to the SD card page.
	 */
	private void AddCopyIntent(String strAction, String filePath) {
		Intent intent = new Intent();
		intent.putExtra(MessageList.ACTION_NAME, strAction);
		intent.putExtra(MessageList.PARAM_FILE_PATH, filePath);

		MessageList.AddCopyMessage(intent);
	}

	/**
	 * Message codes that worker threads send to mHandler.
	 */
	public class MessageType {
		public static final int TYPE_GETFILECOMPLETE = 1;
		public static final int TYPE_UPDATEPROGRESS = 2;
		public static final int TYPE_FILENAMEEXIST = 3;
		public static final int TYPE_FILENOTCHANGE = 4;
		public static final int TYPE_ERROR_HINT_RES = 5;
		public static final int TYPE_RENAME_UNKNOWN_FAILED = 6;
	};

	/**
	 * Built without a Looper argument, so it runs on the thread that constructs the page. Worker
	 * threads use it for every dialog and adapter update.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// Closes whichever of the refresh or delete progress dialogs is open, redraws the
			// list, then loads item info for the visible rows as if scrolling had just stopped.
			case MessageType.TYPE_GETFILECOMPLETE:
				if(getRefreshDialog().isShowing()) {
					getRefreshDialog().dismiss();
				}
				if(getDeleteProgressDialog().isShowing()) {
					getDeleteProgressDialog().dismiss();
				}
				mAdapter.notifyDataSetChanged();
				getIconInIdleState();

				break;
			// Adds one step per deleted file but never past the maximum. For example, with max 3
			// and progress 3, a late message is ignored.
			case MessageType.TYPE_UPDATEPROGRESS:
				BackKeyProgressDialog progressDialog = getDeleteProgressDialog();
				if (progressDialog.isShowing()) {
					int max = progressDialog.getMax();
					int progress = progressDialog.getProgress();
					if (max > 0 && 
							progress < max) {
						getDeleteProgressDialog().incrementProgressBy(1);
					}
				}
				break;
			// The rename target already exists: closes the dialog, shows a long toast and drops
			// the selection.
			case MessageType.TYPE_FILENAMEEXIST:
				if(getRefreshDialog().isShowing()) {
					getRefreshDialog().dismiss();
				}
				showLongToast(mFragment, R.string.file_name_exist);
				mSelectedList.clear();
				break;
			case MessageType.TYPE_FILENOTCHANGE:
				if(getRefreshDialog().isShowing()) {
					getRefreshDialog().dismiss();
				}
				mSelectedList.clear();
				break;
			// msg.obj carries the string resource id picked by RenameRunnable's validation.
			case MessageType.TYPE_ERROR_HINT_RES: {
				if(getRefreshDialog().isShowing()) {
					getRefreshDialog().dismiss();
				}
				mSelectedList.clear();
				Integer param = (Integer)msg.obj;
				showShortToast(mActivity, param);
				break;
			}
			// FileUtil.renameFile returned false.
			case MessageType.TYPE_RENAME_UNKNOWN_FAILED: {
				if(getRefreshDialog().isShowing()) {
					getRefreshDialog().dismiss();
				}
				
				showShortToast(mActivity, R.string.rename_unknown_fail);
				break;
			}
			}
			
		}
		
	};

	/**
	 * Receives the checked state of the row at position id. Ordinary categories use toolbar_1;
	 * collection and safe-box pages use toolbar_2. The first callback after selectAll is
	 * swallowed, because selectAll has already filled the list.
	 */
	public void ListCheckBoxHasChanged(boolean ischeck, int id) {
		if (mbStateSelectAll) {
			mbStateSelectAll = false; // 前一步是全选操作
		} else {
			// Runs before the id is added. The selection is still empty here, so showToolbar plays
			// its slide-in animation.
			if (ischeck && mSelectedList.size() == 0 && mType != CategoryType.TYPE_COLLECTION && mType != CategoryType.TYPE_SAFEBOX) {
				showToolbar();
			} // 勾选第一项时显示工具栏

			if (ischeck) {
				// Guards against duplicate positions when the same row reports checked twice.
				if (!mSelectedList.contains(id)) {
					mSelectedList.add(id);// 多选list
					mListView.setItemChecked(id, true);
					if (mType != CategoryType.TYPE_COLLECTION && mType != CategoryType.TYPE_SAFEBOX) {
						showToolbar();
					} else {
						showToolbar2();
					}
				}// 选中多条ToolBar
			} else {
				if (mSelectedList.contains(id)) {
					// Boxes the id so List.remove removes by value. Calling remove(int) would
					// remove the entry at index id instead.
					mSelectedList.remove(new Integer(id));
					mListView.setItemChecked(id, false);
					if (mType != CategoryType.TYPE_COLLECTION && mType != CategoryType.TYPE_SAFEBOX) {
						showToolbar();
					} else {
						showToolbar2();
					}
				}// 取消选择
				// Unchecking the last row hides the toolbar that matches the page type.
				if (mSelectedList.size() == 0) {
					if (mType != CategoryType.TYPE_COLLECTION && mType != CategoryType.TYPE_SAFEBOX) {
						hideToolbar1();
					} else {
						hideToolbar2();
					}
				}
			}

		}
	}

	/**
	 * Moves one file into the safe box. SafeBoxHandle.moveToSafebox supplies the destination path,
	 * and FileUtil.pasteFile copies the file there. Once the copy succeeds, the new file is
	 * scanned, and only then is the old media record deleted, the safe-box listing reloaded and
	 * the list refreshed. Finally it wakes any thread waiting on mLock.
	 */
	class MoveToSafeBoxRunnable implements Runnable {
		private StringBuilder mSelectedItemPath = null;
		private Context mContext = null;
		private Object mLock = new Object();
		public MoveToSafeBoxRunnable(CategoryPage page, String selectedItemPath, Context context) {
			// Copies the source path into this runnable's own builder.
			mSelectedItemPath = new StringBuilder();
			mSelectedItemPath.append(selectedItemPath);
			mContext = context;
		}

		@Override
		public void run() {
			final List<String> oldFiles = new ArrayList<String>();
			oldFiles.add(mSelectedItemPath.toString());
			
			// Only one path goes in, so only the first returned destination is used.
			List<String> newFiles = SafeBoxHandle.getInstance().moveToSafebox(oldFiles);
			FileUtil.pasteFile(newFiles.get(0), mSelectedItemPath.toString(), true, 5, new SDCardBase.PasteListener() {

				@Override
				public boolean isCancelled() {
					// The paste cannot be cancelled from this listener. The other progress
					// callbacks are empty.
					return false;
				}

				@Override
				public void onCancelled() {
				}

				@Override
				public void onMemoryExceed(String path) {
				}

				@Override
				public void onPasteProgressUpdate(long size) {
					
				}

				// 新文件扫描完成后，删除旧文件的媒体库记录并刷新保险箱列表
				@Override
				public void onSingleFilePasteSuccess(String oldpath, String newpath, int type) {
					// Scanning starts on a separate thread, so the paste callback returns at once.
					new Thread(
							new Runnable() {
								@Override
								public void run() {
									// The scan callback runs only after the scanner has indexed
									// the new path, so the old and new records briefly both exist.
									MediaScannerConnection.OnScanCompletedListener listener = new MediaScannerConnection.OnScanCompletedListener() {

										@Override
										public void onScanCompleted(
												String filePath, Uri uri) {
											Uri deleteMediaUri = FileUtil.parseMedia(oldpath);
											mContext.getContentResolver().delete(deleteMediaUri,
													MediaStore.MediaColumns.DATA + " = ?",
													new String[] { oldpath });
											// Passes null, as reInitList does when returning to
											// the safe-box root.
											DataManager.getInstance().getSafeBoxFile(null);
											
											notifyCategoryDataChange();
											if (moveToSafeProgressDialog != null)
												moveToSafeProgressDialog.dismiss();
											// Wakes any thread blocked on mLock, once the list is
											// refreshed and the progress dialog is closed.
											synchronized(mLock) {
												mLock.notifyAll();
											}
										}

									};

									MediaScannerConnection.scanFile(mContext,
											new String[] { newpath }, null,
											listener);
								}
							}).start();
					
				}
				
			});
		}
	}
	
	/**
	 * Opens a safe-box file tapped outside selection mode. Archive files are queued with
	 * MessageList.AddOpenMessage and shown on the SD card page; other files open through
	 * FileUtil.OpenFile. Missing paths do nothing.
	 */
	private void contextOpenFile(String curPath) {
		File file = new File(curPath);
		if (file.exists()) {
			String filepath = file.getAbsolutePath();
			if (!mShowCheckBox) {
			if (FileUtil.isArchiveFile(filepath)) { // 判断是否是联束目录
				File bundleDirectory = new File(filepath);
				if (bundleDirectory.exists()) {
					if (!bundleDirectory.isDirectory() && (!FileUtil.isArchiveFile(filepath)))  {
						FileUtil.OpenFile(mFragment, filepath);
					    return;
						}
					MessageList.AddOpenMessage(filepath);
					FileCategoryFragment.goSDCard();
					return;
				}
			} else {
				FileUtil.OpenFile(mFragment, filepath);
			}
		}
		}
	}
	
	/**
	 * Empties the recent list for the current type and clears the FileCache bucket keyed by
	 * TYPE_USB_IMPORT. It then saves the now-empty list and posts a redraw.
	 */
	private void clearRecentFileList() {
		//清空该CategoryInfo显示的数据
		getCategoryInfo(mType).mFileInfo.clear();
		getCategoryInfo(mType).mTotalLength = 0;
		//清除最近文件对应的Cache
		FileCache.getInstance().clear(CategoryType.TYPE_USB_IMPORT);
		FileUtil.saveRecentFile();
		notifyDataChange();
	}
	
	/**
	 * Confirm button of the clear-history dialog.
	 */
	private class ClearButtonListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			clearRecentFileList();
			dialog.dismiss();
		}
	}
	private class Cancle2ButtonListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	}
	/**
	 * Re-sets both buttons on the shared builder at every call, but creates the dialog only on the
	 * first call and reuses it after that.
	 */
	private AlertDialog gettClearHistoryDialog() {
		mClearHisBuilder.setPositiveButton(R.string.confirm, new ClearButtonListener());
		mClearHisBuilder.setNegativeButton(R.string.cancel, new Cancle2ButtonListener());
		
		if (mClearHisDialog == null) {
			mClearHisDialog = mClearHisBuilder.create();
		}
		
		return mClearHisDialog;
	}
	/**
	 * When the import view finishes a selection, the chosen paths go to MoveToSafeBoxDialog. A
	 * null or empty list is skipped, and a false result shows a failure toast.
	 */
	private void initSafeBoxImportFileView()
	{
		mImportFileView = new SafeBoxImportFileView(mActivity, mRoot);
		mImportFileView.SetOnCheckFinish(new SafeBoxImportFileView.OnListen() {
			@Override
			public void Listen() {
				ArrayList<String> filelist = mImportFileView
						.GetChechPathList();
				 if(filelist!=null&&filelist.size()>0&&!(new MoveToSafeBoxDialog(mActivity).selectFileMovetoSafeBox(filelist)))
				 {
		                   Toast.makeText(mActivity, "移入失败啦~~", Toast.LENGTH_LONG).show();
				 }

			}
		});
	}

	/**
	 * Sets toolbar_1 button visibility from the selection count and page type. With one normal
	 * item, collect and uncollect depend on whether the path is already collected. With several
	 * items, collect, rename and detail are always hidden, because those actions read only the
	 * first position. With none selected, only the select-all pair is updated.
	 */
	public void MenuCheckedStateChanged() {
		if (mSelectedList.size() == 1) {/** 选择一条 **/
			if (mType == CategoryType.TYPE_COLLECTION) {
				mRoot.findViewById(R.id.cancel_collection).setVisibility(
						View.VISIBLE);
				mRoot.findViewById(R.id.collection).setVisibility(View.GONE);
				mRoot.findViewById(R.id.rename).setVisibility(View.GONE);
				mRoot.findViewById(R.id.share).setVisibility(View.GONE);
				mRoot.findViewById(R.id.detail).setVisibility(View.GONE);
				mRoot.findViewById(R.id.delete).setVisibility(View.GONE);
				mRoot.findViewById(R.id.copy).setVisibility(View.GONE);
				mRoot.findViewById(R.id.cut).setVisibility(View.GONE);
				mRoot.findViewById(R.id.remove_from_safebox)
						.setVisibility(View.GONE);
			} else if (mType == CategoryType.TYPE_SAFEBOX) {
				mRoot.findViewById(R.id.collection).setVisibility(View.GONE);
				mRoot.findViewById(R.id.cancel_collection).setVisibility(
						View.GONE);
				mRoot.findViewById(R.id.rename).setVisibility(View.GONE);
				mRoot.findViewById(R.id.share).setVisibility(View.GONE);
				mRoot.findViewById(R.id.detail).setVisibility(View.GONE);
				mRoot.findViewById(R.id.delete).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.copy).setVisibility(View.GONE);
				mRoot.findViewById(R.id.cut).setVisibility(View.GONE);
				mRoot.findViewById(R.id.remove_from_safebox).setVisibility(
						View.VISIBLE);
			} else {
				// Reads the first selected position out of the current category list.
				String filePath = DataManager.getInstance().mArrayCategory[mType].mFileInfo
						.get(mSelectedList.get(0)).get("filePath").toString();
				if (DataManager.getInstance().isInCollection(filePath)) {/** 只选择一条，判断是否已收藏 **/
					mRoot.findViewById(R.id.collection).setVisibility(
							View.GONE);
					mRoot.findViewById(R.id.cancel_collection).setVisibility(
							View.VISIBLE);
				} else {
					mRoot.findViewById(R.id.collection).setVisibility(
							View.VISIBLE);
					mRoot.findViewById(R.id.cancel_collection).setVisibility(
							View.GONE);
				}
				mRoot.findViewById(R.id.rename).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.share).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.detail).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.delete).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.copy).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.cut).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.remove_from_safebox).setVisibility(
						View.GONE);
			}
		} else if (mSelectedList.size() > 1) {/** 选择多条 **/
			if (mType == CategoryType.TYPE_COLLECTION) {
				mRoot.findViewById(R.id.cancel_collection).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.share).setVisibility(View.GONE);
				mRoot.findViewById(R.id.delete).setVisibility(View.GONE);
				mRoot.findViewById(R.id.copy).setVisibility(View.GONE);
				mRoot.findViewById(R.id.cut).setVisibility(View.GONE);
				mRoot.findViewById(R.id.remove_from_safebox).setVisibility(View.GONE);
				
			} else if (mType == CategoryType.TYPE_SAFEBOX) {
				mRoot.findViewById(R.id.cancel_collection).setVisibility(View.GONE);
				mRoot.findViewById(R.id.share).setVisibility(View.GONE);
				mRoot.findViewById(R.id.delete).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.copy).setVisibility(View.GONE);
				mRoot.findViewById(R.id.cut).setVisibility(View.GONE);
				mRoot.findViewById(R.id.remove_from_safebox).setVisibility(View.VISIBLE);
			} else {
				mRoot.findViewById(R.id.cancel_collection).setVisibility(View.GONE);
				mRoot.findViewById(R.id.share).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.delete).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.copy).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.cut).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.remove_from_safebox).setVisibility(View.GONE);
			}

			// Applies to every page type once more than one row is checked.
			mRoot.findViewById(R.id.collection).setVisibility(View.GONE);
			mRoot.findViewById(R.id.rename).setVisibility(View.GONE);
			mRoot.findViewById(R.id.detail).setVisibility(View.GONE);
			
		}

		// Example: with 5 rows and 5 checked, isSelectAll becomes false and the unselect icon
		// shows; with 4 checked, the select-all icon shows.
		if (mSelectedList.size() == mListView.getCount()) {
			isSelectAll = false;
		} else {
			isSelectAll = true;
		}/**********全选处理**********/ 
		if (isSelectAll == false) {
			mRoot.findViewById(R.id.select_all).setVisibility(View.GONE);
			mRoot.findViewById(R.id.unselect_all).setVisibility(View.VISIBLE);
		} else {
			mRoot.findViewById(R.id.select_all).setVisibility(View.VISIBLE);
			mRoot.findViewById(R.id.unselect_all).setVisibility(View.GONE);
		}
	}
	/**
	 * Same as MenuCheckedStateChanged, but for toolbar_2. Only the collection and safe-box types
	 * change its buttons.
	 */
	public void MenuCheckedStateChanged2() {
		if (mSelectedList.size() == 1) {/** 选择一条 **/
			if (mType == CategoryType.TYPE_COLLECTION) {
				mRoot.findViewById(R.id.cancel_collection2).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.delete2).setVisibility(View.GONE);
				mRoot.findViewById(R.id.remove_from_safebox2).setVisibility(View.GONE);
			} else if (mType == CategoryType.TYPE_SAFEBOX) {
				mRoot.findViewById(R.id.cancel_collection2).setVisibility(View.GONE);
				mRoot.findViewById(R.id.delete2).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.remove_from_safebox2).setVisibility(View.VISIBLE);
			} 
		} else if (mSelectedList.size() > 1) {/** 选择多条 **/
			if (mType == CategoryType.TYPE_COLLECTION) {
				mRoot.findViewById(R.id.cancel_collection2).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.delete2).setVisibility(View.GONE);
				mRoot.findViewById(R.id.remove_from_safebox2).setVisibility(View.GONE);
			} else if (mType == CategoryType.TYPE_SAFEBOX) {
				mRoot.findViewById(R.id.cancel_collection2).setVisibility(View.GONE);
				mRoot.findViewById(R.id.delete2).setVisibility(View.VISIBLE);
				mRoot.findViewById(R.id.remove_from_safebox2).setVisibility(View.VISIBLE);
			}
			
		}

		if (mSelectedList.size() == mListView.getCount()) {
			isSelectAll = false;
		} else {
			isSelectAll = true;
		}/**********全选处理**********/ 
		if (isSelectAll == false) {
			mRoot.findViewById(R.id.select_all2).setVisibility(View.GONE);
			mRoot.findViewById(R.id.unselect_all2).setVisibility(View.VISIBLE);
		} else {
			mRoot.findViewById(R.id.select_all2).setVisibility(View.VISIBLE);
			mRoot.findViewById(R.id.unselect_all2).setVisibility(View.GONE);
		}
	}
	/**
	 * Clears the selection and every row's checked state without posting an adapter refresh,
	 * unlike unSelectAll.
	 */
	public void cleanListSelect() {
		mSelectedList.clear();
		for(int i = 0; i < mListView.getCount(); ++i) {
			mListView.setItemChecked(i,false);
		}
	}

	public void dismissProgress() {
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	/**
	 * On safe-box pages, a breadcrumb different from the current one drops `level` trailing
	 * segments from both the breadcrumb and the directory SafeBoxHandle reports as current. It
	 * then reloads that directory. For example, with level 1, "Home/Safe/a/b" becomes
	 * "Home/Safe/a". Other page types return to the main page.
	 */
	protected void enterFolderOrOpenFile(String path, int level) {
		String curPath = path;
		if (mType == CategoryType.TYPE_SAFEBOX) {
			if (!path.equals(mSpnnerData)) {
				curPath = SafeBoxHandle.getInstance().getActualDir();
				// Each pass strips one "/segment". level must not exceed the number of separators,
				// or lastIndexOf returns -1 and substring throws.
				for (int i = 0; i < level; i++) {
					mSpnnerData = mSpnnerData.substring(0,
							mSpnnerData.lastIndexOf("/"));
					curPath = curPath.substring(0, curPath.lastIndexOf("/"));
				}
				DataManager.getInstance().getSafeBoxFile(curPath);
				mPathNavigationBar.upDateCurrentPath(mSpnnerData,
						ScrollViewPathNavigation.PathType_Category);
				pathChange();
			}
			notifyCategoryDataChange();
		} else {
			mFragment.toMainPage();
		}
	}

	public CategoryInfo getCategoryInfo() {
		return DataManager.getInstance().mArrayCategory[mType];
	}

	public boolean getFolderVisibility() {
		return mFolderPathListView.getVisibility() == View.VISIBLE ? true
				: false;
	}

	public int getListViewFirstVisiblePosition() {
		return mListView.getFirstVisiblePosition();
	}

	
	 /**
	  * Returns the live list, so changes made by callers change this page's selection.
	  */
	 public List<Integer> getSelectedList() { 
		 return mSelectedList; 
	 }
	 

	/**
	 * Order matters. A non-empty selection is cleared first and hides both toolbars. Otherwise the
	 * import view may consume the key, and only then does the path bar get it. Returns true when
	 * the key was consumed.
	 */
	public boolean handleBackPressed() {
		//如果列表被选中，应该使列表解除选中状态并返回true
		if (mSelectedList.size() != 0) {//解除选择
			unSelectAll();
			if(mToolbar !=null && mToolbar.getVisibility() == View.VISIBLE) {
				hideToolbar1();
			}
			if(mToolbar2 !=null && mToolbar2.getVisibility() == View.VISIBLE) {
				hideToolbar2();
			}
			return true;
		} else if (mImportFileView != null) {
			if (mImportFileView.handleBackPressed()) {//先由移入界面处理返回键
				return true;
			}
		}
		return mPathNavigationBar.handleBackPressed();
	}

	/**
	 * Besides hiding the root, this drops cached thumbnails, refreshes the import view and closes
	 * any open delete, move-out or clear-safe-box dialog.
	 */
	public void hide() {
		mRoot.setVisibility(View.GONE);
		mAdapter.clearThumbCache();
		if(mImportFileView!=null)
		mImportFileView.refresh();
		if(mDeleteDialog!=null&&mDeleteDialog.isShowing())
			mDeleteDialog.dismiss();
		if(mSafeBoxMoveDilalog!=null&&mSafeBoxMoveDilalog.isShowing())
			mSafeBoxMoveDilalog.hide();
		if(mRemoveSafeBoxDialog.isShow())
			mRemoveSafeBoxDialog.hide();
	}

	/**
	 * Brings the import view back only while the safe-box root is shown. The toolbar is looked up
	 * again because mToolbar stays null until first found.
	 */
	public void hideToolbar1() {
		if(mImportFileView != null && InSafeBoxMainPage) {
		    mImportFileView.show();
		}
		mToolbar = (LinearLayout) mRoot.findViewById(R.id.toolbar_1);
		mToolbar.setVisibility(View.GONE);
	}

	public void hideToolbar2() {
		if(mImportFileView != null && InSafeBoxMainPage) {
		    mImportFileView.show();
		}
		mToolbar2 = (LinearLayout) mRoot.findViewById(R.id.toolbar_2);
		mToolbar2.setVisibility(View.GONE);
	}

	/**
	 * 删除最近访问的其中一条历史记录
	 */
	public void historyItemDelete(String filePath,int filePosition) {
		//直接找到对应的filePath对应的数据，从DM中删除，从Cache中删除
		HashMap<String,Object> fileMap = FileCache.getInstance().get(CategoryType.TYPE_USB_IMPORT, filePath);
		
		// Removal works by map equality, using the map stored in FileCache for this path. The
		// cache entry is then removed, and the recent list is saved before the redraw.
		getCategoryInfo(mType).mFileInfo.remove(fileMap);
		FileCache.getInstance().remove(CategoryType.TYPE_USB_IMPORT, filePath);
		
		FileUtil.saveRecentFile();
		notifyCategoryDataChange();
	}
	/**
	 * Created on first use by showSafeBoxMoveDilalog.
	 */
	private SafeBoxMoveOutDialog mSafeBoxMoveDilalog=null;
	 /**
	  * After the move-out finishes, queues an ACTION_REFRESH with an empty path, the same message
	  * the rename code sends to refresh the SD card page.
	  */
	 protected void initSafeBoxMoveDilalog()
	{
		 mSafeBoxMoveDilalog= new SafeBoxMoveOutDialog(mActivity)
		{
			@Override
			protected void doSomething() {
				Intent intent = new Intent();
				intent.putExtra(MessageList.ACTION_NAME, MessageList.ACTION_REFRESH);
				intent.putExtra(MessageList.PARAM_FILE_PATH, "");
				MessageList.AddCopyMessage(intent);
			}};
	}
	
	/**
	 * Shows each string in mListForPathSelectShow as a plain black text row. It builds a new
	 * TextView on every call instead of reusing convertView.
	 */
	class ListItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListForPathSelectShow.size();
		}

		@Override
		public Object getItem(int position) {
			return mListForPathSelectShow.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = new TextView(mFragment);
			textView.setText(mListForPathSelectShow.get(position));
			textView.setTextSize(16);

			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			textView.setLayoutParams(layoutParams);
			textView.setGravity(Gravity.CENTER_VERTICAL);
			textView.setMinHeight(65);
			textView.setTextColor(Color.BLACK);
			textView.setPadding(15, 0, 15, 0);

			return textView;
		}

	}

	/**
	 * Always false for types other than the safe box.
	 */
	public boolean isEmptySafeBox() {
		boolean empty = false;
		if (mType == CategoryType.TYPE_SAFEBOX) {
			empty = SafeBoxHandle.getInstance().isEmpty();
		}
		return empty;
	}

	public boolean isShow() {
		return mRoot.getVisibility() == View.VISIBLE ? true : false;
	}
	
	
	/**
	 * Posts through mHandler, so worker threads can call it. Does nothing before the adapter
	 * exists.
	 */
	public void notifyCategoryDataChange() {
		if (mAdapter != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	public void notifyDataChange() {
		if (mAdapter != null) {
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					mAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Checks every row, posts a redraw and raises mbStateSelectAll, so the checkbox callback that
	 * follows is ignored.
	 */
	private void selectAll(){
		//设置选中数组
		mSelectedList.clear();
		for (int i = 0; i < mListView.getCount(); i++) {
			mSelectedList.add(i);
			mListView.setItemChecked(i, true);
		}
		
		notifyCategoryDataChange();
		
		mbStateSelectAll = true;
	};
	
	/**
	 * No dialog ids are handled, so this always returns null.
	 */
	private Dialog buildDialog(int id) {
		switch (id) {
		default:
			return null;
		}
	}

	public Dialog onCreateDialog(int id) {
		return buildDialog(id);
	}

	/**
	 * Returns true only for the four items handled here, which lets the caller pass other items
	 * on.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menu_cateogry_refresh:
			unSelectAll();/**************refresh取消选择**************/ 
			refreshData();
			break;
		case R.id.menu_reset_pwd:
			// 启动重制密码Activity
			DataManager.getInstance().getPwdManager()
					.startResetPasswordActivity(mActivity);
			break;
		case R.id.menu_category_clearlist:
			gettClearHistoryDialog().show();
			break;
		case R.id.menu_category_clearsafebox:
			mRemoveSafeBoxDialog.show();
			break;
		default:
			ret = false;
			break;
		}

		return ret;
	}

	public void onPrepareDialog(int id, Dialog dialog) {
		prepareDialog(id, dialog);
	}

	/**
	 * Changes the menu only when the action-mode button is not on screen. A selection hides every
	 * item. Otherwise the safe box shows only "clear safe box", and only when the box is empty.
	 * The recent list shows "clear list". Other types except Bluetooth show "refresh". Bluetooth
	 * leaves the menu as it is.
	 */
	public void onPrepareOptionsMenu(Menu menu) {

		if (!mActionModeButton.isShown()) {
			if (mSelectedList.size() != 0) {
				menu.findItem(R.id.menu_reset_pwd).setVisible(false);
				menu.findItem(R.id.menu_cateogry_refresh).setVisible(false);
				menu.findItem(R.id.menu_feedback).setVisible(false);
				menu.findItem(R.id.menu_check_update).setVisible(false);
				menu.findItem(R.id.menu_about).setVisible(false);
				menu.findItem(R.id.menu_category_clearlist).setVisible(false);
				menu.findItem(R.id.menu_category_clearsafebox).setVisible(false);
			} else {
				if (mType == CategoryType.TYPE_SAFEBOX) {
					if(isEmptySafeBox()) {
						menu.findItem(R.id.menu_category_clearsafebox).setVisible(true);
					} else {
						menu.findItem(R.id.menu_category_clearsafebox).setVisible(false);
					}
					menu.findItem(R.id.menu_reset_pwd).setVisible(false);
					menu.findItem(R.id.menu_cateogry_refresh).setVisible(false);
					menu.findItem(R.id.menu_feedback).setVisible(false);
					menu.findItem(R.id.menu_check_update).setVisible(false);
					menu.findItem(R.id.menu_about).setVisible(false);
					
				} else if (mType == CategoryType.TYPE_USB_IMPORT) {
					
					menu.findItem(R.id.menu_reset_pwd).setVisible(false);
					menu.findItem(R.id.menu_cateogry_refresh).setVisible(false);
					menu.findItem(R.id.menu_feedback).setVisible(false);
					menu.findItem(R.id.menu_check_update).setVisible(false);
					menu.findItem(R.id.menu_about).setVisible(false);
					menu.findItem(R.id.menu_category_clearsafebox).setVisible(false);
					menu.findItem(R.id.menu_category_clearlist).setVisible(true);
				} else if (mType != CategoryType.TYPE_BLUETOOTH) {
					menu.findItem(R.id.menu_reset_pwd).setVisible(false);
					menu.findItem(R.id.menu_cateogry_refresh).setVisible(true);
					menu.findItem(R.id.menu_feedback).setVisible(false);
					menu.findItem(R.id.menu_check_update).setVisible(false);
					menu.findItem(R.id.menu_about).setVisible(false);
					menu.findItem(R.id.menu_category_clearsafebox).setVisible(false);
				}				
			}
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}
	
	/**
	 * Audio and document pages are skipped. On idle, the adapter loads info for the visible range.
	 * For example, first position 10 with 8 child views requests 10 through 17.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if(mType != CategoryType.TYPE_AUDIO && mType != CategoryType.TYPE_DOC) {
			if (scrollState == SCROLL_STATE_IDLE) {
				int firstPos = view.getFirstVisiblePosition();
				int length = view.getChildCount();
				mAdapter.startGetItemInfo(mResolver, firstPos, length + firstPos - 1);
			}
		}
	}

	/**
	 * A tap on index 0 is ignored. The category-root label resets the breadcrumb, reloads the safe
	 * box if it changed, and returns to the main page. Other segments on safe-box pages move up
	 * through enterFolderOrOpenFile. The breadcrumb state is then resynced.
	 */
	@Override
	public void onScrollViewPathNavigationBarClick(StringBuffer stringBuffer,
			int iIndex) {
		if (iIndex != 0) {
			unSelectAll();
			if (stringBuffer.toString().equals("/分类")) {
				mSpnnerData = mRes.getText(R.string.main_page) + File.separator
						+ mRes.getText(CategoryItemIds.mTexts[mType]);
				if (mSafeboxChanged) {
					DataManager.getInstance().getSafeBoxFile(null);
					notifyCategoryDataChange();
					mSafeboxChanged = false;
				}
				mFragment.toMainPage();
			} else {
				if (mType == CategoryType.TYPE_SAFEBOX) {
					enterFolderOrOpenFile(stringBuffer.toString(), iIndex);
				}
			}
			pathChange();
			DataManager.recordAct(mFragment, 14);
		}
	}
	
	/**
	 * Shows the import view only when the breadcrumb equals the safe-box root text, ignoring case,
	 * and records the result in InSafeBoxMainPage for the toolbar hide methods.
	 */
	public void pathChange(){
		if (mType==CategoryType.TYPE_SAFEBOX&&mImportFileView != null) {
			String safeboxPath=mRes.getText(R.string.main_page) + File.separator
					+ mRes.getText(CategoryItemIds.mTexts[mType]);
			if (mSpnnerData.equalsIgnoreCase(safeboxPath)) {
				InSafeBoxMainPage = true;
				mImportFileView.show();
			} else {
				InSafeBoxMainPage = false;
				mImportFileView.hide();
			}
		}
	}

	/**
	 * Only the type handled by case 7 is reset. It reloads the listing from getSafeBoxFile(null),
	 * resets the breadcrumb and path bar, and returns true. All other types return false.
	 */
	public boolean reInitList() {
		boolean ret = true;
		switch (mType) {
		case 7: // 保险箱
			DataManager.getInstance().getSafeBoxFile(null);
			notifyCategoryDataChange();
			mSpnnerData = mRes.getText(R.string.main_page) + File.separator
					+ mRes.getText(CategoryItemIds.mTexts[mType]);
			mPathNavigationBar.upDateCurrentPath(mSpnnerData,
					ScrollViewPathNavigation.PathType_Category);
			pathChange();
			break;

		default:
			ret = false;
			break;
		}

		return ret;
	}

	public void setFolderVisibility(boolean open) {
		mFolderPathListView.setVisibility(open ? View.VISIBLE : View.GONE);
	}

	/**
	 * Passes the tapped row's map to clickItem, then tells the adapter which position was clicked.
	 */
	public void setListListener() {
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				if (position > mListView.getCount()) {
					return;
				}

				Map<String, Object> itemMap = (Map<String, Object>) adapter
						.getItemAtPosition(position);
				clickItem(itemMap, view, position, id);
				mAdapter.setClickPosition(position);
			}
		};

		mListView.setOnItemClickListener(listener);
	}	

	/**
	 * The argument is ignored; the fragment always receives true.
	 */
	@Override
	public void setViewPagerRequestDisallowInterceptTouchEvent(boolean isInterceptTouchEvent) {
		mFragment.setViewPagerRequestDisallowInterceptTouchEvent(true);
	}

	/**
	 * Updates the menu before showing the root. After 200 ms on the handler thread, it loads info
	 * for the visible rows and redraws. It then resyncs the path bar and the import view with the
	 * breadcrumb.
	 */
	public void show() {
		Menu menu = mFragment.getCurOptionsMenu();

		if (menu != null) {
			onPrepareOptionsMenu(menu);
		}

		mRoot.setVisibility(View.VISIBLE);
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				getIconInIdleState();
				mAdapter.notifyDataSetChanged();
			}
		},200);
		mPathNavigationBar.upDateCurrentPath(mSpnnerData,
				ScrollViewPathNavigation.PathType_Category);
		pathChange();
	}
	/**
	 * Collects the paths of the selected rows, skipping positions at or past the end of the list,
	 * and shows the move-out dialog with them.
	 */
	public void showSafeBoxMoveDilalog()
	{
		if(mSafeBoxMoveDilalog==null)
			initSafeBoxMoveDilalog();
		List<String> paths=new ArrayList<String>();
		List<Integer> selectedItems = mSelectedList;
		int length = selectedItems.size();
		int j;
		for (int i = 0; i < length; i++) {
			j = selectedItems.get(i);
			if (j < getCategoryInfo(mType).mFileInfo.size())
			paths.add((String) getCategoryInfo(mType).mFileInfo.get(j).get(
					"filePath"));
			}
		mSafeBoxMoveDilalog.setFileLists(paths);		
		mSafeBoxMoveDilalog.show();
 
	}
	/**
	 * Hides the import view and shows toolbar_1. It slides in only when nothing is selected yet.
	 * It then refreshes button visibility and re-binds every button listener on each call,
	 * replacing the earlier ones.
	 */
	public void showToolbar() {
	    if(mImportFileView != null) { 
		    mImportFileView.hide();
	    } 
		mToolbar = (LinearLayout) mRoot.findViewById(R.id.toolbar_1);
		mToolbar.setVisibility(View.VISIBLE);
		if (mSelectedList.size() == 0) {
			myToolBar_Trans_Anim.setDuration(1050);
			mToolbar.startAnimation(myToolBar_Trans_Anim);
		}

		MenuCheckedStateChanged();
		mDelete = (ImageView) mRoot.findViewById(R.id.delete);
		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Snapshots the selection before clearing it, because the confirm button's
				// DeleteRunnable works from mTempSelectedList.
				mTempSelectedList.clear();
				mTempSelectedList.addAll(mSelectedList);
				getDeleteDialog(mTempSelectedList.size()).show();
				unSelectAll();/**************delete取消选择**************/ 
				hideToolbar1();				
				DataManager.recordAct(mFragment, 18);
			}
		});

		mCopy = (ImageView) mRoot.findViewById(R.id.copy);
		mCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Queues one MessageList entry per valid selected path. It switches to the SD card
				// page only if something was selected, then clears the selection.
				int length = mSelectedList.size();
				hideToolbar1();
				for (int i = 0; i < length; i++) {
					int index = mSelectedList.get(i);
					CategoryInfo categoryInfo = getCategoryInfo(mType);
					if (index < categoryInfo.mFileInfo.size()) {
						String path = (String) categoryInfo.mFileInfo.get(index)
								.get("filePath");
						AddCopyIntent(MessageList.ACTION_FILE_COPY, path);
					}
				}
				if (mSelectedList.size() > 0) {
					FileCategoryFragment.goSDCard();
				}
				unSelectAll();/**************copy取消选择**************/ 
				DataManager.recordAct(mFragment, 15);
			}
		});

		mCut = (ImageView) mRoot.findViewById(R.id.cut);
		mCut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int length = mSelectedList.size();
				hideToolbar1();
				for (int i = 0; i < length; i++) {
					int index = mSelectedList.get(i);
					CategoryInfo categoryInfo = getCategoryInfo(mType);
					if (index < categoryInfo.mFileInfo.size()) {
						String path = (String) categoryInfo.mFileInfo.get(index)
								.get("filePath");
						AddCopyIntent(MessageList.ACTION_FILE_CUT, path);
					}
				}
				if (mSelectedList.size() > 0) {
					FileCategoryFragment.goSDCard();
				}
				unSelectAll();/**************Cut取消选择**************/ 
				DataManager.recordAct(mFragment, 16);
			}
		});

		mShare = (ImageView) mRoot.findViewById(R.id.share);
		mShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Positions past the end of the list are skipped. When none remain, a toast is
				// shown instead of the share sheet.
				ArrayList<String> sharePaths = new ArrayList<String>();
				int length = mSelectedList.size();
				List<Map<String, Object>> itemList = getCategoryInfo(mType).mFileInfo;
				int size = itemList.size();
				int selectId;
				for (int i = 0; i < length; ++i) {
					selectId = mSelectedList.get(i);
					if(selectId < size) {
						Map<String, Object> itemMap = itemList
								.get(selectId);
						String filePath = itemMap.get("filePath").toString();
						sharePaths.add(filePath);
					}
				}

				if (sharePaths.size() == 0) {
					Toast.makeText(mFragment,
							R.string.no_app_can_do, Toast.LENGTH_SHORT).show();
				} else if (sharePaths.size() > 0) {
						FileUtil.shareFile(sharePaths, mActivity);
				}
				unSelectAll();/**************Share取消选择**************/ 
				DataManager.recordAct(mFragment, 17);
				DataManager.addrecord(mFragment, 13);
			}
		});

		mSelect_all = (ImageView) mRoot.findViewById(R.id.select_all);
		mSelect_all.setOnClickListener(new View.OnClickListener() {//全选功能

			@Override
			public void onClick(View v) {
				// Leaves isSelectAll false, so MenuCheckedStateChanged shows the unselect icon.
				selectAll();	
				isSelectAll = false;
				MenuCheckedStateChanged();
				DataManager.recordAct(mFragment, 23);
			}
		});

		mUnSelect_all = (ImageView) mRoot.findViewById(R.id.unselect_all);
		mUnSelect_all.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The selection is now empty, so isSelectAll ends true unless the list has no rows
				// at all.
				unSelectAll();
				hideToolbar1();
				if (mSelectedList.size() == mListView.getCount()) {
					isSelectAll = false;
				} else {
					isSelectAll = true;
				}
				MenuCheckedStateChanged();
				DataManager.recordAct(mFragment, 23);
			}
		});

		// Works on the first selected row only. A new favourite is added, and the collection
		// category's count label is rewritten as "(n)".
		mCollection = (ImageView) mRoot.findViewById(R.id.collection);
		mCollection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataManager dm = DataManager.getInstance();
				hideToolbar1();
				String path = (String) getCategoryInfo(mType).mFileInfo.get(
						mSelectedList.get(0)).get("filePath");

				if (mSelectedList.size() == 0) {
					unSelectAll();
				} else {
					if (!dm.isInCollection(path)) {
						dm.updateCollection(path, mType, FileOperationType.COLLECTION);
						showShortToast(mActivity, R.string.favorite_add_success);
						notifyCategoryDataChange();
						int collection_size = getCategoryInfo(CategoryType.TYPE_COLLECTION).mFileInfo
								.size();
						// For example, 4 collected files give the label "(4)".
						CategoryItemIds.mNumTexts[CategoryType.TYPE_COLLECTION] = "(" + collection_size
								+ ")";
					} else {
						showShortToast(mActivity, R.string.favorite_already_exist);
					}
					unSelectAll();/**************collection取消选择**************/ 
					DataManager.recordAct(mFragment, 19);
				}
			}
		});

		// Removes every selected row from the collection and rewrites the count label after each
		// removal.
		mCancel_collection = (ImageView) mRoot.findViewById(R.id.cancel_collection);
		mCancel_collection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DataManager dm = DataManager.getInstance();
				String mPosition = mSelectedList.get(0).toString();
				hideToolbar1();

				// Largest positions first, so removing one entry does not shift the positions
				// still to be processed.
				Collections.sort(mSelectedList, new SelectedListComparator());
				int length = mSelectedList.size();

				for (int i = 0; i < length; i++) {
					int index = mSelectedList.get(i);
					dm.updateCollection(
							(String) getCategoryInfo(mType).mFileInfo.get(
									index).get("filePath"), CategoryType.TYPE_COLLECTION, FileOperationType.CANCEL_COLLECTION);
					notifyCategoryDataChange();
					int collection_size = getCategoryInfo(CategoryType.TYPE_COLLECTION).mFileInfo
							.size();
					CategoryItemIds.mNumTexts[CategoryType.TYPE_COLLECTION] = "(" + collection_size + ")";
				}
				mSelectedList.clear();

				Toast.makeText(mFragment, R.string.cancel_file,Toast.LENGTH_SHORT).show();
				unSelectAll();/**************取消收藏**取消选择************/ 
				DataManager.recordAct(mFragment, 19);
			}
		});

		// Acts only on a single selection. The dialog's onShow reads the position from
		// mTempSelectedList, because the selection is cleared right after show.
		mRename = (ImageView) mRoot.findViewById(R.id.rename);
		mRename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectedList.size() == 1) {
					mTempSelectedList.clear();
					mTempSelectedList.addAll(mSelectedList);
					getRenameDialog().show();
					hideToolbar1();
					unSelectAll();/**************Rename取消选择**************/ 
				}
				DataManager.recordAct(mFragment, 21);
			}
		});

		// The dialog is built before unSelectAll, because getDetailDialog reads
		// mSelectedList.get(0).
		mDetail = (ImageView) mRoot.findViewById(R.id.detail);
		mDetail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelectedList.size() == 1) {
					getDetailDialog().show();
				}
				unSelectAll();/**************Detail取消选择**************/ 
				hideToolbar1();
				DataManager.recordAct(mFragment, 22);
			}
		});

	}
	/**
	 * Counterpart of showToolbar for collection and safe-box pages, without the slide animation.
	 */
	public void showToolbar2() {
		    if(mImportFileView != null) { 
			    mImportFileView.hide();
		    }
			mToolbar2 = (LinearLayout) mRoot.findViewById(R.id.toolbar_2);
			mToolbar2.setVisibility(View.VISIBLE);
			MenuCheckedStateChanged2();
			mDelete2 = (ImageView) mRoot.findViewById(R.id.delete2);
			mDelete2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mTempSelectedList.clear();
					mTempSelectedList.addAll(mSelectedList);
					getDeleteDialog(mTempSelectedList.size()).show();
					unSelectAll();/*************delete2取消选择*************/ 
					hideToolbar2();
					DataManager.recordAct(mFragment, 18);
				}
			});
			mSelect_all2 = (ImageView) mRoot.findViewById(R.id.select_all2);
			mSelect_all2.setOnClickListener(new View.OnClickListener() {//全选功能

				@Override
				public void onClick(View v) {
					selectAll();
					isSelectAll = false;
					MenuCheckedStateChanged2();
					DataManager.recordAct(mFragment, 23);
				}
			});
			mUnSelect_all2 = (ImageView) mRoot.findViewById(R.id.unselect_all2);
			mUnSelect_all2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					unSelectAll();
					hideToolbar2();
					if (mSelectedList.size() == mListView.getCount()) {
						isSelectAll = false;
					} else {
						isSelectAll = true;
					}
					MenuCheckedStateChanged2();
					DataManager.recordAct(mFragment, 23);
				}
			});
			mCancel_collection2 = (ImageView) mRoot.findViewById(R.id.cancel_collection2);
			mCancel_collection2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DataManager dm = DataManager.getInstance();
					String mPosition = mSelectedList.get(0).toString();
					hideToolbar2();

					Collections.sort(mSelectedList, new SelectedListComparator());
					int length = mSelectedList.size();

					for (int i = 0; i < length; i++) {
						int index = mSelectedList.get(i);
						// Reads paths straight from the collection category list, whatever mType
						// is.
						dm.updateCollection(
								(String) getCategoryInfo(CategoryType.TYPE_COLLECTION).mFileInfo.get(
										index).get("filePath"), CategoryType.TYPE_COLLECTION, FileOperationType.CANCEL_COLLECTION);
						notifyCategoryDataChange();
						int collection_size = getCategoryInfo(CategoryType.TYPE_COLLECTION).mFileInfo
								.size();
						CategoryItemIds.mNumTexts[CategoryType.TYPE_COLLECTION] = "(" + collection_size + ")";
					}
					mSelectedList.clear();

					Toast.makeText(mFragment, R.string.cancel_file,Toast.LENGTH_SHORT).show();
					unSelectAll();/****************取消选择**************/ 
					DataManager.recordAct(mFragment, 19);
				}
			});
			// showSafeBoxMoveDilalog must run before unSelectAll, because it reads the paths from
			// mSelectedList.
			mRemove_from_safebox2 = (ImageView) mRoot.findViewById(R.id.remove_from_safebox2);
			mRemove_from_safebox2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int length = mSelectedList.size();
					hideToolbar2();

					if (length > 0) {
						showSafeBoxMoveDilalog();
					}
					unSelectAll();/*************remove2取消选择*****************/ 
					notifyCategoryDataChange();
					DataManager.recordAct(mFragment, 20);
				}
			});	
	}
	/**
	 * Wraps a lazily built confirmation dialog. Confirming deletes the empty safe box through
	 * SafeBoxHandle, shows a toast and returns to the safe-box entry.
	 */
	RemoveSafeBoxDialog mRemoveSafeBoxDialog = new RemoveSafeBoxDialog();
	public class RemoveSafeBoxDialog{
		AlertDialog dialog = null;
		public RemoveSafeBoxDialog(){
		}
		private void init(){
		    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		    builder.setTitle(null).setMessage("确定清除此保险箱?").setCancelable(true).setPositiveButton(mActivity.getString(R.string.ensure),
		    		new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int id) {
			    			dialog.cancel();
			    			SafeBoxHandle.getInstance().deleteEmptySafeBox();
			    			showShortToast(mFragment, R.string.safebox_clearfinish);
			    			mFragment.gotosafebox();
			    		}
		    		}).setNegativeButton(mActivity.getString(R.string.cancel),
		    				new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int id) {
			    			dialog.cancel();
			    		}
		    		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				});
		    dialog = builder.create();
		}

		/**
		 * Cancels the dialog if it was ever built.
		 */
		public void hide(){
			if(dialog!=null){
				dialog.cancel();
				}
		}
		public boolean isShow(){
			return  dialog != null && dialog.isShowing();			
		}
		/**
		 * Builds the dialog on first use and does not show it twice.
		 */
		public void show(){
			if(dialog == null)
				init();
			if(!isShow())
				dialog.show();
		}		
	}
	/**
	 * Confirm button of the rename dialog. It starts RenameRunnable on a new thread with the row's
	 * map and the text field, then closes the dialog and clears the selection.
	 */
	private class RenameButtonListener implements
			DialogInterface.OnClickListener {

		private Map<String, Object> mMap;
		private EditText mEditText;

		public RenameButtonListener(Map<String, Object> map, EditText editText) {
			mMap = map;
			mEditText = editText;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			new Thread(new RenameRunnable(mMap, mEditText)).start();
			dialog.dismiss();
			hideToolbar1();
			unSelectAll();
		}
	}

	/**
	 * Validates the new name and renames on a worker thread, reporting every outcome to mHandler.
	 */
	private class RenameRunnable implements Runnable {

		private Map<String, Object> mMap;
		private EditText mEditText;

		public RenameRunnable(Map<String, Object> map, EditText editText) {
			mMap = map;
			mEditText = editText;
		}

		@Override
		public void run() {

			String oldPath = (String) mMap.get("filePath");
			File oldFile = new File(oldPath);
			StringBuilder path = new StringBuilder();
			path.append(oldFile.getParent());
			String newFileName = mEditText.getText().toString();
			int iHintId = -1;
			// Validation runs in a do/while(false) so that each failed check can break out with a
			// hint id; -1 means every check passed. Blank names and names over 256 characters
			// after trimming are rejected first.
			do {
				// 检查新文件名是否合法
				if(newFileName.trim().length() <= 0) {//用户输入文件名为空
					iHintId = R.string.rename_input_null;
					break;
				} else if (newFileName.trim().length() > 256) {//用户输入文件名过长
					iHintId = R.string.filename_too_long;
					break;
				}
				// The extension is taken from the last dot, and only when that dot is neither
				// first nor last. For "song.mp3", ".mp3" alone is rejected as an empty name, and
				// "song.mp4" is rejected as a changed extension.
				if (oldFile.isFile()) {
					String suffixName = oldFile.getName();
					int iDotIndex = suffixName.lastIndexOf('.');
					if (iDotIndex > 0 &&  iDotIndex < (suffixName.length() - 1)) {
						suffixName = suffixName.substring(iDotIndex);
					} else {
						suffixName = null;
					}
					if (suffixName != null) {
						if (newFileName.trim().startsWith(suffixName)) {//只有后缀名，没有文件名
							iHintId = R.string.rename_input_empty_name;
							break;
						} else if (!newFileName.endsWith(suffixName)) {//用户改变了原有后缀名
							iHintId = R.string.rename_change_suffix;
							break;
						}
					} else {//原文件没有后缀名
						// An original without an extension cannot gain one. For example, "notes"
						// renamed to "notes.txt" is rejected, while a name whose only dot is first
						// is allowed.
						int iTempDotIndex = newFileName.lastIndexOf('.');
						if (iTempDotIndex <= 0 ||  iTempDotIndex > (newFileName.length() - 1)) {
							
						} else {//用户给没有后缀名的原始文件添加后缀名
							iHintId = R.string.rename_change_suffix;
							break;
						}
					}
				} else if (oldFile.isDirectory()) {
					
				}
			} while (false);
			
			// Reports the hint id; the handler shows it and clears the selection.
			if (iHintId != -1) {//检查失败，要给出相应的提示
				Message msg = new Message();
				msg.what = MessageType.TYPE_ERROR_HINT_RES;
				msg.obj = iHintId;
				mHandler.sendMessage(msg);
				return;
			}
			path.append(File.separator).append(newFileName);
			String newPath = path.toString();
			File newFile = new File(newPath);

			// An existing target with the same path means the name did not change; a different
			// path means the name is taken.
			if (newFile.exists()) {
				if (!oldPath.equals(newPath)) {
					// 命名的文件已经存在
					android.os.Message.obtain(mHandler, MessageType.TYPE_FILENAMEEXIST)
							.sendToTarget();
				} else {
					// 没有重命名
					android.os.Message.obtain(mHandler, MessageType.TYPE_FILENOTCHANGE)
							.sendToTarget();
				}
			} else {
				// 进行重命名
				boolean renamed = FileUtil.renameFile(newPath,oldPath);
				// On success, the new path is scanned and the old media record is deleted. APK and
				// document files also get a row inserted into FileUtil.OHTER_FILE_URI. DataManager
				// then records the rename and the list is refreshed.
				if (renamed) {// 更新文件列表
					mActivity.sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.parse("file://" + newPath)));
					// 删除旧路径的媒体库记录
					Uri deleteMediaUri = FileUtil.parseMedia(oldPath);
					mActivity.getContentResolver().delete(deleteMediaUri,MediaStore.MediaColumns.DATA + " = ?", new String[] { oldPath });
					int type = FileCache.CacheType.getFileCacheType(newPath);
					if (type == FileCache.CacheType.TYPE_APK
							|| type == FileCache.CacheType.TYPE_DOC) {
						ContentValues cv = new ContentValues();
						cv.put("_data", newPath);
						cv.put("_size", new File(newPath).length());
						// File.lastModified is in milliseconds, so dividing by 1000 stores
						// seconds; for example, 1,700,000,000,123 becomes 1,700,000,000.
						cv.put("date_modified",new File(newPath).lastModified()/1000);
						mActivity.getContentResolver().insert(
								FileUtil.OHTER_FILE_URI, cv);
					}
					
					// 将重命名的文件的信息进行更改
					DataManager.getInstance().update(oldPath, newPath, DataManager .getInstance().GetType(oldPath), FileOperationType.RENAME);
					mHandler.sendEmptyMessage(MessageType.TYPE_GETFILECOMPLETE);
					
					// 新文件所在目录是SD卡页的当前目录时，通知其刷新
					if (new File(newPath).getParent().equals(mFragment.getSDCardCurrentPath())) {
						Intent intent = new Intent();
						intent.putExtra(MessageList.ACTION_NAME, MessageList.ACTION_REFRESH);
						intent.putExtra(MessageList.PARAM_FILE_PATH, "");
						MessageList.AddCopyMessage(intent);
					}
				} else {
					mHandler.sendEmptyMessage(MessageType.TYPE_RENAME_UNKNOWN_FAILED);
				}
				mTempSelectedList.clear();
			}
		}
	}

	/**
	 * Puts larger positions first.
	 */
	private class SelectedListComparator implements Comparator<Integer> {

		@Override
		public int compare(Integer object1, Integer object2) {
			return object1 > object2 ? -1 : object1 == object2 ? 0 : 1;
		}
	}

	/**
	 * Finds the row's ImageView by its file-path tag. Rows scrolled off screen have no view, and a
	 * null drawable changes nothing.
	 */
	public void setListViewItemImage(String filePath, Drawable drawable) {
		ImageView imageView = (ImageView) mListView.findViewWithTag(filePath);
		if (imageView != null) {
			if (drawable != null) {
				imageView.setImageDrawable(drawable);
			}
		}
	}

	/**
	 * Attaching or detaching the adapter shows or empties the list without touching the data.
	 */
	public void setListViewVisible(boolean bVisible) {
		if (mListView != null) {
			if (bVisible) {
				mListView.setAdapter(mAdapter);
			} else {
				mListView.setAdapter(null);
			}
		}
	}
	
	/**
	 * Private; use create. The empty view is added to the list's parent, centered, and the list is
	 * set up for multiple choice. The page registers with DataManager for change events and sets
	 * the breadcrumb to the category root. It borrows the fragment's dialog builders and preloads
	 * the safe-box listing when the type needs it.
	 */
	private CategoryPage(FileCategoryFragment fragment, View root, int type) {
		mFragment = fragment;
		// The fragment is also the Activity, so both fields refer to the same object.
		mActivity = mFragment;
		mResolver = mActivity.getContentResolver();
		mSelectedList = new ArrayList<Integer>();
		mTempSelectedList = new ArrayList<Integer>();
		mRes = mActivity.getResources();
		mRoot = root;
		mType = type;
		mListView = (ListViewBase) mRoot.findViewById(R.id.categoryfileList);
		
		View emptyView = LayoutInflater.from(mActivity).inflate(R.layout.no_file_view, null);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		ViewGroup parentView = (ViewGroup) mListView.getParent();
		// The empty view is inserted beside the list so the ListView can swap to it when the
		// adapter is empty.
		parentView.addView(emptyView, layoutParams);
		mListView.setEmptyView(emptyView);
		
		//ListView支持Item的focus
		mListView.setItemsCanFocus(true);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mAdapter = new CategoryItemAdapter(mFragment, mType, this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(this);
		mListView.setDivider(null);
		setListListener();
		mDataManagerChang = new DataManager.ClaseDataManagerChang() {

			@Override
			public void DataManagerChang() {
				notifyCategoryDataChange();
			}
		};
		DataManager.AddClaseDataManagerChang(mDataManagerChang);

		mProgressDialog = new ProgressDialog(mFragment);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIndeterminate(false);

		mSpnnerData = mRes.getText(R.string.main_page) + File.separator
				+ mRes.getText(CategoryItemIds.mTexts[mType]);
		
		mFolderPathListView = (ListView) mRoot.findViewById(R.id.path_list);

		mPathNavigationBar = (ScrollViewPathNavigation) mRoot
				.findViewById(R.id.categoryPathNavigationBar);
		mPathNavigationBar.mObserver = this;
		
		// mCustomView is null on every new instance, so the action bar view is inflated here each
		// time.
		if (mCustomView == null) {
			mCustomView = LayoutInflater.from(mActivity).inflate(
					R.layout.actionbarview, null);
			textView = (TextView) mCustomView.findViewById(R.id.selectNumText);

			mActionModeButton = (ImageButton) mCustomView
					.findViewById(R.id.selectallButton);
			mActionModeButton.setOnClickListener(mOnSelectallListener);
		}

		//是保险箱时，去SafeBoxHandle拉数据
		if (mType == CategoryType.TYPE_SAFEBOX) {
			DataManager.getInstance().getSafeBoxFile(null);
		}

		mDetailBuilder = mFragment.getDetailDialogBuilder();
		mRenameBuilder = mFragment.getRenameDialogBuilder();
		mDeleteBuilder = mFragment.getDeleteDialogBuilder();
		mClearHisBuilder = mFragment.getClearHistoryDialogBuilder();
		myToolBar_Trans_Anim = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		
		if(mType == CategoryType.TYPE_SAFEBOX) {
		    initSafeBoxImportFileView();
		}

	}
	
	/**
	 * Deletes the snapshot positions one by one until done or until the cancel flag is set. For
	 * each file, it removes the media record, updates DataManager, reloads the safe-box listing
	 * for the parent directory, advances the progress bar, and refreshes the SD card page when it
	 * shows that directory.
	 */
	public class DeleteRunnable implements Runnable {
		@Override
		public void run() {
			// 按下标从大到小排序，依次删除时不影响其余条目的下标
			Collections.sort(mTempSelectedList, new SelectedListComparator());
			int length = mTempSelectedList.size();
			CategoryInfo categoryInfo = getCategoryInfo(mType);
			Collections.sort(mTempSelectedList, new SelectedListComparator());
			ProgressDialog progressDialog = getDeleteProgressDialog();
			progressDialog.setMax(length);
			progressDialog.setProgress(0);
			for (int i = 0; i < length && !isDeleteCancel(); i++) {
				int j = mTempSelectedList.get(i);
				String path = (String) categoryInfo.mFileInfo.get(j).get("filePath");
				FileUtil.deleteFile(path);
				Uri deleteMediaUri = FileUtil.parseMedia(path);
				mActivity.getContentResolver().delete(deleteMediaUri,MediaStore.MediaColumns.DATA + " = ?", new String[] { path });
				//更新DataManager
				DataManager.getInstance().update(path, null, DataManager.getInstance().GetType(path), FileOperationType.DELETE);
				// The parent directory is everything before the last '/'.
				DataManager.getInstance().getSafeBoxFile(path.substring(0, path.lastIndexOf('/')));
				mHandler.sendEmptyMessage(MessageType.TYPE_UPDATEPROGRESS);
				
				// 删除文件所在目录是SD卡页的当前目录时，通知其刷新
				if (new File(path).getParent()
						.equals(mFragment.getSDCardCurrentPath())) {
					Intent intent = new Intent();
					intent.putExtra(MessageList.ACTION_NAME,
							MessageList.ACTION_REFRESH);
					intent.putExtra(MessageList.PARAM_FILE_PATH,path);
					MessageList.AddCopyMessage(intent);
				}
			}
			mTempSelectedList.clear();
			// Resets the flag so the next delete starts uncancelled.
			setDeleteCancel(false);
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					getDeleteProgressDialog().setProgress(0);
				}
			});
			
			mHandler.sendEmptyMessage(MessageType.TYPE_GETFILECOMPLETE);
		}
	}
	private synchronized boolean isDeleteCancel() {
		return mDeleteCancel;
	}
	/**
	 * Shows the progress dialog before starting DeleteRunnable, so progress messages have an open
	 * dialog to update.
	 */
	private class DeleteButtonListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			//progress指示处理条目的数量，被选中的条目数此时是固定不变的，所以这边设置一次就可以了
			getDeleteProgressDialog().setMax(mTempSelectedList.size());
			getDeleteProgressDialog().show();
			new Thread(new DeleteRunnable()).start();
			dialog.dismiss();
		}
	}
	
	/**
	 * Drops the snapshot so no worker acts on it. It also serves as the detail dialog's OK button.
	 */
	private class CancleButtonListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (!mTempSelectedList.isEmpty()) {
				mTempSelectedList.clear();
			}
			dialog.dismiss();
		}
	}
	/**
	 * Built once. It cannot be cancelled and is closed only by mHandler's complete or
	 * rename-outcome messages.
	 */
	private ProgressDialog getRefreshDialog() {
		if (mRefreshDialog == null) {
			mRefreshDialog = new ProgressDialog(mActivity);
			mRefreshDialog.setTitle(R.string.refresh);
			mRefreshDialog.setMessage(mActivity.getString(R.string.refreshing));
			mRefreshDialog.setCancelable(false);
			mRefreshDialog.setIndeterminate(true);
		}
		return mRefreshDialog;
	}
	
	/**
	 * Replaces both buttons on the shared builder and formats the message with the count; for
	 * example, 3 selected rows fill the count with 3.
	 */
	private AlertDialog getDeleteDialog(int count) {
		mDeleteBuilder.setPositiveButton(R.string.confirm, new DeleteButtonListener());
		mDeleteBuilder.setNegativeButton(R.string.cancel, new CancleButtonListener());
		if(mDeleteDialog==null)
			mDeleteDialog =  mDeleteBuilder.create();
		mDeleteDialog.setMessage(String.format(
				mActivity.getString(R.string.confirm_delete_select_file), count));
		return mDeleteDialog;
	}
	/**
	 * Does nothing while this type's previous load is unfinished, or when the type has no slot in
	 * FileUtil.GetDataFinish. Otherwise it shows the refresh dialog, resets the per-type load
	 * flags and cache, and reloads.
	 */
	private void refreshData() {
		if (mType < FileUtil.GetDataFinish.length
				&& !FileUtil.GetDataFinish[mType]) {
			return;
		}
		
		if(mType < FileUtil.GetDataFinish.length) {
			getRefreshDialog().show();
			
			// Runs on every refresh, not only on the APK page.
			ApkUtil.getSelf().clearAllInfo();
			getCategoryInfo(mType).mFileInfo.clear();
			getCategoryInfo(mType).mTotalLength = 0;
			FileUtil.GetDataThreadStart[mType] = false;
			FileUtil.GetDataFinish[mType] = false;
			FileUtil.GetDataStartId[mType] = 0;
			FileUtil.GetDataThreadInterrupt[mType] = false;
			FileCache.getInstance().clear(mType);
			getCategoryData(mType);
		}
	}
	/**
	 * Branch order matters. While either toolbar is visible, a tap toggles the row's checkbox.
	 * Favourites and archive files open by kind or offer to drop a missing entry. Safe-box
	 * folders, marked by a "subFileNum" key, are entered. All other rows open the file or offer to
	 * drop a missing entry.
	 */
	private void clickItem(final Map<String, Object> map, final View view,
			final int position, long id) {
		String filePath = (String) map.get("filePath");
		boolean isArchiveFile = FileUtil.isArchiveFile(filePath);//是否是联束文件
		
		//当前列表处于选中模式的话，那么只需要把对应的条目给选中即可
		if(mToolbar !=null && mToolbar.getVisibility() == View.VISIBLE) {	//选中非保险箱模式
			CategoryItemAdapter.ViewHolder holder = (CategoryItemAdapter.ViewHolder)view.getTag();
			holder.checkbox.setChecked(!holder.checkbox.isChecked());	//改变复选框
		} else if (mToolbar2 !=null && mToolbar2.getVisibility() == View.VISIBLE) {	//选中保险箱模式
			CategoryItemAdapter.ViewHolder holder = (CategoryItemAdapter.ViewHolder)view.getTag();
			holder.checkbox.setChecked(!holder.checkbox.isChecked());	//改变复选框
		} else if (mType == CategoryType.TYPE_COLLECTION || isArchiveFile) {	//收藏列表或联束文件
			File file = new File(filePath);
			if (!file.exists()) { //文件不存在
				// For favourites and archives, a missing file is looked up and removed by position
				// in the current category.
				CategoryInfo categoryInfo = DataManager.getInstance().mArrayCategory[mType];
				// The clicked position doubles as the index into the category list.
				String fileName = (String) categoryInfo.mFileInfo.get(position).get("fileName");
				new AlertDialog.Builder(mFragment)
						.setTitle(
								String.format(mRes
										.getString(R.string.collection_folder_unexit), fileName))
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Removes by the position captured when the row was
										// tapped.
										categoryInfo.mFileInfo.remove(position);
										notifyCategoryDataChange();
									}
								}).setNegativeButton(R.string.cancel, null).create().show();
				
			} else if (file.isDirectory() || isArchiveFile) {	//目录和联束文件交给SD卡页打开
				MessageList.AddOpenMessage(filePath);
				FileCategoryFragment.goSDCard();
			} else {
				FileUtil.OpenFile(mFragment, filePath);
			}
		} else if (mType == CategoryType.TYPE_SAFEBOX) {
			// Entering a folder extends the breadcrumb, so "Home/Safe" plus folder "photos"
			// becomes "Home/Safe/photos".
			if (map.containsKey("subFileNum")) {
				DataManager.getInstance().getSafeBoxFile(map.get("filePath").toString());
				mSelectedList.clear();
				mSpnnerData = mSpnnerData + "/" + map.get("fileName").toString();
				mPathNavigationBar.upDateCurrentPath(mSpnnerData,ScrollViewPathNavigation.PathType_Category);
				pathChange();
				notifyCategoryDataChange();
			} else {
				contextOpenFile(map.get("filePath").toString());
			}
		} else {//处理category中文件列表的点击事件
			File file = new File(filePath);
			if (!file.exists()) { //文件不存在
				new AlertDialog.Builder(mFragment)
						.setTitle(
								String.format(
										mFragment.getResources()
												.getText(
														R.string.collection_folder_unexit)
												.toString(),
												DataManager
														.getInstance().mArrayCategory[mType].mFileInfo
														.get(position)
														.get("fileName")
														.toString()
												))
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										DataManager.getInstance().mArrayCategory[mType].mFileInfo
												.remove(position);
										notifyCategoryDataChange();
									}
								}).setNegativeButton(R.string.cancel, null).create().show();
				
			} else {
				FileUtil.OpenFile(mFragment, filePath);
			}
		}
	}
	
	/**
	 * Reuses the idle-scroll path to load info for the rows now on screen.
	 */
	private void getIconInIdleState() {
		onScrollStateChanged(mListView, SCROLL_STATE_IDLE);
	}
	
	/**
	 * The resolver argument is ignored; the page's own mResolver is passed on.
	 */
	public void startGetItemInfo(ContentResolver resolver, int firstPos,
			int lastPos) {
		mAdapter.startGetItemInfo(mResolver, firstPos, lastPos);
	}

	private void prepareDialog(int id, Dialog dialog) {
	}
	
	/**
	 * Fills the shared detail builder from the first selected row. The location is the text before
	 * the last '/', or null when that index is 0 or missing: "/sdcard/a.txt" gives "/sdcard" and
	 * "/a" gives null. The time uses the pattern year-month-day hour:minute.
	 */
	private AlertDialog getDetailDialog(){
		int position = mSelectedList.get(0);
		CategoryInfo category = getCategoryInfo(mType);
		
		Map<String, Object> map = category.mFileInfo.get(position);
		String filePath = (String) map.get("filePath");
		String parentPath = filePath;
		int idx = parentPath.lastIndexOf("/");
		if(idx > 0) {
			parentPath = parentPath.substring(0, idx);//获得上级目录
		} else {
			parentPath = null;
		}
		mDetailBuilder.setFileLocation(parentPath);
		String fileName = (String) map.get("fileName");
		mDetailBuilder.setCancelable(true);
		mDetailBuilder.setFileName(fileName, TextUtils.TruncateAt.START);
		long fileSize = FileUtil.getFileSize(filePath);
		mDetailBuilder.setFileSize(CapacityUtil.Capa2Str(fileSize));
		//添加文件时间信息
		long fileTime = (Long)map.get("lastModifiedTime");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(fileTime);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		mDetailBuilder.setFileTime(df.format(cal.getTime()));
			mDetailBuilder.setPositiveButton(mRes.getString(R.string.confirm), new CancleButtonListener());
			// Reuses the dialog already held by the builder, if there is one.
			return mDetailBuilder.getDialog() != null ? mDetailBuilder.getDialog() : mDetailBuilder.create();
	}
	
	/**
	 * Inflates a fresh view and creates a new dialog on every call. The positive button starts as
	 * null and is replaced in onShow with a RenameButtonListener bound to the current row map and
	 * text field.
	 */
	private AlertDialog getRenameDialog() {
		
		View view = LayoutInflater.from(mFragment).inflate(
				R.layout.renamedialog, null);
		mRenameBuilder.setTitle(R.string.input_new_file_name);
		mRenameBuilder.setView(view);
		final EditText nameEditText = (EditText) view
				.findViewById(R.id.renamedialog_edit);

		mRenameBuilder.setNegativeButton(R.string.cancel, new CancleButtonListener());
		mRenameBuilder.setPositiveButton(R.string.confirm,null);
		
			mRenameDialog =mRenameBuilder.create();
			mRenameDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					int renameIndex;
					renameIndex=mTempSelectedList.get(0);
					Map<String, Object> tempMap = getCategoryInfo(mType).mFileInfo.get(renameIndex);
					String originalName = (String) tempMap.get("fileName");
					nameEditText.setText(originalName);
					int end;
					if (originalName.lastIndexOf(".") == -1)
						end = originalName.length();

					else
						end = originalName.lastIndexOf(".");	
					// Selects the name without its extension: "report.pdf" selects "report", and a
					// name with no dot is fully selected.
					nameEditText.setSelection(0,end);
					
					InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(nameEditText, 0); 
					((AlertDialog)dialog).setButton(DialogInterface.BUTTON_POSITIVE, mRes.getString(R.string.confirm),new RenameButtonListener(tempMap, nameEditText));
					
				}
			});
			// Cancelling discards the snapshot, so a later rename does not reuse it.
			mRenameDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					mRenameDialog.dismiss();
					if (!mTempSelectedList.isEmpty()) {
								mTempSelectedList.clear();
					}
				}
			});
		return  mRenameDialog;

	}
	/**
	 * Set by pathChange; true while the safe-box root is shown.
	 */
	public boolean InSafeBoxMainPage = true;
	private ProgressDialog moveToSafeProgressDialog = null;
	/**
	 * Built on first use.
	 */
	private BackKeyProgressDialog getDeleteProgressDialog() {
		if (mDeleteProgressDialog == null) {
			initDeleteProgressDialog();
		}
		return mDeleteProgressDialog;
	}
	private BackKeyProgressDialog initDeleteProgressDialog() {
		mDeleteProgressDialog = new BackKeyProgressDialog(mActivity);
		mDeleteProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDeleteProgressDialog.setTitle(R.string.delete);
		mDeleteProgressDialog.setMessage(mActivity.getString(R.string.deleting));
		mDeleteProgressDialog.setCancelable(false);
		mDeleteProgressDialog.setIndeterminate(false);
		return mDeleteProgressDialog;
	}
	/**
	 * Action-bar button that toggles between selecting every row and clearing the selection.
	 */
	private View.OnClickListener mOnSelectallListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isSelectAll) {
				selectAll();
				isSelectAll = false;
				DataManager.recordAct(mFragment, 23);
			} else {
				unSelectAll();
				DataManager.recordAct(mFragment, 23);
			}
		}
	};

	// 把选中的保险箱文件加入移出队列，然后转到SD卡页
	public View.OnClickListener mRemoveListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			List<Integer> selectedItems = mSelectedList;
			for (int i = 0; i < selectedItems.size(); i++) {
				int j = selectedItems.get(i);
				// Skips positions at or past the end of the list and queues one
				// ACTION_REMOVE_SAFEBOX message per remaining path.
				if (j < DataManager.getInstance().mArrayCategory[mType].mFileInfo.size()) {
					Map<String, Object> itemMap = DataManager.getInstance().mArrayCategory[mType].mFileInfo.get(j);
					Intent intent = new Intent();
					intent.putExtra(MessageList.ACTION_NAME, MessageList.ACTION_REMOVE_SAFEBOX);
					intent.putExtra(MessageList.PARAM_FILE_PATH, itemMap.get("filePath").toString());
					MessageList.AddCopyMessage(intent);
				}
			}
			if (selectedItems.size() > 0) {
				FileCategoryFragment.goSDCard();
			}
		}
	};

	public static synchronized void setDeleteCancel(boolean deleteCancel) {
		mDeleteCancel = deleteCancel;
	}

	private void showShortToast(Context context, int resId) {//Toast.LENGTH_SHORT = 0
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	private void showLongToast(Context context, int resId) {//Toast.LENGTH_LONG = 1;
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	
	/**
	 * The only way to build a page.
	 */
	public static CategoryPage create(FileCategoryFragment fragment, View root, int type) {
		return new CategoryPage(fragment, root, type);
	}

	/**
	 * Reads the media scanner state on the calling thread, then after 100 ms starts a worker
	 * thread. APK and document lists are filled here through FileUtil.GetFiles, which also sets
	 * the total length and the finished flag. Other types are loaded by the main page.
	 */
	private void getCategoryData(int type) {
		final boolean isScanning = MediaScannerUtil.isMediaScannerScanning(mResolver);
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
		    	new Thread() {
					@Override
					public void run() {
						if(mType == CategoryType.TYPE_APK || mType == CategoryType.TYPE_DOC) {
							//更新总长度
							CategoryInfo info = getCategoryInfo(mType);
							getCategoryInfo(mType).mTotalLength = FileUtil.GetFiles(info.mFileInfo, mResolver, mType);
							FileUtil.GetDataFinish[mType] = true;
						} else {
							if (mFragment.getMainPage() != null) {
								mFragment.getMainPage().getCategoryData(isScanning, mType);
							}
						}
						// This closes the refresh dialog that refreshData opened.
						mHandler.sendEmptyMessage(MessageType.TYPE_GETFILECOMPLETE);
					}
				}.start();
				
			}
		},100);
	}	

	private CategoryInfo getCategoryInfo(int type) {
		return DataManager.getInstance().mArrayCategory[type];
	}

	/**
	 * removeAll on itself empties the list. Choices are cleared and a redraw is posted.
	 */
	public void unSelectAll() {
		mSelectedList.removeAll(mSelectedList);
		mListView.clearChoices();
		notifyCategoryDataChange();
	}

	/**
	 * Compares against the static type, which belongs to the most recently built page.
	 */
	public static boolean checkCurPageTye(int type) {
		return mType == type;
	}
	
}
