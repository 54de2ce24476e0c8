/*
 * Drives the safe box through the UI from the category tab. The tests cover leaving the lock page
 * by its path bar, creating a box with the PIN checks, opening it with the slider and keypad,
 * listing and browsing its contents, importing any file, moving out with a name clash, deleting,
 * destroying an empty box and locking again on leaving. Every test starts the app itself, and the
 * setup sends the movers' background work to the main looper so that it runs while the test idles.
 */
package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.LyFileManager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The safe box, run from the start: tile 7 of the category tab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SafeBoxTest extends SafeBoxRun {
	/**
	 * The movers change the category lists from their worker threads, so a frame the host draws
	 * meanwhile can find a list changed before it is told: these tests run them on the UI thread.
	 * SafeBoxImportTest runs them on their own threads.
	 */
	@Before
	public void moversOnTheUiThread() {
		android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
		// Each AsyncTask's work is posted to the main looper's handler, so it runs in order with
		// UI work whenever the test idles.
		ShadowPausedAsyncTask.overrideExecutor(main::post);
	}

	@Test
	public void tile7ShowsTheLockPageWhosePathGoesBackToMain() throws Exception {
		run = AppRun.start();
		tile7();
		assertTrue(lock().isShown());
		draw(slide());
		AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/safebox/lock.png"));
		assertTrue(AppRun.texts(lock()).contains("保险箱"));
		// Crumb 0 is the root of the lock page's path. Tapping it hides the lock page and shows
		// the category grid again.
		crumb(lock().findViewById(R.id.OpenRunView_path_navigation_bar), 0);
		assertFalse(lock().isShown());
		assertTrue(run.category().findViewById(R.id.categoryMainList).isShown());
	}

	@Test
	public void createChecksThePinTwiceThenOpensTheNewBox() throws Exception {
		run = AppRun.start();
		tile7();
		// A four-digit PIN is refused for being too short before the two entries are compared.
		createDialog("1357", "1357");
		assertEquals("密码不能少于6位数字！", ShadowToast.getTextOfLatestToast());
		// Six digits that differ in the second entry fail the match check instead. That dialog
		// stays open and is dismissed here.
		Dialog d = createDialog("135790", "135791");
		assertEquals("两次输入的密码不相同！", ShadowToast.getTextOfLatestToast());
		d.dismiss();
		d = createDialog("135790", "135790");
		Dialog ok = ShadowDialog.getLatestDialog();
		assertTrue(AppRun.texts(ok.getWindow().getDecorView()).contains("保险箱创建成功"));
		AppRun.screenshot(ok.getWindow().getDecorView(), new File("target/safebox/created.png"));
		// The new box is a folder under BOXES named by the MD5 of the PIN.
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
		// With a wrong PIN, a toast reports that the box does not exist, and the dialog stays up
		// with its retry message over the lock page.
		type(pwd, "111111");
		assertEquals("该保险箱不存在！", ShadowToast.getTextOfLatestToast());
		assertEquals("密码错误，请重新输入", ((TextView) pwd.findViewById(R.id.messageText)).getText().toString());
		assertTrue(lock().isShown());
		// The right PIN closes the dialog, but the box opens only after the opening run has been
		// drawn.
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
		// old.txt is dated 100 s back, so new.txt, made later, is the newer file, and the list
		// must put it first.
		old.setLastModified(System.currentTimeMillis() - 100000);
		File sub = new File(DIR, "sub");
		// file() creates sub through its parent, so moving sub also takes inner.txt into the box.
		File inner = file("sub/inner.txt", "i");
		File news = file("new.txt", "n");
		run = AppRun.start();
		createBox("135790");
		moveIn(old, sub, news);
		back();
		openBox("135790");
		String listed = rows(boxList());
		assertTrue(listed, listed.indexOf("new.txt") < listed.indexOf("old.txt"));
		AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/safebox/contents.png"));
		// Opening sub shows only its contents. Crumb 1 leads back to the box root, where old.txt
		// is listed again.
		click(boxList(), "sub");
		assertTrue(rows(boxList()).contains("inner.txt"));
		assertFalse(rows(boxList()).contains("old.txt"));
		crumb(page(), 1);
		assertTrue(rows(boxList()).contains("old.txt"));
		// Tapping a text file in the box starts an ACTION_VIEW intent with type text/plain.
		click(boxList(), "new.txt");
		Intent view = Shadows.shadowOf(run.category()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void importAnyFileBrowsesTheSdCard() throws Exception {
		file("any.bin", "a");
		run = AppRun.start();
		createBox("246802");
		run.category().findViewById(R.id.importfile_button).performClick();
		run.category().findViewById(R.id.safebox_import_file).performClick();
		Dialog browser = ShadowDialog.getLatestDialog();
		// The browser's list is the first child of select_file. DIR's folder is opened first, then
		// the file is selected.
		ListView list = (ListView) ((android.view.ViewGroup) browser.findViewById(R.id.select_file)).getChildAt(0);
		click(list, DIR.getName());
		click(list, "any.bin");
		AppRun.screenshot(browser.getWindow().getDecorView(), new File("target/safebox/importany.png"));
		browser.findViewById(R.id.selected_send).performClick();
		AppRun.waitUntil(() -> rows(boxList()).contains("any.bin"));
		// Importing moves the file, so the source no longer exists.
		assertFalse(new File(DIR, "any.bin").exists());
	}

	@Test
	public void moveOutRestoresTheNamesAndReportsAClash() throws Exception {
		File a = file("a.txt", "a");
		File b = file("b.txt", "b");
		run = AppRun.start();
		createBox("135790");
		moveIn(a, b);
		// A new b.txt with other content takes the old name in DIR, so moving the stored b.txt out
		// clashes with it.
		file("b.txt", "clash");
		// The first round selects both files. The clash keeps the dialog open, shows the toast,
		// moves nothing (not even a.txt) and is cancelled. The second round moves a.txt on its
		// own.
		for (String names : new String[] { "a.txt b.txt", "a.txt" }) {
			for (String name : names.split(" ")) {
				select(name);
			}
			assertTrue(run.category().findViewById(R.id.toolbar_2).isShown());
			run.category().findViewById(R.id.remove_from_safebox2).performClick();
			Dialog out = ShadowDialog.getLatestDialog();
			// The folder chooser's list is the first child of select_folder.
			ListView folders = (ListView) ((android.view.ViewGroup) out.findViewById(R.id.select_folder)).getChildAt(0);
			click(folders, DIR.getName());
			AppRun.screenshot(out.getWindow().getDecorView(), new File("target/safebox/moveout.png"));
			out.findViewById(R.id.btn_move_to_here).performClick();
			AppRun.idle();
			// If the dialog is still showing after the move button, the move was refused.
			if (out.isShowing()) {
				assertEquals("原位置已有同名文件", ShadowToast.getTextOfLatestToast());
				assertFalse(a.exists());
				out.findViewById(R.id.btn_move_cancel).performClick();
			}
		}
		// a.txt comes back with its first content, and b.txt keeps the clashing content while the
		// stored copy stays in the box.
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
		// Confirming the prompt deletes the file, after which the box folder must be empty.
		confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.waitUntil(() -> !rows(boxList()).contains("a.txt"));
		assertEquals(0, inBox("135790").list().length);
	}

	@Test
	public void anEmptyBoxCanBeDestroyed() throws Exception {
		run = AppRun.start();
		createBox("246802");
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(run.category());
		// The menu is inflated into a RoboMenu and prepared by hand, so that onPrepareOptionsMenu
		// decides whether the clear item is visible for this empty box.
		run.category().getMenuInflater().inflate(R.menu.category_menu, menu);
		run.category().onPrepareOptionsMenu(menu);
		android.view.MenuItem clear = menu.findItem(R.id.menu_category_clearsafebox);
		assertTrue(clear.isVisible());
		run.category().onOptionsItemSelected(clear);
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		// Confirming removes the box folder and brings the lock page back.
		assertFalse(inBox("246802").exists());
		assertTrue(lock().isShown());
	}

	@Test
	public void leavingTheBoxLocksIt() throws Exception {
		// file() creates sub along with inner.txt, so the folder that is moved in is not empty.
		file("sub/inner.txt", "i");
		run = AppRun.start();
		createBox("135790");
		back();
		assertTrue(run.category().findViewById(R.id.categoryMainList).isShown());
		tile7();
		assertTrue(lock().isShown());
		openBox("135790");
		moveIn(new File(DIR, "sub"));
		// Switching to tab 1 and back to tab 0 counts as leaving, so the lock page shows again.
		FileManager.tabHost.setCurrentTab(1);
		FileManager.tabHost.setCurrentTab(0);
		AppRun.idle();
		assertTrue(lock().isShown());
		// The lock page is already up, so the PIN is entered without going through tile7.
		runOpensWith("135790");
		click(boxList(), "sub");
		// The app paused inside a folder of the box, then Back.
		run.controller.pause().resume();
		AppRun.idle();
		assertTrue(lock().isShown());
		// After Back, the box contents must not be showing without the lock page.
		back();
		assertFalse(page().isShown() && !lock().isShown());
	}
}
