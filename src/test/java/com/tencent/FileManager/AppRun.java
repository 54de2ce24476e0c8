/*
 * Drives the FileManager tab activity under Robolectric for the tests. It starts the app as the
 * launcher would, looks up the three tab activities by their string-resource ids, and runs the
 * main looper until a condition holds so that background work can finish. It also gathers a view
 * tree's visible texts, opens options menu items, and draws views or dialogs into PNG files. A
 * static security manager turns the app's System.exit calls into an ExitCalled exception and
 * records the status in exitStatus.
 */
package com.tencent.FileManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.FileManager.fragments.SDCardFragment;
import com.tencent.FileManager.fragments.WifiActivity;
import com.tencent.LyFileManager.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

/** Starts FileManager as the launcher does, and reads, waits on and draws what it shows. */
public class AppRun {
	/** Thrown in place of System.exit, which must not end the test JVM. */
	public static class ExitCalled extends SecurityException {
		public final int status;

		ExitCalled(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}

	/** The status of the app's last System.exit call, or null. */
	public static volatile Integer exitStatus;

	static {
		// checkPermission is left empty, so installing this manager allows every other operation.
		// Only exits are intercepted.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// The stack is searched for an app frame. An exit requested only by the test
				// runner or the JVM finds none and goes ahead.
				for (StackTraceElement e : new Throwable().getStackTrace()) {
					// Matching on the prefix of AppRun's name also skips AppRun's nested classes,
					// such as this anonymous manager, so only app code counts as the caller.
					if (e.getClassName().startsWith("com.tencent.") && !e.getClassName().startsWith(AppRun.class.getName())) {
						exitStatus = status;
						throw new ExitCalled(status);
					}
				}
			}
		});
	}

	public final ActivityController<FileManager> controller;
	public final FileManager group;

	private AppRun(ActivityController<FileManager> controller) {
		this.controller = controller;
		// group is the activity that hosts the tabs; the tab activities are found through its
		// LocalActivityManager.
		this.group = controller.get();
	}

	public static AppRun start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start, post-create, resume and visible.
		AppRun run = new AppRun(Robolectric.buildActivity(FileManager.class, launcher).setup());
		// The tab activities appear only after the looper runs. Waiting for the last one, tab 2,
		// means the tab accessors return non-null once start returns.
		waitUntil(() -> run.tab(2) != null);
		return run;
	}

	/** The activity of tab 0 (category), 1 (directory) or 2 (wireless), or null before it runs. */
	public Activity tab(int index) {
		// Each tab is registered under the text of its string resource, so index 1 looks up the
		// activity whose id is the string of R.string.catalog_browse. Any index outside 0 to 2
		// throws ArrayIndexOutOfBoundsException.
		int[] tags = { R.string.category_browse, R.string.catalog_browse, R.string.wireless_transmission };
		return group.getLocalActivityManager().getActivity(group.getString(tags[index]));
	}

	public FileCategoryFragment category() {
		return (FileCategoryFragment) tab(0);
	}

	public SDCardFragment sdcard() {
		return (SDCardFragment) tab(1);
	}

	public WifiActivity wifi() {
		return (WifiActivity) tab(2);
	}

	public void finish() {
		controller.pause().stop().destroy();
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Runs the main looper, letting threads and AsyncTasks work, until the condition holds. */
	public static void waitUntil(Callable<Boolean> condition) {
		// The deadline is 20 seconds. The condition is checked after each idle pass, so one that
		// already holds returns after a single pass.
		long end = System.currentTimeMillis() + 20000;
		try {
			while (true) {
				idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				// The pause gives worker threads time to post their results before the next idle
				// pass.
				Thread.sleep(20);
			}
		} catch (AssertionError | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The texts of the shown TextViews under a view, in order, joined by " | ". */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// Both INVISIBLE and GONE subtrees are skipped, and so are all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out so no bare separators appear. Views are visited depth first in
		// child order, so a parent's text comes before its children's.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	/** Picks an options menu item as the menu key shows the menu; false when the menu hides it. */
	public static boolean menu(Activity activity, int id) {
		// A fresh menu is built on every call, and the activity's create and prepare steps run as
		// the menu key would run them. The id must be in the inflated menu, or findItem returns
		// nothing to test.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		// onPrepareOptionsMenu may hide items depending on the page's state. That is reported as
		// false, and no selection is made.
		if (!menu.findItem(id).isVisible()) {
			return false;
		}
		activity.onOptionsItemSelected(menu.findItem(id));
		idle();
		return true;
	}

	/** Lays a dialog out on the screen's width and draws it into a PNG file. */
	public static void screenshot(Dialog dialog, File file) throws IOException {
		View view = dialog.getWindow().getDecorView();
		// Width is exactly 320 pixels; height grows with the content up to 480.
		view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		screenshot(view, file);
	}

	/** Draws a view into a PNG file. */
	public static void screenshot(View view, File file) throws IOException {
		// Bitmap.createBitmap rejects a zero width or height, so a view that was never laid out is
		// drawn into a 1x1 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The target file must have a parent directory; it is created if missing.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
