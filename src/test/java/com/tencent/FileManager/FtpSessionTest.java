/*
 * Starts the app, switches to the third tab, shows its PC layout and presses the connect button,
 * then speaks raw FTP over a loopback socket. It checks the greeting, the FEAT reply, a 502 for
 * LIST and the 221 for QUIT, after which the server closes the connection. A second press of the
 * same button must stop the listener, so that a new connection is refused.
 */
package com.tencent.FileManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.TextView;

import com.tencent.FileManager.fragments.WifiActivity;
import com.tencent.LyFileManager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;

/** The wireless tab's PC switch starts the FTP listener; a session answers FEAT, 502 and QUIT. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FtpSessionTest {
	@Test
	public void pcSwitchServesFeat() throws Exception {
		AppRun run = AppRun.start();
		FileManager.tabHost.setCurrentTab(2);
		AppRun.idle();
		WifiActivity tab = run.wifi();
		tab.findViewById(R.id.ftp_phone_layout_2).performClick();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.ftp_pc_layout).getVisibility());
		tab.findViewById(R.id.wifi_connect_button).performClick();
		assertEquals("ftp://127.0.0.1:2121", ((TextView) tab.findViewById(R.id.wifi_ftpaddress)).getText().toString());
		AppRun.idle();
		AppRun.screenshot(run.group.getWindow().getDecorView(), new File("target/wireless/ftp.png"));

		// The connection is opened only after the address label shows the loopback URL. Replies
		// end in CRLF, so each readLine returns one reply line.
		Socket socket = new Socket("127.0.0.1", WifiActivity.FTP_PORT);
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		OutputStream out = socket.getOutputStream();
		// Only the three-digit reply code is compared, so the greeting text can change without
		// failing the test.
		assertEquals("220", in.readLine().substring(0, 3));
		out.write("FEAT\r\n".getBytes("UTF-8"));
		assertEquals("211-Features supported", in.readLine());
		assertEquals(" UTF8", in.readLine());
		assertEquals("211 End", in.readLine());
		out.write("LIST\r\n".getBytes("UTF-8"));
		assertEquals("502", in.readLine().substring(0, 3));
		out.write("QUIT\r\n".getBytes("UTF-8"));
		assertEquals("221", in.readLine().substring(0, 3));
		// After QUIT the server closes its end, so the next read reaches end of stream and returns
		// null.
		assertNull(in.readLine());
		socket.close();

		tab.findViewById(R.id.wifi_connect_button).performClick();
		assertEquals("启动", ((TextView) tab.findViewById(R.id.wifi_connect_button)).getText().toString());
		// A ConnectException means nothing listens on the port any more. A successful connect
		// means the listener is still open, and the test fails.
		try {
			new Socket("127.0.0.1", WifiActivity.FTP_PORT).close();
			fail("listener still open");
		} catch (ConnectException e) {
		}
	}
}
