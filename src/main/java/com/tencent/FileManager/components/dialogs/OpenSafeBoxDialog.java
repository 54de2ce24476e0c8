/*
 * Wraps a CustomDialog whose layout depends on isCreated: the "exists" layout when true, the
 * "success" layout when false. Its open_immediately button runs doSomething and then hides the
 * dialog. doSomething is empty and not final, so a subclass can supply the action. show and hide
 * check isShowing, so repeated calls do nothing.
 */
package com.tencent.FileManager.components.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.tencent.FileManager.wifftp.gui.CustomDialog;
import com.tencent.LyFileManager.R;

public class OpenSafeBoxDialog {

	private Context context = null;
	private boolean isCreated = false;
	private CustomDialog dialog = null; 
	private Button button = null;
	
	public OpenSafeBoxDialog(Context context, boolean isCreated){
		this.context = context;
		this.isCreated = isCreated;
		initView(isCreated);
	}
	
	private void initView(boolean isCreated){
		dialog = new CustomDialog(context);
		if(isCreated)
			dialog.setContentView(R.layout.open_safebox_dialog_exists);
		else
			dialog.setContentView(R.layout.open_safebox_dialog_success);
		button = (Button)dialog.findViewById(R.id.open_immediately);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doSomething();
				hide();
			}
		});
	}
	
	public void doSomething(){
		
	}
	
	public final void hide(){
		if(dialog != null && dialog.isShowing()){
			// Uses cancel() rather than dismiss(), so any cancel listener set on the dialog is
			// notified.
			dialog.cancel();
		}
	}
	
	public final boolean isShowing(){
		if(dialog != null){
			return dialog.isShowing();
		}
		return false;
	}
	
	public final void show(){
		if(dialog != null && !dialog.isShowing())
			dialog.show();
	}
}
