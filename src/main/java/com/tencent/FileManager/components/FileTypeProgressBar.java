/*
 * Draws a horizontal bar divided into per-file-type segments, using one LayerDrawable whose six
 * layers are sized by their drawable level. setFileTypeRatio and setOneTypeRatio store a level for
 * each layer; onDraw applies them scaled by the current animation frame. While the frame is below
 * the last one, onDraw schedules another redraw 100 ms later, so the bar grows over 15 frames.
 * onMeasure sizes the view from the drawable's intrinsic size, clamped to dimension resources.
 */
package com.tencent.FileManager.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.tencent.LyFileManager.R;

public class FileTypeProgressBar extends View {
	private static final int ANIMATION_FRAME = 15;
	private static final int ANIMATION_INTERVAL = 100;

	/**
	 * Full level for a drawable; a ratio of 1.0 maps to this value.
	 */
	private static final int LEVEL_MAX = 10000;

	// 用于记录进度条应该显示的宽度（宽度用图片所在的level代替）
	private int mPictureLevel;
	private float mPictureRatio;
	private int mAudioLevel;
	private float mAudioRatio;
	private int mVedioLevel;
	private float mVedioRatio;
	private int mApkLevel;
	private float mApkRatio;
	private int mDocumentLevel;
	private float mDocumentRatio;
	private int mOtherLevel;
	private float mOtherRatio;

	private float mLastRatio = 0;

	// 标记是否需要显示动画效果
	private boolean mNotShowAnimation = true;

	// 记录Drawable
	private LayerDrawable mDrawable = (LayerDrawable) getContext().getResources().getDrawable(R.drawable.progress_bar_image);
	private Drawable mPictureDrawable = mDrawable.findDrawableByLayerId(R.id.progress_picture);
	private Drawable mAudioDrawable = mDrawable.findDrawableByLayerId(R.id.progress_audio);
	private Drawable mVedioDrawable = mDrawable.findDrawableByLayerId(R.id.progress_vedio);
	private Drawable mApkDrawable = mDrawable.findDrawableByLayerId(R.id.progress_apk);
	private Drawable mDocumentDrawable = mDrawable.findDrawableByLayerId(R.id.progress_document);
	private Drawable mOtherDrawable = mDrawable.findDrawableByLayerId(R.id.progress_other);

	private int mWidthMin;
	private int mWidthMax;
	private int mHeightMin;
	private int mHeightMax;

	/**
	 * Current animation frame, from 1 up to ANIMATION_FRAME; at ANIMATION_FRAME onDraw uses the
	 * full levels.
	 */
	private int mFrame;

	private Runnable mAnimationRunnable;

	private class AnimationRunnable implements Runnable {
		@Override
		public void run() {
			invalidate();
		}

		public void start() {
			mFrame = 1;
			post(this);
		}
	}

	public FileTypeProgressBar(Context context) {
		this(context, null);
	}

	public FileTypeProgressBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FileTypeProgressBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		// 从资源中读取初始尺寸
		Resources r = context.getResources();
		mWidthMin = r.getDimensionPixelSize(R.dimen.progress_bar_width_min);
		mWidthMax = r.getDimensionPixelSize(R.dimen.progress_bar_width_max);
		mHeightMin = r.getDimensionPixelSize(R.dimen.progress_bar_height_min);
		mHeightMax = r.getDimensionPixelSize(R.dimen.progress_bar_height_max);

