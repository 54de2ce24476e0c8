/*
 * Shows a see-through progress mask dialog while work runs and blocks tab switching meanwhile.
 * showEx makes every tab in the shared FileManager tab host unclickable and marks the process as
 * showing. After a 100 ms timer, it posts to the UI thread to fill the dialog from the given view
 * provider and show it. The isTimerShow flag lets cancelEx stop that delayed show if cancelEx runs
 * first. dismiss and cancelEx both make the tabs clickable again and clear the showing flag.
 */
package com.tencent.FileManager.wifftp.gui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.tencent.FileManager.FileManager;
import com.tencent.FileManager.fragments.WifiActivity;
import com.tencent.LyFileManager.R;

import java.util.Timer;
import java.util.TimerTask;

/*
 * 进度条的dialog
 * 
 * */
public class CustomDialogMask extends Dialog {
	
	Activity activity = null;
	
	WifiActivity.Mask_GetView mgv = null;
	
	boolean isShowProccess = false;
	boolean isTimerShow = false;
	
	public CustomDialogMask(Context context, WifiActivity.Mask_GetView mgv) {
		super(context, R.style.my_customdialogmask_dialog);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		
		WindowManager.LayoutParams params = this.getWindow().getAttributes();  
		// Sets the whole dialog window to 70% opacity.
		params.alpha = 0.7f;  
		this.getWindow().setAttributes(params); 
		
		// The context must be an Activity, or this cast fails; showEx needs the activity for
		// runOnUiThread.
		activity = (Activity)context;
		
		this.mgv = mgv;
	}
	
	@Override
	public void cancel() {
		super.cancel();
	}
	
	public void cancelEx() {
		// Cleared first so that a timer task still pending skips showing the mask.
		isTimerShow = false;
		
		for (int i = 0; i < FileManager.tabHost.getTabWidget().getChildCount(); i++) {
			FileManager.tabHost.getTabWidget().getChildAt(i).setClickable(true);
		}
		
		setIsShowProcess(false);
		
		this.cancel();
	}
	
	@Override
	public void dismiss() {
		for (int i = 0; i < FileManager.tabHost.getTabWidget().getChildCount(); i++) {
			FileManager.tabHost.getTabWidget().getChildAt(i).setClickable(true);
		}
		
		setIsShowProcess(false);
		
		super.dismiss();
	}
	
	public boolean getIsShowProcess() {
		return isShowProccess;
	}
	
	public void setIsShowProcess(boolean b) {
		this.isShowProccess = b;
	}
	
	@Override
	public void show() {
		super.show();
	}
	
	public void showEx() {
		for (int i = 0; i < FileManager.tabHost.getTabWidget().getChildCount(); i++) {
			FileManager.tabHost.getTabWidget().getChildAt(i).setClickable(false);
		}

		setIsShowProcess(true);
		
		Timer timer = new Timer();  
		isTimerShow = true;
		
		// show the mask after a short delay unless it was cancelled meanwhile
		timer.schedule(new TimerTask() {  
		    public void run() {  
		    	activity.runOnUiThread(new Runnable() {  
		           public void run() {
		        	   
		        	   if (isTimerShow) {
		        		   // Avoids setting the content again on a dialog that is already visible.
		        		   if (!isShowing()) {
		        			   setContentView(mgv.getView());
		        			   
		        			   show();
		        		   }
		        		   
		        		   // Reset so the flag stays true only while a show is pending.
		        		   isTimerShow = false;
		        	   }
		           } 
		        }); 
		    }   
		}, 100);
	}
}
