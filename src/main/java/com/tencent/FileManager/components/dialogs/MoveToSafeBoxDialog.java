/*
 * Moves a list of files and folders into the safe box on a background task, while a progress
 * dialog counts finished items. selectFileMovetoSafeBox first asks SafeBoxHandle whether any item
 * clashes by name with the safe box; if one does, it only shows a toast. Otherwise it starts
 * MoveToSafeBoxTask, which reads the same list field. For each item the task moves it, lists the
 * sub-files at the old and new locations, and passes them pair by pair to
 * MoveToSafeboxWithEncrypt. It then drops collection, recent-file and APK or document index
 * entries for the old paths and registers the new paths with the safe box.
 */
package com.tencent.FileManager.components.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.tencent.FileManager.DataManager;
import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.SafeBoxHandle;
import com.tencent.FileManager.fragments.SDCardBase;
import com.tencent.FileManager.utils.FileCache;
import com.tencent.LyFileManager.R;

import java.util.ArrayList;
import java.util.List;

public class MoveToSafeBoxDialog {
	private Activity context = null;
	/**
	 * Created on the first task run and reused by later runs. It is shown in onPreExecute and
	 * dismissed in onPostExecute.
	 */
	protected ProgressDialog mProgressDialogSafeBox = null;
	private MoveToSafeBoxTask mMoveToSafeBox = null;
	/**
	 * Set by selectFileMovetoSafeBox and read by the task on its worker thread, one element per
	 * loop step.
	 */
	private ArrayList<String> mSelectFileList = null;
	protected SDCardBase.FileAdapter mFileAdapter;
	Handler mHandler;
	
	public MoveToSafeBoxDialog(Activity context) {
		this.context = context;
	}
	
    //获取资源
	protected String getTextByResId(int resId){
		return context.getText(resId).toString();
	}
    
	/**
	 * Horizontal and determinate so the bar can show item counts. It is not cancelable, so it
	 * stays up until onPostExecute dismisses it.
	 */
	protected void initProgressDialogSafeBox() {
		mProgressDialogSafeBox = new ProgressDialog(context);
		mProgressDialogSafeBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialogSafeBox.setCancelable(false);
		mProgressDialogSafeBox.setIndeterminate(false);
	}
	
	public void notifyDataChange(){
		DataManager.DataManagerChang();
	}
	class MoveToSafeBoxTask extends AsyncTask<Integer, Integer, Integer> {

		/**
		 * Scratch lists reused for every item. They are created in onPreExecute on the UI thread
		 * before doInBackground touches them.
		 */
		List<String> mOldSubFilePathList = null;

		List<String> mNewSubFilePathList = null;

		
		List<String> mItemSelectList = null;
		
