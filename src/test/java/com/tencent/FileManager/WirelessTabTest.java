/*
 * Exercises the wireless tab alone. start() opens the app on tab 2 and keeps its activity, and the
 * tests read its texts, press its buttons and feed it Wi-Fi scan results through Robolectric's
 * WifiManager shadow. tearDown calls WifiActivity.WSDestroy and removes the shared-file folder,
 * whether or not the test used them.
 */
package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.FileManager.fragments.WifiActivity;
import com.tencent.FileManager.wifftp.gui.CustomDialogMask;
import com.tencent.LyFileManager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** The wireless tab from the start: its screen, the friend search, the hotspot, the link help and a shared file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WirelessTabTest {
	/**
	 * Only sharedFileGoesToTheWirelessTab writes here, but every tearDown clears it.
	 */
	static final File DIR = new File("/mnt/sdcard/wirelesstabtest");
	AppRun run;
	WifiActivity tab;

	void start() {
		run = AppRun.start();
		FileManager.tabHost.setCurrentTab(2);
		AppRun.idle();
		tab = run.wifi();
	}

	@After
	public void tearDown() {
		// Runs after every test, including the one that never switched to the wireless tab.
		WifiActivity.WSDestroy();
		File[] files = DIR.listFiles();
		// listFiles gives null when the folder was never made, hence the null check in the loop.
		for (int i = 0; files != null && i < files.length; i++) files[i].delete();
		DIR.delete();
	}

	String text(int id) {
		return ((TextView) tab.findViewById(id)).getText().toString();
	}

	/**
	 * A secured access point whose BSSID ends in the SSID's length mod 10, so the two results
	 * below get different BSSIDs: 7 for HomeNet and 5 for the 15-character friend name.
	 */
	static ScanResult scan(String ssid) {
		ScanResult result = new ScanResult();
		result.SSID = ssid;
		result.BSSID = "02:00:00:00:00:0" + ssid.length() % 10;
		result.capabilities = "[WPA2-PSK-CCMP][ESS]";
		return result;
	}

	/** Searches and lets the Wi-Fi stand-in find one friend (leyong_ + 6 bytes + name) and a stranger. */
	ListView searchFriends() {
		start();
		// The button starts the search; the scan results set just after are what the tab reads.
		tab.findViewById(R.id.search_friend_button).performClick();
		WifiManager wifi = (WifiManager) tab.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		Shadows.shadowOf(wifi).setScanResults(Arrays.asList(scan("leyong_ab12cd小明"), scan("HomeNet")));
		ListView friends = (ListView) tab.findViewById(R.id.searchViewFriendList);
		// The broadcast is sent again on every poll, so the results arrive whenever the tab starts
		// listening.
		AppRun.waitUntil(() -> {
			tab.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			return friends.getChildCount() > 0;
		});
		return friends;
	}

	@Test
	public void tabShowsItsScreen() throws Exception {
		start();
		String shown = AppRun.texts(tab.getWindow().getDecorView());
		for (String part : new String[] { "手机", "电脑", "搜索好友", "创建连接", "图片", "音乐", "视频", "安装包", "文档", "接收记录", "发送记录" }) {
			assertTrue(shown, shown.contains(part));
		}
		AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/wireless/tab.png"));
	}

	@Test
	public void searchListsFriendsByName() throws Exception {
		ListView friends = searchFriends();
		// Of the two scan results only the leyong_ one is listed; HomeNet is left out.
		assertEquals(1, friends.getCount());
		assertEquals("小明", AppRun.texts(friends));
		assertEquals(View.VISIBLE, tab.findViewById(R.id.wifi_phone_search).getVisibility());
		AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/wireless/search.png"));
	}

	@Test
	public void createConnectionSaysHotspotUnsupported() {
		start();
		tab.findViewById(R.id.newap).performClick();
		// The tap ends in a failure text, which arrives after the attempt and is therefore polled.
		AppRun.waitUntil(() -> text(R.id.connectMsgView).contains("创建连接失败"));
	}

	@Test
	public void tapFriendConnectsUntilDeviceSteps() {
		ListView friends = searchFriends();
		// Tapping the friend hides the search panel at once, then the connecting text follows.
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		assertEquals(View.GONE, tab.findViewById(R.id.wifi_phone_search).getVisibility());
		AppRun.waitUntil(() -> text(R.id.connectMsgView).equals("正在连接 小明"));
		// the stand-in never joins the friend's network, so connectAP stops before its address lookup
		WifiManager wifi = (WifiManager) tab.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		assertFalse(String.valueOf(wifi.getConnectionInfo().getSSID()).contains("leyong_"));
	}

	@Test
	public void linkHelpMaskShowsOnlyTheFirstTime() {
		// AppSetting keeps its preferences in a static: make this the first run
		AppSetting.getInstance().init(RuntimeEnvironment.getApplication());
		AppSetting.getInstance().setIsFirstRunLinkFriend(true);
		start();
		AppRun.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof CustomDialogMask
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog mask = ShadowDialog.getLatestDialog();
		assertTrue(AppRun.texts(mask.getWindow().getDecorView()).contains("搜索好友"));
		// While the mask shows, the first tab cannot be clicked. Tapping the mask closes it and
		// makes the tab clickable again.
		assertFalse(FileManager.tabHost.getTabWidget().getChildAt(0).isClickable());
		mask.findViewById(R.id.mask_linkbutton_layout_parent).performClick();
		assertFalse(mask.isShowing());
		assertTrue(FileManager.tabHost.getTabWidget().getChildAt(0).isClickable());
		// Leaving and coming back does not show the mask again: the first-run flag is now false
		// and only one dialog was ever shown.
		FileManager.tabHost.setCurrentTab(0);
		FileManager.tabHost.setCurrentTab(2);
		AppRun.idle();
		assertFalse(AppSetting.getInstance().getIsFirstRunLinkFriend());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void sharedFileGoesToTheWirelessTab() throws Exception {
		DIR.mkdirs();
		File shared = new File(DIR, "shared.txt");
		shared.createNewFile();
		run = AppRun.start();
		run.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared)));
		AppRun.waitUntil(() -> FileManager.tabHost.getCurrentTab() == 2);
		tab = run.wifi();
		assertEquals("已选择1个文件，连接好友后发送", text(R.id.connectMsgView));
	}
}
