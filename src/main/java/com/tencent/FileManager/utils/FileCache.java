/*
 * Process-wide cache of file-info maps split into eight per-type tables, each mapping a file path
 * to its info map. Table indexes are the CacheType constants 0 to 7. Every method ignores a type
 * outside that range, returning null or FAIL where it returns a value. The single instance is
 * created eagerly when the class loads.
 */
package com.tencent.FileManager.utils;

import com.tencent.FileManager.FileUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FileCache
{
  /**
   * Return codes of remove; both are negative.
   */
  public static final int FAIL = -2;
  private static final int CACHE_MAX = 8;
  public static final int SUCCESS = -1;
  private static FileCache mInstance = new FileCache();
  private ArrayList<HashMap<String, HashMap<String, Object>>> mCache;

  private FileCache()
  {
    this.mCache = new ArrayList();
    for (int i = 0; i < CACHE_MAX; i++)
      this.mCache.add(new HashMap());
  }

  public static FileCache getInstance()
  {
    return mInstance;
  }

  /**
   * Stores fileInfo under its filePath value; a map without a filePath key or with a null value is
   * ignored, and a repeated path replaces the earlier map.
   */
  public void add(int type, HashMap<String, Object> fileInfo)
  {
    if ((type >= 0) && (type <= 7))
    {
      HashMap typeCache = this.mCache.get(type);
      String path = null;
      if (fileInfo.containsKey("filePath"))
        path = (String)fileInfo.get("filePath");
      if (path != null)
        typeCache.put(path, fileInfo);
    }
  }

  public void clear(int type)
  {
    if ((type >= 0) && (type <= 7))
      this.mCache.get(type).clear();
  }

  public HashMap<String, Object> get(int type, String path)
  {
    HashMap fileInfo;
    if ((type >= 0) && (type <= 7))
    {
      HashMap typeCache = this.mCache.get(type);
      if (typeCache.containsKey(path))
        fileInfo = (HashMap)typeCache.get(path);
      else
        fileInfo = null;
    }
    else
    {
      fileInfo = null;
    }
    return fileInfo;
  }

  /**
   * Makes the entry at oldPath also reachable under newPath; both keys then share one map, and
   * oldPath is not removed. Nothing happens when oldPath is absent.
   */
  public void put(int type, String oldPath, String newPath)
  {
    if ((type >= 0) && (type <= 7))
    {
      HashMap typeCache = this.mCache.get(type);
      HashMap fileInfo = (HashMap)typeCache.get(oldPath);
      if (typeCache.containsKey(oldPath))
      {
        typeCache.put(newPath, fileInfo);
      }
    }
  }

  /**
   * Returns SUCCESS only when a non-null map was removed for this path; an unknown type, an absent
   * path or a null-valued entry gives FAIL.
   */
  public int remove(int type, String path)
  {
    int result = FAIL;
    if ((type >= 0) && (type <= 7))
    {
      HashMap typeCache = this.mCache.get(type);
      if (typeCache.containsKey(path))
      {
        HashMap removed = (HashMap)typeCache.remove(path);
        if (removed != null)
          result = SUCCESS;
      }
    }
    return result;
  }

  public static class CacheType
  {
    public static final int TYPE_APK = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_COLLECTION = 0;
    public static final int TYPE_DOC = 3;
    public static final int TYPE_IMAGE = 4;
    public static final int TYPE_IMPORT = 6;
    public static final int TYPE_SAFEBOX = 7;
    public static final int TYPE_VIDEO = 5;

    /**
     * Maps FileUtil type codes: 0 to APK, 1 to audio, 2 to image, 3 to video, 4 through 10 to
     * document, and anything else to -1, which the cache methods treat as out of range.
     */
    public static int getFileCacheType(String path)
    {
      int cacheType;
      switch (FileUtil.getFileType(path))
      {
      case 0:
        cacheType = TYPE_APK;
        break;
      case 1:
        cacheType = TYPE_AUDIO;
        break;
      case 2:
        cacheType = TYPE_IMAGE;
        break;
      case 3:
        cacheType = TYPE_VIDEO;
        break;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
        cacheType = TYPE_DOC;
        break;
      default:
        cacheType = -1;
      }
      return cacheType;
    }

    /**
     * Both branches return the input, so a category number is used directly as a cache type; for
     * example, 6 stays TYPE_IMPORT and 3 stays TYPE_DOC.
     */
    public static int getFileCacheTypeFromCategory(int category)
    {
      int cacheType;
      if (TYPE_IMPORT == category)
        cacheType = TYPE_IMPORT;
      else
        cacheType = category;
      return cacheType;
    }
  }
}
