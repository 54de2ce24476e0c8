/*
 * Stores app settings and state flags in one private SharedPreferences file, reached through a
 * singleton that is created on first use. Callers get the instance from getInstance, and init must
 * run once with a Context before any other accessor, because every getter and setter uses
 * mPreference. Each getter supplies its own default for a missing key. Each setter writes one key
 * and calls commit, so every setter call is a separate synchronous write. A few boolean flags also
 * keep an in-memory field beside the stored value, but their getters still return the value read
 * from the preferences.
 */
package com.tencent.FileManager;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSetting {
	//自定义key值
    private static final String KEY_IS_FIRST_BOOT = "_key_is_first_boot";
    
    private static final String KEY_LAST_PLAY_STORY = "_key_last_play_story";
    private static final String KEY_IS_NEW_GUIDELINES = "_key_is_new_guidelines";
    private static final String KEY_IS_MUSIC_ON = "_key_is_music_on";
    private static final String KEY_BABY_BIRTHDAY = "_key_baby_birthday";
    private static final String KEY_SHIP_NAME = "_key_ship_name";
    
    private static final String KEY_RKD_TIMESTAME = "_key_rkd_timestamp";
    private static final String KEY_Book_TIMESTAME = "_key_book_timestamp";
    private static final String KEY_Age_TIMESTAME = "_key_age_timestamp";
    private static final String KEY_Type_TIMESTAME = "_key_type_timestamp";
    private static final String KEY_RESCHANGE_TIMESTAME = "_key_imgchange_timestamp";
    
    
    private static final String KEY_PUSH_MSG = "_key_push_msg";
    private static final String KEY_LastPushTime = "_key_last_push_time";
    private static final String KEY_NewstoryCount = "_key_newstory_count";
    private static final String KEY_SHORTCUT_NOT_INSTALL_COUNT= "_key_shortcut_not_install_count";
    private static final String KEY_HasUnsendData = "_key_has_unsend_data";
    private static final String KEY_SplashFileArray = "_key_splash_file_array";
  
    private static final String KEY_GUID = "_key_guid";
    private static final String KEY_DOMAIN = "_key_domain";
    private static final String KEY_PlayMode = "_key_play_mode";
    private static final String KEY_PushSwitch = "_key_push_switch";
    
    private static final String KEY_VersionCode = "_key_version_code";
    private static final String KEY_Check_VersionCode = "_key_check_versioncode";
    private static final String KEY_UpdateType = "_key_update_type";
    private static final String KEY_UpdateUrl = "_key_update_url";
    private static final String KEY_UpdateTips = "_key_update_tips";
   
    private static final String KEY_isFirstEnterHelp = "_key_isFirstEnterHelp";
    private static final String KEY_isFirstRunLinkFriend = "_key_isFirstRunLinkFriend";
    private static final String KEY_isFirstRunSelectFriend = "_key_isFirstRunSelectFriend";
    private static final String KEY_GUIDELINES_DROP = "_key_guidelines_drop";
    private static final String CheckUpdate_date = "_key_check_update_date";
    private static final String Report_date = "_key_report_date";

    
    /**
     * Stays null until init runs. Once it is set, init keeps it, so later calls with other
     * contexts have no effect.
     */
    private SharedPreferences  mPreference;
	/**
	 * Created by the first getInstance call and shared by every caller after that.
	 */
	private static AppSetting  instance;
	
	private AppSetting()
	{
		
	}
	
	public static AppSetting getInstance()
	{
		if (instance == null)
		{
			instance = new AppSetting();
		}
		return instance;
	}
	
	public void init(Context context)
	{
		// Only the first call opens the file; later calls keep the same SharedPreferences object.
		if (mPreference == null)
		{
			mPreference = context.getSharedPreferences("com.tencent.FileManager.pre", Context.MODE_PRIVATE);
		}
	}
	
	public int getPlayModeData()
	{
		// Returns 1 when no mode has been saved yet.
		return mPreference.getInt(KEY_PlayMode, 1);
	}
	public void setPlayModeData(int mode)
	{
		// commit writes synchronously and returns a success flag, which none of these setters
		// check.
		mPreference.edit().putInt(KEY_PlayMode, mode).commit();
	}
	
	public int getShortcutNotInstallCount()
	{
		return mPreference.getInt(KEY_SHORTCUT_NOT_INSTALL_COUNT, 0);
	}
	
	public void setShortcutNotInstallCount(int count)
	{
		mPreference.edit().putInt(KEY_SHORTCUT_NOT_INSTALL_COUNT, count).commit();
	}
		
	public int getVersionCode()
	{
		return mPreference.getInt(KEY_VersionCode, 0);
	}
	
	public void setVersionCode(int code)
	{
		mPreference.edit().putInt(KEY_VersionCode, code).commit();
	}
	
	public int getCheckVersionCode()
	{
		return mPreference.getInt(KEY_Check_VersionCode, 0);
	}
	public void setCheckVersionCode(int code)
	{
		mPreference.edit().putInt(KEY_Check_VersionCode, code).commit();
	}
	
	public void setLastPushTime(long lasttime)
	{
		mPreference.edit().putLong(KEY_LastPushTime, lasttime).commit();
	}
	
	public long getLastPushTime()
	{
		return mPreference.getLong(KEY_LastPushTime, 0);
	}
	
	
	public void setLastPushMsg(String msg)
	{
		mPreference.edit().putString(KEY_PUSH_MSG, msg).commit();
	}
	
	public String getLastPushMsg()
	{
		// Returns null when no push message has been stored yet.
		return mPreference.getString(KEY_PUSH_MSG, null);
	}
	
	public boolean getIsNewGuidelines()
	{
		// A missing key reads as true, so a fresh install treats the guidelines as new until
		// setIsNewGuidelines(false) is called.
		return mPreference.getBoolean(KEY_IS_NEW_GUIDELINES, true);
	}
	
	public void setIsNewGuidelines(boolean newguidelines)
	{
		mPreference.edit().putBoolean(KEY_IS_NEW_GUIDELINES,newguidelines).commit();
	}
	
	public boolean getPushSwtich()
	{
		return mPreference.getBoolean(KEY_PushSwitch, true);
	}
	
	public void setPushSwtich(boolean open)
	{
		mPreference.edit().putBoolean(KEY_PushSwitch, open).commit();
	}
	
	public boolean getIsFirstBoot()
	{
		// Reads the same key that setIsFirstStart writes, despite the different method names.
		return mPreference.getBoolean(KEY_IS_FIRST_BOOT, true);
	}

	public void setIsFirstStart(boolean is_first)
	{
		mPreference.edit().putBoolean(KEY_IS_FIRST_BOOT, is_first).commit();
	}
	
	public String getShipName()
	{
		// Falls back to a fixed default name when none has been saved.
		return mPreference.getString(KEY_SHIP_NAME, "宝宝");
	}

	public void setShipName(String name)
	{
		mPreference.edit().putString(KEY_SHIP_NAME, name).commit();
	}
	
	public String getLastPlayStory()
	{
		// Returns an empty string until a story has been saved.
		return mPreference.getString(KEY_LAST_PLAY_STORY, "");
	}

	public void setLastPlayStory(String name)
	{
		mPreference.edit().putString(KEY_LAST_PLAY_STORY, name).commit();
	}
	
	
	public String getBabyBirthday()
	{
		return mPreference.getString(KEY_BABY_BIRTHDAY, "");
	}

	/**
	 * The RKD timestamp is reset to 0, which is also what getRDKTimestamp returns when nothing was
	 * ever stored. A new birthday therefore reads exactly like a timestamp that was never
	 * recorded.
	 */
	public void setBabyBirthday(String date)
	{
		mPreference.edit().putString(KEY_BABY_BIRTHDAY, date).commit();
		
		setRKDTimestamp(0);  //重新设置宝宝年龄，清零时间戳
	}

	public boolean getIsMusicOn()
	{
		return mPreference.getBoolean(KEY_IS_MUSIC_ON, true);
	}

	public void setIsMusicOn(boolean ismusicon)
	{
		mPreference.edit().putBoolean(KEY_IS_MUSIC_ON, ismusicon).commit();
	}
	
	
	/**
	 * All timestamp getters default to 0, so a 0 cannot be told apart from a timestamp that was
	 * never recorded.
	 */
	public long getTypeTimestamp()
	{
		return mPreference.getLong(KEY_Type_TIMESTAME, 0);
	}

	public void setTypeTimestamp(long timestamp)
	{
		mPreference.edit().putLong(KEY_Type_TIMESTAME, timestamp).commit();
	}
	
	public long getAgeTimestamp()
	{
		return mPreference.getLong(KEY_Age_TIMESTAME, 0);
	}

	public void setAgeTimestamp(long timestamp)
	{
		mPreference.edit().putLong(KEY_Age_TIMESTAME, timestamp).commit();
	}
	
	public long getBookTimestamp()
	{
		return mPreference.getLong(KEY_Book_TIMESTAME, 0);
	}

	public void setBookTimestamp(long timestamp)
	{
		mPreference.edit().putLong(KEY_Book_TIMESTAME, timestamp).commit();
	}
	
	/**
	 * getRDKTimestamp and setRKDTimestamp use the same key, KEY_RKD_TIMESTAME.
	 */
	public long getRDKTimestamp()
	{
		return mPreference.getLong(KEY_RKD_TIMESTAME, 0);
	}

	public void setRKDTimestamp(long timestamp)
	{
		mPreference.edit().putLong(KEY_RKD_TIMESTAME, timestamp).commit();
	}
	
	public long getResChangeimestamp()
	{
		return mPreference.getLong(KEY_RESCHANGE_TIMESTAME, 0);
	}

	public void setResChangeTimestamp(long timestamp)
	{
		mPreference.edit().putLong(KEY_RESCHANGE_TIMESTAME, timestamp).commit();
	}
	
	//SplashFilename数据
	public void addSpalshFileName(String filename)
	{
		// putString replaces any earlier value, so only the most recent filename is kept.
		// removeSplashName deletes the key, after which getSpalshFileName returns null again.
		mPreference.edit().putString(KEY_SplashFileArray, filename).commit();
	}
	
	public String getSpalshFileName()
	{
		return mPreference.getString(KEY_SplashFileArray, null);
	}
	
	public void removeSplashName()
	{
		mPreference.edit().remove(KEY_SplashFileArray).commit();
	}
	
	public void setGUID(String guid)
	{
		mPreference.edit().putString(KEY_GUID, guid).commit();
	}
	
	public String getGUID()
	{
		// GUID and domain both read as the string "0" until they are set.
		return mPreference.getString(KEY_GUID, "0");
	}
	
	public void setDomain(String domain)
	{
		mPreference.edit().putString(KEY_DOMAIN, domain).commit();
	}
	
	public String getDomain()
	{
		return mPreference.getString(KEY_DOMAIN, "0");
	}
	
	public void setNewStoryCount(int count)
	{
		mPreference.edit().putInt(KEY_NewstoryCount, count).commit();
	}
	
	public int getNewStoryCount()
	{
		return mPreference.getInt(KEY_NewstoryCount, 0);
	}
	
	public void setHasUnsendData(boolean un_sendData)
	{
		mPreference.edit().putBoolean(KEY_HasUnsendData, un_sendData).commit();
	}
	
	public boolean hasUnsendData()
	{
		// Returns false until a setter has stored a value.
		return mPreference.getBoolean(KEY_HasUnsendData, false);
	}
	
	public void setGuidelineDrop(boolean drop)
	{
		// The in-memory field is updated before the write, but getGuidelineDrop returns what is
		// stored rather than this field.
		dropGuidcache = drop;
		mPreference.edit().putBoolean(KEY_GUIDELINES_DROP, drop).commit();
	}
	
	/**
	 * Starts as true. getGuidelineDrop refreshes it from storage only while it is still true, so
	 * once it becomes false it stays false until setGuidelineDrop changes it.
	 */
	private boolean dropGuidcache = true;
	public boolean getGuidelineDrop()
	{
		if (dropGuidcache)
		{
			dropGuidcache = mPreference.getBoolean(KEY_GUIDELINES_DROP, true);
		}
		// The result comes from the preferences read, not from dropGuidcache.
		return mPreference.getBoolean(KEY_GUIDELINES_DROP, true);
	}
	
	public int getUpdateType()
	{
		return mPreference.getInt( KEY_UpdateType, 0);
	}
	public void setUpdateType( int updateType)
	{
		mPreference.edit().putInt(KEY_UpdateType,updateType).commit();
	}
	public void setUpdateUrl( String updateUrl)
	{
		mPreference.edit().putString(KEY_UpdateUrl,updateUrl).commit();
	}
	public String getUpdateUrl()
	{
		// Returns an empty string until an update URL has been stored.
		return (mPreference.getString(KEY_UpdateUrl,""));
	}
	public String getUpdateTips()
	{
		// Falls back to a fixed tip text when the server has sent none.
		return mPreference.getString(KEY_UpdateTips, "应用程序有更新~");
	}
	public void setUpdateTips(String tips)
	{
		mPreference.edit().putString(KEY_UpdateTips, tips).commit();
	}
	public String getCheckUpdate_data()
	{
		// Holds the yyyyMMdd day of the last update check, as written by CheckInNc; null before
		// the first check that reported an update.
		return mPreference.getString(CheckUpdate_date, null);
	}
	public void setCheckUpdate_data(String updateData)
	{
		mPreference.edit().putString(CheckUpdate_date,updateData).commit();
	}

	public String getReport_data()
	{
		// Returns null until setReport_data has run.
		return mPreference.getString(Report_date, null);
	}
	public void setReport_data(String reportData)
	{
		mPreference.edit().putString(Report_date,reportData).commit();
	}

	public boolean getIsFirstEnterHelp()
	{
		if (mIsFirstEnterHelp)
		{
			// If init has not run and the cached flag is still true, this returns false instead of
			// reading storage.
			if(mPreference ==null)
				return false;
			mIsFirstEnterHelp = mPreference.getBoolean(KEY_isFirstEnterHelp, true);
		}
		return mPreference.getBoolean(KEY_isFirstEnterHelp, true);
	}

	/**
	 * Uses the same in-memory caching pattern as the guideline-drop flag: set by the setter and
	 * refreshed by the getter only while it is true.
	 */
	private boolean mIsFirstEnterHelp = true;
	public void setIsFirstEnterHelp(boolean isFirst)
	{
		mIsFirstEnterHelp = isFirst;
		mPreference.edit().putBoolean(KEY_isFirstEnterHelp, isFirst).commit();
	}
	
	private boolean isFirstRunLinkFriend = true;
	public boolean getIsFirstRunLinkFriend()
	{
		// The field is refreshed only while it is true, but the method returns the stored value
		// either way.
		if (isFirstRunLinkFriend)
		{
			isFirstRunLinkFriend = mPreference.getBoolean(KEY_isFirstRunLinkFriend , true);
		}
		return mPreference.getBoolean(KEY_isFirstRunLinkFriend, true);
	}

	public void setIsFirstRunLinkFriend(boolean isFirstRun)
	{
		isFirstRunLinkFriend = isFirstRun;
		mPreference.edit().putBoolean(KEY_isFirstRunLinkFriend, isFirstRun).commit();
	}

	private boolean isFirstRunSelectFriend = true;
	public boolean getIsFirstRunSelectFriend()
	{
		// Works the same way as getIsFirstRunLinkFriend, using its own key and field.
		if (isFirstRunSelectFriend)
		{
			isFirstRunSelectFriend = mPreference.getBoolean(KEY_isFirstRunSelectFriend , true);
		}
		return mPreference.getBoolean(KEY_isFirstRunSelectFriend, true);
	}

	public void setIsFirstRunSelectFriend(boolean isFirstRun)
	{
		isFirstRunSelectFriend = isFirstRun;
		mPreference.edit().putBoolean(KEY_isFirstRunSelectFriend, isFirstRun).commit();
	}

}
