/*
 * Serves one FTP client over its control socket on its own thread. It greets with 220, then reads
 * commands line by line: FEAT is handed to a CmdFEAT run on this same thread, QUIT is answered 221
 * and ends the loop, and anything else gets 502. All replies go through writeString, which
 * commands such as CmdFEAT also call. The socket is closed however the loop ends.
 */
package com.tencent.FileManager.wifftp.server;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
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

	// Reads the client's command lines until QUIT or end of stream: FEAT goes to CmdFEAT, any
	// other command is answered 502.
	@Override
	public void run() {
		try {
			// Commands are decoded as UTF-8, matching the encoding writeString uses for replies.
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			writeString("220 Ready\r\n");
			String line;
			while ((line = in.readLine()) != null) {
				// Only the first word is compared, after trimming and upper-casing, so "feat" and
				// "  FEAT x" both match. An empty line yields "", which falls through to 502.
				String verb = line.trim().split(" ")[0].toUpperCase();
				if (verb.equals("FEAT")) {
					// The whole raw line is passed, and the command runs before the next line is
					// read.
					new CmdFEAT(this, line).run();
				} else if (verb.equals("QUIT")) {
					writeString("221 Goodbye\r\n");
					break;
				} else {
					writeString("502 Command not implemented\r\n");
				}
			}
		} catch (IOException e) {
			// A read failure only ends the session; the finally block still closes the socket.
			Log.w(TAG, "session ended: " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	// Writes a reply to the client as UTF-8.
	public void writeString(String str) {
		// A failed write is only logged. The read loop keeps going until readLine itself fails or
		// the client closes the stream.
		try {
			OutputStream out = socket.getOutputStream();
			out.write(str.getBytes("UTF-8"));
			out.flush();
		} catch (IOException e) {
			Log.w(TAG, "write failed: " + e.getMessage());
		}
	}
}
