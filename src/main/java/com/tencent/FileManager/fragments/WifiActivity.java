/*
 * Builds the wireless tab. The phone panel drives a static WifiSocket through searching, hotspot
 * creation, connection requests and file transfers. The PC panel starts or stops an FTP accept
 * loop on FTP_PORT. WifiSocket reports back through WSangelEX, whose callbacks update the status
 * texts, the connected flag, the send and receive panels and the WThistory list. The socket, the
 * pending shared files and the FTP listener are static, so they outlive an instance. closesocket,
 * disReceiveFilesEX and permission run on short-lived threads.
 */
package com.tencent.FileManager.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.FileManager.AppSetting;
import com.tencent.FileManager.CategoryItemIds;
import com.tencent.FileManager.FileManager;
import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.MessageList;
import com.tencent.FileManager.components.FileClassView;
import com.tencent.FileManager.components.WTsearchRunView;
import com.tencent.FileManager.wifftp.gui.CustomDialog;
import com.tencent.FileManager.wifftp.gui.CustomDialogMask;
import com.tencent.FileManager.wifftp.server.SessionThread;
import com.tencent.LyFileManager.R;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The wireless tab: the phone side finds a friend (or makes a hotspot for one), connects and sends
 * and receives files through WifiSocket, and lists the history; the PC side runs an FTP listener.
 */
