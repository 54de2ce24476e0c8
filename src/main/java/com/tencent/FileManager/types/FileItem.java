/*
 * Mutable record for one file entry; mId and mIconId start at -1, and the two SubFileNum constants
 * are negative sentinel values.
 */
package com.tencent.FileManager.types;

public class FileItem {

	public static final int SubFileNum_Archive = -2;
	public static final int SubFileNum_File = -1;
	
	public int mId = -1;
	public String mFileName;
	public String mFilePath;
	public long mFileSize;
	public long mFileTime;
	public int mIconId = -1;
	public int mSubFileNum;
	public boolean apkInstalled;
}
