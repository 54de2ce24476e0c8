/*
 * Shows the wireless transfer history as two expandable lists, one for received files and one for
 * sent files, each holding a single group whose children are the history records. UpdateData reads
 * both record lists from WThistory, pairs each entry with its file name and on-disk size, sorts
 * them newest first, then swaps the new lists into the group objects and notifies the adapters.
 * The constructor attaches click, scroll and group listeners to the received list, and it builds
 * the adapters only after the first UpdateData call, because the group objects capture the lists
 * that call creates. When scrolling stops, thumbnails for the visible rows are requested with
 * mHandler, and any message with what 15 on that handler rebuilds the data. The inner adapter
 * draws each child row from its HistoryInfo, showing the name, the date, the size and either a
 * cached thumbnail or a default icon.
 */
package com.tencent.FileManager.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.FileManager.CategoryPage;
import com.tencent.FileManager.FileUtil;
import com.tencent.FileManager.ThumbCache;
import com.tencent.FileManager.UpdateThumbCache;
import com.tencent.FileManager.fragments.WThistory.WThistoryNode;
import com.tencent.FileManager.utils.CapacityUtil;
import com.tencent.LyFileManager.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WirelessHistoryView {
	/**
	 * Created once in the constructor and used only when the received list stops scrolling, to
	 * refresh thumbnails for the rows on screen.
	 */
	private UpdateThumbCache utb = null;
	protected final Context mcontext;
	private List<Integer> mSelectedList = new ArrayList<Integer>(); 
	private View theView = null;
	private ListView listview = null;
	private ExpandableListView recvview = null;
	private ExpandableListView sendview = null;
	private LinearLayout nofileview = null;
	private LayoutInflater inflater = null;
	private WirelessHistoryViewAdapter recvadapter = null;
	private WirelessHistoryViewAdapter sendadapter = null;
	/**
	 * Passed as the first argument to UpdateThumbEx; nothing in this class changes it from 0.
	 */
	int mCategoryIndex = 0;
	/**
	 * Replaced by every UpdateData call. After the constructor, these same list objects are the
	 * children of the single group in recvobj and sendobj, so appending to them changes what the
	 * adapters show.
	 */
	private ArrayList<HistoryInfo> recvlist = null;
	private ArrayList<HistoryInfo> sendlist = null;
	/**
	 * Each of these holds exactly one group. UpdateData checks them for null because the first
	 * UpdateData call runs before they are created.
	 */
	private ArrayList<ElvObject> recvobj = null;
	private ArrayList<ElvObject> sendobj = null;
	public WThistory wtHistory = null;
	private ThumbCache mThumbCache = ThumbCache.getSelf();
	private MenuInflater myMenu = null;
	/**
	 * Static, so it is shared by every instance; it only numbers the fake entries made by
	 * testData.
	 */
	static int mindex = 0;
	/**
	 * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
	 * constructs this view, and UpdateData runs on that thread.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 15:
            	UpdateData();
                break;
            default:
                break;
            }
        }
    };
	
	public WirelessHistoryView(Context context, ExpandableListView recvview, ExpandableListView sendview) {
		mcontext = context;
		wtHistory = new WThistory(mcontext);
		
		if (utb == null) {
			utb = new UpdateThumbCache(mcontext);
		}
		inflater = LayoutInflater.from(context);
		this.recvview = recvview;
		this.sendview = sendview; 
		// On this first call recvobj, sendobj and both adapters are still null, so it only fills
		// recvlist and sendlist. Those lists must exist before they are wrapped into groups
		// further down.
		UpdateData();
		
		// A transparent, zero-height divider removes the lines between rows; the rows are told
		// apart only by their alternating backgrounds.
		recvview.setDivider(new ColorDrawable(Color.TRANSPARENT));
        recvview.setDividerHeight(0);
        sendview.setDivider(new ColorDrawable(Color.TRANSPARENT));
        sendview.setDividerHeight(0);
        
		theView = inflater.inflate(R.layout.wirelesstransmission_history, null);
		recvview.setOnChildClickListener(new OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
            	// The tag is the ViewHolder that getChildView stores on each row. Returning false
            	// leaves the click unconsumed.
            	String mFilePath = ((WirelessHistoryViewAdapter.ViewHolder)v.getTag()).mFilePath;
				FileUtil.OpenFile(mcontext,mFilePath); 
                return false;
            }
            
        });
		recvview.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
		        case OnScrollListener.SCROLL_STATE_IDLE:
		        {
		        	// refresh thumbnails of the visible rows once scrolling stops
		        	int min = view.getFirstVisiblePosition();
		    		// The range is inclusive of min and max-1. For example, if the first visible
		    		// position is 4 and 6 children are on screen, max is 10 and positions 4 to 9
		    		// are refreshed. These are flat positions, so the group header counts as one
		    		// of them.
		    		int max = view.getChildCount() + min;
		    		if(recvadapter !=null)
		    			utb.UpdateThumbEx(mCategoryIndex, mHandler, min, max-1);
		        }
		            break;
		        case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		            break;
		        case OnScrollListener.SCROLL_STATE_FLING:

		            break;
		        }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		recvview.setOnGroupClickListener(new OnGroupClickListener() {  
			   @Override  
			   public boolean onGroupClick(ExpandableListView parent, View v,  
			     int groupPosition, long id) {
			    // Returning false leaves the default expand and collapse behaviour in place.
			    return false;  
			   }  
			  }
		); 
			  

		recvobj = new ArrayList<ElvObject>();
		recvobj.add(new ElvObject(context.getResources().getString(R.string.recv_history),recvlist));
		
		sendobj = new ArrayList<ElvObject>();
		sendobj.add(new ElvObject(context.getResources().getString(R.string.send_history),sendlist));
		
		recvadapter = new WirelessHistoryViewAdapter(context, recvobj);
		recvview.setAdapter(recvadapter);
		sendadapter = new WirelessHistoryViewAdapter(context, sendobj);
		sendview.setAdapter(sendadapter);
		
		recvview.setVisibility(View.VISIBLE);
		sendview.setVisibility(View.VISIBLE);
		
	}
	/**
	 * Holds one group: the header text and the child records that the adapter reads by position.
	 */
	private class ElvObject{
		String groupName="";
		ArrayList<HistoryInfo> childs = new ArrayList<HistoryInfo>();
		ElvObject(String gname,ArrayList<HistoryInfo> list){
			groupName = gname;
			childs = list;
		}
	}
	/**
	 * lasttime is the time taken from the WThistory record and is what the list is sorted by.
	 * filesize is read from disk at the time of the rebuild.
	 */
	private class HistoryInfo{
		String filename;
		String filepath;
		long lasttime;
		long filesize;
		HistoryInfo(String fn,String fp,long lt,long fs){
			filename = fn;
			filepath = fp;
			lasttime = lt;
			filesize = fs;
		}
	}
	public void UpdateData(){
		ArrayList<WThistoryNode> recvlist_temp = wtHistory.ReadReceivefileList();
		ArrayList<WThistoryNode> sendlist_temp = wtHistory.ReadSendfileList();		
		
		// Fresh lists are built on every call and handed below to the group objects, once they exist.
		recvlist = new ArrayList<HistoryInfo>();
		sendlist = new ArrayList<HistoryInfo>();
		for(int i=0;i<recvlist_temp.size();i++){
			// File.length returns 0 for a missing file, so a record whose file has been deleted
			// still appears, with size 0.
			File file = new File(recvlist_temp.get(i).filename);
			recvlist.add(new HistoryInfo(file.getName(), recvlist_temp.get(i).filename,
					recvlist_temp.get(i).time, file.length()));
		}
		// newest first
		if(recvlist.size()>1)
			Collections.sort(recvlist, new Comparator<HistoryInfo>(){
				public int compare(HistoryInfo object1,HistoryInfo object2){
					// Comparing the arguments in reverse order gives a descending sort. For
					// example, times 100, 300 and 200 end up as 300, 200, 100.
					return Long.compare(object2.lasttime, object1.lasttime);
				}
			});
		
		for(int i=0;i<sendlist_temp.size();i++){
			File file = new File(sendlist_temp.get(i).filename);
			sendlist.add(new HistoryInfo(file.getName(), sendlist_temp.get(i).filename,
					sendlist_temp.get(i).time, file.length()));
		}
		if(sendlist.size()>1)
			Collections.sort(sendlist, new Comparator<HistoryInfo>(){
				public int compare(HistoryInfo object1,HistoryInfo object2){
					return Long.compare(object2.lasttime, object1.lasttime);
				}
			});
		// The groups get the lists only after sorting, so the adapters never see a partly built or
		// unsorted list.
		if(recvobj != null)
			recvobj.get(0).childs = recvlist;
		if(sendobj != null)
			sendobj.get(0).childs = sendlist;
		if(recvadapter != null)
			recvadapter.notifyDataSetChanged();
		if(sendadapter != null)
			sendadapter.notifyDataSetChanged();
	}
    /**
     * Returns the layout inflated in the constructor, not either of the ExpandableListViews passed
     * to it.
     */
    public View getview(){
    	return theView;
    }
    /**
     * Draws group headers and history rows from a list of ElvObject. The view classes here each
     * pass a list containing exactly one group.
     */
    public class WirelessHistoryViewAdapter extends BaseExpandableListAdapter {
		Context context;
		ArrayList<ElvObject> objs;
		
		/**
		 * One builder is shared by every row. It is cleared at the start of each getChildView call
		 * before the file name is appended.
		 */
		private SpannableStringBuilder nameAndSizeBuilder;
		private TextAppearanceSpan largeTextAppearanceSpan;
		private TextAppearanceSpan middleTextAppearanceSpan;
		private Resources mRes;
		private SpannableString sizeSpan;
		private SpannableString nameSpan;
		
		private CategoryPage mCategoryPage;
		FileCategoryFragment mFragment;
		private SimpleDateFormat simpleDateFormat; 
		private ThumbCache mThumbCache = ThumbCache.getSelf();
		private int clickPosition = -1;
		
		public final class ViewHolder{
			public String mFileName;
        	public String mSubfileNum;
        	public String mFilePath;
        	public int fileType = 0;
        	public ImageView label;
        	public ImageView img;
        	public TextView title;
        	public TextView info;
        	public TextView install;
        	public View divideLine;
        	public CheckBox checkbox; 
		};
		WirelessHistoryViewAdapter(Context c, ArrayList<ElvObject> list) {
			nameAndSizeBuilder = new SpannableStringBuilder();
			// Dates are shown to the minute, in the form year-month-day hour:minute.
			simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm"); 
			objs = list;
			context = c;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return objs.get(groupPosition).childs.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which matches hasStableIds returning false, since
			// UpdateData re-sorts the rows on every refresh.
			return childPosition;
		}

		
		
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A recycled row already carries its ViewHolder, so findViewById runs only when a row
			// is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.file_list_item, null);
				holder.label = (ImageView) convertView.findViewById(R.id.title);
				holder.img = (ImageView) convertView.findViewById(R.id.fileIcon);
				holder.title = (TextView) convertView.findViewById(R.id.fileNameSubFileNum);
				holder.info = (TextView) convertView.findViewById(R.id.fileTimeSize);
				holder.checkbox = (CheckBox) convertView.findViewById(R.id.handleCheckbox);
				holder.install = (TextView) convertView.findViewById(R.id.installhint);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HistoryInfo info = objs.get(groupPosition).childs.get(childPosition);
			nameAndSizeBuilder.clear();
			holder.mFileName = info.filename;
			nameSpan = null;
			nameSpan = SpannableString.valueOf(holder.mFileName);
			nameSpan.setSpan(largeTextAppearanceSpan, 0, nameSpan.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			sizeSpan = null;
			holder.mSubfileNum = null;
			nameAndSizeBuilder.append(nameSpan);    
            holder.title.setText(nameAndSizeBuilder);
            holder.title.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            
            Calendar calendar = Calendar.getInstance();
            long lastModified = info.lasttime;
            // Because mSubfileNum was set to null just above, the size branch is always taken.
            String fileNumOrSize = holder.mSubfileNum != null ? "" : CapacityUtil.Capa2Str(info.filesize);
            calendar.setTimeInMillis(lastModified);
            // The info line is the formatted date, then two spaces, then the text that
            // CapacityUtil gives for the size.
            holder.info.setText(simpleDateFormat.format(calendar.getTime()) + "  " + fileNumOrSize);
            holder.checkbox.setVisibility(View.GONE);
            holder.mFilePath = info.filepath;
            Drawable bm = null;
            int fileType = FileUtil.getFileType(holder.mFilePath);
        	if(fileType == 0 || fileType == 2
        			|| fileType == 3) {
        		// these file types are looked up in the thumbnail cache
        		bm = mThumbCache.getThumb(holder.mFilePath);
        	}
        	holder.img.setImageDrawable(null);
            if (bm != null) {		 
            	holder.img.setImageDrawable(bm);
            } else {
            	// The second argument is false here, because mSubfileNum is null for every history
            	// row.
            	holder.img.setImageResource(FileUtil.getDefaultIconRes(
            				holder.mFilePath, holder.mSubfileNum != null));
            }
            
            holder.install.setVisibility(View.GONE);
            // childPosition starts at 0, so the first row, at index 0, gets listview_odd_item, and
            // the two backgrounds alternate from there.
            if(childPosition%2==0) {
            	convertView.setBackgroundResource(R.drawable.listview_odd_item);
            }else {
            	convertView.setBackgroundResource(R.drawable.listview_even_item);
            }
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return objs.get(groupPosition).childs.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return objs.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return objs.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Group headers are reused in the same way as child rows; only the text and the
			// indicator change from one draw to the next.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.wireless_history_group,null);
			TextView textGroup = (TextView) convertView.findViewById(R.id.group_name);
			ImageView imgindicator = (ImageView) convertView.findViewById(R.id.group_status);
			textGroup.setText(objs.get(groupPosition).groupName);
			// The arrow points down while the group is expanded and to the right while it is
			// collapsed.
			if(isExpanded)
				imgindicator.setBackgroundResource(R.drawable.group_down);
			else
				imgindicator.setBackgroundResource(R.drawable.group_right);
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}
    
    
	/**
	 * Appends one fake entry to each list and refreshes both adapters. The entries are named after
	 * mindex, so they differ from call to call.
	 */
	public void testData(){
		HistoryInfo info;
		// The timestamp is the current time plus mindex milliseconds, and the size is fixed at
		// 1222 bytes.
		info = new HistoryInfo(mindex+".png", "/mnt/SDcard/test/"+mindex+".png",
				Calendar.getInstance().getTimeInMillis()+mindex, 1222);
		// The entry shows up because recvlist is the group's child list. It is not sorted into
		// place, and the next UpdateData replaces the list, which drops it.
		recvlist.add(info);
		info = new HistoryInfo(mindex+".png", "/mnt/SDcard/test/"+mindex+".png",
				Calendar.getInstance().getTimeInMillis()+mindex, 1222);
		sendlist.add(info);
		recvadapter.notifyDataSetChanged();
		sendadapter.notifyDataSetChanged();
		// Incremented only after both entries are added, so the received and sent entries from one
		// call share the same index.
		mindex+=1;
	}


}
