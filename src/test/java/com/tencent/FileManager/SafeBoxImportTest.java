package com.tencent.FileManager;

import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.tencent.LyFileManager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Import by kind, in a JVM of its own: the category lists load once per process. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SafeBoxImportTest extends SafeBoxRun {
	@Test
	public void importByKindMovesTheChosenFilesIn() throws Exception {
		File pic = file("p.jpg", "j");
		File song = file("s.mp3", "m");
		File film = file("v.mp4", "v");
		run = AppRun.start();
		AppRun.waitUntil(() -> AppRun.texts(run.category().findViewById(R.id.categoryMainList)).contains("图片(1)"));
		DataManager.getInstance().updateCollection(pic.getAbsolutePath(), 4, 8);
		createBox("135790");
		View importer = run.category().findViewById(R.id.importfile_button);
		int[] buttons = { R.id.safebox_import_pic, R.id.safebox_import_musice, R.id.safebox_import_video };
		String[] names = { "p.jpg", "s.mp3", "v.mp4" };
		for (int i = 0; i < 3; i++) {
			importer.performClick();
			AppRun.idle();
			AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/safebox/import" + i + ".png"));
			run.category().findViewById(buttons[i]).performClick();
			Dialog picker = ShadowDialog.getLatestDialog();
			ListView list = (ListView) picker.findViewById(R.id.wtfilelistpath);
			click(list, names[i]);
			picker.findViewById(R.id.selected_send).performClick();
			String name = names[i];
			AppRun.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && rows(boxList()).contains(name));
		}
		assertFalse(pic.exists() || song.exists() || film.exists());
		assertFalse(DataManager.getInstance().isInCollection(pic.getAbsolutePath()));
		for (java.util.Map<String, Object> m : DataManager.getInstance().mArrayCategory[4].mFileInfo) {
			assertFalse(pic.getAbsolutePath().equals(m.get("filePath")));
		}
	}
}
