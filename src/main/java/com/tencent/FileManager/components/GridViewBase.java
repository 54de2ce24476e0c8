/*
 * A GridView subclass that keeps all three constructors and passes touch events straight to
 * GridView, so it behaves like a plain GridView.
 */
package com.tencent.FileManager.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class GridViewBase extends GridView {
	public GridViewBase(Context context) {
		super(context);
	}

	public GridViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GridViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}
}
