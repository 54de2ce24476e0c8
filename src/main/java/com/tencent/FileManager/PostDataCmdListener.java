/*
 * Callbacks for the three outcomes of a PostDataCmd, called on its worker thread.
 */
package com.tencent.FileManager;

public interface PostDataCmdListener {
	void onPostError(NetControl nc);

	void onPostOk(NetControl nc);

	void onPostHasNoNewData(NetControl nc);
}
