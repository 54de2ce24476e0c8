/*
 * Holds what every FTP command shares: the session thread it answers through and a logger tagged
 * with the command's name, set once by the constructor; subclasses do their work in run.
 */
package com.tencent.FileManager.wifftp.server;

import android.util.Log;

/**
 * Base of an FTP command run for one session.
 */
public abstract class FtpCmd implements Runnable {
	protected SessionThread sessionThread;
	protected MyLog myLog;

	public FtpCmd(SessionThread sessionThread, String logName) {
		this.sessionThread = sessionThread;
		myLog = new MyLog(logName);
	}

	// Logs through android.util.Log under the command's name.
	protected static class MyLog {
		private String tag;

		public MyLog(String tag) {
			this.tag = tag;
		}

		/**
		 * The level is an android.util.Log priority such as Log.WARN, and every message is printed
		 * under the tag given at construction.
		 */
		public void l(int level, String msg) {
			Log.println(level, tag, msg);
		}
	}
}
