/*
 * A bottom-toolbar button that inflates its own layout containing a text label. It takes the label
 * from the BottomToolbar_text attribute and passes its pressed and enabled state down to its
 * children, so the label follows the button.
 */
package com.tencent.FileManager;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.LyFileManager.R;

/**
 * 
 * 底部悬浮按钮
 */
class BottomButton extends RelativeLayout
{

	private TextView mText;

	public BottomButton(Context context)
	{
		this(context, null);
	}

	public BottomButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	/**
	 * Both shorter constructors end here. With null attrs, getText returns null and the label
	 * keeps the text set in the layout.
	 */
	public BottomButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.bottom_button, this, true);
		mText = (TextView) findViewById(R.id.btnText);
		setBackgroundResource(R.drawable.menu_icon_selecter);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.BottomToolbar);

		CharSequence s = a.getText(R.styleable.BottomToolbar_text);
		if (s != null)
		{
			mText.setText(s);
		}
		// recycle returns the TypedArray to the framework, so it must come after the last read
		// from it.
		a.recycle();
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Focus counts as pressed, so a button that has keyboard focus also shows the pressed look
		// in its children.
		dispatchSetPressed(isPressed() || isFocused());
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		// Only direct children are enabled or disabled here; deeper views change only if their
		// parent passes the state on.
		for (int i = 0; i < getChildCount(); ++i)
		{
			View child = super.getChildAt(i);
			child.setEnabled(enabled);
		}
	}

	public void setText(int stringId)
	{
		mText.setText(stringId);
	}
}
