/*
 * Exercises the category tab's file list end to end through AppRun and CategoryTabTest's helpers:
 * opening files, archives and favourite folders, stale entries, selection toolbars, delete,
 * rename, details, share, copy or cut and paste, favourites, refresh and the recent list. Each
 * test creates its files, starts the app loaded, opens a category page and acts on rows, buttons,
 * dialogs and menu items, settling the looper after each step. The tests read results from started
 * intents, latest dialogs and toasts, the files on disk, and the texts shown. Native graphics mode
 * is on so the dialogs that shot draws hold rendered pixels.
 */
package com.tencent.FileManager;

import static com.tencent.FileManager.CategoryTabTest.back;
import static com.tencent.FileManager.CategoryTabTest.dir;
import static com.tencent.FileManager.CategoryTabTest.files;
import static com.tencent.FileManager.CategoryTabTest.list;
import static com.tencent.FileManager.CategoryTabTest.open;
import static com.tencent.FileManager.CategoryTabTest.row;
import static com.tencent.FileManager.CategoryTabTest.settle;
import static com.tencent.FileManager.CategoryTabTest.shot;
import static com.tencent.FileManager.CategoryTabTest.shown;
import static com.tencent.FileManager.CategoryTabTest.startLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.tencent.LyFileManager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The file operations of a category's list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CategoryFilesTest {
	@After
	public void removeFiles() {
		// The test directory is removed after each test, so files made in one test never show in
		// the next.
		CategoryTabTest.remove(dir);
	}

	private static void click(AppRun run, String name) {
		ListView list = list(run);
		View row = row(run, name);
		int position = list.getPositionForView(row);
		// The row's position is passed as both position and id, the same values a real tap would
		// give.
		list.performItemClick(row, position, position);
		settle();
	}

	private static void check(AppRun run, String name) {
		((CheckBox) row(run, name).findViewById(R.id.handleCheckbox)).performClick();
		settle();
	}

	/** A view of the shown category page, such as a toolbar button. */
	private static View page(AppRun run, int id) {
		// Toolbar buttons are siblings of the list's container, two parents up from the list.
		return ((View) list(run).getParent().getParent()).findViewById(id);
	}

	private static void tap(AppRun run, int id) {
		page(run, id).performClick();
		settle();
	}

	private static Intent started() {
		// Each call takes the next started intent from the queue, so two calls in a row return two
		// different launches, or null when there are none.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void openFileByItsTypeOrTheChooserAndListItAsRecent() throws Exception {
		files("cat_open", "a.txt", "b.umd");
		AppRun run = startLoaded();
		open(run, 3);
		click(run, "a.txt");
		// A file of a known type opens straight into an ACTION_VIEW intent with its MIME type and
		// file URI.
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
		assertEquals("file://" + dir + "/a.txt", view.getDataString());
		click(run, "b.umd");
		// b.umd opens a chooser of four types instead. Picking item 1 starts a view as audio.
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, shadowOf(chooser).getItems().length);
		shot(chooser, "chooser");
		shadowOf(chooser).clickOnItem(1);
		assertEquals("audio/*", started().getType());
		back(run);
		// Category 6 shows recently opened files, so both files opened above must be there.
		open(run, 6);
		String recent = shown(run, "recent");
		assertTrue(recent, recent.contains("b.umd") && recent.contains("a.txt"));
	}

	@Test
	public void archiveAndFavouriteFolderOpenInTheDirectoryTab() throws Exception {
		files("cat_archive", "x.txt");
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "z.zip")));
		zip.putNextEntry(new ZipEntry("inner.txt"));
		zip.write(1);
		zip.close();
		AppRun run = startLoaded();
		open(run, 3);
		click(run, "z.zip");
		// Tab 1 is the directory tab, which opens the zip as a folder.
		assertEquals(1, FileManager.tabHost.getCurrentTab());
		// the directory tab browses inside the archive
		AppRun.waitUntil(() -> AppRun.texts(run.sdcard().getWindow().getDecorView()).contains("inner.txt"));
		String sd = AppRun.texts(run.sdcard().getWindow().getDecorView());
		assertTrue(sd, sd.startsWith(" SD卡 |  cat_archive |  z.zip"));
		// Switching back to the category tab first makes back act on its page.
		FileManager.tabHost.setCurrentTab(0);
		back(run);
		// the directory tab adds a folder to the favourites this way
		DataManager.getInstance().updateCollection(dir.getPath(), -1, 8);
		// Category 0 lists the favourites, and the folder added above is among them.
		open(run, 0);
		click(run, "cat_archive");
		assertEquals(1, FileManager.tabHost.getCurrentTab());
		sd = AppRun.texts(run.sdcard().getWindow().getDecorView());
		assertTrue(sd, sd.contains("x.txt"));
	}

	@Test
	public void missingFileOffersToRemoveItsEntryFromItsOwnList() throws Exception {
		files("cat_missing", "keep.txt", "gone.zip", "fav.txt");
		AppRun run = startLoaded();
		open(run, 3);
		check(run, "fav.txt");
		tap(run, R.id.collection);
		// The file is deleted after the list loaded, so its row is still shown and clicking it
		// finds the file gone.
		new File(dir, "gone.zip").delete();
		click(run, "gone.zip");
		assertEquals("收藏的“gone.zip”已不存在，是否从收藏中移除？",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		confirm();
		// Confirming removes only the stale row from the page where it was clicked.
		assertFalse(AppRun.texts(list(run)).contains("gone.zip"));
		back(run);
		open(run, 0);
		new File(dir, "fav.txt").delete();
		click(run, "fav.txt");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains("fav.txt"));
		confirm();
		// fav.txt was the only favourite, so removing it leaves the page showing its empty text.
		assertEquals("没有文件", AppRun.texts((View) list(run).getParent()));
	}

	@Test
	public void selectShowsTheToolbarsSelectAllAndUnselectAll() throws Exception {
		files("cat_select", "a.txt", "b.txt");
		AppRun run = startLoaded();
		open(run, 3);
		check(run, "a.txt");
		// A single selection shows toolbar_1, including rename.
		assertEquals(View.VISIBLE, page(run, R.id.toolbar_1).getVisibility());
		assertEquals(View.VISIBLE, page(run, R.id.rename).getVisibility());
		shown(run, "selected");
		tap(run, R.id.select_all);
		assertEquals(2, list(run).getCheckedItemCount());
		// Rename applies to one file only, so it hides once two are selected.
		assertEquals(View.GONE, page(run, R.id.rename).getVisibility());
		assertEquals(View.VISIBLE, page(run, R.id.unselect_all).getVisibility());
		tap(run, R.id.unselect_all);
		assertEquals(0, list(run).getCheckedItemCount());
		assertEquals(View.GONE, page(run, R.id.toolbar_1).getVisibility());
		check(run, "a.txt");
		tap(run, R.id.collection);
		back(run);
		open(run, 0);
		check(run, "a.txt");
		// In the favourites page a selection shows toolbar_2, which offers cancel_collection2 for
		// removing favourites.
		assertEquals(View.VISIBLE, page(run, R.id.toolbar_2).getVisibility());
		assertEquals(View.VISIBLE, page(run, R.id.cancel_collection2).getVisibility());
	}

	@Test
	public void deleteSelectedFilesFromDiskListAndCounts() throws Exception {
		files("cat_delete", "a.txt", "b.txt", "c.txt");
		AppRun run = startLoaded();
		open(run, 3);
		check(run, "a.txt");
		check(run, "c.txt");
		tap(run, R.id.delete);
		// The confirmation states how many items are selected.
		assertEquals("确定删除选中的2项吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		// Deletion finishes off the main thread, so the test waits for the files to disappear
		// before reading the page.
		AppRun.waitUntil(() -> !new File(dir, "a.txt").exists() && !new File(dir, "c.txt").exists());
		settle();
		String page = shown(run, "deleted");
		assertTrue(page, page.contains("b.txt") && !page.contains("a.txt") && !page.contains("c.txt"));
		back(run);
		// The front page's count and size for this category now reflect only b.txt.
		assertTrue(AppRun.texts(run.category().getWindow().getDecorView()).contains("文档(1) | 200B"));
	}

	private static void rename(AppRun run, String name, String to) throws Exception {
		check(run, name);
		tap(run, R.id.rename);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = (EditText) dialog.findViewById(R.id.renamedialog_edit);
		assertEquals(name, edit.getText().toString());
		edit.setText(to);
		confirm();
		// The always-true condition gives one idle pass. The sleep then lets the rename's worker
		// thread finish before the last settle.
		AppRun.waitUntil(() -> true);
		Thread.sleep(300);
		settle();
	}

	@Test
	public void renameOneFileMovesItAndItsRows() throws Exception {
		files("cat_rename", "a.txt", "p.jpg");
		AppRun run = startLoaded();
		open(run, 3);
		rename(run, "a.txt", "b.txt");
		AppRun.waitUntil(() -> new File(dir, "b.txt").exists());
		settle();
		assertFalse(new File(dir, "a.txt").exists());
		String page = shown(run, "renamed");
		assertTrue(page, page.contains("b.txt") && !page.contains("a.txt"));
	}

	@Test
	public void renameChecksTheNameAndItsSuffix() throws Exception {
		files("cat_rename_rules", "a.txt", "taken.txt", "plain");
		AppRun run = startLoaded();
		open(run, 3);
		// Each pair is a rejected name and the toast it must raise: blank, extension only, a
		// changed extension, and a name already taken.
		String[][] cases = { { " ", "名称不能为空" }, { ".txt", "名称不能只有扩展名" }, { "a.doc", "不能修改文件的扩展名" },
				{ "taken.txt", "已存在同名的文件或文件夹" } };
		for (String[] c : cases) {
			rename(run, "a.txt", c[0]);
			AppRun.waitUntil(() -> c[1].equals(ShadowToast.getTextOfLatestToast()));
			// A rejected rename leaves the file in place.
			assertTrue(new File(dir, "a.txt").exists());
		}
	}

	@Test
	public void detailsOfOneFile() throws Exception {
		files("cat_detail", "a.txt");
		AppRun run = startLoaded();
		open(run, 3);
		check(run, "a.txt");
		tap(run, R.id.detail);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shot(dialog, "detail");
		String text = AppRun.texts(dialog.getWindow().getDecorView());
		// The time must look like "yyyy-MM-dd HH:mm".
		assertTrue(text, text.contains("a.txt") && text.contains(dir.getPath()) && text.contains("100B")
				&& text.matches(".*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d.*"));
	}

	@Test
	public void shareOneOrMoreSelectedFiles() throws Exception {
		files("cat_share", "a.txt", "b.txt");
		AppRun run = startLoaded();
		open(run, 3);
		check(run, "a.txt");
		tap(run, R.id.share);
		Intent one = started();
		assertEquals(Intent.ACTION_SEND, one.getAction());
		assertEquals("text/plain", one.getType());
		// a.txt is checked again and two streams are expected, so the first share must have left
		// nothing selected.
		check(run, "a.txt");
		check(run, "b.txt");
		tap(run, R.id.share);
		Intent two = started();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction());
		assertEquals(2, two.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	private static void pasteAtRoot(AppRun run, int tool, String name) throws Exception {
		check(run, name);
		tap(run, tool);
		// Copy and cut switch to the directory tab and show its paste toolbar.
		assertEquals(1, FileManager.tabHost.getCurrentTab());
		View paste = run.sdcard().findViewById(R.id.toolbar_paste);
		assertEquals(View.VISIBLE, paste.getVisibility());
		run.sdcard().findViewById(R.id.btn_paste).performClick();
		// The paste lands in the directory tab's current folder, which this wait expects to be the
		// SD card root.
		AppRun.waitUntil(() -> new File("/mnt/sdcard/" + name).exists());
		// Returning to the category tab lets the next check find its rows.
		FileManager.tabHost.setCurrentTab(0);
		settle();
	}

	@Test
	public void copyOrCutToTheDirectoryTabAndPasteThere() throws Exception {
		files("cat_copy", "cat_copy_a.txt", "cat_cut_b.txt");
		AppRun run = startLoaded();
		open(run, 3);
		try {
			pasteAtRoot(run, R.id.copy, "cat_copy_a.txt");
			assertTrue(new File(dir, "cat_copy_a.txt").exists());
			pasteAtRoot(run, R.id.cut, "cat_cut_b.txt");
			// A cut removes the source, but only after the paste, so the test waits for it.
			AppRun.waitUntil(() -> !new File(dir, "cat_cut_b.txt").exists());
		} finally {
			// The pasted copies sit outside dir, which the @After cleanup removes, so they are
			// deleted here.
			new File("/mnt/sdcard/cat_copy_a.txt").delete();
			new File("/mnt/sdcard/cat_cut_b.txt").delete();
		}
	}

	@Test
	public void favouritesAddRemoveAndKeptAcrossStarts() throws Exception {
		files("cat_fav", "a.txt");
		AppRun run = startLoaded();
		open(run, 3);
		check(run, "a.txt");
		tap(run, R.id.collection);
		assertEquals("已添加到收藏", ShadowToast.getTextOfLatestToast());
		back(run);
		assertTrue(AppRun.texts(run.category().getWindow().getDecorView()).startsWith("我的收藏(1)"));
		// A fresh start must still list the favourite, so it is kept across app runs.
		run.finish();
		run = startLoaded();
		open(run, 0);
		assertTrue(shown(run, "favourites").contains("a.txt"));
		check(run, "a.txt");
		tap(run, R.id.cancel_collection2);
		assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
		assertEquals("没有文件", AppRun.texts((View) list(run).getParent()));
	}

	@Test
	public void refreshListsFilesMadeSinceTheLoad() throws Exception {
		files("cat_refresh", "a.txt");
		AppRun run = startLoaded();
		open(run, 3);
		// The file is made after the page loaded, so only the refresh can list it.
		new FileOutputStream(new File(dir, "new.txt")).close();
		assertTrue(AppRun.menu(run.category(), R.id.menu_cateogry_refresh));
		// GetDataFinish[3] becomes true when category 3 has finished loading. Settling on each
		// poll lets the load's result reach the list.
		AppRun.waitUntil(() -> {
			settle();
			return FileUtil.GetDataFinish[3];
		});
		String page = shown(run, "refreshed");
		assertTrue(page, page.contains("new.txt") && page.contains("a.txt"));
	}

	@Test
	public void recentEntryDeleteAndClearAll() throws Exception {
		files("cat_recent", "a.txt", "b.txt", "c.txt");
		AppRun run = startLoaded();
		open(run, 3);
		// Opening each file records it as recent.
		click(run, "a.txt");
		click(run, "b.txt");
		click(run, "c.txt");
		back(run);
		open(run, 6);
		// Each recent row has its own delete button, which removes only that entry.
		row(run, "b.txt").findViewById(R.id.handleDeletebtn).performClick();
		settle();
		String page = shown(run, "recent_deleted");
		assertTrue(page, page.contains("a.txt") && !page.contains("b.txt"));
		// The clear menu item must be visible on the recent page, and it asks for confirmation
		// first.
		assertTrue(AppRun.menu(run.category(), R.id.menu_category_clearlist));
		confirm();
		assertEquals("没有文件", AppRun.texts((View) list(run).getParent()));
		// The expression is null only when the recent category's flag is set, so a failure prints
		// "not loaded".
		assertNull(FileUtil.GetDataFinish[6] ? null : "not loaded");
	}
}
