/*
 * Each edit of mSearchView bumps mSearchCount, detaches the list adapter and starts a thread.
 * Holding the lock on mResultList, the thread fills the list through DataManager.searchKey and
 * sorts it with ComparatorName, or clears it when the keyword is empty. The thread then posts
 * MSG_SEARCH_DONE tagged with its count. mHandler drops stale messages and attaches a new
 * ResultListAdapter over mResultList. Tapping a row opens that file with ACTION_VIEW. The
 * constructor wires everything through initView, so create is the only entry point.
 */
package com.tencent.FileManager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.FileManager.DataManager;
import com.tencent.FileManager.DataManager.SearchResultSet;
import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.components.ListViewBase;
import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Search screen: each text edit runs a background search and the results come back to the UI
 * through mHandler.
 */
public class SearchView implements 
    AdapterView.OnItemClickListener 
{
  
    protected Resources mRes;
    private Activity mActivity;
    public EditText mSearchView;
    public InputMethodManager imm;
    private ListViewBase mListView;
    private TextView mNoResultView;
    private ResultListAdapter mAdapter;
    private View mRoot;
    private LayoutInflater mInflater;
    /**
     * Marked volatile because the search thread reads the keyword that the UI thread writes.
     */
    private volatile String mKeyword;
    // counts the edits; only the search of the latest one fills and shows the list
    private volatile int mSearchCount = 0;
    /**
     * Shared by the worker thread, the adapter and onItemClick. It is also the lock that lets only
     * one search run at a time.
     */
    private ArrayList<SearchResultSet> mResultList = 
        new ArrayList<SearchResultSet>(); 
    private final static int MSG_SEARCH_DONE = 0;
    private ComparatorName mComparator;

    /**
     * Gets MSG_SEARCH_DONE from the search thread once mResultList is final, then rebuilds the
     * list view from it.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case MSG_SEARCH_DONE:
                // Example: edits 1 and 2 both post a message. The message with arg1 1 arrives
                // after mSearchCount has become 2, so it is ignored, and the list stays detached
                // until message 2 arrives.
                if (msg.arg1 != mSearchCount) {
                    break;
                }
                if (mResultList.size() > 0) {
                    mListView.setFastScrollEnabled(true);
                    mListView.initFastScrollBar();
                    mNoResultView.setVisibility(View.GONE);
                } else {
                    mListView.setFastScrollEnabled(false);
                    // Clearing the box never shows "no result".
                    if (mKeyword.length() != 0) {
                        mNoResultView.setVisibility(View.VISIBLE);
                    } else {
                        mNoResultView.setVisibility(View.GONE);
                    }
                }
                // A fresh adapter is attached because the text watcher detached the old one before
                // the search started.
                mAdapter = new ResultListAdapter();
                mListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                break;
            default :
                break;
            }
        }
    };

    private TextWatcher myTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            
            mKeyword = mSearchView.getText().toString();
            // Kept as a final local so the thread can later compare it with mSearchCount. The
            // increment only ever happens on the UI thread, inside the watcher.
            final int search = ++mSearchCount;
            mAdapter = null;
            // Detaching the adapter keeps the list view from reading mResultList while the worker
            // thread changes it.
            mListView.setAdapter(null);
            new Thread() {
                public void run() {
                    // One search at a time, and none for an edit that a later one replaced
                    synchronized (mResultList) {
                    if (search != mSearchCount) {
                        return;
                    }
                    if (mKeyword.length() != 0) {
                        DataManager dataMgr = DataManager.getInstance();
                        // mResultList is handed to searchKey and then sorted in place with the
                        // keyword-position comparator.
                        dataMgr.searchKey(mKeyword, mResultList);
                        Collections.sort(mResultList, mComparator);
                    } else {
                        // An empty keyword clears the results, so the handler shows an empty list
                        // with fast scroll off.
                        mResultList.clear();
                    }
                    // arg1 carries the edit number that the handler checks before touching the
                    // list.
                    Message msg = new Message();
                    msg.what = MSG_SEARCH_DONE;
                    msg.arg1 = search;
                    mHandler.sendMessage(msg);
                    }
                }
            } .start();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

    };
    
    private void setSearchIconfied(boolean isSearchIconfied) {
        if (mActivity == null) {
            return;
        }
    }

    /**
     * Finds the three views, routes row taps to onItemClick and attaches the watcher.
     * savedInstanceState is never read, and the same mRoot is returned.
     */
    public View initView(Bundle savedInstanceState) {
        mSearchView = (EditText)mRoot.findViewById(R.id.search_view);
        mNoResultView = (TextView)mRoot.findViewById(R.id.no_search_result);
        mListView = (ListViewBase)mRoot.findViewById(R.id.search_result_list);
        mListView.setOnItemClickListener(this);
        // Stays hidden until a search with a non-empty keyword comes back with no results.
        mNoResultView.setVisibility(View.GONE);
        mSearchView.setFocusableInTouchMode(true);
        mSearchView.addTextChangedListener(myTextWatcher);
        return mRoot;
    }

    // root is the search page inflated from the category tab's stub.
    public static SearchView create(FileCategoryFragment fragment, View root, int type) {
        return new SearchView(fragment, root);
    }

    /**
     * mInflater and mComparator must be set before initView, because the text watcher it registers
     * uses both.
     */
    private SearchView(FileCategoryFragment fragment, View root) {
        mRoot = root;
        mActivity = fragment;
        mRes = mActivity.getResources();
        mInflater = mActivity.getLayoutInflater();
        mComparator = new ComparatorName();
        imm = (InputMethodManager)mActivity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        initView(null);
        
    }

    private final class ResultHolder {
        public ImageView img;
        public TextView title; 
        public TextView info;
    }
    
    /**
     * Reads mResultList directly, so it is attached only after a search finishes and is detached
     * while a search runs.
     */
    private class ResultListAdapter extends BaseAdapter {
        public ResultListAdapter() {
        }

        @Override
        public int getCount() {
            return mResultList.size();
        }

        @Override
        public Object getItem(int location) {
            // Always null, because onItemClick uses the position to index mResultList itself.
            return null;
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        /**
         * Rows are reused through the ResultHolder stored in the view tag, so findViewById runs
         * only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView,
                ViewGroup parent) {
            ResultHolder holder;

            if (convertView == null) {
                holder = new ResultHolder();
                // Inflated with a null parent, so layout params declared on the row's root in XML
                // are not applied.
                convertView = mInflater.inflate(R.layout.search_result_list, null);
                holder.img = (ImageView)convertView.findViewById(R.id.resultFileIcon);
                holder.title = (TextView)convertView.findViewById(R.id.fileNameSubFileNum);
                holder.info = (TextView)convertView.findViewById(R.id.searchFilePath);
                convertView.setTag(holder);
            } else {
                holder = (ResultHolder)convertView.getTag();
            }
            holder.img.setImageResource(FileUtil.getDefaultIconRes(mResultList.get(position).mFilePath, false));
            holder.title.setText(mResultList.get(position).mFileName);
            holder.info.setText(mResultList.get(position).mFilePath);
            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Hides the keyboard before leaving for the viewer app.
        imm.hideSoftInputFromWindow(mActivity.getWindow().getDecorView().getWindowToken(), 
                InputMethodManager.HIDE_NOT_ALWAYS);     
        
        Intent intent = new Intent();
        // NEW_TASK lets the viewer app start in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        String filePath = mResultList.get(position).mFilePath;  
        File file = new File(filePath);
        // A result whose file no longer exists is ignored without any message.
        if (file.exists()) {
            // The MIME type comes only from the file extension, not from the file contents.
            String mimetype = FileUtil.getMimeTypeByExtension(FileUtil.getExtension(file.getName()));
            intent.setDataAndType(Uri.fromFile(file), mimetype);
            // startActivity throws when no app handles the intent. Any exception shows the
            // cannot-open toast instead of crashing.
            try {
                mActivity.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(mActivity, R.string.file_cant_be_opened, 
                        Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * show and hide only toggle visibility and leave the keyboard and the search text as they are.
     */
    public void show() {
        mRoot.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mRoot.setVisibility(View.GONE);
    }

    public boolean isShow() {
        return mRoot.getVisibility() == View.VISIBLE;
    }

    /**
     * Setting "" fires the watcher, which runs an empty search. That search clears mResultList and
     * keeps the no-result text hidden.
     */
    public void SetEditTextClear() {
        mSearchView.setText("");
    }

    /**
     * Orders results by where the keyword sits in the name, then by Chinese-locale collation of
     * the name from the keyword on.
     */
    private class ComparatorName implements Comparator<SearchResultSet>{
        /**
         * The collator for Locale.CHINA compares names by Chinese collation rather than by char
         * code.
         */
        private Comparator mCompator;        
        public ComparatorName() { 
            mCompator = Collator.getInstance(Locale.CHINA);            
        }
                
        /**
         * With keyword "ab", "abc" (position 0) sorts before "xab.txt" (position 1). Ties compare
         * "abc" with "ab.txt" via the collator.
         */
        public int compare(SearchResultSet object1, SearchResultSet object2){
            /* compare for the key word's position in each name*/
            if (object1.mkeywordPos > object2.mkeywordPos) {
                return 1;
            } else if (object1.mkeywordPos < object2.mkeywordPos) {
                return -1;
            }

            /* compare for the name */
            String s1 = object1.mFileName.substring(object1.mkeywordPos);
            // substring needs mkeywordPos to be no greater than the name length.
            String s2 = object2.mFileName.substring(object2.mkeywordPos);
            // Reached only when both keyword positions are equal, so the collator decides the
            // order.
            return mCompator.compare(s1, s2);

        }
    }
}
