/*
 * Backs a file-browser activity that lists one folder of the SD card, or one level inside a zip or
 * rar archive, into mData, sorts it with the inner comparators and shows it through FileAdapter,
 * loading apk, image and video thumbnails off the UI thread. Checking rows fills mSelectFileList,
 * which drives the bottom toolbar. Copy and cut set the static mFileOpt and show the paste
 * toolbar, whose paste button runs NormalPasteRunnable on a plain thread, or PasteFromArchiveTask
 * for archive entries. Delete, rename, safe-box moves and folder sizing run on AsyncTasks or
 * threads that report back through runOnUiThread or through messages to mHandler, which this class
 * reads but does not assign. The static flags mDeleteCancel and mCopyCancel carry cancellation
 * from dialog buttons into those workers and are reset when a job ends.
 */
package com.tencent.FileManager.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.FileManager.DataManager;
import com.tencent.FileManager.DialogManager;
import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.SafeBoxHandle;
import com.tencent.FileManager.ThumbCache;
import com.tencent.FileManager.UpdateThumbCache;
import com.tencent.FileManager.components.BottomToolbarPaste;
import com.tencent.FileManager.components.ListViewBase;
import com.tencent.FileManager.components.ScrollViewPathNavigation;
import com.tencent.FileManager.components.dialogs.BackKeyProgressDialog;
import com.tencent.FileManager.components.dialogs.DeleteDialog;
import com.tencent.FileManager.components.dialogs.DetailDialog;
import com.tencent.FileManager.types.CategoryInfo;
import com.tencent.FileManager.types.FileItem;
import com.tencent.FileManager.utils.ApkUtil;
import com.tencent.FileManager.utils.FileCache;
import com.tencent.FileManager.utils.RarUtil;
import com.tencent.FileManager.utils.ZipUtils;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.io.FileFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SDCardBase extends Activity implements AbsListView.OnScrollListener {
	/**
	 * Set by mDeleteCancelListener and polled by DeleteTask and calculateDeleteProgressMax between
	 * entries; being static, one flag is shared by every instance, so DeleteTask clears it in both
	 * onCancelled and onPostExecute.
	 */
	public static boolean mDeleteCancel = false;

	/**
	 * Set by the paste dialog's cancel button, mCopyCancelListener and the overwrite dialog;
	 * polled by getAllFileSizeAndUpdate, NormalPasteRunnable, PasteListener.isCancelled and
	 * PasteFromArchiveTask. Static, so it is shared by every instance.
	 */
	public static boolean mCopyCancel = false;
	/**
	 * Puts folders (mSubFileNum >= 0) before every other entry, then orders names with mCompator;
	 * for example the folder "b" sorts ahead of the file "a.txt".
	 */
	public class ComparatorName implements Comparator<Object> {
		public int compare(Object a, Object b) {
			int result = 0;
			FileItem item_a = (FileItem) a;
			FileItem item_b = (FileItem) b;
			// The code treats a negative mSubFileNum as a non-folder entry, which covers plain
			// files and archives alike.
			if (item_a.mSubFileNum < 0 && item_b.mSubFileNum >= 0) // a is a file
				result = 1;
			else if (item_a.mSubFileNum >= 0 && item_b.mSubFileNum < 0) // b is a file 
				result = -1;
			else
				result = SDCardBase.this.mCompator.compare(item_a.mFileName, item_b.mFileName);
			return result;
		}
	}
	/**
	 * Caches the child views of one list row in the row's tag, so getView can rebind a recycled
	 * convertView without calling findViewById again.
	 */
	class ViewHolder {
		public TextView mFileNameSubFileNumView;
		public TextView mFileTimeSizeView;
		public CheckBox mCheckBox;
		public ImageView mImageView;
		public View mDevideLine;
		public String  mFileName = null;
	}
	/**
	 * Folders first, ordered by name; non-folders are ordered by their suffix from the last dot,
	 * for example "b.jpg" before "a.txt" because ".jpg" precedes ".txt". Equal suffixes return 0,
	 * so a stable sort leaves those rows in their listing order.
	 */
	public class ComparatorType implements Comparator<Object> {

		public int compare(Object a, Object b) {
			int result = 0;
			FileItem item_a = (FileItem) a;
			FileItem item_b = (FileItem) b;
			if (item_a.mSubFileNum < 0 && item_b.mSubFileNum >= 0) // a is a file
				result = 1;
			else if (item_a.mSubFileNum >= 0 && item_b.mSubFileNum < 0) // b is a file 
				result = -1;
			else if (item_a.mSubFileNum >= 0 && item_b.mSubFileNum >= 0) // both are folders
				result = SDCardBase.this.mCompator.compare(item_a.mFileName, item_b.mFileName);
			else {
				// With no dot, lastIndexOf gives -1 and the start becomes 0, so the whole name is
				// compared; "README" against "x.md" compares "README" with ".md".
				int start_a = item_a.mFileName.lastIndexOf(".");
				if (start_a < 0)
					start_a = 0;
				int start_b = item_b.mFileName.lastIndexOf(".");
				if (start_b < 0) 
					start_b = 0;
				result = SDCardBase.this.mCompator.compare(item_a.mFileName
						.substring(start_a, item_a.mFileName.length()),
						item_b.mFileName.substring(start_b, item_b.mFileName
								.length()));
			}
			return result;
		}
	}

	/**
	 * Folders first, ordered by name; non-folders by mFileSize ascending, so a 10-byte file
	 * precedes a 2000-byte one.
	 */
	public class ComparatorSize implements Comparator<Object> {
		public int compare(Object a, Object b) {
			int result = 0;
			FileItem item_a = (FileItem) a;
			FileItem item_b = (FileItem) b;
			if (item_a.mSubFileNum < 0 && item_b.mSubFileNum >= 0) // a is a file
				result = 1;
			else if (item_a.mSubFileNum >= 0 && item_b.mSubFileNum < 0) // b is a file 
				result = -1;
			else if (item_a.mSubFileNum >= 0 && item_b.mSubFileNum >= 0) // both are folders
				result = SDCardBase.this.mCompator.compare(item_a.mFileName, item_b.mFileName);
			else {
				// Explicit comparisons of the long sizes rather than subtraction, so the result is
				// exactly -1, 0 or 1.
				if (item_a.mFileSize < item_b.mFileSize) 
					result = -1;
				else if (item_a.mFileSize == item_b.mFileSize) 
					result = 0;
				else 
					result = 1;
			}
			return result;
		}
	}

	/**
	 * Folders before non-folders; inside each group the newer mFileTime comes first, and unlike
	 * the other comparators folders are also ordered by time, not by name.
	 */
	public class ComparatorTime implements Comparator<Object> {
		public int compare(Object a, Object b) {
			int result = 0;
			FileItem item_a = (FileItem) a;
			FileItem item_b = (FileItem) b;
			if (item_a.mSubFileNum < 0 && item_b.mSubFileNum >= 0) // a is a file
				result = 1;
			else if (item_a.mSubFileNum >= 0 && item_b.mSubFileNum < 0) // b is a file 
				result = -1;
            else {
            	// Inverted on purpose for newest first: a time of 2000 against 1000 returns -1, so
            	// the item changed at 2000 is listed first.
            	if (item_a.mFileTime < item_b.mFileTime) 
					result = 1;
				else if (item_a.mFileTime == item_b.mFileTime) 
					result = 0;
				else 
					result = -1;
            }
				
			return result;
		}
	}

    /**
     * Deletes in two passes on a background thread: it first collects every path under the
     * selection, children before their folder, while raising the dialog maximum, then deletes in
     * that order so each folder is already empty when its turn comes.
     */
    public class DeleteTask extends AsyncTask<Integer, Integer, Integer> {
		private ArrayList<String> mList = new ArrayList<String>();
		public DeleteTask(ArrayList<String> list) {
			// The snapshot comes from mSelectFileList, so later changes to the selection while the
			// task runs do not alter what is deleted.
			this.mList.addAll(mSelectFileList);
			mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel),
					mDeleteCancelListener);
			mProgressDialog.setTitle(getText(R.string.delete));
			mProgressDialog.setMessage(mContext.getString(R.string.calculate_sub_file));
			// Provisional maximum; onPreExecute resets it to 0 and calculateDeleteProgressMax
			// raises it as entries are counted.
			mProgressDialog.setMax(mList.size());
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Filled in post-order by calculateDeleteProgressMax, for example [A/x, A/y, A] for a
			// folder A holding x and y.
			ArrayList<String> arrPath = new ArrayList<String>();
			int size = mList.size();
			for (int i = 0; i < size; i++) {
				if (mDeleteCancel) {
					cancel(true);
					return 0;
				}
				String path = mList.get(i);
				// 计算要删除的文件列表
				arrPath.addAll(calculateDeleteProgressMax(path));
			}
			// 计算完毕，更新提示信息
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mProgressDialog.setMessage(mContext.getString(R.string.deleting));
				}
			});
			// 循环删除
			int count = arrPath.size();
			// A cancel between two deletions stops at once; entries already deleted stay deleted
			// and onCancelled reloads the list.
			for (int i = 0; i < count; i++) {
				if (mDeleteCancel) {
					cancel(true);
					return 0;
				}
				String path = arrPath.get(i);
				File file = new File(path);
				// The media store row and DataManager entry are removed only when the delete
				// succeeded.
				if(file.delete()){
                    Uri uri = FileUtil.parseMedia(path);
                    mContext.getContentResolver().delete(uri, "_data = ?",
                            new String[] { path });

					DataManager.getInstance().update(path,null, DataManager
							.getInstance().GetType(path), FileUtil.FileOperationType.DELETE);
				}
				// A failed delete still advances the bar, so the count reflects entries handled,
				// not entries removed.
				int max = mProgressDialog.getMax();
				int current = mProgressDialog.getProgress();
				// Progress is the number handled so far; with 10 entries the third pass publishes
				// 3, and nothing is published while the maximum is still 0.
				if (max > 0 && current < max) {
					publishProgress(i + 1);
				}
			}
			return 0;
		}
		// 取消删除
		@Override
		protected void onCancelled() {
			// Runs on the UI thread after cancel(true) from doInBackground, and does the same
			// cleanup as onPostExecute so the dialog closes and the list shows what is left.
			super.onCancelled();
			// Reset here so the next delete is not aborted at once, nor the next paste.
			mDeleteCancel = false;
			mCopyCancel = false;
			mProgressDialog.dismiss();
			SDCardFragment.mFileOpt = FileOptNone;
			refresh();
			unSelectAll();
		}
		@Override
		protected void onPostExecute(Integer result) {
			mDeleteCancel = false;
			mCopyCancel = false;
			mProgressDialog.dismiss();
			refresh();
			unSelectAll();
			SDCardFragment.mFileOpt = FileOptNone;
		}
		@Override
		protected void onPreExecute() {
			// mCurrentSize is the static counter that calculateDeleteProgressMax increments per
			// entry, so it must start at 0 before counting begins.
			mCurrentSize = 0;
			mProgressDialog.setMax(mCurrentSize);
			mProgressDialog.setProgress(0);
			mProgressDialog.show();
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// updateDeleteProgressMax may run first and show the dialog; this only re-shows it if
			// it was dismissed.
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
			mProgressDialog.setProgress(values[0]);
		}
     }

	/**
	 * Empty hook for subclasses that sit inside a pager.
	 */
	public void setViewPagerRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {};
	protected void deleteDirAndFile(String file){
		ArrayList<String> delelte = new ArrayList<String>();
		// DataManager is told about the deletion of the top path only when FileUtil.deleteFile
		// returns a non-empty list; a null or empty result leaves DataManager untouched.
		delelte = FileUtil.deleteFile(file);
		if( delelte != null && delelte.size() > 0){
			DataManager.getInstance().update(file, file, DataManager
					.getInstance().GetType(file), FileUtil.FileOperationType.DELETE);
		}
	}
	private ArrayList<String> calculateDeleteProgressMax(String path) {
		// Returns the paths under path in post-order and adds one to mCurrentSize per file or
		// folder, pushing the count to the dialog; a cancel or a missing path returns whatever was
		// collected so far.
		ArrayList<String> arrPath = new ArrayList<String>();
		if (mDeleteCancel) {
			return arrPath;
		}
		File file = new File(path);
		if (!file.exists()) {
			return arrPath;
		}
		if (file.isDirectory()) {
			if (mDeleteCancel) 
				return arrPath;
			
			mCurrentSize++;
			File[] files = file.listFiles();
			// A null from listFiles, as for an unreadable folder, is treated as an empty folder,
			// so the folder itself is still listed for deletion.
			for (File f: files != null ? files : new File[0]) {
				if (mDeleteCancel) 
					return arrPath;
				
				arrPath.addAll(calculateDeleteProgressMax(f.getAbsolutePath()));
			}
			// The folder is added only after all its children, which is what lets the delete pass
			// remove it with File.delete.
			arrPath.add(file.getAbsolutePath());
			updateDeleteProgressMax(mCurrentSize);
		} else if (file.isFile()) {
			if (mDeleteCancel) 
				return arrPath;
			
			arrPath.add(file.getAbsolutePath());
			mCurrentSize++;
			updateDeleteProgressMax(mCurrentSize);
		}
		return arrPath;
	}
	private void initCancelListener() {
		// Cancel button of the paste toolbar: forgets the archive source, hides the toolbar, which
		// also clears the selection, and ends the pending copy or cut.
		mOnCancelListener = new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				mSourceArchiveFilePath = null;
				hideToolbar();
				mFileOpt = FileOptNone;
			}
			
		};
	}

	protected View.OnClickListener mOnCancelListener;
	protected View.OnClickListener mOnMoveListener;

	/**
	 * Shows "done/total" sizes in the paste dialog; assigned in getPasteDialog.
	 */
	protected TextView mPasteCapacity;
	/**
	 * Formatted total size of the paste, rebuilt by getAllFileSizeAndUpdate and read by the
	 * progress callback.
	 */
	protected String mTotalPasteCapacity;
	protected ImageView mSelect_all;
    private void updateDeleteProgressMax(final int max) {
		// Called from the background thread, so the dialog is only touched inside a runnable
		// posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
				mProgressDialog.setMax(max);
			}
		});
	}
	/**
	 * 100 << 10 is 102400 bytes, that is 100 KiB.
	 */
	static final int FILE_SIZE_THRESHOLD_COPY = 100 << 10;

	private final static int RESULT_DONE = 0;
    /**
     * Values for mFileOpt; getFileOperationType maps them to FileUtil.FileOperationType, and
     * FileOptNone means no copy, cut, delete or safe-box move is pending.
     */
    public static final int FileOptNone = 0;
	public static final int FileOptCopy = 1;
	public static final int FileOptCut = 2;
	public static final int FileOptRemoveFromSafeBox = 3;
	public final static int FileOptDelete = 4;
	public final static int FileOptMoveToSafeBox = 5;
	public final static int FileOptPathRefresh = 6;
	/**
	 * Static, so the pending operation is shared by every instance; each job sets it back to
	 * FileOptNone when it finishes or is cancelled.
	 */
	public static int mFileOpt = FileOptNone;

	/**
	 * Shared counter used by DeleteTask while counting entries and by PasteFromArchiveTask while
	 * extracting; each resets it before use.
	 */
	protected static int mCurrentSize = 0;
	protected Context mContext;
	protected List<FileItem> mData = new ArrayList<FileItem>();
	protected TextView mPastePercentage;
	Handler mHandler;
	/**
	 * Collator for Locale.CHINA, so names are ordered by that locale's collation rules rather than
	 * by raw character codes; all name and suffix comparisons go through it.
	 */
	protected Comparator mCompator = Collator.getInstance(Locale.CHINA);
	protected Resources mRes;
	protected ListViewBase mListView;
	protected ProgressDialog mProgressDialogSafeBox;
	protected View mNoFileView;

	protected ScrollViewPathNavigation mPathNavigationBar;
	protected FileAdapter mFileAdapter;

	protected ThumbCache mThumbCache = ThumbCache.getSelf();
	
	private ContentResolver mResolver;
	boolean isSelectAll = false;
	/**
	 * Current folder; inside an archive it is the archive path followed by "/" and the inner path,
	 * which getAllFile and getAllFileItemsInPath strip off again.
	 */
	StringBuffer mDirPath = new StringBuffer();
	/**
	 * Root that the copy button jumps to when the source is an archive, so the destination is
	 * chosen outside it.
	 */
	StringBuffer mSDCardPath = new StringBuffer();
	/**
	 * Saved list positions; when mBackTopFolder is set, ScanDir scrolls to the first entry and
	 * removes it.
	 */
	List<Integer> mLastPos = new ArrayList<Integer>();
	String mSelectedItemPath;

	/**
	 * Rows in the visible range that still lack a cached thumbnail; filled by
	 * getFileListToGetThumb and consumed by GetItemInfoTask.
	 */
	private ArrayList<FileItem> mFileItemList;

	ProgressDialog mProgressDialogRenameFile;
	/**
	 * True while a ScanDir runs; enterFolderOrOpenFile ignores further requests until
	 * ScanDir.onPostExecute clears it.
	 */
	boolean mStartScanDir = false;
	ScanDir mScanDir;
	private GetItemInfoTask mGetItemInfoTask;
	ProgressDialog mProgressDialogEnterDir;
	ProgressDialog mProgressSort;
    /**
     * Range stored by startGetItemInfo when it cancels a running task, so that
     * GetItemInfoTask.onCancelled can restart on it.
     */
    private int mStart;
	private int mEnd;

	ProgressDialog mProgressRefreshDialog;
	protected long mAllSelectedFileSize;
	int mSetSelect = -1;
	/**
	 * Absolute paths of the checked rows in the order they were checked; every toolbar action
	 * reads it.
	 */
	List<String> mSelectFileList = new ArrayList<String>();
	/**
	 * Menu id of the current sort, name by default; fileSort stores it so later scans and
	 * getCurrentComparator reuse the same order.
	 */
	int sortType = R.id.menu_sort_name;
	boolean isShowAllFile = false;
	/**
	 * Non-null while browsing inside an archive, which switches listing to ZipUtils or RarUtil and
	 * changes the toolbars.
	 */
	String mArchiveFilePath;
	protected ImageView mDelete;
	protected ImageView mUnSelect_all;
	protected ImageView mCopy;
	protected ImageView mCut;
	protected ImageView mShare;
	protected ImageView mMove_to_safe;
	protected ImageView mCollection;
	protected ImageView mCancel_collection;
	protected ImageView mRename;
	protected ImageView mDetail;
	boolean mFromBluetoothCategory = false;

	private MoveToSafeBox mMoveToSafeBox;

	/**
	 * Sent as arg1 of each CopyProgressIncrease message; RenameRunnable sets it to 0 and 1 only
	 * while reporting.
	 */
	private int mScanNum = 0;
	boolean mFromFiledownCategory = false;

	/**
	 * Checked on every listing, so toggling isShowAllFile takes effect on the next scan without
	 * rebuilding the filter.
	 */
	private FileFilter mFileFilter = new FileFilter() {

		@Override
		public boolean accept(File pathname) {
			if (isShowAllFile) {
				return true;
			} else {
				return !pathname.isHidden();
			}
		}
	};
	protected LinearLayout mToolbar;
	protected LinearLayout mToolbar2;
	protected BottomToolbarPaste mPasteToolbar;
	
	/**
	 * One dialog shared by DeleteTask and PasteFromArchiveTask, created in onCreate and retitled
	 * by each task.
	 */
	protected BackKeyProgressDialog mProgressDialog;
	protected ImageView mMore;
	/**
	 * Bytes pasted so far across all sources; onPasteProgressUpdate adds each increment and
	 * NormalPasteRunnable resets it.
	 */
	private long mCurPasteProgress = 0;

	private UpdateThumbCache mThumbUpdater;
	protected void initToolbar() {
		// Both listeners must exist before setListener, which receives the current field values;
		// calling it first would hand it nulls.
		initCancelListener();
		initPasteListener();

		mPasteToolbar = (BottomToolbarPaste) this
				.findViewById(R.id.toolbar_paste);
		mPasteToolbar.setListener(mOnPasteListener, mOnCancelListener);
	}
	// paste工具栏中的paste操作的监听器
	protected View.OnClickListener mOnPasteListener;
	/**
	 * Sums FileUtil.getFileSize over the direct children and publishes the running total after
	 * each one, so the size in the detail dialog grows while counting. The total is a long.
	 */
	class GetFileSize extends AsyncTask<Integer, Long, Long> {

		/**
		 * Reads mSelectedItemPath when the task runs; a null from listFiles counts as no children,
		 * and a plain file returns its size without any progress update.
		 */
		@Override
		protected Long doInBackground(Integer... params) {
			File selectedFile = new File(mSelectedItemPath);
			if (selectedFile.isDirectory()) {
				long fileSize = 0;
				File[] subfiles = selectedFile.listFiles();
				for (File file : subfiles != null ? subfiles : new File[0]) {
					fileSize += FileUtil.getFileSize(file.getAbsolutePath());
					publishProgress(fileSize);
				}
				return fileSize ;
			} else {
				return FileUtil.getFileSize(mSelectedItemPath);
			}
		}

		private void updateDialog(long size){
			// Both progress updates and the final result go through here on the UI thread, so the
			// shown size grows until counting ends.
			mDetailDialogBuilder.setFileSize(FileUtil.GetFileSizeByStr(size));
		}
		@Override
		protected void onPostExecute(Long result) {
			updateDialog(result);
		}

		// 这个放在任务执行之前
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		// 这里的Long参数对应AsyncTask中的第二个参数
		@Override
		protected void onProgressUpdate(Long... value) {
			updateDialog(value[0]);
		}
	}

	/**
	 * getDetailDialog cancels the previous task before starting a new one, so an older count
	 * cannot overwrite the size of the newly chosen item.
	 */
	private GetFileSize mGetFileSize = null;
    private DialogManager mDialogManager;
	private DetailDialog.DetailDialogBuilder mDetailDialogBuilder;
	/**
	 * Built once by getPasteDialog and reused for every paste.
	 */
	private AlertDialog mPasteDialog;
	protected ProgressBar mPasteDialogBar;
	protected TextView mPasteDialogMessage;

	/**
	 * 统计文件（夹）的总大小，累加到 mAllSelectedFileSize 并更新显示
	 */
	private long getAllFileSizeAndUpdate(String path) {
		// Walks the tree recursively; only plain files add their length to mAllSelectedFileSize,
		// and a folder's return value stays 0 because its children's results are not summed here.
		// A folder holding files of 100 and 300 bytes raises the field by 400 and returns 0.
		if (mCopyCancel) {
			return 0;
		}
		long size = 0;
		File file = new File(path);
		if (file.exists()) {
			if (mCopyCancel) {
				return 0;
			}
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files != null ? files : new File[0]) {
					if (mCopyCancel) {
						return 0;
					}
					// 子文件的大小在递归中累加
					getAllFileSizeAndUpdate(f.getAbsolutePath());
				}
			} else if (file.isFile()) {
				size = file.length();
			}
		}
		mAllSelectedFileSize += size;
		mTotalPasteCapacity = FileUtil.GetFileSizeByStr(mAllSelectedFileSize);
		// Posts the running total after every call, so the dialog shows "0/<total>" growing while
		// the sizes are counted.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPasteCapacity.setText("0/" + mTotalPasteCapacity);
			}
		});
		return size;
	}

	/**
	 * 拷贝和剪切
	 */
	protected class NormalPasteRunnable implements Runnable {

		/** 没有错误 */
		private final static int NO_ERROR = -1;
		/**
		 * Outcomes of checking one source; mError holds the current one and NO_ERROR means the
		 * source may be pasted.
		 */
		private final static int ERROR_PASTE_INTO_SELF = 0;
		private final static int ERROR_SAME_NAME = 1;
		private final static int ERROR_FILE_NOT_EXISTS = 2;
		/** 错误提示的信息 */
		private int mError = NO_ERROR;
		/**
		 * The worker waits on this while the overwrite dialog is open; the dialog buttons wake it
		 * through continuePaste.
		 */
		private final Object mLock = new Object();

		/**
		 * Called on the UI thread by the overwrite dialog's buttons and its cancel listener to
		 * release the waiting worker.
		 */
		private void continuePaste() {
			synchronized (mLock) {
				mLock.notifyAll();
			}
		}

		/**
		 * Remembered answers to the overwrite dialog, applied to every later clash in this paste
		 * and cleared when the paste ends.
		 */
		private boolean mSkipAll = false;
		private boolean mCoverAll = false;

		/**
		 * Runs on a plain thread: it sizes all sources first, refuses the paste when the total is
		 * not below the free space, then pastes each source into mDirPath. On a name clash it
		 * opens a dialog on the UI thread and blocks until a button answers.
		 */
		@Override
		public void run() {
			mCurPasteProgress = 0;

			/** 源文件列表 */
			final ArrayList<String> srcFilePaths = new ArrayList<String>();
			/** 目标文件夹的路径 */
			final String dstDirPath = mDirPath.toString();
			/** 复制一份选中列表，防止处理过程中列表内容被修改 */
			srcFilePaths.addAll(mSelectFileList);
			/** 源文件的个数 */
			final int nSrcFiles = srcFilePaths.size();

			mAllSelectedFileSize = 0; // 要保证getAllFileSizeAndUpdate()能够正确执行
			for (int i = 0; i < nSrcFiles; ++i) {
				getAllFileSizeAndUpdate(srcFilePaths.get(i));
			}

			// A total equal to or above the available space aborts before any byte is copied;
			// otherwise the bar switches to percent with a maximum of 100.
			if (mAllSelectedFileSize < FileUtil.getSDCardAvailable()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
                        mPasteDialogMessage.setText(mContext.getString(R.string.copying));
						mPasteDialogBar.setMax(100);
					}
				});

				/** 处理每一个要复制的文件 */
				for (int i = 0; i < nSrcFiles; i++) {
					if (!mCopyCancel) {
						final String srcFilePath = srcFilePaths.get(i);

						// Records only the first source's name, taken after the last '/';
						// "/mnt/sdcard/a/b.txt" gives "b.txt".
						if (mFirstFileForPaste == null) {
							final int found = srcFilePath.lastIndexOf("/");
							mFirstFileForPaste = srcFilePath.substring(
									(found + 1), srcFilePath.length());
						}
						final File srcFile = new File(srcFilePath);
						final String name = srcFile.getName();
						mError = NO_ERROR;

						/** 该文件及其子文件等会被拷贝或剪切到的目标路径 */
						File dstFile = null;

						// A vanished source keeps dstFile null and falls into the do-nothing case,
						// and the final check skips it because mError is not NO_ERROR.
						if (!srcFile.exists()) {
							mError = ERROR_FILE_NOT_EXISTS;
						}
						/*
						 * 如果是一个文件夹并且准备复制的位置是当前文件夹的内部，会导致文件不停地复制，死循环
						 * 例如：
						 * 假设被复制的文件夹c的绝对路径为/mnt/sdcard/a/b/c，准备复制的文件夹为/mnt/sdcard/a/b/c/
						 */

						if (mError == NO_ERROR && srcFile.isDirectory()) {
							// 在这里判断不作为错误处理，作为系统错误弹出提示框
							if (isInSubFolderorSameFolder(srcFilePath,
									dstDirPath)) {

								// Reports and skips a folder being pasted into itself or its own
								// subfolder, which would otherwise copy without end.
								mError = ERROR_PASTE_INTO_SELF;
							}
						}

						if (mError == NO_ERROR) {
							// Adds "/" only when the folder path lacks one: "/mnt/sdcard/a" and
							// "b.txt" give "/mnt/sdcard/a/b.txt".
							String dstPath = dstDirPath;
							if (!dstDirPath.endsWith("/")) {
								dstPath += ("/" + name);
							} else {
								dstPath += name;
							}
							dstFile = new File(dstPath);

							// 判断复制到目录中是否有相同的文件
							if (dstFile.exists()) {
								// A clash is resolved by the remembered choice or by the dialog
								// below instead of failing the item.
								mError = ERROR_SAME_NAME;
							}
						}

						// Clears any earlier cancel before the clash handling, so only a cancel
						// from the overwrite dialog or one pressed after this point stops the
						// paste.
						mCopyCancel = false;
						switch (mError) {
						case ERROR_FILE_NOT_EXISTS:
							// do nothing
							break;
						case ERROR_PASTE_INTO_SELF:
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// 啊哦，不能往自己里边复制(剪切)
									showToast(String.format(getString(R.string.paste_father), name));
								}
							});
							continue;
						case ERROR_SAME_NAME:
							// Skip-all passes true to FileUtil.pasteFile, cover-all passes false;
							// either way no dialog is shown again.
							if (mSkipAll) {
								normalFilePaste(srcFile, dstFile, mSkipAll);
								continue;
							} else if (mCoverAll) {
								normalFilePaste(srcFile, dstFile, false);
								continue;
							}
							// Final copy of dstFile so the UI-thread runnable below can read it.
							final File tarFile = dstFile;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											mContext);
									// 设置dialog可以关闭
									builder.setTitle(R.string.more_cover_dialog_title);
								builder.setCancelable(true);
									// The message wording depends on whether the clashing target
									// is a file or a folder.
									if (tarFile.isFile()) {
										builder.setMessage(String.format(mContext.
												getString(R.string.more_cover_dialog_message_modify_file),
												tarFile.getName()));
									} else {
										builder.setMessage(String.format(mContext.
												getString(R.string.more_cover_dialog_message_modify_dir),
												tarFile.getName()));
									}

						// Overwrite: this item is pasted after the wait, and mCoverAll makes later
						// clashes overwrite without asking.
						builder.setPositiveButton(
								R.string.more_cover_dialog_positive,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										mError = NO_ERROR;
										mCoverAll = true;
										continuePaste();
									}
								});
						// Stops the whole paste: mCopyCancel makes the final check skip this item
						// and the loop's next pass end the job.
						builder.setNegativeButton(
								R.string.more_cover_dialog_negative,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										mCopyCancel = true;
										mError = NO_ERROR;
										continuePaste();
									}
								});
						// Skip: mSkipAll is passed to normalFilePaste for this item and every
						// later clash.
						builder.setNeutralButton(
								R.string.more_cover_dialog_negative_skip,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										mSkipAll = true;
										mError = NO_ERROR;
										continuePaste();
									}
								})
								.setOnCancelListener(

										new DialogInterface.OnCancelListener() {

											// Dismissing with the back key is treated like the
											// stop button.
											@Override
											public void onCancel(
													DialogInterface dialog) {
												mCopyCancel = true;
												mError = NO_ERROR;
												continuePaste();
											}
										});
								builder.show();
								}
						});
								// Blocks the worker until a button calls continuePaste; all dialog
								// work stays on the UI thread while this thread waits.
								synchronized (mLock) {
									try {
										mLock.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}

								break;
								default:
									break;
						}
								// Pastes a clean item, or a clashing one once the dialog answered
								// with overwrite or skip.
								if ((mError == NO_ERROR) && !mCopyCancel) {
									normalFilePaste(srcFile, dstFile, mSkipAll);
								}
					} else {
						// 如果中断整个操作的话，后面需要处理的文件都不执行逻辑了，把错误和计数器都清零循环中优先检查中断标志
						mCopyCancel = false;
						mFileOpt = FileOptNone;
						mCurPasteProgress =0;
						mError = NO_ERROR;
						mSkipAll = false;
						mCoverAll = false;
						break;
					}

				}
				// Clears progress, error and remembered choices so the next paste starts fresh.
				mCurPasteProgress =0;
				mError = NO_ERROR;
				mSkipAll = false;
				mCoverAll = false;
			} else {
				// 文件夹复制大小判断，在这里就返回否则开始复制之后再报错复制的时间就多余了
				mCopyCancel = false;
				// Closes the dialog and toolbar and shows the out-of-space toast on the UI thread,
				// then returns without pasting anything.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mFileOpt = FileOptNone;
						hideToolbar();
						getPasteDialog().dismiss();
						refresh();
						// 存储不足
						Toast.makeText(mContext, getTextByResId(R.string.memory_not_enough), Toast.LENGTH_LONG).show();
					}
				});
				return;
			}

			// All sources handled: the UI is reset and the destination folder reloaded.
			mCopyCancel = false;
			/** 所有数据都处理完成，做一些退出前的处理 */
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mFileOpt = FileOptNone;
					hideToolbar();
					getPasteDialog().dismiss();
					refresh();
				}
			});
		}
	}
	public void initProgressDialogRenameFile() {
		// Maximum starts at 0; RenameRunnable sets it to the number of renamed entries once they
		// are counted.
		mProgressDialogRenameFile = new ProgressDialog(this);
		mProgressDialogRenameFile.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialogRenameFile.setMax(0);
		mProgressDialogRenameFile.setCancelable(false);
		mProgressDialogRenameFile.setIndeterminate(false);
		// 重命名避免取消，按钮为横杆
		mProgressDialogRenameFile.setButton(DialogInterface.BUTTON_NEGATIVE, getText(
				R.string.string_null), (DialogInterface.OnClickListener) null);
		
		mProgressDialogRenameFile.setTitle(getText(
				R.string.rename_file_loading_title));
		mProgressDialogRenameFile.setMessage(getText(
				R.string.rename_file_loading_message));
	}

	protected void initProgressDialogEnterDir() {
		// Spinner shown only when a folder scan lasts over 500 ms, through the delayed
		// mScanShowProgressBarDelay message.
		mProgressDialogEnterDir = new ProgressDialog(this);
		mProgressDialogEnterDir.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialogEnterDir.setCancelable(false);
		mProgressDialogEnterDir.setIndeterminate(false);
		// 进入文件夹避免取消，按钮为横杆
		mProgressDialogEnterDir.setButton(DialogInterface.BUTTON_NEGATIVE, getText(
				R.string.string_null), (DialogInterface.OnClickListener) null);
		
		mProgressDialogEnterDir.setTitle(getText(
				R.string.enter_folder_loading_title));
		mProgressDialogEnterDir.setMessage(getText(
				R.string.enter_folder_loading_message));
	}
	protected void initProgressRefreshDialogEnterDir() {
		// Indeterminate and not cancelable; it only says a refresh is under way.
		mProgressRefreshDialog = new ProgressDialog(this);
		mProgressRefreshDialog.setTitle(R.string.refresh);
		mProgressRefreshDialog.setMessage(getString(R.string.refreshing));
		mProgressRefreshDialog.setCancelable(false);
		mProgressRefreshDialog.setIndeterminate(true);
	}
	protected void initProgressSort() {
		// Shown by a delayed message only when sorting takes over 500 ms; fileSort dismisses it
		// itself.
		mProgressSort = new ProgressDialog(this);
		mProgressSort.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressSort.setCancelable(false);
		mProgressSort.setIndeterminate(false);
		// 排序避免取消，按钮为横杆
		mProgressSort.setButton(DialogInterface.BUTTON_NEGATIVE, getText(
				R.string.string_null), (DialogInterface.OnClickListener) null);
		
		mProgressSort.setTitle(getText(
				R.string.sort_loading_title));
		mProgressSort.setMessage(getText(
				R.string.sort_loading_message));
	}
	protected void initProgressDialogSafeBox() {
		// Created lazily by MoveToSafeBox and RemoveSafeFileTask, which set title, message and
		// maximum before each use.
		mProgressDialogSafeBox = new ProgressDialog(this);
		mProgressDialogSafeBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialogSafeBox.setCancelable(false);
		mProgressDialogSafeBox.setIndeterminate(false);
	}

	/**
	 * 检查要拷贝或者剪切的文件夹目标文件夹是否有效，判断目标文件夹是否是源文件夹本身或其子文件夹。
	 * 保证在复制或者剪切的时候，不会出现无限复制或者剪切的错误。
	 * 
	 * @param src
	 * @param dst
	 * @return true 目标文件夹是源文件夹本身或其子文件夹。 false 其他。
	 */
	private boolean isInSubFolderorSameFolder(String src, String dst) {
		// Both paths get a trailing "/" so that a shared prefix of names is not taken for nesting:
		// "/a/bc" is not inside "/a/b", but "/a/b/c" and "/a/b" itself are.
		if (!src.endsWith("/")) {
			src += "/";
		}
		if (!dst.endsWith("/")) {
			dst += "/";
		}
		return dst.startsWith(src);
	}

	/**
	 * Negative button of the delete progress dialog; DeleteTask sees the flag at its next check.
	 */
	DialogInterface.OnClickListener mDeleteCancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			mDeleteCancel = true;
		}
	};

	protected int getFileOperationType() {
		// Returns -1 for FileOptNone, FileOptPathRefresh and any other value not listed.
		int operationType = -1;
		switch (mFileOpt) {
		case SDCardBase.FileOptCopy:
			operationType = FileUtil.FileOperationType.COPY;
			break;
		case SDCardBase.FileOptCut:
			operationType = FileUtil.FileOperationType.CUT;
			break;
		case SDCardBase.FileOptDelete:
			operationType = FileUtil.FileOperationType.DELETE;
			break;
		case SDCardBase.FileOptMoveToSafeBox:
			operationType = FileUtil.FileOperationType.MOVE_TO_SAFEBOX;
			break;
		case SDCardBase.FileOptRemoveFromSafeBox:
			operationType = FileUtil.FileOperationType.MOVE_OUT_OF_SAFEBOX;
			break;
		default:
			break;
		}
		return operationType;
	}

	public interface PasteListener {
		/**
		 * Callbacks that FileUtil.pasteFile receives from normalFilePaste; the implementation
		 * there posts every UI change through runOnUiThread.
		 */
		boolean isCancelled();

		void onCancelled();

		void onMemoryExceed(String errorFileName);

		void onPasteProgressUpdate(long progress);

		void onSingleFilePasteSuccess(String srcPath, String dstPath, int fileOpt);
	}

	private void normalFilePaste(final File srcFile, final File dstFile,
			boolean skipAll) {
		// Pastes one source with the current mFileOpt, so the same path serves both copy and cut.
		final String srcPath = srcFile.getAbsolutePath();
		final String dstPath = dstFile.getAbsolutePath();
		
		FileUtil.pasteFile(dstPath, srcPath, skipAll, mFileOpt,
			new PasteListener() {
			@Override
			public boolean isCancelled() {
				// Lets a long copy stop mid-file as soon as the cancel button sets mCopyCancel.
				return mCopyCancel;
			}
			@Override
			public void onCancelled() {
				mFileOpt = FileOptNone;
				mCurPasteProgress = 0;
				runOnUiThread(new Runnable() {
					public void run() {	
						hideToolbar();
						refresh();
					}
				});
			}
			@Override
			public void onMemoryExceed(final String errorFileName) {
				runOnUiThread(new Runnable() {
					public void run() {
						String messageString = String.format(getString(R.string.copy_out_of_memory), 
								errorFileName, getString(R.string.no_memory_line1));
						Toast.makeText(mContext, messageString, Toast.LENGTH_LONG).show();
					}
				});
			}
			@Override
			public void onPasteProgressUpdate(long progress) {
				// Progress arrives as increments; the percent is cur * 100 / total in long math,
				// so 50 MB of 200 MB shows 25%, and a zero total shows 0%.
				mCurPasteProgress += progress;
				runOnUiThread(new Runnable() {
					public void run() {
						long curPercent = (mAllSelectedFileSize != 0) ? (mCurPasteProgress * 100 / mAllSelectedFileSize) : 0;
						mPasteDialogBar.setProgress((int)curPercent);
						mPastePercentage.setText(curPercent + "%");
						mPasteCapaBuilder.setLength(0);
						mPasteCapaBuilder.append(FileUtil.GetFileSizeByStr(mCurPasteProgress));
						mPasteCapaBuilder.append('/');
						mPasteCapaBuilder.append(mTotalPasteCapacity);
						mPasteCapacity.setText(mPasteCapaBuilder.toString());
					}
				});
			}
			@Override
			public void onSingleFilePasteSuccess(final String srcPath, final String dstPath, final int fileOpt) {
				// Media scanning and database updates run on a separate thread so the paste loop
				// is not held up by them.
				new Thread(new Runnable(){
					public void run() {
						mContext.sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
								Uri.parse("file://" + dstPath)));
						// 如果是复制操作，则不进行多媒体的数据库操作
						if (fileOpt != FileOptNone && fileOpt != FileOptCopy) {
							Uri uriSrc = FileUtil.parseMedia(srcPath);
	
							mContext.getContentResolver().delete(uriSrc,
									MediaStore.MediaColumns.DATA + " = ?",
									new String[] { srcPath });
						}
						DataManager.getInstance().update(srcPath, dstPath,
								DataManager.getInstance().GetType(dstPath),
								getFileOperationType());
						// For cache types 1 and 3 a row is inserted into FileUtil.OHTER_FILE_URI
						// unless one for dstPath exists; DATE_MODIFIED is stored in seconds, as
						// lastModified divided by 1000.
						int cacheType = FileCache.CacheType.getFileCacheType(dstPath);
						if (cacheType == 1 || cacheType == 3) {
							ContentResolver resolver = mContext.getContentResolver();
							Cursor cursor = resolver.query(
									FileUtil.OHTER_FILE_URI,
									FileUtil.projectionOther,
									MediaStore.Video.Media.DATA + " = ?",
									new String[] { dstPath }, null);
	
							if (cursor != null) {
								if (!cursor.moveToFirst()) {
								    Log.e("MyProvider", "copy insert");
	
									ContentValues values = new ContentValues();
									values.put(MediaStore.Video.Media.DATA, dstPath);
									values.put(MediaStore.Video.Media.SIZE, new File(dstPath)
											.length());
									values.put(MediaStore.Video.Media.DATE_MODIFIED,
										new File(dstPath).lastModified() / 1000L);
		
									Log.e("beyond", "DatabaseHelper copy insert" + dstPath);
		
		
									resolver.insert(FileUtil.OHTER_FILE_URI, values);
								}
								cursor.close();
							}
						}
					}
				}).start();
			}
        });
	}
		/**
	 * 创建用于拷贝和剪切操作的 Dialog，不可取消。
	 * 
	 * @return Dialog
	 */
	protected AlertDialog getPasteDialog() {
		// The dialog is built only once; building it also assigns mPasteDialogMessage,
		// mPasteDialogBar, mPastePercentage and mPasteCapacity, so those fields are null until
		// this first runs.
		if (mPasteDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(R.string.copy);
			builder.setCancelable(false);
			View dialogView = LayoutInflater.from(mContext)
					.inflate(R.layout.paste_dialog, null);
			// 取消复制
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mCopyCancel = true;
				}
			});
			builder.setView(dialogView);
			mPasteDialogMessage = (TextView) dialogView.findViewById(R.id.paste_message);
			mPasteDialogBar = (ProgressBar) dialogView.findViewById(R.id.paste_progress_bar);
			mPastePercentage = (TextView) dialogView.findViewById(R.id.paste_percentage);
			mPasteCapacity = (TextView) dialogView.findViewById(R.id.paste_capacity);
			mPasteDialog = builder.create();
		}
		return mPasteDialog;
	}
	/**
	 * Runs on a plain thread: it validates the typed name, renames the entry, updates the media
	 * store and DataManager, and reports every outcome to mHandler as a message.
	 */
	public class RenameRunnable implements Runnable {
		private EditText mEditText = null;
		private String mOldPath = null;
		public RenameRunnable(String file, EditText editText) {
			mOldPath = file;
			mEditText = editText;
		}

		@Override
		public void run() {
			// -1 means the name passed validation; otherwise it holds the string resource of the
			// error message.
			int errorInfo = -1;

			// 1. 获取目录
			final File oldFile = new File(mOldPath);
			String dirPath = oldFile.getParent();

			StringBuilder sb = new StringBuilder().append(dirPath);
			String name = mEditText.getText().toString();

			// Blank or whitespace-only names are refused, as are names longer than 256 characters
			// after trimming.
			if ((name.trim()).length() <= 0) {
				errorInfo = R.string.rename_input_null;
			} else if (name.trim().length() > 256) {
				errorInfo = R.string.filename_too_long;
			} else {
				// 如果是文件，得到文件的后缀
				if (oldFile.isFile()) {
					String oldName = oldFile.getName();
					// A suffix counts only when the dot is neither first nor last: "a.txt" has
					// ".txt", while ".bashrc" and "a." have none.
					int pos = oldName.lastIndexOf('.');
					String ext = null;
					if (pos > 0 && pos < oldName.length() - 1) {
						ext = oldName.substring(pos);
					}
					if (ext != null) {
						// 用户修改掉后缀时提示
						if (name.trim().startsWith(ext)) {
							// Typing only the suffix, such as ".txt" for "a.txt", is an empty-name
							// error; a name not ending in the old suffix is refused as a suffix
							// change.
							errorInfo = R.string.rename_input_empty_name;
						} else if (!name.endsWith(ext)) {
							errorInfo = R.string.rename_change_suffix;
						}
						
					} else {
						// 原文件没有后缀，用户添加了后缀
						int newDotIndex = name.lastIndexOf('.');
						// A dot after the first character adds a suffix to a name that had none,
						// so "notes.md" for "notes" is refused, while ".notes" is allowed.
						if (newDotIndex > 0 && newDotIndex <= name.length() - 1) {
							errorInfo = R.string.rename_change_suffix;
						}
					}
				} else if (oldFile.isDirectory()) {
					/*
					 * 如果是文件夹，用户输入的名称是否以"."开头，即隐藏文件，这个问题交给系统去做
					 */
				}
			}

			if (errorInfo == -1) {
				sb.append(File.separator).append(name);
				String newPath = sb.toString();
				final File newFile = new File(newPath);
				// An existing target that is the same path means the name did not change; any
				// other existing target is a name clash.
				if (newFile.exists()) {
					if (!mOldPath.equals(newPath)) {
						Message msg = new Message();
						msg.what = SDCardFragment.MessageType.FileExists;
						msg.arg1 = R.string.file_name_exist;
						mHandler.sendMessage(msg);
					} else {
						// 重命名的是原来的名字
						Message msg = new Message();
						msg.what = SDCardFragment.MessageType.FileNameNotChange;
						mHandler.sendMessage(msg);
					}
				} else if (FileUtil.renameFile(newPath, mOldPath)) {
					runOnUiThread(new Runnable() {
						public void run() {
							mProgressDialogRenameFile.setMessage(getString(
									R.string.calculate_sub_file));
						}
					});
					/** 子文件列表 */
					ArrayList<String> children = new ArrayList<String>();
					// Lists the entries under the new path, plus the path itself, only to size the
					// progress dialog.
					FileUtil.getAllFileInDir(children, newPath);
					children.add(newPath);
					final int nChildren = children.size();
					runOnUiThread(new Runnable() {
						public void run() {
							mProgressDialogRenameFile.setMax(nChildren);
							mProgressDialogRenameFile.setMessage(getString(
									R.string.rename_file_apply_to_sub_folders));
						}
					});
					if (nChildren == 0) {
						mHandler.sendEmptyMessage(SDCardFragment.MessageType.RenameFinished);
						notifyDataChange();
					} else {
						children.toArray(new String[nChildren]);
						mScanNum = 0; //扫描处理函数，rename时不需要扫描，直接置0
						// oldPathDir ends up equal to mOldPath; the media store row for the old
						// path is removed and the scanner is asked to scan the new one.
						String oldPathDir = newPath.replace(newPath, mOldPath);
						mContext.sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, 
								Uri.parse("file://" + newPath)));
						Uri uriSrc = FileUtil.parseMedia(mOldPath);
						mContext.getContentResolver().delete(uriSrc, MediaStore.MediaColumns.DATA + " = ?", new String[] {oldPathDir});
						int cacheType = FileCache.CacheType.getFileCacheType(newPath);
						if (cacheType == 1 || cacheType == 3) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Video.Media.DATA, newPath);
							values.put(MediaStore.Video.Media.SIZE, new File(newPath)
																	.length());
							values.put(MediaStore.Video.Media.DATE_MODIFIED,
									new File(newPath).lastModified() / 1000L);
							mContext.getContentResolver().insert(FileUtil.OHTER_FILE_URI, values);
						}
						DataManager.getInstance().update(oldPathDir, newPath,
									DataManager.getInstance().GetType(newPath),
									FileUtil.FileOperationType.RENAME);

						// Reports one step of progress and then completion to mHandler.
						mScanNum++;
						mHandler.sendEmptyMessage(SDCardFragment.MessageType.RenameProgressIncrease);
						mHandler.sendEmptyMessage(SDCardFragment.MessageType.RenameFinished);
						mScanNum = 0;

					}
				} else {
					Message msg = new Message();
					msg.arg1 = R.string.rename_unknown_fail;
					msg.what = SDCardFragment.MessageType.RenameUnknownFail;
					mHandler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.arg1 = errorInfo;
				msg.what = SDCardFragment.MessageType.RenameNameError;
				mHandler.sendMessage(msg);
			}
		}
	}
	// handle Toast info
	protected void showToast(int info) {
		// Looks up the resource text through getTextByResId and shows it briefly.
		Toast.makeText(mContext, this.getTextByResId(info), Toast.LENGTH_SHORT)
		.show();
	}
	protected void showToast(String info) {
		Toast.makeText(mContext, info, Toast.LENGTH_SHORT)
		.show();
	}
	protected void showToast(Context context,int info) {
		Toast.makeText(context, this.getTextByResId(info), Toast.LENGTH_SHORT)
		.show();
	}
	protected String getTextByResId(int resId) {
		return getText(resId).toString();
	}
	/**
	 * 进入子文件夹或打开一个文件
	 */
	protected void enterFolderOrOpenFile(String dirPath){
		enterFolderOrOpenFile(dirPath, null);
	}
	private void getItemInfo(ContentResolver resolver, ArrayList<FileItem> list) {

		// Sends GetItemInfoDone after every item, so rows refresh one by one as their thumbnails
		// arrive.
		for (FileItem item : list) {
			String filePath = item.mFilePath;
			if (!mThumbCache.containsKey(filePath)) {
				final int type = getCategoryType(filePath);
				Drawable thumb = null;
				if (type == DataManager.CategoryType.TYPE_APK) {
					thumb = getThumb(resolver, -1, item.mFilePath);
				} else if(type == DataManager.CategoryType.TYPE_IMG || type == DataManager.CategoryType.TYPE_VIDEO) {
					// A known media id is reused; otherwise it is looked up, and it is cached in
					// FileUtil.mMediaIdMap only when a thumbnail was produced.
					if (FileUtil.mMediaIdMap.containsKey(filePath)) {
						FileUtil.MediaInfo mediaInfo = FileUtil.mMediaIdMap.get(filePath);
						thumb = getThumb(resolver, mediaInfo.mediaId, filePath);
					} else {
						long mediaId = FileUtil.getImageThumbID(filePath, resolver);
						thumb = getThumb(resolver, mediaId, filePath);
						if(thumb != null) {
							FileUtil.MediaInfo mediaInfo = new FileUtil.MediaInfo();
							mediaInfo.mediaId = mediaId;
							mediaInfo.mediaType = type;
							FileUtil.mMediaIdMap.put(filePath, mediaInfo);
						}
					}
				}
				if (thumb != null) {
					mThumbCache.putThumb(filePath, thumb);
				}
			}
			// Runs on the GetItemInfoTask thread; if the list changes meanwhile, the iteration can
			// throw ConcurrentModificationException, which that task catches.
			Message msg = Message.obtain(mHandler, SDCardFragment.MessageType.GetItemInfoDone);
			msg.sendToTarget();
		}
	}

	// 文件类型转换为分类类型：1 安装包，4 图片，5 视频，其他为 -1
	private int getCategoryType(String path) {
		// Maps FileUtil.getFileType codes 0, 2 and 3 to the apk, image and video categories.
		int type = FileUtil.getFileType(path);
		switch (type) {
		case 0:
			return DataManager.CategoryType.TYPE_APK;
		case 2:
			return DataManager.CategoryType.TYPE_IMG;
		case 3:
			return DataManager.CategoryType.TYPE_VIDEO;
		default:
			return -1;
		}
	}
	// 根据媒体ID获取缩略图的drawable
	private Drawable getThumb(ContentResolver resolver, long mediaId, String filePath) {

		// Images and videos need a media id; -1 yields null, and the row keeps its default icon.
		int type = getCategoryType(filePath);
		Drawable drawable = null;
		switch (type) {
		case DataManager.CategoryType.TYPE_IMG:
			if(mediaId == -1) {
				return null;
			}
			Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, mediaId,
					MediaStore.Images.Thumbnails.MINI_KIND, null);
			if(bitmap != null) {
				// 若该缩略图尺寸超过规定大小，截取之以减少内存消耗
				int THUMB_HEIGHT = 36;
				int THUMB_WIDTH = 36;
				// Any image taller or wider than 36 pixels is scaled to exactly 36 by 36 without
				// keeping its aspect ratio, so 96x64 becomes 36x36.
				if (bitmap.getHeight() > THUMB_HEIGHT
						|| bitmap.getWidth() > THUMB_WIDTH) {
					bitmap = Bitmap.createScaledBitmap(bitmap, THUMB_WIDTH,
							THUMB_HEIGHT, true);
				}
				drawable = new BitmapDrawable(mRes, bitmap);
			}
			break;
		case DataManager.CategoryType.TYPE_VIDEO:
			if(mediaId == -1) {
				return null;
			}
			bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, mediaId,
					MediaStore.Video.Thumbnails.MINI_KIND, null);
			if(bitmap != null) {
				// Videos are scaled to a FileUtil.THUMBNAIL_SIZE square in the same way.
				if (bitmap.getHeight() > FileUtil.THUMBNAIL_SIZE || bitmap.getWidth() > FileUtil.THUMBNAIL_SIZE) {
					bitmap = Bitmap.createScaledBitmap(bitmap, FileUtil.THUMBNAIL_SIZE, FileUtil.THUMBNAIL_SIZE, true);
				}
				drawable = new BitmapDrawable(mRes, bitmap);
			}
			break;
		case DataManager.CategoryType.TYPE_APK:
			drawable = ApkUtil.getSelf().getApkThumb(mContext, filePath);
			break;
		}
		return drawable;
	}
	class PasteFromArchiveTask extends AsyncTask<Integer, Integer, Integer>  {
		/**
		 * Both flags are read from mSourceArchiveFilePath when the task is constructed, so that
		 * field must already point at the source archive.
		 */
		final boolean isZipFile = FileUtil.isZipFile(mSourceArchiveFilePath);
		final boolean isRarFile = FileUtil.isRarFile(mSourceArchiveFilePath);
		String filePath = null;

		/**
		 * Sets up the shared progress dialog, clears any earlier copy cancel and resets the shared
		 * counter before execute runs.
		 */
		public PasteFromArchiveTask() {
			mProgressDialog.setTitle(getText(R.string.copy));
			mProgressDialog.format_string = getString(R.string.copying);
			String message = String.format(mProgressDialog.format_string, 0, 0);
			mProgressDialog.setMessage(message);
			mCopyCancel = false;
			mCurrentSize = 0;
			mProgressDialog.setMax(mSelectFileList.size());
			
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			List<String> tmpList = new ArrayList<String>();
			try {
				// Stops between entries once mCopyCancel is set; entries already moved stay in the
				// destination.
				for (int i = 0; i < mSelectFileList.size() && !mCopyCancel; i++) {
					if (isZipFile) {
						filePath = ZipUtils.extractFile(
								mSourceArchiveFilePath, mSelectFileList.get(i));
					} else if (isRarFile) {
						filePath = RarUtil.extractFile(
								mSourceArchiveFilePath, mSelectFileList.get(i));
					} else {
						// With neither zip nor rar, filePath stays null and new File(null) throws,
						// which the catch below turns into a return of the count so far.
						filePath = null;
					}
					File file = new File(filePath);
					// Moves the extracted entry into the current folder under its own name.
					file.renameTo(new File(mDirPath.toString() + "/"
									+ file.getName()));
					publishProgress(++mCurrentSize);
				}
				mSelectFileList = tmpList;
			} catch (Exception e) {
				// Any exception or error ends the loop early; onPostExecute still runs and resets
				// the toolbar and selection.
				return mCurrentSize;
			} catch (Throwable e) {
				return mCurrentSize;
			}
			return mCurrentSize;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Clears both cancel flags, closes the progress through the handler, reloads the
			// folder and ends the pending operation.
			mDeleteCancel = false;
			mCopyCancel = false;
			Message msg = new Message();
			msg.what = SDCardFragment.MessageType.DismissCopyProgress;
			mHandler.sendMessage(msg);
			refresh();
			hideToolbar();
			mSelectFileList.clear();
			mFileOpt = FileOptNone;
		}

		@Override
		protected void onPreExecute() {

			Message msg = new Message();
			msg.what = SDCardFragment.MessageType.ShowCopyProgress;
			mHandler.sendMessage(msg);

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// The shared counter value goes out as arg2 together with mScanNum as arg1.
			Message msg = new Message();
			msg.arg1 = mScanNum;
			msg.arg2 = values[0];
			msg.what = SDCardFragment.MessageType.CopyProgressIncrease;
			mHandler.sendMessage(msg);
		}
	}
	/**
	 * Lists and sorts mDirPath on a worker thread, then on the UI thread swaps the result into
	 * mData, toggles the empty view, updates the path bar, restores the scroll position and starts
	 * thumbnail loading.
	 */
	class ScanDir extends AsyncTask<String, Integer, Integer> {

		private ArrayList<FileItem> mList;

		@Override
		protected Integer doInBackground(String... params) {

			mList = getAllFileItemsInPath(mDirPath.toString());
			// Sorting here never shows the progress dialog, so no dialog is touched from the
			// worker thread.
			fileSort(sortType, mList, false);
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {

			Message msg = new Message();
			msg.what = SDCardFragment.MessageType.DismissScanProgress;
			mHandler.sendMessage(msg);
			if (result == 1) {
				// Replaces the list reference instead of copying, so mData becomes the freshly
				// scanned list.
				mData = mList;
				mFileAdapter.notifyDataSetChanged();
				notifyDataChangeForThumb();
				if (mData.size() == 0) {
					mListView.setVisibility(View.GONE);

					mNoFileView.setVisibility(View.VISIBLE);

				} else {
					mListView.setVisibility(View.VISIBLE);
					mNoFileView.setVisibility(View.GONE);
				}

				mPathNavigationBar.upDateCurrentPath(mDirPath.toString(),
						ScrollViewPathNavigation.PathType_SDCard);

				mStartScanDir = false;

				// Returning to a parent folder restores the position saved in mLastPos; any other
				// entry starts at the top.
				if (mBackTopFolder && mLastPos.size() > 0) {
					int lastPos = mLastPos.get(0);
					mListView.setSelection(lastPos);
					mLastPos.remove(0);

				} else {
					mListView.setSelection(0);
				}
				mBackTopFolder = false;

				// Treats the new list as idle so thumbnails for the visible rows are requested at
				// once.
				onScrollStateChanged(mListView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

			}

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		// 这里的Integer参数对应AsyncTask中的第二个参数
		@Override
		protected void onProgressUpdate(Integer... values) {

		}

	}

	protected ArrayList<String> getAllFilePath(String rootPath, String archivePath) {
		// For an archive, the entry named rootPath is first extracted and the extracted path is
		// walked instead.
		if (archivePath != null) {
			if (FileUtil.isZipFile(archivePath)) {
				rootPath = ZipUtils.extractFile(archivePath, rootPath);
			} else if (FileUtil.isRarFile(archivePath)) {
				rootPath = RarUtil.extractFile(archivePath, rootPath);
			}
		}
		ArrayList<String> list = new ArrayList<String>();
		// Collects files only, recursing into folders: a folder holding a.txt and sub/b.txt gives
		// [a.txt, sub/b.txt]; a missing path gives an empty list.
		if (rootPath != null) {
			File file = new File(rootPath);
			if (file.exists()) {
				if (file.isDirectory()) {
					File[] files = file.listFiles();
					if (files != null) {
						for (File temp : files) {
							if (temp.isFile()) {
								list.add(temp.getAbsolutePath());
							} else {
								list.addAll(getAllFilePath(
										temp.getAbsolutePath(), null));
							}
						}
					}
				} else {
					list.add(rootPath);
				}
			}
		}
		return list;

	}

	protected ArrayList<FileItem> getAllFileItemsInPath(String rootPath) {
		/*
		 * zip文件如下的相对路径：0，111，222，111.txt，111/111.txt,111/222,111/222/222.txt
		 * 如果rootPath=0,相对路径应该是空。 如果rootPath=111/222,相对路径应该是222。
		 */
		ArrayList<FileItem> list = new ArrayList<FileItem>();
		if (mArchiveFilePath == null) {
			File file = new File(rootPath);
			if (file == null || file.exists()) {
				File[] files = file.listFiles(mFileFilter);
				if (files != null) {
					int i = 0;
					for (File f : files) {
						FileItem item = new FileItem();
						// mId is the position in this listing, and getItemId returns it.
						item.mId = i++;
						item.mFilePath = f.getAbsolutePath();
						item.mFileName = f.getName();
						item.mFileTime = f.lastModified();
						boolean isDir = f.isDirectory();
						item.mIconId = FileUtil.getDefaultIconRes(
								item.mFilePath, isDir);
						if (isDir) {
							// Folders store their visible child count and a size of -1; other
							// entries store the archive or file marker and their length.
							File[] subFiles = f.listFiles(mFileFilter);
							item.mSubFileNum = (subFiles != null) ? subFiles.length
									: 0;
							item.mFileSize = -1;
						} else {
							item.mSubFileNum = FileUtil.isArchiveFile(item.mFileName) ? FileItem.SubFileNum_Archive
									: FileItem.SubFileNum_File;
							item.mFileSize = f.length();
						}
						list.add(item);
					}
				}
			}
		} else {
			// The inner path is whatever follows the archive path and its slash: archive
			// "/sd/x.zip" with mDirPath "/sd/x.zip/a/b" gives "a/b", and the archive root gives
			// "".
			String archivePath = mDirPath.length() <= mArchiveFilePath.length() ? ""
					: mDirPath.substring(mArchiveFilePath.length() + 1);
			if (FileUtil.isZipFile(mArchiveFilePath)) {
				list = ZipUtils.GetFileList(mArchiveFilePath, archivePath,
						isShowAllFile);
			} else if (FileUtil.isRarFile(mArchiveFilePath)) {
				list = RarUtil.GetFileList(mArchiveFilePath, archivePath,
						isShowAllFile);
			}
		}
		return list;
	}

	protected CategoryInfo getCategoryInfo(int index) {
		// Returns the DataManager category at index as is.
		return DataManager.getInstance().mArrayCategory[index];
	}

	public int getFileIndexByPath(String path) {
		// Linear search over mData; -1 when the path is not listed.
		int ret = -1;
		for (int k = 0; k < mData.size(); k++) {
			if (mData.get(k).mFilePath.equals(path)) {
				ret = k;
				break;
			}
		}
		return ret;

	}

	public FileItem getFileItemByPath(String path) {
		// Same search returning the row itself, or null when absent.
		for (int k = 0; k < mData.size(); k++) {
			if (mData.get(k).mFilePath.equals(path)) {
				return mData.get(k);
			}
		}
		return null;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The shared progress dialog is horizontal and cannot be dismissed with the back key.
		mProgressDialog = new BackKeyProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setIndeterminate(false);
		mContext = this;
		mRes = mContext.getResources();

        mDialogManager = new DialogManager(mContext);
		mDetailDialogBuilder = mDialogManager.getDetailBuilder();
		mThumbUpdater = new UpdateThumbCache(mContext);
		// Slides the toolbar in from one parent width to the left to its place; showToolbar sets
		// its duration.
		myToolBar_Trans_Anim = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);

	}

	/**
	 * Feeds the list from mData, reading it on every call, so a list swapped in by ScanDir or
	 * getAllFile appears after notifyDataSetChanged.
	 */
	public class FileAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private int middleTextSize;
		private int largeTextSize;

		public FileAdapter(LayoutInflater inflater) {
		    
			this.inflater = inflater;

            // Text sizes for the name and the child count are read once from dimension resources.
            this.largeTextSize = getResources().getDimensionPixelSize(
                    R.dimen.default_large_textsize);
            this.middleTextSize = getResources().getDimensionPixelSize(
					R.dimen.default_middle_textsize);

			mThumbCache = ThumbCache.getSelf();
			mContext = SDCardBase.this.mContext;
			mRes = getResources();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end give null instead of throwing.
			if (position < mData.size()) {
				return mData.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int position) {
			// Returns the row's mId, its index in the listing, or -1 past the end.
			if (position < mData.size()) {
				return mData.get(position).mId;
			} else {
				return -1;
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// Recycled rows reuse their tagged ViewHolder; new rows are inflated and tagged once.
			View view = null;

			ViewHolder holder;
			if (convertView != null) {
				view = convertView;

				holder = (ViewHolder) view.getTag();

			} else {
				view = inflater.inflate(R.layout.sd_card_list_item, null);
				holder = new ViewHolder();
				holder.mImageView = (ImageView) view.findViewById(R.id.fileIcon);
				holder.mFileNameSubFileNumView =  (TextView) view.findViewById(
                        R.id.fileNameSubFileNum);
				holder.mFileTimeSizeView = (TextView) view.findViewById(R.id.fileTimeSize);
				holder.mCheckBox = (CheckBox) view
						.findViewById(R.id.handleCheckbox);
				view.setTag(holder);
			}

			// The listener is replaced on every bind because a recycled box would otherwise report
			// for the row it showed before. setChecked below can fire it when the box changes
			// state, which onListCheckBoxHasChanged tolerates, since it only adds missing paths
			// and removes present ones.
			holder.mCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							onListCheckBoxHasChanged(isChecked,
									mData.get(position).mFilePath);
						}
					});

			// Alternating backgrounds: position 0 uses listview_odd_item, position 1
			// listview_even_item, and so on.
			if (position % 2 == 0) {
				view.setBackgroundResource(R.drawable.listview_odd_item);
			} else {
				view.setBackgroundResource(R.drawable.listview_even_item);
			}
			
			// No checkboxes while the paste toolbar is shown.
			if (mPasteToolbar != null
					&& mPasteToolbar.getVisibility() == View.VISIBLE) {
				// INVISIBLE keeps the row layout unchanged while the checkbox is hidden.
				holder.mCheckBox.setVisibility(View.INVISIBLE);
			} else {
				holder.mCheckBox.setVisibility(View.VISIBLE);
				holder.mCheckBox.setChecked(mSelectFileList.contains(mData
						.get(position).mFilePath));
			}

			FileItem item = mData.get(position);
			if (item != null) {
				Drawable thumb = null;
				// Uses the cached thumbnail only for apk, image and video rows with a non-null
				// cache entry; otherwise the default icon for a folder or file.
				if (needThumbnail(item.mFilePath)
						&& mThumbCache.containsKey(item.mFilePath)
						&& ((thumb = mThumbCache.getThumb(item.mFilePath)) != null)) {
					holder.mImageView.setImageDrawable(thumb);
				} else {
					 //如果是文件夹
					 boolean isDir = item.mSubFileNum >= 0;
					 int iconResId = FileUtil.getDefaultIconRes(
					 item.mFilePath, isDir);
					 holder.mImageView.setImageResource(iconResId);
				}
				
				
				// 文件名，文件夹项数
				SpannableStringBuilder nameAndCount = new SpannableStringBuilder();
				holder.mFileName = item.mFileName;
				SpannableString nameSpan = new SpannableString(
						holder.mFileName);
				nameSpan.setSpan(new TextAppearanceSpan(null, 0,
						largeTextSize, null,null),
						0, nameSpan.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				nameAndCount.append(nameSpan);
				// Folders get their child count in a smaller size after the name, as in "Music
				// (12)".
				if (item.mSubFileNum >= 0) {
					StringBuffer countText = new StringBuffer(
							String.valueOf(item.mSubFileNum));
					countText.insert(0, '(');
					countText.insert(countText.length(), ')');
					SpannableString countSpan = new SpannableString(
							countText.toString());
					countSpan.setSpan(
							new TextAppearanceSpan(null, 0, middleTextSize,
									null, null), 			
							0, countSpan.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					nameAndCount.append(" ").append(
							countSpan);
				}
				holder.mFileNameSubFileNumView.setText(nameAndCount);
				holder.mFileNameSubFileNumView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

                // 文件时间、大小
				String timeSize = FileUtil.GetFileTimeByLong(item.mFileTime);
				// Time is always shown; the size is appended only for non-folders, since folders
				// store -1.
				if (item.mSubFileNum < 0) {
					timeSize += " " + FileUtil.GetFileSizeByStr(item.mFileSize);
				}
				holder.mFileTimeSizeView.setText(timeSize);
			}
			return view;
		}
	}

	/**
	 * True only for the apk, image and video categories.
	 */
	private boolean needThumbnail(String filePath) {
		int type = getCategoryType(filePath);
		return (type == DataManager.CategoryType.TYPE_APK
				|| type == DataManager.CategoryType.TYPE_IMG || type == DataManager.CategoryType.TYPE_VIDEO);
	}
	/**
	 * Loads thumbnails for mFileItemList at background priority. Cancelling it is used as a
	 * restart: onCancelled starts a new task for the range that startGetItemInfo saved.
	 */
	class GetItemInfoTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected Integer doInBackground(String... params) {
			 android.os.Process
			 .setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			try {
				getItemInfo(mResolver, mFileItemList);
			} catch (ConcurrentModificationException e) {
				// A list changed during iteration ends this pass quietly; the next idle scroll
				// requests the thumbnails again.
				mFileItemList.clear();
				return 0;
			}
			return 0;
		}

		@Override
		protected void onCancelled() {
			// Runs on the UI thread after cancel(true) and rebuilds the work list for mStart to
			// mEnd.
			mFileItemList.clear();
			mFileItemList = getFileListToGetThumb(mStart, mEnd);
			mGetItemInfoTask = new GetItemInfoTask();
			mGetItemInfoTask.execute(null, null, null);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// Clearing mGetItemInfoTask lets the next startGetItemInfo start a fresh task instead
			// of cancelling.
			mFileItemList.clear();
			mGetItemInfoTask = null;
			mStart = 0;
			mEnd = 0;
			Message.obtain(mHandler, SDCardFragment.MessageType.GetItemInfoDone).sendToTarget();
		}

		// 这个放在任务执行之前
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	protected void refreshPasteToolbar() {
		// The paste toolbar gets whether the current folder lies inside an archive.
		mPasteToolbar.refresh(mArchiveFilePath != null);
	}

	public void notifyDataChange() {
		// Does nothing before the adapter exists; otherwise posts to mHandler, so it can be called
		// from worker threads.
		if (mFileAdapter == null) {
			return;
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mFileAdapter.notifyDataSetChanged();
                mHandler.sendEmptyMessage(SDCardFragment.MessageType.DismissRefreshProgress);
				notifyDataChangeForThumb();
			}
		});
	}
	public void notifyDataChangeForThumb() {
		if (mFileAdapter == null) {
			return;
		}
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mListView != null && mThumbUpdater != null) {
					int start = mListView.getFirstVisiblePosition();
					// Visible range is first to first plus child count minus 1; with the first row
					// 20 and 8 children it is 20 to 27.
					int end = start + mListView.getChildCount() - 1;
					mThumbUpdater.UpdateThumb(mData, mHandler, start, end);
				}
			}
		});
	}

    /**
     * 进入子文件夹：启动扫描目录的任务
     */
	protected void enterFolderOrOpenFile(String dirPath, String archiveFilePath) {

		// Requests are dropped while a scan or a sort is running; the spinner message is posted
		// with a 500 ms delay, so short scans show no dialog.
		String result = null;
		try {
			if (!mStartScanDir && !mIsSorting) {
				// 获取文件数据时不允许进入子文件(夹) 
				if (mProgressDialogEnterDir == null) {
					initProgressDialogEnterDir();
				}
				mHandler.postDelayed(mScanShowProgressBarDelay, 500);
				// 进入子文件夹将原选择文件项置为-1，使返回上一层文件夹不出现先前保存选项
				mSetSelect = -1;
				mDirPath.setLength(0);
				mDirPath.append(dirPath);
				// A given archive path enters that archive; otherwise the archive mode is left
				// when the new folder's path is shorter than the archive path, so "/sd" leaves
				// "/sd/x.zip" while "/sd/x.zip/a" stays inside.
				if(archiveFilePath!=null)
                 	this.mArchiveFilePath = archiveFilePath;
				else{
				if (mArchiveFilePath!=null&&mArchiveFilePath.length()>dirPath.length()) {
					mArchiveFilePath = null;
				}
				}
				if (mPasteToolbar != null)
					refreshPasteToolbar();
				mStartScanDir = true;
				mScanDir = new ScanDir();
				mScanDir.execute(null, null, null);

				mFromBluetoothCategory = false;
				mFromFiledownCategory = false;
			}			
		} catch (Exception e) {
			// Any failure while starting the scan only shows a toast.
			result = getString(R.string.cant_enter_folder);
			showToast(result);
		}

	}

	public void refresh() {
		// Reloads synchronously on the calling thread, unlike ScanDir.
		getAllFile(mDirPath.toString());
		notifyDataChange();
		// INVISIBLE here, whereas ScanDir uses GONE for the same empty-folder case.
		if (mData.size() == 0) {
			mListView.setVisibility(View.INVISIBLE);
			mNoFileView.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			mNoFileView.setVisibility(View.INVISIBLE);
		}
	}
	protected void getAllFile(String rootPath) {
		// Empties mData in place first, so any early return below leaves an empty list.
		mData.clear();
		if (mArchiveFilePath == null) {
			File file = new File(rootPath);
			if (!file.exists() || !file.isDirectory()) {
				return;
			}
			File[] files = file.listFiles(mFileFilter);
			if (files == null) {
				return;
			}
			int i = 0;
			for (File f : files) {
				FileItem item = new FileItem();
				item.mId = i++;
				item.mFilePath = f.getAbsolutePath();
				item.mFileName = f.getName();
				item.mFileTime = f.lastModified();
				boolean isDir = f.isDirectory();
				item.mIconId = FileUtil.getDefaultIconRes(item.mFilePath,
						isDir);
				if (isDir) {
					File[] subFiles = f.listFiles(mFileFilter);
					item.mSubFileNum = (subFiles != null) ? subFiles.length
							: 0;
					item.mFileSize = -1;
				} else {
					item.mSubFileNum = FileUtil.isArchiveFile(item.mFileName) ? FileItem.SubFileNum_Archive
							: FileItem.SubFileNum_File;
					item.mFileSize = f.length();
				}
				mData.add(item);
			}

		} else {
			// java.io.File reports length 0 for an empty file and for a path that does not exist
			// on disk; such a path stops here with an empty list.
			if (new File(rootPath).length() <= 0) {
				return;
			}
			String archivePath = mDirPath.length() <= mArchiveFilePath.length() ? ""
					: mDirPath.substring(mArchiveFilePath.length() + 1);
			if (FileUtil.isZipFile(mArchiveFilePath)) {
				mData = ZipUtils.GetFileList(mArchiveFilePath, archivePath,
						isShowAllFile);
			} else if (FileUtil.isRarFile(mArchiveFilePath)) {
				mData = RarUtil.GetFileList(mArchiveFilePath, archivePath,
						isShowAllFile);
			}
		}
		// Sorted without a progress dialog, using the current sortType.
		fileSort(sortType, (ArrayList<FileItem>) mData, false);
	}

	public void startGetItemInfo(ContentResolver resolver, int start, int end) {
		mResolver = resolver;
		// A running task is cancelled and the new range saved; its onCancelled then starts a task
		// for that range. During fast scrolling each idle pause restarts the loading.
		if (mGetItemInfoTask != null && !mGetItemInfoTask.isCancelled()) {
			this.mStart = start;
			this.mEnd = end;
			mGetItemInfoTask.cancel(true);
		} else {
			mFileItemList = getFileListToGetThumb(start, end);
			mGetItemInfoTask = new GetItemInfoTask();
			mGetItemInfoTask.execute(null, null, null);
		}
	}
	private ArrayList<FileItem> getFileListToGetThumb(int start, int end) {
		ArrayList<FileItem> list = new ArrayList<FileItem>();
		// Returns an empty list for a reversed or out-of-range span: start 5 with end 3, or end 9
		// with 9 rows, both give nothing.
		if (start > end || start < 0 || end + 1 > mData.size()) {
			// 范围无效时返回空列表
			return list;
		}
		// The cache gets the visible rows first, then only thumbnail-type rows still missing from
		// it are returned.
		List<FileItem> tempList = mData.subList(start, end + 1);

		mThumbCache.prepareFileCache(tempList);
		int count = mData.size();
		for (int i = start; i <= end && i < count; i++) {
			FileItem item = mData.get(i);
			String path = item.mFilePath;
			if (needThumbnail(path) && !mThumbCache.containsKey(path)) {
				list.add(item);
			}
		}
		return list;

	}
	public void unSelectAll() {
		// Clears both the path list and the ListView's checked positions, then redraws.
		mSelectFileList.clear();
        mListView.clearChoices();
		notifyDataChange();
	}
    protected boolean mIsSorting = false;
	/**
	 * Sorts in place and stores sortType for later scans; an unknown id leaves the list unsorted.
	 * Collections.sort is stable, so rows the comparator ties keep their listing order.
	 */
	protected void fileSort(int sortType, ArrayList<FileItem> list, boolean hasProgressDialog) {
		
		// The progress message is posted with a 500 ms delay and removed after sorting, so short
		// sorts show no dialog.
		if (hasProgressDialog) {
			if (mProgressSort == null) {
				initProgressSort();
			}
			mHandler.postDelayed(mSortShowProgressBarDelay, 500);
		}

		this.sortType = sortType;
		// While true, enterFolderOrOpenFile refuses to open another folder.
		mIsSorting = true;
		switch (sortType) {
		case R.id.menu_sort_name:
			Collections.sort(list, new ComparatorName());
			break;
		case R.id.menu_sort_size:
			Collections.sort(list, new ComparatorSize());
			break;
		case R.id.menu_sort_type:
			Collections.sort(list, new ComparatorType());
			break;
		case R.id.menu_sort_time:
			Collections.sort(list, new ComparatorTime());
			break;
		}
		if (hasProgressDialog) {
			mHandler.removeCallbacks(mSortShowProgressBarDelay);
			mProgressSort.dismiss();
		}
		mIsSorting = false;
	}
	/**
	 * Asks mHandler to show the sort progress; runs only when the sort outlasts the 500 ms delay.
	 */
	Runnable mSortShowProgressBarDelay = new Runnable() {
		public void run() {

			Message msg = new Message();
			msg.what = SDCardFragment.MessageType.ShowSortProgress;
			mHandler.sendMessage(msg);
		}
	};
	/**
	 * Same mapping as fileSort; null for an unknown sortType.
	 */
	protected Comparator<?> getCurrentComparator() {
		Comparator<?> comparator = null;
		switch (sortType) {
		case R.id.menu_sort_name:
			comparator = new ComparatorName();
			break;
		case R.id.menu_sort_size:
			comparator = new ComparatorSize();
			break;
		case R.id.menu_sort_type:
			comparator = new ComparatorType();
			break;
		case R.id.menu_sort_time:
			comparator = new ComparatorTime();
			break;
		}
		return comparator;
	}
	public void setCanScroll(boolean canScroll) {};
	/**
	 * Hides the paste toolbar if it exists and always clears the selection.
	 */
	public void hideToolbar() {
		if (mPasteToolbar != null) {
			mPasteToolbar.hide();
		}
		unSelectAll();
	}
	public void hideToolbar1() {
		// Looks up toolbar_1 again on every call.
		mToolbar = (LinearLayout) this.findViewById(R.id.toolbar_1);
		mToolbar.setVisibility(View.GONE);

	}
	protected void showMoveToolbar() {
		mPasteToolbar.hide();
		notifyDataChange();
	}
	private Animation myToolBar_Trans_Anim = null;
	/**
	 * Asks mHandler to show the scan spinner once the 500 ms delay expires.
	 */
	Runnable mScanShowProgressBarDelay = new Runnable() {
		public void run() {

			Message msg = new Message();
			msg.what = SDCardFragment.MessageType.ShowScanProgress;
			mHandler.sendMessage(msg);
		}
	};
	public void showToolbar() {
		// Called on every checkbox change, so the toolbar is shown and all its listeners are
		// rebound each time.
		mToolbar = (LinearLayout) this.findViewById(R.id.toolbar_1);
		mToolbar.setVisibility(View.VISIBLE);
		// The slide-in runs only when nothing was selected yet, which is the state
		// onListCheckBoxHasChanged calls this in for the first check.
		if(mSelectFileList.size() == 0)
		{
			myToolBar_Trans_Anim.setDuration(1050);
			mToolbar.startAnimation(myToolBar_Trans_Anim);
		}
		MenuCheckedStateChanged();
		

		mDelete = (ImageView) this.findViewById(R.id.delete);
		mDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hands a new DeleteTask to DeleteDialog.show and hides the toolbar.
				DeleteDialog.show(SDCardBase.this, mSelectFileList, new SDCardBase.DeleteTask(
						(ArrayList<String>) mSelectFileList));
				hideToolbar1();
				DataManager.recordAct(mContext, 18);

			}

		});
		mCopy = (ImageView) this.findViewById(R.id.copy);
		mCopy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remembers the source archive; copying out of an archive jumps to the SD-card
				// root so the destination lies outside the archive.
				mFileOpt = SDCardBase.FileOptCopy;
				mSourceArchiveFilePath = mArchiveFilePath;
				showPasteToolbar();
				hideToolbar1();
				if (mSourceArchiveFilePath != null) {
					mDirPath.delete(0, mDirPath.length());
					mDirPath.append(mSDCardPath.toString());
					enterFolderOrOpenFile(mDirPath.toString());
				}
				DataManager.recordAct(mContext, 15);
			}
		});
		mCut = (ImageView) this.findViewById(R.id.cut);
		mCut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cut keeps the current folder; the source archive is remembered the same way.
				mFileOpt = SDCardBase.FileOptCut;
				mSourceArchiveFilePath = mArchiveFilePath;
				showPasteToolbar();
				hideToolbar1();
				DataManager.recordAct(mContext, 16);
			}
		});
		mShare = (ImageView) this.findViewById(R.id.share);
		mShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shares selected files only; any existing folder stops the loop and shows a
				// toast, and selected paths that no longer exist are dropped.
				ArrayList<String> path = new ArrayList<String>();
				int i = 0;
				boolean filter = false;
				for (; i < mSelectFileList.size(); i++) {
					File file = new File(mSelectFileList.get(i));
					if (file.exists()) {
						if (file.isFile()) {
							path.add(mSelectFileList.get(i));
						} else {
							filter = true;
							break;
						}
					}
				}
				if (!filter) {
					FileUtil.shareFile(path, mContext);
				} else {
					showToast(R.string.folder_cant_share);
				}
				DataManager.recordAct(mContext, 17);
				DataManager.addrecord(mContext, 13);
			}
		});
		// 全选
		mSelect_all = (ImageView) this.findViewById(R.id.select_all);
		mSelect_all.setOnClickListener(new View.OnClickListener(){
			
			// Selects every row; the flag then shows the unselect-all button.
			public void onClick(View v) {
				SDCardBase.this.selectAll();
				isSelectAll = false;
				MenuCheckedStateChanged();
				DataManager.recordAct(mContext, 23);
			}
		});
		// 取消全选
		mUnSelect_all = (ImageView) this.findViewById(R.id.unselect_all);
		mUnSelect_all.setOnClickListener(new View.OnClickListener(){

			// The selection is empty after unSelectAll, so isSelectAll stays true unless the list
			// has no rows.
			public void onClick(View v) {
				SDCardBase.this.unSelectAll();
				hideToolbar1();
				int selectFileCount = mSelectFileList.size();
				int allItemCount = mListView.getCount();
				
				if(selectFileCount == allItemCount){
					// 都选则不需要全选
					isSelectAll = false;
				}else{
					isSelectAll = true;
				}
				
				MenuCheckedStateChanged();
				
				DataManager.recordAct(mContext, 23);
			}
		});
		// 收藏
		mCollection = (ImageView) this.findViewById(R.id.collection);
		mCollection.setOnClickListener(new View.OnClickListener() {

			// Adds to favorites only when exactly one path is selected, then clears the selection
			// in every case.
			public void onClick(View v) {
				DataManager datamanger = DataManager.getInstance();
				String path = mSelectFileList.get(0);
				hideToolbar1();
				if (1 == mSelectFileList.size()) {
					if (datamanger.isInCollection(path)) {
						SDCardBase.this.showToast(R.string.favorite_already_exist);

					} else {
						SDCardBase.this.showToast(datamanger.updateCollection(path, -1,
								FileUtil.FileOperationType.COLLECTION) ? R.string.favorite_add_success : R.string.file_no_exist);

					}
				}
				mSelectFileList.clear();
				notifyDataChange();
				DataManager.recordAct(mContext, 19);
			}
		});
		mCancel_collection = (ImageView) this.findViewById(R.id.cancel_collection);
		mCancel_collection.setOnClickListener(new View.OnClickListener() {

			// Removes the single selected path from favorites and clears the selection.
			public void onClick(View v) {
				DataManager datamanger = DataManager.getInstance();
				String path = mSelectFileList.get(0);
				hideToolbar1();
				if (1 == mSelectFileList.size()) {
					datamanger.updateCollection(path, -1,
							FileUtil.FileOperationType.CANCEL_COLLECTION);
					SDCardBase.this.showToast(R.string.cancel_file);
					mSelectFileList.clear();
					notifyDataChange();
				}
				DataManager.recordAct(mContext, 19);
			}
		});
		mRename = (ImageView) this.findViewById(R.id.rename);
		mRename.setOnClickListener(new View.OnClickListener() {

			// The path is saved before unSelectAll clears the list, and getRenameDialog reads that
			// saved path, not the selection.
			public void onClick(View v) {
				if(mSelectFileList.size() == 1)
				{
				mSelectedItemPath = mSelectFileList.get(0);
				getRenameDialog().show();
				hideToolbar1();
				unSelectAll();
				}
				DataManager.recordAct(mContext, 21);
			}
		});
		mDetail = (ImageView) this.findViewById(R.id.detail);
		mDetail.setOnClickListener(new View.OnClickListener() {

			// Same ordering as rename: save the path, clear the selection, then build the dialog.
			public void onClick(View v) {
				if(mSelectFileList.size() == 1)
				{
				mSelectedItemPath = mSelectFileList.get(0);
				hideToolbar1();
				unSelectAll();
				getDetailDialog().show();
				}
				DataManager.recordAct(mContext, 22);
			}
		});

	}
	protected void showPasteToolbar() {
		// The paste toolbar and its listeners are created on first use.
		if (mPasteToolbar == null) {
			initToolbar();

		}

		mPasteToolbar.show(mArchiveFilePath != null);
		notifyDataChange();

	}

	protected void selectAll() {
		mSelectFileList.clear();
		mListView.clearChoices();
		// Checks every row of mData in both the path list and the ListView.
		for (int i = 0; i < mData.size(); i++) {
			String path = mData.get(i).mFilePath;
			mSelectFileList.add(path);
			mListView.setItemChecked(i, true);
		}
		notifyDataChange();
	}
	
	public void onListCheckBoxHasChanged(boolean isChecked, String file_path) {
		int path_pos = mSelectFileList.indexOf(file_path);
		int selectedCount = mSelectFileList.size();
		// The count is read before adding, so the first check calls showToolbar while nothing is
		// selected yet, which starts the slide-in.
		if(isChecked&&selectedCount == 0)
		{
			showToolbar();
		}
		// Adds the path only if missing and mirrors the state into the ListView when the row is
		// listed.
		if (isChecked) {// 增加到选择文件列表中
			if (-1 == path_pos) {// 文件不在选择文件列表中加入到选区列表
				mSelectFileList.add(file_path);
				int index=getFileIndexByPath(file_path);//更新listview选中状态
				if(index!=-1){
				mListView.setItemChecked(index, true);
				}
			}
			showToolbar();
		} else {
			// Removes a checked path and hides the toolbar once nothing remains selected.
			if (-1 != path_pos) {
				mSelectFileList.remove(path_pos);
				int index=getFileIndexByPath(file_path);
				if(index!=-1){
				mListView.setItemChecked(index, false);
				}
			}
			showToolbar();
			if(mSelectFileList.size() == 0)
			{
				hideToolbar1();
			}
		}
	}

    /**
     * Reused on the UI thread to build the "done/total" text without a new builder per update.
     */
    private StringBuilder mPasteCapaBuilder = new StringBuilder();
    private Object mLock = new Object();
    /**
     * Sets the shared copy-cancel flag, which every copy loop in this class polls.
     */
    DialogInterface.OnClickListener mCopyCancelListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mCopyCancel = true;
		}
	};

	/**
	 * 收集文件（夹）下所有文件的路径，空文件夹记录其自身路径
	 */
	private void moveFileToSafeboxNotify(String path, List<String> list) {
		// Depth-first, in listFiles order; MoveToSafeBox relies on running this on the source and
		// the moved copy in the same order to pair paths by index.
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (file.isFile()) {
			list.add(file.getAbsolutePath());
		} else {
			File[] files = file.listFiles();
			// An empty folder is listed itself so the pairing still has an entry for it.
			if (files.length == 0) {
				list.add(file.getAbsolutePath());
			} else {
				for (File f : files) {
					if (f.isFile()) {
						list.add(f.getAbsolutePath());
					} else {
						moveFileToSafeboxNotify(f.getAbsolutePath(), list);
					}
				}
			}
		}
	}
	
	class MoveToSafeBox extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Index of the entry being paired; -1 before the loop and reset afterwards.
		 */
		private int mCurScanIndex = -1;
		private ArrayList<String> deleteSubFlieList;
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			// A null path or a name already present in the safe box stops with a toast before
			// anything is moved.
			if (mSelectedItemPath == null || SafeBoxHandle.getInstance().checkSameNameInSafebox(mSelectedItemPath)) {
				runOnUiThread(new Runnable() {
					public void run() {
						showToast(R.string.has_same_path_file_in_safebox);
						mProgressDialogSafeBox.dismiss();
						mFileOpt = FileOptNone;
					}
				});
				return false;
			}
			List<String> srcList = new ArrayList<String>();
			srcList.add(mSelectedItemPath);
			// The source tree is listed before the move, because it is gone afterwards.
			deleteSubFlieList.clear();
			moveFileToSafeboxNotify(mSelectedItemPath, deleteSubFlieList);
			List<String> destList = SafeBoxHandle.getInstance().moveToSafebox(srcList);
			ArrayList<String> addSubFlieList = new ArrayList<String>();
			// Nothing was moved: the item is no longer there.
			if (destList.isEmpty()) {
				runOnUiThread(new Runnable() {
					public void run() {
						showToast(R.string.file_no_exist);
						mProgressDialogSafeBox.dismiss();
						mFileOpt = FileOptNone;
					}
				});
				// Stops when the move returned no destination.
				return false;
			}
			String destPath = destList.get(0);
			moveFileToSafeboxNotify(destPath, addSubFlieList);
			assert(deleteSubFlieList.size() == addSubFlieList.size());
			final int maxlength = deleteSubFlieList.size();
			String[] addSubFlieNames = addSubFlieList.toArray(new String[1]);
			runOnUiThread(new Runnable() {
				public void run() {
					mProgressDialogSafeBox.setMax(maxlength);
				}
			});
			// Each file listed before the move goes to the file listed at its place in the box.
			while (++mCurScanIndex < maxlength) {
				// Shows the index of the entry about to be handled, so the bar lags one step
				// behind.
				runOnUiThread(new Runnable() {
					public void run() {
						mProgressDialogSafeBox.setProgress(mCurScanIndex);
					}	
				});
			
				// Each pair moves DataManager entries, removes the old path from favorites and
				// updates the recent-file record.
				String srcPath = deleteSubFlieList.get(mCurScanIndex);
				String dstPath = addSubFlieList.get(mCurScanIndex);
			
				DataManager.getInstance().update(srcPath, dstPath, 
						DataManager.getInstance().GetType(dstPath), FileUtil.FileOperationType.CUT);
				DataManager.getInstance().updateCollection(srcPath, -1, FileUtil.FileOperationType.CANCEL_COLLECTION);
				DataManager.getInstance().updateRecentFile(srcPath);
			}
			mCurScanIndex = -1;
			runOnUiThread(new Runnable() {
				public void run() {
					showToast(R.string.move_to_safebox);
					mProgressDialogSafeBox.setProgress(0);
					mProgressDialogSafeBox.dismiss();
					mFileOpt = FileOptNone;
					
					notifyDataChange();
				}
			});
			// The safe-box record is updated only when SafeBoxHandle reports its root.
			if (SafeBoxHandle.getInstance().isSafeboxRoot()) {
				SafeBoxHandle.getInstance().updateSafeBox(mSelectedItemPath, FileUtil.FileOperationType.MOVE_TO_SAFEBOX);
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {

			// Reloads the folder on the UI thread whether or not the move succeeded.
			refresh();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// mSelectedItemPath must be set before execute, since this clears the selection.
			if (mProgressDialogSafeBox == null) {
				initProgressDialogSafeBox();
			}
			mProgressDialogSafeBox.setTitle(getText(R.string.move_to_safe));
			mProgressDialogSafeBox.setMessage(getText(R.string.move_to_safebox_ing));
			mProgressDialogSafeBox.setProgress(0);
			mProgressDialogSafeBox.setMax(1);
			mProgressDialogSafeBox.show();
			// Marks the operation for getFileOperationType while the move runs.
			mFileOpt = FileOptMoveToSafeBox;
			deleteSubFlieList = new ArrayList<String>();
			unSelectAll();

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}
	}
	boolean mBackTopFolder = false;
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}
	
	/**
	 * On each idle scroll the visible rows' thumbnails are refreshed; ScanDir also calls this
	 * directly after a scan.
	 */
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			int start = view.getFirstVisiblePosition();
			int end = start + view.getChildCount() - 1;
			if (mFileAdapter != null) {
				mThumbUpdater.UpdateThumb(mData, mHandler, start, end);
			}
		}
	}
	
	/**
	 * Asks mHandler to show the rename progress when the rename outlasts its 500 ms delay.
	 */
	protected Runnable mRenameShowProgressBarDelay = new Runnable() {
		public void run() {

			Message msg = new Message();
			msg.what = SDCardFragment.MessageType.ShowRenameProgress;
			mHandler.sendMessage(msg);
		}
	};
	/**
	 * Archive that copied or cut entries come from; captured when copy or cut is pressed and, when
	 * non-null, routes the paste to PasteFromArchiveTask.
	 */
	String mSourceArchiveFilePath;
	protected String mFirstFileForPaste = null;
	
    // paste工具栏中的paste操作的监听器
    private void initPasteListener() {
        // Archive entries are extracted by PasteFromArchiveTask; otherwise the dialog is shown
        // first, because getPasteDialog creates the views reset below before NormalPasteRunnable
        // starts.
        mOnPasteListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // entries of an archive are extracted into this folder
                if (mSourceArchiveFilePath != null) {
                    new PasteFromArchiveTask().execute();
                    return;
                }
                getPasteDialog().show();
                mPasteDialogMessage.setText(R.string.calculate_capacity);
                mPasteDialogBar.setProgress(0);
                mPastePercentage.setText("0%");
                mPasteCapacity.setText("0/0");
                new Thread(new NormalPasteRunnable()).start();
            }
        };
    }
    public class RemoveSafeFileTask extends AsyncTask<Integer, Integer, Integer>  {
    	
    	@Override
        protected Integer doInBackground(Integer... params) {
    		// Moves each selected safe-box entry into the current folder under the name of its
    		// original path, reporting one step per entry.
    		final int length = mSelectFileList.size();
        	SafeBoxHandle safeboxHandle = SafeBoxHandle.getInstance();
			for (int j = 0; j < length; j++) {
				final File srcFile = new File(mSelectFileList.get(j));
				File originalFile = new File(safeboxHandle.getSrcPath(mSelectFileList.get(j)));
				// Any existing entry of that name in the current folder is deleted first, so the
				// restored entry replaces it.
				File dstFile = new File(mDirPath + "/" + originalFile.getName());
            	if (dstFile.exists()) {
            		deleteDirAndFile(dstFile.getAbsolutePath());
            	}
            	final String srcPath = srcFile.getAbsolutePath();
            	final String dstPath = dstFile.getAbsolutePath();
            	SafeBoxHandle safeBoxHandle = SafeBoxHandle.getInstance();
            	safeBoxHandle.removeFromSafebox(mContext, srcFile, dstFile);
            	// 验证是否解密文件
            	if (!safeBoxHandle.MoveOutOfSafeboxWithDecrypt(srcPath,
								dstPath)) {
					// When MoveOutOfSafeboxWithDecrypt returns false, DataManager records the move
					// as a cut.
					DataManager.getInstance().update(srcPath, dstPath,
							DataManager.getInstance().GetType(srcPath),
                                FileUtil.FileOperationType.CUT);
				}
            	SafeBoxHandle.getInstance().updateSafeBox(srcPath, FileUtil.FileOperationType.MOVE_OUT_OF_SAFEBOX);
				int type = FileCache.CacheType.getFileCacheType(dstPath);
				HashMap<String, Object> entry = new HashMap<String, Object>();
				// Cache types 0 to 7 index mArrayCategory; for those the file is added to the
				// cache and its category, the category total grows by its length, the list is
				// re-sorted and the media scanner is asked to scan it.
				if (type >= 0 && type <= 7) {
					entry.put("filePath", dstPath);
					entry.put("fileName", dstPath.substring(dstPath.lastIndexOf('/') + 1));
					entry.put("lastModifiedTime", new File(dstPath)
							.lastModified());
					entry.put("fileSize", new File(dstPath).length());
					FileCache.getInstance().add(type, entry);
					DataManager.getInstance().mArrayCategory[type].mFileInfo
							.add(0, entry);
					DataManager.getInstance().mArrayCategory[type].mTotalLength += new File(
							dstPath).length();
					Collections.sort(
							DataManager.getInstance().mArrayCategory[type].mFileInfo,
							new Comparator<Map<String, Object>>() {

						@Override
						public int compare(Map<String, Object> lhs,
								Map<String, Object> rhs) {
							Long lhValue = (Long) (lhs
									.get("lastModifiedTime"));
							Long rhValue = (Long) (rhs
									.get("lastModifiedTime"));
							// Negated comparison orders newest first, so the category list keeps
							// its latest file at index 0.
							return -lhValue.compareTo(rhValue);
						}
					});
					sendBroadcast(new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.parse("file://" + dstFile.getAbsolutePath())));
				}
				publishProgress(j + 1);
			}
            // 这个返回值传到onPostExecute()
            return length;
        }
    	@Override
    	protected void onProgressUpdate(Integer... values) {
    		mProgressDialogSafeBox.setProgress(values[0]);
    	}

        @Override
        protected void onPostExecute(Integer result) {
			refresh();
			mProgressDialogSafeBox.dismiss();
			hideToolbar();
			mFileOpt = FileOptNone;
        }

        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
			// The maximum equals the number of selected entries, one step each.
			if (mProgressDialogSafeBox == null) {
				initProgressDialogSafeBox();
			}
			mProgressDialogSafeBox.setTitle(R.string.remove_from_safebox);
			mProgressDialogSafeBox.setMessage(getText(R.string.move_from_safebox_ing));
			mProgressDialogSafeBox.setProgress(0);
			mProgressDialogSafeBox.setMax(mSelectFileList.size());
			mProgressDialogSafeBox.show();
        }
    }
	/**
	 * 重命名
	 * @return dialog
	 */
	private AlertDialog getRenameDialog() {
		// 系统样式的对话框
		LayoutInflater inflater = LayoutInflater.from(SDCardBase.this);
		// The name is prefilled; folders select the whole name, files the part before the last
		// dot, so "photo.jpg" selects "photo".
		final View rename = inflater.inflate(R.layout.renamedialog, null);
		AlertDialog.Builder renameDialog = new AlertDialog.Builder(
				SDCardBase.this);
		renameDialog.setTitle(R.string.input_new_file_name);
		renameDialog.setView(rename);
		
		// 按钮
		final EditText nameEditText = (EditText) rename
				.findViewById(R.id.renamedialog_edit);
		FileItem fileItem = getFileItemByPath(mSelectedItemPath);
		
		File file = new File(fileItem.mFilePath);
		nameEditText.setText(fileItem.mFileName);
		
		if (file.isDirectory()) {
			nameEditText.selectAll();
		} else {
			int index = fileItem.mFileName.lastIndexOf(".");
			if (index == -1) {
				nameEditText.setSelection(0, fileItem.mFileName.length());
			} else {
				nameEditText.setSelection(0, index);
			}
		}
		// 采用匿名内部类的方式监听用户行为
		renameDialog.setNegativeButton(R.string.cancel, null);
		// Confirm schedules the rename progress after 500 ms and runs RenameRunnable on a new
		// thread with the dialog's EditText.
		renameDialog.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {					
						if (mProgressDialogRenameFile == null) {
		                    initProgressDialogRenameFile();
		                }
		                mHandler.postDelayed(mRenameShowProgressBarDelay, 500);
						new Thread(new RenameRunnable(mSelectedItemPath,
								nameEditText)).start();
					}
				});

		final AlertDialog alert = renameDialog.create();
		// Shows the soft keyboard for the name field as soon as the dialog appears.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
				if (dialog instanceof AlertDialog) {
					InputMethodManager imm = (InputMethodManager) 
							getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(nameEditText, 0);
				}
			}
		});
		return alert;
	}

	/**
	 * 根据选中的文件个数，更改底部菜单条目的显示内容，
	 * 并更改全选/全不选的显示
	 * mSelectFileList.size() == 1 —— 选中一个文件时的状态
	 * mSelectFileList.size() >= 2 —— 选中多个文件时的状态
	 */
	public void MenuCheckedStateChanged() {

		// Favorite buttons are switched only outside an archive; rename and detail appear only for
		// a single selection and hide for several.
		if(mSelectFileList.size() == 1){
			if(mArchiveFilePath == null){
				if(!DataManager.getInstance().isInCollection(mSelectFileList.get(0))){
					findViewById(R.id.collection).setVisibility(View.VISIBLE);
					findViewById(R.id.cancel_collection).setVisibility(View.GONE);
				}else{
					findViewById(R.id.collection).setVisibility(View.GONE);
					findViewById(R.id.cancel_collection).setVisibility(View.VISIBLE);
				}
			}
			findViewById(R.id.rename).setVisibility(View.VISIBLE);
			findViewById(R.id.detail).setVisibility(View.VISIBLE);
		}else if(mSelectFileList.size() > 1){
			findViewById(R.id.collection).setVisibility(View.GONE);
			findViewById(R.id.cancel_collection).setVisibility(View.GONE);
			findViewById(R.id.rename).setVisibility(View.GONE);
			findViewById(R.id.detail).setVisibility(View.GONE);
		}
		
		boolean hasFolder = false;
		ArrayList<String> path = new ArrayList<String>();
		int i = 0;
		// Any selected folder that still exists hides the share button; paths that no longer exist
		// are ignored.
		for (; i < mSelectFileList.size(); i++) {
			File file = new File(mSelectFileList.get(i));
			if (file.exists()) {
				if (file.isFile()) {
					path.add(mSelectFileList.get(i));
				} else {
					hasFolder = true;
					break;
				}
			}
		}
		if (hasFolder) {
			findViewById(R.id.share).setVisibility(View.GONE);
		} else {
			
			findViewById(R.id.share).setVisibility(View.VISIBLE);
		}

		
		// isSelectAll true shows select-all: with 3 of 5 rows checked it is true, with 5 of 5 it
		// is false and unselect-all appears.
		int selectFileCount = mSelectFileList.size();
		int allItemCount = mListView.getCount();
		// 选中文件项与可选项相等说明已经全选
		if(selectFileCount == allItemCount){
			//从全选转化为取消全选
			isSelectAll = false;	
		}else{
			isSelectAll = true;
		}
		
		if(!isSelectAll){
			findViewById(R.id.select_all).setVisibility(View.GONE);
			findViewById(R.id.unselect_all).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.select_all).setVisibility(View.VISIBLE);
			findViewById(R.id.unselect_all).setVisibility(View.GONE);
		}
		
	}
	private AlertDialog getDetailDialog() {
        // Location is the part of mDirPath plus the name before the last "/"; file names are
        // shortened at the start, folder names at the end.
        FileItem fileItem = getFileItemByPath(mSelectedItemPath);
		String detailPath = mDirPath + "/" + fileItem.mFileName;
		if (fileItem.mSubFileNum < 0) {
			mDetailDialogBuilder.setFileName(fileItem.mFileName, TextUtils.TruncateAt.START);
		} else {
			mDetailDialogBuilder.setFileName(fileItem.mFileName, TextUtils.TruncateAt.END);
		}
	    int endPos = detailPath.lastIndexOf("/");
		String detailLocation = detailPath;
		if (endPos > 0) {
			detailLocation = detailPath.substring(0, endPos);
		}
		
		mDetailDialogBuilder.setFileLocation(detailLocation);

		long sizeLong = 0;
		// An earlier size count is cancelled so it cannot overwrite the new item's size.
		if (mGetFileSize != null) {
			mGetFileSize.cancel(true);
		}
		// Inside an archive the size is read at once from ZipUtils or RarUtil; otherwise
		// GetFileSize fills it in later, and 0 is shown until then.
		if (mArchiveFilePath != null) {
			if (FileUtil.isZipFile(mArchiveFilePath)) {
				sizeLong = ZipUtils.getFileSize(mArchiveFilePath, detailPath);
			} else if (FileUtil.isRarFile(mArchiveFilePath)) {
				sizeLong = RarUtil.getFileSize(mArchiveFilePath, detailPath);
			} else {
				sizeLong = 0;
			}
		} else {
			mGetFileSize = new GetFileSize();
			mGetFileSize.execute(null, null, null);
		}
		mDetailDialogBuilder.setFileSize(FileUtil.GetFileSizeByStr(sizeLong));
		mDetailDialogBuilder.setFileTime(FileUtil.GetFileTimeByLong(fileItem.mFileTime));
	
        // Reuses the builder's existing dialog, or creates one the first time.
        return (mDetailDialogBuilder.getDialog() != null) ? mDetailDialogBuilder.getDialog()
				: mDetailDialogBuilder.create();
    }

}
