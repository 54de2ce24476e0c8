/*
 * Shows a bitmap resource that the user can drag around inside the view. On the first draw, onDraw
 * decodes the bitmap and wraps it in a PointAnimation, which paints it at the view's current
 * offset (x, y). onTouchEvent starts a drag only when a press lands inside the bitmap's rectangle,
 * moves the offset by each finger delta, and ends the drag on any other action. Every change calls
 * invalidate so the next onDraw repaints at the new position.
 */
package com.tencent.FileManager.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.LyFileManager.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class WTsendReceiveRunView extends View {
	Context con = null;
 
	boolean istouch = false;
	/**
	 * x and y are the bitmap's top-left corner in view coordinates and start at 0; lastPenX and
	 * lastPenY hold the previous touch point of the running drag.
	 */
	float lastPenX, lastPenY, x, y;
	/**
	 * These stay 0 until the first onDraw, so the hit test in onTouchEvent cannot succeed before
	 * the bitmap has been drawn once.
	 */
	float bitmapWidth, bitmapHeight;
	RectF mBigOval = new RectF(0, 0, 0, 0);
	 
	PointAnimation pPreview=null;

	public WTsendReceiveRunView(Context context) {
		super(context);
        this.con=context;
        
	}

	public WTsendReceiveRunView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.con = context;

	}

	public WTsendReceiveRunView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.con = context;

	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	protected void onDraw(Canvas canvas) {
		// The bitmap is decoded only once; later draws reuse pPreview.
		if (pPreview==null)
        {
        	InputStream in = con.getResources().openRawResource(R.drawable.feature_guide_1);
        	Bitmap mBitmap = BitmapFactory.decodeStream(in);
        	try {
        		in.close();
        	} catch (IOException e) {
        	}
    	    // The hit test in onTouchEvent reads these sizes.
    	    bitmapWidth=mBitmap.getWidth();
    	    bitmapHeight=mBitmap.getHeight();
        	pPreview=new PointAnimation(mBitmap,mBitmap,bitmapWidth,bitmapHeight);
        }
    	// draw reports whether another frame is wanted; PointAnimation.draw always returns false,
    	// so this never starts a repaint loop.
    	if(pPreview.draw(canvas,x,y))
    	{
    		this.invalidate();
    	}

	}

	public boolean onTouchEvent(MotionEvent event) {
		float curX, curY;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			curX = event.getX();
			curY = event.getY();
			// Strict bounds exclude the edges; with x=10 and a width of 100, only 10 < curX < 110
			// starts a drag.
			if ((curX > x && curX < x + bitmapWidth)
					&& (curY > y && curY < y + bitmapHeight)) {
				istouch = true;
				lastPenX = curX;
				lastPenY = curY;
				this.invalidate();
				return true;
			}
			// a press outside the image also ends a running drag
		default:
			// Reached by every action except a DOWN inside the image and a MOVE, such as UP or
			// CANCEL; it consumes the event only if a drag was active.
			if (istouch) {
				istouch = false;
				this.invalidate();
				return true;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (istouch) {
				curX = event.getX();
				curY = event.getY();
				// The offset shifts by the finger's delta so the grabbed point stays under it;
				// with x=10, lastPenX=50 and curX=70, x becomes 30.
				x = x + curX - lastPenX;
				y = y + curY - lastPenY;
				lastPenX = curX;
				lastPenY = curY;
				this.invalidate();
				return true;
			}
			break;
		}

		return super.onTouchEvent(event);
	}

	/**
	 * Holds two bitmaps and paints the first at the given position; the point list is only ever
	 * emptied, by clear.
	 */
	public class PointAnimation {
		 
        Bitmap pic1 = null;//移动
		Bitmap pic2 = null;//点击
        float width, height;
		Paint paint = new Paint();
		private class PIC {
			Paint paint = new Paint();
			float x, y;
			Bitmap pic = null;
			float width;
			float height;
			boolean show = true;
			
			public PIC(float x, float y,Bitmap  pic) 
			{
				this.x = x;
				this.y = y;
				this.pic = pic;

			}
		};
        ArrayList<PIC> point = new ArrayList<PIC>();
 
		public PointAnimation(Bitmap pic1,Bitmap pic2, float w, float h) {
			super();
			this.pic1= pic1;
            this.pic2= pic2;
			width = w;
			height = h;
		}
		public void add(float mx,float my)
		{
			
		}        
		
		public void clear()
		{
			point.clear();
		}
		
		public boolean draw(Canvas canvas,float mx,float my) {
			canvas.drawBitmap(pic1, mx, my, paint);
			return false;
		}

	}

}
