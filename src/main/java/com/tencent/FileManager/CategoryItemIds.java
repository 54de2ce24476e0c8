/*
 * Static lookup tables for the category tiles. They hold parallel arrays of icon and label
 * resources, placeholder count and size labels, and two sets of integer codes that number the nine
 * categories in different orders.
 */
package com.tencent.FileManager;

import com.tencent.LyFileManager.R;

public class CategoryItemIds {
	//我的收藏 , 安装包, 音频       文档    图片      视频    usb导入  保险箱  蓝牙共享
	public static final int[] mainPageIconRes = {R.drawable.category_favorite,         R.drawable.category_zip,     R.drawable.category_music, R.drawable.category_doc, R.drawable.category_image,
													R.drawable.category_video,R.drawable.category_usb, R.drawable.category_safebox, R.drawable.category_bluetooth};
	
	public static int[] mTexts  = { R.string.collection,          R.string.install,               R.string.music,              R.string.document,   R.string.picture, 
										                R.string.video,        R.string.usb_import,  R.string.safebox,    R.string.bluebooth };
	
	/**
	 * There are seven count placeholders here and six size placeholders below, fewer than the nine
	 * tiles. Both arrays are public and non-final, so any code can overwrite their entries.
	 */
	public static String[] mNumTexts = {"(0)", "(0)", "(0)", "(0)", "(0)", "(0)","(0)"};
	public static String[] mSizeTexts = { "0B", "0B", "0B", "0B", "0B","0B"};
	
	/**
	 * The same integer means a different category here than in CategoryItemShowTypeNew. For
	 * example, 0 is USB import here but collection there, so a code from one class must not be
	 * looked up in the other.
	 */
	public class CategoryItemShowTypeOld
	{
		public static final int Show_TYPE_USB_IMPORT = 0;
		public static final int Show_TYPE_APK = 1;
		public static final int Show_TYPE_AUDIO = 2;
		public static final int Show_TYPE_IMG = 3;
		public static final int Show_TYPE_VIDEO = 4;
		public static final int Show_TYPE_DOC = 5;
		public static final int Show_TYPE_COLLECTION = 6;
		public static final int Show_TYPE_SAFEBOX = 7;
		public static final int Show_TYPE_BLUETOOTH = 8;
	};
	
	/**
	 * Codes 0 to 5 match the first six positions of mainPageIconRes and mTexts.
	 */
	public class CategoryItemShowTypeNew
	{
		public static final int Show_TYPE_COLLECTION = 0;        // 0
		public static final int Show_TYPE_APK = 1;               // 1
		public static final int Show_TYPE_AUDIO = 2;             // 2
		public static final int Show_TYPE_DOC = 3;               // 3
		public static final int Show_TYPE_IMG = 4;               // 4
		public static final int Show_TYPE_VIDEO = 5;             //  5
		public static final int Show_TYPE_SAFEBOX = 6;           //  6
		public static final int Show_TYPE_BLUETOOTH = 7;         //  7
		public static final int Show_TYPE_USB_IMPORT = 8;        //  8

	};

}
