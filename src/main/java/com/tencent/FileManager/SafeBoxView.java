/*
 * Wraps an inflated safe-box root view. It forwards the slide view's three events and the path
 * bar's crumb clicks to four OnListen slots that are set after construction. Every forwarding
 * callback checks its slot for null, so an event that arrives before the matching setter call is
 * dropped. show and hide stop any opening run first, and show also resets the path bar to the
 * category path built in the constructor.
 */
package com.tencent.FileManager;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

import com.tencent.FileManager.components.SafeBoxSlideRunView;
import com.tencent.FileManager.components.ScrollViewPathNavigation;
import com.tencent.LyFileManager.R;

import java.io.File;

/**
 * The safe box's lock page: the slide view (create, slide to open, opening run) under the path
 * bar. Its callbacks go one to one to the OnListen set here.
 */
public class SafeBoxView {
	private View mRoot;
	private SafeBoxSlideRunView mRunView;
	private ScrollViewPathNavigation mPathNavigationBar;
	private String mPath;
	private OnListen mOnInputPass = null;
	private OnListen mOnNewSafeBox = null;
	private OnListen mOnOpenRunCB = null;
	private OnListen mOnClickToMain = null;

	/**
	 * type indexes CategoryItemIds.mTexts, so it must be a valid category id. root must contain
	 * OpenRunView and OpenRunView_path_navigation_bar; otherwise findViewById returns null and the
	 * listener calls below fail.
	 */
	public SafeBoxView(Activity activity, View root, int type) {
		mRoot = root;
		Resources res = activity.getResources();
		// The same path the category page shows for this type.
		mPath = res.getText(R.string.main_page) + File.separator
				+ res.getText(CategoryItemIds.mTexts[type]);

		mRunView = (SafeBoxSlideRunView) mRoot.findViewById(R.id.OpenRunView);
		// The anonymous listeners read the m* fields at each event instead of capturing them, so a
		// later Set* call takes effect at once.
		mRunView.setOnOpenSafeBox(new SafeBoxSlideRunView.Listen() {
			@Override
			public void Listen() {
				if (mOnInputPass != null) mOnInputPass.Listen();
			}
		});
		mRunView.setOnNewSafeBox(new SafeBoxSlideRunView.Listen() {
			@Override
			public void Listen() {
				if (mOnNewSafeBox != null) mOnNewSafeBox.Listen();
			}
		});
		mRunView.setOnOpenRunCB(new SafeBoxSlideRunView.Listen() {
			@Override
			public void Listen() {
				if (mOnOpenRunCB != null) mOnOpenRunCB.Listen();
			}
		});

		mPathNavigationBar = (ScrollViewPathNavigation) mRoot
				.findViewById(R.id.OpenRunView_path_navigation_bar);
		// The observer is assigned as a public field rather than through a setter, and it replaces
		// any observer set earlier.
		mPathNavigationBar.mObserver = new ScrollViewPathNavigation.ScrollViewPathNavigationBarObserver() {
			@Override
			public void onScrollViewPathNavigationBarClick(StringBuffer path, int nDelNum) {
				// Every crumb above the safe box is the main page.
				if (nDelNum != 0 && mOnClickToMain != null) {
					mOnClickToMain.Listen();
				}
			}

			@Override
			public void setViewPagerRequestDisallowInterceptTouchEvent(boolean able) {
			}
		};
	}

	public void SetOnInputPass(OnListen listen) {
		mOnInputPass = listen;
	}

	public void SetOnNewSafeBox(OnListen listen) {
		mOnNewSafeBox = listen;
	}

	public void SetOnOpenRunCB(OnListen listen) {
		mOnOpenRunCB = listen;
	}

	public void SetOnClickToMain(OnListen listen) {
		mOnClickToMain = listen;
	}

	// Opens the two halves; the slide view calls the OpenRunCB listener when they are apart.
	public void OpenRun() {
		mRunView.start();
	}

	// Showing or hiding ends any opening run, which would call OpenRunCB on every frame.
	public void show() {
		mRunView.stop();
		mPathNavigationBar.upDateCurrentPath(mPath, ScrollViewPathNavigation.PathType_Category);
		mRoot.setVisibility(View.VISIBLE);
		mRunView.invalidate();
	}

	public void hide() {
		mRunView.stop();
		mRoot.setVisibility(View.GONE);
	}

	/**
	 * True for both INVISIBLE and GONE, not only for the GONE that hide sets.
	 */
	public boolean Ishide() {
		return mRoot.getVisibility() != View.VISIBLE;
	}

	public View GetView() {
		return mRoot;
	}

	/**
	 * An abstract class rather than an interface, so callers pass anonymous subclasses with the
	 * single Listen method.
	 */
	public static abstract class OnListen {
		public abstract void Listen();
	}
}
