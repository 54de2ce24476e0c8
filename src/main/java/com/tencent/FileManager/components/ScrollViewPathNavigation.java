/*
 * Renders a directory path as a horizontally scrolling breadcrumb bar, one TextView per path level
 * inside a single horizontal LinearLayout, each tagged with the StringBuffer of its full path.
 * upDateCurrentPath seeds the root item (category or SD card root) when the bar is empty, then
 * addNotExistTextView trims trailing items back to the requested path or, if it is absent, appends
 * the chain that getPaths derives from it. The touch listener highlights the pressed item on
 * ACTION_DOWN and restores every item's style on move or up. The click listener then pops items
 * back to the clicked one and reports the path and removal count to mObserver, and
 * handleBackPressed pops one item and reports the same way.
 */
package com.tencent.FileManager.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.LyFileManager.R;

import java.util.Vector;

public class ScrollViewPathNavigation extends HorizontalScrollView {
	// 手机内存路径
	public static final String SDCARD_ROOT_PATH = "/mnt/sdcard";
	public static final String SDCARD_ROOT_PATH_NAME = "SD卡";
	// 蓝牙传文件路径
	public static final String BLUEBOOTH_PATH = "/mnt/sdcard/bluetooth";
	// 下载文件路径
	public static final String FILEDOWN_PATH = "/mnt/sdcard/filedown";
	// 分类名
	public static final String CATEGORY_ROOT_PATH = "/分类";
	// 手机内存路径
	public static int PathType_SDCard = 1;
	// 分类路径
	public static int PathType_Category = 2;
	// 内置容器
	private LinearLayout internalWrapper = null;
	// 当前路径
	private StringBuffer mDirPath = null;
	// 当前TextView
	private TextView mCurView = null;
	/**
	 * Set by upDateCurrentPath; decides which root is seeded and the item count at which
	 * handleBackPressed stops (1 for SD card, 2 for category).
	 */
	private int mPathType;
	
	/** 按下时是否落在最后一个路径项上 */
	private boolean mLastView = false;
	
	/** ScrollViewPathNavigationBar的Observer */
	public ScrollViewPathNavigationBarObserver mObserver = null;
	
