/*
 * Hands out dialog builders for file operations, each created on first request from the stored
 * Context and then reused. Because the same builder object comes back on every call, titles,
 * messages and buttons set by one caller stay in place for the next. The int constants give
 * category-view dialogs ids 1 to 7 and SD-card-view dialogs ids 8 to 17. DialogCallBack lists the
 * operations a dialog's host must provide.
 */
package com.tencent.FileManager;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.tencent.FileManager.components.dialogs.DetailDialog;
import com.tencent.LyFileManager.R;

import java.util.List;

public class DialogManager {
	private Context mContext;
	DialogCallBack mCallBack;

	public static final int CATEGORY_DIALOG_RENAME = 1;
	public static final int CATEGORY_DIALOG_DELETE = 2;
	public static final int CATEGORY_DIALOG_DETAIL = 3;
	public static final int CATEGORY_DIALOG_CHECKUPDATE = 4;
	public static final int CATEGORY_DIALOG_CANCEL_COLLECTION = 5;
	public static final int CATEGORY_DIALOG_ABOUT = 6;
	public static final int CATEGORY_DIALOG_SELECT_PATH = 7;
	
	public static final int SDCARD_DIALOG_RENAME = 8;
	public static final int SDCARD_DIALOG_DETAIL = 9;
	public static final int SDCARD_DIALOG_MAKEDIR = 10;
	public static final int SDCARD_DIALOG_SHOW_MAKE_DIR_MESSAGE = 11;
	public static final int SDCARD_DIALOG_SHOW_RENAME_DIR_MESSAGE = 12;
	public static final int SDCARD_DIALOG_ABOUT = 13;
	public static final int SDCARD_DIALOG_SELECT_PATH = 14;
	public static final int SDCARD_DIALOG_FEEDBACK = 15;
	public static final int SDCARD_DIALOG_NO_MEMORY = 16;
	public static final int SDCARD_DIALOG_SORT = 17;
	/*
	 * 对话框
	 */
	private AlertDialog.Builder mDeleteDialogBuilder;
	private AlertDialog.Builder mRenameDialogBuilder;
	private DetailDialog.DetailDialogBuilder mDetailDialogBuilder;
	private AlertDialog.Builder mClearHistoryDialogBuilder;
	private AlertDialog.Builder mSortDialogBuilder;
	/**
	 * Contract for the host: icon lookup for a path, returning to the main page, starting
	 * deletion, and removing collection entries singly or by index list.
	 */
	public interface DialogCallBack {
        public Drawable GetIcon(String path, boolean isDirectory,boolean iconsize);
        public void GoToMainPage();
        public void startDeleteThread();
        public void deleteCollectionList(List<Integer> list);
        public void deleteCollection();
    }
	public DialogManager(Context context)
	{
		mContext = context;		
	}
	/**
	 * Built lazily with the same context given to the constructor, then returned unchanged on
	 * later calls.
	 */
	public DetailDialog.DetailDialogBuilder getDetailBuilder()
	{
		if(mDetailDialogBuilder == null)
		{
			mDetailDialogBuilder = new DetailDialog.DetailDialogBuilder(mContext);			
		}
		return mDetailDialogBuilder;
	}
	/**
	 * Only the title is preset; the items and their listener are left to the caller.
	 */
	public AlertDialog.Builder getSortDialogBuilder()
	{
		if(mSortDialogBuilder == null)
		{
			mSortDialogBuilder = new AlertDialog.Builder(mContext);
			mSortDialogBuilder.setTitle(R.string.menu_sort);
		}
		return mSortDialogBuilder;
	}
	/**
	 * 获取重命名对话框
	 * @return
	 */
	public AlertDialog.Builder getRenameDialogBuilder()
	{
		// Returned with no title, message or buttons, so each caller configures it.
		if(mRenameDialogBuilder == null)
		{
			mRenameDialogBuilder = new AlertDialog.Builder(mContext);			
		}
		return mRenameDialogBuilder;
	}
	/**
	 * 获取删除操作对话框
	 * @return
	 */
	public AlertDialog.Builder getDeleteDialogBuilder()
	{
		if(mDeleteDialogBuilder == null)
		{
			mDeleteDialogBuilder = new AlertDialog.Builder(mContext);
			mDeleteDialogBuilder.setTitle(R.string.delete);
			mDeleteDialogBuilder.setMessage("");
			// Buttons are added with null listeners, so as built they only close the dialog; the
			// message starts empty for the caller to fill in.
			mDeleteDialogBuilder.setPositiveButton(R.string.confirm, null);
			mDeleteDialogBuilder.setNegativeButton(R.string.cancel, null);
		}
		return mDeleteDialogBuilder;
	}
	/**
	 * 获取清空历史记录对话框
	 * @return
	 */
	public AlertDialog.Builder getClearHistoryDialogBuilder()
	{
		if(mClearHistoryDialogBuilder == null)
		{
			mClearHistoryDialogBuilder = new AlertDialog.Builder(mContext);
			// Title and message are fixed here; the confirm button only closes the dialog until a
			// caller sets its own listener.
			mClearHistoryDialogBuilder.setTitle("清空历史记录");
			mClearHistoryDialogBuilder.setMessage("确认清空历史记录？");
			mClearHistoryDialogBuilder.setPositiveButton(R.string.confirm, null);
			mClearHistoryDialogBuilder.setNegativeButton(R.string.cancel, null);
		}
		return mClearHistoryDialogBuilder;
	}

}
