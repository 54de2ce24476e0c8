/*
 * Builds a fixed numeric keypad as a vertical stack of four TableRows with three ImageView keys
 * each, and reports taps as integer key codes. init fills mItems with the key codes in reading
 * order and sizes every cell from the display. createView gives each key its image, stores its
 * code as the view tag, and registers this view as the click listener. onClick reads the tag back
 * and forwards it to the listener set through setKeyboardTypedListener, so taps made before a
 * listener is set are dropped.
 */
package com.tencent.FileManager.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import com.tencent.LyFileManager.R;

import java.util.ArrayList;
import java.util.List;

public class KeyboardView extends LinearLayout implements View.OnClickListener {

    public static final int KEY_NUM0 = 0;
    public static final int KEY_NUM1 = 1;
    public static final int KEY_NUM2 = 2;
    public static final int KEY_NUM3 = 3;
    public static final int KEY_NUM4 = 4;
    public static final int KEY_NUM5 = 5;
    public static final int KEY_NUM6 = 6;
    public static final int KEY_NUM7 = 7;
    public static final int KEY_NUM8 = 8;
    public static final int KEY_NUM9 = 9;
    /**
     * Backspace and cancel use negative codes, so they can never collide with the digit codes 0 to
     * 9 that a listener receives.
     */
    public static final int KEY_BACKSPACE = -1;
    public static final int KEY_CANCEL = -100;

    /**
     * NUM_COL times NUM_ROW must equal the twelve entries in mItems, because init reads mItems at
     * i * NUM_COL + j for every cell.
     */
    private static final int NUM_COL = 3;
    private static final int NUM_ROW = 4;

    private LayoutInflater mInflater;

    private List<Integer> mItems;

    private KeyboardTypedListener mKeyboardTypedListener;

    /**
     * Draws a two-pixel-wide vertical divider: a grey line at x=0 beside a white line at x=1, each
     * running the view's full height.
     */
    public class VerticalSeparater extends View {
        private static final int LINE_FIRST_COLOR = 0xFFC2C5C7;
        private static final int LINE_SECOND_COLOR = 0xFFFFFFFF;
        public static final int VIEW_WIDTH = 2;

        private Paint mPaint;

        public VerticalSeparater(Context context) {
            super(context);
            mPaint = new Paint();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            mPaint.setColor(LINE_FIRST_COLOR);
            canvas.drawLine(0.0f, 0.0f, 0.0f, getHeight(), mPaint);
            mPaint.setColor(LINE_SECOND_COLOR);
            canvas.drawLine(1.0f, 0.0f, 1.0f, getHeight(), mPaint);
        }
    }

    public KeyboardView(Context context) {
        super(context);

        init(context);
    }

    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public KeyboardTypedListener getKeybkoardTypedListener() {
        return mKeyboardTypedListener;
    }

