/*
 * Inflates its two buttons into itself and starts hidden. The owner sets both click listeners
 * once, then calls show with whether the current directory is an archive. It calls refresh when
 * that changes while the bar is showing.
 */
package com.tencent.FileManager.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.tencent.LyFileManager.R;

/**
 * The SD card tab's paste bar (Paste, Cancel), GONE until shown. Inside an archive nothing can
 * be pasted, so there the Paste button is disabled.
 */
public class BottomToolbarPaste extends LinearLayout {
	private View mPaste;
	private View mCancel;

	public BottomToolbarPaste(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.bottom_toolbar_paste, this, true);
		mPaste = findViewById(R.id.btn_paste);
		mCancel = findViewById(R.id.btn_cancel);
		// Because the bar is GONE from construction, it takes no space until show is called.
		setVisibility(View.GONE);
	}

	public void setListener(View.OnClickListener paste, View.OnClickListener cancel) {
		mPaste.setOnClickListener(paste);
		mCancel.setOnClickListener(cancel);
	}

	public void show(boolean inArchive) {
		refresh(inArchive);
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void refresh(boolean inArchive) {
		mPaste.setEnabled(!inArchive);
	}
}
