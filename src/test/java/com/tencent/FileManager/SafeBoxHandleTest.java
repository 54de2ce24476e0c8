/*
 * Exercises SafeBoxHandle directly, without the UI. The tests cover how stored names are encoded
 * and decoded, how boxes keyed by the MD5 of a PIN are created and entered, how a moved-in file is
 * listed, and which codes the clash checks return. The handle is a single shared instance, so
 * state carries between tests. tearDown therefore removes the test folder, the box for PIN 135790
 * and the .nomedia list, so that each test starts with no box.
 */
package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** SafeBoxHandle's rules: its Base64 names, the MD5 boxes listed in .nomedia, the clash checks. */
@RunWith(RobolectricTestRunner.class)
public class SafeBoxHandleTest {
	/**
	 * The source folder for files that are moved in; it is deleted with its contents after each
	 * test.
	 */
	static final File DIR = new File("/mnt/sdcard/safeboxhandletest");
	final SafeBoxHandle box = SafeBoxHandle.getInstance();

	@After
	public void tearDown() {
		SafeBoxRun.delete(DIR);
		SafeBoxRun.delete(SafeBoxRun.inBox("135790"));
		new File(SafeBoxRun.BOXES, ".nomedia").delete();
	}

	@Test
	public void namesRoundTripWithoutSlashesOrLineBreaks() {
		// "???" encodes to "Pz8/", and a long name wraps Base64 lines: '/' and '\n' become '#', '@'.
		char[] longName = new char[40];
		Arrays.fill(longName, '保');
		for (String name : new String[] { "a???.txt", new String(longName) + ".txt" }) {
			// The stored path keeps the "/x/" parent, so substring(3) leaves only the encoded
			// name.
			String stored = box.safeBoxFileTerminalTargetPath("/x/" + name);
			String storedName = stored.substring(3);
			// The 40 wide characters give an encoding long enough to wrap. The stored name must
			// still contain no separator and no line break.
			assertFalse(storedName, storedName.contains("/") || storedName.contains("\n"));
			assertEquals(name, box.decryptPath(storedName));
			// The reverse call restores the whole path, parent folder included, not just the name.
			assertEquals("/x/" + name, box.DiscardSafeBoxFileTerminalTargetPath(stored));
		}
	}

	@Test
	public void aBoxIsTheMd5OfItsPinListedInNomedia() throws Exception {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", SafeBoxHandle.encodeMD5String("123456"));
		// The second create with the same PIN returns false, because that box already exists.
		assertTrue(box.CreateSafeBox("135790"));
		assertFalse(box.CreateSafeBox("135790"));
		// The list must hold more than the 32 hex characters of a single MD5 name.
		assertTrue(new File(SafeBoxRun.BOXES, ".nomedia").length() > 32);
		// A PIN that is one digit off must not open the box.
		assertFalse(box.EnterSafeBox("135791"));
		assertTrue(box.EnterSafeBox("135790"));
		assertTrue(box.isEmpty());
		// Without its list, the boxes are read back from the 32-letter folders.
		new File(SafeBoxRun.BOXES, ".nomedia").delete();
		// Entering also writes .nomedia again, as the exists check after it requires.
		assertTrue(box.EnterSafeBox("135790"));
		assertTrue(new File(SafeBoxRun.BOXES, ".nomedia").exists());
		// The box just entered is empty, so deleteEmptySafeBox removes it and the PIN no longer
		// opens anything.
		box.deleteEmptySafeBox();
		assertFalse(SafeBoxRun.inBox("135790").exists());
		assertFalse(box.EnterSafeBox("135790"));
	}

	@Test
	public void movedInFilesListByNameAndKnowTheirSource() throws Exception {
		box.CreateSafeBox("135790");
		box.EnterSafeBox("135790");
		File a = new File(DIR, "a.txt");
		DIR.mkdirs();
		a.createNewFile();
		// moveToSafebox2 returns the in-box target paths. getSrcPath maps the first of them back
		// to the path of a.txt.
		List<String> in = box.moveToSafebox2(Arrays.asList(a.getAbsolutePath()));
		assertEquals(a.getAbsolutePath(), box.getSrcPath(in.get(0)));
		// The move with encryption stores the file under its encoded name, so the plain target
		// path must not exist afterwards.
		box.MoveToSafeboxWithEncrypt(a.getAbsolutePath(), in.get(0));
		assertFalse(new File(in.get(0)).exists());
		List<Map<String, Object>> listed = new ArrayList<Map<String, Object>>();
		// The list is filled in place, and the entry shows the decoded name a.txt.
		box.getSafeboxFileList(listed, null);
		assertEquals("a.txt", listed.get(0).get("fileName"));
		assertFalse(box.isEmpty());
	}

	@Test
	public void clashesAreToldApartByKind() throws Exception {
		box.CreateSafeBox("135790");
		box.EnterSafeBox("135790");
		File a = new File(DIR, "a.txt");
		File sub = new File(DIR, "sub");
		sub.mkdirs();
		a.createNewFile();
		// Only the first target, the one for a.txt, is kept.
		String inside = box.moveToSafebox2(Arrays.asList(a.getAbsolutePath(), sub.getAbsolutePath())).get(0);
		// A path that already lies inside the box returns existFalse_StartRootPath.
		assertEquals(SafeBoxHandle.existFalse_StartRootPath, box.checkSameNameInSafebox2(inside));
		a.createNewFile();
		sub.mkdirs();
		// A file and a folder are reported with different codes. A name with nothing behind it,
		// such as b.txt, returns existFalse.
		assertEquals(SafeBoxHandle.existOk_SameFileName, box.checkSameNameInSafebox2(a.getAbsolutePath()));
		assertEquals(SafeBoxHandle.existOK_SameFolderName, box.checkSameNameInSafebox2(sub.getAbsolutePath()));
		assertEquals(SafeBoxHandle.existFalse, box.checkSameNameInSafebox2(new File(DIR, "b.txt").getAbsolutePath()));
		// Moving out: the target folder already holds the original name.
		String stored = box.safeBoxFileTerminalTargetPath(inside);
		// After the rename, the box holds the file under its encoded stored name.
		new File(inside).renameTo(new File(stored));
		// checkSameNameInDir compares the decoded name with the target folder's contents. The
		// clash therefore holds while a.txt exists and ends once a.txt is deleted.
		assertEquals(SafeBoxHandle.existOk_SameFileName, box.checkSameNameInDir(DIR.getAbsolutePath(), stored));
		a.delete();
		assertEquals(SafeBoxHandle.existFalse, box.checkSameNameInDir(DIR.getAbsolutePath(), stored));
	}
}
