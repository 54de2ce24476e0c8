/*
 * Drives the category tab's search page through the running app. setUp writes six small files into
 * one card folder, starts the app with AppRun and waits until the category counts include them.
 * Each test then opens the page by a tap or a key, types through type(), and reads back the page's
 * texts, its result list and any started intents. Every helper looks its view up again through
 * page(), so it follows the category activity's current window. tearDown removes the files, so
 * every test starts from the same six.
 */
package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.tencent.LyFileManager.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/** The category tab's search page (SearchView), driven from the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {
	/**
	 * Fixed folder on the emulated card, shared by every test: setUp creates it and tearDown
	 * empties it and removes it.
	 */
	private static final File DIR = new File("/mnt/sdcard/searchtest");
	/**
	 * Names built around the keyword "key": mixed case, the keyword at different positions, a near
	 * miss and a file type no category counts; the result order and count checks below depend on
	 * exactly these six.
	 */
	private static final String[] FILES = { "Key.txt", "akey.wav", "bkey.mp3", "mykey.mp4", "kelp.mp4", "key.bin" };
	private AppRun run;

	@Before
	public void setUp() throws Exception {
		DIR.mkdirs();
		for (String name : FILES) {
			// Each file holds its own name as bytes, so none of them is empty.
			FileOutputStream out = new FileOutputStream(new File(DIR, name));
			out.write(name.getBytes());
			out.close();
		}
		run = AppRun.start();
		// Music bkey.mp3 and akey.wav, document Key.txt, video mykey.mp4 and kelp.mp4 give counts
		// 2, 1 and 2. Waiting for them in that order means no test searches before the category
		// scan has seen the new files.
		AppRun.waitUntil(() -> AppRun.texts(page()).matches(".*音乐\\(2\\).*文档\\(1\\).*视频\\(2\\).*"));
	}

	@After
	public void tearDown() {
		// The files go before the folder because File.delete does not remove a folder that still
		// has entries.
		for (File f : DIR.listFiles()) {
			f.delete();
		}
		DIR.delete();
	}

	private View page() {
		return run.category().getWindow().getDecorView();
	}

	private View find(int id) {
		return page().findViewById(id);
	}

	private EditText field() {
		return (EditText) find(R.id.search_view);
	}

	private ListView list() {
		return (ListView) find(R.id.search_result_list);
	}

	private boolean searchShown() {
		// The page counts as open only when its field is visible and the main page's input box is
		// not. The null check comes first because findViewById gives null when the page is not in
		// the window.
		return find(R.id.search_view) != null && field().isShown() && !find(R.id.search_inputView).isShown();
	}

	private void key(int code) {
		// Only the ACTION_DOWN half of the key is sent, to the category activity, and AppRun.idle
		// then runs the pending work before the caller asserts.
		run.category().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		AppRun.idle();
	}

	private void touchMainSearchField() {
		View field = find(R.id.search_inputView);
		long now = SystemClock.uptimeMillis();
		// A down and an up at (5, 5) inside the input box, with the same timestamps, make one tap.
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		AppRun.idle();
	}

	/** Types into the search field key by key, each search done before the next key. */
	private void type(String text) {
		// Appending one character at a time makes every prefix its own search: for "key" the page
		// searches "k", then "ke", then "key".
		for (char c : text.toCharArray()) {
			field().append(String.valueOf(c));
			AppRun.waitUntil(() -> list().getAdapter() != null);
		}
	}

	private void clearField() {
		field().setText("");
		AppRun.waitUntil(() -> list().getAdapter() != null);
	}

	private void screenshot(String name) throws Exception {
		// Draws the whole host window, tab bar included, into target/search/.
		AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/search/" + name + ".png"));
	}

	@Test
	public void opensFromMainFieldAndSearchKeyOnAnyTab() throws Exception {
		touchMainSearchField();
		assertTrue(searchShown());
		screenshot("open");
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(searchShown());

		key(KeyEvent.KEYCODE_SEARCH);
		assertTrue(searchShown());
		key(KeyEvent.KEYCODE_BACK);

		// From another tab, the search key sent to the host switches to tab 0 and opens the page,
		// and FileManager.mSeachKeyToSearchView is 0 again afterwards.
		FileManager.tabHost.setCurrentTab(1);
		AppRun.idle();
		run.group.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		AppRun.idle();
		assertEquals(0, FileManager.tabHost.getCurrentTab());
		assertTrue(searchShown());
		assertEquals(0, FileManager.mSeachKeyToSearchView);
	}

	@Test
	public void keywordFindsCategoryFilesByPositionThenName() throws Exception {
		touchMainSearchField();
		type("key");
		screenshot("key");
		// key.bin is in no category; kelp.mp4 matches only "ke", one key earlier
		assertEquals("key | Key.txt | " + DIR + "/Key.txt | bkey.mp3 | " + DIR + "/bkey.mp3 | akey.wav | "
				+ DIR + "/akey.wav | mykey.mp4 | " + DIR + "/mykey.mp4", AppRun.texts((View) field().getParent()));
		// The first row is Key.txt, so its icon must be created from the text-file drawable
		// resource.
		ImageView icon = (ImageView) list().getChildAt(0).findViewById(R.id.resultFileIcon);
		assertEquals(R.drawable.file_txt_icon, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void noMatchShowsNoResultAndClearedFieldShowsNothing() throws Exception {
		touchMainSearchField();
		type("zzz");
		screenshot("none");
		assertEquals("zzz | 没有找到相关文件", AppRun.texts((View) field().getParent()));
		assertEquals(0, list().getCount());
		clearField();
		assertEquals("", AppRun.texts((View) field().getParent()));

		// Uppercase "KEY" still finds the same four rows as "key", so case is ignored when
		// matching.
		type("KEY");
		assertEquals(4, list().getCount());
		clearField();
		assertEquals(0, list().getCount());
		assertEquals("", AppRun.texts((View) field().getParent()));
	}

	@Test
	public void tapOnResultViewsTheFileByItsMimeType() throws Exception {
		touchMainSearchField();
		type("key");
		ShadowActivity shadow = Shadows.shadowOf(run.category());
		// Drains every intent started so far, so the next getNextStartedActivity sees only what a
		// click starts.
		while (shadow.getNextStartedActivity() != null) {
		}
		// Row 1 is bkey.mp3. Once its file is deleted, tapping the row starts nothing.
		new File(DIR, "bkey.mp3").delete();
		list().performItemClick(list().getChildAt(1), 1, 1);
		assertNull(shadow.getNextStartedActivity());

		// Row 0, Key.txt, opens with ACTION_VIEW on its file URI and the text/plain type that goes
		// with .txt.
		list().performItemClick(list().getChildAt(0), 0, 0);
		Intent view = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(DIR, "Key.txt")), view.getData());
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void backOrLeavingTheTabClosesThePage() throws Exception {
		touchMainSearchField();
		type("key");
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(searchShown());
		assertTrue(find(R.id.search_inputView).isShown());
		assertEquals("", field().getText().toString());

		touchMainSearchField();
		type("key");
		// Leaving for tab 1 clears the typed text at once, and coming back to tab 0 shows the main
		// page rather than the search page.
		FileManager.tabHost.setCurrentTab(1);
		AppRun.idle();
		assertEquals("", field().getText().toString());
		FileManager.tabHost.setCurrentTab(0);
		AppRun.idle();
		assertFalse(searchShown());
		screenshot("back");
	}
}
