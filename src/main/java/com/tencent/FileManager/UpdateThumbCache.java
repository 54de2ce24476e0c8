/*
 * Loads thumbnails for a visible range of list items on a background AsyncTask and stores them in
 * the shared ThumbCache. After each item and once at the end, it sends message 15 to the caller's
 * Handler. UpdateThumb works on a FileItem list and UpdateThumbEx on the map entries of a
 * DataManager category; isFileItemList tells the task which list to process. Only one task runs at
 * a time. A request that arrives while a task runs saves its range in mStart/mEnd and cancels the
 * task, and onCancelled rebuilds the list for that range and starts a new task. Images and videos
 * use MediaStore thumbnails found by media id, with ids remembered in FileUtil.mMediaIdMap; APKs
 * use ApkUtil icons.
 */
package com.tencent.FileManager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.MediaStore;

import com.tencent.FileManager.DataManager.CategoryType;
import com.tencent.FileManager.types.CategoryInfo;
import com.tencent.FileManager.types.FileItem;
import com.tencent.FileManager.utils.ApkUtil;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

public class UpdateThumbCache
{
    /**
     * The only value doInBackground returns; onPostExecute does not read it.
     */
    private static final int RESULT_DONE = 0x00;

    private Context mContext;
    protected ThumbCache mThumbCache;
    protected Resources mRes;
    private ContentResolver mResolver;
    /**
     * Used as an index into DataManager.mArrayCategory and also compared with
     * CategoryType.TYPE_APK, so category indexes and type constants share values.
     */
    int mCategoryIndex;
    private ArrayList<Map<String, Object>> mItemList;
    private GetItemInfoTask mGetItemInfoTask;
    /**
     * The range saved by a request that cancelled a running task; onCancelled rebuilds from it,
     * and onPostExecute resets both ends to 0.
     */
    private int mStart;
    private int mEnd;
    private Handler mHandler;
    /**
     * Set by each public entry point; onCancelled and the task read whatever value the latest
     * request left.
     */
    private boolean isFileItemList;
    private ArrayList<FileItem> mFileItemList;
    /**
     * The list from the latest UpdateThumb call, read again when a cancelled task is restarted.
     */
    protected List<FileItem> mData;

    public UpdateThumbCache(Context context)
    {
        isFileItemList = false;
        mThumbCache = ThumbCache.getSelf();
        mContext = context;
        mResolver = mContext.getContentResolver();
        mRes = mContext.getResources();
    }

    // Maps the file type to a category: 1 = apk, 4 = image, 5 = video, -1 = none
    private int getCategoryType(String filePath)
    {
        int fileType = FileUtil.getFileType(filePath);
        int categoryType = -1;

        // Only file-type codes 0, 2 and 3 map to a category; every other code stays -1.
        switch (fileType)
        {
            case 0:
                categoryType = CategoryType.TYPE_APK;
                break;
            case 2:
                categoryType = CategoryType.TYPE_IMG;
                break;
            case 3:
                categoryType = CategoryType.TYPE_VIDEO;
                break;
            default:
                break;
        }

        return categoryType;
    }

    /**
     * Returns the items in the inclusive range [start, end] that need a thumbnail and are not yet
     * cached. An invalid range gives an empty list. Example: with 10 items, start 8 and end 9 is
     * accepted, but end 10 fails because 11 > 10, and the caller then starts no task.
     */
    private ArrayList<FileItem> getFileListToGetThumb(int start, int end)
    {
        ArrayList<FileItem> unCachedFileList = new ArrayList<FileItem>();

        if (start > end || start < 0 || end + 1 > mData.size())
            return unCachedFileList;

        // subList is a view backed by mData; it is handed to prepareFileCache before the
        // containsKey checks below run.
        List<FileItem> currList = mData.subList(start, end + 1);

        mThumbCache.prepareFileCache(currList);

        int fileSize = mData.size();

        for (int i = start; i <= end && i < fileSize; i++)
        {
            FileItem itemInfo = mData.get(i);

            String filePath = itemInfo.mFilePath;

            if (needThumbnail(filePath) && !mThumbCache.containsKey(filePath))
            {
                unCachedFileList.add(itemInfo);
            }
        }

        return unCachedFileList;
    }

    /**
     * Stores a Boolean under "installed" in the entry. getUnCachedFileList treats an APK entry
     * without this key as still needing work.
     */
    private void getInstalled(Map<String, Object> itemInfo, boolean isInstall)
    {
        String filePath = (String) itemInfo.get("filePath");

        String packageName = ApkUtil.getSelf().getPackageName(mContext,
                filePath);

        boolean isInstalled = ApkUtil.getSelf().isInstalled(mContext,
                packageName, isInstall);

        itemInfo.put("installed", isInstalled);
    }

