package com.tencent.FileManager.wifftp.server;

import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One FTP client's session over its control socket.
 */
public class SessionThread extends Thread {
	private static final String TAG = "SessionThread";
	private Socket socket;

	public SessionThread(Socket socket) {
		this.socket = socket;
	}

	// Writes a reply to the client as UTF-8.
	public void writeString(String str) {
		try {
			OutputStream out = socket.getOutputStream();
			out.write(str.getBytes("UTF-8"));
			out.flush();
		} catch (IOException e) {
			Log.w(TAG, "write failed: " + e.getMessage());
		}
	}
}
