/*
 * Counts clicks on twenty named app functions, keeps the counts in a private binary file, and
 * turns them into a JSON statistics request. getInstance lazily builds one shared instance, which
 * builds the name list, sizes a zero count list to match, then loads the file, creating it with
 * zeros and clearing bNeedReport when it is absent. addRecord adds to a count by index,
 * saveTodayData writes the counts out and reads them back, getJSONObject pairs names and counts by
 * position, and deleteClickCountFile zeroes the counts and removes the file.
 */
package com.tencent.FileManager;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.LyFileManager.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FuncClickCountData extends DataBase {

	private static FuncClickCountData mInstance = null;
	private static final String ClickCount_File = "clickCountfile.rs";
	private static String clickCountPath = null;
	
	/**
	 * Set to false by loadTodayAct when the count file had to be created; nothing in this class
	 * sets it back to true.
	 */
	public static boolean bNeedReport = true;
	////上传数据时，用于标志是否应该上报
	////当用户刚添加本功能，当前存储的数据是一个开始的空数据，此时不应该上传
	
	public String api_version = "1.2";
	public String request_name = "accumulation_behavior_statistic";
	public String app_name = "FileManager_Android";
	public String app_version = "";
	private ArrayList<Integer> countList = null;
	private ArrayList<String> mFuncClickCountList = null;
	private Date startDay = null; 
	/**
	 * Filled by checkReport from the "lasttime" and "firsttime" entries of the "statistics"
	 * preferences; zero means the value has not been read yet.
	 */
	private long lastReportTime = 0;
    private long firstLaunchTime = 0;
    
	public static FuncClickCountData getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new FuncClickCountData();
		}
		return mInstance;
	}
	
	/**
	 * Builds an instance around a caller-supplied name list; unlike the no-argument constructor it
	 * builds no count list and loads no stored data.
	 */
	public FuncClickCountData(ArrayList<String> funcNames){
		Context context = FileManager.ct;
		try {
			app_version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			app_name = context.getResources().getString(R.string.app_version_name);
		} catch (Exception e) {
			e.printStackTrace();
		}
		mFuncClickCountList = funcNames;
	}

	public FuncClickCountData() {
		Context context = FileManager.ct;
		try {
			app_version = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
			app_name = context.getResources().getString(R.string.app_version_name);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// openFileInput and openFileOutput use the bare file name in this same files directory, so
		// both access paths reach one file.
		clickCountPath = context.getFilesDir().getAbsolutePath()+"/"+ClickCount_File;
		
		//1.添加标志
		initFuncClickCountList();
		// Order matters: the count list is sized from the name list, and loading writes into the
		// count list, so both must exist before loadTodayData runs.
		initcountList();
		
		loadTodayData( context);
	}
	
	public JSONObject getJSONObject() {
		JSONObject obj = null;
		try {
			obj = new JSONObject();
			obj.put("request_name", request_name);
			obj.put("app_name", app_name);
			obj.put("app_version", app_version);
			obj.put("api_version", api_version);
		
			JSONObject req_info = new JSONObject(); 
			if ((mFuncClickCountList != null) && (countList != null)){
				// Names and counts are paired by index, so index 1 with a count of 3 becomes
				// "LyFileManager_enterSDCard": 3; if either list is null, request_info is sent
				// empty.
				for (int i = 0; i < mFuncClickCountList.size(); i++){			
					req_info.put("LyFileManager_" + mFuncClickCountList.get(i), countList.get(i));
				}
			}	
			
			obj.put("request_info", req_info);
			
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return obj;
	}

	/**
	 * The index must be a position in the name list (0 to 19). countList is null after
	 * saveTodayAct until saveTodayData reloads it.
	 */
	public void addRecord(Context context, int kind, int parameter1,
			int index, int count, boolean flash) {
		// startDay is null on first use and after saveTodayData, so the first click after a save
		// stamps the current time.
		if (startDay == null) {
			startDay = Calendar.getInstance().getTime();
		}	
		
		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		long ts = now.getTime(); // 当前系统时间
		int thisDay = cal.get(Calendar.DAY_OF_MONTH);

		cal.setTime(startDay);
		int thatDay = cal.get(Calendar.DAY_OF_MONTH);
		// Only the day of month is compared, so a startDay on the 5th and a click on the 5th of a
		// later month leave startDay unchanged; moving startDay does not reset the counts.
		if (thisDay != thatDay) {
			startDay = Calendar.getInstance().getTime();
		}
		
		// Index 1 with a count of 2 raises the enterSDCard total by 2; an index outside the list
		// throws.
		countList.set(index, countList.get(index) + count);
		checkReport(context, ts);
	}
	
	private void initFuncClickCountList() {

		if (mFuncClickCountList == null) {
			mFuncClickCountList = new ArrayList<String>();
			// category
			mFuncClickCountList.add(0, "enterCategory");// 一级目录
			mFuncClickCountList.add(1, "enterSDCard");
			mFuncClickCountList.add(2,"enterWirelessTransmission");
			mFuncClickCountList.add(3, "enterFtp");
			mFuncClickCountList.add(4, "enterCollection");
			mFuncClickCountList.add(5, "enterApk");
			mFuncClickCountList.add(6, "enterAudio");
			mFuncClickCountList.add(7, "enterDoc");
			mFuncClickCountList.add(8, "enterImage");
			mFuncClickCountList.add(9, "entervideo");
			mFuncClickCountList.add(10, "enterRecentFile");

			mFuncClickCountList.add(11, "enterSafebox");
			mFuncClickCountList.add(12, "enterBlueTooth");
			mFuncClickCountList.add(13, "enterShare");

			mFuncClickCountList.add(14, "ImportDoc");
			mFuncClickCountList.add(15, "ImportApk");
			mFuncClickCountList.add(16, "ImportAudio");
			mFuncClickCountList.add(17, "ImportImage");
			mFuncClickCountList.add(18, "ImportVideo");
			mFuncClickCountList.add(19, "ImportFile");
		}
	}
	
	private void initcountList() {
		if(countList == null){
		countList = new ArrayList<Integer>();
		// One zero per name, so twenty names give twenty zeros; an existing list is kept as it is.
		for (int i = 0; i < mFuncClickCountList.size(); i++) {
			countList.add(i, 0);
		    }
		}
	}
	
	public void deleteClickCountFile(){
		// Counts are zeroed in place rather than dropped, so addRecord can keep counting; after
		// the file is removed, loadTodayAct recreates it on its next run.
		if (countList != null){
			for (int i = 0; i < mFuncClickCountList.size(); i++) {
				countList.set(i, 0);
		    }
		}
		   
		File file = new File(clickCountPath);
		try {
			file.delete();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void checkReport(Context context, long lToday) {
		try {
			// 1.获得数据存储的路径
			SharedPreferences sp = context.getSharedPreferences("statistics",
					Context.MODE_PRIVATE);
			// 2.记录第一次启动时间
			if (firstLaunchTime == 0) {// 当第一次安装程序的时候
				// Each key is written only when absent, and on that call the field stays zero, so
				// the stored value is read into it on a later call.
				if (!sp.contains("firsttime")) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putLong("firsttime", lToday);
					editor.commit();
				} else {
					firstLaunchTime = sp.getLong("firsttime", lToday);
				}
			}
			// 3.记录上次启动时间
			if (lastReportTime == 0) {// 程序运行的时候
				if (!sp.contains("lasttime")) {
					SharedPreferences.Editor editor = sp.edit();
					editor.putLong("lasttime", lToday);
					editor.commit();
				} else {
					lastReportTime = sp.getLong("lasttime", lToday);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadTodayAct(Context context) {
		int num;
		DataInputStream strm = null;
		try {
			boolean bFind = false;
			String[] list = context.fileList();
			// 是否已创建的clickCountfile.rs文件，根据情况置bNeedReport标识位
			for (int i = 0; i < list.length; i++) {
				// File names are matched ignoring case.
				if (list[i].equalsIgnoreCase(ClickCount_File)) {
					bFind = true;
					break;
				}
			}
			list = null;

			if (!bFind) {
				bNeedReport = false;
				// Writing a zero-filled file first means the read below finds a file with a full
				// header.
				createClickCountFile(context);
			}

			strm = new DataInputStream(
					context.openFileInput(ClickCount_File));
			if (strm == null)
				return;
			// 日期信息，int占4个字节，读写顺序一致即可按int读写，不需要限制是否bigEndian
			int y, m, d;
			// Layout: year, zero-based Calendar month, day, item count, then one int per item;
			// twenty items make 24 ints, 96 bytes.
			y = strm.readInt();
			m = strm.readInt();
			d = strm.readInt();
			Calendar cal = Calendar.getInstance();
			cal.set(y, m, d);
			startDay = cal.getTime();
			// 数据项个数
			num = strm.readInt();
			// The stored item count drives the loop; a count larger than the list makes set throw,
			// which lands in the catch below.
			for (int i = 0; i < num; i++) {
				int nCount = strm.readInt();
				countList.set(i, nCount);
			}

		} catch (Exception e) {
			e.printStackTrace();
			// On any read failure the start day becomes now; initcountList only builds a list when
			// countList is null, so counts read before the failure stay.
			startDay = Calendar.getInstance().getTime();
			initcountList();
		}
		
		if (strm != null)
		{
			try {
				strm.close();
			} catch (Exception e) {
				e.printStackTrace();	
			}
		

		}

	}

	private void createClickCountFile(Context context) {
		DataOutputStream strm = null;
		File file = new File(clickCountPath);
		try {
			file.createNewFile();
			strm = new DataOutputStream(
					context.openFileOutput(ClickCount_File, Context.MODE_PRIVATE));
			Calendar cal = Calendar.getInstance();
			// The header date is the creation day when nothing was recorded yet; countList must
			// already exist, since its size decides how many zeros follow.
			if (startDay == null) {
				startDay = Calendar.getInstance().getTime();
			}
			cal.setTime(startDay);
			// 日期信息，int占4个字节，读写顺序一致即可按int读写，不需要限制是否bigEndian
			int y, m, d;
			y = cal.get(Calendar.YEAR);
			m = cal.get(Calendar.MONTH);
			d = cal.get(Calendar.DATE);
			strm.writeInt(y);
			strm.writeInt(m);
			strm.writeInt(d);

			// 数据项个数
			strm.writeInt(countList.size());

			for (int i = 0; i < countList.size(); i++) {
				strm.writeInt(0);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (strm != null) {
			try {
				strm.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public void saveTodayData(Context context)
	{
		saveTodayAct(context);
		// the counts are read back from the file, so that later clicks are counted on
		initcountList();
		loadTodayData(context);
		// If saveTodayAct had nothing to save, no file was written and the counts come straight
		// from the existing file.
		startDay = null;
	}

	private void loadTodayData(Context context) {
		loadTodayAct(context);
	}

	private void saveTodayAct(Context context) {
		// A null startDay means nothing was recorded since the last save; countList is still
		// cleared so saveTodayData rebuilds it from the file.
		if (startDay == null || countList == null) {
			// 初始状态
			countList = null;
			return;
		}

		File file = new File(clickCountPath);
		DataOutputStream strm = null;
		try {

			file.delete();
			file.createNewFile();
			strm = new DataOutputStream(
					context.openFileOutput(ClickCount_File, Context.MODE_PRIVATE));
			Calendar cal = Calendar.getInstance();
			// The file is rewritten whole in the layout loadTodayAct reads, with the current
			// counts in place of zeros.
			cal.setTime(startDay);

			// 日期信息，int占4个字节，读写顺序一致即可按int读写，不需要限制是否bigEndian
			int y, m, d;
			y = cal.get(Calendar.YEAR);
			m = cal.get(Calendar.MONTH);
			d = cal.get(Calendar.DATE);
			strm.writeInt(y);
			strm.writeInt(m);
			strm.writeInt(d);

			// 数据项个数
			int num = countList.size();
			strm.writeInt(num);

			for (int i = 0; i < num; i++) {
				int count = countList.get(i);
				strm.writeInt(count);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (strm != null) {
			try {
				strm.close();

			} catch (Exception e) {
				e.printStackTrace();

			}

		}

		// startDay保存日期，countList保存数目，只要便写入文件，就可以置空
		countList = null;
	}

}