    /**
     * Cached paths are skipped. APKs are loaded by path with media id -1. Images and videos reuse
     * a remembered media id or look one up, and the id is remembered only when a thumbnail came
     * back, so a failed lookup is tried again next time.
     */
    private void getItemInfo(ContentResolver resolver,
            ArrayList<FileItem> needUpdateList)
    {
        for (FileItem itemInfo : needUpdateList)
        {
            String filePath = itemInfo.mFilePath;
            if (!mThumbCache.containsKey(filePath))
            {
                Drawable thumb = null;

                int categoryType = getCategoryType(filePath);

                if (categoryType == CategoryType.TYPE_APK)
                {
                    thumb = getThumb(resolver, -1, itemInfo.mFilePath);
                }
                else if (categoryType == CategoryType.TYPE_IMG
                        || categoryType == CategoryType.TYPE_VIDEO)
                {
                    if (FileUtil.mMediaIdMap.containsKey(filePath))
                    {
                        long mediaId = FileUtil.mMediaIdMap.get(filePath).mediaId;

                        thumb = getThumb(resolver, mediaId, filePath);
                    }
                    else
                    {
                        long mediaId = FileUtil.getImageThumbID(filePath,
                                resolver);

                        thumb = getThumb(resolver, mediaId, filePath);

                        if (thumb != null)
                        {
                            FileUtil.MediaInfo value = new FileUtil.MediaInfo();
                            value.mediaId = mediaId;
                            value.mediaType = categoryType;
                            FileUtil.mMediaIdMap.put(filePath, value);
                        }
                    }
                }

                if (thumb != null)
                {
                    mThumbCache.putThumb(filePath, thumb);
                }
            }

            // Sent for every item, cached or not, so the caller can refresh once per item.
            Message.obtain(mHandler, 15)
                    .sendToTarget();
        }
    }

    /**
     * Same as getItemInfo, but for map entries. It also reloads entries cached as null, handles
     * files in the safe box by their decrypted names, and records the install state of APKs.
     */
    private void getItemInfoEx(ContentResolver resolver,
            ArrayList<Map<String, Object>> needUpdateList)
    {
        for (Map<String, Object> itemInfo : needUpdateList)
        {
            String filePath = (String) itemInfo.get("filePath");
            long id = 0;

            // Turning the value into text first lets a Long, an Integer or a numeric String all
            // parse.
            if (itemInfo.containsKey("id"))
            {
                id = Long.parseLong("" + itemInfo.get("id"));
            }

            // An entry without a path is skipped and sends no message.
            if (filePath == null)
                continue;

            int categoryType = getCategoryType(filePath);

            // An unrecognised type gets a thumbnail only for paths under the exact safe-box
            // prefix; any other such path gets no cache entry but still sends a message.
            if (categoryType == -1)
            {
                if (!mThumbCache.containsKey(filePath)
                        || (mThumbCache.getThumb(filePath) == null))
                {
                    if (filePath
                            .startsWith("/mnt/sdcard/.LYSafeBox"))
                    {
                        // Safe box files carry encrypted names; the decrypted name gives the real type
                        String originalPath = filePath.substring(filePath
                                .lastIndexOf("/") + 1);
                        // Only the last path segment is decrypted. A null or empty result skips
                        // the entry with no message.
                        originalPath = SafeBoxHandle.getInstance()
                                .decryptPath(originalPath);
                        if (originalPath == null || originalPath.length() == 0)
                            continue;

                        categoryType = getCategoryType(originalPath);

                        Drawable thumb = null;

                        try
                        {

                            // Images are decoded at 36x36 and videos at 45x45 micro kind from the
                            // stored file; APK icons are read from the stored path directly.
                            switch (categoryType)
                            {
                                case CategoryType.TYPE_IMG:
                                    Bitmap bm = SafeBoxHandle.getInstance().getImageThumbnail(
                                            filePath, 36, 36);
                                    if (bm != null)
                                        thumb = new BitmapDrawable(mRes, bm);

                                    break;

                                case CategoryType.TYPE_APK:
                                    thumb = ApkUtil.getSelf().getApkThumb(
                                            mContext, filePath);
                                    break;

                                case CategoryType.TYPE_VIDEO:
                                    bm = SafeBoxHandle.getInstance().getVideoThumbnail(
                                            filePath,
                                            45,
                                            45,
                                            MediaStore.Video.Thumbnails.MICRO_KIND);

                                    if (bm != null)
                                        thumb = new BitmapDrawable(mRes, bm);

                                default:
                                    break;
                            }
                        }
                        catch (Exception e)
                        {
                            // Any failure while loading skips the entry, including its
                            // notification message.
                            continue;
                        }

                        if (thumb != null)
                        {
                            mThumbCache.putThumb(filePath, thumb);
                        }
                        else
                        {
                            // A failed load removes any existing key, so no null thumbnail is left
                            // behind under this path.
                            if (mThumbCache.containsKey(filePath))
                            {
                                mThumbCache.removeThumb(filePath);
                            }
                        }
                    }
                }
            }
            else
            {
                // Reloads when the path is missing or was cached as null; otherwise the same path
                // as getItemInfo is used.
                if (!mThumbCache.containsKey(filePath)
                        || (mThumbCache.getThumb(filePath) == null))
                {
                    Drawable thumb = null;

                    if (categoryType == CategoryType.TYPE_APK)
                    {
                        thumb = getThumb(resolver, -1, filePath);
                    }
                    else if (categoryType == CategoryType.TYPE_IMG
                            || categoryType == CategoryType.TYPE_VIDEO)
                    {
                        if (FileUtil.mMediaIdMap.containsKey(filePath))
                        {
                            long mediaId = FileUtil.mMediaIdMap.get(filePath).mediaId;

                            thumb = getThumb(resolver, mediaId, filePath);
                        }
                        else
                        {
                            long mediaId = FileUtil.getImageThumbID(filePath,
                                    resolver);

                            thumb = getThumb(resolver, mediaId, filePath);

                            if (thumb != null)
                            {
                                FileUtil.MediaInfo value = new FileUtil.MediaInfo();
                                value.mediaId = mediaId;
                                value.mediaType = categoryType;
                                FileUtil.mMediaIdMap.put(filePath, value);
                            }
                        }
                    }

                    if (thumb != null)
                    {
                        mThumbCache.putThumb(filePath, thumb);
                    }
                    else
                    {
                        // 在判断是否包含缓存项没有包含进来，那么缓存中就不应该添加了项目
                        if (mThumbCache.containsKey(filePath))
                        {
                            mThumbCache.removeThumb(filePath);
                        }
                    }
                }
            }

            // categoryType may have been reassigned from the decrypted name, so a safe-box APK
            // also gets its install state, worked out from the stored path.
            if (categoryType == CategoryType.TYPE_APK)
                getInstalled(itemInfo, false);

            // One message per handled entry; entries skipped with continue send none.
            mHandler.sendEmptyMessage(15);
        }
    }

