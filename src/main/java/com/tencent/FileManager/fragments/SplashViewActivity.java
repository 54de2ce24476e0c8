/*
 * Shows a three-page swipeable help guide only on first entry or when the installed version code
 * differs from the one stored in AppSetting; otherwise the activity closes at once. onCreate
 * inflates the pages and a row of dot indicators, hands the pages to GuidePageAdapter, and
 * GuidePageChangeListener moves the highlighted dot as pages change. Once the guide is built, the
 * stored flags are updated so later launches skip it.
 */
package com.tencent.FileManager.fragments;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.tencent.FileManager.AppSetting;
import com.tencent.LyFileManager.R;

import java.util.ArrayList;
import java.util.Timer;

/**
 * help导航页类
 *
 */
public class SplashViewActivity extends Activity {

	/**
	 * The adapter serves these same page instances by position, so this list's size sets both the
	 * pager's page count and the number of dots.
	 */
	private ArrayList<View> pageViews;
	private ImageView imageView;
	private ImageView[] imageViews;
	
	private ViewGroup SplashViewMain = null;
	private ViewGroup dotGroup;
	private ViewPager viewPager;
	private Button mEnterMainPage = null;
	/**
	 * Stays 0 if the package lookup below throws.
	 */
	public int app_versioncode = 0;
	

	// 定时器
	Timer timer = new Timer();

	/**
	 * Every exit path shown here (the enter button, the handler and the skip branch) goes through
	 * this override, so the timer is cancelled before the activity closes.
	 */
	public void finish() {
		timer.cancel();
		super.finish();
	}

	/**
	 * A message with what == 1 closes the activity; other codes are passed on unchanged.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				timer.cancel();
				finish();
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		// Must run before setContentView, which is why it comes before any layout work.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		LayoutInflater inflater = getLayoutInflater();
		//load help view 
		
		pageViews = new ArrayList<View>();
		
		try {
			PackageInfo info = this.getPackageManager()                 
                .getPackageInfo(this.getPackageName(), 0);                       
            app_versioncode = info.versionCode;  
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Example: a stored code of 5 and an installed code of 6 show the guide even when the
		// first-entry flag is already false.
		if (AppSetting.getInstance().getIsFirstEnterHelp()==true || app_versioncode!=AppSetting.getInstance().getCheckVersionCode())
		{
			pageViews.add(inflater.inflate(R.layout.page_item01, null)); 
			pageViews.add(inflater.inflate(R.layout.page_item02, null));  
			pageViews.add(inflater.inflate(R.layout.page_item03, null)); 
	
			imageViews = new ImageView[pageViews.size()];  

			SplashViewMain = (ViewGroup) inflater 
					.inflate(R.layout.activity_splash_view, null);   
			dotGroup = (ViewGroup) SplashViewMain    
					.findViewById(R.id.viewGroup);   
			viewPager = (ViewPager) SplashViewMain 
					.findViewById(R.id.guidePages);      
		   
			// The enter button lives on the third page, so index 2 depends on the three pages
			// added above.
			mEnterMainPage = (Button) (pageViews.get(2).findViewById(R.id.enter_main_page)); 
			mEnterMainPage.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {

					try {
						finish();
					} 
					catch (Throwable e) {
						e.printStackTrace();
					}
				}
			});
	
	
			// 圆点描述
			for (int i = 0; i < pageViews.size(); i++) {
				imageView = new ImageView(SplashViewActivity.this);
				// Each dot is a fixed 21 by 13 pixels with 12 pixels of padding on each side.
				imageView.setLayoutParams(new ViewGroup.LayoutParams(21, 13));
				imageView.setPadding(12, 0, 12, 0);
				imageViews[i] = imageView;
				if (i == 0) {
					//默认选中第一个 
					imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
				} else {
					imageViews[i]
							.setBackgroundResource(R.drawable.page_indicator);
				}
	
				dotGroup.addView(imageViews[i]);
			}
			
			setContentView(SplashViewMain);
			viewPager.setAdapter(new GuidePageAdapter());
			viewPager.setOnPageChangeListener(new GuidePageChangeListener());
			
			// Written only after the guide is built, so the next launch with the same version
			// takes the else branch.
			AppSetting.getInstance().setIsFirstEnterHelp(false); 
			AppSetting.getInstance().setCheckVersionCode(app_versioncode);
		}
		else
		{
			// No content view was set, so the activity closes without showing anything.
			finish();
		}
	}
	
	// 指引页面数据适配器
		class GuidePageAdapter extends PagerAdapter {
			

			@Override
			public int getCount() {
				
				return pageViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				
				// instantiateItem returns each page as its own key, so an identity check is
				// enough.
				return view == object;
			}


			@Override
			public int getItemPosition(Object object) {
				
				return super.getItemPosition(object);
			}

			@Override
			public void destroyItem(View container, int position, Object object) {
				
				((ViewPager) container).removeView(pageViews.get(position));

			}


			/**
			 * Adds the cached view for this position instead of inflating a new one; destroyItem
			 * removes that same view.
			 */
			@Override
			public Object instantiateItem(View container, int position) {
				
				((ViewPager) container).addView(pageViews.get(position));

				return pageViews.get(position);
			}


			@Override
			public void startUpdate(View container) {
				
				
			}


			@Override
			public void finishUpdate(View container) {
				
				
			}
			
		}
		
		// 指引页面更改事件监听器
		class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				

			}

			@Override
			public void onPageSelected(int position) {

				// Highlights the dot at position and resets every other dot to the plain drawable.
				for (int i = 0; i < imageViews.length; i++) {

					imageViews[position]
							.setBackgroundResource(R.drawable.page_indicator_focused);

					if (position != i) {
						imageViews[i]
								.setBackgroundResource(R.drawable.page_indicator);
					}

				}

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				

			}

		}

}