		mFrame = ANIMATION_FRAME;
		mAnimationRunnable = new AnimationRunnable();
	}

	private void showNow() {
		mFrame = ANIMATION_FRAME;
		invalidate();
	}

	private void startAnimation() {
		mFrame = 1;
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 动画效果
		mPictureDrawable.setLevel(mPictureLevel * mFrame / ANIMATION_FRAME);
		mAudioDrawable.setLevel(mAudioLevel * mFrame / ANIMATION_FRAME);
		mVedioDrawable.setLevel(mVedioLevel * mFrame / ANIMATION_FRAME);
		mApkDrawable.setLevel(mApkLevel * mFrame / ANIMATION_FRAME);
		mDocumentDrawable.setLevel(mDocumentLevel * mFrame / ANIMATION_FRAME);
		mOtherDrawable.setLevel(mOtherLevel * mFrame / ANIMATION_FRAME);

		canvas.save();
		mDrawable.draw(canvas);
		canvas.restore();

		// Below the last frame another redraw is scheduled; after frame 15, mFrame is held at 15,
		// so later redraws use the full levels and schedule nothing.
		mFrame++;
		if (mFrame <= ANIMATION_FRAME) {
			postDelayed(mAnimationRunnable, ANIMATION_INTERVAL);
		} else {
			mFrame = ANIMATION_FRAME;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable dr = mDrawable;

		int dw;
		int dh;
		int pleft = getPaddingLeft();
		int pright = getPaddingRight();
		int ptop = getPaddingTop();
		int pbottom = getPaddingBottom();

		dw = pleft + pright;
		dh = ptop + pbottom;

		// The drawable's intrinsic size is clamped to the min and max dimensions; e.g. an
		// intrinsic width of 500 with bounds 100 to 300 gives 300, and padding is then added.
		int vw = Math.max(mWidthMin, Math.min(mWidthMax,
				dr.getIntrinsicWidth()));
		int vh = Math.max(mHeightMin, Math.min(mHeightMax,
				dr.getIntrinsicHeight()));
		// set dimensions according to proper inset
		dw += vw;
		dh += vh;

		dw = resolveSize(dw, widthMeasureSpec);
		dh = resolveSize(dh, heightMeasureSpec);
		setMeasuredDimension(dw, dh);
		// Bounds exclude the padding, so the bar is drawn inside it.
		mDrawable.setBounds(getPaddingLeft(), getPaddingTop(), dw
				- getPaddingRight(), dh - getPaddingBottom());
	}

	/**
	 * Levels are cumulative in the order audio, picture, video, document, APK, other: each adds
	 * its own share to the level before it. For example, audio 0.1 and picture 0.2 give 1000 and
	 * 3000, so each layer reaches the end of its own segment.
	 */
	public void setFileTypeRatio(float pictureRatio, float audioRatio,
			float vedioRatio, float apkRatio, float documentRatio,
			float otherRatio) {
		mAudioRatio = audioRatio;
		mAudioLevel = (int) (LEVEL_MAX * mAudioRatio);
		mPictureRatio = pictureRatio;
		mPictureLevel = (int) (LEVEL_MAX * mPictureRatio) + mAudioLevel;
		mVedioRatio = vedioRatio;
		mVedioLevel = (int) (LEVEL_MAX * mVedioRatio) + mPictureLevel;
		mDocumentRatio = documentRatio;
		mDocumentLevel = (int) (LEVEL_MAX * mDocumentRatio) + mVedioLevel;
		mApkRatio = apkRatio;
		mApkLevel = (int) (LEVEL_MAX * mApkRatio) + mDocumentLevel;
		mOtherRatio = otherRatio;
		mOtherLevel = (int) (LEVEL_MAX * mOtherRatio) + mApkLevel;

		// 如果第一次绘制进度条，则播放动画
		if (mNotShowAnimation) {
			mNotShowAnimation = false;
			startAnimation();
		}
	}

	/**
	 * Shows a single segment on the document layer and zeroes the others; e.g. 0.25 gives level
	 * 2500. needShowAnimation chooses between growing from frame 1 and drawing at full size at
	 * once.
	 */
	public void setOneTypeRatio(float ratio, boolean needShowAnimation) {
		mAudioRatio = 0;
		mAudioLevel = 0;
		mPictureRatio = 0;
		mPictureLevel = 0;
		mVedioRatio = 0;
		mVedioLevel = 0;
		mDocumentRatio = ratio;
		mDocumentLevel = (int) (LEVEL_MAX * mDocumentRatio) + mVedioLevel;
		mApkRatio = 0;
		mApkLevel = 0;
		mOtherRatio = 0;
		mOtherLevel = 0;
		if (needShowAnimation) {
			startAnimation();
		} else {
			showNow();
		}
	}

}
