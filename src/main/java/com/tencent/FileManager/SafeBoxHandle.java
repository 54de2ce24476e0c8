/*
 * Manages per-account boxes under one hidden root directory. Each box is a subfolder named by the
 * 32-hex-digit MD5 of the user's input, and the known box names are saved as a length-prefixed
 * list in the root's .nomedia file. Files moved into a box go under a folder named by the Base64
 * form of their original absolute path, and their own names are Base64-encoded as well;
 * decryptPath reverses this to show names and restore locations. CreateSafeBox or EnterSafeBox
 * must run first, because they set mSafeBoxRootToAccount, which most later methods read. Listings
 * are built as maps, pushed into FileCache and DataManager, and sorted newest first.
 */
package com.tencent.FileManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.util.Base64;
import android.util.Log;

import com.tencent.FileManager.utils.FileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SafeBoxHandle
{
  /**
   * Result codes returned by checkSameNameInSafebox2 and checkSameNameInDir.
   */
  public static final int existFalse = 0;  // 不存在相同文件
  public static final int  existFalse_StartRootPath = 1; //路径位于当前safebox内
  public static final int  existOk_SameFileName = 2; //存在相同文件名
  public static final int  existOK_SameFolderName = 3; //存在相同文件夹名
  
  private String mSafeBoxRootDir = "/mnt/sdcard/.LYSafeBox";
  /**
   * Absolute path of the current account's box. It stays null until CheckSafeboxAlreadyExist,
   * CreateSafeBox or EnterSafeBox sets it.
   */
  private String mSafeBoxRootToAccount = null;
  /**
   * Updated by getSafeboxFileList to the directory last listed; isSafeboxRoot and getActualDir
   * read it.
   */
  private String mCurrentDir = mSafeBoxRootDir; // mCurrentDir返回当前目录;
  /**
   * Cache of box folder names, cleared and refilled from .nomedia by getSafeBoxList on every
   * existence check.
   */
  private ArrayList<String> mFolderList = new ArrayList<String>();
  private static SafeBoxHandle mInstance = null;

  /**
   * Creates the root directory on first use so that later listing and mkdirs calls have a parent.
   */
  public SafeBoxHandle()
  {
    File file = new File(mSafeBoxRootDir);

    if (!file.exists())
      file.mkdirs();
  }
  
  /**
   * The instance is built on the first call and reused, so the account and current-directory state
   * is shared by every caller.
   */
  public static SafeBoxHandle getInstance()
  {
    if (mInstance == null)
    {
      mInstance = new SafeBoxHandle();
    }
    return mInstance;
  }
  /**
   * Base64.DEFAULT breaks lines every 76 characters and ends with a newline, and its alphabet
   * contains '/'. Swapping '\n' for '@' and '/' for '#' makes the result a single valid path
   * component; for example, "ab/c\n" becomes "ab#c@". Returns null if encoding throws.
   */
  private String encryptPath(String oldPath)
  {
    try {
      // Base64编码，换行替换为"@"，"/"替换为"#"
      StringBuilder sBuilder = new StringBuilder(Base64.encodeToString(oldPath.getBytes(), 0, oldPath.getBytes().length, Base64.DEFAULT));
      int linkIndex = -1;
      while (true) {
        linkIndex = sBuilder.toString().indexOf("\n");
        if (linkIndex == -1) {
          break;
        }
        sBuilder.replace(linkIndex, linkIndex + 1, "@");
      }
      
      while (true) {
        linkIndex = sBuilder.toString().indexOf("/");
        if (linkIndex == -1) {
          break;
        }
        sBuilder.replace(linkIndex, linkIndex + 1, "#");
      }
      return sBuilder.toString();

    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Undoes encryptPath. '@' and '#' are not Base64 characters, so mapping them back is
   * unambiguous. A name that is not valid Base64 makes decode throw, and null is returned.
   */
  public String decryptPath(String encryptPath)
  {
    try {
      StringBuilder sBuilder = new StringBuilder(encryptPath);
      int linkIndex = -1;
      while (true) {
        linkIndex = sBuilder.toString().indexOf("@");
        if (linkIndex == -1) {
          break;
        }
        sBuilder.replace(linkIndex, linkIndex + 1, "\n");
      }
      while (true) {
        linkIndex = sBuilder.toString().indexOf("#");
        if (linkIndex == -1) {
          break;
        }
        sBuilder.replace(linkIndex, linkIndex + 1, "/");
      }
      return new String(
          Base64.decode(sBuilder.toString(), Base64.DEFAULT));
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Collects only regular files, recursing depth-first into directories; directories themselves
   * are never added to the list.
   */
  public void getNewFile(File file, ArrayList<String> list)
  {
    if (file.exists())
    {
      if (file.isFile())
        list.add(file.getAbsolutePath());
      else
      {
        File[] files = file.listFiles();

        for (int i = 0; i < files.length; i++)
          getNewFile(files[i], list);
      }
    }
  }

  /**
   * Reloads the name list from .nomedia on every call. inputStr must already be an MD5 folder
   * name. On a match it also points mSafeBoxRootToAccount at that box as a side effect.
   */
  public boolean CheckSafeboxAlreadyExist(String inputStr)
  {
    getSafeBoxList();

    if (mFolderList.size() > 0)
    {
      for (int i = 0, size = mFolderList.size(); i < size; i++)
      {
        if (inputStr.equals(mFolderList.get(i)))
        {
          mSafeBoxRootToAccount = mSafeBoxRootDir + "/" + inputStr;

          return true;
        }
      }

      return false;
    }
    else
      return false;
  }

  /**
   * Algorithm name passed to MessageDigest.getInstance.
   */
  private static String MD5 = "MD5";
  /** 生成字符串的md5校验值
   * @param plainText
   * @return */ 
  public static String encodeMD5String(String plainText) {
    return encodeMD5(plainText, MD5);
  }
  /**
   * BigInteger drops leading zero digits, so the loop pads the result back to two hex digits per
   * byte. For example, a digest whose first byte is 0x0a prints as 31 digits and gets one '0'
   * prepended, giving the 32 characters that the folder filters expect. Returns null if the
   * algorithm is unavailable.
   */
  private static String encodeMD5(String plainText,String alg){ 
    String ret =null;
    try {

    MessageDigest md = MessageDigest.getInstance(alg);
    md.update(plainText.getBytes());
    
    byte[] digest = md.digest();
    ret = new BigInteger(1, digest).toString(16);
    // 补齐前导0，保证每字节两位十六进制
    while (ret.length() < digest.length * 2)
      ret = "0" + ret;
    
    } catch (Exception e) {
      Log.d("lanlan", "SafeBoxHandle + encodeMD5");
    }
    return ret;
    } 

  public boolean CreateSafeBox(String inputStr)
  {
    // The account path is set before the existence check, so it points at this box even when false
    // is returned because the box already exists.
    String encodeStr = encodeMD5String(inputStr);
    mSafeBoxRootToAccount = mSafeBoxRootDir + "/"
        + encodeStr;
    if (CheckSafeboxAlreadyExist(encodeStr))
      return false;
    else
    {
      // The list is saved only after mkdirs succeeds. saveSafeBoxList rebuilds it from disk, so
      // the new folder is included.
      boolean ret = new File(mSafeBoxRootToAccount).mkdirs();
      if (ret)
        saveSafeBoxList(); // 保存safebox列表到.nomedia

      return ret;
    }
  }

  public boolean EnterSafeBox(String inputStr)
  {
    // Uses the same hashing as CreateSafeBox, so the same input always maps to the same folder.
    // Returns true only if that name is listed in .nomedia.
    String encodeStr = encodeMD5String(inputStr);
    mSafeBoxRootToAccount = mSafeBoxRootDir + "/"
        + encodeStr;
    return CheckSafeboxAlreadyExist(encodeStr);
  }

  /**
   * Adds entries in post-order: a directory's contents come before the directory itself. A caller
   * walking the list in order therefore reaches each directory only after everything inside it, as
   * deleting requires.
   */
  public void caculateSubFiles(String path, List<String> list)
  {
    File tempFile = new File(path);
    if (tempFile.exists())
    {
      if (tempFile.isFile())
        list.add(tempFile.getAbsolutePath());
      else if (tempFile.isDirectory())
      {
        File[] subFiles = tempFile.listFiles();

        for (int i = 0; i < subFiles.length; i++)
        {
          caculateSubFiles(subFiles[i].getAbsolutePath(), list);
        }
        list.add(tempFile.getAbsolutePath());
      }
    }
  }

  // 删除文件夹
  // param safeboxAccountPath 文件夹完整绝对路径

  private boolean deleteEmptySafebox(String safeboxAccountPath)
  {
    boolean ret = false;
    File file = new File(safeboxAccountPath);
    if (file.exists())
    { // 判断文件是否存在
      File[] allFilesArray = file.listFiles();
      for (File item : allFilesArray)
      {
        item.delete();
      }
      ret = file.delete();
    }
    return ret;
  }

  /**
   * The .nomedia list is rewritten only when the account folder was actually removed.
   */
  public void deleteEmptySafeBox()
  {
    if (deleteEmptySafebox(mSafeBoxRootToAccount))
      saveSafeBoxList();
  }
  
  /**
   * The format is a 4-byte big-endian count, then for each entry a 4-byte length followed by the
   * name bytes. A single 32-character name therefore gives a 40-byte file. Box folders listed
   * there but missing on disk are recreated. If .nomedia is absent, the list is rebuilt from
   * 32-character names in the root and saved.
   */
  private void getSafeBoxList()
  {
    mFolderList.clear();
    File listFile = new File(mSafeBoxRootDir + "/.nomedia");

    try
    {
      if (listFile.exists())
      {
        FileInputStream fis = new FileInputStream(listFile);

        ByteBuffer safeBuffer = ByteBuffer.allocate(4);
        // Reading into the backing array leaves the buffer position at 0, so getInt reads exactly
        // those four bytes. clear() resets the position before each later length is read.
        fis.read(safeBuffer.array());

        int size = safeBuffer.getInt();
        if (size > 0)
        {
          for (int i = 0; i < size; i++)
          {
            safeBuffer.clear();
            if (fis.read(safeBuffer.array()) == -1)
              break;

            int len = safeBuffer.getInt();
            byte[] temp = new byte[len];

            len = fis.read(temp, 0, len);
            File dirFile = new File(mSafeBoxRootDir, new String(temp));
            if (!dirFile.exists())
              dirFile.mkdirs();

            mFolderList.add(new String(temp));
          }
        }

        fis.close();
      }
      else
      {
        File rootDir = new File(mSafeBoxRootDir);
        if (rootDir.exists())
        {
          File[] array = rootDir.listFiles();
          if (array.length > 0)
          {
            for (File item : array)
            {
              if (item.getName().length() == 32) // MD5 --> 32
                mFolderList.add(item.getName());
            }
            saveSafeBoxList();
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Writes the folders found on disk by getFolderList, not mFolderList, so the file always matches
   * the real directories. The length is String.length(); the names are hex digits, so this equals
   * the byte count that getSafeBoxList reads back.
   */
  private void saveSafeBoxList()
  {
    File listFile = new File(mSafeBoxRootDir + "/.nomedia");

    if (listFile.exists())
      listFile.delete();

    try
    {
      listFile.createNewFile();
      FileOutputStream fos = new FileOutputStream(listFile);
      ByteBuffer safeBuffer = ByteBuffer.allocate(4);

      ArrayList<String> folderList = getFolderList();
      int size = folderList.size();
      safeBuffer.putInt(size); // size标记数量，String1+String2+..
      fos.write(safeBuffer.array());

      for (int i = 0; i < size; i++)
      {
        safeBuffer.clear();
        safeBuffer.putInt(folderList.get(i).length());
        fos.write(safeBuffer.array());
        fos.write(folderList.get(i).getBytes());
      }
      fos.close();
    }
    catch (IOException e)
    {
      Log.d("lanlan", "noMedia is not possible to create");
    }
  }

  /**
   * Only directories with 32-character names count as boxes, which skips .nomedia and other
   * entries. Returns null when the root directory is missing.
   */
  private ArrayList<String> getFolderList()
  {
    ArrayList<String> folderList = new ArrayList<String>();
    File SafeBoxDir = new File(mSafeBoxRootDir);

    if (!SafeBoxDir.exists())
    {
      folderList = null;
    }
    else
    {
      File[] array = SafeBoxDir.listFiles();

      if (array.length != 0)
      {
        for (File item : array)
        {
          if (item.isDirectory() && item.getName().length() == 32) // MD5 --> 32
            folderList.add(item.getName());
        }
      }
    }

    return folderList;
  }

  //Create
  public ArrayList<String> createSafeBoxAccount(List<String> paths,String pathsbox)
  {
    ArrayList<String> files = new ArrayList<String>();
    String encodeStr = encodeMD5String(pathsbox);
    String safeBoxAccountPath = mSafeBoxRootDir + "/"
        + encodeStr;

    for (int i = 0; i < paths.size(); i++)
    {
      File file = new File(paths.get(i));
      if (file.exists())
      {

        String parentPath = safeBoxAccountPath + "/"
            + encryptPath(file.getAbsolutePath());
        File fParentPathFile = new File(parentPath);
        fParentPathFile.mkdirs();

        File destFile = new File(fParentPathFile + "/" + file.getName());
        file.renameTo(destFile);
        files.add(destFile.getAbsolutePath());
      }
    }

    return files;
  }
  //moveToSafebox --Create
  public ArrayList<String> moveToSafebox(List<String> paths)
  {
    ArrayList<String> files = new ArrayList<String>();

    for (int i = 0; i < paths.size(); i++)
    {
      File file = new File(paths.get(i));
      if (file.exists())
      {

        String parentPath = mSafeBoxRootDir + "/"
            + encryptPath(file.getAbsolutePath());
        File fParentPathFile = new File(parentPath);
        fParentPathFile.mkdirs();

        File destFile = new File(fParentPathFile + "/" + file.getName());
        file.renameTo(destFile);
        files.add(destFile.getAbsolutePath());
      }
    }

    return files;
  }
  //moveToSafebox2
  public ArrayList<String> moveToSafebox2(List<String> paths)
  {
    ArrayList<String> files = new ArrayList<String>();

    for (int i = 0; i < paths.size(); i++)
    {
      File file = new File(paths.get(i));
      if (file.exists())
      {

        String parentPath = mSafeBoxRootToAccount + "/"
            + encryptPath(file.getAbsolutePath());
        File fParentPathFile = new File(parentPath);
        fParentPathFile.mkdirs();

        File destFile = new File(fParentPathFile + "/" + file.getName());
        file.renameTo(destFile);
        files.add(destFile.getAbsolutePath());
      }
    }

    return files;
  }
  
  /**
   * After moving, each file is renamed to its encoded name inside its per-path folder, and
   * DataManager is told the old path became the new one, with operation code 2. Entry i of DbList
   * corresponds to entry i of the filtered paths.
   */
  public Boolean MoveToSafeboxWithEncrypt2(List<String> paths, Object arrayObj)
  {
    // moveToSafebox2 skips a path that no longer exists, so only the existing ones pair with DbList.
    ArrayList<String> existing = new ArrayList<String>();
    for (String p : paths)
      if (new File(p).exists())
        existing.add(p);
    paths = existing;
    Boolean ret = true;
    List<String> DbList = moveToSafebox2(paths);
    for (int i = 0; i < paths.size(); i++)
    {
      String path = DbList.get(i); // 加密后的路径
      String oldPath = paths.get(i);

      File destFile = new File(path);
      if (destFile.isFile())
      {
        String fileName = path.substring(path.lastIndexOf("/") + 1);
        String encryptName = encryptPath(fileName);
        String targetPath = path.substring(0, path.lastIndexOf("/") + 1)
            + encryptName;
        File file = new File(targetPath);
        destFile.renameTo(file);

        DataManager.getInstance().update(oldPath, file.getAbsolutePath(),
            DataManager.getInstance().GetType(oldPath), 2);
      }
      else
      {
        // A folder is not renamed; the later entries are still moved, and false is returned.
        ret = false;
      }
    }
    return ret;
  }
  
  
  //MoveToSafeboxWithEncrypt --move
  public Boolean MoveToSafeboxWithEncrypt(String OldPath, String CurrentPath) 
  {
    boolean ret =  false;

    File currentFile = new File(CurrentPath);
    if(currentFile.isFile())
    {
      String FilePath = safeBoxFileTerminalTargetPath(CurrentPath);
      File targetFile = new File(FilePath);
      currentFile.renameTo(targetFile);
      DataManager.getInstance().update(OldPath, targetFile.getAbsolutePath(), DataManager.getInstance().GetType(OldPath), FileUtil.FileOperationType.CUT);
      ret = true;
    }
    else
    {
      DataManager.getInstance().update(OldPath, CurrentPath, DataManager.getInstance().GetType(CurrentPath), FileUtil.FileOperationType.CUT);
      ret = true;
    }
    return ret;
  }
  //MoveOutOfSafeboxWithDecrypt --move
  public Boolean MoveOutOfSafeboxWithDecrypt(String OldPath, String CurrentPath) 
  {
    boolean ret =  false;
    File currentFile = new File(CurrentPath);
    if(currentFile.isFile())
    {
      String FilePath = DiscardSafeBoxFileTerminalTargetPath(CurrentPath);
      File targetFile = new File(FilePath);
      currentFile.renameTo(targetFile);
      DataManager.getInstance().update(OldPath, targetFile.getAbsolutePath(), DataManager.getInstance().GetType(targetFile.getAbsolutePath()), FileUtil.FileOperationType.CUT);
      ret = true;
    }
    return ret;

  
  }
  

  // safeBoxFileTerminalTargetPath的逆操作：解密文件名
  public String DiscardSafeBoxFileTerminalTargetPath(String CurrentPath)
  {
    String terminalTargetPath = null;

    if (CurrentPath == null)
      return terminalTargetPath;

    String filename = CurrentPath.substring(CurrentPath.lastIndexOf("/") + 1);
    String decryptName = decryptPath(filename);

    terminalTargetPath = CurrentPath.substring(0,
        CurrentPath.lastIndexOf("/") + 1) + decryptName;

    return terminalTargetPath;
  }

  
  
  /**
   * Only the last component is encoded; for example, "/d/box/x/a.jpg" becomes "/d/box/x/" plus the
   * encoded "a.jpg". A path with no '/' gives lastIndexOf -1 plus 1, which is 0, so the whole
   * string is encoded.
   */
  public String safeBoxFileTerminalTargetPath(String CurrentPath)
  {
    String terminalTargetPath = null;

    if (CurrentPath == null)
      return terminalTargetPath;

    String filename = CurrentPath.substring(CurrentPath.lastIndexOf("/") + 1);
    String encryptName = encryptPath(filename);

    terminalTargetPath = CurrentPath.substring(0,
        CurrentPath.lastIndexOf("/") + 1) + encryptName;

    return terminalTargetPath;
  }

  /**
   * Root-level check: a path already under the root counts as present. Otherwise it tests for a
   * per-path folder named by the encoded full path directly under the root.
   */
  public boolean checkSameNameInSafebox(String filePath)
  {
    if (filePath.startsWith(mSafeBoxRootDir)) // 在safebox内
      return true;

    String otherFilePath = encryptPath(filePath);

    File testsameNameFile = new File(mSafeBoxRootDir + "/" + otherFilePath);
    return testsameNameFile.exists();
  }

  /**
   * Account-level version of the check. If the encoded per-path folder exists, the result says
   * whether the source is a file or a folder, so the caller can choose how to handle the name
   * clash.
   */
  public int checkSameNameInSafebox2(String filePath)
  {
    if (filePath.startsWith(mSafeBoxRootToAccount)) // 在safebox内
      return existFalse_StartRootPath;

    String otherFilePath = encryptPath(filePath);
    File testsameNameFile = new File(mSafeBoxRootToAccount + "/"
        + otherFilePath);

    if (testsameNameFile.exists())
    {
      if (new File(filePath).isFile())
        return existOk_SameFileName;
      else
        return existOK_SameFolderName;
    }
    else
      return existFalse;
  }

  // 拷贝的检测
  // safebox 检测重名
  public int checkSameNameInDir(String dirPath, String filePath)
  {
    int ret = existFalse;
    if (!new File(filePath).exists())
      return ret;

    String name = filePath.substring(filePath.lastIndexOf("/") + 1,
        filePath.length());
    if (!new File(filePath).isDirectory())
      name = decryptPath(name);

    File preTargetExistsFile = new File(dirPath + "/" + name);
    if (preTargetExistsFile.exists()) // 预设目录存在
    {
      if (preTargetExistsFile.isFile())
        ret = existOk_SameFileName; // 存在相同文件名
      else
        ret = existOK_SameFolderName; // 存在相同文件夹名
    }
    return ret;
  }

  /**
   * Decodes twice. The first pass reads only the bounds. The sample size is the smaller of the two
   * ratios, and 1 when the image is smaller than the target. For example, a 4000x3000 image at
   * 200x200 gives ratios 20 and 15 and a sample size of 15, so about 266x200 is decoded;
   * extractThumbnail then center-crops it to 200x200 and recycles the intermediate bitmap. width
   * and height must be nonzero.
   */
  public Bitmap getImageThumbnail(String imagePath, int width, int height)
  {
    Bitmap bitmap = null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;

    BitmapFactory.decodeFile(imagePath, options);
    options.inJustDecodeBounds = false;

    int viewHeight = options.outHeight;
    int viewWidth = options.outWidth;

    int wRatio = viewWidth / width;
    int hRatio = viewHeight / height;

    int ratio = hRatio < wRatio ? hRatio : wRatio;

    options.inSampleSize = ratio <= 0 ? 1 : ratio;

    bitmap = BitmapFactory.decodeFile(imagePath, options);
    bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
        ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

    return bitmap;
  }

  /**
   * kind is passed straight to createVideoThumbnail. Cropping is skipped when no frame could be
   * extracted, and null is returned in that case.
   */
  public Bitmap getVideoThumbnail(String videoPath, int width, int height,
      int kind)
  {
    Bitmap bitmap = null;
    bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);

    if (null != bitmap)
      bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
          ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

    return bitmap;
  }

  /**
   * A null dirPath means the account root. A direct child of the account, which is a per-path
   * folder, is also redirected to the account root. At that level the listing is flattened: it
   * shows the contents of every per-path folder, not the folders themselves. A missing directory
   * only updates mCurrentDir and adds nothing.
   */
  public void getSafeboxFileList(List<Map<String, Object>> paths, String dirPath)
  {
    if (dirPath == null)
      dirPath = mSafeBoxRootToAccount;

    if (dirPath == null)
      return;

    if (isSafeBoxFolder(dirPath))
      dirPath = mSafeBoxRootToAccount;
    
    File tempFile = new File(dirPath);
    if (!tempFile.exists())
    {
      mCurrentDir = dirPath;
      return;
    }

    if (dirPath.equals(mSafeBoxRootToAccount))
    {
      File[] array = tempFile.listFiles();
      for (File item : array)
      {
        if (item.isDirectory())
        {
          File[] subFiles = item.listFiles();
          // Per-path folders left empty are deleted while listing. The loop below then iterates
          // over zero entries.
          if (subFiles.length == 0) // 清空空目录
            FileUtil.deleteFile(item.getAbsolutePath());

          for (File file : subFiles)
          {
            String encodeName = file.getName();
            // Files show decoded names; folders keep their raw names. Folders get subFileNum and
            // files get fileSize, so consumers can tell them apart by which key is present.
            if (!file.isDirectory())
              encodeName = decryptPath(encodeName);

            long lastModifiedTime = file.lastModified();
            int fileNum = -1;
            if (file.isDirectory())
              fileNum = file.listFiles().length;

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("fileName", encodeName);
            map.put("filePath", file.getAbsolutePath());
            map.put("lastModifiedTime", lastModifiedTime);
            if (fileNum != -1)
              map.put("subFileNum", fileNum);
            else
            {
              map.put("fileSize", FileUtil.getFileSize(file.getAbsolutePath()));
            }

            paths.add(map);
            FileCache.getInstance().add(FileCache.CacheType.TYPE_SAFEBOX, map);
          }
        }
      }
    }
    else
    {
      // Any directory other than the account root is listed directly, one level, skipping
      // unreadable entries.
      Log.d("lanlan_imposible to comein here", "SafeBoxHandle__getSafeboxFileList__else!");
      for (File item : tempFile.listFiles())
      {
        if (item.canRead())
        {
          String encodeName = item.getName();
          if (!item.isDirectory())
            encodeName = decryptPath(encodeName);

          long lastModifiedTime = item.lastModified();
          int fileNum = -1;
          if (item.isDirectory())
            fileNum = item.listFiles().length;

          HashMap<String, Object> map = new HashMap<String, Object>();
          map.put("fileName", encodeName);
          map.put("filePath", item.getAbsolutePath());
          map.put("lastModifiedTime", lastModifiedTime);
          if (fileNum != -1)
            map.put("subFileNum", fileNum);
          else
          {
            map.put("fileSize", FileUtil.getFileSize(item.getAbsolutePath()));
          }

          paths.add(map);
          FileCache.getInstance().add(FileCache.CacheType.TYPE_SAFEBOX, map);
        }
      }
    }
    
    // Sorted newest first before mCurrentDir is updated, so the current directory always matches
    // the list just filled.
    Collections.sort(paths, new SafeboxFileListByModifiedTimeComparator());
    mCurrentDir = dirPath;
  }

  /**
   * For MOVE_TO_SAFEBOX, a map is built under the plain path; if that path no longer exists, the
   * encoded-name path is used instead, because the file may already have been renamed. The same
   * map is added to FileCache and to DataManager's safebox list. For MOVE_OUT_OF_SAFEBOX, the
   * cached map is looked up by path and removed from both. The list is re-sorted in every case.
   */
  private void updateSafeBoxMap(String currentPath, int flag)
  {
    if (flag == FileUtil.FileOperationType.MOVE_TO_SAFEBOX)
    {
      String fileName = currentPath.substring(currentPath.lastIndexOf("/") + 1);
      String physicalPath = safeBoxFileTerminalTargetPath(currentPath);
      String logicalPath  = currentPath.substring(0, currentPath.lastIndexOf("/") + 1)
          + fileName;

      HashMap<String, Object> map = new HashMap<String, Object>();

      long fileSize = 0;
      int fileNum = -1;
      long lastModifiedTime;

      File file = null;
      File tempFile = new File(logicalPath);
      
      if(tempFile.exists())
      {
        file = tempFile;
      }
      else
      {
        logicalPath = physicalPath;
        file = new File(physicalPath);
      }

      map.put("fileName", fileName);
      map.put("filePath", logicalPath);
      lastModifiedTime = file.lastModified();
      map.put("lastModifiedTime", lastModifiedTime);

      if (file.exists() && file.isDirectory())
      {
        fileNum = file.list().length;
        map.put("subFileNum", fileNum);
      }
      else
      {
        fileSize = file.length();
        map.put("fileSize", fileSize);
      }

      FileCache.getInstance().add(FileCache.CacheType.TYPE_SAFEBOX, map);
      DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_SAFEBOX].mFileInfo
          .add(map);
    }
    else if (flag == FileUtil.FileOperationType.MOVE_OUT_OF_SAFEBOX)
    {
      HashMap<String, Object> map = FileCache.getInstance().get(
          FileCache.CacheType.TYPE_SAFEBOX, currentPath);
      if (map != null)
      {
        DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_SAFEBOX].mFileInfo
            .remove(map);
        FileCache.getInstance().remove(FileCache.CacheType.TYPE_SAFEBOX, currentPath);
      }
    }
    Collections.sort(DataManager.getInstance().mArrayCategory[DataManager.CategoryType.TYPE_SAFEBOX].mFileInfo, 
        new SafeboxFileListByModifiedTimeComparator());
  }

  /**
   * The listing is updated first, then DataManager is notified, so observers see the new entries.
   */
  public void updateSafeBox(String currentPath, int flag)
  {
    updateSafeBoxMap(currentPath, flag);
    DataManager.getInstance().DataManagerChang();
  }

  // getSafeBoxRootPath
  public String getSafeBoxRootPath(String currentPath, String filePath)
  {
    String targetPath = null;
    String afterPart = currentPath.substring(mSafeBoxRootDir.length() + 1);
    if (!afterPart.equals(filePath))
    {
      String parentPart = afterPart.substring(afterPart.indexOf("/") + 1);
      if (!parentPart.equals(filePath))
      {
        String subParentPart = parentPart.substring(0, parentPart.indexOf("/"));
        targetPath = currentPath.substring(0,
            currentPath.indexOf(subParentPart) + subParentPart.length());
      }
    }

    return targetPath;
  }

  // 恢复
  public String getSrcPath(String safeboxFilePath)
  {
    if (new File(safeboxFilePath).exists())
    {
      String otherPart = safeboxFilePath.substring(56,
          safeboxFilePath.length());
      String frontPart = otherPart.substring(0, otherPart.indexOf("/"));
      frontPart = decryptPath(frontPart);

      if (frontPart != null && frontPart.lastIndexOf("/") != -1)
      {
        return frontPart.substring(0, frontPart.lastIndexOf("/")) + "/"
            + otherPart.substring(otherPart.indexOf("/") + 1);
      }
    }
    return null;
  }

  // getSafePath
  public String getSafePath()
  {
    return mSafeBoxRootToAccount;
  }

  /**
   * True only for direct children of the account directory, that is, the per-path folders; deeper
   * entries return false.
   */
  public boolean isSafeBoxFolder(String filePath)
  {
    int lastIndex = filePath.lastIndexOf("/");
    if (lastIndex == -1)
      return false;

    if (filePath.substring(0, lastIndex).equals(mSafeBoxRootToAccount))
      return true;

    return false;
  }

  // 恢复删除
  public void recoverOneFile(Context context, File file)
  {
    String path = decryptPath(file.getName());
    String fileName = path.substring(path.lastIndexOf("/") + 1, path.length());
    String parentPath = file.getAbsolutePath().substring(0,
        file.getAbsolutePath().lastIndexOf("/"));

    File pathFile = new File(parentPath + "/" + fileName);

    if (pathFile.exists()) // 如果存在删除，再进行恢复
      pathFile.delete();

    file.renameTo(pathFile);
  }

  /**
   * Children are restored before the directory itself is renamed. Their File objects hold paths
   * under the old directory name, which would stop existing once the parent is renamed.
   */
  public void recoverFile(Context context, File file)
  {
    if (file.exists())
    {
      if (file.isDirectory())
      {
        File[] array = file.listFiles();
        for (File item : array)
        {
          if (item.isDirectory())
            recoverFile(context, item);
          else
            // 文件
            recoverOneFile(context, item);
        }
      }
      recoverOneFile(context, file);
    }
  }

  // 从Safebox取出
  public void removeFromSafebox(Context context, File sourceFile,
      File targetFile)
  {
    if (sourceFile == null || targetFile == null)
      return;

    if (sourceFile.exists())
    {
      if (targetFile.exists())
        return;

      sourceFile.renameTo(targetFile);

      // 如果safebox中的目录已空则删除该目录
      String fatherPath = sourceFile.getAbsolutePath().substring(0,
          sourceFile.getAbsolutePath().lastIndexOf("/")); // safebox accccount
                                                          // /xx
      if (fatherPath.substring(0, fatherPath.lastIndexOf("/")).equals(
          mSafeBoxRootToAccount))
      {
        File fileSafebox = new File(fatherPath);
        File[] array = fileSafebox.listFiles();
        if (array.length == 0)
          fileSafebox.delete();
      }

    }
  }

  /**
   * Returns true when no account is set, when its folder is missing, or when the folder has no
   * entries.
   */
  public boolean isEmpty()
  {
    if (mSafeBoxRootToAccount != null)
    {
      File accountDir = new File(mSafeBoxRootToAccount);
      if (!accountDir.exists())
        return true;
      if (accountDir.isDirectory() && accountDir.listFiles().length > 0)
        return false;
    }
    return true;
  }

  /**
   * Compares against the overall root, not the account folder, so it is true only after the root
   * itself was listed.
   */
  public boolean isSafeboxRoot()
  {
    return mSafeBoxRootDir.equals(mCurrentDir);
  }

  public String getActualDir()
  {
    return mCurrentDir;
  }

  // 获取Safebox文件元文件夹
  public String getOriginalDir(String safeboxPath)
  {
    File file = new File(safeboxPath);
    if (file.exists())
      return decryptPath(file.getName());

    return null;
  }
  
  /**
   * Orders maps newest first by lastModifiedTime. If either map lacks the key, the pair compares
   * equal. The values must be Long, as the long values autoboxed by the map builders are.
   */
  class SafeboxFileListByModifiedTimeComparator  implements  Comparator<Map<String, Object>>
  {

    @Override
    public int compare(Map<String, Object> first, Map<String, Object> second)
    {
      int result = 0;
      long firstTime = 0;
      long secondTime = 0; 
      
      if(first.containsKey("lastModifiedTime") && second.containsKey("lastModifiedTime"))
      {
          firstTime = (Long) first.get("lastModifiedTime");
          secondTime = (Long) second.get("lastModifiedTime");
        
        if(firstTime > secondTime)
          result = -1;
        else if(firstTime < secondTime)
          result = 1;
      }
      
      return result;
    }
    
  }
}
