/*
 * Shows the devices and channels stored in a local SQLite database as a collapsible two-level
 * list, along with a start and end time that the user picks in a popup. It returns the chosen
 * channel and time range to the calling activity as a result. initData loads every device and its
 * channels into mAllList once, while mParentList holds only the rows currently visible. Expanding
 * a device copies its channels from mAllList into mParentList, and collapsing removes them again.
 * startTime and endTime are shared by the popup, the adjust helpers and the result intent. Each
 * path that ends the screen calls clear() before finish().
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class PlayBackDeviceListActivity extends ListActivity{
	
	/**
	 * Sentinel ids compared against element ids in getView. FAVID gives a header row the favorite
	 * icon. SIMPLEID hides a group row's channel icon and keeps parent names visible on leaf rows.
	 */
	private static final int SIMPLEID = -4;
	private static final int FAVID = -3;
	private SQLiteDatabase mDB;
	/**
	 * Ids of channels that are already open, taken from the starting intent; clicking one of them
	 * shows an alert instead of returning a result.
	 */
	private ArrayList<Integer> mOpendList;
	/**
	 * Rows currently shown, in display order; adapter positions index straight into this list.
	 */
	private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();
	/**
	 * Flat list of every device, each followed by its own channels, in query order.
	 */
	private ArrayList<ListElement> mAllList = new ArrayList<ListElement>();
	private TreeViewAdapter mAdapter = null;
	/**
	 * Last clicked row, read again by onActivityResult.
	 */
	private ListElement mCurrentElement;
	private ProgressDialog mProgressDialog = null;
	private RelativeLayout startTimeView;
	private RelativeLayout endTimeView;
	private TextView textStartTime;
	private TextView textEndTime;
	private DatePicker mDatePick;
	private TimePicker mTime;
	private DateTime startTime;
	private DateTime endTime;
	private PopupWindow popupWindow;
	private View timeDateView;
	
	/**
	 * Month is 1-based here, unlike Calendar.MONTH, so every conversion adds or subtracts one.
	 */
	public class DateTime{
		public int year,month,day,hour,minute;
	}
	
	private enum TimeType { TIMETYPE_START, TIMETYPE_END }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playback_devicelisttree);
		
		// Private database opened for the activity's lifetime and closed in onDestroy.
		mDB = openOrCreateDatabase("devicechannel.db", MODE_PRIVATE, null);
		mOpendList = getIntent().getIntegerArrayListExtra("openChannels");
		
		initUI();
		initData();
		getViewElement();
		// Records this process id under "pid" in the "dss_password" preferences.
		SharedPreferences settings = getSharedPreferences("dss_password", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("pid", android.os.Process.myPid());
        // Commit the edits!
        editor.commit();
	}
	
	private void initUI(){
		textStartTime = (TextView)findViewById(R.id.playback_starttime_text);
		textEndTime = (TextView)findViewById(R.id.playback_endtime_text);
		startTimeView = (RelativeLayout)findViewById(R.id.playback_starttime);
		endTimeView = (RelativeLayout)findViewById(R.id.playback_endtime);
		
		// The end time starts at the current minute, and adjustInitTime derives the start time
		// from it.
		long currentTime = System.currentTimeMillis();
		Date date = new Date(currentTime);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd  hh:mm:ss");
		String str = format.format(date);
		textStartTime.setText(str);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(currentTime);
		endTime = new DateTime();
		endTime.year = c.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January comes back as 0 and is stored as 1.
		endTime.month = c.get(Calendar.MONTH) + 1;
		endTime.day = c.get(Calendar.DAY_OF_MONTH);
		endTime.hour = c.get(Calendar.HOUR_OF_DAY);
		endTime.minute = c.get(Calendar.MINUTE);
		startTime = new DateTime();
		adjustInitTime(startTime, endTime);
		textStartTime.setText(String.format("%1$d-%2$02d-%3$02d  %4$02d:%5$02d", startTime.year, startTime.month, startTime.day, startTime.hour, startTime.minute));
		textEndTime.setText(String.format("%1$d-%2$02d-%3$02d  %4$02d:%5$02d", endTime.year, endTime.month, endTime.day, endTime.hour, endTime.minute));
		
		// Marks the row selected while the popup is open; onDismiss clears the selection on both
		// rows.
		startTimeView.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				showDateWindow(endTimeView, TimeType.TIMETYPE_START);
				startTimeView.setSelected(true);
			}
		});
		endTimeView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				showDateWindow(endTimeView, TimeType.TIMETYPE_END);
				endTimeView.setSelected(true);
			}
		});
	}
	
	/**
	 * Nulls both lists that the adapter reads, so nothing may redraw afterwards; it is called only
	 * right before finish() or from onDestroy.
	 */
	private void clear(){
		if (mParentList != null){
			mParentList.clear();
			mParentList = null;
		}
		
		if (mAllList != null){
			mAllList.clear();
			mAllList = null;
		}
		
		mCurrentElement = null;
		System.gc();
	}
	
	/**
	 * Each device becomes an unexpanded header added to both lists, while its channels, with the
	 * device id as parent and the isfavorite column, go only into mAllList, so the screen opens
	 * with every device collapsed.
	 */
	private void initData(){
		mParentList.clear();
		mAllList.clear();
		
		String sql = "select id,devicename from devices";
		Cursor cursor = mDB.rawQuery(sql, null);
		while(cursor.moveToNext()){
			int parent = cursor.getInt(0);
			String parentName = cursor.getString(1);
			ListElement element_parent = new ListElement(parent, -1, parentName, false, true, -2, 
					null, 0, false, 1, 0, -1, 0);
			mParentList.add(element_parent);
			mAllList.add(element_parent);
			String sql_child = "select id,num,name,isfavorite from channels where did = " + parent;
			Cursor cursor_c = mDB.rawQuery(sql_child, null);
			while(cursor_c.moveToNext()){
				ListElement element_child = new ListElement(cursor_c.getInt(0), cursor_c.getInt(1), cursor_c.getString(2),
						true, false, parent, parentName, 1, false, 1, cursor_c.getInt(3), -1, 0);
				mAllList.add(element_child);
			}
			cursor_c.close();
		}
		cursor.close();
	}
	
	/**
	 * The position indexes mParentList because the adapter counts that list.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		mCurrentElement = mParentList.get(position);
		//选中某个通道
		if (!mCurrentElement.isMhasChild()){   
			// Integer compared with an int unboxes, so this compares values, not references.
			for (Integer i : mOpendList){
				if (i == mCurrentElement.getId()){
					new AlertDialog.Builder(PlayBackDeviceListActivity.this).setTitle(R.string.dahua)
					.setMessage(R.string.channel_is_open).setCancelable(false)
					.setPositiveButton(R.string.confirm, null).show();
					return;
				}
			}
			// Carries both ends of the range with 1-based months, plus the channel and device
			// names.
			Intent result = new Intent();
			result.putExtra("startyear", startTime.year);
			result.putExtra("startmonth", startTime.month);
			result.putExtra("startday", startTime.day);
			result.putExtra("endyear", endTime.year);
			result.putExtra("endmonth", endTime.month);
			result.putExtra("endday", endTime.day);
			result.putExtra("startHour", startTime.hour);
			result.putExtra("startMinute", startTime.minute);
			result.putExtra("endHour", endTime.hour);
			result.putExtra("endMinute", endTime.minute);
			result.putExtra("channelId", mCurrentElement.getId());
			result.putExtra("channelNum", mCurrentElement.getNum());
			result.putExtra("channelName", mCurrentElement.getName());
			result.putExtra("deviceName", mCurrentElement.getParentName());
			setResult(Activity.RESULT_OK, result);
			clear();
			finish();
		}
		
		else{ //选中某个设备
			// Removes the consecutive rows after the device that sit at a deeper level, stopping
			// at the first row at the same or a lower level, i.e., the next device.
			if (mCurrentElement.isExpanded()){
				mCurrentElement.setExpanded(false);
				ArrayList<ListElement> temp = new  ArrayList<ListElement>();
				for (int i = position + 1; i < mParentList.size() && mCurrentElement.getLevel() < mParentList.get(i).getLevel(); i++){
					temp.add(mParentList.get(i));
				}
				mParentList.removeAll(temp);
				mAdapter.notifyDataSetChanged();
				return;
			}
			
			//设备展开操作
			mCurrentElement.setExpanded(true);
			// Children go one level deeper; for example, a device at level 0 gets channels at
			// level 1, which getView indents by 35 px.
			int level = mCurrentElement.getLevel();
			int i = position + 1;
			level++;
			
			// Only top-level rows pull children from mAllList; for other rows only the expanded
			// flag changes.
			if (!mCurrentElement.isMhasParent()){
				// walking backwards and always inserting right below the device keeps the original order
				for (int j = mAllList.size() - 1; j > 0; j--){
					if (mCurrentElement.getId() == mAllList.get(j).getParent()){
						mAllList.get(j).setLevel(level);
						mAllList.get(j).setExpanded(false);
						mParentList.add(i, mAllList.get(j));
					}
				}
			} 
			
			mAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Hides the left title button, sets the title, and attaches the adapter, which reads
	 * mParentList live on every redraw.
	 */
	private void getViewElement(){
		Button left = (Button)findViewById(R.id.title_left);
		left.setVisibility(Button.INVISIBLE);
		TextView center_Title = (TextView)findViewById(R.id.title_center);
		center_Title.setText(R.string.channelList);
		mAdapter = new TreeViewAdapter(this);
		setListAdapter(mAdapter);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK)
		{
			data.putExtra("channelId", mCurrentElement.getId());
			data.putExtra("channelNum", mCurrentElement.getNum());
			data.putExtra("channelName", mCurrentElement.getName());
			data.putExtra("deviceName", mCurrentElement.getParentName());
			setResult(Activity.RESULT_OK, data);
			clear();
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		// The database is closed before clear() drops the lists.
		if (mDB != null && mDB.isOpen()){
			mDB.close();
			mDB = null;
		}
		
		dismissDialog();
		clear();
		super.onDestroy();
		System.gc();
	}
	
	//取消进度条对话框
	private void dismissDialog(){
		// Setting the field to null after dismissing makes repeated calls harmless.
		if (mProgressDialog != null && mProgressDialog.isShowing()){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	/**
	 * Caches a row's child views in the view tag, so recycled rows skip findViewById.
	 */
	class ViewHolder{
		ImageView Expandicon;
		ImageView deviceIcon;
		TextView deviceName;
		TextView channelName;
		ImageView channelIcon;
	}
	
	/**
	 * Count and rows come from mParentList; getItem and getItemId both return just the position.
	 */
	private class TreeViewAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		private int mIconCollapse = R.drawable.list_item_off;
		private int mIconExpand = R.drawable.list_item_on;
		
		public TreeViewAdapter(Context context){
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			return mParentList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * There are three row kinds: headers with no parent, rows that have children, and leaf
		 * channels. Each kind sets its own icons, visibility and background.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.changel_item, null);
				holder = new ViewHolder();
				holder.Expandicon = (ImageView)convertView.findViewById(R.id.changel_id);//图表位置
				holder.deviceIcon = (ImageView)convertView.findViewById(R.id.changel_icon);//图表类型
				holder.deviceName = (TextView)convertView.findViewById(R.id.changel_item_dname); //设备名称
				holder.channelName = (TextView)convertView.findViewById(R.id.changel_item_cname);//通道名称
				holder.channelIcon = (ImageView)convertView.findViewById(R.id.change_item_icon);
				convertView.setTag(holder);
			}
			
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Indents 35 px per level, so level 1 starts 35 px in.
			int level = mParentList.get(position).getLevel();
			holder.Expandicon.setPadding(35 * level, holder.Expandicon.getPaddingTop(), 0, holder.Expandicon.getPaddingBottom());
			
			final ListElement element = mParentList.get(position);  //当前元素
			
			// These resets matter because a recycled view may still carry settings from a row of
			// another kind.
			holder.channelIcon.setVisibility(View.GONE);
			holder.channelName.setTextSize(13);
			holder.channelName.setTypeface(null, Typeface.NORMAL);
			
			convertView.setBackgroundResource(0);
			holder.deviceName.setTextColor(Color.rgb(90, 90, 90));
			holder.channelName.setTextColor(Color.rgb(90, 90, 90));
			// Header row: bold 18-size name, expand or collapse arrow, and the parent background.
			if (!element.isMhasParent())
			{ 
				holder.deviceIcon.setVisibility(View.GONE);
				holder.deviceIcon.setImageResource(R.drawable.dh_device_channel);
				
				if (element.getId() == FAVID){
					holder.deviceIcon.setImageResource(R.drawable.favorite);
				}
				
				holder.channelName.setVisibility(View.VISIBLE);
				holder.channelName.setText(element.getName());
				holder.channelName.setTextSize(18);
				holder.channelName.setTypeface(null, Typeface.BOLD);
				holder.deviceName.setVisibility(View.GONE);
				holder.Expandicon.setVisibility(View.VISIBLE);
				convertView.setBackgroundResource(R.drawable.list_item_parent);
				if (element.isExpanded())
				{
					holder.Expandicon.setImageResource(mIconExpand);
				}else{
					holder.Expandicon.setImageResource(mIconCollapse);
				}
			}
			
			else if (element.isMhasChild())
			{ 
				// Group row: shows its name and, unless its id is SIMPLEID, a clickable icon that
				// returns the whole group.
				holder.deviceIcon.setVisibility(View.GONE);
				holder.deviceName.setVisibility(View.VISIBLE);
				holder.deviceName.setText(element.getName());
				holder.channelName.setVisibility(View.GONE);
				if (element.getId() != SIMPLEID ){
					holder.channelIcon.setVisibility(View.VISIBLE);
					holder.channelIcon.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							// The progress dialog stays up while the thread gathers the group's
							// members.
							mProgressDialog = ProgressDialog.show(PlayBackDeviceListActivity.this,
									getString(R.string.wait), getString(R.string.connect));
							mProgressDialog.setCancelable(false);
							
							new Thread(){ 
								@Override
								public void run() {
									// Four preview slots, with -1 marking a slot that no member
									// fills.
									int gIds[] = new int[4];
									String gNames[] = new String[4];
									Arrays.fill(gIds, -1);
									int size = mAllList.size();
									
									for (int i = 0; i < size; i++){ //设备选择操作
										if (element.getId() == mAllList.get(i).getGroupId()){
											int num = mAllList.get(i).previewNum;
											// The slot is previewNum minus one, so previewNum 3
											// fills gIds[2] and gNames[2].
											gIds[num - 1] = mAllList.get(i).getId();
											gNames[num - 1] = mAllList.get(i).getParentName() + " - " + mAllList.get(i).getName();
										}	
									}
									
									Intent data = new Intent();
									data.putExtra("gIds", gIds);
									data.putExtra("gNames", gNames);
									// Result code 1 (RESULT_FIRST_USER) tells the caller this is a
									// group result, distinct from the RESULT_OK used for a single
									// channel.
									setResult(1, data);
									dismissDialog();
									// clear() nulls the lists the adapter reads, so it runs on the UI
									// thread right before finish(), as on the other paths.
									runOnUiThread(new Runnable() {
										public void run() {
											clear();
											finish();
										}
									});
								}
							}.start();
						}
					});
				}
				
				holder.Expandicon.setVisibility(View.VISIBLE);
				if (!element.isExpanded()){
					holder.Expandicon.setImageResource(mIconCollapse);
				}else{
					holder.Expandicon.setImageResource(mIconExpand);
				}
			}else{
				// Leaf rows are indented one step less than their level and hide the expand icon.
				convertView.setBackgroundResource(R.drawable.list_item_child);
				holder.Expandicon.setPadding(35 *(level-1), holder.Expandicon.getPaddingTop(), 0, holder.Expandicon.getPaddingBottom());
				holder.Expandicon.setVisibility(View.INVISIBLE);
				holder.deviceIcon.setVisibility(View.VISIBLE);
				holder.deviceIcon.setImageResource(R.drawable.dss_channel);
				holder.deviceName.setVisibility(View.VISIBLE);
				holder.deviceName.setText(element.getName());
				holder.channelName.setVisibility(View.VISIBLE);
				holder.channelName.setText(element.getParentName());
				// The parent name stays visible only under a SIMPLEID parent or when the element
				// has a group id other than -1.
				if (element.getParent() != SIMPLEID && element.getGroupId() == -1){
					holder.channelName.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
		
	}
	
	@SuppressWarnings("deprecation")
	public void showDateWindow(View parent, final TimeType timeType){
		
		// Popup and pickers are built once and kept; each show sets the pickers to the time being
		// edited, so a dismiss without a change keeps it.
		if (popupWindow == null){
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			timeDateView = inflater.inflate(R.layout.date_widgets, null);
			popupWindow = new PopupWindow(timeDateView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
			mDatePick = (DatePicker)timeDateView.findViewById(R.id.datePicker);
			mTime = (TimePicker)timeDateView.findViewById(R.id.timePicker);
		}
		// The pickers are loaded with the time being edited; DatePicker months are zero-based,
		// hence the minus one.
		DateTime shown = timeType == TimeType.TIMETYPE_START ? startTime : endTime;
		mDatePick.updateDate(shown.year, shown.month - 1, shown.day);
		mTime.setCurrentHour(shown.hour);
		mTime.setCurrentMinute(shown.minute);
		
		
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new PaintDrawable());
		// Centred on screen, shifted down by the top of the end-time row.
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, endTimeView.getTop());
		
		// The listener is replaced on every show, so it always captures the timeType of the latest
		// open.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			public void onDismiss() {
				if (timeType == TimeType.TIMETYPE_START)
				{
					updateTime(startTime, mDatePick, mTime);
					// The edited value is clamped to now before the two ends are ordered.
					adjustMaxTime(startTime);
				}
				else
				{
					updateTime(endTime, mDatePick, mTime);
					adjustMaxTime(endTime);
				}
				
				// adjustTime then restores start-before-end, favouring the side just edited, and
				// both labels are redrawn from the final values.
				adjustTime(startTime, endTime, timeType);
				textStartTime.setText(String.format("%1$d-%2$02d-%3$02d  %4$02d:%5$02d", startTime.year, startTime.month, startTime.day, startTime.hour, startTime.minute));
				textEndTime.setText(String.format("%1$d-%2$02d-%3$02d  %4$02d:%5$02d", endTime.year, endTime.month, endTime.day, endTime.hour, endTime.minute));
				startTimeView.setSelected(false);
				endTimeView.setSelected(false);
			}
		});
	}
	@SuppressWarnings("deprecation")
	private void updateTime(DateTime dateTime, DatePicker dP, TimePicker tP){
		dateTime.year = dP.getYear();
		dateTime.month = dP.getMonth() + 1;
		dateTime.day = dP.getDayOfMonth();
		dateTime.hour = tP.getCurrentHour();
		dateTime.minute = tP.getCurrentMinute();
	}
	@SuppressWarnings("deprecation")
	private void adjustTime(DateTime dt1, DateTime dt2, TimeType timeType){
		Calendar c1 = Calendar.getInstance();
		c1.set(dt1.year, dt1.month - 1, dt1.day, dt1.hour, dt1.minute, 0);
		Calendar c2 = Calendar.getInstance();
		c2.set(dt2.year, dt2.month - 1, dt2.day, dt2.hour, dt2.minute, 0);
		long t1 = c1.getTimeInMillis();
		long t2 = c2.getTimeInMillis();
		long current = System.currentTimeMillis();
		// Leaves both values unchanged when start is already earlier than end, apart from dropping
		// seconds.
		if (t1 >= t2){
			if (timeType == TimeType.TIMETYPE_START){
				t2 = t1 + 10 * 60 * 1000;
				if (t2 > current){
					t2 = current;
					t1 = t2 - 10 * 60 * 1000;
				}
			}else{
				t1 = t2 - 10 * 60 * 1000;
			}
		}
		c1.setTimeInMillis(t1);
		c2.setTimeInMillis(t2);
		
		dt1.year = c1.get(Calendar.YEAR);
		dt1.month = c1.get(Calendar.MONTH) + 1;
		dt1.day = c1.get(Calendar.DAY_OF_MONTH);
		dt1.hour = c1.get(Calendar.HOUR_OF_DAY);
		dt1.minute = c1.get(Calendar.MINUTE);
		
		dt2.year = c2.get(Calendar.YEAR);
		dt2.month = c2.get(Calendar.MONTH) + 1;
		dt2.day = c2.get(Calendar.DAY_OF_MONTH);
		dt2.hour = c2.get(Calendar.HOUR_OF_DAY);
		dt2.minute = c2.get(Calendar.MINUTE);
	}
	/**
	 * Start is one hour before end within the same day. For example, 14:30 gives 13:30. In hour 0
	 * the minute moves back instead, so 00:30 gives 00:29, and 00:00 stays 00:00.
	 */
	private void adjustInitTime(DateTime dateTime1, DateTime dateTime2){
		dateTime1.year = dateTime2.year;
		dateTime1.month = dateTime2.month;
		dateTime1.day = dateTime2.day;
		dateTime1.minute = dateTime2.minute;
		if (dateTime2.hour - 1 < 0){
			if (dateTime2.minute - 1 < 0){
				dateTime1.hour = dateTime2.hour;
			}else{
				dateTime1.hour = dateTime2.hour;
				dateTime1.minute = dateTime2.minute - 1;
			}
		}else{
			dateTime1.hour = dateTime2.hour - 1;
		}
	}
	/**
	 * Seconds are set to zero for the comparison; a time after now is replaced with the current
	 * minute.
	 */
	private void adjustMaxTime(DateTime dateTime){
		long currentTime = System.currentTimeMillis();
		Calendar current = Calendar.getInstance();
		current.setTimeInMillis(currentTime);
		
		Calendar c = Calendar.getInstance();
		c.set(dateTime.year, dateTime.month - 1, dateTime.day, dateTime.hour, dateTime.minute, 0);
		if (c.after(current)){
			dateTime.year = current.get(Calendar.YEAR);
			dateTime.month = current.get(Calendar.MONTH) + 1;
			dateTime.day = current.get(Calendar.DAY_OF_MONTH);
			dateTime.hour = current.get(Calendar.HOUR_OF_DAY);
			dateTime.minute = current.get(Calendar.MINUTE);
		}
	}
}
