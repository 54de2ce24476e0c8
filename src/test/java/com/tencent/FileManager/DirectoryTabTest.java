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
import android.view.Menu;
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
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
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
import java.util.concurrent.Executor;

/** The directory tab's jobs, each run from the start on files made for it under /mnt/sdcard/dirtab. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DirectoryTabTest {
	static final File DIR = new File("/mnt/sdcard/dirtab");
	static final String D = DIR.getPath();
	AppRun run;
	SDCardFragment sd;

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
		Shadows.shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		run = AppRun.start();
		FileManager.tabHost.setCurrentTab(1);
		AppRun.idle();
		sd = run.sdcard();
		tap("dirtab");
		waitAt(D);
	}

	void waitAt(final String path) {
		// Lays the screen out after each turn of the looper, as frames do on a device.
		AppRun.waitUntil(() -> layout() && path.equals(sd.getCurrentPath()) && crumbs().endsWith(
				path.equals("/mnt/sdcard") ? "SD卡" : path.substring(path.lastIndexOf('/') + 1)));
		AppRun.idle();
	}

	String crumbs() {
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
		((CheckBox) row(name).findViewById(R.id.handleCheckbox)).performClick();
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
		Menu m = new RoboMenu(sd);
		sd.onCreateOptionsMenu(m);
		sd.onPrepareOptionsMenu(m);
		if (!m.findItem(id).isVisible()) {
			return false;
		}
		sd.onOptionsItemSelected(m.findItem(id));
		AppRun.idle();
		return true;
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

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
		FileUtil.deleteFile(D);
		FileUtil.deleteFile(FileUtil.getAppFolderPath());
		SDCardBase.mFileOpt = 0;
	}

	@Test
	public void browseListsFoldersThenFilesWithCountsAndSizes() throws Exception {
		write("b/x.txt", 3);
		write("a.txt", 10);
		write("c.txt", 2048);
		new File(DIR, "empty").mkdirs();
		open();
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
	public void enterUpCrumbsAndExit() throws Exception {
		for (int i = 0; i < 12; i++) {
			new File(DIR, "d" + (10 + i)).mkdirs();
		}
		write("d14/y/x.txt", 1);
		open();
		list().setSelection(4);
		tap("d14");
		waitAt(D + "/d14");
		tap("y");
		waitAt(D + "/d14/y");
		assertEquals("SD卡|dirtab|d14|y", crumbs());
		back();
		waitAt(D + "/d14");
		back();
		waitAt(D);
		layout();
		assertEquals(4, list().getFirstVisiblePosition());
		tap("d14");
		waitAt(D + "/d14");
		View root = ((ViewGroup) ((ViewGroup) sd.findViewById(R.id.categoryPathNavigationBar)).getChildAt(0)).getChildAt(0);
		int[] at = new int[2];
		root.getLocationOnScreen(at);
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 2, at[1] + 2, 0));
		root.performClick();
		waitAt("/mnt/sdcard");
		back();
		assertEquals("再按一次返回键退出", toast());
		assertFalse(sd.isFinishing());
		back();
		assertTrue(sd.isFinishing());
	}
}
