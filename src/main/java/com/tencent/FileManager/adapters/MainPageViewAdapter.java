/*
 * Builds each grid cell from parallel CategoryItemIds arrays indexed by position: the icon, the
 * name text, a count suffix and a size text. Once the fragment's grid height is known, each cell
 * is a third of it tall, so three rows fill the grid. The count and size texts are read on every
 * getView call, so notifyDataSetChanged shows updated numbers.
 */
package com.tencent.FileManager.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.FileManager.CategoryItemIds;
import com.tencent.FileManager.fragments.FileCategoryFragment;
import com.tencent.LyFileManager.R;

/**
 * The main page's category grid: position is the category id 0-8. Each cell shows its icon, its
 * name followed by the count that MainPage.refreshNumbers fills ("(12)"), and the size below.
 */
public class MainPageViewAdapter extends BaseAdapter {
	// The nine cells fill three rows of FileCategoryFragment.CURRENT_GIRD_VIEW_HEIGHT.
	private static final int ROWS = 3;
	private Activity mActivity;
	private LayoutInflater mInflater;

	public MainPageViewAdapter(Activity activity) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
	}

	@Override
	public int getCount() {
		// The icon array's length sets the number of cells, so mTexts needs an entry for every
		// icon.
		return CategoryItemIds.mainPageIconRes.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.category_item, parent, false);
		}
		View layout = convertView.findViewById(R.id.categoryItemLayout);
		// A height of 0 or less means the grid has not been measured yet, so the XML height stays.
		// Example: a 900 px grid gives 300 px cells.
		if (FileCategoryFragment.CURRENT_GIRD_VIEW_HEIGHT > 0) {
			layout.getLayoutParams().height = FileCategoryFragment.CURRENT_GIRD_VIEW_HEIGHT / ROWS;
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.categoryItemImage);
		TextView text = (TextView) convertView.findViewById(R.id.categoryItemText);
		TextView num = (TextView) convertView.findViewById(R.id.categoryNumText);

		image.setImageResource(CategoryItemIds.mainPageIconRes[position]);
		String name = mActivity.getString(CategoryItemIds.mTexts[position]);
		// counts are kept for ids 0 to 5 and sizes for ids 1 to 5 (MainPage.refreshNumber)
		if (position <= 5) {
			name += CategoryItemIds.mNumTexts[position];
		}
		text.setText(name);
		// Category 0 and ids 6 and above get an empty size line.
		num.setText(position >= 1 && position <= 5
				? CategoryItemIds.mSizeTexts[position] : "");
		return convertView;
	}
}
