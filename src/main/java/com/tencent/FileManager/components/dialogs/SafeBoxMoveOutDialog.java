/*
 * Shows a folder picker over the non-hidden directories under /mnt/sdcard and moves the chosen
 * safebox entries out into the folder the user stops in. The constructor builds the dialog, lists
 * the root folder and wires the row, back, move and cancel listeners. Tapping a row appends its
 * name to currentPath and reloads the list, and the back row strips the last path segment.
 * Pressing move checks the selected paths for name clashes and otherwise runs RemoveSafeFileTask,
 * which restores each entry and updates DataManager, FileCache and the media provider.
 * setFileLists must be called before move is pressed, because the selection list starts out null.
 */
package com.tencent.FileManager.components.dialogs;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.FileManager.DataManager;
import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.SafeBoxHandle;
import com.tencent.FileManager.types.FileItem;
import com.tencent.FileManager.utils.FileCache;
import com.tencent.FileManager.wifftp.gui.CustomDialog;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.io.FileFilter;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the navigation state (currentPath, isShowBackUp) that the row and back listeners change,
 * and that refresh() and the move task then read.
 */
public class SafeBoxMoveOutDialog
{
    private Context context = null;

    // 选择目标窗口的背景框(自定义)
    private CustomDialog dialog = null;

    FileItem item = null;

    // 列表项
    List<FileItem> fileList = null;
    /**
     * Fixed root of the picker. It is where the dialog starts, where show() resets to, and the
     * lowest level that backUpFolder() will climb to.
     */
    private StringBuffer sdRootPath = new StringBuffer(
            "/mnt/sdcard"); // Sd卡的根目录

    // 当前目录所在的路径
    private StringBuffer currentPath = null;

    // 列表适配器
    ListViewAdapter listAdapter = null;

    // 数据列表
    ListView folderList = null;

    // 确认自定义窗口按钮
    Button okButton = null;

    // 取消自定义窗口按钮
    Button cancelButton = null;

    // 后退按钮的布局
    RelativeLayout backLayout = null;

    // 后退按钮的是否显示
    boolean isShowBackUp = false;
    /**
     * Created lazily in the task's onPreExecute and reused by later tasks from this dialog.
     */
    ProgressDialog mProgressDialogSafeBox = null;
    /**
     * Absolute paths of the entries to move out. It stays null until setFileLists is called, and
     * both the move listener and the task iterate over it.
     */
    List<String> mSelectFileList = null;

    /**
     * initView must run first, because initData attaches the adapter to the folderList it creates,
     * and initMoveListener binds to the buttons and list found there.
     */
    public SafeBoxMoveOutDialog(Context context)
    {
        this.context = context;
        initView();
        initData();
        initMoveListener();
    }

    /**
     * Removes the last path segment unless currentPath is already at the root. For example,
     * /mnt/sdcard/DCIM/Camera becomes /mnt/sdcard/DCIM. The back row is hidden once the root is
     * reached.
     */
    private void backUpFolder()
    {
        if (currentPath.toString().equals(sdRootPath.toString()) == false)
        {
            // Deletes from the last '/' to the end, in place on the same StringBuffer.
            currentPath = currentPath.delete(currentPath.lastIndexOf("/"),
                    currentPath.length());
        }

        if (currentPath.toString().equals(sdRootPath.toString()))
            isShowBackUp = false;
    }

    /**
     * Builds the first listing and the adapter that later refreshes reuse through setData.
     */
    private void initData()
    {
        // 设置默认显示的路径
        currentPath = new StringBuffer(sdRootPath);

        // 获取存储的文件信息
        fileList = getAllFileItemsInPath(currentPath.toString());

        listAdapter = new ListViewAdapter(fileList);
        folderList.setAdapter(listAdapter);
    }

    View.OnClickListener mOnMoveListener = null;

