/*
 * Gives the same listing, extraction and size queries for ZIP archives read with Apache Ant's
 * ZipFile. Entry names there use '/', so caller paths are compared unchanged. Each public method
 * opens the archive with GBK as the name encoding and closes it quietly in a finally block. Folder
 * extraction recurses through a private extractFile that uses the same direct-child test as the
 * listing.
 */
package com.tencent.FileManager.utils;

import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.types.FileItem;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

public final class ZipUtils {

	private static final char ZIP_PATH_SEPARATOR = '/';

	private static final String TAG = "ZipUtils";

	/**
	 * Keys one FileItem per distinct first component below dirName. The entry that is the child
	 * itself fills size, time and type, and deeper entries add to the count of the child they sit
	 * directly inside. With dirName "a", entry "a/b/c.txt" makes item "b" and adds one to its
	 * count. Partial results are returned on errors.
	 */
	public static ArrayList<FileItem> GetFileList(String fileName,
			String dirName, boolean showHidden) {
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		HashMap<String, FileItem> itemMap = new HashMap<String, FileItem>();
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(fileName, "GBK");
			Enumeration<ZipEntry> entries = zipFile.getEntries();
			int id = 0;
			while (entries.hasMoreElements()) {
				ZipEntry subItem = entries.nextElement();
				String name = getDirectFileName(dirName, subItem.getName(),
						showHidden);
				if (name != null) {
					FileItem existedItem = itemMap.get(name);
					if (existedItem == null) {
						FileItem item = new FileItem();
						item.mId = id++;
						item.mFileName = name;
						item.mSubFileNum = 0;
						if (dirName.length() > 0) {
							item.mFilePath = fileName + "/" + dirName + "/"
									+ name;
						} else {
							item.mFilePath = fileName + "/" + name;
						}
						items.add(item);
						itemMap.put(name, item);
						existedItem = item;
					}

					String fullPath = subItem.getName();
					if (isDirectChildOf(dirName, fullPath, showHidden)) {
						existedItem.mFileSize = subItem.getSize();
						existedItem.mFileTime = subItem.getTime();
						if (subItem.isDirectory()) {
							existedItem.mIconId = R.drawable.folder_unselect;
						} else {
							existedItem.mSubFileNum = FileItem.SubFileNum_File;
						}
					} else {
						for (FileItem child : items) {
							if (child.mSubFileNum >= 0) {
								String parentPath = dirName;
								if (parentPath.length() > 0) {
									parentPath += ZIP_PATH_SEPARATOR
											+ child.mFileName;
								} else {
									parentPath = child.mFileName;
								}
								if (isDirectChildOf(parentPath, fullPath,
										showHidden)) {
									child.mSubFileNum++;
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			Logger.e(TAG, "Error while reading compress file - " + e);
		} catch (OutOfMemoryError e) {
			Logger.e(TAG, "OOM while reading compress file - " + e);
		} finally {
			ZipFile.closeQuietly(zipFile);
		}
		return items;
	}

	/**
	 * fileName is expected as zipFileName + "/" + entry name, a folder's without its ending '/'.
	 * Null when no entry has that name or its extraction failed.
	 */
	public static String extractFile(String zipFileName, String fileName) {
		String extractName = null;
		// A fileName no longer than the archive path returns null untouched.
		if (fileName.length() > zipFileName.length()) {
			String name = fileName.substring(zipFileName.length() + 1);
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(zipFileName, "GBK");
				ZipEntry entry = zipFile.getEntry(name);
				// Folder entries end in '/', so a miss on "d" retries with "d/".
				if (entry == null) {
					entry = zipFile.getEntry(name + ZIP_PATH_SEPARATOR);
				}
				if (entry != null) {
					extractName = FileUtil.getTempFolderPath() + File.separator
							+ getFileName(name);
					if (!extractFile(zipFile, entry, extractName)) {
						extractName = null;
					}
				}
			} catch (IOException e) {
				Logger.e(TAG, "Error while extracting file - ", e);
			} catch (OutOfMemoryError e) {
				Logger.e(TAG, "OOM while extracting compress file - " + e);
			} finally {
				ZipFile.closeQuietly(zipFile);
			}
		}
		return extractName;
	}

	/**
	 * Writes a file entry to targetFileName. For a folder entry it makes the directory and
	 * recurses into each entry directly inside it, naming each by its last component. It returns
	 * false when this entry's own copy fails.
	 */
	private static boolean extractFile(ZipFile zipFile, ZipEntry entry,
			String targetFileName) {
		if (entry.isDirectory()) {
			new File(targetFileName).mkdirs();
			Enumeration<ZipEntry> entries = zipFile.getEntries();
			while (entries.hasMoreElements()) {
				ZipEntry subEntry = entries.nextElement();
				// Each level scans the whole entry list for direct children: for "d/" that means
				// "d/e.txt" and "d/sub/", and "d/sub/" then recurses in turn.
				if (isDirectChildOf(entry.getName(), subEntry.getName(), true)) {
					extractFile(
							zipFile,
							subEntry,
							targetFileName
									+ File.separator
									+ getFileName(subEntry.getName()));
				}
			}
		} else {
			try {
				FileOutputStream out = new FileOutputStream(targetFileName);
				InputStream in = zipFile.getInputStream(entry);
				try {
					byte[] b = new byte[64];
					int len = 0;
					// Copies in 64-byte chunks until read returns -1.
					while ((len = in.read(b)) > -1) {
						out.write(b, 0, len);
					}
				} finally {
					in.close();
					out.close();
				}
			} catch (IOException e) {
				Logger.e(TAG, "Error while extracting file - ", e);
				return false;
			}
		}
		return true;
	}

	/**
	 * "a" with "a/b/c" gives "b". It returns null when the path is not under dirName, for the
	 * folder's own entry "a/", or for a hidden name when showHidden is false.
	 */
	private static String getDirectFileName(String dirName, String fullPath,
			boolean showHidden) {
		String fileName = null;
		int dirLen = dirName.length();
		if (dirLen > 0 && dirName.charAt(dirLen - 1) != ZIP_PATH_SEPARATOR) {
			dirName += ZIP_PATH_SEPARATOR;
			dirLen++;
		}
		boolean isDirectChild = false;
		if (fullPath.startsWith(dirName)) {
			int end = fullPath.indexOf(ZIP_PATH_SEPARATOR, dirLen);
			if (end <= -1) {
				end = fullPath.length();
			}
			if (dirLen < end) {
				fileName = fullPath.substring(dirLen, end);
				if (showHidden || !fileName.startsWith(".")) {
					isDirectChild = true;
				}
			}
		}
		if (isDirectChild) {
			return fileName;
		} else {
			return null;
		}
	}

	/**
	 * Last component of a '/' path: "a/b" and the folder entry "a/b/" give "b".
	 */
	private static String getFileName(String fullPath) {
		String fileName = "";
		// Dropping one trailing '/' lets a folder entry "a/b/" yield "b"; an empty path gives "".
		int end = fullPath.length() - (fullPath.endsWith("/") ? 1 : 0);
		int fileNameStart = fullPath.lastIndexOf(ZIP_PATH_SEPARATOR, end - 1);
		if (fileNameStart > -1) {
			fileNameStart += 1;
		} else {
			fileNameStart = 0;
		}
		fileName = fullPath.substring(fileNameStart, end);
		return fileName;
	}

	/**
	 * Totals getSize of the named entry and of every entry under name + "/". "d" counts "d/" and
	 * "d/f.txt" but not "dx.txt", and the result is 0 when nothing matches or reading fails.
	 */
	public static long getFileSize(String zipFileName, String fileName) {
		long size = 0;
		if (fileName.length() > zipFileName.length()) {
			String name = fileName.substring(zipFileName.length() + 1);
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(zipFileName, "GBK");
				Enumeration<ZipEntry> items = zipFile.getEntries();
				while (items.hasMoreElements()) {
					ZipEntry item = items.nextElement();
					String innerName = item.getName();
					if (innerName.equals(name)
							|| innerName.startsWith(name + ZIP_PATH_SEPARATOR)) {
						size += item.getSize();
					}
				}
			} catch (IOException e) {
				Logger.e(TAG, "Error while reading compress file - " + e);
			} catch (OutOfMemoryError e) {
				Logger.e(TAG, "OOM while reading compress file - " + e);
			} finally {
				ZipFile.closeQuietly(zipFile);
			}
		}
		return size;
	}

	/**
	 * True one level below parentPath, with a trailing '/' allowed. The length check rejects the
	 * parent's own entry: for "a", "a/b" and "a/b/" pass, while "a/" and "a/b/c" do not.
	 */
	private static boolean isDirectChildOf(String parentPath,
			String targetFileName, boolean showHiddenFiles) {
		int parentPathLen = parentPath.length();
		if (parentPathLen > 0
				&& parentPath.charAt(parentPathLen - 1) != ZIP_PATH_SEPARATOR) {
			parentPath += ZIP_PATH_SEPARATOR;
			parentPathLen++;
		}
		boolean isDirectChild = false;
		if (targetFileName.startsWith(parentPath)
				&& targetFileName.length() > parentPathLen
				&& (showHiddenFiles || !targetFileName.substring(parentPathLen)
						.startsWith("."))) {
			int end = targetFileName
					.indexOf(ZIP_PATH_SEPARATOR, parentPathLen);
			if (end < 0 || end == targetFileName.length() - 1) {
				isDirectChild = true;
			}
		}
		return isDirectChild;
	}

}
