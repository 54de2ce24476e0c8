/*
 * Paints a background by tiling the wifi_back drawable across the whole view. The tiled bitmap is
 * built once, on the first onDraw, at that canvas's size and then cached, so each later frame is a
 * single drawBitmap call.
 */
package com.tencent.FileManager.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.LyFileManager.R;

import java.io.IOException;
import java.io.InputStream;

public class WTsearchBackView extends View {
	Context con = null;
	Bitmap backpicture = null;
	Paint p = new Paint();

	public WTsearchBackView(Context context) {
		super(context);
		con = context;
	}

	public WTsearchBackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		con = context;
	}

	public WTsearchBackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		con = context;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Built once at the first canvas size; a later size change reuses this cached bitmap.
		if (backpicture == null) {
			int x, y;
			InputStream in = con.getResources().openRawResource(R.drawable.wifi_back);
			Bitmap backview = BitmapFactory.decodeStream(in);
			try {
				in.close();
			} catch (IOException e) {
			}
			int w = canvas.getWidth();
			int h = canvas.getHeight();
			int iw = backview.getWidth(), ih = backview.getHeight();
			backpicture = Bitmap.createBitmap(w, h, backview.getConfig());
			Canvas c = new Canvas(backpicture);
			// Tiles from the top-left in image-sized steps; e.g. w=500 and iw=200 draws columns at
			// 0, 200 and 400, with the last one clipped.
			for (x = 0; x < w; x += iw) {
				for (y = 0; y < h; y += ih) {
					c.drawBitmap(backview, x, y, null);
				}
			}
		}
		canvas.drawBitmap(backpicture, 0, 0, p);
	}
}
