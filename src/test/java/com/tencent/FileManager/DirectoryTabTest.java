/*
 * Drives the SD-card fragment of the directory tab through Robolectric. Each test writes its files
 * under DIR, and open() starts the app, switches to tab 1 and enters DIR. Helpers then tap rows,
 * tick boxes and press toolbar, menu and dialog buttons. Assertions read rows(), crumbs(), toasts
 * and started intents. Every interaction helper ends in AppRun.idle() so posted work runs, while
 * results made on background threads are awaited with waitAt or with AppRun.waitUntil around
 * layout(). tearDown clears DIR, the temp folder, the async executor and the static
 * SDCardBase.mFileOpt so that no state carries into the next test.
 */
package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.FileManager.fragments.SDCardBase;
import com.tencent.FileManager.fragments.SDCardFragment;
import com.tencent.FileManager.types.FileItem;
import com.tencent.LyFileManager.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The directory tab's operations, each run from the start on files made for it under /mnt/sdcard/dirtab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectoryTabTest {
	static final File DIR = new File("/mnt/sdcard/dirtab");
	static final String D = DIR.getPath();
	/**
	 * run and sd are set by open(), which every helper that touches the screen needs first.
	 */
	AppRun run;
	SDCardFragment sd;

	/**
	 * Makes missing parent folders and fills the file with size zero bytes; it returns the file so
	 * a caller can set its time or grow it.
	 */
	static File write(String path, int size) throws IOException {
		File f = new File(DIR, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	/** Starts the app, shows the directory tab and enters /mnt/sdcard/dirtab. */
	void open() {
		// Maps .txt to text/plain, which is the type the file-opening test expects in its intent.
		Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		DIR.mkdirs();
		run = AppRun.start();
		// Empties the queue of started intents, so started() later returns only what the test
		// caused.
		while (started() != null) {
			// the start's own activities
		}
		FileManager.tabHost.setCurrentTab(1);
		AppRun.idle();
		sd = run.sdcard();
		// At /mnt/sdcard the list must show a dirtab row, which exists because DIR was just made.
		tap("dirtab");
		waitAt(D);
	}

	void waitAt(final String path) {
		// Lays the screen out after each turn of the looper, as frames do on a device.
		AppRun.waitUntil(() -> layout() && path.equals(sd.getCurrentPath()) && crumbs().endsWith(
				path.equals("/mnt/sdcard") ? "SD卡" : path.substring(path.lastIndexOf('/') + 1)));
		AppRun.idle();
		layout();
	}

	String crumbs() {
		// Spaces are stripped from the joined texts, turning "SD卡 | dirtab" into "SD卡|dirtab".
		return AppRun.texts(sd.findViewById(R.id.categoryPathNavigationBar)).replace(" ", "");
	}

	ListView list() {
		return (ListView) sd.findViewById(R.id.fileListView);
	}

	/** The rows as "name(count)" for folders and "name size" for files. */
	String rows() {
		StringBuilder b = new StringBuilder();
		ListView l = list();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			FileItem item = (FileItem) l.getAdapter().getItem(i);
			b.append(b.length() > 0 ? "," : "").append(item.mFileName)
					.append(item.mSubFileNum >= 0 ? "(" + item.mSubFileNum + ")" : " " + item.mFileSize);
		}
		return b.toString();
	}

	View row(String name) {
		ListView l = list();
		// Lays out first so the children exist; child i maps to adapter position
		// getFirstVisiblePosition() + i, so only rows on screen are found.
		layout();
		for (int i = 0; i < l.getChildCount(); i++) {
			View v = l.getChildAt(i);
			FileItem item = (FileItem) l.getAdapter().getItem(l.getFirstVisiblePosition() + i);
			if (item.mFileName.equals(name)) {
				return v;
			}
		}
		throw new AssertionError("no row " + name + " in " + rows());
	}

	boolean layout() {
		View decor = run.group.getWindow().getDecorView();
		// Uses a fixed 320 by 480 screen; the true result lets the call sit inside && conditions.
		decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 320, 480);
		return true;
	}

	void tap(String name) {
		View v = row(name);
		ListView l = list();
		int pos = l.getPositionForView(v);
		l.performItemClick(v, pos, l.getItemIdAtPosition(pos));
		AppRun.idle();
	}

	void check(String name) {
		CheckBox box = (CheckBox) row(name).findViewById(R.id.handleCheckbox);
		// The box must be visible first; in paste mode the boxes are INVISIBLE and cannot be
		// ticked.
		assertEquals(View.VISIBLE, box.getVisibility());
		box.performClick();
		AppRun.idle();
	}

	void click(int id) {
		sd.findViewById(id).performClick();
		AppRun.idle();
	}

	void back() {
		sd.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.idle();
	}

	/** Picks an options menu item as the menu shows it; false when the menu hides it. */
	boolean menu(int id) {
		return AppRun.menu(sd, id);
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void button(AlertDialog d, int which) {
		d.getButton(which).performClick();
		AppRun.idle();
	}

	void shot(String name) throws IOException {
		layout();
		AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/dirtab/" + name + ".png"));
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	Intent started() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	boolean checked(String name) {
		return ((CheckBox) row(name).findViewById(R.id.handleCheckbox)).isChecked();
	}

	View bar() {
		return sd.findViewById(R.id.toolbar_paste);
	}

	/** Copies (R.id.copy) or cuts (R.id.cut) the named rows of the current folder. */
	void pick(int op, String... names) {
		for (String name : names) {
			check(name);
		}
		click(op);
		// After copy or cut the paste bar must be showing, which marks paste mode.
		assertEquals(View.VISIBLE, bar().getVisibility());
	}

	void paste() {
		bar().findViewById(R.id.btn_paste).performClick();
		AppRun.idle();
	}

	void waitToast(final String text) {
		// Polls because some toasts are posted only after background work ends.
		AppRun.waitUntil(() -> text.equals(toast()));
	}

	void dialogShot(Dialog d, String name) throws IOException {
		View v = d.getWindow().getDecorView();
		// The width is fixed at 300 and the height is left unspecified, so the dialog takes its
		// natural height.
		v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, 300, v.getMeasuredHeight());
		AppRun.screenshot(v, new File("target/dirtab/" + name + ".png"));
	}

	@After
	public void tearDown() {
		// Undoes any executor override that a test installed.
		ShadowPausedAsyncTask.reset();
		FileUtil.deleteFile(D);
		FileUtil.deleteFile(FileUtil.getTempFolderPath());
		// mFileOpt is static and is cleared here, so a copy or cut left pending cannot reach the
		// next test.
		SDCardBase.mFileOpt = 0;
	}

	@Test
	public void browseListsFoldersThenFilesWithCountsAndSizes() throws Exception {
		write("b/x.txt", 3);
		write("a.txt", 10);
		write("c.txt", 2048);
		new File(DIR, "empty").mkdirs();
		open();
		// Folders come before files and each group is sorted by name; 2048 bytes shows as 2.0KB,
		// 2048 / 1024.
		assertEquals("b(1),empty(0),a.txt 10,c.txt 2048", rows());
		assertEquals("SD卡|dirtab", crumbs());
		String texts = AppRun.texts(list());
		assertTrue(texts, texts.contains("c.txt | ") && texts.contains(" 2.0KB"));
		shot("browse");
		tap("empty");
		waitAt(D + "/empty");
		assertEquals(View.VISIBLE, sd.findViewById(R.id.nofile_linearLayout).getVisibility());
		shot("empty");
	}


	@Test
	public void openFileByTypeOrChooser() throws Exception {
		write("a.txt", 10);
		write("x.qqq", 1);
		open();
		tap("a.txt");
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The type comes from the txt mapping made in open().
		assertEquals("text/plain", view.getType());
		assertEquals("file://" + D + "/a.txt", view.getDataString());
		tap("x.qqq");
		assertNull(started());
		AlertDialog chooser = dialog();
		Shadows.shadowOf(chooser).clickOnItem(0);
		assertEquals("text/*", started().getType());
	}

	@Test
	public void openFileMissingShowsNoExistAndOpensNothing() throws Exception {
		open();
		// Calls the opener directly with a path that was never made.
		FileUtil.OpenFile(sd, D + "/gone.txt");
		AppRun.idle();
		assertEquals("文件不存在", toast());
		assertNull(started());
	}

	@Test
	public void selectToggleSelectAllUnselectAll() throws Exception {
		write("a.txt", 1);
		write("c.txt", 1);
		write("e.txt", 1);
		open();
		check("a.txt");
		assertEquals(View.VISIBLE, sd.findViewById(R.id.toolbar_1).getVisibility());
		assertEquals(View.VISIBLE, sd.findViewById(R.id.rename).getVisibility());
		// With a selection active, tapping a row toggles its box instead of opening the file.
		tap("c.txt");
		assertTrue(checked("a.txt") && checked("c.txt") && !checked("e.txt"));
		// Rename is offered only while exactly one item is ticked.
		assertEquals(View.GONE, sd.findViewById(R.id.rename).getVisibility());
		shot("select");
		click(R.id.select_all);
		assertTrue(checked("e.txt"));
		assertEquals(View.VISIBLE, sd.findViewById(R.id.unselect_all).getVisibility());
		click(R.id.unselect_all);
		assertEquals(View.GONE, sd.findViewById(R.id.toolbar_1).getVisibility());
		assertFalse(checked("a.txt") || checked("c.txt") || checked("e.txt"));
	}

	@Test
	public void copyPasteIntoAnotherFolderThenOpenThere() throws Exception {
		write("a.txt", 10);
		new File(DIR, "b").mkdirs();
		open();
		pick(R.id.copy, "a.txt");
		// In paste mode the boxes are hidden, and the bar must stay visible across the folder
		// change.
		assertEquals(View.INVISIBLE, row("a.txt").findViewById(R.id.handleCheckbox).getVisibility());
		tap("b");
		waitAt(D + "/b");
		assertEquals(View.VISIBLE, bar().getVisibility());
		shot("paste_bar");
		paste();
		AppRun.waitUntil(() -> layout() && bar().getVisibility() == View.GONE && "a.txt 10".equals(rows()));
		assertEquals(10, new File(D + "/b/a.txt").length());
		// A copy leaves the source file in place.
		assertTrue(new File(D + "/a.txt").exists());
		// Paste mode has ended: a file tap opens the file.
		tap("a.txt");
		assertEquals("file://" + D + "/b/a.txt", started().getDataString());
	}

	@Test
	public void cutWithNameClashCoverAll() throws Exception {
		write("a.txt", 10);
		write("c.txt", 20);
		write("b/a.txt", 1);
		write("b/c.txt", 1);
		// a volume of another file system under /mnt, as a USB drive is
		File usb = new File("/dev/shm/dirtab_usb");
		usb.mkdirs();
		// The link leads to /dev/shm, which lies on a different file system from DIR, so the
		// second cut moves a file across file systems.
		java.nio.file.Files.createSymbolicLink(new File(DIR, "usb").toPath(), usb.toPath());
		open();
		pick(R.id.cut, "a.txt", "c.txt");
		tap("b");
		waitAt(D + "/b");
		paste();
		AppRun.waitUntil(() -> dialog() != null && dialog().isShowing());
		dialogShot(dialog(), "clash");
		// b already holds 1-byte a.txt and c.txt; the positive button overwrites both with the 10-
		// and 20-byte sources.
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		AppRun.waitUntil(() -> layout() && "a.txt 10,c.txt 20".equals(rows()));
		assertFalse(new File(D + "/a.txt").exists() || new File(D + "/c.txt").exists());
		pick(R.id.cut, "a.txt");
		// Crumb 1 is dirtab, since crumb 0 is the SD card.
		crumb(1);
		waitAt(D);
		tap("usb");
		waitAt(D + "/usb");
		paste();
		AppRun.waitUntil(() -> layout() && bar().getVisibility() == View.GONE && "a.txt 10".equals(rows()));
		shot("cut_to_usb");
		assertFalse(new File(D + "/b/a.txt").exists());
		// /dev/shm lies outside DIR, so this test cleans it up itself.
		FileUtil.deleteFile(D + "/usb");
		usb.delete();
	}

	@Test
	public void nameClashSkipAllOrCancelPastesNothing() throws Exception {
		write("a.txt", 10);
		write("b/a.txt", 1);
		open();
		// Neutral (skip all) and negative (cancel) both end with b/a.txt still 1 byte long and the
		// bar closed.
		for (int which : new int[] { DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
			// Clears the last round's dialog so that dialog() waits for the new clash dialog.
			ShadowAlertDialog.reset();
			pick(R.id.copy, "a.txt");
			tap("b");
			waitAt(D + "/b");
			paste();
			AppRun.waitUntil(() -> dialog() != null && dialog().isShowing());
			button(dialog(), which);
			AppRun.waitUntil(() -> bar().getVisibility() == View.GONE);
			assertEquals(1, new File(D + "/b/a.txt").length());
			back();
			waitAt(D);
		}
	}

	@Test
	public void pasteDialogCancelStopsPaste() throws Exception {
		write("a.txt", 10);
		write("c.txt", 20);
		write("b/a.txt", 1);
		open();
		pick(R.id.copy, "a.txt", "c.txt");
		tap("b");
		waitAt(D + "/b");
		paste();
		// Waits until the newest dialog is no longer the progress dialog, which holds
		// paste_message, meaning the clash dialog is on top of it.
		AppRun.waitUntil(() -> dialog().findViewById(R.id.paste_message) == null);
		AlertDialog clash = dialog();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.paste_message) != null) {
				// Cancels the progress dialog under the clash dialog before the clash is answered.
				button((AlertDialog) d, DialogInterface.BUTTON_NEGATIVE);
			}
		}
		button(clash, DialogInterface.BUTTON_POSITIVE);
		AppRun.waitUntil(() -> layout() && bar().getVisibility() == View.GONE);
		// After that cancel, neither the overwrite of a.txt nor the copy of c.txt takes place, so
		// b still holds a.txt of 1 byte.
		assertEquals("a.txt 1", rows());
	}

	@Test
	public void pasteRefusedWithoutSpaceAndBarCancel() throws Exception {
		write("a.txt", 10);
		new File(DIR, "b").mkdirs();
		// ShadowStatFs arguments are block count, free blocks and available blocks, so the card
		// reports no free space.
		ShadowStatFs.registerStats("/mnt/sdcard", 1024, 0, 0);
		open();
		pick(R.id.copy, "a.txt");
		tap("b");
		waitAt(D + "/b");
		paste();
		waitToast("存储空间不足");
		assertEquals(View.GONE, bar().getVisibility());
		assertFalse(new File(D + "/b/a.txt").exists());
		back();
		waitAt(D);
		pick(R.id.copy, "a.txt");
		// The bar's cancel button ends paste mode, so the following tap opens the file again.
		bar().findViewById(R.id.btn_cancel).performClick();
		AppRun.idle();
		assertEquals(View.GONE, bar().getVisibility());
		tap("a.txt");
		assertEquals("file://" + D + "/a.txt", started().getDataString());
	}

	@Test
	public void copyMessagesFromCategoryTabArriveWithPasteBar() throws Exception {
		write("a.txt", 10);
		write("c.txt", 20);
		new File(DIR, "b").mkdirs();
		open();
		// The copy messages are queued while the category tab is shown.
		FileManager.tabHost.setCurrentTab(0);
		for (String name : new String[] { "a.txt", "c.txt" }) {
			Intent intent = new Intent();
			intent.putExtra(MessageList.ACTION_NAME, MessageList.ACTION_FILE_COPY);
			intent.putExtra(MessageList.PARAM_FILE_PATH, D + "/" + name);
			MessageList.AddCopyMessage(intent);
		}
		FileManager.tabHost.setCurrentTab(1);
		// Coming back to tab 1 lands on /mnt/sdcard with the paste bar already up for both files.
		waitAt("/mnt/sdcard");
		assertEquals(View.VISIBLE, bar().getVisibility());
		tap("dirtab");
		waitAt(D);
		tap("b");
		waitAt(D + "/b");
		paste();
		AppRun.waitUntil(() -> layout() && "a.txt 10,c.txt 20".equals(rows()));
	}

	@Test
	public void deleteSelectionWithConfirmAndProgress() throws Exception {
		write("a.txt", 10);
		write("b/x.txt", 1);
		write("c.txt", 1);
		open();
		check("a.txt");
		check("b");
		click(R.id.delete);
		// One file and one folder are ticked, so the message counts 2 items.
		assertEquals("确定删除选中的2项吗？", Shadows.shadowOf(dialog()).getMessage().toString());
		dialogShot(dialog(), "delete");
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		AppRun.waitUntil(() -> layout() && "c.txt 1".equals(rows()));
		// The folder is deleted together with its content.
		assertFalse(new File(D + "/b").exists());
	}

	@Test
	public void cancelledDeleteLeavesNextPasteWorking() throws Exception {
		write("a.txt", 10);
		new File(DIR, "b").mkdirs();
		open();
		final List<Runnable> held = new ArrayList<Runnable>();
		// The delete task is held in the list instead of running, so it can be cancelled before it
		// starts.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		check("a.txt");
		click(R.id.delete);
		button(dialog(), DialogInterface.BUTTON_POSITIVE);
		// Restores the normal executor, which the later paste needs.
		ShadowPausedAsyncTask.reset();
		Dialog progress = ShadowDialog.getLatestDialog();
		// the click reaches its listener through the main looper, before the task runs
		button((AlertDialog) progress, DialogInterface.BUTTON_NEGATIVE);
		// Runs the held task only after the cancel; "b(0),a.txt 10" shows that nothing was deleted
		// and mDeleteCancel has to return to false.
		new Thread(held.get(0)).start();
		AppRun.waitUntil(() -> layout() && rows().equals("b(0),a.txt 10") && SDCardBase.mDeleteCancel == false);
		pick(R.id.copy, "a.txt");
		tap("b");
		waitAt(D + "/b");
		paste();
		AppRun.waitUntil(() -> layout() && "a.txt 10".equals(rows()));
	}

	void rename(String name, String to) {
		// Clears the last toast so waitToast cannot match the message of an earlier attempt.
		ShadowToast.reset();
		check(name);
		click(R.id.rename);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.renamedialog_edit)).setText(to);
		button(d, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void renameChecksNamesThenRenames() throws Exception {
		write("a.txt", 10);
		write("c.txt", 1);
		open();
		// The refused names, in order: blank, extension only, changed extension and the name of an
		// existing file, each with its toast.
		String[][] refused = { { "  ", "名称不能为空" }, { ".txt", "名称不能只有扩展名" }, { "b.doc", "不能修改文件的扩展名" },
				{ "c.txt", "已存在同名的文件或文件夹" } };
		for (String[] c : refused) {
			rename("a.txt", c[0]);
			waitToast(c[1]);
		}
		rename("a.txt", "new.txt");
		// The renamed file sorts after c.txt.
		AppRun.waitUntil(() -> layout() && "c.txt 1,new.txt 10".equals(rows()));
	}

	@Test
	public void newFolderChecksNamesThenMakesIt() throws Exception {
		new File(DIR, "b").mkdirs();
		open();
		assertTrue(menu(R.id.menu_new_dir));
		AlertDialog d = dialog();
		EditText edit = (EditText) d.findViewById(R.id.makedirdialog_edit);
		assertEquals("新建文件夹", edit.getText().toString());
		dialogShot(d, "new_folder");
		edit.setText("x/y");
		// The illegal character is reported as soon as the text changes.
		assertEquals("名称含有非法字符", toast());
		edit.setText("b");
		button(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("已存在同名的文件或文件夹", toast());
		// A clashing name keeps the dialog open.
		assertTrue(d.isShowing());
		edit.setText(" ");
		button(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());
		// A blank name falls back to the default, so the folder gets the default name.
		AppRun.waitUntil(() -> layout() && "b(0),新建文件夹(0)".equals(rows()));
		menu(R.id.menu_new_dir);
		// With the default name taken, the next suggestion gets the " (1)" suffix.
		assertEquals("新建文件夹 (1)", ((EditText) dialog().findViewById(R.id.makedirdialog_edit)).getText().toString());
	}

	@Test
	public void detailsSumFolderSizeInBackground() throws Exception {
		write("b/x.txt", 3);
		write("b/y/z.txt", 1024);
		java.io.RandomAccessFile big = new java.io.RandomAccessFile(write("c/big.bin", 0), "rw");
		// 3L << 30 is 3221225472 bytes, beyond the int range, and shows as 3072.0MB.
		big.setLength(3L << 30);
		big.close();
		open();
		check("b");
		click(R.id.detail);
		final AlertDialog d = dialog();
		// b holds 3 + 1024 = 1027 bytes, summed in the background; either of the two formats is
		// accepted.
		AppRun.waitUntil(() -> "1.0KB".equals(((TextView) d.findViewById(R.id.detaildialog_size_detail)).getText().toString())
				|| "1.03KB".equals(((TextView) d.findViewById(R.id.detaildialog_size_detail)).getText().toString()));
		assertEquals("b", ((TextView) d.findViewById(R.id.detaildialog_name_detail)).getText().toString());
		assertEquals(D, ((TextView) d.findViewById(R.id.detaildialog_location_detail)).getText().toString());
		dialogShot(d, "details");
		// a folder of more than 2 GB
		d.dismiss();
		check("c");
		click(R.id.detail);
		AppRun.waitUntil(() -> "3072.0MB".equals(((TextView) dialog().findViewById(R.id.detaildialog_size_detail)).getText().toString()));
		dialogShot(dialog(), "details_big");
	}

	@Test
	public void sortByNameSizeTimeAndType() throws Exception {
		long now = System.currentTimeMillis();
		// Each entry is name, size in bytes and age in minutes; f1 is 10 minutes old and f2 is
		// new.
		String[][] files = { { "a.cc", "30", "2" }, { "b.bb", "10", "1" }, { "c.aa", "20", "3" } };
		for (String[] f : files) {
			write(f[0], Integer.parseInt(f[1])).setLastModified(now - Integer.parseInt(f[2]) * 60000L);
		}
		new File(DIR, "f1").mkdirs();
		new File(DIR, "f1").setLastModified(now - 600000L);
		new File(DIR, "f2").mkdirs();
		open();
		String[] orders = { "f1(0),f2(0),a.cc 30,b.bb 10,c.aa 20", "f1(0),f2(0),b.bb 10,c.aa 20,a.cc 30",
				"f2(0),f1(0),b.bb 10,a.cc 30,c.aa 20", "f1(0),f2(0),c.aa 20,b.bb 10,a.cc 30" };
		// 1 sorts by size (10, 20, 30), 2 by time with the newest first (f2 before f1, then 1, 2,
		// 3 minutes), 3 by extension (aa, bb, cc), and 0 by name last; folders always come first.
		for (int which : new int[] { 1, 2, 3, 0 }) {
			assertTrue(menu(R.id.menu_sort));
			Shadows.shadowOf(dialog()).clickOnItem(which);
			layout();
			assertEquals(orders[which], rows());
		}
	}

	@Test
	public void hiddenFilesShownAndHiddenAndRefresh() throws Exception {
		write(".h.txt", 1);
		write("v.txt", 1);
		open();
		assertEquals("v.txt 1", rows());
		// The item is hidden while only normal files are shown, so the pick returns false.
		assertFalse(menu(R.id.menu_show_normal_file));
		assertTrue(menu(R.id.menu_show_all_file));
		assertEquals(".h.txt 1,v.txt 1", rows());
		assertTrue(menu(R.id.menu_show_normal_file));
		assertEquals("v.txt 1", rows());
		write("n.txt", 2);
		assertTrue(menu(R.id.menu_refresh));
		// n.txt was written after the listing and appears only after a refresh; .h.txt stays
		// hidden.
		AppRun.waitUntil(() -> layout() && "n.txt 2,v.txt 1".equals(rows()));
	}

	@Test
	public void favouritesOfFolderAndSelection() throws Exception {
		write("b/x.txt", 1);
		write("b/gone.txt", 1);
		open();
		tap("b");
		waitAt(D + "/b");
		// The menu adds the current folder, and the collection button adds the ticked file, making
		// the two favourites the category tab then counts.
		assertTrue(menu(R.id.menu_favority));
		assertEquals("已添加到收藏", toast());
		assertTrue(DataManager.getInstance().isInCollection(D + "/b"));
		check("x.txt");
		click(R.id.collection);
		assertTrue(DataManager.getInstance().isInCollection(D + "/b/x.txt"));
		FileManager.tabHost.setCurrentTab(0);
		AppRun.idle();
		assertTrue(AppRun.texts(run.category().getWindow().getDecorView()).contains("我的收藏(2)"));
		FileManager.tabHost.setCurrentTab(1);
		AppRun.idle();
		check("x.txt");
		assertEquals(View.VISIBLE, sd.findViewById(R.id.cancel_collection).getVisibility());
		click(R.id.cancel_collection);
		assertTrue(menu(R.id.menu_cancel_favority));
		assertFalse(DataManager.getInstance().isInCollection(D + "/b/x.txt")
				|| DataManager.getInstance().isInCollection(D + "/b"));
		// a file removed from the card while it is listed
		check("gone.txt");
		// The file is removed after it is listed, so adding it must fail with a toast and add
		// nothing.
		new File(D + "/b/gone.txt").delete();
		click(R.id.collection);
		assertEquals("文件不存在", toast());
		assertFalse(DataManager.getInstance().isInCollection(D + "/b/gone.txt"));
	}

	@Test
	public void shareSelectedFilesButNotFolders() throws Exception {
		write("a.txt", 1);
		write("c.txt", 1);
		new File(DIR, "b").mkdirs();
		open();
		check("a.txt");
		check("c.txt");
		click(R.id.share);
		Intent send = started();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// Two ticked files give one multiple-send intent with two streams.
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		check("b");
		// Ticking a folder hides the share button.
		assertEquals(View.GONE, sd.findViewById(R.id.share).getVisibility());
	}

	@Test
	public void zipBrowsedLikeAFolderAndFileOpened() throws Exception {
		ArchiveTest.zip(new File(DIR, "z.zip"));
		open();
		tap("z.zip");
		waitAt(D + "/z.zip");
		assertEquals("d(2),t.txt 4", rows());
		shot("zip");
		tap("d");
		waitAt(D + "/z.zip/d");
		assertEquals("e(1),in.txt 6", rows());
		back();
		waitAt(D + "/z.zip");
		tap("t.txt");
		// A file opened inside an archive is extracted to the temp folder, and that copy is what
		// is opened.
		assertEquals("file://" + FileUtil.getTempFolderPath() + "/t.txt", started().getDataString());
		back();
		waitAt(D);
		assertTrue(rows().startsWith("z.zip "));
	}

	@Test
	public void rarBrowsedLikeAFolderAndFileOpenedOrRefused() throws Exception {
		File rar = ArchiveTest.rar(new File(DIR, "s.rar"));
		open();
		tap("s.rar");
		waitAt(D + "/s.rar");
		tap("dir1");
		waitAt(D + "/s.rar/dir1");
		tap("sub");
		waitAt(D + "/s.rar/dir1/sub");
		assertEquals("b.txt 5", rows());
		tap("b.txt");
		assertEquals("file://" + FileUtil.getTempFolderPath() + "/b.txt", started().getDataString());
		java.io.RandomAccessFile raf = new java.io.RandomAccessFile(rar, "rw");
		// Changes one byte of the archive after b.txt has been opened, so opening top.txt later
		// shows the cannot-open toast and starts nothing.
		raf.seek(0xc6);
		raf.write('T');
		raf.close();
		back();
		waitAt(D + "/s.rar/dir1");
		back();
		waitAt(D + "/s.rar");
		tap("top.txt");
		assertEquals("无法打开此文件", toast());
		assertNull(started());
	}

	boolean pasteEnabled() {
		return bar().findViewById(R.id.btn_paste).isEnabled();
	}

	/** Taps crumb i of the path bar, 0 being the SD card's. */
	void crumb(int i) {
		View v = ((ViewGroup) ((ViewGroup) sd.findViewById(R.id.categoryPathNavigationBar)).getChildAt(0)).getChildAt(i);
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// A down event 2 px inside the crumb's screen position is dispatched before the click.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
		v.performClick();
		AppRun.idle();
	}

	/** Enters the folders of path one by one, from dirtab. */
	void enter(String path) {
		String at = D;
		// Example: "s.rar/dir1/sub" waits at D/s.rar, then D/s.rar/dir1, then D/s.rar/dir1/sub.
		for (String part : path.split("/")) {
			tap(part);
			waitAt(at += "/" + part);
		}
	}

	/** Pastes into b and waits until b lists rows and the progress dialog is closed. */
	void pasteIntoB(final String rows) {
		tap("b");
		waitAt(D + "/b");
		assertTrue(pasteEnabled());
		paste();
		// The latest dialog is the paste's progress dialog, which must be closed as well.
		AppRun.waitUntil(() -> layout() && bar().getVisibility() == View.GONE && rows.equals(rows())
				&& !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void entriesCopiedOrCutOutOfZipAndRarArePastedIntoAFolder() throws Exception {
		DIR.mkdirs();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(DIR, "z.zip")));
		// folders have their own entries, as zip tools write them
		for (String name : new String[] { "inner/", "inner/alpha.txt", "inner/deep/",
				"inner/deep/beta.log", "notes.txt", "readme.txt" }) {
			zip.putNextEntry(new ZipEntry(name));
			// Each file holds its own entry name, so notes.txt is 9 bytes and readme.txt 10, and
			// inner lists alpha.txt and deep.
			zip.write(name.endsWith("/") ? new byte[0] : name.getBytes("UTF-8"));
		}
		zip.close();
		long rarLength = ArchiveTest.rar(new File(DIR, "s.rar")).length();
		new File(DIR, "b").mkdirs();
		open();
		enter("z.zip");
		shot("zip_select");
		pick(R.id.copy, "inner", "notes.txt", "readme.txt");
		// After the copy inside the archive, the view returns to the SD card root.
		waitAt("/mnt/sdcard");
		tap("dirtab");
		waitAt(D);
		pasteIntoB("inner(2),notes.txt 9,readme.txt 10");
		assertEquals("readme.txt", ArchiveTest.read(D + "/b/readme.txt"));
		assertEquals("inner/alpha.txt", ArchiveTest.read(D + "/b/inner/alpha.txt"));
		assertEquals("inner/deep/beta.log", ArchiveTest.read(D + "/b/inner/deep/beta.log"));
		shot("archive_paste");
		back();
		waitAt(D);
		// a cut stays in the archive, where nothing can be pasted
		enter("s.rar/dir1/sub");
		pick(R.id.cut, "b.txt");
		assertFalse(pasteEnabled());
		shot("archive_cut");
		// Crumbs run SD card, dirtab, s.rar and dir1, so 3 is dir1; paste stays disabled anywhere
		// inside the archive.
		crumb(3);
		waitAt(D + "/s.rar/dir1");
		assertFalse(pasteEnabled());
		crumb(1);
		waitAt(D);
		pasteIntoB("inner(2),b.txt 5,notes.txt 9,readme.txt 10");
		assertEquals("deep\n", ArchiveTest.read(D + "/b/b.txt"));
		// The cut entry is pasted as the 5-byte "deep\n", while the archive keeps its length.
		assertEquals(rarLength, new File(DIR, "s.rar").length());
	}

	@Test
	public void jumpsToBluetoothAndFavouriteFolder() throws Exception {
		new File(DIR, "b").mkdirs();
		open();
		FileManager.tabHost.setCurrentTab(0);
		// The flag is set while tab 0 is shown; switching to tab 1 then opens the bluetooth
		// folder, and back returns to tab 0.
		MessageList.mGoBluetooth = true;
		FileManager.tabHost.setCurrentTab(1);
		waitAt("/mnt/sdcard/bluetooth");
		back();
		assertEquals(0, FileManager.tabHost.getCurrentTab());
		MessageList.AddOpenMessage(D + "/b");
		FileManager.tabHost.setCurrentTab(1);
		waitAt(D + "/b");
		back();
		assertEquals(0, FileManager.tabHost.getCurrentTab());
		// The bluetooth folder lies outside DIR, so this test deletes it itself.
		FileUtil.deleteFile("/mnt/sdcard/bluetooth");
	}
}
