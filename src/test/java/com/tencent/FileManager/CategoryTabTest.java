/*
 * Runs the category tab under Robolectric with native graphics. Helpers make files on the
 * simulated SD card, start the app, wait for the category loaders, tap grid tiles, and then read
 * back the window's texts, screenshots and menus. startLoaded() is the usual entry: it waits on
 * FileUtil.GetDataFinish for the seven loaded categories and drains the started activities. Every
 * tap helper ends in settle(), so posted delays and worker threads finish before the assertions
 * run. The static dir holds the one folder a test made, and removeFiles deletes it after each
 * test.
 */
package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.tencent.FileManager.components.FileTypeProgressBar;
import com.tencent.LyFileManager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/** The category tab's main page: counts, storage, the category lists, thumbnails, tiles and menus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoryTabTest {
	/**
	 * Last folder made by files() or set by a test itself, so removeFiles knows what to delete; it
	 * stays null when a test made none.
	 */
	static File dir;

	/** Makes /mnt/sdcard/NAME with the named files, the n-th holding 100 * (n + 1) bytes. */
	static File files(String name, String... names) throws IOException {
		dir = new File("/mnt/sdcard/" + name);
		dir.mkdirs();
		for (int i = 0; i < names.length; i++) {
			FileOutputStream out = new FileOutputStream(new File(dir, names[i]));
			// The bytes are all zero and only the length matters: for a.txt, b.doc, c.mp3 and
			// d.mp4 that gives 100, 200, 300 and 400 bytes, the sizes the grid test reads back.
			out.write(new byte[100 * (i + 1)]);
			out.close();
		}
		return dir;
	}

	/**
	 * Deletes depth first, because File.delete fails on a non-empty folder; listFiles returns null
	 * for a plain file, which ends the recursion.
	 */
	static void remove(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			remove(children[i]);
		}
		file.delete();
	}

	@After
	public void removeFiles() {
		if (dir != null) {
			remove(dir);
		}
	}

	/** Starts the app as a fresh process does, and waits until every category has loaded. */
	static AppRun startLoaded() {
		FileUtil.resetAllMediaScannControl(true);
		AppRun run = AppRun.start();
		AppRun.waitUntil(() -> {
			// Only the first seven flags are awaited, one for each loaded category.
			for (int i = 0; i < 7; i++) {
				if (!FileUtil.GetDataFinish[i]) {
					return false;
				}
			}
			return true;
		});
		settle();
		// Drains the intents queued during start, so that a later getNextStartedActivity sees only
		// what the test itself caused.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		return run;
	}

	/** Lets the clock run a second, so posted delays pass and worker threads finish. */
	static void settle() {
		// Each of the ten rounds advances the main looper clock by 100 ms, one second in all, with
		// 30 ms of real sleep so background threads can post their results.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void open(AppRun run, int category) {
		GridView grid = (GridView) run.category().findViewById(R.id.categoryMainList);
		// The grid position doubles as the id, and child number category is taken as that tile, so
		// the grid must already be laid out.
		grid.performItemClick(grid.getChildAt(category), category, category);
		settle();
	}

	static String shown(AppRun run, String png) throws IOException {
		AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/category/" + png + ".png"));
		return AppRun.texts(run.category().getWindow().getDecorView());
	}

	static void shot(Dialog dialog, String png) throws IOException {
		AppRun.screenshot(dialog, new File("target/category/" + png + ".png"));
	}

	/** The list of the category page shown. */
	static ListView list(AppRun run) {
		return find(run.category().getWindow().getDecorView());
	}

	private static ListView find(View view) {
		// Each category page can hold a list with this id, and only the one whose parent is shown
		// belongs to the visible page; the search is depth first and returns null when nothing
		// matches.
		if (view.getId() == R.id.categoryfileList && ((View) view.getParent()).isShown()) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The row of the shown list that names the file. */
	static View row(AppRun run, String name) {
		ListView list = list(run);
		// Only attached children are searched, so the row must be on screen; the failure message
		// lists every text of the list.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppRun.texts(list.getChildAt(i)).contains(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name + " in " + AppRun.texts(list));
	}

	static void back(AppRun run) {
		// Calls the activity's key handler directly rather than dispatching the event through the
		// window.
		run.category().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
	}

	@Test
	public void gridShowsCountsAndSizesAndRefusesATileStillLoading() throws Exception {
		files("cat_grid", "a.txt", "b.doc", "c.mp3", "d.mp4");
		ContentProvider media = RuntimeEnvironment.getApplication().getContentResolver()
				.acquireContentProviderClient("media").getLocalContentProvider();
		AppRun run;
		// While this monitor is held the loaders stay blocked, so category 2 is still loading when
		// its tile is tapped; leaving the block lets them go on.
		synchronized (media) {
			FileUtil.resetAllMediaScannControl(true);
			run = AppRun.start();
			// every loader first asks the media provider whether the scanner runs, and waits here
			open(run, 2);
			assertEquals("列表正在加载，请稍候", ShadowToast.getTextOfLatestToast());
			assertTrue(run.category().getMainPage().isShow());
		}
		// Waits only for the categories the four files fall into: positions 2, 3 and 5.
		AppRun.waitUntil(() -> FileUtil.GetDataFinish[2] && FileUtil.GetDataFinish[3] && FileUtil.GetDataFinish[5]);
		settle();
		String main = shown(run, "main");
		// a.txt at 100 bytes and b.doc at 200 make the documents' 300B; c.mp3 is the one music
		// file at 300B and d.mp4 the one video at 400B; with no images the size is 0B.
		assertTrue(main, main.contains("音乐(1) | 300B | 文档(2) | 300B | 图片(0) | 0B | 视频(1) | 400B | 最近访问 | 保险箱"));
		// no size is kept for the favourites
		assertTrue(main, main.contains("我的收藏(0) | 安装包("));
	}

	@Test
	public void storageTextAndBar() throws Exception {
		AppRun run = startLoaded();
		assertTrue(shown(run, "storage").endsWith("SD卡：已用4.00 GB，共8.00 GB | 可用：4.00 GB"));
		FileTypeProgressBar bar = (FileTypeProgressBar) run.category().findViewById(R.id.progressbar_updown);
		// Reads the bar's private level field by reflection.
		assertEquals(5000, (int) ReflectionHelpers.getField(bar, "mDocumentLevel"));
	}

	@Test
	public void eachCategoryOpensItsListAndBackReturns() throws Exception {
		files("cat_lists", "a.txt", "b.apk", "c.mp3", "d.mp4");
		AppRun run = startLoaded();
		// Grid position i must open the page whose title and first row are shows[i]; pages with no
		// matching file show the empty text.
		String[] shows = { "我的收藏 | 没有文件", "安装包 | b.apk", "音乐 | c.mp3", "文档 | a.txt", "图片 | 没有文件",
				"视频 | d.mp4", "最近访问 | 没有文件" };
		for (int i = 0; i < shows.length; i++) {
			open(run, i);
			String page = shown(run, "list" + i);
			assertTrue(page, page.startsWith(" 分类 |  " + shows[i]));
			// An open list hides the main page until back shows it again, checked for every
			// category in turn.
			assertFalse(run.category().getMainPage().isShow());
			back(run);
			assertTrue(run.category().getMainPage().isShow());
		}
	}

	@Test
	public void thumbnailsOfImagesAndApksAndTheInstalledMark() throws Exception {
		files("cat_thumbs");
		Bitmap noise = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
		// The fixed seed gives the same noise on every run, and the 0xff000000 mask makes every
		// pixel opaque.
		Random random = new Random(1);
		for (int i = 0; i < 120 * 120; i++) {
			noise.setPixel(i % 120, i / 120, 0xff000000 | random.nextInt());
		}
		FileOutputStream out = new FileOutputStream(new File(dir, "p.png"));
		noise.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// the app's own package, built by aapt: an installed APK with an icon
		Files.copy(new File("target/resources.ap_").toPath(), new File(dir, "own.apk").toPath());
		AppRun run = startLoaded();
		open(run, 4);
		// Thumbnails load in the background, so the row's icon is read only once ThumbCache holds
		// the entry.
		AppRun.waitUntil(() -> ThumbCache.getSelf().getThumb(dir + "/p.png") != null);
		settle();
		ImageView icon = (ImageView) row(run, "p.png").findViewById(R.id.fileIcon);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		shown(run, "thumbs4");
		back(run);
		open(run, 1);
		AppRun.waitUntil(() -> ThumbCache.getSelf().getThumb(dir + "/own.apk") != null);
		settle();
		assertTrue(shown(run, "thumbs1").contains("own.apk"));
		assertEquals("已安装", AppRun.texts(row(run, "own.apk").findViewById(R.id.installhint)));
		assertTrue(((ImageView) row(run, "own.apk").findViewById(R.id.fileIcon)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void bluetoothTileOpensItsFolderInTheDirectoryTab() throws Exception {
		// Set only so that removeFiles deletes the folder the tile makes.
		dir = new File("/mnt/sdcard/bluetooth");
		AppRun run = startLoaded();
		// Position 8 is the bluetooth tile: it must switch to tab 1 and leave the folder existing
		// and listed there.
		open(run, 8);
		assertEquals(1, FileManager.tabHost.getCurrentTab());
		assertTrue(dir.isDirectory());
		String sd = AppRun.texts(run.sdcard().getWindow().getDecorView());
		assertTrue(sd, sd.contains("bluetooth"));
	}

	@Test
	public void aboutShowsItsTextAndLinks() throws Exception {
		AppRun run = startLoaded();
		assertTrue(AppRun.menu(run.category(), R.id.menu_about));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("关于", shadowOf(about).getTitle().toString());
		String text = AppRun.texts(about.getWindow().getDecorView());
		assertTrue(text, text.contains("乐用文件管理1.2") && text.contains("www.example.com/weibo"));
		shot(about, "about");
	}

	@Test
	public void optionsMenuShowsWhatEachPageMakesVisible() throws Exception {
		AppRun run = startLoaded();
		// A RoboMenu receives all seven items from onCreateOptionsMenu, and each
		// onPrepareOptionsMenu call then sets which of them are visible for the page shown.
		Menu menu = new RoboMenu(run.category());
		run.category().onCreateOptionsMenu(menu);
		assertEquals(7, menu.size());
		run.category().onPrepareOptionsMenu(menu);
		assertEquals("意见反馈|检查更新|关于", visible(menu));
		// A document list (position 3) shows only the refresh item; the recent list (position 6)
		// shows only its clear item.
		open(run, 3);
		run.category().onPrepareOptionsMenu(menu);
		assertEquals("刷新", visible(menu));
		back(run);
		open(run, 6);
		run.category().onPrepareOptionsMenu(menu);
		assertEquals("清空列表", visible(menu));
	}

	/**
	 * Joins the titles of the visible items with "|", in menu order.
	 */
	private static String visible(Menu menu) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				out.append(out.length() > 0 ? "|" : "").append(menu.getItem(i).getTitle());
			}
		}
		return out.toString();
	}
}