    /**
     * Works out the type from the path, so mediaId is ignored for APKs. For images and videos,
     * mediaId -1 returns null at once. Any bitmap taller or wider than 36 is scaled to exactly
     * 36x36 without keeping its proportions; for example, 96x72 becomes 36x36.
     */
    private Drawable getThumb(ContentResolver resolver, long mediaId,
            String filePath)
    {
        Drawable thumb = null;
        int categoryType = getCategoryType(filePath);

        switch (categoryType)
        {

            case CategoryType.TYPE_IMG:
                if (mediaId == -1)
                    return thumb;

                Bitmap bm = MediaStore.Images.Thumbnails.getThumbnail(resolver,
                        mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);

                if (bm != null
                        && (bm.getHeight() > 36 || bm.getWidth() > 36))
                    bm = Bitmap.createScaledBitmap(bm, 36, 36, true);

                if (bm != null)
                    thumb = new BitmapDrawable(mRes, bm);

                break;

            case CategoryType.TYPE_APK:
                thumb = ApkUtil.getSelf().getApkThumb(mContext, filePath);
                break;

            case CategoryType.TYPE_VIDEO:
                if (mediaId == -1)
                    return thumb;

                bm = MediaStore.Video.Thumbnails.getThumbnail(resolver, mediaId,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);

                if (bm != null
                        && (bm.getHeight() > 36 || bm.getWidth() > 36))
                    bm = Bitmap.createScaledBitmap(bm, 36, 36, true);

                if (bm != null)
                    thumb = new BitmapDrawable(mRes, bm);

            default:
                break;
        }
        return thumb;
    }

    /**
     * Collects the category entries in [start, end] that are not cached, are cached as null, or
     * are APK-category entries without an "installed" key. Example: an APK entry with a cached
     * icon but no "installed" key is still included so that getItemInfoEx can fill it in.
     */
    private ArrayList<Map<String, Object>> getUnCachedFileList(int start, int end)
    {
        ArrayList<Map<String, Object>> unCachedFileList = new ArrayList<Map<String, Object>>();

        // The category is read on every call, so a rebuild after a cancel sees the list as it is
        // now.
        CategoryInfo cInfo = DataManager.getInstance()
                .mArrayCategory[mCategoryIndex];
        int fileSize = cInfo.mFileInfo.size();

        if (start > end || start < 0 || end + 1 > fileSize)
            return unCachedFileList;

        List<Map<String, Object>> currList = cInfo.mFileInfo
                .subList(start, end + 1);

        mThumbCache.prepareCache(currList);

        for (int i = start; i <= end && i < fileSize; i++)
        {
            Map<String, Object> itemInfo = cInfo.mFileInfo.get(i);

            boolean isInstall = true;
            if (mCategoryIndex == CategoryType.TYPE_APK
                    && !itemInfo.containsKey("installed"))
                isInstall = false;

            String filePath = (String) itemInfo.get("filePath");

            if (!mThumbCache.containsKey(filePath)
                    || mThumbCache.getThumb(filePath) == null || !isInstall)
            {
                unCachedFileList.add(itemInfo);
            }
        }

        return unCachedFileList;
    }

