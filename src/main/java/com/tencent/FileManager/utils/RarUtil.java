/*
 * Lets the app browse RAR archives read through junrar as if they were folders. GetFileList turns
 * the archive's flat header list into the direct children of one inner folder, extractFile copies
 * one entry or a whole folder's subtree into the temp folder, and getFileSize totals unpacked
 * sizes under an inner path. Caller paths use '/' and are turned into the archive's '\' before
 * they are compared with header names. Each public method opens its own Archive and closes it in a
 * finally block through close, so calls share no state.
 */
package com.tencent.FileManager.utils;

import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.types.FileItem;
import com.tencent.LyFileManager.R;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class RarUtil {

	// 压缩包内的文件分隔符为“\”
	private static final char RAR_PATH_SEPARATOR = '\\';
	private static final char SYSTEM_PATH_SEPARATOR = '/';
	
	private static final String TAG = "RarUtils";

	private RarUtil() {
	}

	/**
	 * Builds one FileItem per distinct first path component below dirPath. itemMap keys the items
	 * by name, so many headers under one subfolder give a single item, and ids count up from 0 in
	 * first-seen order. On archive, I/O or memory errors the items gathered so far are returned.
	 */
	public static ArrayList<FileItem> GetFileList(String fileName,
			String dirPath, boolean showHidden) {
		String dirName = dirPath.replace(SYSTEM_PATH_SEPARATOR,
				RAR_PATH_SEPARATOR);
		ArrayList<FileItem> items = new ArrayList<FileItem>();
		HashMap<String, FileItem> itemMap = new HashMap<String, FileItem>();
		Archive rar = null;
		try {
			rar = new Archive(new File(fileName));

			List<FileHeader> headers = rar.getFileHeaders();
			for (int index = 0, size = headers.size(), id = 0; index < size; ++index) {
				final FileHeader header = headers.get(index);
				String fullPath = getFileName(header);

				// With dirName "a\b", header "a\b\c\d.txt" gives "c"; with an empty dirName it
				// gives "a".
				String name = getDirectFileName(dirName, fullPath, showHidden);
				if (name != null) {
					FileItem existedItem = itemMap.get(name);
					if (existedItem == null) {
						FileItem item = new FileItem();
						item.mId = id++;
						item.mFileName = name;
						item.mSubFileNum = 0;
						// mFilePath keeps the caller's '/' form, archive path + "/" + inner path,
						// which is the shape extractFile and getFileSize strip back off.
						if (dirName.length() > 0) {
							item.mFilePath = fileName + "/" + dirPath + "/"
									+ name;
						} else {
							item.mFilePath = fileName + "/" + name;
						}

						items.add(item);
						itemMap.put(name, item);
						existedItem = item;
					}

					// Only the header naming the child itself, or the child folder with a trailing
					// '\', carries its size, time and type; deeper headers go to the else branch.
					if (isDirectChildOf(dirName, fullPath, showHidden)) {
						existedItem.mFileSize = header.getFullUnpackSize();
						existedItem.mFileTime = header.getMTime().getTime();
						if (header.isDirectory()) {
							existedItem.mIconId = R.drawable.folder_unselect;
						} else {
							existedItem.mSubFileNum = FileItem.SubFileNum_File;
						}
					} else {
						// A deeper header adds one to each listed item it sits directly inside,
						// skipping items whose mSubFileNum is negative. For dirName "a\b", header
						// "a\b\c\d.txt" counts toward "c". New items start at 0, so counts build
						// up even before a folder's own header is seen.
						for (FileItem child : items) {
							if (child.mSubFileNum >= 0) {
								String parentPath = dirName.length() > 0 ? dirName
										+ RAR_PATH_SEPARATOR + child.mFileName
										: child.mFileName;
								if (isDirectChildOf(parentPath, fullPath,
										showHidden)) {
									child.mSubFileNum++;
								}
							}
						}
					}
				}
			}
		} catch (RarException e) {
			Logger.e(TAG, "Error while decompress rar file - " + e);
		} catch (IOException e) {
			Logger.e(TAG, "Error while reading compress file - " + e);
		} catch (OutOfMemoryError e) {
			Logger.e(TAG, "OOM while reading compress file - " + e);
		} finally {
			close(rar);
		}
		return items;
	}

	/**
	 * fileName is expected as rarFileName + "/" + inner path, as GetFileList builds it; the +1
	 * skips that separator. Returns the temp path written, or null when no header matched or
	 * extraction failed.
	 */
	public static String extractFile(String rarFileName, String fileName) {
		String extractName = null;
		// A fileName no longer than the archive path returns null without opening the archive.
		if (fileName.length() > rarFileName.length()) {
			String name = fileName.substring(rarFileName.length() + 1).replace(
					SYSTEM_PATH_SEPARATOR, RAR_PATH_SEPARATOR);
			Archive rar = null;
			try {
				rar = new Archive(new File(rarFileName));
				List<FileHeader> headers = rar.getFileHeaders();
				for (FileHeader header : headers) {
					String innerName = getFileName(header);
					// On an exact match, a file is written to temp and returned at once. A folder
					// only gets its directory made, and the loop goes on to gather the headers
					// beneath it.
					if (name.equals(innerName)) {
						if (extractName == null) {
							extractName = FileUtil.getTempFolderPath()
									+ File.separator + getFileName(name);
							if (!header.isDirectory()) {
								FileOutputStream os = new FileOutputStream(
										extractName);
								try {
									rar.extractFile(header, os);
								} finally {
									os.close();
								}
								return extractName;
							}
							new File(extractName).mkdirs();
						}
						continue;
					}
					// 添加针对文件夹拷贝的支持
					String innerPath = getChildFilePath(name, innerName,
							true);
					// getChildFilePath, with hidden names allowed, gives the path relative to name
					// at any depth: name "x" with header "x\y\z.txt" gives "y\z.txt". Headers
					// outside name are skipped.
					if (innerPath == null) {
						continue;
					}
					// The target folder is made even when the archive has no header for the folder
					// itself.
					if (extractName == null) {
						extractName = FileUtil.getTempFolderPath()
								+ File.separator + getFileName(name);
						new File(extractName).mkdirs();
					}
					if (header.isDirectory()) {
						String path = extractName + File.separator
								+ innerPath.replace(RAR_PATH_SEPARATOR, '/');
						// Skips any inner path that resolves outside extractName, such as one with
						// '..' steps.
						if (!isInsideFolder(extractName, path)) {
							continue;
						}
						new File(path).mkdirs();
					} else {
						String target = extractName + File.separator
								+ innerPath.replace(RAR_PATH_SEPARATOR, '/');
						if (!isInsideFolder(extractName, target)) {
							continue;
						}
						// Parents are made first because a file's header may come before its
						// folder's header. "y\z.txt" makes "y", while a top-level "z.txt" has no
						// parent.
						String path = getParentFolderPath(innerPath);
						if (path != null) {
							String dir = extractName + File.separator
									+ path.replace(RAR_PATH_SEPARATOR, '/');
							new File(dir).mkdirs();
						}
						String cPath = extractName + File.separator
								+ innerPath.replace(RAR_PATH_SEPARATOR, '/');
						FileOutputStream os = new FileOutputStream(cPath);
						try {
							rar.extractFile(header, os);
						} catch (RarException ex) {
							Logger.e(TAG,
									"Error while decompress rar file "
											+ innerName + " - " + ex);
						} finally {
							os.close();
						}
					}
				}
			} catch (RarException e) {
				Logger.e(TAG, "Error while decompress rar file - " + e);
				// Open or write errors turn the result into null.
				extractName = null;
			} catch (IOException e) {
				Logger.e(TAG, "Error while extracting file - ", e);
				extractName = null;
			} catch (OutOfMemoryError e) {
				Logger.e(TAG, "OOM while extracting compress file - " + e);
			} finally {
				close(rar);
			}
		}
		return extractName;
	}

	/**
	 * Canonical paths resolve '.' and '..' steps before comparing. The added separator stops
	 * "/tmp/ab" from passing for base "/tmp/a", and a target equal to the base gives false.
	 */
	private static boolean isInsideFolder(String folder, String path)
			throws IOException {
		String base = new File(folder).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}

	/**
	 * Returns targetFileName minus the parent prefix, at any depth. It returns null when the name
	 * is not under parentPath, or when hidden files are off and the remainder starts with '.'. An
	 * empty parent matches every name.
	 */
	private static String getChildFilePath(String parentPath,
			String targetFileName, boolean showHiddenFiles) {
		String childPath = null;
		int parentPathLen = parentPath.length();
		if (parentPathLen > 0
				&& parentPath.charAt(parentPathLen - 1) != RAR_PATH_SEPARATOR) {
			parentPath += RAR_PATH_SEPARATOR;
			parentPathLen++;
		}
		boolean isDirectChild = false;
		if (targetFileName.startsWith(parentPath)) {
			childPath = targetFileName.substring(parentPathLen);
			if (showHiddenFiles || !childPath.startsWith(".")) {
				isDirectChild = true;
			}
		}
		if (isDirectChild) {
			return childPath;
		} else {
			return null;
		}
	}

	/**
	 * Returns the first component after dirName: "a" with "a\b\c" gives "b". It returns null when
	 * fullPath is not under dirName, when it is the folder's own entry "a\", or when it is hidden
	 * and showHidden is false.
	 */
	private static String getDirectFileName(String dirName, String fullPath,
			boolean showHidden) {
		String fileName = null;
		int dirLen = dirName.length();
		if (dirLen > 0 && dirName.charAt(dirLen - 1) != RAR_PATH_SEPARATOR) {
			dirName += RAR_PATH_SEPARATOR;
			dirLen++;
		}
		boolean isDirectChild = false;
		if (fullPath.startsWith(dirName)) {
			int end = fullPath.indexOf(RAR_PATH_SEPARATOR, dirLen);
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
	 * Prefers the header's Unicode name and falls back to the plain name string when that is
	 * empty.
	 */
	private static String getFileName(FileHeader header) {
		String fileName = header.getFileNameW();
		if (fileName.length() == 0) {
			fileName = header.getFileNameString();
		}

		return fileName;
	}

	/**
	 * "a\b\c.txt" gives "c.txt"; a name with no '\' is returned whole.
	 */
	private static String getFileName(String fullPath) {
		String fileName = "";
		int fileNameStart = fullPath.lastIndexOf(RAR_PATH_SEPARATOR);
		if (fileNameStart > -1) {
			fileNameStart += 1;
		} else {
			fileNameStart = 0;
		}
		fileName = fullPath.substring(fileNameStart);
		return fileName;
	}

	/**
	 * Sums getFullUnpackSize of the named entry and of every header under it. "x.rar/d" counts "d"
	 * and "d\f.txt" but not "dx.txt".
	 */
	public static long getFileSize(String rarFileName, String fileName) {
		long size = 0;
		if (fileName.length() > rarFileName.length()) {
			String name = fileName.substring(rarFileName.length() + 1).replace(
					SYSTEM_PATH_SEPARATOR, RAR_PATH_SEPARATOR);
			Archive rar = null;
			try {
				rar = new Archive(new File(rarFileName));
				List<FileHeader> headers = rar.getFileHeaders();
				for (int i = 0, len = headers.size(); i < len; i++) {
					final FileHeader header = headers.get(i);
					String innerName = getFileName(header);
					if (innerName.equals(name)
							|| innerName.startsWith(name
									+ RAR_PATH_SEPARATOR)) {
						size += header.getFullUnpackSize();
					}
				}
			} catch (RarException e) {
				Logger.e(TAG, "Error while decompress rar file - " + e);
			} catch (IOException e) {
				Logger.e(TAG, "Error while reading compress file - " + e);
			} catch (OutOfMemoryError e) {
				Logger.e(TAG, "OOM while reading compress file - " + e);
			} finally {
				close(rar);
			}
		}
		return size;
	}

	/**
	 * "x\y\z.txt" gives "x\y"; a top-level name gives null.
	 */
	private static String getParentFolderPath(String fullPath) {
		String path = null;
		int fileNameStart = fullPath.lastIndexOf(RAR_PATH_SEPARATOR);
		if (fileNameStart > -1) {
			path = fullPath.substring(0, fileNameStart);
		}
		return path;
	}

	/**
	 * True when targetFileName is exactly one level below parentPath, with only a trailing '\'
	 * allowed after that. For parent "a", "a\b" and "a\b\" pass and "a\b\c" does not.
	 */
	private static boolean isDirectChildOf(String parentPath,
			String targetFileName, boolean showHiddenFiles) {
		int parentPathLen = parentPath.length();
		if (parentPathLen > 0
				&& parentPath.charAt(parentPathLen - 1) != RAR_PATH_SEPARATOR) {
			parentPath += RAR_PATH_SEPARATOR;
			parentPathLen++;
		}
		boolean isDirectChild = false;
		if (targetFileName.startsWith(parentPath)
				&& (showHiddenFiles || !targetFileName.substring(parentPathLen)
						.startsWith("."))) {
			int end = targetFileName.indexOf(RAR_PATH_SEPARATOR,
					parentPathLen);
			if (end < 0 || end == targetFileName.length() - 1) {
				isDirectChild = true;
			}
		}
		return isDirectChild;
	}

	/**
	 * Closes the archive a method opened; null when it never opened.
	 */
	private static void close(Archive rar) {
		if (rar != null) {
			try {
				rar.close();
			} catch (IOException e) {
				Logger.e(TAG, "Error while closing rar file - " + e);
			}
		}
	}

}
