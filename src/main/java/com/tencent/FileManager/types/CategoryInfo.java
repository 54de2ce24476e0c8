/*
 * Groups a category's file-info maps with their combined length and a shared lock object.
 */
package com.tencent.FileManager.types;

import java.util.List;
import java.util.Map;

public class CategoryInfo {
	public List<Map<String, Object>> mFileInfo;
	public long mTotalLength;
	// 锁对象
	public Object mLock = new Object();
}
