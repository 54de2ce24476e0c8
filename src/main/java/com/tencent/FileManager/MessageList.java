/*
 * Static mailboxes shared across the app: two intent queues, a one-shot file-open path and two
 * navigation flags. Each queue getter copies its queue into a new list and empties the original,
 * so a queued intent is returned once. GetOpenMessage likewise returns a path once and null
 * afterwards until AddOpenMessage is called again.
 */
package com.tencent.FileManager;

import android.content.Intent;

import java.util.ArrayList;

public class MessageList {

	private static ArrayList<Intent> intentList = new ArrayList<Intent>();
	private static ArrayList<Intent> copyList = new ArrayList<Intent>();
	public static String ACTION_NAME = "fileAction";
	public static String ACTION_REFRESH = "refresh";
	public static String PARAM_FILE_PATH = "filePath";
	public static String ACTION_FILE_DELETE = "fileDelete";
	public static String ACTION_FILE_COPY = "fileCopy";
	public static String ACTION_FILE_CUT = "fileCut";
	public static String ACTION_REMOVE_SAFEBOX = "removeSafebox";
	
	public static boolean mGoBluetooth = false;
	public static boolean mGoFileDown = false;
	
	private static String openfilePath;
	private static boolean mOpenfile = false;
		
	public static boolean GetIsGoBluetooth(){
		return mGoBluetooth;
	}
	
	public static boolean GetIsGoFileDown(){
		return mGoFileDown;
	}
	
	public static ArrayList<Intent> GetCopyMessage(){
		ArrayList<Intent> tempList = new ArrayList<Intent>();
		tempList.addAll(copyList);
		// Emptied after copying, so the next call returns an empty list unless more intents were
		// added.
		copyList.removeAll(copyList);
		return tempList;
	}
	
	public static void AddCopyMessage(Intent intent){
		copyList.add(intent);
	}
	
	public static ArrayList<Intent> GetMessage(){
		ArrayList<Intent> tempList = new ArrayList<Intent>();
		tempList.addAll(intentList);
		intentList.removeAll(intentList);
		return tempList;
	}
	
	public static void AddMessage(Intent intent){
		intentList.add(intent);
	}

	
	/**
	 * Clearing the flag makes the path a one-time delivery.
	 */
	public static String GetOpenMessage(){
		if(mOpenfile){
			mOpenfile = false;
			return openfilePath;
		}else{
			return null;
		}
	}
	
	public static void AddOpenMessage(String filePath){
		mOpenfile = true;
		openfilePath = filePath;
	}

}
