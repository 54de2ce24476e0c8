/*
 * Launches the app with AppRun and walks its three tabs in order. For each it idles, sleeps a
 * second and idles again so background loading can draw, then prints the tab's tag and texts and
 * saves a screenshot. It ends back on tab 0.
 */
package com.tencent.FileManager;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (README: mvn -B test -Dtest=StartApp), not a test of the suite: launches FileManager
 * in Robolectric, lets its three tabs come up, prints what each shows and draws each to
 * target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		AppRun run = AppRun.start();
		for (int i = 0; i < 3; i++) {
			FileManager.tabHost.setCurrentTab(i);
			AppRun.idle();
			Thread.sleep(1000);
			AppRun.idle();
			View screen = run.group.getWindow().getDecorView();
			System.out.println("tab " + i + " (" + FileManager.tabHost.getCurrentTabTag() + "): "
					+ AppRun.texts(run.tab(i).getWindow().getDecorView()));
			File png = new File("target/start/tab" + i + ".png");
			// The screenshot shows the whole host window with its tab bar, while the printed texts
			// come from that tab's own window only.
			AppRun.screenshot(screen, png);
			System.out.println("screenshot: " + png.getAbsolutePath());
		}
		FileManager.tabHost.setCurrentTab(0);
		AppRun.idle();
	}
}
