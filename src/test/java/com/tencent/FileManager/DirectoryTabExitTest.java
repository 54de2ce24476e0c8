/*
 * Walks into folders, back out and along the crumbs up to the SD card root, then checks that the
 * first back there only shows a toast and the second finishes the activity. All helpers and the
 * teardown come from a DirectoryTabTest instance.
 */
package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The directory tab's folder moves, ending in the exit, in a JVM of its own. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTabExitTest {
	DirectoryTabTest t = new DirectoryTabTest();

	@After
	public void tearDown() {
		t.tearDown();
	}

	@Test
	public void enterUpCrumbsAndExit() throws Exception {
		t.write("d14/y/x.txt", 1);
		t.open();
		t.tap("d14");
		t.waitAt(DirectoryTabTest.D + "/d14");
		t.tap("y");
		t.waitAt(DirectoryTabTest.D + "/d14/y");
		assertEquals("SD卡|dirtab|d14|y", t.crumbs());
		t.back();
		t.waitAt(DirectoryTabTest.D + "/d14");
		t.back();
		t.waitAt(DirectoryTabTest.D);
		t.tap("d14");
		t.waitAt(DirectoryTabTest.D + "/d14");
		// Crumb 0 is the SD card's own, so this jumps straight to /mnt/sdcard.
		t.crumb(0);
		t.waitAt("/mnt/sdcard");
		t.back();
		assertEquals("再按一次返回键退出", t.toast());
		assertFalse(t.sd.isFinishing());
		t.back();
		assertTrue(t.sd.isFinishing());
	}
}
