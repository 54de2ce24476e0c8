/*
 * Runs the app against a local ClientInfoServer to check the start-up check-in, the update prompt
 * and its once-a-day rule, the menu's update check and feedback, and the upload of usage counts;
 * the last test drives SharedMemUtil directly through a context that catches service starts.
 * serve() points the JVM-wide HTTP proxy at the server's port. restart() clears the app's
 * singletons so each start acts like a new process, then waits for that start's check-in. A later
 * day is reached by switching the default time zone from DAY1 to DAY2, not by moving the clock,
 * and tearDown restores the zone.
 */
package com.tencent.FileManager;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.EditText;

import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.LyFileManager.R;
import com.tencent.statistics.SharedMemUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import server.ClientInfoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Check-in, update check, feedback and usage counts against the server's stand-in (stubs/server),
 * reached through Java's HTTP proxy setting; the statistics service's SharedMemUtil. "Days" are
 * told apart by time zone: the day at UTC-12 and the next day at UTC+14.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest {
	/**
	 * At the same instant UTC+14 is 26 hours ahead of UTC-12, so DAY2 always shows a later date
	 * than DAY1: for example, 10:00 on one day becomes 12:00 on the next.
	 */
	private static final TimeZone DAY1 = TimeZone.getTimeZone("GMT-12:00");
	private static final TimeZone DAY2 = TimeZone.getTimeZone("GMT+14:00");

	/**
	 * Captured when the test object is built, before setUp changes the default, so tearDown can
	 * put back the JVM's own zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private ClientInfoServer server;
	private AppRun run;

	@Before
	public void setUp() throws Exception {
		TimeZone.setDefault(DAY1);
		// each test is a fresh install: an earlier test's settings go
		reset(AppSetting.class, "instance");
		// A fixed ANDROID_ID, so every start checks in under the same key, which restart and the
		// tests look up.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "device-9");
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
		// the proxy setting stays: a request still on its way finds the stand-in stopped, and no other host
		TimeZone.setDefault(zone);
	}

	/**
	 * Sets a static field to null by reflection. The field has to be static because set gets a
	 * null target, and the class has to declare it itself.
	 */
	private static void reset(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Starts the stand-in on a free loopback port and points the app's HTTP at it. */
	private void serve(String newest, String lowest) throws Exception {
		if (server != null) {
			server.stop();
		}
		// Port 0 lets the server take a free port, which port() then reports for the proxy. With
		// the app at 1.0, ("1.1", "1.0") offers an update and ("1.2", "1.1") forces one, as the
		// tests below show.
		server = new ClientInfoServer(0, newest, lowest);
		// System properties are process-wide, so every later Java HTTP connection that honours the
		// proxy properties goes to this server, until they are set again.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	/** Starts the app as a new process would: its singletons are made again. */
	private AppRun restart() throws Exception {
		if (run != null) {
			run.finish();
		}
		// The two singletons are nulled so the new start builds them again, and bNeedReport is a
		// static that an earlier start may have changed, so it is set back to true.
		reset(FuncClickCountData.class, "mInstance");
		reset(UpdateManager.class, "mInstance");
		FuncClickCountData.bNeedReport = true;
		ShadowAlertDialog.reset();
		// Clearing the check-ins first lets the wait below see this start's check-in and not the
		// previous one's.
		server.checkins.clear();
		run = AppRun.start();
		AppRun.waitUntil(() -> server.checkins.containsKey("device-9"));
		return run;
	}

	private static AlertDialog updateDialog() {
		// Waits for a dialog that is showing and checks its title, so no other alert can pass as
		// the update prompt.
		AppRun.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("乐用文件管理有更新了！", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	/** Waits a moment for an answer that must not change anything, and idles. */
	private static void settle() throws InterruptedException {
		// A fixed half-second pause, since a check that nothing happened can only follow time for
		// a reply to arrive.
		Thread.sleep(500);
		AppRun.idle();
	}

	private static void screenshot(AlertDialog dialog, String name) throws Exception {
		AppRun.screenshot(dialog, new File("target/server/" + name + ".png"));
	}

	/** Opens the category tab's menu, as the device's menu key does, and picks the item. */
	private void menu(int id) {
		assertTrue(AppRun.menu(run.category(), id));
	}

	private static String toastAfter(Runnable action) {
		// Resetting first makes the wait return the toast caused by this action, not one left from
		// an earlier step.
		ShadowToast.reset();
		action.run();
		AppRun.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void checkInAtStartOffersTheUpdateOnceADay() throws Exception {
		serve("1.1", "1.0");
		restart();
		assertEquals("1.0", server.checkins.get("device-9"));
		AlertDialog dialog = updateDialog();
		assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).contains("新版本 1.1"));
		screenshot(dialog, "update");
		assertEquals("以后再说", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.idle();

		// the same day: the check-in goes, the prompt does not
		restart();
		settle();
		// restart reset ShadowAlertDialog, so null here means this start made no dialog at all.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// the next day it shows again, and its update button opens the url
		TimeZone.setDefault(DAY2);
		restart();
		updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		Intent view = shadowOf(run.group.getApplication()).getNextStartedActivity();
		// Skips other started activities until it reaches the ACTION_VIEW one that the update
		// button sent.
		while (!Intent.ACTION_VIEW.equals(view.getAction())) {
			view = shadowOf(run.group.getApplication()).getNextStartedActivity();
		}
		assertEquals("http://update-server.example/FileManager_1.1.apk", view.getDataString());
	}

	@Test
	public void forcedUpdateCancelledEndsTheApp() throws Exception {
		serve("1.2", "1.1");
		restart();
		AlertDialog dialog = updateDialog();
		screenshot(dialog, "forced");
		assertEquals("退出", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Cancelling the forced prompt ends the app; AppRun reports the exit as ExitCalled, so the
		// test goes on and checks status 0.
		try {
			dialog.cancel();
			AppRun.idle();
			fail("the app goes on");
		} catch (AppRun.ExitCalled e) {
			assertEquals(0, e.status);
		}
	}

	@Test
	public void checkForUpdateFromTheMenu() throws Exception {
		serve("1.0", "1.0");
		restart();
		settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("已是最新版本~", toastAfter(() -> menu(R.id.menu_check_update)));

		serve("1.1", "1.0");
		// The prompt is opened from the menu and dismissed twice on the same day, which shows the
		// menu check is not limited to once a day. Each round needs its own dialog to show.
		for (int i = 0; i < 2; i++) {
			menu(R.id.menu_check_update);
			updateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			AppRun.idle();
			assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		}

		// With the server stopped, the proxy port refuses connections, which the menu check
		// reports as a network-failure toast.
		server.stop();
		assertEquals("网络连接失败！", toastAfter(() -> menu(R.id.menu_check_update)));
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		serve("1.0", "1.0");
		restart();
		assertEquals("感谢您的反馈！", toastAfter(() -> feedback("列表排序很好用", "user@example.com", true)));
		assertEquals(Arrays.asList("列表排序很好用", "user@example.com"), Arrays.asList(server.feedback.get(0)));
		// A comment made only of a space gets the submit-failed toast instead of the thanks.
		assertEquals("提交失败！", toastAfter(() -> feedback(" ", "", false)));
		server.stop();
		assertEquals("网络连接失败！", toastAfter(() -> feedback("再试一次", "", false)));
	}

	private void feedback(String text, String contact, boolean look) {
		// Resets the dialog shadow so the latest dialog is the feedback one just opened. The look
		// flag only adds a screenshot, and its checked exception is wrapped because callers run
		// this inside a Runnable.
		ShadowAlertDialog.reset();
		menu(R.id.menu_feedback);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.feedback_comment)).setText(text);
		((EditText) dialog.findViewById(R.id.feedback_contact_method)).setText(contact);
		try {
			if (look) {
				screenshot(dialog, "feedback");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void usageCountsGoOnceOnALaterDay() throws Exception {
		serve("1.0", "1.0");
		restart();
		// the first start makes the count file and sends nothing; open the APK list and leave
		AppRun.waitUntil(() -> FileUtil.GetDataFinish[1]);
		FileCategoryFragment category = run.category();
		AdapterView<?> grid = category.findViewById(R.id.categoryMainList);
		// Position 1 of the category grid opens the APK list; that visit is what later arrives as
		// an enterApk count of 1.
		grid.performItemClick(null, 1, 1);
		AppRun.idle();
		// One back leaves the list, and the two that follow exit from the main page, which
		// finishes the activity.
		for (int i = 0; i < 3; i++) {
			category.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AppRun.idle();
		}
		assertTrue(category.isFinishing());
		settle();
		assertTrue(server.totals.isEmpty());

		// a start the next day sends them; the file goes and the day is kept
		TimeZone.setDefault(DAY2);
		restart();
		AppRun.waitUntil(() -> server.totals.containsKey("LyFileManager_enterApk"));
		assertEquals(1, (int) server.totals.get("LyFileManager_enterApk"));
		assertTrue(server.totals.get("LyFileManager_enterCategory") >= 1);
		// The report day is stored as yyyyMMdd in the DAY2 zone, which is now the default.
		String day2 = new SimpleDateFormat("yyyyMMdd").format(new Date());
		AppRun.waitUntil(() -> day2.equals(AppSetting.getInstance().getReport_data()));
		assertFalse(new File(run.group.getFilesDir(), "clickCountfile.rs").exists());

		// another start that day sends none, and the report day leaves the update prompt alone
		serve("1.1", "1.0");
		restart();
		updateDialog();
		settle();
		assertTrue(server.totals.isEmpty());
	}

	@Test
	public void sharedMemUtilReportsTheDayBeforeToTheStatisticsService() {
		// the statistics service, which is not on this device: it takes the intent
		List<Intent> service = new ArrayList<Intent>();
		// Overrides startService so the report intent is collected here instead of being resolved
		// on the device.
		Context app = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public ComponentName startService(Intent intent) {
				service.add(intent);
				return null;
			}
		};
		SharedMemUtil stat = SharedMemUtil.getInstance();
		// Four records for id 7 at version 1. With the flag true the counts for action 3 add up, 2
		// + 1 = 3. With it false the count for action 5 is replaced, 4 then 6, leaving 6. The
		// flags come back as accum 1 and 0.
		stat.addRecord(app, 7, 1, 3, 2, true);
		stat.addRecord(app, 7, 1, 3, 1, true);
		stat.addRecord(app, 7, 1, 5, 4, false);
		stat.addRecord(app, 7, 1, 5, 6, false);
		// recordAct writes the records to stat.dat in the files folder, which is checked only by
		// its length.
		stat.recordAct(app);
		assertTrue(new File(app.getFilesDir(), "stat.dat").length() > 0);
		// The expected date is formatted with the default DateFormat before the zone moves, so it
		// is the earlier day.
		String day1 = DateFormat.getDateInstance().format(new Date());

		TimeZone.setDefault(DAY2);
		// The first record on the later day sends a single intent holding the previous day's data.
		// Its extra_ver is 2, the version of this new record, not the 1 of the stored ones.
		stat.addRecord(app, 7, 2, 3, 1, true);
		assertEquals(1, service.size());
		Intent report = service.get(0);
		assertEquals(SharedMemUtil.COM_TENCENT_STATISTICS_ACTION, report.getAction());
		assertEquals(day1, report.getStringExtra("extra_date"));
		assertEquals(7, report.getIntExtra("extra_id", 0));
		assertEquals(2, report.getIntExtra("extra_ver", 0));
		assertEquals(Arrays.asList(3, 5), report.getIntegerArrayListExtra("extra_act"));
		assertEquals(Arrays.asList(3, 6), report.getIntegerArrayListExtra("extra_count"));
		assertEquals(Arrays.asList(1, 0), report.getIntegerArrayListExtra("extra_accum"));
	}
}
