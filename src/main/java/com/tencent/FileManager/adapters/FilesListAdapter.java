/*
 * Shows a list of FileItem objects as rows with a name and child count, date and size, a checkbox,
 * an install hint and a thumbnail from the shared ThumbCache. Checked rows are tracked by file
 * path in mSelectedlist, so a selection follows the file rather than the row position. setData
 * replaces the items and clears every selection, and getCheckedList hands that same list to
 * callers.
 */
package com.tencent.FileManager.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.ThumbCache;
import com.tencent.FileManager.types.FileItem;
import com.tencent.FileManager.utils.CapacityUtil;
import com.tencent.LyFileManager.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class FilesListAdapter extends BaseAdapter {
	Context context = null;
	List<FileItem> filelist = null;
	LayoutInflater mInflater = null;
	private ThumbCache mThumbCache = null;
	/**
	 * Paths of checked items; setCheckedList adds a path only if absent, so each appears at most
	 * once.
	 */
	private List<String> mSelectedlist = new ArrayList<String>();
	private SimpleDateFormat simpleDateFormat;
	private TextAppearanceSpan largeTextAppearanceSpan;
	private TextAppearanceSpan middleTextAppearanceSpan;
	private SpannableStringBuilder nameAndSizeBuilder=new SpannableStringBuilder();
	private SpannableString nameSpan;
	private SpannableString sizeSpan;

	public FilesListAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		mThumbCache = ThumbCache.getSelf();
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	}

	/**
	 * Replaces the data, drops every selection and redraws.
	 */
	public void setData(List<FileItem> list) {
		this.filelist = list;
		mSelectedlist.clear();
		notifyDataSetChanged();
	}

	/**
	 * 设置某一个item的选择状态,方便保存选择状态
	 * 
	 * @param isSelect
	 *            true 选中, false 取消选择
	 */
	private void setCheckedList(int pos, boolean isSelect) {
		if (mSelectedlist == null) {
			mSelectedlist = new ArrayList<String>();
		}
		if (isSelect) { // 判定是否存在该元素
			if (!mSelectedlist.contains(filelist.get(pos).mFilePath)) {
				mSelectedlist.add(filelist.get(pos).mFilePath);
			}
		} else {
			if (mSelectedlist.contains(filelist.get(pos).mFilePath)) { // 移除被选元素
				mSelectedlist.remove(filelist.get(pos).mFilePath);
			}
		}
	}

	/**
	 * 返回list中被选中的项的集合
	 */
	public List<String> getCheckedList() {
		// Returns the live list rather than a copy, so changes by callers affect which checkboxes
		// appear checked.
		if (mSelectedlist == null) {
			mSelectedlist = new ArrayList<String>();
		}
		return mSelectedlist;
	}

	@Override
	public int getCount() {
		// A null list before setData reads as empty.
		return filelist != null ? filelist.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return filelist != null ? filelist.get(i) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public List<FileItem> getData() {
		return filelist;
	}

	/**
	 * Binds one FileItem; a recycled view reuses the ViewHolder in its tag instead of looking up
	 * child views again.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.file_list_item, parent,
							false);
			holder.label = (ImageView) convertView.findViewById(R.id.title);
			holder.img = (ImageView) convertView.findViewById(R.id.fileIcon);
			holder.title = (TextView) convertView
							.findViewById(R.id.fileNameSubFileNum);			
			holder.info = (TextView) convertView.findViewById(R.id.fileTimeSize);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.handleCheckbox);
			holder.install = (TextView) convertView.findViewById(R.id.installhint);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}	
		// The builder is shared by all rows and is emptied before each title.
		nameAndSizeBuilder.clear();
		holder.mFileName = filelist.get(position).mFileName;
		nameSpan=null;
		if(holder.mFileName!=null){
			nameSpan=SpannableString.valueOf(holder.mFileName);
		}
		nameSpan.setSpan(largeTextAppearanceSpan, 0, nameSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		sizeSpan=null;
		int subfilenum = filelist.get(position).mSubFileNum;
		// A count of -1 or less means no child count: 4 gives "name (4)" with no size, while -1
		// gives the name alone plus the formatted size.
		if (subfilenum > -1) {
			String s="("+subfilenum+")";
			sizeSpan=new SpannableString(s);
			sizeSpan.setSpan(middleTextAppearanceSpan, 0, sizeSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.mSubfileNum = "" + subfilenum;
			nameAndSizeBuilder.append(nameSpan).append(" ").append(sizeSpan);				
		}
		else{
			holder.mSubfileNum = null;
			nameAndSizeBuilder.append(nameSpan);
		}
		holder.title.setText(nameAndSizeBuilder);
		holder.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		Calendar calendar = Calendar.getInstance();
		long fileTime = filelist.get(position).mFileTime;

		String fileSize = "";
		if (holder.mSubfileNum == null) {
			long size = filelist.get(position).mFileSize;
			fileSize = CapacityUtil.Capa2Str(size);
		}

		calendar.setTimeInMillis(fileTime);
		holder.info.setText(simpleDateFormat.format(calendar.getTime()) + "  "
						+ fileSize);
		// Attached before setChecked, so restoring a different checked state also runs
		// setCheckedList for this position, which adds or removes this same path.
		holder.checkbox
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
				setCheckedList(position, isChecked);
			}
		});
		// Checked state comes from the path list, so it stays correct when views are recycled.
		holder.checkbox.setChecked(getCheckedList().contains(
						filelist.get(position).mFilePath) ? true
						: false);
		holder.checkbox.setVisibility(View.VISIBLE);

		holder.mFilePath = filelist.get(position).mFilePath;
		Drawable drawable = null;
		int fileType = FileUtil.getFileType(holder.mFileName);
		// Only type codes 0, 2 and 3 look for a cached thumbnail; others get the default icon.
		if (fileType == 0
						|| fileType == 2
						|| fileType == 3) {
			if (holder.mFilePath != null) drawable = mThumbCache
							.getThumb(holder.mFilePath);
		}

		// Cleared first so a recycled view does not keep the previous row's image.
		holder.img.setImageDrawable(null);
		if (drawable != null) {
			holder.img.setImageDrawable(drawable);
		} else {
			holder.img.setImageResource(FileUtil.getDefaultIconRes(
							holder.mFilePath, holder.mSubfileNum != null));
		}

		// The hint stays visible only for installed APKs; otherwise it is hidden.
		holder.install.setVisibility(View.VISIBLE);
		if (filelist.get(position).apkInstalled) {
			holder.install.setText(R.string.is_install);
		} else {
			holder.install.setVisibility(View.GONE);
		}
				
		// Alternating backgrounds, with position 0 using listview_odd_item.
		if (position % 2 == 0) {
			convertView.setBackgroundResource(R.drawable.listview_odd_item);
		} else {
			convertView.setBackgroundResource(R.drawable.listview_even_item);
		}
		
		
		return convertView;
	}

	/**
	 * Per-row references kept in the row view's tag.
	 */
	public final class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView info;
		public CheckBox checkbox;
		public ImageView label;
		public ImageView deleteBtn;
		public View divideLine;
		public String mFileName;
		public String mFilePath;
		public String mSubfileNum;
		public int fileType = 0;
		public TextView install;
	}
}
