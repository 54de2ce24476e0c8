/*
 * Builds a cancelable dialog with no title bar in the ThemeDialogCustom style.
 */
package com.tencent.FileManager.wifftp.gui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.tencent.LyFileManager.R;

public class CustomDialog extends Dialog {
	
	public CustomDialog(Context context) {
		super(context, R.style.ThemeDialogCustom);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
	}
}
