/*
 * Draws a looping ripple animation of expanding arcs while running, with a centred message box
 * that stays for five seconds. PointAnimation keeps up to 50 rings; each draw call advances them
 * only on ticks more than 50 ms apart and spawns a new ring every 12 ticks. onDraw uses draw2 and
 * calls invalidate on every frame to keep the loop going until stop clears running. start resets
 * the rings and the message timer; stop halts both.
 */
package com.tencent.FileManager.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.FontMetrics;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class WTsearchRunView extends View {

	public class PointAnimation {

		/**
		 * Number of ticks since the last ring was spawned; clear resets it.
		 */
		int frameCount = 0;
		long lastTime;
		/**
		 * Copied into each new Point as the start angle of its arcs.
		 */
		float role = 0;

		ArrayList<Point> point = new ArrayList<Point>();

		/**
		 * After appending, drops the oldest ring once the list exceeds 50, which bounds the memory
		 * used by rings that have grown past the limit.
		 */
		public void add(float x, float y) {
			point.add(new Point(x, y));
			ArrayList<Point> temp = new ArrayList<Point>();
			for (Point p : point) {
				p.show = false;
				if (false)
					temp.add(p);
			}
			for (Point p : temp)
				point.remove(p);
			if (point.size() > 50)
				point.remove(0);
		}

		public void clear() {
			point.clear();
			frameCount = 0;
		}

		/**
		 * A tick happens when more than 50 ms have passed or the clock went backwards. Rings are
		 * centred, limit is half the shorter side, and each tick grows a ring's radius by 4 (1
		 * plus 3 while under limit-3) and its pen by 0.2. Alpha fades as 150*(limit-r)/limit, and
		 * four 45° arcs start at 22.5°, 112.5°, 202.5° and 292.5°.
		 */
		public void draw(Canvas canvas, int w, int h) {
			int limit = w > h ? h : w;
			limit /= 2;
			long t = System.currentTimeMillis();
			boolean add = false;
			if ((t >= lastTime) && (t - lastTime <= 50))
				;
			else {
				lastTime = t;
				add = true;
			}
			if (add)
				frameCount++;
			if (point.isEmpty())
				add(w / 2, h / 2);
			if (frameCount >= 12) {
				frameCount = 0;
				add(w / 2, h / 2);
			}
			int end = 0;
			for (int i = point.size() - 1; i >= end; i--) {
				Point m = point.get(i);
				if (add) {
					m.penWidth += 0.2;
					m.radius++;
				}
				if (m.radius < limit - 3) {
					if (add) {
						m.radius += 3;
					}
					m.paint.setAlpha((int) (150 * (limit - m.radius) / limit));
					m.paint.setStrokeWidth(m.penWidth);
					RectF rec = new RectF(m.x - m.radius,
							m.y - m.radius,
							m.x + m.radius, m.y + m.radius);
					float role = m.role;
					canvas.drawArc(rec, role + 360f * 1 / 16, 360 * 2 / 16, false, m.paint);
					canvas.drawArc(rec, role + 360f * 5 / 16, 360 * 2 / 16, false, m.paint);
					canvas.drawArc(rec, role + 360f * 9 / 16, 360 * 2 / 16, false, m.paint);
					canvas.drawArc(rec, role + 360f * 13 / 16, 360 * 2 / 16, false, m.paint);
				} else
					m.show = false;
			}
		}

		/**
		 * Rings start 30 px above the top edge, and limit is the longer side plus 30. Per tick,
		 * radius = p(p+1)/2*0.2 + 3 + 3p and pen = 0.37p + 3; e.g. p=10 gives radius 44 and pen
		 * 6.7. Each draws one 180° arc from 0°, its lower half, and alpha falls from 40 towards 0.
		 */
		public void draw2(Canvas canvas, int w, int h) {
			int limit = w > h ? w : h;
			boolean add = false;
			long t = System.currentTimeMillis();
			if ((t >= lastTime) && (t - lastTime <= 50))
				;
			else {
				add = true;
				lastTime = t;
			}
			if (add)
				frameCount++;
			if (point.isEmpty())
				add(w / 2, -30);
			if (frameCount >= 12) {
				frameCount = 0;
				add(w / 2, -30);
			}
			int end = 0;
			limit += 30;
			for (int i = point.size() - 1; i >= end; i--) {
				Point m = point.get(i);
				if (add) {
					m.progress++;
					m.penWidth = m.progress * 0.37f + 3;
					m.radius = (m.progress + 1) * m.progress / 2 * 0.2f + 3
							+ m.progress * 3;
				}
				if (m.radius < limit) {
					m.paint.setAlpha((int) (40 * (limit - m.radius) / limit));
					m.paint.setStrokeWidth(m.penWidth);
					RectF rec = new RectF(m.x - m.radius,
							m.y - m.radius,
							m.x + m.radius, m.y + m.radius);
					float role = m.role;
					canvas.drawArc(rec, role + 360 * 0 / 16, 360 * 8 / 16, false, m.paint);
				} else
					m.show = false;
			}
		}

		private class Point {
			public Point(float xe, float ye) {
				x = xe;
				y = ye;
				role = PointAnimation.this.role;
				paint.setAntiAlias(true);
				// The colour's alpha is overwritten by setAlpha on every draw.
				paint.setColor(0x7783cfff);
				paint.setStyle(Style.STROKE);
				paint.setStrokeWidth(penWidth);
			}

			boolean show = true;
			float radius = 0;
			float penWidth = 5;
			float progress = 0;
			float role = 0;
			float x;
			float y;
			Paint paint = new Paint();
		}
	}

	Context con = null;
	int w = 0, h = 0;
	boolean running = false;
	boolean showText = false;
	/**
	 * Time the message box began showing; ShowText hides it 5000 ms later.
	 */
	long showTime = 0;
	String showTextMsg = "正在搜索已创建的好友";
	Paint fontPaint = new Paint();
	Paint rectPaint = new Paint();
	PointAnimation pCircle = new PointAnimation();

	public WTsearchRunView(Context context) {
		super(context);
		con = context;
	}

	public WTsearchRunView(Context context, AttributeSet attrs) {
		super(context, attrs);
		con = context;
	}

	public WTsearchRunView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		con = context;
	}

	private void ShowText(Canvas canvas) {
		if (!showText)
			return;
		long nowTime = System.currentTimeMillis();
		int textSize = 25;
		// Scales the font for narrow views, e.g. w=360 gives 25*360/480 = 18.
		if (w < 480)
			textSize = textSize * w / 480;
		fontPaint.setTextSize(textSize);
		fontPaint.setColor(0xffffffff);
		fontPaint.setAntiAlias(true);
		if ((nowTime - showTime) < 5000) {
			// If the clock moved backwards, restarts the 5 s window from now.
			if (nowTime < showTime)
				showTime = nowTime;

		} else {
			showText = false;
			return;
		}
		Rect rect = new Rect();
		fontPaint.getTextBounds(showTextMsg, 0, showTextMsg.length(), rect);

		int tw, th, tx, ty;
		// Wide views get a box of text bounds plus 46 by 42 px, centred; narrower views use the
		// whole view and resize the font so the text spans about 240 px.
		if (w > 286) {
			tw = rect.width() + 46;
			tx = (w - tw) / 2;
			th = rect.height() + 42;
			ty = (h - th) / 2;
		} else {
			textSize = textSize * 240 / rect.width();
			fontPaint.setTextSize(textSize);
			tw = w;
			tx = (w - tw) / 2;
			th = h;
			ty = (h - th) / 2;
		}
		rectPaint.setColor(0xb3000000);
		canvas.drawRect(tx, ty, tx + tw, ty + th, rectPaint);
		fontPaint.setTextAlign(Align.CENTER);
		FontMetrics fm = fontPaint.getFontMetrics();
		// ascent is negative, so this puts the text's vertical middle at the box centre.
		float baseline = (th - fm.ascent - fm.descent) / 2;
		canvas.drawText(showTextMsg, tw / 2 + tx, baseline + ty, fontPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (running) {
			w = getWidth();
			h = getHeight();
			pCircle.draw2(canvas, w, h);
			ShowText(canvas);
			// Schedules the next frame, so the animation runs continuously while running is true.
			invalidate();
		}

	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
	}

	/**
	 * Clears old rings so the animation starts from a single new ring, and restarts the message
	 * timer.
	 */
	public void start() {
		running = true;
		showText = true;
		showTime = System.currentTimeMillis();
		pCircle.clear();
		invalidate();
	}

	/**
	 * Does not invalidate; the already scheduled frame finds running false, draws nothing and
	 * schedules no further frames.
	 */
	public void stop() {
		running = false;
		showText = false;
		pCircle.clear();
	}
}
