/*
 * Keeps per-day counts of action ids for one app id and version, stores them in the private file
 * "stat.dat", and sends a finished day's totals to a service through an intent. addRecord loads
 * the stored day on demand and compares it with today. When the day has changed, reportAct sends
 * the old day and empties the lists before counting starts again. recordAct writes the lists to
 * the file and clears memory, so the next addRecord reads them back.
 */
package com.tencent.statistics;

import android.content.Context;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SharedMemUtil {
	private static SharedMemUtil mInstance = null;

	public static final String COM_TENCENT_STATISTICS_ACTION = "com.tencent.stat.act";
	
	/**
	 * Parallel lists: index i in each list describes the same action. accumList holds 1 or 0 from
	 * the accum flag given when the id was first added.
	 */
	private ArrayList<Integer> actList = null;
	private ArrayList<Integer> countList = null;
	private ArrayList<Integer> accumList = null;
	/**
	 * Day the lists belong to; null means no day is held in memory.
	 */
	private Date startDay = null;

	private int appId;
	private int appVer;

	private SharedMemUtil() {}

	public static SharedMemUtil getInstance() {
		if (mInstance == null) {
			mInstance = new SharedMemUtil();
		}
		return mInstance;
	}

	private void loadTodayData(Context context) {
		if (context == null) return;

		// Any counts already in memory are written out first, which also clears them, so the read
		// below brings back the same data instead of dropping it.
		if (startDay != null && actList != null && countList != null && accumList != null) {
			saveTodayData(context);
		}

		DataInputStream in = null;
		FileInputStream fin = null;

		try {
			fin = context.openFileInput("stat.dat");
			if (fin == null) return;

			in = new DataInputStream(fin);
			if (in == null) return;

			// File layout, matching saveTodayData: year, zero-based Calendar month and day, then
			// an entry count n, then n triples of id, count and accum flag.
			int year = in.readInt();
			int month = in.readInt();
			int day = in.readInt();

			Calendar cal = Calendar.getInstance();
			cal.set(year, month, day);
			startDay = cal.getTime();

			actList = new ArrayList<Integer>();
			countList = new ArrayList<Integer>();
			accumList = new ArrayList<Integer>();

			int length = in.readInt();
			for (int i = 0; i < length; i++) {
				int actId = in.readInt();
				int count = in.readInt();
				int accum = in.readInt();
				actList.add(actId);
				countList.add(count);
				accumList.add(accum);
			}

		} catch (FileNotFoundException e) {
			// With no file yet, startDay stays null and addRecord starts a fresh day. A read error
			// partway through keeps the entries read before it.
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void reportAct(Context context) {
		// Sends only when at least one action was recorded, but the fields are cleared in every
		// case.
		if (startDay != null && actList != null && actList.size() > 0 && countList != null && accumList != null) {
			Intent intent = new Intent(COM_TENCENT_STATISTICS_ACTION);
			intent.addCategory(COM_TENCENT_STATISTICS_ACTION);
			intent.putExtra("extra_date", DateFormat.getDateInstance().format(startDay));
			intent.putExtra("extra_id", appId);
			intent.putExtra("extra_ver", appVer);
			intent.putIntegerArrayListExtra("extra_act", actList);
			intent.putIntegerArrayListExtra("extra_count", countList);
			intent.putIntegerArrayListExtra("extra_accum", accumList);
			context.startService(intent);
		}
		startDay = null;
		actList = null;
		countList = null;
		accumList = null;
	}

	private void saveTodayData(Context context) {
		// With incomplete state nothing is written and all fields are reset.
		if (startDay == null || actList == null || countList == null || accumList == null) {
			actList = null;
			countList = null;
			accumList = null;
			startDay = null;
			return;
		}

		DataOutputStream out = null;
		try {
			DateFormat.getDateInstance().format(startDay);

			// MODE_PRIVATE replaces the whole file on each save.
			out = new DataOutputStream(context.openFileOutput("stat.dat", Context.MODE_PRIVATE));

			Calendar cal = Calendar.getInstance();
			cal.setTime(startDay);

			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DATE);

			out.writeInt(year);
			out.writeInt(month);
			out.writeInt(day);

			int length = actList.size();
			out.writeInt(length);
			for (int i = 0; i < length; i++) {
				out.writeInt(actList.get(i).intValue());
				out.writeInt(countList.get(i).intValue());
				out.writeInt(accumList.get(i).intValue());
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch (IOException e) {
			e.printStackTrace();
		}
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Memory is emptied after writing, so the next addRecord reloads the data from the file.
		actList = null;
		countList = null;
		accumList = null;
		startDay = null;
	}

	public void addRecord(Context context, int id, int ver, int actId, int count, boolean accum) {
		appId = id;
		appVer = ver;

		if (startDay == null) {
			loadTodayData(context);
			// No stored day could be read, so counting starts with today.
			if (startDay == null) {
				Calendar cal = Calendar.getInstance();
				startDay = cal.getTime();
			}
		}
		
		Calendar calNow = Calendar.getInstance();
		// Year times 1000 plus day of year gives each day its own key, because a day of year never
		// passes 366.
		int nowDay = calNow.get(Calendar.YEAR) * 1000 + calNow.get(Calendar.DAY_OF_YEAR);
		calNow.setTime(startDay);
		
		// The year and the day of the year are compared. On a change, the previous day is reported
		// and counting restarts with empty lists.
		if (nowDay != calNow.get(Calendar.YEAR) * 1000 + calNow.get(Calendar.DAY_OF_YEAR)) {
			reportAct(context);
			calNow = Calendar.getInstance();
			startDay = calNow.getTime();
			actList = null;
			countList = null;
			accumList = null;
		}
		
		if (actList == null) {
			actList = new ArrayList<Integer>();
			countList = new ArrayList<Integer>();
			accumList = new ArrayList<Integer>();
		}
		
		boolean changed = false;
		for (int i = 0, length = actList.size(); i < length; i++) {
			// The Integer is unboxed, so ids are compared by value.
			if (actList.get(i) == actId) {
				// With accum, a stored 3 plus a count of 2 gives 5. Without it, the value becomes
				// 2. The stored accum flag is not updated here.
				int newValue = accum ? (countList.get(i) + count) : count;
				countList.set(i, newValue);
				changed = true;
				break;
			}
		}
		
		if (!changed) {
			actList.add(actId);
			countList.add(count);
			accumList.add(accum ? 1 : 0);
		}

	}

	/**
	 * Saves the current day's counts and empties memory.
	 */
	public void recordAct(Context context) {
		saveTodayData(context);
	}
}
