/*
 * Reads the device's ANDROID_ID through FileManager.ct's content resolver and returns an empty
 * string when there is no context, the lookup throws, or the value is null.
 */
package com.tencent.FileManager;

import android.provider.Settings;

/**
 * The device identifier sent with check-in and feedback: ANDROID_ID, or "" when there is none.
 */
public class IdentifierUtil {
	public static String getIdentifier() {
		String id = null;
		try {
			if (FileManager.ct != null) {
				id = Settings.Secure.getString(FileManager.ct.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return id == null ? "" : id;
	}
}