    /**
     * Creates the move, row-click and cancel listeners and attaches them to the list and the two
     * buttons.
     */
    private void initMoveListener()
    {
        mOnMoveListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stops at the first selected path that clashes with a name in currentPath.
                // checkResult keeps that clash's code so the right toast can be chosen.
                boolean hasSameName = false;
                int checkResult = 0;
                for (int i = 0; i < mSelectFileList.size(); ++i)
                {
                    checkResult = SafeBoxHandle.getInstance()
                            .checkSameNameInDir(currentPath.toString(),
                                    mSelectFileList.get(i));
                    if (checkResult == SafeBoxHandle.existFalse)
                        continue;

                    hasSameName = true;
                    break;
                }

                // 有相同目录名或文件名
                if (hasSameName == true)
                {
                    // A folder clash gets its own message, and any other non-false result is
                    // reported as a file clash. Nothing is moved in either case.
                    if (checkResult == SafeBoxHandle.existOK_SameFolderName)
                        Toast.makeText(context,
                                R.string.has_same_path_folder_in_filepath,
                                Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(context,
                                R.string.has_same_path_file_in_filepath,
                                Toast.LENGTH_LONG).show();
                } else
                {
                    // The task's parameters are never read by doInBackground, so nulls are passed.
                    // doSomething() is empty here and protected, so a subclass can hook in after
                    // the task starts.
                    RemoveSafeFileTask removeTask = new RemoveSafeFileTask();
                    removeTask.execute(null, null, null);
                    doSomething();
                }
            }
        };

        mListItemListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parents, View v,
                                    int position, long id)
            {
                // 进入所点击的子目录
                String selectName = ((FileItem) parents
                        .getItemAtPosition(position)).mFileName;

                // Builds the child path, for example /mnt/sdcard plus DCIM gives /mnt/sdcard/DCIM.
                // currentPath is only replaced if that path still exists on disk, so a click on a
                // vanished folder does nothing.
                StringBuffer tmp = new StringBuffer();
                tmp.append(currentPath.toString()).append("/")
                        .append(selectName);
                File tmpFile = new File(tmp.toString());
                if (tmpFile.exists())
                {
                    currentPath = tmp;
                    isShowBackUp = true;
                    // 刷新数据并显示到列表中去
                    refresh();
                }
            }
        };

        // 设置取消事件
        mOnCancelListener = new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                hide();
            }

        };

        folderList.setOnItemClickListener(mListItemListener);

        setButtonListenner(mOnMoveListener, mOnCancelListener);
    }

    private AdapterView.OnItemClickListener mListItemListener = null;
    private View.OnClickListener mOnCancelListener = null;

    /**
     * Inflates the dialog layout and adds a ListView, created in code, into the select_folder
     * container.
     */
    private void initView()
    {
        dialog = new CustomDialog(context);
        dialog.setContentView(R.layout.safebox_moveout);
        LinearLayout layout = (LinearLayout) dialog
                .findViewById(R.id.select_folder);
        okButton = (Button) dialog.findViewById(R.id.btn_move_to_here);
        cancelButton = (Button) dialog.findViewById(R.id.btn_move_cancel);
        backLayout = (RelativeLayout) dialog.findViewById(R.id.back_layout);

        // mBackUpOnlickListerner is set by a field initializer, and those run before the
        // constructor body, so it is already non-null here.
        backLayout.setOnClickListener(mBackUpOnlickListerner);

        folderList = new ListView(context);
        folderList.setCacheColorHint(Color.parseColor("#00000000"));
        folderList.setDivider(null);
        layout.addView(folderList);
    }

    protected void doSomething()
    {

    }

    private View.OnClickListener mBackUpOnlickListerner = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // 回退到上一级目录
            backUpFolder();
            refresh();
        }
    };

    /**
     * Reloads the listing for currentPath, then shows or hides the back row to match isShowBackUp.
     */
    private void refresh()
    {
        // 刷新数据
        refreshData();

        // 刷新视图
        refreshView();
    }

    // 刷新数据
    private void refreshData()
    {
        // 获取当前路径中文件信息
        fileList = this.getAllFileItemsInPath(currentPath.toString());
        // The adapter only exists after initData, so this guards calls made before that point.
        if (listAdapter != null)
            listAdapter.setData(fileList);
    }

    // 刷新视图
    private void refreshView()
    {
        // 是否显示或隐藏后退布局
        if (isShowBackUp)
            backLayout.setVisibility(View.VISIBLE);
        else
            backLayout.setVisibility(View.GONE);
    }

    /**
     * Called by show(), so each time the dialog opens it starts again at the SD root with no back
     * row.
     */
    private void setCurrentPathToDefaul()
    {
        // 设置默认显示的路径
        currentPath = new StringBuffer(sdRootPath);

        // 设置后退按钮件的不显示
        isShowBackUp = false;
    }

    /**
     * Deletes source through FileUtil.deleteFile. When that call returns a non-empty list,
     * DataManager is updated for the path with operation code 4.
     */
    protected final void deleteDirAndFile(String source)
    {
        List<String> fileList = new ArrayList<String>();
        fileList = FileUtil.deleteFile(source);
        if (fileList != null && fileList.size() > 0)
        {
            DataManager.getInstance().update(source, source,
                    DataManager.getInstance().GetType(source), 4);
        }
    }

    /**
     * Lists the directories under filePath through mFileFilter and turns each into a FileItem. A
     * missing path, or a listFiles result of null, gives an empty list rather than null.
     */
    protected final List<FileItem> getAllFileItemsInPath(String filePath)
    {
        List<FileItem> fileItems = new ArrayList<FileItem>();
        FileItem tmpItem = null;
        File root = new File(filePath);
        if (root == null || root.exists() == false)
        {
            return fileItems;
        }

        // 获取目录下的所有文件
        File[] files = null;
        files = root.listFiles(mFileFilter);
        if (files == null)
            return fileItems;

        // 申请并插入对应值
        int j = 0;
        for (File f : files)
        {
            tmpItem = new FileItem();
            // The ids follow listing order and are assigned before sorting, so they do not match
            // display positions.
            tmpItem.mId = j++;
            tmpItem.mFilePath = f.getAbsolutePath();
            tmpItem.mFileName = f.getName();
            tmpItem.mFileTime = f.lastModified();
            boolean isDir = f.isDirectory();
            tmpItem.mIconId = FileUtil.getDefaultIconRes(tmpItem.mFilePath,
                    isDir);
            // mSubFileNum encodes the kind of entry. A directory stores its count of visible
            // subdirectories, with 0 when listing fails. Other entries store -2 for archives or -1
            // otherwise. mFileSize is -1 for directories.
            if (isDir)
            {
                File[] subf = f.listFiles(mFileFilter);
                tmpItem.mSubFileNum = subf == null ? 0 : subf.length;
                tmpItem.mFileSize = -1L;
            } else
            {
                tmpItem.mSubFileNum = FileUtil.isArchiveFile(tmpItem
                        .mFileName) ? -2 : -1;
                tmpItem.mFileSize = f.length();
            }
            fileItems.add(tmpItem);
        }
        // 排序
        Collections.sort(fileItems, new Comparator<FileItem>()
        {
            @Override
            public int compare(FileItem object1, FileItem object2)
            {
                // Entries with a non-negative count (directories) sort ahead of those with
                // negative counts. Ties are ordered by name.
                if (object1.mSubFileNum < 0 && object2.mSubFileNum >= 0)
                {
                    return 1;
                } else if (object1.mSubFileNum >= 0
                        && object2.mSubFileNum < 0)
                {
                    return -1;
                } else
                {
                    // Names are compared with a collator for the Chinese locale, not by raw
                    // character order.
                    return Collator.getInstance(Locale.CHINA)
                            .compare(object1.mFileName,
                                    object2.mFileName);
                }
            }

        });
        return fileItems;
    }

    protected final String getSelectedPath()
    {
        return currentPath.toString();
    }

    public final void hide()
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.cancel();
        }
    }

    /**
     * Horizontal, determinate and not cancelable, so the user waits until onPostExecute dismisses
     * it.
     */
    protected final void initProgressDialogSafeBox()
    {
        mProgressDialogSafeBox = new ProgressDialog(context);
        mProgressDialogSafeBox.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialogSafeBox.setCancelable(false);
        mProgressDialogSafeBox.setIndeterminate(false);
    }

    public final boolean isShowing()
    {
        return (dialog != null ? dialog.isShowing() : false);
    }

    /**
     * 设置确认和取消按钮的监听
     */
    public final void setButtonListenner(View.OnClickListener okListener, View.OnClickListener cancelListener)
    {
        okButton.setOnClickListener(okListener);
        cancelButton.setOnClickListener(cancelListener);
    }

    /**
     * Runs the move on a background thread. onPreExecute shows progress and hides the picker,
     * doInBackground moves each selection, and onPostExecute toasts and dismisses the progress
     * dialog.
     */
    public class RemoveSafeFileTask extends
            AsyncTask<Integer, Integer, Integer>
    {

        /**
         * These are scratch lists reused for each selected path and cleared at the start of each
         * iteration. They pair the sub-file paths inside the safebox with their paths after the
         * move, matched by index.
         */
        List<String> mOldSubFilePathList = null;
        List<String> mNewSubFilePathList = null;

        @Override
        protected Integer doInBackground(Integer... params)
        {
            for (int i = 0; i < mSelectFileList.size(); ++i)
            {
                mOldSubFilePathList.clear();
                mNewSubFilePathList.clear();

                String path = mSelectFileList.get(i);// 被移动的文件
                SafeBoxHandle.getInstance().caculateSubFiles(path,
                        mOldSubFilePathList);
                File oldFile = new File(path);
                // rawFile is only used for its name, which comes from the source path
                // SafeBoxHandle records for the safebox entry.
                File rawFile = new File(SafeBoxHandle.getInstance().getSrcPath(
                        path));
                // The target is the picked folder plus that name. For example,
                // /mnt/sdcard/Download with the name a.txt gives /mnt/sdcard/Download/a.txt.
                File newFile = new File(currentPath + "/" + rawFile.getName());
                // 如果外部存储上存在同名文件删除掉
                if (newFile.exists())
                {
                    // An existing entry with the target name is deleted first, through
                    // DataManager-aware deletion, so the restored entry can take its place.
                    deleteDirAndFile(newFile.getAbsolutePath());
                }

                // 执行移动并解密操作
                SafeBoxHandle.getInstance().removeFromSafebox(context,
                        oldFile, newFile);
                // The new location is listed after the move so its sub-files can be paired by
                // index with the old listing.
                SafeBoxHandle.getInstance().caculateSubFiles(
                        newFile.getAbsolutePath(), mNewSubFilePathList);

                // Only as many pairs as the shorter list holds are processed. For example, 5 old
                // and 4 new paths give 4 pairs.
                int miniSize = (mOldSubFilePathList.size() < mNewSubFilePathList
                        .size()) ? mOldSubFilePathList.size()
                        : mNewSubFilePathList.size();

                for (int j = 0; j < miniSize; ++j)
                {
                    if (mOldSubFilePathList.get(j) == null
                            || mNewSubFilePathList.get(j) == null)
                        continue;
                    // When MoveOutOfSafeboxWithDecrypt returns false, DataManager is updated from
                    // the old path to the new one with operation code 2.
                    if (SafeBoxHandle.getInstance()
                            .MoveOutOfSafeboxWithDecrypt(
                                    mOldSubFilePathList.get(j),
                                    mNewSubFilePathList.get(j)) == false)
                    {
                        DataManager.getInstance().update(
                                mOldSubFilePathList.get(j),
                                mNewSubFilePathList.get(j),
                                DataManager.getInstance().GetType(
                                        mOldSubFilePathList.get(j)),
                                        2);
                    }

                    // The safebox record is updated as moved out for every pair, whatever the move
                    // call returned.
                    SafeBoxHandle.getInstance().updateSafeBox(
                            mOldSubFilePathList.get(j),
                            FileUtil.FileOperationType.MOVE_OUT_OF_SAFEBOX);

                    // terminalPath is the restored file's final location. It is used for all the
                    // cache, category and media-provider updates that follow.
                    String terminalPath = SafeBoxHandle.getInstance()
                            .DiscardSafeBoxFileTerminalTargetPath(
                                    mNewSubFilePathList.get(j));
                    int fileCacheType = FileCache.CacheType
                            .getFileCacheType(terminalPath);
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // Only cache types 0 to 7 are handled. The same value indexes
                    // DataManager.mArrayCategory, so other types skip every update below.
                    if (fileCacheType >= 0 && fileCacheType <= 7)
                    {
                        // 更新FILECACHE数据
                        map.put("filePath", terminalPath);
                        // The name is the text after the last '/'. For example,
                        // /mnt/sdcard/Download/a.txt gives a.txt.
                        map.put("fileName",
                                terminalPath.substring(terminalPath.lastIndexOf('/') + 1));
                        map.put("lastModifiedTime",
                                Long.valueOf(new File(terminalPath).lastModified()));
                        map.put("fileSize",
                                Long.valueOf(new File(terminalPath).length()));

                        FileCache.getInstance().add(fileCacheType, map);
                        // 更新DATAMANAGER数据
                        DataManager.getInstance().mArrayCategory[fileCacheType].mFileInfo.add(
                                0, map);
                        DataManager.getInstance().mArrayCategory[fileCacheType].mTotalLength += new File(
                                terminalPath).length();
                        // 按修改时间倒序排序
                        Collections.sort(
                                DataManager.getInstance().mArrayCategory[fileCacheType].mFileInfo,
                                new Comparator<Map<String, Object>>()
                                {
                                    // Sorts newest first by negating the Long comparison of
                                    // lastModifiedTime. Every map in the list must hold that key
                                    // as a Long, or the cast or unboxing fails.
                                    @Override
                                    public int compare(Map<String, Object> object1,
                                                       Map<String, Object> object2)
                                    {
                                        return 0 - (((Long) object1.get("lastModifiedTime")).compareTo(((Long) object2
                                                .get("lastModifiedTime"))));
                                    }
                                });
                        // 更新数据库相关
                        context.sendBroadcast(new Intent(
                                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                        Uri.parse("file://" + terminalPath)));
                        // APK and document files are also written directly into
                        // FileUtil.OHTER_FILE_URI. Any rows already stored for the path are
                        // deleted first, and then one fresh row is inserted.
                        if (fileCacheType == FileCache.CacheType.TYPE_APK
                                || fileCacheType == FileCache.CacheType.TYPE_DOC)
                        {
                            ContentResolver resolver = context.getContentResolver();
                            Cursor cursor = resolver.query(FileUtil.OHTER_FILE_URI, FileUtil.projectionOther, MediaStore.Files.FileColumns.DATA + " = ?", new String[] { terminalPath }, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                resolver.delete(FileUtil.OHTER_FILE_URI, MediaStore.Files.FileColumns.DATA + " = ?", new String[] { terminalPath });
                            }
                            if (cursor != null) {
                                cursor.close();
                            }
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Files.FileColumns.DATA, terminalPath);
                            values.put(MediaStore.Files.FileColumns.SIZE, new File(terminalPath).length());
                            // DATE_MODIFIED is in seconds, while File.lastModified() is in
                            // milliseconds, hence the division by 1000.
                            values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, new File(terminalPath).lastModified() / 1000);
                            resolver.insert(FileUtil.OHTER_FILE_URI, values);
                        }
                    }

                    // Reports i + 1, the 1-based index of the current selection, for each sub-file
                    // pair. The bar therefore stays on one step while a selection's pairs are
                    // handled and tops out at the selection count.
                    publishProgress(i + 1);
                }
            }

            // The count is returned, but onPostExecute ignores it and shows the same success toast
            // in every case.
            return mSelectFileList.size();
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Resets the bar to 0 before dismissing, so a later task reusing the dialog starts
            // from empty.
            Toast.makeText(context, "移出成功", Toast.LENGTH_LONG).show();
            mProgressDialogSafeBox.setProgress(0);
            mProgressDialogSafeBox.dismiss();
        }

        /**
         * Runs on the UI thread before the background work. It sets the bar's maximum to the
         * number of selections and shows it, closes the picker, and allocates the scratch lists on
         * first use.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if (mProgressDialogSafeBox == null)
                initProgressDialogSafeBox();

            mProgressDialogSafeBox.setTitle(R.string.remove_from_safebox);
            mProgressDialogSafeBox.setMessage(context
                    .getText(R.string.move_from_safebox_ing));
            mProgressDialogSafeBox.setProgress(0);
            mProgressDialogSafeBox.setMax(mSelectFileList.size());
            mProgressDialogSafeBox.show();

            hide();

            if (mOldSubFilePathList == null)
                mOldSubFilePathList = new ArrayList<String>();
            if (mNewSubFilePathList == null)
                mNewSubFilePathList = new ArrayList<String>();
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            // values[0] is the i + 1 passed to publishProgress.
            mProgressDialogSafeBox.setProgress(values[0]);
        }
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes by the caller show in the
     * move. Null becomes an empty list, which makes the move do nothing.
     */
    public final void setFileLists(List<String> fileLists)
    {
        mSelectFileList = fileLists;
        if (mSelectFileList == null)
            mSelectFileList = new ArrayList<String>();
    }

    /**
     * Does nothing if the dialog is missing or already visible. Otherwise it resets to the root
     * and reloads the listing before showing it.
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

    // 只显示非隐藏的目录
    private FileFilter mFileFilter = new FileFilter()
    {
        // The listing and the subfolder count both use this filter, so files and hidden folders
        // are never shown or counted.
        @Override
        public boolean accept(File f)
        {
            return f.isDirectory() && !f.isHidden();
        }

    };

    // 列表项的适配器
    private class ListViewAdapter extends BaseAdapter
    {
        /**
         * This is the same list object that refreshData builds and hands over through setData.
         */
        List<FileItem> dataObj = null; // 数据对象
        private LayoutInflater mInflater; // 布局填充器
        private int largeTextSize;
        private int middleTextSize;

        /**
         * 构造函数，需要维护的信息在此处进行初始化
         */
        ListViewAdapter(List<FileItem> fileList)
        {
            dataObj = fileList;
            // These two pixel sizes style the name and the child count in each row.
            largeTextSize = context.getResources().getDimensionPixelSize(
                    R.dimen.default_large_textsize);
            middleTextSize = context.getResources().getDimensionPixelSize(
                    R.dimen.default_middle_textsize);
        }

        @Override
        public int getCount()
        {
            return dataObj.size();
        }

        /**
         * @return the dataObj
         */
        public List<FileItem> getData()
        {
            return dataObj;
        }

        @Override
        public Object getItem(int position)
        {
            return dataObj.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses convertView together with its ViewHolder to avoid repeated lookups, and
         * alternates row backgrounds on even and odd positions. Each row shows an icon, the name
         * with the child count for folders, and the time, plus the size for non-folders.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;

            if (convertView == null)
            {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.safebox_moveout_listitem, null);

                holder = new ViewHolder();
                holder.mImageView = (ImageView) convertView
                        .findViewById(R.id.fileIcon);
                holder.mFileNameSubFileNumView = (TextView) convertView
                        .findViewById(R.id.fileNameSubFileNum);
                holder.mFileTimeSizeView = (TextView) convertView
                        .findViewById(R.id.fileTimeSize);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            // 设置相应项目的显示内容背景交替显示颜色
            if (position % 2 == 0)
                convertView.setBackgroundResource(R.drawable.listview_odd_item);
            else
                convertView
                        .setBackgroundResource(R.drawable.listview_even_item);

            FileItem temp = dataObj.get(position); // 获取当前项目对象
            if (temp != null)
            {
                // 获取当前的文件夹下的文件或文件夹的数量
                boolean isFolder = temp.mSubFileNum >= 0;
                // A folder is recognized by a non-negative mSubFileNum, matching the encoding used
                // in getAllFileItemsInPath.
                int drawable = FileUtil.getDefaultIconRes(temp.mFilePath,
                        isFolder);
                holder.mImageView.setImageResource(drawable);

                // 文件名：文件个数
                SpannableStringBuilder fileNameAndSubCountStr = new SpannableStringBuilder();
                holder.mFileName = temp.mFileName;
                SpannableString fileNameSpan = new SpannableString(
                        holder.mFileName);
                fileNameSpan.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL,
                                largeTextSize, null, null), 0, fileNameSpan.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                fileNameAndSubCountStr.append(fileNameSpan);
                {
                    if (temp.mSubFileNum >= 0)
                    {
                        // Wraps the count in parentheses, so 12 becomes "(12)", and spaces
                        // separate it from the name.
                        StringBuffer childNum =
                                new StringBuffer(String.valueOf(temp.mSubFileNum));
                        childNum.insert(0, '(');
                        childNum.insert(childNum.length(), ')');
                        SpannableString subFileNumSpan =
                                new SpannableString(childNum.toString());
                        subFileNumSpan.setSpan(new TextAppearanceSpan(null,
                                        Typeface.NORMAL,
                                        middleTextSize,
                                        null,
                                        null),
                                0,
                                subFileNumSpan.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        fileNameAndSubCountStr.append(" ").append(subFileNumSpan)
                                .append(" ");
                    }
                    holder.mFileNameSubFileNumView.setText(fileNameAndSubCountStr);
                    // Long names are shortened in the middle, so both the start of the name and
                    // the count stay visible.
                    holder.mFileNameSubFileNumView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                }

                String time = FileUtil.GetFileTimeByLong(temp.mFileTime);
                // Negative counts mark files, so only files get their size added after the time.
                if (temp.mSubFileNum < 0)
                    time += " " + FileUtil.GetFileSizeByStr(temp.mFileSize);
                holder.mFileTimeSizeView.setText(time);
            }
            return convertView;
        }

        /**
         * 设置显示数据并刷新列表
         */
        public void setData(List<FileItem> data)
        {
            // Swaps in the new list and tells the ListView to redraw from it.
            dataObj = data;
            this.notifyDataSetChanged();
        }

        /**
         * Caches a row's views in the convertView tag. mFileName is set on each bind, and only the
         * views are read back.
         */
        class ViewHolder
        {
            public String mFileName;
            public ImageView mImageView;
            public TextView mFileNameSubFileNumView;
            public TextView mFileTimeSizeView;
        }
    }

}
