package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.FileManager.fragments.WThistory;
import com.tencent.FileManager.fragments.WifiActivity;
import com.tencent.FileManager.fragments.WifiSocket;
import com.tencent.FileManager.wifftp.gui.CustomDialogMask;
import com.tencent.LyFileManager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The wireless tab's transfers: the app's WifiSocket and a second one (the friend) talk over
 * 127.0.0.1, one as the hotspot's server (what newap starts), one as its client (what connectAP
 * starts).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WirelessTransferTest {
	static final File DIR = new File("/mnt/sdcard/wirelesstransfertest");
	/**
	 * Received files land here; the tests check their sizes and renamed copies.
	 */
	static final File DOWN = new File("/mnt/sdcard/filedown");

	/** The friend's side: records what its WifiSocket reports. */
	static class Friend extends WifiSocket.WSangel {
		/**
		 * The path of each finished receive, added on a socket thread and read by the polling test
		 * thread, so the list is synchronized.
		 */
		final List<String> received = Collections.synchronizedList(new ArrayList<String>());
		final List<Integer> changes = new ArrayList<Integer>();
		/**
		 * Set when the app asks the friend for permission; appAsks answers through it.
		 */
		WifiSocket.Ipdate asker = null;
		/**
		 * Null until the app answers the friend's request, then true for accept and false for
		 * refuse.
		 */
		Boolean answer = null;

		@Override
		public void receivefilestatus(int status, String msg, String name, String path, long size, long filesize,
				int buffsize, int seq) {
			if (status == WifiSocket.WS_STATUS.WS_STATUS_FINISH) received.add(path);
		}

		@Override
		public void askpermissionret(WifiSocket.Ipdate ipdate, int permission, int seq, boolean isok) {
			answer = isok;
		}

		@Override
		public void askpermission(WifiSocket.Ipdate ipdate, int permission, int seq) {
			asker = ipdate;
		}

		@Override
		public void connectchange(int status, int permission, String msg, WifiSocket.Ipdate ipdate) {
			changes.add(status);
		}
	}

	AppRun run;
	WifiActivity tab;
	WifiSocket app;
	WifiSocket friend;
	Friend angel = new Friend();

	@Before
	public void setUp() throws Exception {
		DIR.mkdirs();
		// Each file is filled with its own first letter: 20000 bytes of 'a' and 70000 of 'b'.
		write("a.jpg", 20000);
		write("b.jpg", 70000);
		// a large (sparse) file, to cancel while it goes
		RandomAccessFile big = new RandomAccessFile(new File(DIR, "c.jpg"), "rw");
		// 1 << 30 bytes is 1 GiB, long enough that a cancel lands during the transfer. setLength
		// writes no data, so the file stays sparse where the file system allows.
		big.setLength(1L << 30);
		big.close();
	}

	/** Starts the app on the wireless tab, with the friend's WifiSocket beside the app's. */
	void start() throws Exception {
		run = AppRun.start();
		FileManager.tabHost.setCurrentTab(2);
		tab = run.wifi();
		// mWifiSocket is a static field of WifiActivity, so get is called with null.
		Field field = WifiActivity.class.getDeclaredField("mWifiSocket");
		field.setAccessible(true);
		app = (WifiSocket) field.get(null);
		// The friend's socket uses the tab as its context and angel as its listener.
		friend = new WifiSocket(tab, angel);
	}

	@After
	public void tearDown() {
		WifiActivity.WSDestroy();
		if (friend != null) friend.Destroy();
		for (File dir : new File[] { DIR, DOWN }) {
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) files[i].delete();
			dir.delete();
		}
	}

	static File write(String name, int size) throws Exception {
		File file = new File(DIR, name);
		FileOutputStream out = new FileOutputStream(file);
		byte[] data = new byte[size];
		Arrays.fill(data, (byte) name.charAt(0));
		out.write(data);
		out.close();
		return file;
	}

	/** Starts a WSthread on a WifiSocket as newap (server) or connectAP (client of 127.0.0.1) would. */
	static void join(WifiSocket ws, boolean server, String name, String friname) throws Exception {
		WifiSocket.WSthread thread = ws.new WSthread(server, server ? null : "127.0.0.1", name, friname);
		// The thread is stored in the private wsthread field before it starts, so the socket's own
		// methods reach this thread.
		Field field = WifiSocket.class.getDeclaredField("wsthread");
		field.setAccessible(true);
		field.set(ws, thread);
		new Thread(thread).start();
		// Only a server is awaited until it is running, so a client joined next finds it
		// listening.
		if (server) AppRun.waitUntil(() -> ws.getwifistatue() == WifiSocket.WS_STATUS.WS_STATUS_RUNNING);
	}

	/** Whether a descriptor of this JVM still points at the named file. */
	static boolean open(String name) {
		// Each entry under /proc/self/fd on Linux is a link to what that descriptor opened. Links
		// that vanish or cannot be read are skipped, and without /proc the answer is false.
		File[] fds = new File("/proc/self/fd").listFiles();
		for (int i = 0; fds != null && i < fds.length; i++) {
			try {
				if (Files.readSymbolicLink(fds[i].toPath()).toString().endsWith(name)) return true;
			} catch (IOException e) {
			}
		}
		return false;
	}

	String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	/** The friend joins the app's hotspot and the user agrees in the dialog. */
	void connect() throws Exception {
		start();
		join(app, true, "我的手机", null);
		join(friend, false, "小红", "我的手机");
		// The friend's request shows an alert on the app naming the friend; its positive button
		// accepts.
		AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Shadows.shadowOf(ask).getMessage().toString().contains("小红"));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both sides must have finished: the friend's answer is true and the tab shows the
		// connection.
		AppRun.waitUntil(() -> Boolean.TRUE.equals(angel.answer) && text(R.id.connectMsgView).contains("已连接 小红"));
	}

	/** Picks pictures in the picture picker and sends them. */
	void sendPictures(String... names) {
		// The flag at index 4 must be set before the picture button is tapped, so the picker has
		// its data.
		AppRun.waitUntil(() -> FileUtil.GetDataFinish[4]);
		tab.findViewById(R.id.imageview_picture).performClick();
		AppRun.idle();
		android.app.Dialog dialog = null;
		// Keeps the last shown dialog that is still showing and has the send button; every other
		// dialog is passed over.
		for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
			if (shown.isShowing() && shown.findViewById(R.id.selected_send) != null) dialog = shown;
		}
		ListView list = (ListView) dialog.findViewById(R.id.wtfilelistpath);
		AppRun.waitUntil(() -> list.getChildCount() >= 2);
		// Taps each visible row whose text contains one of the given names.
		for (int i = 0; i < list.getChildCount(); i++) {
			String row = AppRun.texts(list.getChildAt(i));
			for (String name : names) {
				if (row.contains(name)) list.performItemClick(list.getChildAt(i), i, i);
			}
		}
		dialog.findViewById(R.id.selected_send).performClick();
		AppRun.idle();
	}

	@Test
	public void friendAsksAndIsAccepted() throws Exception {
		// AppSetting keeps its preferences in a static: make this the first connection
		AppSetting.getInstance().init(RuntimeEnvironment.getApplication());
		AppSetting.getInstance().setIsFirstRunSelectFriend(true);
		connect();
		assertEquals("好友：小红", text(R.id.friphonetext));
		// Each side lists exactly one peer for permission value 1.
		assertEquals(1, app.GetConnectIplistWithPermisson(1).size());
		assertEquals(1, friend.GetConnectIplistWithPermisson(1).size());
		// the file choice's help, the first time a friend is connected
		AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialogMask);
		assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("选择要发送的文件"));
		AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/wireless/connected.png"));
	}

	@Test
	public void friendRefusedGetsNo() throws Exception {
		start();
		join(app, true, "我的手机", null);
		join(friend, false, "小红", "我的手机");
		AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.waitUntil(() -> Boolean.FALSE.equals(angel.answer));
		// After the refusal the tab shows no friend.
		assertEquals("好友：未连接", text(R.id.friphonetext));
	}

	/** The app joins the friend's hotspot and asks; the friend answers. */
	void appAsks(boolean agree) throws Exception {
		start();
		join(friend, true, "小红", null);
		join(app, false, "我的手机", "小红");
		AppRun.waitUntil(() -> angel.asker != null);
		// permission runs on its own thread, so the test thread stays free to go on polling while
		// it completes.
		new Thread(() -> friend.permission(angel.asker, 1, 0, agree)).start();
	}

	@Test
	public void appAsksAndFriendAgrees() throws Exception {
		appAsks(true);
		AppRun.waitUntil(() -> text(R.id.connectMsgView).contains("已连接 小红"));
	}

	@Test
	public void appAsksAndFriendRefuses() throws Exception {
		appAsks(false);
		// the refusal stays after the close that follows it
		AppRun.waitUntil(() -> angel.changes.contains(WifiSocket.WS_STATUS.WS_STATUS_COLOSE) && app.getconnectIplist().isEmpty());
		AppRun.idle();
		assertEquals("小红 拒绝了连接", text(R.id.connectMsgView));
	}

	@Test
	public void sendPicturesToFriendAndSeeHistory() throws Exception {
		connect();
		sendPictures("a.jpg", "b.jpg");
		// Both files must have arrived and the send panel be gone before the sizes are checked.
		AppRun.waitUntil(() -> angel.received.size() == 2
				&& tab.findViewById(R.id.wifi_phone_send_layout).getVisibility() == View.GONE);
		// The sizes match what setUp wrote, 20000 and 70000 bytes.
		assertTrue(new File(DOWN, "a.jpg").length() == 20000 && new File(DOWN, "b.jpg").length() == 70000);
		assertEquals(2, new WThistory(tab).ReadSendfileList().size());
		// saving and reading the history leave no file open
		assertFalse(open("/send.list"));
		tab.findViewById(R.id.sendgroup).performClick();
		AppRun.idle();
		ListView sent = (ListView) tab.findViewById(R.id.sendlist_list);
		AppRun.waitUntil(() -> sent.getChildCount() == 2);
		String rows = AppRun.texts(sent);
		assertTrue(rows, rows.contains("a.jpg") && rows.contains("b.jpg"));
		sent.performItemClick(sent.getChildAt(0), 0, 0);
		// The view may be started from the tab or from the host, so either one counts.
		assertTrue(Shadows.shadowOf(tab).getNextStartedActivity() != null
				|| Shadows.shadowOf(run.group).getNextStartedActivity() != null);
		// Clearing from the tab's menu empties both the list on screen and the stored history.
		assertTrue(AppRun.menu(tab, R.id.clearhistory));
		AppRun.waitUntil(() -> sent.getChildCount() == 0);
		assertEquals(0, new WThistory(tab).ReadSendfileList().size());
	}

	@Test
	public void receiveFromFriendThenOpenFolder() throws Exception {
		connect();
		DOWN.mkdirs();
		// An empty a.jpg already in the folder makes the incoming file save as a(1).jpg with all
		// 20000 bytes.
		new FileOutputStream(new File(DOWN, "a.jpg")).close();
		ArrayList<String> paths = new ArrayList<String>(Arrays.asList(DIR + "/a.jpg", DIR + "/b.jpg"));
		// The friend sends its own copies under DIR to every peer it has at permission value 1.
		friend.sendfilesEX(paths, friend.GetConnectIplistWithPermisson(1), 0);
		AppRun.waitUntil(() -> text(R.id.receiveRate).contains("接收完成"));
		assertEquals(20000, new File(DOWN, "a(1).jpg").length());
		List<WThistory.WThistoryNode> got = new WThistory(tab).ReadReceivefileList();
		assertEquals(2, got.size());
		assertFalse(open("/receive.list"));
		AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/wireless/received.png"));
		tab.findViewById(R.id.cancelReceive).performClick();
		// After the receive is complete, the cancel-receive button opens the receive folder on tab
		// 1, where the renamed file is listed.
		AppRun.waitUntil(() -> FileManager.tabHost.getCurrentTab() == 1
				&& AppRun.texts(run.sdcard().getWindow().getDecorView()).contains("a(1).jpg"));
	}

	@Test
	public void cancelledSendLeavesSenderWorking() throws Exception {
		connect();
		sendPictures("c.jpg");
		// Waiting for a percentage makes the cancel come while the 1 GiB file is under way.
		AppRun.waitUntil(() -> text(R.id.sendRate).contains("%"));
		tab.findViewById(R.id.cancelSend).performClick();
		AppRun.waitUntil(() -> !app.issendfiles());
		// A new send after the cancel still goes through, and c.jpg never finishes on the friend.
		sendPictures("a.jpg");
		AppRun.waitUntil(() -> angel.received.contains(DOWN + "/a.jpg"));
		assertFalse(angel.received.contains(DOWN + "/c.jpg"));
	}

	@Test
	public void receiverCancelsAndDisconnects() throws Exception {
		connect();
		// The friend sends the large file, so the app is still receiving when it cancels.
		friend.sendfilesEX(new ArrayList<String>(Arrays.asList(DIR + "/c.jpg")), friend.GetConnectIplistWithPermisson(1), 0);
		AppRun.waitUntil(() -> text(R.id.receiveRate).contains("正在接收"));
		tab.findViewById(R.id.cancelReceive).performClick();
		AppRun.waitUntil(() -> !friend.issendfiles());
		// A cancelled receive is not written to the receive history.
		assertTrue(new WThistory(tab).ReadReceivefileList().isEmpty());
		// The same button now disconnects: the friend sees a close status and the button shows its
		// search label again.
		tab.findViewById(R.id.search_friend_button).performClick();
		AppRun.waitUntil(() -> angel.changes.contains(WifiSocket.WS_STATUS.WS_STATUS_COLOSE));
		assertEquals("搜索好友", text(R.id.search_friend_button));
	}
}
