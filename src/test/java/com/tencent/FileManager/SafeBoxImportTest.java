/*
 * Makes one picture, song, video, document and APK, dates them five days back and starts the app.
 * It then opens a box and, for each import button, picks that file in the chooser and sends it,
 * waiting until the file is listed in the box. Finally it checks that no source file remains, that
 * the picture has left the collection, and that the picture and the document are gone from
 * category lists 4, 3 and 6.
 */
package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.tencent.LyFileManager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

/** Import by kind, in a JVM of its own: the category lists load once per process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SafeBoxImportTest extends SafeBoxRun {
	@Test
	public void importByKindMovesTheChosenFilesIn() throws Exception {
		File pic = file("p.jpg", "j");
		File song = file("s.mp3", "m");
		File film = file("v.mp4", "v");
		File doc = file("d.txt", "t");
		File apk = new File(pic.getParentFile(), "a.apk");
		// The APK is a copy of target/resources.ap_, so the file has package content rather than a
		// few bytes of text.
		java.nio.file.Files.copy(new File("target/resources.ap_").toPath(), apk.toPath());
		// made five calendar days back, late in the first second of that day: no longer recent
		Calendar day = Calendar.getInstance();
		// The date is today's date minus five days at 00:00:00, then millisecond 999 is set. For
		// example, on the 10th this gives the 5th at 00:00:00.999. Calendar is lenient, so a day
		// number below 1 rolls back into the previous month.
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE) - 5, 0, 0, 0);
		day.set(Calendar.MILLISECOND, 999);
		for (File f : new File[] { pic, song, film, doc, apk }) {
			f.setLastModified(day.getTimeInMillis());
		}
		run = AppRun.start();
		// The category counts load asynchronously. The wait ends once pictures, documents and
		// install packages each show a count of 1.
		AppRun.waitUntil(() -> {
			String grid = AppRun.texts(run.category().findViewById(R.id.categoryMainList));
			return grid.contains("图片(1)") && grid.contains("文档(1)") && grid.contains("安装包(1)");
		});
		// Putting the picture in the collection lets the final check prove that moving it in also
		// removes it from there.
		DataManager.getInstance().updateCollection(pic.getAbsolutePath(), 4, 8);
		// opened once, as a tap in its list does: it is a recent file
		FileUtil.OpenFile(run.category(), doc.getAbsolutePath());
		createBox("135790");
		View importer = run.category().findViewById(R.id.importfile_button);
		int[] buttons = { R.id.safebox_import_pic, R.id.safebox_import_musice, R.id.safebox_import_video,
				R.id.safebox_import_doc, R.id.safebox_import_apk };
		String[] names = { "p.jpg", "s.mp3", "v.mp4", "d.txt", "a.apk" };
		for (int i = 0; i < buttons.length; i++) {
			// Each pass opens the import menu, chooses one kind, and checks that the file's row
			// carries the unrecentfiveday group icon before the file is selected and sent.
			importer.performClick();
			AppRun.idle();
			AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/safebox/import" + i + ".png"));
			run.category().findViewById(buttons[i]).performClick();
			Dialog picker = ShadowDialog.getLatestDialog();
			ListView list = (ListView) picker.findViewById(R.id.wtfilelistpath);
			ImageView group = (ImageView) row(list, names[i]).findViewById(R.id.title);
			assertEquals(R.drawable.unrecentfiveday, Shadows.shadowOf(group.getDrawable()).getCreatedFromResId());
			click(list, names[i]);
			picker.findViewById(R.id.selected_send).performClick();
			String name = names[i];
			// name is copied into an effectively final local for the lambda. The wait ends when
			// the chooser has closed and the box list shows the file.
			AppRun.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && rows(boxList()).contains(name));
		}
		assertFalse(pic.exists() || song.exists() || film.exists() || doc.exists() || apk.exists());
		assertFalse(DataManager.getInstance().isInCollection(pic.getAbsolutePath()));
		// None of categories 4, 3 and 6 may still hold the picture or document path.
		for (int category : new int[] { 4, 3, 6 }) {
			for (java.util.Map<String, Object> m : DataManager.getInstance().mArrayCategory[category].mFileInfo) {
				assertFalse(pic.getAbsolutePath().equals(m.get("filePath")) || doc.getAbsolutePath().equals(m.get("filePath")));
			}
		}
	}
}