		@Override
		protected Integer doInBackground(Integer... params) {
			SafeBoxHandle sh = SafeBoxHandle.getInstance();

			// Progress counts top-level items, not sub-files: with three selected items the bar
			// goes to 1, 2, 3.
			for (int i = 0; i < mSelectFileList.size(); i++) {
				mOldSubFilePathList.clear();
				mNewSubFilePathList.clear();
				mItemSelectList.clear();
				
				String path = mSelectFileList.get(i);

				// Listed before moveToSafebox2 runs, so the list reflects the item at its old
				// location.
				sh.caculateSubFiles(path, mOldSubFilePathList);
				// moveToSafebox2 takes a list, so the single item is wrapped in one.
				mItemSelectList.add(path);
				//记录需要导入的数据
				List<String> newSubPaths = sh.moveToSafebox2(mItemSelectList);
				// An empty result means this item produced no new path. The continue skips its
				// progress update, so with items A, B and C where B yields nothing, the bar reads
				// 1 and then 3.
				if(newSubPaths.size() > 0){
					sh.caculateSubFiles(newSubPaths.get(0), mNewSubFilePathList);
					
					// Old and new sub-files are paired by position, so both listings must come out
					// in the same order. Old entries past the end of the new list are not passed
					// to MoveToSafeboxWithEncrypt.
					for (int j = 0; j < mOldSubFilePathList.size(); j++)
					{
						if (mOldSubFilePathList.get(j) != null && j < mNewSubFilePathList.size() && mNewSubFilePathList.get(j) != null)
						{
							if (SafeBoxHandle.getInstance().MoveToSafeboxWithEncrypt(mOldSubFilePathList.get(j), mNewSubFilePathList.get(j)))
							{
								// Only pairs that MoveToSafeboxWithEncrypt reports as done lose
								// their collection and recent-file entries.
								DataManager.getInstance().updateCollection(mOldSubFilePathList.get(j), -1, FileUtil.FileOperationType.CANCEL_COLLECTION);
								DataManager.getInstance().updateRecentFile(mOldSubFilePathList.get(j));
							}
						}
						//从文件索引中删除已导入的文件
						int nCategory = FileCache.CacheType.getFileCacheType(mOldSubFilePathList.get(j));
						// This index deletion runs for every old sub-file of APK or document type,
						// whether or not its pair was moved.
						if(nCategory == FileCache.CacheType.TYPE_APK
								|| nCategory == FileCache.CacheType.TYPE_DOC)
						{
							context.getContentResolver().delete(
									FileUtil.OHTER_FILE_URI, "_data = ?",
									new String[] { mOldSubFilePathList.get(j) });
						}
					}
					
					// notifyDataChange runs once per new path, so one item can trigger several
					// notifications.
					for(int j = 0; j< newSubPaths.size(); j++){
						SafeBoxHandle.getInstance().updateSafeBox(newSubPaths.get(j), FileUtil.FileOperationType.MOVE_TO_SAFEBOX);
						notifyDataChange();
					}
				}else {
					continue;
				}
				publishProgress(i + 1);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			mProgressDialogSafeBox.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (null == mProgressDialogSafeBox)
			{
				initProgressDialogSafeBox();
			}
			
			mProgressDialogSafeBox.setTitle(R.string.move_to_safe);
			mProgressDialogSafeBox.setMessage(context.getText(R.string.move_to_safebox_ing));
			mProgressDialogSafeBox.setProgress(0);
			// The maximum is the number of selected items, matching the i + 1 values published by
			// doInBackground.
			mProgressDialogSafeBox.setMax(mSelectFileList.size());
			mProgressDialogSafeBox.show();
			
			// 记录老目录、新目录的所有文件及当前导入项
			mOldSubFilePathList = new ArrayList<String>();
			mNewSubFilePathList = new ArrayList<String>();
			mItemSelectList = new ArrayList<String>();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialogSafeBox.setProgress(values[0]);
		}
	}
	
	/**
	 * Returns false only for a null or empty list. It returns true both when a name clash stops
	 * the move and when the task is started, and it calls recordAct in both of those cases.
	 */
	public boolean selectFileMovetoSafeBox(ArrayList<String> mFileList)
	{
		mSelectFileList = mFileList;
		if (null == mSelectFileList || mSelectFileList.size() <= 0)
		{
			return false;
		}
		
		
		//判断文件名是否重复
		boolean bsame = false;
		int nsamereason  = 0;
		// Stops at the first item whose check is not existFalse; nsamereason keeps that item's
		// result to choose the toast text.
		for (int i = 0; i < mFileList.size(); i++)
		{
			 nsamereason  = SafeBoxHandle.getInstance().checkSameNameInSafebox2(mFileList.get(i));
			 if(nsamereason != SafeBoxHandle.existFalse)
			 {
				bsame = true;
				break;
			 }
		}
		
		if (bsame)
		{
			if (nsamereason == SafeBoxHandle.existOK_SameFolderName)
			{
				Toast.makeText(context, R.string.has_same_path_folder_in_safebox, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(context, R.string.has_same_path_file_in_safebox, Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			mMoveToSafeBox =  new MoveToSafeBoxTask();
			// doInBackground never reads its parameters, so the three nulls have no effect.
			mMoveToSafeBox.execute(new Integer[] { null, null, null });
		}
		
		DataManager.recordAct(context, 20);
		
		return true;
	}
	
	protected void showToast(int resId) {
		Toast.makeText(context, getTextByResId(resId), Toast.LENGTH_SHORT).show();
	}
}