    @Override
    public void onClick(View v) {
        Object tagObj = v.getTag();

        // Only views whose tag is an Integer produce a callback, and createView tags every key, so
        // a backspace tap passes -1 through unchanged.
        if (tagObj instanceof Integer && mKeyboardTypedListener != null) {
            mKeyboardTypedListener.onKeyboardTyped((Integer) tagObj);
        }
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        mInflater = LayoutInflater.from(getContext());

        // The list is read row by row, so its order fixes the layout: index 9 (row 3, column 0) is
        // backspace, 10 is zero and 11 is cancel, which makes the bottom row backspace, 0, cancel.
        mItems = new ArrayList<Integer>();
        mItems.add(KEY_NUM1);
        mItems.add(KEY_NUM2);
        mItems.add(KEY_NUM3);
        mItems.add(KEY_NUM4);
        mItems.add(KEY_NUM5);
        mItems.add(KEY_NUM6);
        mItems.add(KEY_NUM7);
        mItems.add(KEY_NUM8);
        mItems.add(KEY_NUM9);
        mItems.add(KEY_BACKSPACE);
        mItems.add(KEY_NUM0);
        mItems.add(KEY_CANCEL);

        // The context must be an Activity, or this cast throws. The keypad takes 492/800 of the
        // display height, split evenly over four rows. For example, an 800-pixel-tall display
        // gives 492 and ITEM_HEIGHT 123, and a 480-wide display gives ITEM_WIDTH 160. Multiplying
        // before dividing keeps the integer result from rounding to zero, and any remainder pixels
        // are dropped.
        final int KEYBOARD_TOTALHEIGHT = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getHeight()*492/800;
        final int ITEM_HEIGHT = KEYBOARD_TOTALHEIGHT / NUM_ROW;
        final int ITEM_WIDTH = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getWidth() / NUM_COL;
        
        for (int i = 0; i < NUM_ROW; ++i) {
            TableRow row = new TableRow(context);
            // The bottom row gets a darker blue than the three digit rows.
            if (i == 3) {
                final int LINE_SECOND_COLOR = 0xff3992e8;
                row.setBackgroundColor(LINE_SECOND_COLOR);
            } else {
                final int LINE_FIRST_COLOR = 0xff5ea1f8;
                row.setBackgroundColor(LINE_FIRST_COLOR);
            }
            for (int j = 0; j < NUM_COL; ++j) {
            	LinearLayout cell = new LinearLayout(getContext());

                // The zero cell at row 3, column 1 is repainted with the lighter digit-row colour,
                // so only backspace and cancel keep the darker background.
                if (i == 3 && j == 1)
                {
                    final int LINE_FIRST_COLOR = 0xff5ea1f8;
                    cell.setBackgroundColor(LINE_FIRST_COLOR);
                }
                row.addView(cell, ITEM_WIDTH, ITEM_HEIGHT);

                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                        ITEM_WIDTH, ITEM_HEIGHT);
                // The weight lets the single key inside each cell fill that cell.
                layoutParam.weight = 1.0f;
                // Example: row 2, column 1 reads index 2 * 3 + 1 = 7, which is KEY_NUM8.
                cell.addView(createView(mItems.get(i * NUM_COL + j)), layoutParam);
            }
            addView(row, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    private View createView(Integer value) {
    	ImageView keyView = new ImageView(getContext());
        
        // A code outside these twelve cases leaves the ImageView without an image, but it is still
        // tagged and clickable.
        switch (value) {
        case KEY_CANCEL:
            keyView.setImageResource(R.drawable.keyboardcancel);
            break;
            
        case KEY_BACKSPACE:
            keyView.setImageResource(R.drawable.keyboard_backspace);
            break;

        case KEY_NUM0:
        	keyView.setImageResource(R.drawable.keyboard0);
        	break;
        	
        case KEY_NUM1:
        	keyView.setImageResource(R.drawable.keyboard1);
        	break;
        	
        case KEY_NUM2:
        	keyView.setImageResource(R.drawable.keyboard2);
        	break;
        	
        case KEY_NUM3:
        	keyView.setImageResource(R.drawable.keyboard3);
        	break;
        	
        case KEY_NUM4:
        	keyView.setImageResource(R.drawable.keyboard4);
        	break;
        	
        case KEY_NUM5:
        	keyView.setImageResource(R.drawable.keyboard5);
        	break;
        	
        case KEY_NUM6:
        	keyView.setImageResource(R.drawable.keyboard6);
        	break;
        	
        case KEY_NUM7:
        	keyView.setImageResource(R.drawable.keyboard7);
        	break;
        
        case KEY_NUM8:
        	keyView.setImageResource(R.drawable.keyboard8);
        	break;
        
        case KEY_NUM9:
        	keyView.setImageResource(R.drawable.keyboard9);
        	break;
        }

        keyView.setOnClickListener(this);
        keyView.setScaleType(ImageView.ScaleType.CENTER);

        // The tag is the only link between the view and its key code; onClick depends on it.
        keyView.setTag(value);

        return keyView;
    }

    public void setKeyboardTypedListener(KeyboardTypedListener l) {
        mKeyboardTypedListener = l;
    }

    public interface KeyboardTypedListener {
        void onKeyboardTyped(int keyType);
    }
}