public class WifiActivity extends Activity {
	/**
	 * The port is above 1024, so the app can bind it without root.
	 */
	public static final int FTP_PORT = 2121;
	/**
	 * Static so that WSDestroy can reach it from outside. onCreate destroys the previous socket
	 * before creating a new one, so only one engine is held at a time.
	 */
	private static WifiSocket mWifiSocket = null;
	// files handed over by another app (FileManager.handleSharedFiles), sent once a friend is connected
	private static ArrayList<String> mShareFiles = null;
	/**
	 * Non-null from a successful startFtp until stopFtp. mFtpButton and showFtp treat it as the
	 * on/off state.
	 */
	private static FtpListener mFtpListener = null;
	private WifiHistoryView mHistoryView = null;
	private WThistory mHistory = null;
	private String mMyName = null;
	private TextView mFriendText, mConnectMsg, mSendRate, mReceiveRate, mFtpStatus, mFtpAddress;
	private Button mLinkButton, mCancelReceive, mFtpButton;
	private View mSearchLayout, mHistoryLayout, mSendLayout, mReceiveLayout, mPhoneLayout, mPcLayout;
	private WTsearchRunView mSearchRunView;
	private ArrayList<HashMap<String, Object>> mFriends = new ArrayList<HashMap<String, Object>>();
	private SimpleAdapter mFriendAdapter;
	private Dialog mPermissionDialog = null;
	/**
	 * Kept so that a second picker is refused while one is still showing.
	 */
	private myDialog mFileDialog = null;
	/**
	 * Changed only through setConnected, so the link button label always follows it.
	 */
	private boolean mConnected = false;
	/**
	 * Set when a receive finishes in full. It turns the cancel button into a button that opens the
	 * received files.
	 */
	private boolean mReceiveDone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifimain);
		mHistoryView = new WifiHistoryView(this);
		mHistory = new WThistory(this);
		// Runs before the new WifiSocket is created, so the engine left by an earlier instance is
		// torn down first.
		WSDestroy();
		mWifiSocket = new WifiSocket(this, new WSangelEX());
		// The device model is the name passed to connectAP and newap.
		mMyName = Build.MODEL;

		mPhoneLayout = findViewById(R.id.wifi_phone_layout);
		mPcLayout = findViewById(R.id.ftp_pc_layout);
		mSearchLayout = findViewById(R.id.wifi_phone_search);
		mHistoryLayout = findViewById(R.id.wifi_history);
		mSendLayout = findViewById(R.id.wifi_phone_send_layout);
		mReceiveLayout = findViewById(R.id.wifi_phone_receive_layout);
		mSearchRunView = (WTsearchRunView) findViewById(R.id.searchRunView);
		mFriendText = (TextView) findViewById(R.id.friphonetext);
		mConnectMsg = (TextView) findViewById(R.id.connectMsgView);
		mSendRate = (TextView) findViewById(R.id.sendRate);
		mReceiveRate = (TextView) findViewById(R.id.receiveRate);
		mFtpStatus = (TextView) findViewById(R.id.wifi_status);
		mFtpAddress = (TextView) findViewById(R.id.wifi_ftpaddress);
		mLinkButton = (Button) findViewById(R.id.search_friend_button);
		mCancelReceive = (Button) findViewById(R.id.cancelReceive);
		mFtpButton = (Button) findViewById(R.id.wifi_connect_button);
		((TextView) findViewById(R.id.myphonetext)).setText("我：" + mMyName);
		// Starts disconnected: the link button reads as search and the friend text as not
		// connected.
		setConnected(false);

		// Each friend map's REWIFINAME value fills the row's wifiname text. mFriends is changed in
		// place, so notifyDataSetChanged is enough to refresh the list.
		mFriendAdapter = new SimpleAdapter(this, mFriends, R.layout.wifi_phone_search_listintem,
				new String[] { WifiSocket.REWIFINAME }, new int[] { R.id.wifiname });
		ListView friendList = (ListView) findViewById(R.id.searchViewFriendList);
		friendList.setAdapter(mFriendAdapter);
		friendList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> friend = mFriends.get(position);
				showSearch(false);
				mConnectMsg.setText("正在连接 " + friend.get(WifiSocket.REWIFINAME));
				// The friend's REWIFIDATE entry is handed to connectAP. Progress comes back
				// through connectAPstatus.
				mWifiSocket.connectAP(friend.get(WifiSocket.REWIFIDATE), mMyName);
			}
		});

		mLinkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One button has three roles: disconnect when connected, close the search panel
				// when it is open, and otherwise start a fresh search.
				if (mConnected) {
					disconnect();
				} else if (mSearchLayout.getVisibility() == View.VISIBLE) {
					showSearch(false);
				} else {
					// Old results are cleared first, so the list never shows friends from a
					// previous search.
					mFriends.clear();
					mFriendAdapter.notifyDataSetChanged();
					showSearch(true);
					mWifiSocket.search(5000);
				}
			}
		});
		findViewById(R.id.newap).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearch(false);
				// Hotspot progress comes back through newapstatus.
				mWifiSocket.newap(mMyName);
			}
		});

		setKindButton(R.id.imageview_picture, CategoryItemIds.CategoryItemShowTypeNew.Show_TYPE_IMG, "请选择图片");
		setKindButton(R.id.imageview_music, CategoryItemIds.CategoryItemShowTypeNew.Show_TYPE_AUDIO, "请选择音乐");
		setKindButton(R.id.imageview_video, CategoryItemIds.CategoryItemShowTypeNew.Show_TYPE_VIDEO, "请选择视频");
		setKindButton(R.id.imageview_apk, CategoryItemIds.CategoryItemShowTypeNew.Show_TYPE_APK, "请选择安装包");
		setKindButton(R.id.imageview_doc, CategoryItemIds.CategoryItemShowTypeNew.Show_TYPE_DOC, "请选择文档");

		findViewById(R.id.cancelSend).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel is hidden at once instead of waiting for the task's end callback,
				// which hides it again.
				mWifiSocket.dissendfilesEX(true);
				mSendLayout.setVisibility(View.GONE);
			}
		});
		mCancelReceive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mReceiveLayout.setVisibility(View.GONE);
				if (mReceiveDone) {
					// the received files open in the directory tab (SDCardFragment.onResume)
					MessageList.mGoFileDown = true;
					FileManager.tabHost.setCurrentTab(FileManager.FRAGMENT_SDCARD);
				} else {
					// The cancel runs on its own thread, which keeps disReceiveFilesEX off the UI
					// thread.
					new Thread() {
						@Override
						public void run() {
							mWifiSocket.disReceiveFilesEX(true);
						}
					}.start();
				}
			}
		});

		findViewById(R.id.ftp_phone_layout_1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The phone and PC panels replace each other, so only one is visible.
				mPcLayout.setVisibility(View.GONE);
				mPhoneLayout.setVisibility(View.VISIBLE);
			}
		});
		findViewById(R.id.ftp_phone_layout_2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPhoneLayout.setVisibility(View.GONE);
				mPcLayout.setVisibility(View.VISIBLE);
			}
		});
		mFtpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null listener means the server is stopped, so the button toggles. showFtp then
				// redraws the panel for the new state, including after a failed start.
				if (mFtpListener == null) {
					startFtp();
				} else {
					stopFtp();
				}
				showFtp();
			}
		});
		// Also draws the running state for a static listener left by an earlier instance.
		showFtp();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shows the link-button help mask only on the first resume ever, then clears the setting.
		if (AppSetting.getInstance().getIsFirstRunLinkFriend()) {
			AppSetting.getInstance().setIsFirstRunLinkFriend(false);
			showMask(R.layout.wifiactivity_helpforlinkbutton);
		}
		// Pending shared files are retried every time the tab comes to the front.
		sendShareFiles();
	}

	@Override
	protected void onDestroy() {
		// Closing the server socket ends the accept loop. Sessions already started are not stopped
		// here.
		stopFtp();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wireless_history_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.clearhistory) {
			mHistory.DelAll();
			mHistoryView.notifyDataChange();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// Files shared from another app: sent now when a friend is connected, else on connection.
	public static void SetShareFiles(ArrayList<String> paths) {
		mShareFiles = paths;
	}

	private void sendShareFiles() {
		// The list is handed over once: the field is cleared before sending, so a later onResume
		// or connection does not send it again.
		if (mShareFiles == null) return;
		if (mConnected) {
			ArrayList<String> paths = mShareFiles;
			mShareFiles = null;
			sendFiles(paths);
		} else {
			mConnectMsg.setText("已选择" + mShareFiles.size() + "个文件，连接好友后发送");
		}
	}

	private void setKindButton(int id, final int category, final String title) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap while a picker is showing is ignored, so pickers never stack.
				if (mFileDialog != null && mFileDialog.isshow()) return;
				// The picker is refused until FileUtil reports that category's list as loaded.
				if (!FileUtil.GetDataFinish[category]) {
					Toast.makeText(WifiActivity.this, R.string.list_is_loading, Toast.LENGTH_SHORT).show();
					return;
				}
				final FileClassView fileClassView = new FileClassView(WifiActivity.this, category, null);
				// myclick is overridden to send the checked paths. myDialog calls it only when at
				// least one file is checked.
				mFileDialog = new myDialog(title, "发送", fileClassView.getview(), WifiActivity.this, fileClassView) {
					@Override
					public void myclick() {
						sendFiles(fileClassView.GetCheckPath());
					}
				};
				mFileDialog.show();
			}
		});
	}

	private void sendFiles(ArrayList<String> paths) {
		// Only friends with normal permission receive files. With none, the user is told to
		// connect first and nothing is sent.
		ArrayList<WifiSocket.Ipdate> friends = mWifiSocket.GetConnectIplistWithPermisson(WifiSocket.WS_FRI_PERMISSION.WS_FP_NORMAL);
		if (friends.isEmpty()) {
			Toast.makeText(this, "请先连接好友", Toast.LENGTH_SHORT).show();
			return;
		}
		mSendRate.setText("正在发送" + paths.size() + "个文件");
		mSendLayout.setVisibility(View.VISIBLE);
		// Progress and the end of the task come back through sendfilesEXstatus.
		mWifiSocket.sendfilesEX(paths, friends, 0);
	}

	private void disconnect() {
		new Thread() {
			@Override
			public void run() {
				// Runs on its own thread. The UI is marked disconnected right away without waiting
				// for it.
				mWifiSocket.closesocket(null, true);
			}
		}.start();
		setConnected(false);
		mConnectMsg.setText("已断开连接");
	}

	private void setConnected(boolean connected) {
		mConnected = connected;
		mLinkButton.setText(connected ? R.string.close_connect : R.string.search_friends);
		if (!connected) mFriendText.setText("好友：未连接");
	}

	/**
	 * The search and history panels share the space, so exactly one of them is visible. Hiding the
	 * search also stops its animation and the socket search.
	 */
	private void showSearch(boolean show) {
		mSearchLayout.setVisibility(show ? View.VISIBLE : View.GONE);
		mHistoryLayout.setVisibility(show ? View.GONE : View.VISIBLE);
		if (show) {
			mSearchRunView.start();
		} else {
			mSearchRunView.stop();
			mWifiSocket.unsearch();
		}
	}

	private void showMask(final int layout) {
		// A one-element array lets the mask's own view close the mask. The captured variable must
		// be final, and the mask does not exist yet when the callback is written.
		final CustomDialogMask[] mask = new CustomDialogMask[1];
		mask[0] = new CustomDialogMask(this, new Mask_GetView() {
			@Override
			public View getView() {
				View view = getLayoutInflater().inflate(layout, null);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mask[0].cancelEx();
					}
				});
				return view;
			}
		});
		mask[0].showEx();
	}

	/**
	 * Example: percent(512, 2048) is 25. A total of 0 or less gives 0 instead of dividing by zero.
	 */
	private static int percent(long part, long all) {
		return all > 0 ? (int) (part * 100 / all) : 0;
	}

	// WifiSocket's callbacks, on the UI thread.
	private class WSangelEX extends WifiSocket.WSangel {
		@Override
		public void WifiSearchReceiver(ArrayList<HashMap<String, Object>> theresultListmap) {
			// Each report replaces the list rather than adding to it.
			mFriends.clear();
			mFriends.addAll(theresultListmap);
			mFriendAdapter.notifyDataSetChanged();
		}

		@Override
		public void newapstatus(String name, int status, String msg) {
			// FINISH, ERR or FAIL, and anything else counts as still in progress; connectAPstatus
			// follows the same pattern.
			if (status == WifiSocket.WS_STATUS.WS_STATUS_FINISH) {
				mConnectMsg.setText("已创建连接“" + name + "”，等待好友加入");
			} else if (status == WifiSocket.WS_STATUS.WS_STATUS_ERR || status == WifiSocket.WS_STATUS.WS_STATUS_FAIL) {
				mConnectMsg.setText("创建连接失败：本机不支持创建热点");
			} else {
				mConnectMsg.setText("正在创建连接…");
			}
		}

		@Override
		public void connectAPstatus(String name, int status, String msg) {
			if (status == WifiSocket.WS_STATUS.WS_STATUS_FINISH) {
				mConnectMsg.setText("已加入 " + name + " 的网络，等待对方同意");
			} else if (status == WifiSocket.WS_STATUS.WS_STATUS_ERR || status == WifiSocket.WS_STATUS.WS_STATUS_FAIL) {
				mConnectMsg.setText("连接 " + name + " 失败");
			} else {
				mConnectMsg.setText("正在连接 " + name);
			}
		}

		@Override
		public void reconnects(int status, String msg, String name) {
			if (status == WifiSocket.WS_STATUS.WS_STATUS_FAIL) {
				mConnectMsg.setText("连接失败");
			}
		}

		@Override
		public void askpermission(final WifiSocket.Ipdate ipdate, final int permission, final int seq) {
			DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int which) {
					// permission writes to the friend's socket: not on the UI thread
					new Thread() {
						@Override
						public void run() {
							mWifiSocket.permission(ipdate, permission, seq, which == DialogInterface.BUTTON_POSITIVE);
						}
					}.start();
				}
			};
			// Kept so that a closed connection can dismiss a request still on screen.
			mPermissionDialog = new AlertDialog.Builder(WifiActivity.this).setTitle("连接请求")
					.setMessage(ipdate.friname + " 请求连接，是否同意？")
					.setPositiveButton("同意", answer).setNegativeButton("拒绝", answer).create();
			mPermissionDialog.show();
		}

		@Override
		public void askpermissionret(WifiSocket.Ipdate ipdate, int permission, int seq, boolean isok) {
			// A refused request leaves the connected state as it was.
			if (isok) {
				connected(ipdate);
			} else {
				mConnectMsg.setText(ipdate.friname + " 拒绝了连接");
			}
		}

		@Override
		public void connectchange(int status, int permission, String msg, WifiSocket.Ipdate ipdate) {
			// AGREE and an accepted askpermissionret both end in connected.
			if (status == WifiSocket.WS_STATUS.WS_STATUS_AGREE) {
				connected(ipdate);
			} else if (status == WifiSocket.WS_STATUS.WS_STATUS_COLOSE) {
				if (mPermissionDialog != null && mPermissionDialog.isShowing()) mPermissionDialog.dismiss();
				// The tab stays connected while any friend remains in the connect list. The
				// lost-connection text is shown only if it was connected before.
				if (mWifiSocket == null || mWifiSocket.getconnectIplist().isEmpty()) {
					if (mConnected) mConnectMsg.setText("连接已断开");
					setConnected(false);
				}
			}
		}

		private void connected(WifiSocket.Ipdate ipdate) {
			setConnected(true);
			mFriendText.setText("好友：" + ipdate.friname);
			mConnectMsg.setText("已连接 " + ipdate.friname + "，可以选择文件发送");
			// Shows the friend-selection help mask only on the first connection ever, then sends
			// any files that were shared while not connected.
			if (AppSetting.getInstance().getIsFirstRunSelectFriend()) {
				AppSetting.getInstance().setIsFirstRunSelectFriend(false);
				showMask(R.layout.wifiactivity_helpforclassfastchoselayout);
			}
			sendShareFiles();
		}

		@Override
		public void sendfilesEXstatus(int status, String msg, WifiSocket.Ipdate ipdate, String path, long size,
				long filesize, int buffsize, int seq, long allfilessize, long allsendssize) {
			// The branches are tried in order: running progress, one file done with one friend,
			// the whole task's end (empty path), then skipped bad files.
			if (status == WifiSocket.WS_STATUS.WS_STATUS_RUNNING) {
				// Uses the batch totals, so the percentage covers all files rather than the
				// current one.
				mSendRate.setText("正在发送 " + percent(allsendssize, allfilessize) + "%");
			} else if (status == WifiSocket.WS_STATUS.WS_STATUS_FINISH && ipdate != null) {
				// one file reached one friend
				mHistory.SaveSendfileList(path, ipdate.friname);
				mHistoryView.notifyDataChange();
			} else if ("".equals(path) && status != WifiSocket.WS_STATUS.WS_STATUS_BADFILES) {
				// the task's end: FINISH, STOP (cancelled) or FAIL
				mSendLayout.setVisibility(View.GONE);
				Toast.makeText(WifiActivity.this, status == WifiSocket.WS_STATUS.WS_STATUS_FINISH
						? getString(R.string.send_finished) : status == WifiSocket.WS_STATUS.WS_STATUS_STOP
						? "已取消发送" : getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
			} else if (status == WifiSocket.WS_STATUS.WS_STATUS_BADFILES) {
				Toast.makeText(WifiActivity.this, "有文件为空或不存在，已跳过", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void receivefilestatus(int status, String msg, String restorename, String path, long size,
				long filesize, int buffsize, int seq) {
			// a file is complete: path is its local path under filedown
			if (status == WifiSocket.WS_STATUS.WS_STATUS_FINISH) {
				mHistory.SaveReceivefileList(path, restorename);
				mHistoryView.notifyDataChange();
			}
		}

		@Override
		public void receivefilesEXstatus(int status, String msg, WifiSocket.Ipdate ipdate, String path, long size,
				long filesize, int buffsize, int seq, long allfilessize, long sendsize) {
			// Every receive event shows the panel, even one that the last branch then hides.
			mReceiveLayout.setVisibility(View.VISIBLE);
			if (status == WifiSocket.WS_STATUS.WS_STATUS_RUNNING) {
				mReceiveDone = false;
				mCancelReceive.setText(R.string.receive_cancel);
				mReceiveRate.setText("正在接收 " + percent(sendsize, allfilessize) + "%");
			} else if (status == WifiSocket.WS_STATUS.WS_STATUS_FINISH) {
				// A FINISH with bytes still missing keeps the running text. Example: 300 of 1000
				// bytes leaves the last percent shown until sendsize reaches allfilessize.
				if (sendsize >= allfilessize) {
					mReceiveDone = true;
					mReceiveRate.setText("接收完成，已保存到 /mnt/sdcard/filedown");
					mCancelReceive.setText("查看");
				}
			} else {
				// Any other status ends the receive and hides the panel.
				mReceiveLayout.setVisibility(View.GONE);
				Toast.makeText(WifiActivity.this, "接收已停止", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void startFtp() {
		try {
			// new ServerSocket throws an IOException when the port is taken. mFtpListener then
			// stays null, so the panel shows stopped.
			mFtpListener = new FtpListener(new ServerSocket(FTP_PORT));
			mFtpListener.start();
		} catch (IOException e) {
			Toast.makeText(this, "启动失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Static because the listener is static. It does nothing when no listener runs.
	 */
	private static void stopFtp() {
		if (mFtpListener != null) {
			mFtpListener.end();
			mFtpListener = null;
		}
	}

	private void showFtp() {
		if (mFtpListener == null) {
			mFtpStatus.setText("未启动：启动后在电脑上访问下面的地址");
			mFtpAddress.setText("");
			mFtpButton.setText(R.string.ftp_start);
		} else {
			int ip = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getIpAddress();
			// getIpAddress holds the first byte in the lowest bits, so the bytes are read from low
			// to high. Example: 0x0101A8C0 gives 192.168.1.1. 0 means there is no Wi-Fi address,
			// and the loopback address is shown instead.
			String address = ip == 0 ? "127.0.0.1" : (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
					+ ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
			mFtpStatus.setText("已启动，电脑上的FTP工具可连接：");
			mFtpAddress.setText("ftp://" + address + ":" + FTP_PORT);
			mFtpButton.setText(R.string.ftp_close);
		}
	}

	// Accepts FTP clients, one SessionThread each, until ended.
	private static class FtpListener extends Thread {
		private final ServerSocket serverSocket;

		FtpListener(ServerSocket serverSocket) {
			this.serverSocket = serverSocket;
		}

		@Override
		public void run() {
			try {
				while (true) {
					Socket client = serverSocket.accept();
					// Each client gets its own SessionThread, so accept is called again right
					// away.
					new SessionThread(client).start();
				}
			} catch (IOException e) {
				// closed by end()
			}
		}

		/**
		 * A close failure is ignored, and the thread is not joined.
		 */
		void end() {
			try {
				serverSocket.close();
			} catch (IOException e) {
			}
		}
	}

	// Tears down the peer-to-peer engine before exit; nothing to do when there is none.
	public static void WSDestroy() {
		if (mWifiSocket != null) {
			mWifiSocket.Destroy();
			mWifiSocket = null;
		}
	}

	/**
	 * A file picker dialog: title, the content view (a FileClassView's list) and one button that
	 * hands over the checked files through myclick.
	 */
	public static class myDialog {
		private Dialog dialog = null;
		private FileClassView fileClassView = null;

		public myDialog(String title, String buttonText, View content, final Activity activity,
				FileClassView fileClassView) {
			this.fileClassView = fileClassView;
			dialog = new CustomDialog(activity);
			dialog.setContentView(R.layout.wireless_select_file);
			((TextView) dialog.findViewById(R.id.select_file_title)).setText(title);
			((LinearLayout) dialog.findViewById(R.id.select_file)).addView(content,
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
			Button button = (Button) dialog.findViewById(R.id.selected_send);
			button.setText(buttonText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With at least one file checked, the button calls myclick and then cancels
					// the dialog, which fires hideListener through the dismiss listener.
					if (myDialog.this.fileClassView.GetCheckPath().size() > 0) {
						myclick();
						hide();
					} else {
						Toast.makeText(activity, "未选择文件", Toast.LENGTH_SHORT).show();
					}
				}
			});
			// cancel and dismiss both end here.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					hideListener();
				}
			});
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					showListener();
				}
			});
		}

		public void show() {
			// The isShowing checks make repeated show and hide calls do nothing extra.
			if (!dialog.isShowing()) dialog.show();
		}

		public void hide() {
			if (dialog.isShowing()) dialog.cancel();
		}

		public boolean isshow() {
			return dialog.isShowing();
		}

		/**
		 * myclick, showListener and hideListener are empty hooks that subclasses override.
		 */
		public void myclick() {
		}

		public void showListener() {
		}

		public void hideListener() {
		}
	}

	/**
	 * Supplies the view a CustomDialogMask shows. showMask passes one that closes the mask when
	 * tapped.
	 */
	public interface Mask_GetView {
		View getView();
	}
}
