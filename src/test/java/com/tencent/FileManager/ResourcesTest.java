/*
 * Walks every nested class of R except styleable, and compares each field's compiled id with the
 * id that the packaged resources give for the same name and type. It then inflates every packaged
 * layout into a throwaway parent, so a broken layout fails under its own name.
 */
package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.tencent.LyFileManager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The packaged resources agree with the given R, and every layout inflates. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	@Test
	public void packagedIdsMatchRAndLayoutsInflate() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		Resources res = activity.getResources();
		int defined = 0;
		for (Class<?> type : R.class.getClasses()) {
			// styleable holds attribute arrays and indexes, not resource ids, so getIdentifier has
			// nothing to compare them with.
			if (type == R.styleable.class) {
				continue;
			}
			for (Field field : type.getFields()) {
				int packaged = res.getIdentifier(field.getName(), type.getSimpleName(), "com.tencent.LyFileManager");
				// getIdentifier returns 0 for a name the package does not hold, so such fields are
				// skipped rather than failed.
				if (packaged != 0) {
					assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), packaged);
					defined++;
				}
			}
		}
		// Requiring more than 300 matches stops the loop from passing when the lookup finds
		// nothing at all.
		assertTrue(defined > 300);
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (Field field : R.layout.class.getFields()) {
			if (res.getIdentifier(field.getName(), "layout", "com.tencent.LyFileManager") != 0) {
				try {
					// Attaching to a fresh FrameLayout gives the root's layout params a parent. A
					// RuntimeException is rewrapped so that the failure names the layout.
					inflater.inflate(field.getInt(null), new FrameLayout(activity), true);
				} catch (RuntimeException e) {
					throw new AssertionError("layout " + field.getName(), e);
				}
			}
		}
	}
}
