/*
 * Runs a fan-out import menu laid over a host layout: a toggle image spins and six category
 * buttons fly out along an arc, or fold back, each on its own custom animation started after a
 * staggered delay. A tapped category button opens a selection dialog, a FileClassView-backed
 * myDialog for five categories or a reused SafeBoxFilesImportDialog for the sixth, but only once
 * FileUtil.GetDataFinish reports that list loaded; otherwise a toast appears. While a dialog
 * shows, the single mDataManagerChang listener is registered with DataManager so data changes
 * refresh the open list, and it is removed when the dialog hides. Confirming stores the checked
 * paths in chechList and calls the OnListen callback, from which the caller takes them with
 * GetChechPathList. The clickable flag of importfile_viewlayout is the shared "menu open" state
 * read by every toggle method.
 */
package com.tencent.FileManager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.FileManager.components.FileClassView;
import com.tencent.FileManager.components.dialogs.SafeBoxFilesImportDialog;
import com.tencent.FileManager.fragments.WifiActivity;
import com.tencent.LyFileManager.R;

import java.util.ArrayList;

public class SafeBoxImportFileView {
	/*加密路径*/
	RelativeLayout importfile_viewlayout;
	/**
	 * Toggle image; its rotation from 0 to 135 degrees and back marks the menu as open or closed.
	 */
	ImageView importfile_button;
	Button safebox_import_doc;
	Button safebox_import_apk;
	Button safebox_import_pic;
	Button safebox_import_musice;
	Button safebox_import_video;
	Button safebox_import_file;
	//初始化引导
	boolean beShowGuid = true;
	/*视图变量*/
	View special_view = null;
	LinearLayout special_view_layout = null;
	/*数据项*/
	private FileClassView fileclassview = null;
	/**
	 * Category dialog being shown; hideListener nulls it, so null or not showing is what lets the
	 * next category dialog open.
	 */
	private WifiActivity.myDialog fastViewDialog = null;
	/**
	 * Built on the first tap of the file button and reused afterwards, unlike fastViewDialog,
	 * which is rebuilt on every tap.
	 */
	private SafeBoxFilesImportDialog safeBoxFilesImportDialog = null;//对话框
	/**
	 * One thumbnail cache shared by every FileClassView this class creates.
	 */
	private UpdateThumbCache thumbCache = null;
	private LayoutInflater mInflater;
	private Handler mHandler = new Handler();
	/*自定义的控件数据变化监听器*/
	private DataManager.ClaseDataManagerChang mDataManagerChang = null;
	/*调用本类的activity对象*/
	private Activity mActivity;
	private View myView;
	/*
	 * 动画：主要用于图标显示和隐藏效果
	 */
	AnimationRunnable [] runnable_Show = new AnimationRunnable[6];
	/**
	 * Index i means the same button in all of these arrays, in the order initRunnable fills them:
	 * doc, apk, pic, musice, video, file.
	 */
	AnimationRunnable [] runnable_Hide = new AnimationRunnable[6];
	Button [] runnable_Button = new Button[6];
	ViewAnimation[] runnable_ShowAnimation = new ViewAnimation[6];
	ViewAnimation[] runnable_HideAnimation = new ViewAnimation[6];
	/**
	 * Set once the arrays and radius are built; building waits for the first show or hide because
	 * it reads view sizes, which are zero before layout.
	 */
	boolean bInitRannable = false;
	/**
	 * Arc radius in pixels; 65 is the start delay between successive buttons in ms, 66 the
	 * duration of each button animation.
	 */
	float importRunnableR = 0;
	int importRunnableDTime = 0;
	long importRunnableTime = 0;
	RotateAnimation showRotateAnimation = null;
	RotateAnimation hideRotateAnimation = null;
	OnListen mOnCheckFinish = null;
	/**
	 * Paths from the last confirmed selection, held until GetChechPathList takes them.
	 */
	ArrayList<String> chechList = null;
	//定义构造方法
	public SafeBoxImportFileView(Activity activity,View view) {
		// All listeners are attached here, so the given view must already contain every id looked
		// up below.
		this.mActivity = activity;
		this.myView = view;
		InitSpecialViewLayout(this.mActivity,this.myView); //调用initview方法 
    }
	private void InitSpecialViewLayout(final Activity activity,final View view) {
		this.mInflater = mActivity.getLayoutInflater();
		thumbCache = new UpdateThumbCache(mActivity);
		// One listener instance serves every dialog, so the same object is added on show and
		// removed on hide; it refreshes whichever list view or dialog exists.
		if (mDataManagerChang == null) {
			mDataManagerChang = new DataManager.ClaseDataManagerChang() {
				@Override
				public void DataManagerChang() {
					if (fileclassview != null){
						fileclassview.FileClassViewChang();
					}
					if (safeBoxFilesImportDialog != null){
						safeBoxFilesImportDialog.refresh();
					}
				}
			};
		}
		// The backdrop collapses the menu when tapped, but it only receives taps while clickable,
		// which is only while the menu is open.
		importfile_viewlayout = (RelativeLayout)view.findViewById(R.id.importfile_viewlayout);
		importfile_viewlayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideImportFileButton();
			}
		});
		importfile_viewlayout.setVisibility(RelativeLayout.VISIBLE);
		// Not clickable here means the menu starts closed.
		importfile_viewlayout.setClickable(false);
		safebox_import_doc = (Button)view.findViewById(R.id.safebox_import_doc);
		safebox_import_doc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Blocks a second category dialog while one is showing.
				if (fastViewDialog == null || !fastViewDialog.isshow()){
					// GetDataFinish is indexed by category type; false means that category is
					// still loading, so only a toast is shown.
					if (FileUtil.GetDataFinish[DataManager.CategoryType.TYPE_DOC]){
						// A fresh FileClassView per tap, so checks from an earlier dialog do not
						// carry over.
						fileclassview = new FileClassView(mActivity, DataManager.CategoryType.TYPE_DOC, thumbCache);
						fastViewDialog = new WifiActivity.myDialog("\u8bf7\u9009\u62e9\u6587\u6863", 
								"\u79fb\u5165\u4fdd\u9669\u7bb1",
								fileclassview.getview(),mActivity,fileclassview){
							@Override
							public void myclick() {
									// fastchosefinish runs first so chechList is filled before the
									// listener fires; the record call then counts the same checked
									// paths.
									fastchosefinish();
									DataManager.addrecordimport(mActivity, 14,
											fileclassview.GetCheckPath().size());
							}
							@Override
							public void hideListener() {
								// Unregisters the shared listener and adapter and clears the
								// field, so the next tap builds a new dialog.
								DataManager.RemoveClaseDataManagerChang(mDataManagerChang);
								DataManager.RemoveBaseAdapter(fileclassview.adapter);
								fastViewDialog = null;
							}
							@Override
							public void showListener() {
								// Reloads the list before registering, so it is current when
								// change events begin to arrive.
								fileclassview.FileClassViewChang();
								DataManager.AddClaseDataManagerChang(mDataManagerChang);
							}
						};
						fastViewDialog.show();
						// Folds the menu away once a dialog is opened.
						hideImportFileButton();
					}
					else{
						Toast.makeText(mActivity, R.string.list_is_loading, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		safebox_import_apk = (Button)view.findViewById(R.id.safebox_import_apk);
		// Same flow as the document button, for TYPE_APK with record code 15.
		safebox_import_apk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fastViewDialog == null || !fastViewDialog.isshow()){
					if (FileUtil.GetDataFinish[DataManager.CategoryType.TYPE_APK]){
						fileclassview = new FileClassView(mActivity, DataManager.CategoryType.TYPE_APK, thumbCache);
						fastViewDialog = new WifiActivity.myDialog("\u8bf7\u9009\u62e9\u5b89\u88c5\u5305", 
								"\u79fb\u5165\u4fdd\u9669\u7bb1",
								fileclassview.getview(),mActivity,fileclassview){
									
							@Override
							public void myclick() {
								fastchosefinish();
								DataManager.addrecordimport(mActivity, 15,
										fileclassview.GetCheckPath().size());
							}
							@Override
							public void hideListener() {
								DataManager.RemoveClaseDataManagerChang(mDataManagerChang);
								DataManager.RemoveBaseAdapter(fileclassview.adapter);
								fastViewDialog = null;
							}
							@Override
							public void showListener() {
								fileclassview.FileClassViewChang();
								DataManager.AddClaseDataManagerChang(mDataManagerChang);
							}
						};
						fastViewDialog.show();
						hideImportFileButton();
					}
					else{
						Toast.makeText(mActivity, R.string.list_is_loading, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		safebox_import_pic = (Button)view.findViewById(R.id.safebox_import_pic);
		// Same flow as the document button, for TYPE_IMG with record code 17.
		safebox_import_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fastViewDialog == null || !fastViewDialog.isshow()){
					if (FileUtil.GetDataFinish[DataManager.CategoryType.TYPE_IMG]){
						fileclassview = new FileClassView(mActivity, DataManager.CategoryType.TYPE_IMG, thumbCache);
						fastViewDialog = new WifiActivity.myDialog("\u8bf7\u9009\u62e9\u56fe\u7247", 
								"\u79fb\u5165\u4fdd\u9669\u7bb1",
								fileclassview.getview(),mActivity,fileclassview){
									
							@Override
							public void myclick() {
									fastchosefinish();
									DataManager.addrecordimport(mActivity, 17,
											fileclassview.GetCheckPath().size());
							}
							@Override
							public void hideListener() {
								DataManager.RemoveClaseDataManagerChang(mDataManagerChang);
								DataManager.RemoveBaseAdapter(fileclassview.adapter);
								fastViewDialog = null;
							}
							@Override
							public void showListener() {
								fileclassview.FileClassViewChang();
								DataManager.AddClaseDataManagerChang(mDataManagerChang);
							}
						};
						fastViewDialog.show();
						hideImportFileButton();
					}
					else{
						Toast.makeText(mActivity, R.string.list_is_loading, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		safebox_import_musice = (Button)view.findViewById(R.id.safebox_import_musice);
		// Same flow as the document button, for TYPE_AUDIO with record code 16.
		safebox_import_musice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fastViewDialog == null || !fastViewDialog.isshow()){
					if (FileUtil.GetDataFinish[DataManager.CategoryType.TYPE_AUDIO]){
						fileclassview = new FileClassView(mActivity, DataManager.CategoryType.TYPE_AUDIO, thumbCache);
						fastViewDialog = new WifiActivity.myDialog("\u8bf7\u9009\u62e9\u97f3\u4e50", 
								"\u79fb\u5165\u4fdd\u9669\u7bb1",
								fileclassview.getview(),mActivity,fileclassview){
									
							@Override
							public void myclick() {
								fastchosefinish();
								DataManager.addrecordimport(mActivity, 16,
										fileclassview.GetCheckPath().size());
							}
							@Override
							public void hideListener() {
								DataManager.RemoveClaseDataManagerChang(mDataManagerChang);
								DataManager.RemoveBaseAdapter(fileclassview.adapter);
								fastViewDialog = null;
							}
							@Override
							public void showListener() {
								fileclassview.FileClassViewChang();
								DataManager.AddClaseDataManagerChang(mDataManagerChang);
							}
						};
						fastViewDialog.show();
						hideImportFileButton();
					}
					else{
						Toast.makeText(mActivity, R.string.list_is_loading, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		safebox_import_video = (Button)view.findViewById(R.id.safebox_import_video);
		// Same flow as the document button, for TYPE_VIDEO with record code 18.
		safebox_import_video.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (fastViewDialog == null || !fastViewDialog.isshow()){
					if (FileUtil.GetDataFinish[DataManager.CategoryType.TYPE_VIDEO]){
						fileclassview = new FileClassView(mActivity, DataManager.CategoryType.TYPE_VIDEO, thumbCache);
						fastViewDialog = new WifiActivity.myDialog("\u8bf7\u9009\u62e9\u89c6\u9891", 
								"\u79fb\u5165\u4fdd\u9669\u7bb1",
								fileclassview.getview(),mActivity,fileclassview){
									
							@Override
							public void myclick() {
								fastchosefinish();
								DataManager.addrecordimport(mActivity, 18,
										fileclassview.GetCheckPath().size());
							}
							@Override
							public void hideListener() {
								DataManager.RemoveClaseDataManagerChang(mDataManagerChang);
								DataManager.RemoveBaseAdapter(fileclassview.adapter);
								fastViewDialog = null;
							}
							@Override
							public void showListener() {
								fileclassview.FileClassViewChang();
								DataManager.AddClaseDataManagerChang(mDataManagerChang);
							}
						};
						fastViewDialog.show();
						hideImportFileButton();
					}
					else{
						Toast.makeText(mActivity, R.string.list_is_loading, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		safebox_import_file = (Button)view.findViewById(R.id.safebox_import_file);
		safebox_import_file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (safeBoxFilesImportDialog == null || !safeBoxFilesImportDialog.isShowing()){
					// Readiness is read from fixed index 2 of GetDataFinish rather than from a
					// named category type.
					if (FileUtil.GetDataFinish[2]){
						if (safeBoxFilesImportDialog == null){
							safeBoxFilesImportDialog = new SafeBoxFilesImportDialog(activity){
								@Override
								public void myclick() {
									dialogfastchosefinish();
									// With a null checked list, nothing is recorded and no message
									// is queued; otherwise a refresh message with an empty path is
									// queued through MessageList.
									if (safeBoxFilesImportDialog.getCheckedList() != null){
										DataManager.addrecordimport(mActivity, 19,
												safeBoxFilesImportDialog.getCheckedList().size());
										Intent i = new Intent();
										i.putExtra(MessageList.ACTION_NAME, MessageList.ACTION_REFRESH);
										i.putExtra(MessageList.PARAM_FILE_PATH, "");
										MessageList.AddCopyMessage(i);										
									}
								}
								@Override
								public void hideListener() {
									// Only unregisters; the dialog object stays in the field for
									// reuse.
									DataManager.RemoveClaseDataManagerChang(mDataManagerChang);
								}
								@Override
								public void showListener() {
									safeBoxFilesImportDialog.refresh();
									DataManager.AddClaseDataManagerChang(mDataManagerChang);
								}
							};
						}
						safeBoxFilesImportDialog.show();
						hideImportFileButton();
					}
					else{
						Toast.makeText(mActivity, R.string.list_is_loading, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		((ImageView)view.findViewById(R.id.importfile_buttonBack)).setVisibility(ImageView.VISIBLE);
		importfile_button = (ImageView)view.findViewById(R.id.importfile_button);
		importfile_button.setVisibility(ImageView.VISIBLE);
		importfile_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Not clickable means closed, so this tap opens the menu; otherwise it closes it.
				if (!importfile_viewlayout.isClickable()){
					showImportFileButton();
				}
				else{
					hideImportFileButton();
				}
			}
		});
	}	

	/**
	 * Reads the dialog's checked list (cast to ArrayList) into chechList and calls the callback;
	 * SetOnCheckFinish must be called beforehand, since Listen is called without a null check.
	 */
	private void dialogfastchosefinish() {
		if (safeBoxFilesImportDialog != null){
			chechList = (ArrayList<String>) safeBoxFilesImportDialog.getCheckedList();
			mOnCheckFinish.Listen();
		}
	}	

	/**
	 * Same as dialogfastchosefinish, but takes the paths from the current FileClassView.
	 */
	private void fastchosefinish() {
		if (fileclassview != null){
			chechList =  fileclassview.GetCheckPath();
			mOnCheckFinish.Listen();
		}
	}
	
	/**
	 * Hands the list over and clears it, so a second call returns null until the next
	 * confirmation.
	 */
	public ArrayList<String> GetChechPathList(){
		ArrayList<String> returnList = chechList;
		chechList = null;
		return returnList;
	}
	public void SetOnCheckFinish(OnListen listen){
		mOnCheckFinish = listen;
	}
	/**
	 * Callers subclass this and override Listen; the base version does nothing.
	 */
	public static abstract class OnListen{
		public void Listen(){}
	}	
	
	/**
	 * Worked example with a 720x400 layout and 120 px buttons: height 400 > 360, so R = 360; the
	 * six widths sum to 720, /3 gives 240; R -= 40 leaves 320, which is capped at 240. Buttons sit
	 * at 165, 135, 105, 75, 45 and 15 degrees.
	 */
	private void initRunnable(){
		runnable_Button[0] = safebox_import_doc;
		runnable_Button[1] = safebox_import_apk;
		runnable_Button[2] = safebox_import_pic;
		runnable_Button[3] = safebox_import_musice;
		runnable_Button[4] = safebox_import_video;
		runnable_Button[5] = safebox_import_file;
		importRunnableTime = 210;
		importRunnableDTime = 50;
		// Replaces the 50 above: 0.25 * 210 = 52.5, truncated to 52 ms, so the last button starts
		// 260 ms after the first.
		importRunnableDTime = (int)ViewAnimation.getLastHalfTime(importRunnableTime);
		int width = importfile_viewlayout.getWidth();
		int height = importfile_viewlayout.getHeight();
		if (height > width/2){
			importRunnableR = width/2;
		}
		else{
			importRunnableR = height;
		}
		float buttonwith = 0;
		for (int i = 0 ; i < 6 ; ++i){
			buttonwith += runnable_Button[i].getWidth();
		}
		buttonwith /= 3;
		importRunnableR -= buttonwith/6;
		if (importRunnableR > buttonwith){
			importRunnableR = buttonwith;
		}
		for (int i = 0 ; i < 6 ; ++i){
			// Show and hide use separate animation objects because each AnimationRunnable attaches
			// its own end listener to its animation.
			runnable_ShowAnimation[i] = new ViewAnimation(importRunnableR, 165 - (float)i*30, importRunnableTime, true);
			runnable_HideAnimation[i] = new ViewAnimation(importRunnableR, 165 - (float)i*30, importRunnableTime, false);
			runnable_Show[i] = new AnimationRunnable(runnable_Button[i],runnable_ShowAnimation[i],i,true);
			runnable_Hide[i] = new AnimationRunnable(runnable_Button[i],runnable_HideAnimation[i],i,false);
		}
		initImportLocation();
		bInitRannable = true;
	}
	/*
	 * 动画执行类
	 */
	static class ViewAnimation extends Animation {
		/**
		 * The flight follows sin(120 * t) degrees, which peaks at 1 when t = 0.75 and ends at sin
		 * 120 = 0.866, giving an overshoot that settles back.
		 */
		static final double lengAngle = 120.0;
		Camera camera = new Camera();
		private int mCenterX;
		private int mCenterY;
		//圆弧半径
		float r = 100;
		//起始角度
		double angle = 30;
		float x = 0;
		float y = 0;
		float Dx = 0;
		float Dy = 0;
		long time = 0;
		float rotateA = -720;
		boolean isShow = true;
		public ViewAnimation(float r,float angle,long time,boolean isShow){
			// The field r is stretched so that 0.866 * this.r equals the passed radius: passing
			// 240 gives about 277.1, so the button peaks at 277 px out and settles at 240.
			this.r = r / (float)Math.sin(Math.toRadians(lengAngle));
			this.angle = Math.toRadians(angle);
			this.time = time;
			// The parameter r shadows the field here, so rotateA = -360 * this.r / r = -360 /
			// 0.866, about -415.7 degrees.
			rotateA = -360/r*this.r;
			this.isShow = isShow;
			// Dx, Dy are the final offsets on the arc; for radius 240 and 165 degrees, Dx is about
			// -231.8 and Dy about 62.1.
			Dx = getLastDx((long)r, angle);
			Dy = getLastDy((long)r, angle);
		}
		public static float getLastDx(long radius,float angle){
			return (float)Math.cos((float)Math.toRadians(angle))*radius;
		}
		public static float getLastDy(long radius,float angle){
			return (float)Math.sin((float)Math.toRadians(angle))*radius;
		}
		/**
		 * The last quarter of the run, the span from the overshoot peak at t = 0.75 to the end,
		 * used as the stagger between buttons.
		 */
		public static long getLastHalfTime(long time){
			return (long)(0.25 * time);
		}
		@Override
		public void setAnimationListener(AnimationListener listener) {
			super.setAnimationListener(listener);
		}
		@Override
		public void initialize(int width, int height, int parentWidth,int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			mCenterX = width / 2;
			mCenterY = height / 2;
			setDuration(time);
			setFillAfter(true);
			setFillEnabled(true);
			setInterpolator(new LinearInterpolator());
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			Matrix matrix = t.getMatrix();
			// Hide plays the same path in reverse.
			if (!isShow){
				interpolatedTime = 1 - interpolatedTime;
			}
			camera.save();
			float scale = (float)Math.sin(Math.toRadians(lengAngle * interpolatedTime));
			x = scale * r*(float)Math.cos(angle);
			y = scale * r * (float)Math.sin(angle);
			// At t = 1, x equals Dx and y equals Dy, so the offset is zero and the button rests
			// where initImportLocation placed it; at t = 0 it sits at the arc center.
			camera.translate(x - Dx, y - Dy, 0);
			float lenth = (float)Math.sqrt(x*x + y*y);
			// At t = 1 the distance is the radius, and radius / this.r * rotateA = 0.866 * -415.7
			// = -360, one full turn, so the button ends upright.
			camera.rotateZ(lenth * rotateA / r);
			camera.getMatrix(matrix);
			// Moves the pivot of the camera transform to the view's center.
			matrix.preTranslate(-mCenterX, -mCenterY);
			matrix.postTranslate(mCenterX, mCenterY);
			camera.restore();
		}
	}
	
	/**
	 * Starts one button's animation when posted; its listener blocks taps during flight and sets
	 * the final state.
	 */
	class AnimationRunnable implements Runnable{
		ViewAnimation viewAnimation;
		Button button;
		int index;
		boolean isShow = false;
		public AnimationRunnable(final Button button,ViewAnimation viewAnimation,int i,boolean isShow){
			this.button = button;
			this.viewAnimation = viewAnimation;
			this.index = i;
			this.isShow = isShow;
			this.viewAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// Taps are blocked for the whole flight, in both directions.
					button.setClickable(false);
					if (button.getVisibility() != View.VISIBLE){
						button.setVisibility(View.VISIBLE);
					}
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					// A finished show makes the button tappable; a finished hide makes it
					// invisible.
					if (AnimationRunnable.this.isShow){
						button.setClickable(true);
					}
					else{
						button.setClickable(false);
						button.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
		@Override
		public void run() {
			// Made visible before starting, so the animation is drawn.
			if (button.getVisibility() != View.VISIBLE){
				button.setVisibility(View.VISIBLE);
			}
			button.startAnimation(viewAnimation);
		}
	}
	/**
	 * Puts each button at its arc end through margins measured from the bottom center. With the
	 * sizes in the initRunnable example, button 0 gets setx = 300 - 231 = 69, sety = 400 - 120 -
	 * 62 = 218 and a right margin of 720 - 69 - 120 = 531.
	 */
	public void initImportLocation(){
		int width = importfile_viewlayout.getWidth();
		int height = importfile_viewlayout.getHeight();
		for (int i = 0 ; i < 6 ; ++i){
			Button button = runnable_Button[i];
			int buttonwith = button.getWidth();
			int buttonheight = button.getHeight();
			int setx = (width - buttonwith)/2 + (int)ViewAnimation.getLastDx((long)importRunnableR,165 - (float)i*30);
			int sety = height - buttonheight - (int)ViewAnimation.getLastDy((long)importRunnableR,165 - (float)i*30);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
			params.setMargins(setx, sety, width-setx-buttonwith, height-sety-buttonheight);
			button.setLayoutParams(params);
		}
	}
	public void showImportFileButton(){
		// Does nothing if the menu is already open, so repeated taps do not restart the
		// animations.
		if (!importfile_viewlayout.isClickable()){
			if (!bInitRannable){
				initRunnable();
			}
			for (int i = 0 ; i < 6 ; ++i){
				// Button i starts after i times the delay.
				runnable_Button[i].postDelayed(runnable_Show[i], importRunnableDTime*i);
			}
			if (showRotateAnimation == null){
				showRotateAnimation = new RotateAnimation(0,135,Animation.RELATIVE_TO_SELF,0.5f,
						Animation.RELATIVE_TO_SELF,0.5f);
				showRotateAnimation.setDuration(200); 
				showRotateAnimation.setFillEnabled(true); 
				showRotateAnimation.setFillAfter(true);
			}
			importfile_button.startAnimation(showRotateAnimation);
			// Raised above its siblings so the now clickable backdrop catches taps outside the
			// buttons.
			importfile_viewlayout.bringToFront();
			importfile_viewlayout.setClickable(true);
		}
	}
	public void hideImportFileButton(){
		if (importfile_viewlayout.isClickable()){
			if (!bInitRannable){
				initRunnable();
			}
			for (int i = 0 ; i < 6 ; ++i){
				runnable_Button[i].postDelayed(runnable_Hide[i], importRunnableDTime*i);
			}
			if (hideRotateAnimation == null){
				hideRotateAnimation = new RotateAnimation(135,0,Animation.RELATIVE_TO_SELF,0.5f,
						Animation.RELATIVE_TO_SELF,0.5f);
				hideRotateAnimation.setDuration(200); 
				hideRotateAnimation.setFillEnabled(true); 
				hideRotateAnimation.setFillAfter(true);
			}
			for (int i = 0 ; i < 6 ; ++i){
				// Taps are blocked at once, not only when each delayed fold-back starts.
				runnable_Button[i].setClickable(false);
			}
			importfile_button.startAnimation(hideRotateAnimation);
			importfile_viewlayout.setClickable(false);
		}
	}
	/**
	 * Resets every built button to invisible and drops any transform kept by fill-after, so the
	 * menu reappears closed.
	 */
	public void show(){
		if (importfile_viewlayout != null){
			importfile_viewlayout.setVisibility(View.VISIBLE);
			for (Button button : runnable_Button) {
				if (button != null){
					button.clearAnimation();
					button.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	public void hide(){
		if (importfile_viewlayout != null){
			// Folds the buttons first so they do not stay out behind the hidden layout.
			if (importfile_viewlayout.isClickable()){
				hideImportFileButton();
			}
			importfile_viewlayout.setVisibility(RelativeLayout.INVISIBLE);
		}
	}
	/*刷新安全传输箱动态，*/
	public final void refresh() {
		// Closes any open dialog and collapses the menu.
		if (fastViewDialog != null && fastViewDialog.isshow()){
			fastViewDialog.hide();
		}
		if (safeBoxFilesImportDialog != null && safeBoxFilesImportDialog.isShowing()){
			safeBoxFilesImportDialog.hide();
		}
		if (importfile_viewlayout != null && importfile_viewlayout.isClickable()){
			hideImportFileButton();
		}
	}
	//返回bool，是否执行返回操作
	public boolean handleBackPressed(){
		// True only when the menu was open and has been collapsed, telling the caller the back
		// press was consumed.
		boolean back = false;
		if (importfile_viewlayout != null && importfile_viewlayout.isClickable()){
			hideImportFileButton();
			back = true;
		}
		return back;
	}
	//引导信息
	public void setGuideVisible(boolean beShowGuid){
		this.beShowGuid = beShowGuid;
	}
}
