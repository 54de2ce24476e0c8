/*
 * Checks how ZipUtils and RarUtil list one folder level of an archive, size a folder, and extract
 * a file or folder, and how they return null on a missing entry or corrupt data. Each test builds
 * its archive under DIR: a zip written here, or a rar copied from a test resource. It then
 * compares listings rendered by describe against expected strings. Open descriptors are counted
 * before and after the calls to show that every call releases its archive. tearDown removes DIR
 * and FileUtil's temp folder after each test.
 */
package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tencent.FileManager.types.FileItem;
import com.tencent.FileManager.utils.RarUtil;
import com.tencent.FileManager.utils.ZipUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The zip and rar rules the directory tab's archive browsing rests on: listing, extraction, size. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
	/**
	 * Under the emulated SD card root, so the archive utilities see the same kind of path as the
	 * app.
	 */
	static final File DIR = new File("/mnt/sdcard/archivetest");

	/** A zip of d/, d/in.txt, d/e/, d/e/deep.txt, t.txt and .hid (entries in that order). */
	static File zip(File file) throws Exception {
		file.getParentFile().mkdirs();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		// A null content marks a directory entry, which gets no data written.
		String[][] entries = { { "d/", null }, { "d/in.txt", "inner\n" }, { "d/e/", null }, { "d/e/deep.txt", "deep\n" },
				{ "t.txt", "top\n" }, { ".hid", "h" } };
		for (String[] e : entries) {
			ZipEntry entry = new ZipEntry(e[0]);
			// A fixed entry time keeps the formatted listing time the same on every run.
			entry.setTime(1336299630000L);
			out.putNextEntry(entry);
			if (e[1] != null) {
				out.write(e[1].getBytes("UTF-8"));
			}
			out.closeEntry();
		}
		out.close();
		return file;
	}

	/** sample.rar (see src/test/resources): dir1\, dir1\a.txt, dir1\sub\b.txt, top.txt. */
	static File rar(File file) throws Exception {
		file.getParentFile().mkdirs();
		InputStream in = ArchiveTest.class.getResourceAsStream("/sample.rar");
		Files.copy(in, file.toPath());
		in.close();
		return file;
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	static String describe(List<FileItem> items) {
		StringBuilder b = new StringBuilder();
		for (FileItem item : items) {
			// Each item becomes "name count size path;". A count of -1 marks a file and is
			// followed by its size. Folders show their child count and 0, so t.txt holding "top\n"
			// renders as "t.txt -1 4 <zip>/t.txt;".
			b.append(item.mFileName).append(' ').append(item.mSubFileNum).append(' ')
					.append(item.mSubFileNum < 0 ? item.mFileSize : 0).append(' ').append(item.mFilePath).append(';');
		}
		return b.toString();
	}

	/** The descriptors this process holds open. */
	static int openFiles() {
		// Relies on the Linux /proc file system and counts every descriptor in the JVM, so only
		// differences between two counts are meaningful.
		return new File("/proc/self/fd").list().length;
	}

	@After
	public void tearDown() {
		// Extractions land in the temp folder, so it is cleared along with DIR.
		FileUtil.deleteFile(DIR.getPath());
		FileUtil.deleteFile(FileUtil.getTempFolderPath());
	}

	@Test
	public void zipListsEachLevelWithCountsSizesAndHiddenNames() throws Exception {
		String z = zip(new File(DIR, "z.zip")).getPath();
		// d counts 2 children, in.txt and e, because deep.txt sits one level deeper. .hid is left
		// out when the last argument is false.
		assertEquals("d 2 0 " + z + "/d;t.txt -1 4 " + z + "/t.txt;", describe(ZipUtils.GetFileList(z, "", false)));
		// The baseline is taken after a first call, so descriptors opened once on first use are
		// already counted and only a per-call leak changes the total.
		int open = openFiles();
		// With hidden names shown the root lists d, t.txt and .hid.
		assertEquals(3, ZipUtils.GetFileList(z, "", true).size());
		List<FileItem> inside = ZipUtils.GetFileList(z, "d", false);
		assertEquals("in.txt -1 6 " + z + "/d/in.txt;e 1 0 " + z + "/d/e;", describe(inside));
		assertEquals("2012-05-06 10:20", FileUtil.GetFileTimeByLong(inside.get(0).mFileTime));
		// The folder size sums every file below it: 6 bytes of "inner\n" plus 5 of "deep\n" make
		// 11.
		assertEquals(11, ZipUtils.getFileSize(z, z + "/d"));
		// Each listing and size query closes the zip it opened.
		assertEquals(open, openFiles());
	}

	@Test
	public void zipExtractsFilesAndFailsToNull() throws Exception {
		File file = zip(new File(DIR, "z.zip"));
		String z = file.getPath();
		assertEquals("deep\n", read(ZipUtils.extractFile(z, z + "/d/e/deep.txt")));
		int open = openFiles();
		assertEquals("inner\n", read(ZipUtils.extractFile(z, z + "/d/in.txt")));
		assertNull(ZipUtils.extractFile(z, z + "/none.txt"));
		// The first byte of d/in.txt's deflated data (right after its name) made an invalid block type.
		byte[] bytes = Files.readAllBytes(file.toPath());
		// The name's first occurrence is in the local header that comes before the entry's data,
		// and 8 is the length of "d/in.txt", so the index points just past the name.
		bytes[new String(bytes, "ISO-8859-1").indexOf("d/in.txt") + 8] = (byte) 0xff;
		Files.write(file.toPath(), bytes);
		assertNull(ZipUtils.extractFile(z, z + "/d/in.txt"));
		// Each extraction closes the zip it opened.
		assertEquals(open, openFiles());
	}

	@Test
	public void rarListsFoldersWithSlashPaths() throws Exception {
		String r = rar(new File(DIR, "s.rar")).getPath();
		List<FileItem> root = RarUtil.GetFileList(r, "", false);
		int open = openFiles();
		// dir1 counts a.txt only: sub has no header of its own.
		assertEquals("dir1 1 0 " + r + "/dir1;top.txt -1 10 " + r + "/top.txt;", describe(root));
		assertEquals("2012-05-06 10:20", FileUtil.GetFileTimeByLong(root.get(1).mFileTime));
		assertEquals("a.txt -1 10 " + r + "/dir1/a.txt;sub 1 0 " + r + "/dir1/sub;",
				describe(RarUtil.GetFileList(r, "dir1", false)));
		assertEquals("b.txt -1 5 " + r + "/dir1/sub/b.txt;", describe(RarUtil.GetFileList(r, "dir1/sub", false)));
		// dir1 sums a.txt's 10 bytes and sub/b.txt's 5, giving 15.
		assertEquals(15, RarUtil.getFileSize(r, r + "/dir1"));
		// Each listing and size query closes the rar it opened.
		assertEquals(open, openFiles());
	}

	@Test
	public void rarExtractsFilesAndFoldersAndFailsToNull() throws Exception {
		File file = rar(new File(DIR, "s.rar"));
		String r = file.getPath();
		// The first extraction runs before the baseline count, for the same reason as in the zip
		// tests.
		assertEquals("deep\n", read(RarUtil.extractFile(r, r + "/dir1/sub/b.txt")));
		int open = openFiles();
		// A folder path extracts to a directory that keeps the folder's inner layout, with
		// sub/b.txt below it.
		String folder = RarUtil.extractFile(r, r + "/dir1");
		assertEquals("hello rar\n", read(folder + "/a.txt"));
		assertEquals("deep\n", read(folder + "/sub/b.txt"));
		assertNull(RarUtil.extractFile(r, r + "/none.txt"));
		// A changed byte of top.txt's stored data fails its CRC.
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.seek(0xc6);
		raf.write('T');
		raf.close();
		assertNull(RarUtil.extractFile(r, r + "/top.txt"));
		// Each extraction, a single file's early return too, closes the rar it opened.
		assertEquals(open, openFiles());
	}
}
