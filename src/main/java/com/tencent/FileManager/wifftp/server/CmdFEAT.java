package com.tencent.FileManager.wifftp.server;

import android.util.Log;

/**
 *    A FEAT command.
 */
public class CmdFEAT extends FtpCmd implements Runnable {
	public static final String message = "TEMPLATE!!";
	
	public CmdFEAT(SessionThread sessionThread, String input) {
		super(sessionThread, CmdFEAT.class.toString());
		
	}

	public void run() {
		// Each feature line starts with a space, as the FTP multi-line reply format needs.
		sessionThread.writeString("211-Features supported\r\n");
		sessionThread.writeString(" UTF8\r\n");
		sessionThread.writeString("211 End\r\n");
		myLog.l(Log.DEBUG, "Gave FEAT response");
		
	}
}
