/*
 * Checks the app's start through AppRun: the host with its three tab activities and their screens,
 * the guide on first start, the no-card view and how media broadcasts switch it, tab switching
 * with the search key, and leaving with two backs. Each test makes its own run and tearDown
 * finishes it, so statics such as FileManager.tabHost belong to the current start. Only the first
 * test creates the card folder, and tearDown removes it in every case.
 */
package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.FileManager.fragments.SDCardFragment;
import com.tencent.FileManager.fragments.SplashViewActivity;
import com.tencent.FileManager.fragments.WifiActivity;
import com.tencent.FileManager.types.FileItem;
import com.tencent.LyFileManager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The start: FileManager in its host with its three tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Its name has to appear in the folder tab's list, which the first test waits for.
	 */
	private final File dir = new File("/mnt/sdcard/StartTest");
	private AppRun run;

	@After
	public void tearDown() {
		if (run != null) {
			run.finish();
		}
		new File(dir, "a.txt").delete();
		dir.delete();
	}

	@Test
	public void startShowsThreeTabsWithTheirScreens() throws Exception {
		dir.mkdirs();
		// Created before the start, so the folder tab's first listing already holds the folder.
		new File(dir, "a.txt").createNewFile();
		run = AppRun.start();
		assertEquals(3, FileManager.tabHost.getTabWidget().getTabCount());
		assertEquals("分类浏览", AppRun.texts(FileManager.tabHost.getTabWidget().getChildTabViewAt(0)));
		assertEquals("目录浏览", AppRun.texts(FileManager.tabHost.getTabWidget().getChildTabViewAt(1)));
		assertEquals("无线传输", AppRun.texts(FileManager.tabHost.getTabWidget().getChildTabViewAt(2)));
		assertTrue(run.tab(0) instanceof FileCategoryFragment);
		assertTrue(run.tab(1) instanceof SDCardFragment);
		assertTrue(run.tab(2) instanceof WifiActivity);
		assertEquals(0, FileManager.tabHost.getCurrentTab());
		GridView grid = (GridView) run.category().findViewById(R.id.categoryMainList);
		assertEquals(9, grid.getAdapter().getCount());
		// The card-size text is filled in after the start returns, so it is polled rather than
		// read once.
		AppRun.waitUntil(() -> ((TextView) run.category().findViewById(R.id.sdTextView)).getText().toString()
				.contains("8.00 GB"));
		ListView files = (ListView) run.sdcard().findViewById(R.id.fileListView);
		// The folder list can also fill after the start, so the loop polls until an item named
		// StartTest is in the adapter.
		AppRun.waitUntil(() -> {
			for (int i = 0; i < files.getAdapter().getCount(); i++) {
				if ("StartTest".equals(((FileItem) files.getAdapter().getItem(i)).mFileName)) {
					return true;
				}
			}
			return false;
		});
		// an intent with no action, and a shared picture that is gone, leave the start as it is
		run.controller.newIntent(new Intent(run.group, FileManager.class));
		run.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM,
				Uri.parse("content://media/external/images/media/999")));
		AppRun.idle();
		assertEquals(0, FileManager.tabHost.getCurrentTab());
	}

	@Test
	public void firstStartShowsTheGuideOnceAVersion() {
		run = AppRun.start();
		// The first start launches the guide activity, picked up from the application's started
		// activities.
		Intent guide = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashViewActivity.class.getName(), guide.getComponent().getClassName());
		// The guide is built from the very intent the app sent, and setup() takes it through
		// create, start, resume and visible.
		SplashViewActivity first = Robolectric.buildActivity(SplashViewActivity.class, guide).setup().get();
		ViewPager pages = (ViewPager) first.findViewById(R.id.guidePages);
		assertEquals(3, pages.getAdapter().getCount());
		assertEquals(3, ((ViewGroup) first.findViewById(R.id.viewGroup)).getChildCount());
		// Goes to the last of the three pages before tapping the enter button.
		pages.setCurrentItem(2);
		first.findViewById(R.id.enter_main_page).performClick();
		assertTrue(first.isFinishing());
		// A second guide for the same version finishes already in create, so the guide shows once
		// per version.
		ActivityController<SplashViewActivity> later = Robolectric.buildActivity(SplashViewActivity.class, guide).create();
		assertTrue(later.get().isFinishing());
	}

	@Test
	public void noCardShowsItsViewAndMediaBroadcastsSwitchIt() {
		// With the card removed, the host shows the no-card view in place of the tab host.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		run = AppRun.start();
		assertNotNull(run.group.findViewById(R.id.textView1));
		assertNull(run.group.findViewById(R.id.tabhost));
		Uri card = Uri.parse("file:///mnt/sdcard");
		// Mounting alone only changes the message text. The tab host appears after the media
		// scanner finishes, and an eject removes it and shows the no-card text again.
		run.group.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
		AppRun.idle();
		assertEquals(run.group.getString(R.string.update_sdcard),
				((TextView) run.group.findViewById(R.id.textView1)).getText().toString());
		run.group.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, card));
		AppRun.idle();
		assertNotNull(run.group.findViewById(R.id.tabhost));
		run.group.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, card));
		AppRun.idle();
		assertNull(run.group.findViewById(R.id.tabhost));
		assertEquals("没有SD卡", ((TextView) run.group.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void tabsSwitchAndTheSearchKeyGoesToTheCategoryTab() {
		run = AppRun.start();
		FileManager.tabHost.setCurrentTab(1);
		AppRun.idle();
		// Only the selected tab's window is shown; the category window is hidden while tab 1 is
		// current.
		assertTrue(run.sdcard().getWindow().getDecorView().isShown());
		assertTrue(!run.category().getWindow().getDecorView().isShown());
		FileManager.tabHost.setCurrentTab(2);
		AppRun.idle();
		assertTrue(run.wifi().getWindow().getDecorView().isShown());
		// The key goes to the host, not to a tab, and the host moves to the category tab.
		run.group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		AppRun.idle();
		assertEquals(0, FileManager.tabHost.getCurrentTab());
		assertTrue(run.category().getWindow().getDecorView().isShown());
	}

	@Test
	public void backTwiceOnTheMainPageExits() {
		run = AppRun.start();
		FileCategoryFragment category = run.category();
		// The first back only shows a toast and leaves exitStatus null. The second sets status 0
		// and finishes the activity.
		category.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast());
		assertNull(AppRun.exitStatus);
		category.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Integer.valueOf(0), AppRun.exitStatus);
		assertTrue(category.isFinishing());
		// started again in the same process, it counts its clicks on
		run.finish();
		run = AppRun.start();
		assertEquals(9, ((GridView) run.category().findViewById(R.id.categoryMainList)).getAdapter().getCount());
	}
}
