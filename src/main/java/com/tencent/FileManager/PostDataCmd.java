/*
 * Sends one HTTP POST for a NetControl on a new background thread. NetControl supplies the URL,
 * writes the body through netPost and reads the response in netPostFinished, whose return value
 * picks onPostOk or onPostHasNoNewData. Any failure calls onPostError and then
 * netPostFinished(null). Listener callbacks therefore run on the worker thread.
 */
package com.tencent.FileManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class PostDataCmd {
	/**
	 * Connect timeout in milliseconds.
	 */
	private int TimeOut = 10000;
	HttpURLConnection httpConn = null;
	public PostDataCmdListener listener;
	public NetControl nc;

	public PostDataCmd(PostDataCmdListener listener, NetControl nc) {
		this.listener = listener;
		this.nc = nc;
	}

	/**
	 * Disconnects the connection held in httpConn, if any, and clears the field.
	 */
	public void cancel() {
		if (httpConn != null) {
			httpConn.disconnect();
			httpConn = null;
		}
	}

	/**
	 * Each call starts a new thread running one post.
	 */
	public void excute() {
		Thread th = new Thread() {
			public void run() {
				postData();
			}
		};
		th.start();
	}

	private void postData(){
		InputStream is = null;
		OutputStream os = null;
		try {
			httpConn = ConnectionTypeUtil.getConnection(nc.urlPost);
			// With no connection, reports the error and still tells nc that the post ended, with a
			// null stream.
			if (httpConn == null) {
				if (this.listener != null) {
					this.listener.onPostError(nc);
				}
				nc.netPostFinished(null);
				return;
			}
			httpConn.setConnectTimeout(TimeOut);
			httpConn.setRequestProperty("content-type", "text/html");
			httpConn.setRequestProperty("accept-encoding", "default");
			httpConn.setRequestMethod("POST");
			httpConn.setDoOutput(true);

			os = httpConn.getOutputStream();
			nc.netPost(os);
			is = httpConn.getInputStream();

			boolean hasNewData = nc.netPostFinished(is);
			if (this.listener != null) {
				if (hasNewData) {
					this.listener.onPostOk(nc);
				} else {
					this.listener.onPostHasNoNewData(nc);
				}
			}
		} catch (Exception e) {
			if (this.listener != null) {
				this.listener.onPostError(nc);
			}
			// nc must accept null as the failed-post signal; if netPostFinished(is) itself threw,
			// it is called again here with null.
			nc.netPostFinished(null);
			e.printStackTrace();
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (IOException e) {
			}
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
	}
}
