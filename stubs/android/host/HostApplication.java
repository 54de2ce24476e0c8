/*
 * Host stand-in (Robolectric): the device around the app, set up for every run. The device's
 * external storage is mounted at /mnt/sdcard (the path the code names) with free space, the
 * MediaStore stand-in answers for authority "media", and the device is on Wi-Fi.
 */
package host;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

public class HostApplication extends Application {
	/** Blocks of 4 KiB: 8 GiB in all, 4 GiB free. */
	public static final int SD_BLOCKS = 2 * 1024 * 1024;

	@Override
	public void onCreate() {
		super.onCreate();
		new File(HostMediaProvider.ROOT).mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(Paths.get(HostMediaProvider.ROOT));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(HostMediaProvider.ROOT, SD_BLOCKS, SD_BLOCKS / 2, SD_BLOCKS / 2);
		Robolectric.setupContentProvider(HostMediaProvider.class, "media");
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		ShadowConnectivityManager shadow = shadowOf(cm);
		shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}
}
