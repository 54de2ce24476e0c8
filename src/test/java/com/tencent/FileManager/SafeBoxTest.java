package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.FileManager.components.SafeBoxSlideRunView;
import com.tencent.LyFileManager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The safe box, run from the start: tile 7 of the category tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SafeBoxTest {
	static final File DIR = new File("/mnt/sdcard/safeboxtest");
	static final File BOXES = new File("/mnt/sdcard/.LYSafeBox");
	AppRun run;

	@Before
	public void setUp() throws IOException {
		DIR.mkdirs();
	}

	@After
	public void tearDown() {
		delete(DIR);
		for (String pin : new String[] { "135790", "246802" }) {
			delete(new File(BOXES, SafeBoxHandle.encodeMD5String(pin)));
		}
		new File(BOXES, ".nomedia").delete();
	}

	static void delete(File f) {
		File[] list = f.listFiles();
		if (list != null) {
			for (File c : list) {
				delete(c);
			}
		}
		f.delete();
	}

	static File file(String name, String text) throws IOException {
		File f = new File(DIR, name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes());
		// Pictures count from 10 KB on.
		out.write(new byte[name.endsWith(".jpg") ? 11000 : 0]);
		out.close();
		return f;
	}

	View lock() {
		return run.category().mSafeBoxView.GetView();
	}

	SafeBoxSlideRunView slide() {
		return (SafeBoxSlideRunView) lock().findViewById(R.id.OpenRunView);
	}

	/** Tile 7 of the category tab. */
	void tile7() {
		GridView grid = (GridView) run.category().findViewById(R.id.categoryMainList);
		AppRun.waitUntil(() -> grid.getChildCount() > 7);
		grid.performItemClick(grid.getChildAt(7), 7, 7);
		AppRun.idle();
		if (run.category().mSafeBoxView != null && lock().isShown()) {
			draw(slide());
		}
	}

	/** Taps crumb i of a path bar (it reads the press by its screen position). */
	static void crumb(View bar, int i) {
		View c = ((android.view.ViewGroup) ((android.view.ViewGroup) bar).getChildAt(0)).getChildAt(i);
		int[] at = new int[2];
		c.getLocationOnScreen(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			long t = SystemClock.uptimeMillis();
			MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + c.getWidth() / 2f, at[1] + c.getHeight() / 2f, 0);
			e.offsetLocation(-at[0], -at[1]);
			c.dispatchTouchEvent(e);
		}
		AppRun.idle();
	}

	/** SafeBoxSlideRunView acts in onDraw: each touch is followed by a draw. */
	static void draw(View v) {
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		AppRun.idle();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		draw(v);
	}

	/** Draws the opening run until the lock page hides. */
	void runOpens() {
		AppRun.waitUntil(() -> {
			draw(slide());
			return run.category().mSafeBoxView.Ishide();
		});
	}

	Dialog createDialog(String pin, String again) {
		touch(slide(), MotionEvent.ACTION_DOWN, 40, 40);
		touch(slide(), MotionEvent.ACTION_UP, 40, 40);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.createsafebox_inputpassword)).setText(pin);
		((EditText) d.findViewById(R.id.createsafebox_surepassword)).setText(again);
		d.findViewById(R.id.createsafebox_sure).performClick();
		AppRun.idle();
		return d;
	}

	void createBox(String pin) {
		tile7();
		createDialog(pin, pin);
		ShadowDialog.getLatestDialog().findViewById(R.id.open_immediately).performClick();
		runOpens();
	}

	/** Slides the knob to the right: PasswordDialog. */
	Dialog slideOpen() {
		SafeBoxSlideRunView v = slide();
		float y = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, y);
		touch(v, MotionEvent.ACTION_MOVE, v.getWidth() - 2, y);
		Dialog before = ShadowDialog.getLatestDialog();
		AppRun.waitUntil(() -> {
			draw(v);
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d != before && d.isShowing() || d != null && d.findViewById(R.id.messageText) != null && d.isShowing();
		});
		touch(v, MotionEvent.ACTION_UP, v.getWidth() - 2, y);
		return ShadowDialog.getLatestDialog();
	}

	static void type(Dialog d, String pin) {
		int[] keys = { R.id.keyboard0, R.id.keyboard1, R.id.keyboard2, R.id.keyboard3, R.id.keyboard4,
				R.id.keyboard5, R.id.keyboard6, R.id.keyboard7, R.id.keyboard8, R.id.keyboard9 };
		for (char c : pin.toCharArray()) {
			d.findViewById(keys[c - '0']).performClick();
		}
		AppRun.idle();
	}

	void openBox(String pin) {
		tile7();
		runOpensWith(pin);
	}

	void runOpensWith(String pin) {
		draw(slide());
		type(slideOpen(), pin);
		runOpens();
	}

	/** The path bar of the box's contents (category page 7). */
	View page() {
		return run.category().findViewById(R.id.categoryPathNavigationBar);
	}

	ListView boxList() {
		return (ListView) run.category().findViewById(R.id.categoryfileList);
	}

	/** Lays a list out (the looper draws nothing by itself) and returns its shown rows' texts. */
	static String rows(ListView list) {
		AppRun.idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getLeft() + 320, list.getTop() + 400);
		return AppRun.texts(list);
	}

	static View row(ListView list, String text) {
		AppRun.waitUntil(() -> rows(list).contains(text));
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppRun.texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError(text);
	}

	static void click(ListView list, String text) {
		View r = row(list, text);
		int pos = list.getPositionForView(r);
		list.performItemClick(r, pos, list.getItemIdAtPosition(pos));
		AppRun.idle();
	}

	/** Checks a row of the box's list: toolbar_2 comes up. */
	void select(String name) {
		row(boxList(), name).findViewById(R.id.handleCheckbox).performClick();
		AppRun.idle();
	}

	void back() {
		run.category().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.idle();
	}

	/** Moves files into the open box as its importers do. */
	void moveIn(File... files) {
		java.util.ArrayList<String> paths = new java.util.ArrayList<String>();
		for (File f : files) {
			paths.add(f.getAbsolutePath());
		}
		new com.tencent.FileManager.components.dialogs.MoveToSafeBoxDialog(run.category()).selectFileMovetoSafeBox(paths);
		AppRun.waitUntil(() -> !files[files.length - 1].exists());
		AppRun.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	static File inBox(String pin) {
		return new File(BOXES, SafeBoxHandle.encodeMD5String(pin));
	}

	@Test
	public void tile7ShowsTheLockPageWhosePathGoesBackToMain() throws Exception {
		run = AppRun.start();
		tile7();
		assertTrue(lock().isShown());
		draw(slide());
		AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/safebox/lock.png"));
		assertTrue(AppRun.texts(lock()).contains("保险箱"));
		crumb(lock().findViewById(R.id.OpenRunView_path_navigation_bar), 0);
		assertFalse(lock().isShown());
		assertTrue(run.category().findViewById(R.id.categoryMainList).isShown());
	}

	@Test
	public void createChecksThePinTwiceThenOpensTheNewBox() throws Exception {
		run = AppRun.start();
		tile7();
		createDialog("1357", "1357");
		assertEquals("密码不能少于6位数字！", ShadowToast.getTextOfLatestToast());
		Dialog d = createDialog("135790", "135791");
		assertEquals("两次输入的密码不相同！", ShadowToast.getTextOfLatestToast());
		d.dismiss();
		d = createDialog("135790", "135790");
		Dialog ok = ShadowDialog.getLatestDialog();
		assertTrue(AppRun.texts(ok.getWindow().getDecorView()).contains("保险箱创建成功"));
		AppRun.screenshot(ok.getWindow().getDecorView(), new File("target/safebox/created.png"));
		assertTrue(new File(BOXES, SafeBoxHandle.encodeMD5String("135790")).isDirectory());
		ok.findViewById(R.id.open_immediately).performClick();
		runOpens();
		assertTrue(page().isShown());
		// The same PIN again: its box exists.
		back();
		tile7();
		createDialog("135790", "135790");
		assertTrue(AppRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("保险箱已存在"));
	}

	@Test
	public void slideAndPinOpenTheBox() throws Exception {
		run = AppRun.start();
		createBox("135790");
		back();
		tile7();
		Dialog pwd = slideOpen();
		AppRun.screenshot(pwd.getWindow().getDecorView(), new File("target/safebox/password.png"));
		type(pwd, "111111");
		assertEquals("该保险箱不存在！", ShadowToast.getTextOfLatestToast());
		TextView message = (TextView) pwd.findViewById(R.id.messageText);
		System.out.println("wrong: " + message.getText());
		assertTrue(lock().isShown());
		type(pwd, "135790");
		assertFalse(pwd.isShowing());
		draw(slide());
		AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/safebox/opening.png"));
		runOpens();
		assertTrue(page().isShown());
		assertFalse(lock().isShown());
	}

	@Test
	public void theBoxListsItsFilesByOriginalNameNewestFirst() throws Exception {
		File old = file("old.txt", "o");
		old.setLastModified(System.currentTimeMillis() - 100000);
		File sub = new File(DIR, "sub");
		File inner = file("sub/inner.txt", "i");
		File news = file("new.txt", "n");
		run = AppRun.start();
		createBox("135790");
		moveIn(old, sub, news);
		back();
		openBox("135790");
		String listed = rows(boxList());
		System.out.println("listed: " + listed);
		assertTrue(listed, listed.indexOf("new.txt") < listed.indexOf("old.txt"));
		AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/safebox/contents.png"));
		click(boxList(), "sub");
		assertTrue(rows(boxList()).contains("inner.txt"));
		assertFalse(rows(boxList()).contains("old.txt"));
		crumb(page(), 1);
		assertTrue(rows(boxList()).contains("old.txt"));
		click(boxList(), "new.txt");
		Intent view = Shadows.shadowOf(run.category()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void importByKindMovesTheChosenFilesIn() throws Exception {
		File pic = file("p.jpg", "j");
		File song = file("s.mp3", "m");
		File film = file("v.mp4", "v");
		run = AppRun.start();
		DataManager.getInstance().updateCollection(pic.getAbsolutePath(), 4, 8);
		createBox("135790");
		View importer = run.category().findViewById(R.id.importfile_button);
		int[] buttons = { R.id.safebox_import_pic, R.id.safebox_import_musice, R.id.safebox_import_video };
		String[] names = { "p.jpg", "s.mp3", "v.mp4" };
		for (int i = 0; i < 3; i++) {
			importer.performClick();
			AppRun.idle();
			AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/safebox/import" + i + ".png"));
			run.category().findViewById(buttons[i]).performClick();
			Dialog picker = ShadowDialog.getLatestDialog();
			ListView list = (ListView) picker.findViewById(R.id.wtfilelistpath);
			System.out.println("picker " + i + ": " + AppRun.texts(picker.getWindow().getDecorView()) + " rows " + rows(list) + " count " + list.getAdapter().getCount());
			click(list, names[i]);
			picker.findViewById(R.id.selected_send).performClick();
			String name = names[i];
			AppRun.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && rows(boxList()).contains(name));
		}
		assertFalse(pic.exists() || song.exists() || film.exists());
		assertFalse(DataManager.getInstance().isInCollection(pic.getAbsolutePath()));
		for (java.util.Map<String, Object> m : DataManager.getInstance().mArrayCategory[4].mFileInfo) {
			assertFalse(pic.getAbsolutePath().equals(m.get("filePath")));
		}
	}

	@Test
	public void importAnyFileBrowsesTheSdCard() throws Exception {
		file("any.bin", "a");
		run = AppRun.start();
		createBox("246802");
		run.category().findViewById(R.id.importfile_button).performClick();
		run.category().findViewById(R.id.safebox_import_file).performClick();
		Dialog browser = ShadowDialog.getLatestDialog();
		ListView list = (ListView) ((android.view.ViewGroup) browser.findViewById(R.id.select_file)).getChildAt(0);
		click(list, DIR.getName());
		click(list, "any.bin");
		AppRun.screenshot(browser.getWindow().getDecorView(), new File("target/safebox/importany.png"));
		browser.findViewById(R.id.selected_send).performClick();
		AppRun.waitUntil(() -> rows(boxList()).contains("any.bin"));
		assertFalse(new File(DIR, "any.bin").exists());
	}

	@Test
	public void moveOutRestoresTheNamesAndReportsAClash() throws Exception {
		File a = file("a.txt", "a");
		File b = file("b.txt", "b");
		run = AppRun.start();
		createBox("135790");
		moveIn(a, b);
		file("b.txt", "clash");
		for (String names : new String[] { "a.txt b.txt", "a.txt" }) {
			for (String name : names.split(" ")) {
				select(name);
			}
			assertTrue(run.category().findViewById(R.id.toolbar_2).isShown());
			run.category().findViewById(R.id.remove_from_safebox2).performClick();
			Dialog out = ShadowDialog.getLatestDialog();
			ListView folders = (ListView) ((android.view.ViewGroup) out.findViewById(R.id.select_folder)).getChildAt(0);
			click(folders, DIR.getName());
			AppRun.screenshot(out.getWindow().getDecorView(), new File("target/safebox/moveout.png"));
			out.findViewById(R.id.btn_move_to_here).performClick();
			AppRun.idle();
			if (out.isShowing()) {
				assertEquals("原位置已有同名文件", ShadowToast.getTextOfLatestToast());
				assertFalse(a.exists());
				out.findViewById(R.id.btn_move_cancel).performClick();
			}
		}
		AppRun.waitUntil(() -> a.exists() && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("a", new String(java.nio.file.Files.readAllBytes(a.toPath())));
		assertEquals("clash", new String(java.nio.file.Files.readAllBytes(b.toPath())));
		assertTrue(rows(boxList()).contains("b.txt"));
		assertFalse(rows(boxList()).contains("a.txt"));
	}

	@Test
	public void deleteInsideTheBoxAsksFirst() throws Exception {
		File a = file("a.txt", "a");
		run = AppRun.start();
		createBox("135790");
		moveIn(a);
		select("a.txt");
		run.category().findViewById(R.id.delete2).performClick();
		android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitUntil(() -> !rows(boxList()).contains("a.txt"));
		assertEquals(0, inBox("135790").list().length);
	}

	@Test
	public void anEmptyBoxCanBeDestroyed() throws Exception {
		run = AppRun.start();
		createBox("246802");
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(run.category());
		run.category().getMenuInflater().inflate(R.menu.category_menu, menu);
		run.category().onPrepareOptionsMenu(menu);
		android.view.MenuItem clear = menu.findItem(R.id.menu_category_clearsafebox);
		assertTrue(clear.isVisible());
		run.category().onOptionsItemSelected(clear);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertFalse(inBox("246802").exists());
		assertTrue(lock().isShown());
	}

	@Test
	public void leavingTheBoxLocksIt() throws Exception {
		file("sub/inner.txt", "i");
		run = AppRun.start();
		createBox("135790");
		back();
		assertTrue(run.category().findViewById(R.id.categoryMainList).isShown());
		tile7();
		assertTrue(lock().isShown());
		openBox("135790");
		moveIn(new File(DIR, "sub"));
		FileManager.tabHost.setCurrentTab(1);
		FileManager.tabHost.setCurrentTab(0);
		AppRun.idle();
		System.out.println("after tabs: lock " + lock().isShown() + " page " + page().isShown());
		assertTrue(lock().isShown());
		runOpensWith("135790");
		click(boxList(), "sub");
		// The app paused inside a folder of the box, then Back.
		run.controller.pause().resume();
		AppRun.idle();
		System.out.println("after pause: lock " + lock().isShown() + " page " + page().isShown());
		assertTrue(lock().isShown());
		back();
		System.out.println("after back: lock " + lock().isShown() + " page " + page().isShown());
		assertFalse(page().isShown() && !lock().isShown());
	}
}
