/*
 * A progress dialog whose Cancel button sets the static cancel flags on CategoryPage and
 * SDCardBase for delete and copy operations. The button is attached in show, so it is present
 * every time the dialog appears.
 */
package com.tencent.FileManager.components.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.tencent.FileManager.CategoryPage;
import com.tencent.FileManager.fragments.SDCardBase;
import com.tencent.LyFileManager.R;

public class BackKeyProgressDialog extends ProgressDialog 
{
	private Context mContext;
	public String format_string=null;
	
	public BackKeyProgressDialog(Context context) {
		super(context);
		mContext = context;
	}
	
	private DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

		public void onClick(DialogInterface dialog, int which) {
			// All three flags are set, so a cancel is recorded whichever of the copy or delete
			// operations is running; the button click also dismisses the dialog.
			CategoryPage.setDeleteCancel(true);
			SDCardBase.mCopyCancel=true;
			SDCardBase.mDeleteCancel=true;
		
		}
	};	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void show()
	{
			// Re-attached on every show; a later call replaces the previous negative button.
			this.setButton(DialogInterface.BUTTON_NEGATIVE,mContext.getText(R.string.cancel), listener);
			super.show();
	}
}
