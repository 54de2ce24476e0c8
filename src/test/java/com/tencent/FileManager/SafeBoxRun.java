/*
 * Base class for UI tests of the safe box. Each helper drives the category tab's views the way
 * taps do, then lets the main looper catch up. Test files are made under DIR, and boxes live under
 * BOXES as folders named by the MD5 of their PIN. tearDown removes the boxes of both test PINs,
 * the folder and the .nomedia list. A subclass must set run before calling any helper that reads
 * the category tab, and the lock page helpers need tile7 to have shown that page first.
 */
package com.tencent.FileManager;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.tencent.FileManager.components.SafeBoxSlideRunView;
import com.tencent.LyFileManager.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Drives the safe box from the start (tile 7 of the category tab) as a user does. */
public abstract class SafeBoxRun {
	static final File DIR = new File("/mnt/sdcard/safeboxtest");
	static final File BOXES = new File("/mnt/sdcard/.LYSafeBox");
	/**
	 * Set by each test from AppRun.start(); it is null until then.
	 */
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

	/**
	 * Deletes children first, because File.delete fails on a folder that is not empty. listFiles
	 * returns null for a plain or missing file, which then goes straight to delete.
	 */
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
		// The grid fills asynchronously, and child 7 exists only once more than seven children are
		// laid out.
		AppRun.waitUntil(() -> grid.getChildCount() > 7);
		// Position 7 and id 7 are passed together, as a tap on the eighth tile would.
		grid.performItemClick(grid.getChildAt(7), 7, 7);
		AppRun.idle();
		// The safe box view exists only after the first visit. When its lock page shows, one draw
		// lets the slide view run its onDraw logic.
		if (run.category().mSafeBoxView != null && lock().isShown()) {
			draw(slide());
		}
	}

	/** Taps crumb i of a path bar (it reads the press by its screen position). */
	static void crumb(View bar, int i) {
		// The bar's first child holds the crumbs, and crumb i is child i of that container.
		View c = ((android.view.ViewGroup) ((android.view.ViewGroup) bar).getChildAt(0)).getChildAt(i);
		int[] at = new int[2];
		c.getLocationOnScreen(at);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			long t = SystemClock.uptimeMillis();
			// The event is built at the crumb's screen centre, then shifted by the crumb's screen
			// origin. That gives view-local x and y while the raw position stays on screen. For
			// example, a 60x30 crumb at (100, 50) gets raw (130, 65) and local (30, 15).
			MotionEvent e = MotionEvent.obtain(t, t, action, at[0] + c.getWidth() / 2f, at[1] + c.getHeight() / 2f, 0);
			e.offsetLocation(-at[0], -at[1]);
			c.dispatchTouchEvent(e);
		}
		AppRun.idle();
	}

	/** SafeBoxSlideRunView acts in onDraw: each touch is followed by a draw. */
	static void draw(View v) {
		// The bitmap takes the view's laid-out size. A zero width or height would make
		// createBitmap throw.
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		AppRun.idle();
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime. The draw that follows lets the
		// view act on the touch.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		draw(v);
	}

	/** Draws the opening run until the lock page hides. */
	void runOpens() {
		// Each poll draws once more, which advances the opening run until Ishide reports that the
		// lock page is hidden.
		AppRun.waitUntil(() -> {
			draw(slide());
			return run.category().mSafeBoxView.Ishide();
		});
	}

	Dialog createDialog(String pin, String again) {
		// With no box for the test, a tap at (40, 40) on the slide view opens the create dialog
		// that the lines below fill in.
		touch(slide(), MotionEvent.ACTION_DOWN, 40, 40);
		touch(slide(), MotionEvent.ACTION_UP, 40, 40);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.createsafebox_inputpassword)).setText(pin);
		((EditText) d.findViewById(R.id.createsafebox_surepassword)).setText(again);
		d.findViewById(R.id.createsafebox_sure).performClick();
		AppRun.idle();
		// The dialog is returned even when the PIN is refused, so a caller can dismiss it.
		return d;
	}

	void createBox(String pin) {
		tile7();
		createDialog(pin, pin);
		// The open button of the success dialog starts the opening run, which runOpens draws to
		// its end.
		ShadowDialog.getLatestDialog().findViewById(R.id.open_immediately).performClick();
		runOpens();
	}

	/** Slides the knob to the right: PasswordDialog. */
	Dialog slideOpen() {
		SafeBoxSlideRunView v = slide();
		// The press starts at the middle and moves to 2 px short of the right edge; on a 300 px
		// wide view, down is at 150 and the move ends at 298.
		float y = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, y);
		touch(v, MotionEvent.ACTION_MOVE, v.getWidth() - 2, y);
		// The PIN dialog is recognised by its messageText view. The draw in each poll lets the
		// view see that the knob has reached the end.
		AppRun.waitUntil(() -> {
			draw(v);
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.messageText) != null;
		});
		touch(v, MotionEvent.ACTION_UP, v.getWidth() - 2, y);
		return ShadowDialog.getLatestDialog();
	}

	static void type(Dialog d, String pin) {
		int[] keys = { R.id.keyboard0, R.id.keyboard1, R.id.keyboard2, R.id.keyboard3, R.id.keyboard4,
				R.id.keyboard5, R.id.keyboard6, R.id.keyboard7, R.id.keyboard8, R.id.keyboard9 };
		for (char c : pin.toCharArray()) {
			// A digit picks its key by c - '0', so '7' clicks keyboard7. A character that is not a
			// digit falls outside the array and throws.
			d.findViewById(keys[c - '0']).performClick();
		}
		AppRun.idle();
	}

	void openBox(String pin) {
		tile7();
		runOpensWith(pin);
	}

	void runOpensWith(String pin) {
		// Drawing first gives the slide view a frame before the knob is dragged.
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
		// Measuring and laying out at a fixed 320x400 makes the list create rows for its visible
		// items. Only those rows' texts are returned, so items below that window are not seen.
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getLeft() + 320, list.getTop() + 400);
		return AppRun.texts(list);
	}

	static View row(ListView list, String text) {
		// The first row whose texts contain the text is returned. Because contains is used,
		// "a.txt" also matches a row for "aa.txt".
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
		// The adapter position is used, not the child index, because the two differ once the list
		// scrolls.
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
		// Back goes through the activity's onKeyDown as a down event only.
		run.category().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppRun.idle();
	}

	/** Moves files into the open box as its importers do. */
	void moveIn(File... files) {
		java.util.ArrayList<String> paths = new java.util.ArrayList<String>();
		for (File f : files) {
			paths.add(f.getAbsolutePath());
		}
		// The dialog's move is started directly with the paths, the same way the import buttons
		// hand over their selection.
		new com.tencent.FileManager.components.dialogs.MoveToSafeBoxDialog(run.category()).selectFileMovetoSafeBox(paths);
		// The move counts as done when the last source is gone. After that, the latest dialog must
		// also close.
		AppRun.waitUntil(() -> !files[files.length - 1].exists());
		AppRun.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	static File inBox(String pin) {
		// A box's folder is named by the MD5 of its PIN.
		return new File(BOXES, SafeBoxHandle.encodeMD5String(pin));
	}
}