	/**
	 * ScrollViewPathNavigationBar的Observer
	 */
	public interface ScrollViewPathNavigationBarObserver {
		/**
		 * nDelNum is the number of trailing items removed before the call; handleBackPressed
		 * always passes 1.
		 */
		public void onScrollViewPathNavigationBarClick(StringBuffer path, int nDelNum);
		/**
		 * dispatchTouchEvent calls this with true on every touch event the bar receives.
		 */
		public void setViewPagerRequestDisallowInterceptTouchEvent(boolean able);
	}

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View view) {
			// Uses mCurView, which the touch listener sets during hit testing on ACTION_DOWN,
			// rather than the view argument.
			TextView textView = mCurView;
			if(textView == null)
				return;
			
			// 获得当前点击Item的路径
			mDirPath = (StringBuffer) textView.getTag();
			
			// 被点击的view回调
			if(mObserver == null)
				return;
			
			// Example: items [/mnt/sdcard, /mnt/sdcard/a, /mnt/sdcard/a/b], click on /mnt/sdcard:
			// i=2 and i=1 do not match, so two items are removed and num=2; i=0 matches and the
			// loop breaks, so the callback gets (/mnt/sdcard, 2).
			int num = 0;
			
			// 根据当前点击Item的路径获得ScrollView中删除Item的个数
			for(int i = internalWrapper.getChildCount() - 1; i >= 0; i--) {
				TextView tempView = (TextView) internalWrapper.getChildAt(i);
				// Compares the text, since each item's tag is its own StringBuffer instance and
				// StringBuffer does not override equals.
				if(((StringBuffer)tempView.getTag()).toString().equals(mDirPath.toString())) {
					// The clicked item is now last, so its right-hand separator drawable is
					// cleared.
					tempView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0 , 0);
					break;
				} else {
					// 移除末尾的View
					removeTextView();
					num++;
				}
			}
			mObserver.onScrollViewPathNavigationBarClick(mDirPath, num);
		}
	};
	
	private OnTouchListener mOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Used only on move and up, as the restored background of every item.
			Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.navigation_bg);
			BitmapDrawable bmpDraw = new BitmapDrawable(bm);
			// 处理torch事件
			int count;
			switch (event.getAction()) {
			// case MotionEvent.ACTION_DOWN：被触屏；
			// case MotionEvent.ACTION_MOVE：触屏点移动；
			// case MotionEvent.ACTION_UP：触屏点终止；
			case MotionEvent.ACTION_DOWN:
				// getRawX/getRawY are screen coordinates, so each item's bounds come from
				// getLocationOnScreen; the comparisons are strict, so a touch on an edge pixel
				// matches nothing.
				int[] location = new int[2];
				mLastView = false;
				count = internalWrapper.getChildCount();
				for (int i = 0; i < count; i++) {
					TextView view = (TextView) internalWrapper.getChildAt(i);
					if (view == null)
						continue;
					view.getLocationOnScreen(location);
					if (event.getRawY() > location[1]
							&& event.getRawY() < location[1] + view.getHeight()
							&& event.getRawX() > location[0]
							&& event.getRawX() < location[0] + view.getWidth()) {
						int pressedTextColor = Color.parseColor("#ffffff");
						mCurView = view;
						// The last item gets no pressed styling, and returning true here (and on
						// its up) keeps the TextView's own onTouchEvent from running, so its click
						// listener does not fire.
						if (i == count - 1) {
							mLastView = true;
							return true;
						}
						view.setTextColor(pressedTextColor);
						int pressedBackgroundColor = Color.parseColor("#001729");
						view.setBackgroundColor(pressedBackgroundColor);
						view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigation_item_bg_right, 0);

						// 显示下
						TextView textView = (TextView)internalWrapper.getChildAt(i - 1);
						if(textView != null) {
							textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigation_item_bg_left, 0);
						}
						break;
					}
				}
				break;
			// Restores every item to the normal colour list, tiled background and separator; the
			// last item gets no separator.
			case MotionEvent.ACTION_UP:
				if(mLastView)
					return true;
				int countUp = internalWrapper.getChildCount();
				for (int i = 0; i < countUp; i++) {
					TextView view = (TextView) internalWrapper.getChildAt(i);
					if (view == null) continue;
					ColorStateList colorList = getResources().getColorStateList(R.color.navigation_title_color);
					view.setTextColor(colorList);
					view.setBackgroundDrawable(bmpDraw);
					view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigation_item_bg , 0);
					if( (i == countUp - 1))
						view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				break;
			// Performs the same reset as up, so dragging after a press removes the highlight.
			case MotionEvent.ACTION_MOVE:
				if(mLastView)
					return true;
				int countMove = internalWrapper.getChildCount();
				for (int i = 0; i < countMove; i++) {
					TextView view = (TextView) internalWrapper.getChildAt(i);
					if (view == null) continue;
					ColorStateList colorList = getResources().getColorStateList(R.color.navigation_title_color);
					view.setTextColor(colorList);
					view.setBackgroundDrawable(bmpDraw);
					view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigation_item_bg , 0);
					if( (i == countMove - 1))
						view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				break;
			default:
				break;
			}
			// Returning false lets the TextView handle the event itself, which is what produces
			// onClick after ACTION_UP.
			return false;
		}
	};

	private Context mContext;

	/**
	 * 此构造函数可以从R生成此控件
	 * @param context Android上下文联系，操作系统上下文信息；
	 * @param attrs 类XML属性（Property）列表；
	 */
	public ScrollViewPathNavigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// HorizontalScrollView holds a single child, so every path item is added to this
		// horizontal LinearLayout instead.
		if (internalWrapper == null) {
			internalWrapper = new LinearLayout(getContext());
			internalWrapper.setLayoutParams(new LayoutParams(
					android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
					android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
			internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
			this.addView(internalWrapper);
		}

	}
	
	public ScrollViewPathNavigation(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		if (internalWrapper == null) {
			internalWrapper = new LinearLayout(getContext());
			internalWrapper.setLayoutParams(new LayoutParams(
					android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
					android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
			internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
			this.addView(internalWrapper);
		}
	}
	
	public ScrollViewPathNavigation(Context context) {
		super(context);
		mContext = context;
		if (internalWrapper == null) {
			internalWrapper = new LinearLayout(getContext());
			internalWrapper.setLayoutParams(new LayoutParams(
					android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
					android.widget.FrameLayout.LayoutParams.MATCH_PARENT));
			internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
			this.addView(internalWrapper);
		}
	}

	/**
	 * 当前目录刷新
	 * @param path 当前路径
	 */
	public void addNotExistTextView(StringBuffer path) {
		// Needs the root item at index 0, which upDateCurrentPath adds before calling here.
		if (path == null || internalWrapper.getChildCount() < 1)
			return;

		int i = 0;
		int ncount = internalWrapper.getChildCount() - 1;
		boolean isExits = false;
		// Walks from the end and stops above index 0, so the root is never compared or removed
		// here; each removal clears the separator of the item that becomes last.
		for (i = ncount; i > 0; i--) {
			TextView view = (TextView) internalWrapper.getChildAt(i);
			StringBuffer buffer = (StringBuffer) view.getTag();
			if (buffer.toString().equals(path.toString())) {
				isExits = true;
				break;
			} else {
				internalWrapper.removeViewAt(i);
				TextView temp = (TextView) internalWrapper.getChildAt(i - 1);
				if(temp != null) {
					temp.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				isExits = false;
			}
		}
		
		// Path not found: a root path rebuilds the bar from that root alone; otherwise getPaths
		// returns deepest first, so iterating backwards appends shallowest first. Example:
		// /mnt/sdcard/a/b gives [/mnt/sdcard/a/b, /mnt/sdcard/a], added as a, then a/b.
		if (!isExits) {
			TextView rootView = (TextView) internalWrapper.getChildAt(0);
			StringBuffer rootBuf = (StringBuffer) rootView.getTag();
			if (path.toString().equals(SDCARD_ROOT_PATH) ||
				path.toString().equals(CATEGORY_ROOT_PATH)) {
				internalWrapper.removeAllViews();
				addTextView(path);
			} else {
				Vector<String> array = getPaths(path);

				for (int j = array.size() - 1; j >= 0; j--) {
					addTextView(new StringBuffer(array.get(j)));
				}
			}
		}
	}

	/**
	 * 比对当前路径是否最后一个
	 * @param path 当前路径
	 * @return bool
	 */
	public boolean isCurrentLastView(StringBuffer path) {
		// Returns true only when there are at least two items and the last item's tag text equals
		// path.
		int ncount = internalWrapper.getChildCount();
		if (ncount > 1) {
			TextView view = (TextView) internalWrapper.getChildAt(ncount - 1);
			StringBuffer buffer = (StringBuffer) view.getTag();
			if (buffer.toString().equals(path.toString())) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * 增加TextView子类
	 * @param path 当前路径
	 */
	public void addTextView(StringBuffer path) {
		// Skips a path equal to the current last item, so repeated updates to the same directory
		// do not append duplicates.
		if (path != null && !isCurrentLastView(path)) {
			TextView textView = new TextView(mContext);
			LayoutParams layoutParams = new LayoutParams(
					android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
					android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
			textView.setLayoutParams(layoutParams);
			textView.setTextSize(16); // 设置文本字体大小
			textView.setPadding(0, 0, 0, 0); // 设置字体的左边距
			textView.setGravity(Gravity.CENTER_VERTICAL);
			if (path.toString().equals(SDCARD_ROOT_PATH) || path.toString().equals(CATEGORY_ROOT_PATH)) {
				ColorStateList colorList = getResources().getColorStateList(R.color.navigation_title_color);
				textView.setTextColor(colorList);
			} else {
				ColorStateList colorList = getResources().getColorStateList(R.color.navigation_title_color);
				textView.setTextColor(colorList);
			}
			// The label is the text after the last slash, e.g. /mnt/sdcard/music shows " music";
			// the SD card root shows SDCARD_ROOT_PATH_NAME instead.
			int beginIndex = path.lastIndexOf("/");
			String dirName = path.substring(beginIndex + 1);
			if (path.toString().equals(SDCARD_ROOT_PATH)) {
				dirName = SDCARD_ROOT_PATH_NAME;
			}
			textView.setText(" " + dirName);// 设置显示的文字
			// The tag holds the buffer passed in; the click listener, handleBackPressed and the
			// path comparisons all read it.
			textView.setTag(path);
			textView.setOnClickListener(mOnClickListener);
			textView.setOnTouchListener(mOnTouchListener);
			internalWrapper.addView(textView);
			// The previous last item gains the separator drawable while the new last item has
			// none; with a single item this index is -1 and yields null.
			TextView view = (TextView) internalWrapper.getChildAt(internalWrapper.getChildCount() - 2);
			if (view != null) {
				view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navigation_item_bg, 0);
			}
		}
	}

	/**
	 * Mutates pathBuffer in place, first adding a leading slash if missing, then cutting one level
	 * per step, and returns the paths deepest first with the roots excluded. Example:
	 * /mnt/sdcard/a/b adds itself and /mnt/sdcard/a, then stops at /mnt/sdcard; a path outside
	 * both roots stops when the parent becomes empty, e.g. /x gives [/x].
	 */
	public Vector<String> getPaths(StringBuffer pathBuffer) {
		if(pathBuffer.indexOf("/") != 0)
		{
			String s = new String("/" + pathBuffer.toString());
			pathBuffer.delete(0, pathBuffer.length());
			pathBuffer.append(s);
		}
		
		Vector<String> array = new Vector<String>();
		while (!pathBuffer.toString().equals(SDCARD_ROOT_PATH) && !pathBuffer.toString().equals(CATEGORY_ROOT_PATH)) {
			array.add(pathBuffer.toString());
			String parentPath = new String(pathBuffer.substring(0, pathBuffer.lastIndexOf("/")));
			if (parentPath.equals(""))
				break;
			pathBuffer.delete(0, pathBuffer.length());
			pathBuffer.append(parentPath);
		}
		return array;
	}

	/**
	 * Keeps at least one item, so the root cannot be removed through this method.
	 */
	public void removeTextView() {
		if (internalWrapper.getChildCount() > 1) {
			internalWrapper.removeViewAt(internalWrapper.getChildCount() - 1);
		}
		invalidate();
	}

	/**
	 * 开始当前目录浏览
	 * @param path 当前路径
	 * @param pathType 当前路径类型
	 */
	public void upDateCurrentPath(String path, int pathType) {
		// These two paths clear the bar (only when it holds more than one item), so it rebuilds
		// from the root below.
		mPathType = pathType;
		if(path.equals(BLUEBOOTH_PATH) || path.equals(FILEDOWN_PATH)) {
			// 清楚所有子类
			if ((internalWrapper != null)
					&& (internalWrapper.getChildCount() > 1))
				internalWrapper.removeAllViews();
		}
		// Any other pathType adds no root, and addNotExistTextView then returns immediately
		// because the bar is empty.
		if(internalWrapper.getChildCount() == 0) {
			if(mPathType == PathType_Category)
				addTextView(new StringBuffer(CATEGORY_ROOT_PATH));
			else if(mPathType == PathType_SDCard )
				addTextView(new StringBuffer(SDCARD_ROOT_PATH));
		}
		
		addNotExistTextView(new StringBuffer(path));
	    invalidate();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Forwards the event to the inner layout as well before normal scroll handling.
		internalWrapper.onTouchEvent(event);		
		return super.onTouchEvent(event);	
	}
	
	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		// Scrolling to the full content width is clamped to the maximum offset, which keeps the
		// deepest item in view after each layout.
		smoothScrollTo( computeHorizontalScrollRange(), 0);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		internalWrapper.dispatchTouchEvent(event);
		// Asks the observer, on every event, to stop its parent from intercepting, so horizontal
		// drags scroll this bar.
		mObserver.setViewPagerRequestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Returns false at the floor item count for the path type or when the last item is a root;
	 * otherwise pops the last item, clears the new last item's separator, reports its path with a
	 * count of 1, and returns true.
	 */
	public boolean handleBackPressed() {
		boolean isDir = true;
		ScrollViewPathNavigation barBrowser = this;
		int size = barBrowser.internalWrapper.getChildCount();
		if( (mPathType == PathType_SDCard) &&
			(size == 1)) {
			return false;
		} else if ((mPathType == PathType_Category) &&
			(size == 2)) {
			return false;
		}
		
		int count = barBrowser.internalWrapper.getChildCount();
		StringBuffer strBuff = (StringBuffer) ((TextView) barBrowser.internalWrapper
				.getChildAt(count - 1)).getTag();
		if (strBuff != null) {
			String strStorge = strBuff.toString();
			if (strStorge.equals(ScrollViewPathNavigation.CATEGORY_ROOT_PATH) || // 分类
				strStorge.equals(SDCARD_ROOT_PATH)) { // 内存
				isDir = false;
			} else {
				barBrowser.removeTextView();
				count = barBrowser.internalWrapper.getChildCount();
				// 删除视图后，需要更改图片
				TextView newLastView = (TextView) barBrowser.internalWrapper.getChildAt(count - 1);
				if (newLastView != null)
					newLastView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				StringBuffer buff = (StringBuffer) newLastView.getTag();
				barBrowser.mObserver.onScrollViewPathNavigationBarClick(buff, 1);
				isDir = true;
			}
		} else {
			isDir = false;
		}
		return isDir;
	}
}
