/*
 * Shows a file's name, location, size and time in an alert dialog built from
 * R.layout.detaildialog. The nested builder inflates that layout once in its constructor and keeps
 * its text views, and its setters write into them, so they can be called any time after
 * construction. Calling create() records the built dialog, which getDialog() then returns.
 */
package com.tencent.FileManager.components.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.LyFileManager.R;

/**
 * 文件详情页面实现
 *
 */
public class DetailDialog extends AlertDialog{

	public DetailDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public static class DetailDialogBuilder extends AlertDialog.Builder{
		
		public AlertDialog mDialog;
		public TextView fileName;
		public TextView fileSize;
		public ImageView fileImageView;
		public TextView fileLocation;
		public TextView fileTime;
		
		/**
		 * The layout is attached with setView before any create() call, so each dialog this
		 * builder creates shows it. The confirm button has no listener, so clicking it only closes
		 * the dialog.
		 */
		public DetailDialogBuilder(Context context) {
			super(context);
			
			LayoutInflater factory = LayoutInflater.from(context);
			View view = factory.inflate(R.layout.detaildialog,null);
			
			setTitle(R.string.file_detail);
			view.setBackgroundColor(Color.WHITE);
			setView(view);
			fileName = (TextView) view.findViewById(R.id.detaildialog_name_detail);
			fileLocation = (TextView) view.findViewById(R.id.detaildialog_location_detail);
			fileSize = (TextView) view.findViewById(R.id.detaildialog_size_detail);
			fileTime = (TextView) view.findViewById(R.id.detaildialog_time_detail);
			setPositiveButton(context.getText(R.string.ensure), null);
		}
		
		/**
		 * The ellipsize mode decides which part of a long name is cut off. For example,
		 * TruncateAt.MIDDLE keeps both the start and the end visible.
		 */
		public void setFileName(String name, final TextUtils.TruncateAt at){
			fileName.setText(name);
			fileName.setEllipsize(at);
		}
		
		public void setFileSize(String size){
			fileSize.setText(size);
		}
		
		public void setImage(Drawable drawable){
		}
		public void setImage(int resID){
		}
		public void setFileLocation(String location){
			fileLocation.setText(location);
		}
		public void setFileTime(String time){
			fileTime.setText(time);
		}
		@Override
		public AlertDialog create() {
			mDialog = super.create();
			return mDialog;
		}
		/**
		 * Returns null until create() has been called on this builder.
		 */
		public AlertDialog getDialog(){
			return mDialog;
		}
	}
}
