package com.tencent.FileManager.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.FileManager.components.FileClassView;
import com.tencent.FileManager.wifftp.gui.CustomDialog;
import com.tencent.LyFileManager.R;

/**
 * The wireless tab: its screen and the history pane. The transfer hub joins here.
 */
public class WifiActivity extends Activity {
	private static WifiSocket mWifiSocket = null;
	private WifiHistoryView mHistoryView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifimain);
		mHistoryView = new WifiHistoryView(this);
	}

	// Tears down the peer-to-peer engine before exit; nothing to do when there is none.
	public static void WSDestroy() {
		if (mWifiSocket != null) {
			mWifiSocket.Destroy();
			mWifiSocket = null;
		}
	}

	/**
	 * A file picker dialog: title, the content view (a FileClassView's list) and one button that
	 * hands over the checked files through myclick.
	 */
	public static class myDialog {
		private Dialog dialog = null;
		private FileClassView fileClassView = null;

		public myDialog(String title, String buttonText, View content, final Activity activity,
				FileClassView fileClassView) {
			this.fileClassView = fileClassView;
			dialog = new CustomDialog(activity);
			dialog.setContentView(R.layout.wireless_select_file);
			((TextView) dialog.findViewById(R.id.select_file_title)).setText(title);
			((LinearLayout) dialog.findViewById(R.id.select_file)).addView(content,
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.MATCH_PARENT));
			Button button = (Button) dialog.findViewById(R.id.selected_send);
			button.setText(buttonText);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (myDialog.this.fileClassView.GetCheckPath().size() > 0) {
						myclick();
						hide();
					} else {
						Toast.makeText(activity, "未选择文件", Toast.LENGTH_SHORT).show();
					}
				}
			});
			// cancel and dismiss both end here.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					hideListener();
				}
			});
			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface d) {
					showListener();
				}
			});
		}

		public void show() {
			if (!dialog.isShowing()) dialog.show();
		}

		public void hide() {
			if (dialog.isShowing()) dialog.cancel();
		}

		public boolean isshow() {
			return dialog.isShowing();
		}

		public void myclick() {
		}

		public void showListener() {
		}

		public void hideListener() {
		}
	}

	public interface Mask_GetView {
		View getView();
	}
}