    /**
     * True exactly for the three categories getThumb can load.
     */
    private boolean needThumbnail(String filePath)
    {
        boolean bNeedThumbnail = false;

        int categoryType = getCategoryType(filePath);

        if (categoryType == CategoryType.TYPE_APK
                || categoryType == CategoryType.TYPE_IMG
                || categoryType == CategoryType.TYPE_VIDEO)
        {
            bNeedThumbnail = true;
        }

        return bNeedThumbnail;
    }
    
    /**
     * mData and mHandler are replaced at once, even while an older task is still running, so that
     * task's remaining messages go to the new handler. An empty list returns without starting a
     * task and without sending a message.
     */
    public void  UpdateThumb(List<FileItem> itemList,Handler handler,int start, int end)
    {
        isFileItemList = true;
        mData = itemList;
        mHandler = handler;
        
        if (mGetItemInfoTask == null)
        {
            mFileItemList = getFileListToGetThumb(
                    start, end);
            
            if (mFileItemList.size() == 0)
                return;

            mGetItemInfoTask = new GetItemInfoTask();
            mGetItemInfoTask.execute(null, null, null);
        }
        else
        {
            mStart = start;
            mEnd = end;
            // The restart happens in onCancelled, which rebuilds the list from mStart/mEnd.
            mGetItemInfoTask.cancel(true);
        }
    }
    
    /**
     * Same flow as UpdateThumb, but works on the DataManager category at categoryIndex.
     */
    public void  UpdateThumbEx(int categoryIndex,Handler handler,int start, int end)
    {
        isFileItemList = false;
        mCategoryIndex = categoryIndex;
        mHandler = handler;
        
        if (mGetItemInfoTask == null)
        {
            mItemList = getUnCachedFileList(
                    start, end);
            
            if (mItemList.size() == 0)
                return;

            mGetItemInfoTask = new GetItemInfoTask();
            mGetItemInfoTask.execute(null, null, null);
        }
        else
        {
            mStart = start;
            mEnd = end;
            mGetItemInfoTask.cancel(true);
        }
    }

    /**
     * The execute arguments are unused; the task reads its work from the enclosing fields.
     * onCancelled and onPostExecute run on the main thread.
     */
    class GetItemInfoTask extends AsyncTask<String, Integer, Integer>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params)
        {
            // Lowers this worker thread's priority so thumbnail decoding yields to the UI thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            try
            {
                if(isFileItemList){
                    getItemInfo(mResolver, mFileItemList);
                }
                else
                {
                    getItemInfoEx(mResolver, mItemList);
                }
            }
            catch (ConcurrentModificationException e)
            {
                // If the list changes while it is being iterated, the loop stops; the list is
                // cleared and the task ends as if it had finished.
                if(isFileItemList){
                    mFileItemList.clear();
                }
                else
                {
                    mItemList.clear();
                }
                return RESULT_DONE;
            }

            return RESULT_DONE;
        }

        /**
         * Each request that arrives while a task runs cancels it again, so only the latest range
         * is processed. A task starts even when the rebuilt list is empty; it then just sends the
         * final message.
         */
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            
            if(isFileItemList){
                mFileItemList.clear();
                mFileItemList = getFileListToGetThumb(
                        mStart, mEnd);
            }
            else{
                mItemList.clear();
                mItemList = getUnCachedFileList(
                        mStart, mEnd);
            }
            
            mGetItemInfoTask = new GetItemInfoTask();
            mGetItemInfoTask.execute(null, null, null);
        }

        /**
         * Dropping the task reference lets the next request start a new task instead of
         * cancelling; the final message 15 marks the end of the batch.
         */
        @Override
        protected void onPostExecute(Integer result)
        {
            super.onPostExecute(result);

            if(isFileItemList){
                mFileItemList.clear();
            }
            else
            {
                mItemList.clear();
            }
            
            
            mGetItemInfoTask = null;
            mStart = 0;
            mEnd = 0;
            
            
            Message.obtain(mHandler, 15)
            .sendToTarget();
        }
    }
    
}
