/*
 * Drives the storage browser screen: it lists the folder held in mDirPath, opens rows as folders,
 * files or archives, and offers new-folder, rename, sort, favorite, details and move-to-safe-box
 * actions through menus and dialogs. Folder changes are made by calling enterFolderOrOpenFile, and
 * mLastPos keeps the list scroll position for each level entered. Background work such as rename
 * threads, copy, scan, size and safe-box tasks reports back by posting MessageType codes to
 * mHandler, which updates progress dialogs and reloads the list on the UI thread. The mode in
 * mFileOpt and the selection in mSelectFileList decide how clicks, the back key, menus and resume
 * behave. onResume also takes up requests that other screens queued in MessageList, such as paste,
 * open a path or jump to a transfer folder.
 */
package com.tencent.FileManager.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.FileManager.DataManager;
import com.tencent.FileManager.DialogManager;
import com.tencent.FileManager.FileManager;
import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.MessageList;
import com.tencent.FileManager.SafeBoxHandle;
import com.tencent.FileManager.components.ListViewBase;
import com.tencent.FileManager.components.ScrollViewPathNavigation;
import com.tencent.FileManager.components.dialogs.AboutDialog;
import com.tencent.FileManager.components.dialogs.DetailDialog;
import com.tencent.FileManager.types.FileItem;
import com.tencent.FileManager.utils.RarUtil;
import com.tencent.FileManager.utils.ZipUtils;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SDCardFragment extends SDCardBase implements ScrollViewPathNavigation.ScrollViewPathNavigationBarObserver
{
    public static final String SETTING_INFO = "Setting_Info";
    public static final String SETTING_SORTTYPE = "Setting_Sorttype";
    /**
     * Value the rename progress bar is set back to when a rename finishes, so the next rename
     * starts from an empty bar.
     */
    private static final int DEFAULT_RENAME_PROGRESS_VALUE = 0;
    /**
     * Read by the select-all button: true means the next press selects every row, and the listener
     * sets it to false after selecting.
     */
    boolean isSelectAll;
    ImageView mActionModeButton;
    View mCustomView;
    ListView mFolderPathListView;
    TextView textView;
    /**
     * Set in onCreate from the external storage state. When false, initView does not load the list
     * and onResume leaves queued paste requests alone.
     */
    private boolean mHasSDCard = false;
    // new file name
    private String mNewFileName = null;
    // system new args.
    private String mNewFileNameBySystem = null;
    /**
     * Set to this activity in onCreate and used as the context for dialogs, toasts, stats
     * recording and opening files.
     */
    protected Context mContext = null;
    /**
     * Menu kept from onCreateOptionsMenu so the menu key can run onPrepareOptionsMenu on it again.
     * It is cleared when the menu closes.
     */
    private Menu mCurOptionsMenu = null;

    /**
     * Row click handler. In select mode it only toggles the row's check box; otherwise it enters
     * folders or archives, or opens files, extracting archive entries to a file first.
     */
    private AdapterView.OnItemClickListener mListItemListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick( AdapterView<?> parent , View v , int position , long id )
        {
            if ( mStartScanDir )
            { // is scanning dir ,don't handle click event
                return;
            }
            // is sdcard select mode
            if ( (mToolbar != null && mToolbar.getVisibility() == View.VISIBLE) )
            {
                // The row view's tag holds its ViewHolder, and toggling its check box is all a
                // click does while the toolbar is up.
                ViewHolder holder = (ViewHolder) v.getTag();
                holder.mCheckBox.setChecked(!holder.mCheckBox.isChecked());
                return;
            }

            // Click item in archive or in sdcard
            FileItem file = (FileItem) parent.getItemAtPosition(position);
            String fileName = file.mFileName;
            // The row's path is mDirPath, then '/', then the row name. When mDirPath is an archive
            // path such as '/sdcard/a.zip', row 'x.txt' gives '/sdcard/a.zip/x.txt', which names
            // an entry inside the archive.
            StringBuffer fullPath =  new StringBuffer();
            fullPath.append(mDirPath.toString());
            fullPath.append("/");
            fullPath.append(fileName);

            File testfile = null;
            // An entry inside an archive has no file of its own on disk, so the existence check is
            // made on the archive file instead.
            if (mArchiveFilePath == null)
                testfile = new File(fullPath.toString());
            else
                testfile = new File(mArchiveFilePath);
            if ( !testfile.exists() )
                return;
            // keep pos for returning from the level, for a row that enters one
            if ( file.mSubFileNum >= 0 || ( file.mSubFileNum == FileItem.SubFileNum_Archive && mFileOpt == FileOptNone ) )
                mLastPos.add(0, mListView.getFirstVisiblePosition());

            // A non-negative mSubFileNum marks a folder row. It is entered even while a copy or
            // cut is pending, so a paste target can be reached.
            if ( file.mSubFileNum >= 0 )
            {
                // enter folder
                enterFolderOrOpenFile(fullPath.toString());
                return;
            }

            // While any file operation is pending, only folders can be opened; file and archive
            // rows do nothing.
            if ( mFileOpt != FileOptNone )
                return;
            // An archive row (-2) is browsed like a folder, with the archive as the root.
            if ( file.mSubFileNum == FileItem.SubFileNum_Archive )
            {
                enterFolderOrOpenFile( fullPath.toString() , fullPath.toString() );
                return;
            }
            // open file
            String openPath = null;

            // A path longer than the archive path names an entry inside the archive, and that
            // entry must be extracted before it can be opened.
            if (mArchiveFilePath != null && fullPath.length() > mArchiveFilePath.length())
            {
                // extract from zip
                if (FileUtil.isZipFile(mArchiveFilePath))
                {
                    openPath = ZipUtils.extractFile(mArchiveFilePath, fullPath.toString());
                }
                // extract from rar
                else if (FileUtil.isRarFile(mArchiveFilePath))
                {
                    openPath = RarUtil.extractFile(mArchiveFilePath, fullPath.toString());
                }
                // Extraction gave no path, or the archive is neither zip nor rar. The user is told
                // and nothing is opened.
                if (openPath == null)
                    showToast(R.string.file_cant_be_opened);
            }
            else
                openPath = fullPath.toString();

            if (openPath != null)
                FileUtil.OpenFile(mContext, openPath);
        }
    };
    /**
     * Ancestor folder paths of the current folder, filled by setData. The select-path dialog (id
     * 14) maps a picked index back to a path here.
     */
    private List<String> mListForPathSelect = new ArrayList<String>();
    /**
     * Display names at the same indexes as mListForPathSelect, shown through mAdapterForElide.
     */
    private List<String> mListForPathSelectShow = new ArrayList<String>();
    private BaseAdapter mAdapterForElide = new ListItemAdapter();
    /**
     * Set when onResume opens a path queued by another screen. Together with
     * filePathFromCollection, it lets the back key return to the browse tab from that folder.
     */
    private boolean mFromCollection = false;
    String filePathFromCollection = null;
    // file size
    private GetFileSize mGetFileSize = null;

    /**
     * Root view inflated once by initView and reused on later calls.
     */
    private View mView = null;
    // Dialogs
    // dialog manager
    private DialogManager mDialogManager;
    // dialog builder
    private DetailDialog.DetailDialogBuilder mDetailDialogBuilder;
    /**
     * When isSelectAll is true, this selects every row and clears the flag; otherwise it clears
     * the selection. Either press records action 23.
     */
    View.OnClickListener mOnSelectallListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            if (isSelectAll)
            {
                selectAll();
                isSelectAll = false;
                DataManager.recordAct(mContext, 23);
            }
            else
            {
                unSelectAll();
                DataManager.recordAct(mContext, 23);
            }
        }
    };
    /**
     * for exit
     */
    private boolean isExit = false;
    /**
     * Works with isExit for double-press exit: the timer task clears both flags 2000 ms after the
     * first back press at the root.
     */
    private boolean hasTask = false;
    Timer tExit = new Timer();
    TimerTask task;
    /**
     * Task started from onActivityResult to move the selected item into the safe box.
     */
    private MoveToSafeBox mMoveToSafeBox;

    /**
     * Selects an invalid typed part of a file name and warns about it.
     */
    public TextWatcher mFileNameTextWatcher = new TextWatcher()
    {
        @Override
        public void afterTextChanged( Editable s )
        {
        }

        @Override
        public void beforeTextChanged( CharSequence s , int start , int count , int after )
        {
        }

        // Checks only the text just inserted, s[start, start+count). An invalid piece is left
        // selected so the next keystroke replaces it; otherwise the cursor moves to the end of the
        // insertion, so pasting 'ab' at index 3 leaves it at 5.
        @Override
        public void onTextChanged( CharSequence s , int start , int before , int count )
        {
            if ( !FileUtil.isFileNameValid( s.subSequence( start , start + count ).toString() ) )
            {
                Selection.setSelection( (Spannable) s , start , start + count );
                showToast( R.string.file_name_invalid );
            }
            else
            {
                Selection.setSelection( (Spannable) s , start + count );
            }
        }
    };

    /**
     * Creates the handler early so background work has somewhere to post. onCreate builds a new
     * one again.
     */
    public SDCardFragment()
    {
        if ( mHandler == null )
            createHandler();
    }

    /**
     * before going back a directory , process with flags.
     */
    private void backUpFolder()
    {
        // Outside copy, cut and remove-from-safe-box modes, the selection is cleared. If the
        // select toolbar was showing, this press only closes it and the folder stays the same.
        if ( mFileOpt != FileOptRemoveFromSafeBox
                && mFileOpt != FileOptCopy
                && mFileOpt != FileOptCut )
        {
            unSelectAll();
            if(mToolbar != null && mToolbar.getVisibility() == View.VISIBLE){
            	hideToolbar1();
            	return;
            }
        }
        // The storage root is never left from here. The parent is found by cutting at the last
        // "/", so "/sdcard/a/b" becomes "/sdcard/a". The check slashIndex > 0 keeps the path from being
        // cut down to empty.
        if ( !( mDirPath.toString().equals( mSDCardPath.toString() ) ) )
        { // not root path
            // Go the parent directory
            int slashIndex = mDirPath.lastIndexOf( "/" ); // get position of '/'
            if ( slashIndex > 0 )
            {
                /*
                 * delete all the string from specified position
                 */
                mDirPath = mDirPath.delete( slashIndex , mDirPath.length() );
                /*
                 * load files for new list
                 */
                enterFolderOrOpenFile( mDirPath.toString() );
                // Marks that this folder change went up one level.
                mBackTopFolder = true;
            }
        }
    }

    /**
     * create handler to handler message.
     */
    private void createHandler()
    {
        // The handler is bound to the thread that runs createHandler, which is the UI thread when
        // called from onCreate. Each MessageType code maps to one UI update here.
        mHandler = new Handler()
        {
            @SuppressWarnings( "deprecation" )
            @Override
            public void handleMessage( Message msg )
            {
                switch (msg.what)
                {
                case MessageType.GetFileThumb:
                    break;
                case MessageType.Refresh:
                    // After reloading, the first pasted file, if there is one, is found by name
                    // and scrolled to, and its index is kept in mSetSelect.
                    refresh();
                    hideToolbar();
                    if ( mFirstFileForPaste != null )
                    {
                        for ( int i = 0; i < mData.size(); i++ )
                        {
                            if ( mFirstFileForPaste.equals(mData.get(i).mFileName) )
                            {
                                mListView.setSelection(i);
                                mSetSelect = i;
                                break;
                            }
                        }
                    }
                    break;
                case MessageType.ShowProgress:
                    if ( mProgressDialog != null )
                    {
                        mProgressDialog.setProgress(0);
                        mProgressDialog.show();
                    }
                    break;
                case MessageType.DismissProgress:
                    if ( mProgressDialog != null )
                        mProgressDialog.dismiss();
                    break;
                case MessageType.UpdateProgress:
                    // The copied amount comes from mCurrentSize, which the copy work sets; it is
                    // not taken from the message.
                    if ( mProgressDialog != null )
                        mProgressDialog.setProgress(mCurrentSize);
                    break;
                case MessageType.CopyFail:
                    if ( mProgressDialog != null )
                    {
                        mProgressDialog.setProgress(mCurrentSize);
                        showToast(R.string.copy_fail);
                    }
                    break;
                case MessageType.GetItemInfoDone:
                    mFileAdapter.notifyDataSetChanged();
                    break;
                case MessageType.RemoveSafeBox:
                    refresh();
                    break;
                case MessageType.ShowScanProgress:
                    if ( mProgressDialogEnterDir != null )
                    {
                        mProgressDialogEnterDir.show();
                    }
                    break;
                case MessageType.DismissScanProgress:
                    // Removing the delayed show first keeps a fast scan from making the dialog
                    // appear after the scan is done. Clearing mStartScanDir turns row clicks and
                    // the back key on again.
                    mHandler.removeCallbacks(mScanShowProgressBarDelay);
                    if ( mProgressDialogEnterDir != null )
                    {
                        mProgressDialogEnterDir.dismiss();
                    }
                    mStartScanDir = false;
                    break;
                case MessageType.ShowRenameProgress:// show dialog by delay 500ms from submit rename button.
                    mProgressDialogRenameFile.show();
                    break;
                case MessageType.ShowSortProgress://show sort progress.
                    // The sort progress dialog is built only the first time it is needed.
                    if(mProgressSort == null){
                    	initProgressSort();
                    }
                    mProgressSort.show();
                    break;
                case MessageType.FileExists:
                case MessageType.RenameNameError:
                case MessageType.RenameUnknownFail:
                    // For these failures, arg1 carries a string resource id shown as a toast. The
                    // delayed show is cancelled so the progress dialog does not appear after the
                    // failure.
                    mHandler.removeCallbacks(mRenameShowProgressBarDelay);
                    mProgressDialogRenameFile.dismiss();
                    showToast(mContext, msg.arg1);
                    break;
                case MessageType.RenameFinished:// rename finished, reset and dismiss the progress dialog.
                    refresh();
                    // Reports an idle scroll state so the scroll-idle handling runs again on the
                    // refreshed rows.
                    onScrollStateChanged(mListView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                    mHandler.removeCallbacks(mRenameShowProgressBarDelay);
                    mProgressDialogRenameFile.setProgress(DEFAULT_RENAME_PROGRESS_VALUE);
                    mProgressDialogRenameFile.dismiss();
                    break;
                case MessageType.RenameProgressIncrease:// increase progress .
                    mProgressDialogRenameFile.incrementProgressBy(1);
                    break;
                case MessageType.ShowCopyProgress:
                    mProgressDialog.show();
                    break;
                case MessageType.CopyProgressIncrease:
                    // arg1 is the current step and arg2 the total. With arg2 = 5, step 0 sets the
                    // maximum to 5, steps 1 to 4 move the bar, and step 5 switches the message to
                    // the loading text while the last part finishes.
                    int step = msg.arg1;
                    int max = msg.arg2;
                    if(step == 0){//set max value.
                    	mProgressDialog.setMax(max);
                    }else if(step==max){//move to the last ,show operating.
                    	mProgressDialog.setMessage(getString(R.string.rename_file_loading_message));
                    }
                    mProgressDialog.setProgress(step);
                    break;
                case MessageType.DismissCopyProgress:
                	// The list is reloaded before the dialog closes, and progress goes back to 0
                	// for the next copy.
                	refresh();
                    mProgressDialog.dismiss();
                    mProgressDialog.setProgress(0);
                    break;
                case MessageType.FileNameNotChange:
                    mHandler.removeCallbacks(mRenameShowProgressBarDelay);
                    mProgressDialogRenameFile.dismiss();
                    break;
                case MessageType.DismissRefreshProgress:
                    if( mProgressRefreshDialog.isShowing() ){
                        mProgressRefreshDialog.dismiss();
                    }
                    break;
                }

            }
        };
    }

    /**
     * Fills the shared detail builder for the item at mSelectedItemPath with its name, parent
     * folder, size and modified time.
     */
    private AlertDialog getDetailDialog()
    {
        FileItem curFile = this.getFileItemByPath( mSelectedItemPath );
        // the full path of file.
        String curFilePath = ( mDirPath + "/" + curFile.mFileName );
        // Files, which have a negative sub-count, are cut at the start so their extension stays
        // visible; folders are cut at the end.
        if ( curFile.mSubFileNum < 0 )
            mDetailDialogBuilder.setFileName( curFile.mFileName , TextUtils.TruncateAt.START );
        else
            mDetailDialogBuilder.setFileName( curFile.mFileName , TextUtils.TruncateAt.END );

        // set path to which the select file is located.
        int slashIndex = curFilePath.lastIndexOf( "/" ); // get position of '/'
        String locationPath = "";
        // The parent folder is the text before the last '/', so '/sdcard/a/b.txt' gives
        // '/sdcard/a'. A path with no '/' after index 0 is shown whole.
        if ( slashIndex > 0 )
        {
            locationPath = curFilePath.substring( 0 , slashIndex ); // get
                                                              // parent
                                                              // path.
        }
        else
            locationPath = curFilePath;
        mDetailDialogBuilder.setFileLocation( locationPath );

        // get the size of the files,direcotories were included.
        if ( mGetFileSize != null )
            mGetFileSize.cancel( true );
        long fileSize = 0;
        // Archive entries get their size from the zip or rar reader at once. Files on disk are
        // first shown with the formatted value of 0, and then GetFileSize fills in running totals
        // as it works.
        if(mArchiveFilePath != null)
        {
            if(FileUtil.isZipFile(mArchiveFilePath))
            {
                fileSize = ZipUtils.getFileSize(mArchiveFilePath, curFilePath);
            }
            else if(FileUtil.isRarFile(mArchiveFilePath))
            {
                fileSize = RarUtil.getFileSize(mArchiveFilePath, curFilePath);
            }
        }
        else
        {
            mGetFileSize = new GetFileSize();
            mGetFileSize.execute( null , null , null );
        }
        
        mDetailDialogBuilder.setFileSize( FileUtil.GetFileSizeByStr( fileSize )  );
        
        mDetailDialogBuilder.setFileTime( FileUtil.GetFileTimeByLong( curFile.mFileTime ) );

        // The builder's existing dialog is reused when there is one, so the new fields appear in
        // that same dialog.
        return mDetailDialogBuilder.getDialog() != null ? mDetailDialogBuilder.getDialog() : mDetailDialogBuilder.create();
    }

    // get the mkdir dialog.
    private AlertDialog getMakeNewDirDialog()
    {
        // Builds the new-folder dialog, offering a name that does not yet exist in the current
        // folder.
        final View makedirView = LayoutInflater.from( this ).inflate( R.layout.makedirdialog , null );
        final EditText fileNameNew = (EditText) makedirView.findViewById( R.id.makedirdialog_edit );
        fileNameNew.setText( getString( R.string.make_new_dir ) );
        fileNameNew.addTextChangedListener( mFileNameTextWatcher );
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( this );

        dlgBuilder.setTitle( R.string.make_new_dir ).setView( makedirView );
        dlgBuilder.setPositiveButton( R.string.confirm , null ).setNegativeButton( R.string.cancel , null );
        int count = 1;
        String fileName = getString( R.string.make_new_dir );
        // Tries the base name, then the base name with ' (1)', ' (2)' and so on until no such file
        // exists. If the base name and ' (1)' both exist, ' (2)' is offered.
        while ( new File( mDirPath.toString() + "/" + fileName ).exists() )
        {
            fileName = getString( R.string.make_new_dir ) + " (" + String.valueOf( count ) + ")";
            count++;
        }
        fileNameNew.setText( fileName );
        final AlertDialog makeDirDialog = dlgBuilder.create();
        makeDirDialog.setOnShowListener( new DialogInterface.OnShowListener()
        {

            @Override
            public void onShow( final DialogInterface dialog )
            {
                EditText edittextNow = (EditText) makedirView.findViewById( R.id.makedirdialog_edit );
                final String suggestedName = edittextNow.getText().toString();
                // 弹出软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.showSoftInput( edittextNow , 0 );
                // The positive button's click listener is replaced once the dialog shows. The
                // dialog then stays open when the name already exists, and closes only through the
                // explicit dismiss below.
                Button bt = ( (AlertDialog) dialog ).getButton( AlertDialog.BUTTON_POSITIVE );
                bt.setOnClickListener( new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        EditText fileNameNow = (EditText) makedirView.findViewById( R.id.makedirdialog_edit );

                        // A blank or all-space entry falls back to the name offered when the
                        // dialog opened.
                        mNewFileName = fileNameNow.getText().toString().trim();
                        if ( mNewFileName.length() == 0 )
                        {
                            mNewFileName = suggestedName;
                            fileNameNow.setText( mNewFileName );
                        }

                        if ( new File( mDirPath.toString() + "/" + mNewFileName ).exists() )
                        {
                            showToast( R.string.file_name_exist );
                            return;
                        }
                        else
                        {
                            boolean makedirOk = FileUtil.makeDir( mDirPath.toString() , mNewFileName );
                            if ( makedirOk )
                            {
                                // The list is reloaded so the new folder appears, the empty view
                                // is switched to match, and the folder row whose name equals the
                                // new name is scrolled to.
                                getAllFile( mDirPath.toString() );
                                mFileAdapter.notifyDataSetChanged();
                                if ( mData.size() == 0 )
                                {
                                    mListView.setVisibility( View.INVISIBLE );
                                    mNoFileView.setVisibility( View.VISIBLE );
                                }
                                else
                                {
                                    mListView.setVisibility( View.VISIBLE );
                                    mNoFileView.setVisibility( View.INVISIBLE );
                                }
                                for ( int i = 0; i < mData.size(); i++ )
                                {
                                    if ( mData.get(i).mSubFileNum >= 0
                                            && mData.get(i).mFileName.equals( mNewFileName ) )
                                    {
                                        mListView.setSelection( i );
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                showToast( R.string.make_dir_fail );
                            }
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
        return makeDirDialog;
    }

    // get the rename dialog.
    private AlertDialog getRenameDialog()
    {
    	final EditText nameEditText;
    	AlertDialog renameDialog ;
    	final AlertDialog.Builder builder;
    	final View dialogView;
    	
        // Builds the rename dialog for the item at mSelectedItemPath, filled in with its current
        // name.
        dialogView = LayoutInflater.from( this ).inflate( R.layout.renamedialog , null );
        builder = new AlertDialog.Builder( this );
        builder.setTitle( R.string.input_new_file_name );
        builder.setView(dialogView);
        nameEditText = (EditText) dialogView.findViewById(R.id.renamedialog_edit);
        FileItem fileItem =  getFileItemByPath(mSelectedItemPath);
        final File fileToRename = new File( fileItem.mFilePath );
        nameEditText.setText( fileItem.mFileName );
        // select the filename when ready to rename
        if ( fileToRename.isDirectory() )
            nameEditText.selectAll();
        else
        {
            // Only the part before the last '.' is selected, so 'photo.jpg' selects 'photo' (0 to
            // 5). A name with no '.' is selected whole.
            int suffixIndex = fileItem.mFileName.lastIndexOf( "." );
            // the file with no suffix.the index is all the filename.
            if ( suffixIndex == -1 )
                nameEditText.setSelection( 0 , fileItem.mFileName.length() );
            else
                nameEditText.setSelection( 0 , suffixIndex );
        }
        builder.setNegativeButton( R.string.cancel , null );
        builder.setPositiveButton( R.string.confirm , new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // use delay 500ms only,the function is 
                // determining whether the task of rename file can be finished in 500ms,or show the dialog inversely.
                if(mProgressDialogRenameFile==null)
                	initProgressDialogRenameFile();
                // The progress dialog is posted to show after 500 ms while the rename runs on its
                // own thread. The handler cancels that post when the rename reports back, so a
                // quick rename shows no dialog.
                mHandler.postDelayed(mRenameShowProgressBarDelay, 500);
                // RenameRunnable is given the EditText itself and reads the new name from it.
                new Thread(new RenameRunnable(mSelectedItemPath,nameEditText)).start();
            }
        });
        renameDialog = builder.create();
        renameDialog.setOnShowListener( new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow( final DialogInterface dialog )
            {
                if ( dialog instanceof AlertDialog )
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
                    imm.showSoftInput( nameEditText, 0 );
                }
            }
        });

        return renameDialog;
    }

    //get SortDialog
    private AlertDialog getSortDialog()
    {
    	// The four labels follow the sort ids counted from R.id.menu_sort_name. The checked row is
    	// sortType minus that id, and a pick adds the id back, so which = 2 sorts by
    	// R.id.menu_sort_name + 2.
    	mDialogManager.getSortDialogBuilder().setSingleChoiceItems(new String[]{"名称","大小","修改时间","类型"}, sortType-R.id.menu_sort_name, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Row views are dropped before mData is sorted in place, so the rows are rebuilt
				// in the new order.
				mListView.removeAllViewsInLayout();
				fileSort(which+R.id.menu_sort_name, (ArrayList) mData, true);
				notifyDataChange();
				dialog.dismiss();
			}
		});
    	
    	AlertDialog alertDialog = mDialogManager.getSortDialogBuilder().create();
    	onPrepareDialog(17, alertDialog);
        return alertDialog;
    }

    /**
     * Collects the files under the given path; an empty directory is added itself.
     */
    private void moveFileToSafeboxNotify( String path , List<String> list )
    {
        File file = new File( path );
        if ( !file.exists() )
            return;
        if ( file.isFile() )
        {
            list.add( file.getAbsolutePath() );
            return;
        }
        // A non-empty folder adds only what lies beneath it. Folder A holding file f and empty
        // folder B gives [A/f, A/B], in the order listFiles returns.
        File[] subFiles = file.listFiles();
        if ( subFiles.length == 0 )
        {
            list.add( file.getAbsolutePath() );
            return;
        }
        for ( File subFile : subFiles )
        {
            if ( subFile.isFile() )
                list.add( subFile.getAbsolutePath() );
            else
                moveFileToSafeboxNotify( subFile.getAbsolutePath() , list );
        }
    }
    
    @Override
    public void closeOptionsMenu()
    {
        super.closeOptionsMenu();
        // The menu is forgotten on close so the menu key stops preparing it again.
        mCurOptionsMenu = null;
    }

    public String getCurrentPath()
    {
        return mDirPath.toString();
    }

    public ListView getFolderPathListView()
    {
        return mFolderPathListView;
    }

    /**
     * Builds the screen once and keeps it in mView; later calls only set it as the content again.
     * The list is loaded at once only when storage is mounted.
     */
    public View initView( Bundle savedInstanceState )
    {
        LayoutInflater inflater = LayoutInflater.from( this );
        if ( mView == null )
        {
            mView = inflater.inflate(R.layout.sdcardui , null);
            mListView = (ListViewBase) mView.findViewById( R.id.fileListView );
            mListView.setItemsCanFocus( false );
            mListView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
            mListView.setOnItemClickListener( mListItemListener );
            mListView.setOnScrollListener( this );
            mListView.setDivider(null);// 直接将布局的属性去除
            mFileAdapter = new FileAdapter( LayoutInflater.from( this ) );
            mListView.setAdapter( mFileAdapter );
            mNoFileView = (View) mView.findViewById( R.id.nofile_linearLayout );
            mFolderPathListView = (ListView) mView.findViewById( R.id.path_list );

            // set pathnavigationbar.
            mPathNavigationBar = (ScrollViewPathNavigation) mView.findViewById( R.id.categoryPathNavigationBar );
            // The path bar reports taps back through onScrollViewPathNavigationBarClick.
            mPathNavigationBar.mObserver = this;

            if ( mHasSDCard )
            {
            	mPathNavigationBar.upDateCurrentPath( mDirPath.toString(), ScrollViewPathNavigation.PathType_SDCard );
                refresh();
            }

            // custom action bar view
            if (mCustomView == null)
            {
                mCustomView = getLayoutInflater().inflate(R.layout.actionbarview, null);
                textView = (TextView) mCustomView.findViewById(R.id.selectNumText);
                mActionModeButton = (ImageView) mCustomView.findViewById(R.id.selectallButton);
                mActionModeButton.setOnClickListener(mOnSelectallListener);
            }
        }
        setContentView( mView );
        return mView;
    }

    /**
     * Handles the result of the screen started for a safe-box move. OK starts MoveToSafeBox unless
     * the safe box already has an item of the same name, and the list is refreshed in both cases.
     */
    @Override
    public void onActivityResult( int requestCode , int resultCode , Intent data )
    {
        switch ( resultCode )
        {
        case Activity.RESULT_OK:
        {
            // move file to safe box.

            if ( mSelectedItemPath != null && !(SafeBoxHandle.getInstance().checkSameNameInSafebox( mSelectedItemPath))){
            	mMoveToSafeBox = new MoveToSafeBox();
            	mMoveToSafeBox.execute(null,null,null);
            }
            else
            {
                showToast( R.string.has_same_path_file_in_safebox );
                mFileOpt = FileOptNone;
            }
        	refresh();
            break;
        }
        case Activity.RESULT_CANCELED:
            // cancel option.
            unSelectAll();
            break;
        // Any other result code keeps the move-to-safe-box mode and forgets the selected path.
        default: // Invalid option
            mFileOpt = FileOptMoveToSafeBox;
            mSelectedItemPath = null;
            break;
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // A new handler replaces the one built in the constructor.
        createHandler();
        if (mProgressRefreshDialog == null) {
        	super.initProgressRefreshDialogEnterDir();
        }

        if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) )
        { // Have sdcard
            File sdDir = Environment.getExternalStorageDirectory();

            // The storage root is set again on every create. mDirPath keeps any folder it already
            // holds and starts at the root only when it is empty.
            mSDCardPath.delete( 0 , mSDCardPath.length() );
            mSDCardPath.append( sdDir.getPath() );
            if ( mDirPath.length() == 0 )
            {
                mDirPath.delete( 0 , mDirPath.length() );
                mDirPath.append( sdDir.getPath() );
            }
            mHasSDCard = true;
        }
        else
        {// no SDCard
            showToast( R.string.no_sdcard );
            mHasSDCard = false;
        }
        mContext = this;
        // 初始化Android一些界面处理
        mDialogManager = new DialogManager(mContext);
        mDetailDialogBuilder = mDialogManager.getDetailBuilder();
        // 记录一次启动应用
        DataManager.addrecord( this , 1 );
        initView( savedInstanceState );
    }

    /**
     * Create dialog according to id.
     */
    @SuppressWarnings( "deprecation" )
    @Override
    public Dialog onCreateDialog( int id )
    {
        // Ids 11 to 16 are built here. onPrepareDialog fills in or updates ids 11, 12, 14 and 16
        // each time they are shown.
        Dialog dialog = null;
        switch ( id )
        {
        /**
         * New folder.
         */
        case 11:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
            builder.setTitle( getText( R.string.make_new_dir ) );
            builder.setPositiveButton( R.string.confirm , null );
            dialog = builder.create();
            break;
        }
        /**
         * Rename the file.
         */
        case 12:
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
            builder.setTitle( getText( R.string.rename_file ) );
            builder.setPositiveButton( R.string.confirm , null );
            dialog = builder.create();
            break;
        }
        /**
         * The about dialog.
         */
        case 13:
        {
            dialog = AboutDialog.show( mContext );
            break;
        }
        /**
         * Show dialog to select location.
         */
        case 14:
        {
            AlertDialog.Builder builder_selectPath = new AlertDialog.Builder( mContext );
            builder_selectPath.setTitle( "选择路径" );
            DialogInterface.OnClickListener selectPathListener=new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog , int which )
                {
                	
                    // which indexes mListForPathSelect, which setData fills in step with the names
                    // that mAdapterForElide shows.
                    mDirPath.delete( 0 , mDirPath.length() );
                    mDirPath.append( mListForPathSelect.get( which ) );
                    enterFolderOrOpenFile( mDirPath.toString() );
                }

            };
            builder_selectPath.setAdapter( mAdapterForElide , selectPathListener);

            dialog = builder_selectPath.create();
            break;
        }
        case 15:
        {
            // 反馈框
            final View feedback = LayoutInflater.from( this ).inflate( R.layout.feedback_content , null );
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( mContext );
            // 设置反馈框title
            dlgBuilder.setTitle( R.string.feedback_title ).setView( feedback );
            dlgBuilder.setPositiveButton( R.string.confirm , new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog , int which )
                {
                }
            });
            dlgBuilder.setNegativeButton( R.string.cancel , null );
            dialog = dlgBuilder.create();
            break;
        }
        case 16:
        {
            final View no_memory = LayoutInflater.from( this ).inflate( R.layout.no_memory , null );
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder( this );
            dlgBuilder.setTitle( R.string.prompt ).setView( no_memory );
            dlgBuilder.setNegativeButton( R.string.cancel , null );
            dialog = dlgBuilder.create();
            break;
        }
        default:
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sdcardmenu, menu);
        mCurOptionsMenu = menu;
        return true;
    }

    /**
     * Back is handled in a fixed order. It is ignored during a scan; otherwise it returns to the
     * bluetooth or download tab, cancels a pending operation, returns from a folder opened from
     * outside, runs the exit logic at the root, or else goes up one folder.
     */
    public boolean onKeyDown( int keyCode , KeyEvent event )
    {
        boolean bHandled = true;
        if ( keyCode == KeyEvent.KEYCODE_BACK )
        { //返回键
            if ( mStartScanDir )
            {// is scanning dir,don't handle back key.
                return bHandled;
            }
            if ( mFromBluetoothCategory )
            {
                if ( FileManager.tabHost != null )
                    FileManager.tabHost.setCurrentTabByTag( getString( R.string.category_browse ) );
                mFromBluetoothCategory = false;
            }
            else if ( mFromFiledownCategory )
            {
                if ( FileManager.tabHost != null )
                    FileManager.tabHost.setCurrentTabByTag( getString( R.string.wireless_transmission ) );
                mFromFiledownCategory = false;
            }
            else if ( mFileOpt != FileOptNone )
            {
                mSelectFileList.clear();
                hideToolbar();
                mFileOpt = FileOptNone;
            }
            else if ( mFromCollection
                    && mDirPath.toString().equals( filePathFromCollection ) )
            {
            	// 收藏夹返回
                if ( FileManager.tabHost != null )
                    FileManager.tabHost.setCurrentTabByTag( getString( R.string.category_browse ) );
            }
            else if ( mDirPath.toString().equals( mSDCardPath.toString() ) )
            {// the root path.
                // At the root with a selection showing, back only clears the selection.
                if ( mToolbar != null && mSelectFileList.size() != 0 ){
                	if(mToolbar.getVisibility() == View.VISIBLE){
                		unSelectAll();
                		hideToolbar1();
                		return true;
                	}
                }
                // 设置EnterDir对话框为空,重新退出应用的对话框
                mProgressDialogEnterDir=null;
                // The first press shows a toast and schedules a task that clears isExit after 2000
                // ms. A second press within that time calls WifiActivity.WSDestroy, saves the
                // day's stats and ends the process.
                if ( !isExit )
                {  
                    isExit = true;
                    Toast.makeText( this , R.string.SureExit , Toast.LENGTH_SHORT ).show();
                    if ( !hasTask )
                    {
                        if ( task != null )
                        {
                            task.cancel();
                        }
                        task = new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                isExit = false;
                                hasTask = false;
                            }
                        };
                        tExit.schedule( task , 2000 );
                    }
                }
                else
                {
                    try
                    {
                        WifiActivity.WSDestroy();
                        DataManager.saveTodayData( this );
                        finish();
                        System.exit( 0 );
                    }
                    catch ( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            }
            else// not the root path, go to the parent directory.
                backUpFolder();
        }
        else if ( keyCode == KeyEvent.KEYCODE_MENU ){
            // The menu key prepares the kept menu again, then returns false so the system still
            // handles the key.
            if ( mCurOptionsMenu != null ){
            	onPrepareOptionsMenu(mCurOptionsMenu);
            }
            bHandled = false;
        }
        else
        {
            bHandled = false;
        }
        return bHandled;
    }

    @SuppressWarnings( "deprecation" )
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case R.id.menu_sort:
            	getSortDialog().show();
            	break;    
        case R.id.menu_new_dir:
            // New folder works only when no operation is pending, or during copy or cut, so a
            // target folder can be made before pasting.
            if ( mFileOpt == FileOptNone
                    ||mFileOpt==FileOptCopy 
                    ||mFileOpt==FileOptCut )
            {
            	getMakeNewDirDialog().show();
            }
            break;
        case R.id.menu_favority:
        {
        	
            File file = new File( mDirPath.toString() );
            if ( file.exists() && file.isDirectory() )
            {
                // The current folder is added to favorites only if it is still an existing folder
                // and is not a favorite already.
                if ( !DataManager.getInstance().isInCollection( mDirPath.toString() ) )
                {
                    DataManager.getInstance().updateCollection( mDirPath.toString() , -1 , FileUtil.FileOperationType.COLLECTION );
                    notifyDataChange();
                    showToast( R.string.favorite_add_success );
                }else{
                	showToast( R.string.favorite_already_exist );
                }
            }
            break;
        }
        case R.id.menu_cancel_favority:
        {
            DataManager.getInstance().updateCollection( mDirPath.toString() , -1 , FileUtil.FileOperationType.CANCEL_COLLECTION );
            notifyDataChange();
            showToast( R.string.cancel_file );
            break;
        }
        case R.id.menu_show_all_file:
        // Both items flip the same flag, so whichever one is visible switches between showing all
        // files and normal files. The selection and any archive source are cleared.
        case R.id.menu_show_normal_file:
        	hideToolbar();
            isShowAllFile = !isShowAllFile;
            refresh();
            mSelectFileList.clear();
            mSourceArchiveFilePath = null;
            break;
        case R.id.menu_refresh:
        	unSelectAll();
        	hideToolbar();
            // The refresh progress dialog is shown before reloading, and the handler closes it on
            // DismissRefreshProgress.
            mProgressRefreshDialog.show();
            mListView.removeAllViewsInLayout();
            refresh();
            break;
        default:
            break;

        }
        return true;
    }

    @Override
    public void onPause()
    {
        // Saves favorites and recent files, and drops any selection, toolbar, pending operation
        // and copy dialog, so the screen comes back in plain browse mode.
        hideToolbar();
        FileUtil.saveCollection();
        FileUtil.saveRecentFile();
        unSelectAll();
        if ( mToolbar !=null && mToolbar.getVisibility() == View.VISIBLE )
            hideToolbar1();
        mFileOpt = FileOptNone;
        if ( mProgressDialog != null )
            mProgressDialog.dismiss();
        mSelectFileList.clear();
        super.onPause();
    }

    @Override
    @SuppressWarnings( "deprecation" )
    public void onPrepareDialog( int id , Dialog dialog )
    {
        switch ( id )
        {
        case 11:
        {
            // The message is formatted with mNewFileName and mNewFileNameBySystem as its two
            // arguments.
            String info = String.format( getResources().getString( R.string.make_rename_dir ) , mNewFileName , mNewFileNameBySystem );
            ( (AlertDialog) dialog ).setMessage( info );
            break;
        }
        case 12:
        {
            String text = getString( R.string.rename_unknown_fail );
            ( (AlertDialog) dialog ).setMessage( text );
            break;
        }
        case 14:
        {
            mAdapterForElide.notifyDataSetChanged();
            break;
        }
        case 16:
        {
            // Shows the total size of the selection, the free space on storage and the total
            // storage size, each formatted by GetFileSizeByStr.
            TextView v2 = (TextView) dialog.findViewById( R.id.no_memory_line2 );
            v2.setText( String.format( getString( R.string.no_memory_line2 ) , FileUtil.GetFileSizeByStr( mAllSelectedFileSize ) ) );
            TextView v3 = (TextView) dialog.findViewById( R.id.no_memory_line3 );
            v3.setText( String.format(getString(R.string.no_memory_line3), FileUtil.GetFileSizeByStr( FileUtil.getSDCardAvailable() ) ) );
            TextView v4 = (TextView) dialog.findViewById( R.id.no_memory_line4 );
            v4.setText( String.format( getString( R.string.no_memory_line4 ) , FileUtil.GetFileSizeByStr( FileUtil.getSDCardSize() ) ) );
        }
        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
    	// Returning false while the select-all button is shown keeps the options menu from opening
    	// during selection.
    	if ( mActionModeButton != null && mActionModeButton.isShown()){
            return false;
        }
    	// With any item selected, every menu item is hidden.
    	if ( mSelectFileList.size() != 0 )
        {
            menu.findItem( R.id.menu_favority ).setVisible( false );
            menu.findItem( R.id.menu_cancel_favority ).setVisible( false );
            menu.findItem( R.id.menu_show_all_file ).setVisible( false );
            menu.findItem( R.id.menu_show_normal_file ).setVisible( false );
            menu.findItem( R.id.menu_refresh ).setVisible( false );
            menu.findItem( R.id.menu_new_dir ).setVisible( false );
            menu.findItem( R.id.menu_sort).setVisible(false);
        }
        else
        {
            // Favorite items are hidden at the storage root. Elsewhere only one of add or cancel
            // is shown, depending on whether the folder is already a favorite.
            boolean needHideFavority = mDirPath.toString().equals(Environment.getExternalStorageDirectory().getAbsolutePath());
            boolean inCollection =  DataManager.getInstance().isInCollection( mDirPath.toString() );

            if ( needHideFavority )
            {
                menu.findItem( R.id.menu_favority ).setVisible( false );
                menu.findItem( R.id.menu_cancel_favority ).setVisible( false );
            }
            else if ( inCollection && mSelectFileList.size() == 0 )
            {
                menu.findItem( R.id.menu_favority ).setVisible( false );
                menu.findItem( R.id.menu_cancel_favority ).setVisible( true );
            }
            else
            {
                menu.findItem( R.id.menu_favority ).setVisible( true );
                menu.findItem( R.id.menu_cancel_favority ).setVisible( false );
            }
            if ( isShowAllFile )
            {
                menu.findItem( R.id.menu_show_all_file ).setVisible( false );
                menu.findItem( R.id.menu_show_normal_file ).setVisible( true );
            }
            else
            {
                menu.findItem( R.id.menu_show_all_file ).setVisible( true );
                menu.findItem( R.id.menu_show_normal_file ).setVisible( false );
            }
            // Refresh is offered only when the list has rows.
            if ( mData.size() == 0 )
            {
                menu.findItem( R.id.menu_refresh ).setVisible( false );
            }
            else
            {
                menu.findItem( R.id.menu_refresh ).setVisible( true );
            }
            menu.findItem( R.id.menu_new_dir ).setVisible( true );
            menu.findItem( R.id.menu_sort).setVisible(true);
            
            if ( mArchiveFilePath != null )
            {
                // 1.disable new directory, 2.disable favorite and refresh,
                // 3.cannot show all file
                menu.findItem( R.id.menu_new_dir ).setVisible( false );
                menu.findItem( R.id.menu_favority ).setVisible( false );
                menu.findItem( R.id.menu_refresh ).setVisible( false );
                
                menu.findItem( R.id.menu_show_all_file ).setVisible( false );
                menu.findItem( R.id.menu_show_normal_file ).setVisible( false );
            }
        }

        return true;
    }

    /**
     * This is the interface called when waking up.
     */
    @Override
    public void onResume()
    {
        // Checks queued requests in this order: the bluetooth folder, the download folder, an open
        // path, then copy-type messages. Only the first that applies runs, and each one-shot flag
        // or open message is cleared as it is taken.
        mFromCollection = false;
        if ( MessageList.GetIsGoBluetooth() )
        {
            MessageList.mGoBluetooth = false;
            File btDir = new File( "/mnt/sdcard/bluetooth" );
            if ( !btDir.exists() )
            {// no directory for bluetooth is removed.Thus,make it.
                // Only the last folder level is created, with mkdir.
                btDir.mkdir();
            }
            enterFolderOrOpenFile( "/mnt/sdcard/bluetooth" );
            mFromBluetoothCategory = true;
        }
        else if ( MessageList.GetIsGoFileDown() )
        {
            MessageList.mGoFileDown = false;
            File fdDir = new File( "/mnt/sdcard/filedown" );
            if ( !fdDir.exists() )
            { // no directory for download is removed.Thus,make it.
                fdDir.mkdir();
            }
            enterFolderOrOpenFile( "/mnt/sdcard/filedown" );
            mFromFiledownCategory = true;
        }
        else
        {
            String openPath = MessageList.GetOpenMessage();
            if ( openPath != null )
            {
                // Kept so the back key returns to the browse tab when pressed in this folder.
                filePathFromCollection = openPath;
                // Scroll positions and any archive state from earlier browsing are dropped, since
                // this folder is a fresh starting point.
                mLastPos.clear();
                mArchiveFilePath = null;
                mSourceArchiveFilePath = null;
                MessageList.AddOpenMessage( null );
                mDirPath.delete(0,mDirPath.length());
                mDirPath.append(openPath);
                // an archive sent here is browsed like a folder, with itself as the root
                enterFolderOrOpenFile( openPath, FileUtil.isArchiveFile( openPath ) ? openPath : null );
                mFromCollection = true;
            }
            else
            { // file operation
                ArrayList<Intent> copyMessages = MessageList.GetCopyMessage();
                if ( copyMessages.size() > 0 )
                {
                    // Without mounted storage the queued messages are left in place.
                    if ( !mHasSDCard )
                    {
                        super.onResume();
                        return;
                    }
                	// last position of listview,when finish the task.
                    mLastPos.clear();
                    mArchiveFilePath = null;
                    // Inside this branch the size is at least 1, so the last queued message
                    // decides the mode; every message still adds its file path to the selection.
                    int index = copyMessages.size() >= 1 ? copyMessages.size() - 1 : 0;
                    Intent lastMessage = copyMessages.get( index );
                    String action = lastMessage.getStringExtra( MessageList.ACTION_NAME );
                    if ( action.equals( MessageList.ACTION_FILE_COPY ))
                    {
                        mFileOpt = FileOptCopy;
                    }
                    else if ( action == MessageList.ACTION_FILE_CUT )
                    {
                        mFileOpt = FileOptCut;
                    }
                    else if ( action == MessageList.ACTION_REMOVE_SAFEBOX )
                    {
                        mFileOpt = FileOptRemoveFromSafeBox;
                    }
                    else if ( action == MessageList.ACTION_REFRESH )
                    {
                        mFileOpt = FileOptPathRefresh;
                    }

                    // Copy and cut start the paste at the storage root with the paste toolbar
                    // shown, so the user can pick a target folder.
                    if ( mFileOpt == FileOptCopy
                            || mFileOpt == FileOptCut )
                    {
                        mDirPath.delete( 0 , mDirPath.length() );
                        mDirPath.append( mSDCardPath.toString() );
                        enterFolderOrOpenFile( mDirPath.toString() );

                        for ( int i = 0; i < copyMessages.size(); i++ )
                        {
                            mSelectFileList.add( copyMessages.get(i).getStringExtra( MessageList.PARAM_FILE_PATH ) );
                        }

                        showPasteToolbar();
                    }
                    else if ( mFileOpt == FileOptRemoveFromSafeBox )
                    {
                        refresh();
                    }
                    else if ( mFileOpt == FileOptPathRefresh )
                    {
                        // is the path exist
                        File f = new File( mDirPath.toString() );
                        // If the current folder was removed in the meantime, browsing falls back
                        // to the storage root.
                        if ( f.exists() )
                        {
                            enterFolderOrOpenFile( mDirPath.toString() );
                        }
                        else
                        {
                            mDirPath.delete( 0 , mDirPath.length() );
                            mDirPath.append( mSDCardPath.toString() );
                            enterFolderOrOpenFile( mDirPath.toString() );
                        }
                        mFileOpt = FileOptNone;
                    }
                }
                else if ( mProgressDialogEnterDir != null && mScanDir != null )
                {
                    /**
                     * Scan the path again.
                     */
                    mScanDir = new ScanDir();
                    mScanDir.execute( null , null , null );
                }
            }
        }
        // Favorites or other shared data may have changed while away, so the data change is
        // announced before the base resume.
        notifyDataChange();
        super.onResume();
    }

    /*
     * After clicking an item in ScrollViewpathnavigationBar You shall refresh
     * the file list here.
     */
    @Override
    public void onScrollViewPathNavigationBarClick( StringBuffer path , int index )
    {
        // Taps at index 0 are ignored. Other taps close select mode, open the tapped path and
        // record action 14.
        if ( index != 0  ){
            if(mToolbar !=null && mToolbar.getVisibility() == View.VISIBLE){
            	unSelectAll();
            	hideToolbar1();
            }
            if ( path != null ) {
                enterFolderOrOpenFile( path.toString() );
            }
            DataManager.recordAct(mContext, 14);
        }
    }

    /**
     * A running scan is cancelled when the screen stops.
     */
    public void onStop(){
    	if(mScanDir!=null)
    		mScanDir.cancel( true );
    	super.onStop();
    }

    /**
     * Press the folder path and open the selected folder
     * @param paths the folder paths
     * @param pos index in the lists.
     */
    public void selectItem( List<String> paths , int pos )
    {
        // Pops one saved scroll position for each level climbed. From the current folder, which is
        // the last path, up to paths[pos] is paths.size() - 1 - pos levels, so 4 paths and pos 1
        // pop 2.
        mFolderPathListView.setAdapter(null);
        for ( int i = pos; i < paths.size() - 1; i++ )
        {
            if ( mLastPos.size() > 0 )
                mLastPos.remove( 0 );
        }
        unSelectAll();
        if ( mFileOpt != FileOptCopy
                && mFileOpt != FileOptCut && mFileOpt!= FileOptRemoveFromSafeBox)
        {
            unSelectAll();
        }
        mDirPath.delete( 0 , mDirPath.length() );
        mDirPath.append( paths.get( pos ) );
        mBackTopFolder = true;
        enterFolderOrOpenFile( mDirPath.toString() );
    }

    /**
     * set all dirs of the current path
     * @param list all dirs.
     * @param listvalue display name of each dir in the list.
     */
    public void setData( List<String> list , List<String> listvalue )
    {
        // Fills list with the ancestors of mDirPath, top first, not counting the current folder,
        // and fills listvalue with their display names.
        list.clear();
        listvalue.clear();

        StringBuilder dirPath = new StringBuilder();
        dirPath.append( mDirPath.toString() );
        int slashIndex = dirPath.lastIndexOf( "/" );
        // Cuts at the last '/' until it sits at index 4 or less. '/sdcard/a/b' gives ['/sdcard',
        // '/sdcard/a'], while '/mnt/sdcard/a' gives only ['/mnt/sdcard'].
        while ( slashIndex > 4 )
        {
            list.add( 0 , dirPath.substring( 0 , slashIndex ) );
            dirPath.delete( slashIndex , dirPath.length() );
            slashIndex = dirPath.lastIndexOf( "/" );
        }
        for ( int count = 0; count < list.size(); count++ )
        {
            dirPath = new StringBuilder();
            slashIndex = list.get( count ).lastIndexOf( "/" );
            // A path whose last '/' is at index 4, such as '/mnt/sdcard', is named with the
            // sd_name string. Others use the text after the last '/', so '/sdcard/a' is named 'a'.
            if ( 4 == slashIndex )
            {
                listvalue.add( dirPath.append( getText( R.string.sd_name ).toString() ).toString() );
            }
            else
            {
                listvalue.add( dirPath.append( list.get( count ).substring( slashIndex + 1 , list.get( count ).length() ) )
                        .toString() );
            }
        }

    }

    /**
     * for elide listitem.
     * Adapter for create view for folderpathlist.
     *
     */
    class ListItemAdapter extends BaseAdapter
    {
        /**
         * @see android.widget.Adapter#getCount()
         */
        @Override
        public int getCount()
        {
            return mListForPathSelectShow.size();
        }

        /**
         * @see android.widget.Adapter#getItem(int)
         */
        @Override
        public Object getItem( int position )
        {
            return mListForPathSelectShow.get( position );
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */
        @Override
        public long getItemId( int position )
        {
            return position;
        }

        /**
         * @see android.widget.Adapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        @Override
        public View getView( int position , View convertView , ViewGroup parent )
        {
            // A new row view is built on every call and convertView is not reused. Rows are black
            // text of size 16, at least 65 px high, padded 15 px on each side.
            TextView textItem = new TextView( mContext );
            textItem.setText( mListForPathSelectShow.get( position ) );
            textItem.setTextSize( 16 );
            textItem.setLayoutParams( new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT ) );
            textItem.setGravity( Gravity.CENTER_VERTICAL );
            textItem.setMinHeight( 65 );
            textItem.setTextColor( 0xff000000 );
            textItem.setPadding( 15 , 0 , 15 , 0 );
            return textItem;
        }
    }

    /**
     * Works out the size of mSelectedItemPath off the UI thread and writes each running total into
     * the detail builder.
     */
    class GetFileSize extends AsyncTask<Integer , Long , Long>
    {
        private void updateDialog( long fileSize )
        {
            mDetailDialogBuilder.setFileSize( FileUtil.GetFileSizeByStr( fileSize ) );
        }
        @Override
        protected Long doInBackground( Integer... params )
        {
            File file = new File( mSelectedItemPath );
            long fileSize = 0;
            // for a directory, sum up the sizes of its direct children.
            if ( file.isDirectory() )
            {
                File[] subFiles = file.listFiles();
                // A null listFiles result, such as for an unreadable folder, counts as having no
                // children.
                for ( File subFile : subFiles != null ? subFiles : new File[0] )
                {
                    fileSize += FileUtil.getFileSize( subFile.getAbsolutePath() );
                    publishProgress( fileSize );
                }
            }
            else
                fileSize = FileUtil.getFileSize( mSelectedItemPath );

            return fileSize;
        }

        @Override
        protected void onPostExecute( Long result )
        {
            updateDialog( result );
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate( Long... values )
        {
            // Each published value is the sum so far, so the dialog text grows child by child
            // until onPostExecute writes the final total.
            updateDialog( values[0] );
        }
    }

    /**
     * Message types handled by mHandler.
     */
    public static class MessageType
    {
        /**
         * The codes must stay distinct because mHandler switches on them. In this handler, arg1
         * and arg2 are read only for the rename failure codes (a string id) and
         * CopyProgressIncrease (step and total).
         */
        public static final int GetFileThumb = 1;
        public static final int Refresh = 2;
        public static final int ShowProgress = 3;
        public static final int DismissProgress = 4;
        public static final int UpdateProgress = 5;
        public static final int CopyFail = 6;
        public static final int RemoveSafeBox = 7;
        public static final int ShowScanProgress = 8;
        public static final int DismissScanProgress = 9;
        public static final int ShowRenameProgress=10;
        public static final int ShowSortProgress =11;
        // rename
        public static final int FileExists = 12;
        public static final int RenameNameError = 13;
        public static final int RenameUnknownFail = 14;

        public static final int GetItemInfoDone = 15;
        // rename finished
        public static final int RenameFinished = 16;
        public static final int RenameProgressIncrease = 17;

        // copy or cut paste
        public static final int ShowCopyProgress = 18;
        public static final int CopyProgressIncrease = 19;
        public static final int DismissCopyProgress = 20;

        // end copy or cut paste

        public static final int FileNameNotChange = 21;

        public static final int DismissRefreshProgress = 22;

    }

    /**
     * Moves the item at mSelectedItemPath into the safe box off the UI thread, then rewrites the
     * DataManager record of each moved file from its old path to its new one. onPreExecute runs
     * first and creates deleteSubFlieList, which the background step needs.
     */
    class MoveToSafeBox extends AsyncTask<Integer,Integer,Boolean>{
        /**
         * Index of the file pair being recorded, or -1 when no pass is running.
         */
        private int mCurScanIndex = -1;
        private ArrayList<String> deleteSubFlieList;
        @Override
        protected Boolean doInBackground( Integer... params )
        {
            // Repeats the same-name check made in onActivityResult. On a clash, the dialog is
            // closed and the mode is reset on the UI thread.
            if ( mSelectedItemPath == null || SafeBoxHandle.getInstance().checkSameNameInSafebox( mSelectedItemPath ) )
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        showToast( R.string.has_same_path_file_in_safebox );
                        mProgressDialogSafeBox.dismiss();
                        mFileOpt = FileOptNone;
                    }
                });
                return false;
            }

            final List<String> paths = new ArrayList<String>();
            paths.add( mSelectedItemPath );
            deleteSubFlieList.clear();
            // Files under the item are listed before the move so each can be paired by index with
            // its new location.
            moveFileToSafeboxNotify(mSelectedItemPath, deleteSubFlieList);
            ArrayList<String> addSubFileList=new ArrayList<String>();
            List<String> targetDirs=SafeBoxHandle.getInstance().moveToSafebox(paths);
            // Nothing was moved: the item is no longer there.
            if ( targetDirs.isEmpty() )
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        showToast( R.string.file_no_exist );
                        mProgressDialogSafeBox.dismiss();
                        mFileOpt = FileOptNone;
                    }
                });
                return false;
            }
            // Only the first target is used, since a single path was passed in.
            String safePath=targetDirs.get(0);
            // Listing the moved copy the same way should give the same count in the same order,
            // and the pairing below depends on that.
            moveFileToSafeboxNotify(safePath, addSubFileList);
            assert deleteSubFlieList.size()==addSubFileList.size();
            final int size=deleteSubFlieList.size();
            String[] msgArgs=addSubFileList.toArray(new String[1]);
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                	 // The bar's maximum becomes the number of listed files, replacing the 1 set
                	 // in onPreExecute.
                	 mProgressDialogSafeBox.setMax(size);
                }
            });     
            // mCurScanIndex goes from 0 through the listed files, each recorded under the file
            // listed at its place in the box, and the index is then set back to -1.
            while ( ++mCurScanIndex < size )
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        mProgressDialogSafeBox.setProgress( mCurScanIndex );
                    }
                });
                String srcPath=deleteSubFlieList.get(mCurScanIndex);
                String dstPath=addSubFileList.get(mCurScanIndex);
                // Each pair is recorded as a cut from the old path to the new one, and the old
                // path is removed from favorites.
                DataManager.getInstance().update(srcPath, dstPath,
                        DataManager.getInstance().GetType(dstPath),
                        FileUtil.FileOperationType.CUT);
                DataManager.getInstance().updateCollection(srcPath, -1, FileUtil.FileOperationType.CANCEL_COLLECTION);
            }
            mCurScanIndex=-1;
            
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showToast( R.string.move_to_safebox );
                    mProgressDialogSafeBox.setProgress(0);
                    mProgressDialogSafeBox .dismiss();
                    mFileOpt = FileOptNone;
                    notifyDataChange();
                }
            });
            // When SafeBoxHandle reports isSafeboxRoot, the safe box is also told about the moved
            // path.
            if (SafeBoxHandle.getInstance().isSafeboxRoot())
                SafeBoxHandle.getInstance().updateSafeBox(mSelectedItemPath,FileUtil.FileOperationType.MOVE_TO_SAFEBOX);
            return true;
        }
        
        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the UI thread after the background step, whether the move succeeded or not.
            refresh();
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the move. The dialog is set up with a maximum of 1
            // until the file count is known, then the mode is set and the selection cleared.
            if(mProgressDialogSafeBox==null)
            	initProgressDialogSafeBox();
            mProgressDialogSafeBox.setTitle(getText(R.string.move_to_safe));
            mProgressDialogSafeBox.setMessage(getText(R.string.move_to_safebox_ing));
            mProgressDialogSafeBox.setProgress(0);
            mProgressDialogSafeBox.setMax(1);
            mProgressDialogSafeBox.show();
            mFileOpt = FileOptMoveToSafeBox;
            deleteSubFlieList=new ArrayList<String>();
            unSelectAll();
        }
        @Override
        protected void onProgressUpdate(Integer... values)
        {
        }
    }
}
