/*
 * Shows a dialog for browsing non-hidden files under a fixed storage root, ticking entries and
 * confirming them with an import button. The constructor builds the views, loads the root listing,
 * wires the listeners and then refreshes; later navigation changes the shared currentPath and
 * isShowBackUp and calls refresh to reload filelist and update the back bar and empty placeholder.
 * The import click, show and dismiss events call the empty public methods myclick, showListener
 * and hideListener, which a subclass can override to act on getCheckedList.
 */
package com.tencent.FileManager.components.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.UpdateThumbCache;
import com.tencent.FileManager.adapters.FilesListAdapter;
import com.tencent.FileManager.types.FileItem;
import com.tencent.FileManager.wifftp.gui.CustomDialog;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.io.FileFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class SafeBoxFilesImportDialog
{

	Dialog dialog = null;
	Context context = null;
	FilesListAdapter adapter = null;

	LinearLayout select_file = null;
	LinearLayout no_file = null;
	Button selected_import = null;
	ListView listview = null;
	RelativeLayout backLayout = null;// 返回上一层目录

	List<FileItem> filelist = null;

	private StringBuffer sdRootPath = null;
	private StringBuffer currentPath = null;
	boolean isShowBackUp = false;
	private UpdateThumbCache thumbCache = null;

	/**
	 * Redraws the list when a message with code 15 arrives; this handler is passed to the
	 * thumbnail cache, and any other message code is ignored.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 15:
				{
					if (adapter != null) adapter.notifyDataSetChanged();
					break;
				}
			}
		}
	};

	/**
	 * The order matters: initData and initListerner use the views and dialog that initView
	 * creates, and refreshView needs filelist from initData.
	 */
	public SafeBoxFilesImportDialog(Context context)
	{
		this.context = context;
		initView();
		initData();
		initListerner();
		refresh();

	}

	// 返回上一级目录
	private void backUpFolder()
	{
		// Cuts the last path segment in place, so "/mnt/sdcard/DCIM/Camera" becomes
		// "/mnt/sdcard/DCIM"; at the root nothing is removed, so navigation cannot climb above it.
		if (!currentPath.toString().equals(sdRootPath.toString()))
		{

			currentPath = currentPath.delete(currentPath.lastIndexOf("/"), currentPath.length());

		}
		if (currentPath.toString().equals(sdRootPath.toString()))
		{
			isShowBackUp = false;

		}
	}

	private void initData()
	{

		// Every "at root" check compares currentPath's text with this string, so both must use the
		// same spelling without a trailing slash.
		sdRootPath = new StringBuffer("/mnt/sdcard");
		currentPath = new StringBuffer(sdRootPath);
		adapter = new FilesListAdapter(context);

		filelist = getAllFileItemsInPath(currentPath.toString());
		adapter.setData(filelist);
		listview.setAdapter(adapter);

	}

	private void initListerner()
	{

		selected_import.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// With nothing ticked, a toast is shown and the dialog stays open.
				List<String> filelist = adapter.getCheckedList();
				if (filelist != null && filelist.size() > 0)
				{

					// The hook runs before the dialog is cancelled, so an override can still call
					// getCheckedList while the dialog is open.
					myclick();
					hide();
				}
				else
				{
					Toast.makeText(context, "未选择文件", Toast.LENGTH_SHORT).show();
				}

			}

		});

		// 监听Dialog show和hide

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				hideListener();

			}
		});

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{

			@Override
			public void onShow(DialogInterface dialog)
			{
				showListener();
			}

		});

		// 监听 返回上一级目录
		View.OnClickListener backClickListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				backUpFolder();
				refresh();

			}
		};

		// listview item选择事件，当无选择项是，点击进入子目录，有选项时默认是选择模式

		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
				long id)
			{
				String fileNameString = ((FileItem)parent.getItemAtPosition(position)).mFileName;
				StringBuffer sbBuffer = new StringBuffer();
				sbBuffer.append(currentPath.toString());
				sbBuffer.append("/");
				sbBuffer.append(fileNameString);
				File file = new File(sbBuffer.toString());
				if (file.exists())
				{

					// A tap toggles the tick instead of navigating when the entry is a file or
					// when anything is already ticked, so folders also get ticked once selection
					// has started. The new state is the opposite of whether the path is already in
					// the checked list.
					if (adapter.getCheckedList().size() > 0 || file.isFile())
					{

						((FilesListAdapter.ViewHolder)view.getTag()).checkbox.setChecked(!adapter
							.getCheckedList().contains(filelist.get(position).mFilePath));

					}
					else
					{
						// 得到将要进入的路径
						currentPath = sbBuffer;
						// The built path becomes currentPath, which backUpFolder later shortens in
						// place.
						isShowBackUp = true;
						refresh();
					}
				}

			}
		};

		backLayout.setOnClickListener(backClickListener);

		listview.setOnItemClickListener(itemClickListener);
	}

	private void initView()
	{
		dialog = new CustomDialog(context);
		dialog.setContentView(R.layout.safebox_import_files);
		select_file = (LinearLayout)dialog.findViewById(R.id.select_file);

		no_file = (LinearLayout)dialog.findViewById(R.id.nofile_linearLayout);
		no_file.setVisibility(View.GONE);
		// The list view is created in code and placed inside the select_file container from the
		// layout.
		listview = new ListView(context);
		listview.setCacheColorHint(Color.parseColor("#00000000"));
		listview.setDivider(null);
		select_file.addView(listview);
		((TextView)dialog.findViewById(R.id.select_file_title)).setText("请选择文件");

		selected_import = (Button)dialog.findViewById(R.id.selected_send);
		backLayout = (RelativeLayout)dialog.findViewById(R.id.back_layout);
		thumbCache = new UpdateThumbCache(context);

	}

	private void refreshData()
	{

		filelist = getAllFileItemsInPath(currentPath.toString());
		if (adapter != null) adapter.setData(filelist);

	}

	private void refreshThumb(List<FileItem> filelist)
	{
		if (filelist != null)
		{
			int list_count = filelist.size();
			if (filelist.size() != 0)
			{
				// Requests thumbnails for the whole range, for example indices 0 to 4 when there
				// are five items.
				thumbCache.UpdateThumb(filelist, mHandler, 0, list_count - 1 + 0);
			}
		}
	}

	private void refreshView()
	{

		if (isShowBackUp)
		{
			backLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			backLayout.setVisibility(View.GONE);
		}
		// An empty or unreadable folder shows the placeholder instead of the list.
		if (filelist.size() == 0)
		{
			no_file.setVisibility(View.VISIBLE);
		}
		else
		{
			no_file.setVisibility(View.GONE);
		}
		refreshThumb(filelist);
	}

	private void setCurrentPathToDefaul()
	{
		// 设置初始目录
		currentPath = new StringBuffer(sdRootPath);
		isShowBackUp = false;
	}

	public void doSomething()
	{

	};

	/**
	 * Folders get mSubFileNum set to their number of non-hidden children (zero or more) and a size
	 * of -1. Files get -2 if they are archives, otherwise -1. The sort uses that sign, so folders
	 * come before files, and names within each group are ordered with a Chinese-locale collator.
	 * mId keeps the listFiles order from before sorting, so it may differ from the list position.
	 */
	protected final List<FileItem> getAllFileItemsInPath(String pathName)
	{
		List<FileItem> fileItemList = new ArrayList<FileItem>();
		int position = 0;
		File dir = new File(pathName);
		if (dir == null) return fileItemList;
		if (!dir.exists()) return fileItemList;
		// listFiles returns null when the path is not a readable directory, and an empty list is
		// returned then.
		File[] fileList = dir.listFiles(mFileFilter);
		if (null != fileList)
		{
			for (File file : fileList)
			{
				FileItem fileItem = new FileItem();
				fileItem.mId = position++;
				fileItem.mFilePath = file.getAbsolutePath();
				fileItem.mFileName = file.getName();
				fileItem.mFileTime = file.lastModified();
				boolean bIsFolder = file.isDirectory();
				fileItem.mIconId = FileUtil.getDefaultIconRes(fileItem.mFilePath, bIsFolder);
				if (bIsFolder)
				{
					File[] subFiles = file.listFiles(mFileFilter);
					fileItem.mSubFileNum = ((subFiles != null) ? subFiles.length : 0);
					fileItem.mFileSize = -1L;
				}
				else
				{
					fileItem.mSubFileNum = (FileUtil.isArchiveFile(fileItem.mFileName) ? -2 : -1);
					fileItem.mFileSize = file.length();
				}

				fileItemList.add(fileItem);
			}
		}

		if (fileItemList != null && fileItemList.size() > 0)
			Collections.sort(fileItemList, new Comparator<FileItem>()
			{
				public int compare(FileItem f1, FileItem f2)
				{
					if ((f1.mSubFileNum < 0) && (f2.mSubFileNum >= 0)) return 1;
					if ((f1.mSubFileNum >= 0) && (f2.mSubFileNum < 0)) return -1;
					return Collator.getInstance(Locale.CHINA).compare(f1.mFileName, f2.mFileName);
				}
			});

		return fileItemList;
	}

	/**
	 * Hidden entries are left out both of listings and of folder child counts.
	 */
	private FileFilter mFileFilter = new FileFilter()
	{
		public boolean accept(File file)
		{

			return (!file.isHidden());
		}
	};

	/**
	 * Returns null if the adapter has not been created.
	 */
	public final List<String> getCheckedList()
	{
		List<String> result = null;
		if (adapter != null) result = adapter.getCheckedList();
		return result;
	}

	public final void hide()
	{
		// cancel dismisses the dialog, which triggers the dismiss listener and so hideListener.
		if (dialog != null && dialog.isShowing()) dialog.cancel();

	}

	/**
	 * Empty hook called on every dismiss of the dialog; a subclass can override it.
	 */
	public void hideListener()
	{

	}

	public final boolean isShowing()
	{
		return dialog != null ? dialog.isShowing() : false;
	}

	public void myclick()
	{

	}

	/**
	 * Data must load before the view update, because refreshView reads filelist's size.
	 */
	public void refresh()
	{
		refreshData();
		refreshView();
	}

	/**
	 * Each new showing starts again at the root with a fresh listing; calling it while already
	 * visible does nothing.
	 */
	public final void show()
	{
		if (dialog != null && !dialog.isShowing())
		{
			setCurrentPathToDefaul();
			refresh();
			dialog.show();
		}
	}

	/**
	 * Empty hook called each time the dialog is shown.
	 */
	public void showListener()
	{

	};

}
