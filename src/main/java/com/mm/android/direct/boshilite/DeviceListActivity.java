/*
 * Shows the channels stored in the local SQLite database as a collapsible tree: a favourites root
 * with a single-channel folder and group folders, an optional E-Map section, and one node per
 * device with its channels. The user picks a channel or a whole group, and the choice goes back to
 * the caller through setResult before the activity finishes. initData builds mAllList, the flat
 * list of every node, and mParentList, which holds only the visible rows and starts with the
 * top-level nodes. onListItemClick expands or collapses a node by inserting rows into mParentList
 * or removing them, and TreeViewAdapter draws whatever mParentList holds. An E-Map entry opens
 * EMapShowActivity for a result, and onActivityResult maps the channel id it returns back to a
 * device channel.
 */
package com.mm.android.direct.boshilite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class DeviceListActivity extends ListActivity {

	/**
	 * Left padding in pixels added per tree level to the expand icon, so a level 2 row gets 2 * 35
	 * = 70.
	 */
	private static final int EXPANDWIDTH = 35;
	/**
	 * Negative sentinel ids for the synthetic favourites root and its single-channel folder; child
	 * nodes point at them through their parent value.
	 */
	private static final int FAVID = -3;
	private static final int SIMPLEID = -4;
	private TreeViewAdapter mAdapter = null;
	/**
	 * Visible rows in display order; adapter positions and click positions index this list.
	 */
	private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();
	/**
	 * Every node built by initData, in build order; expanding a node scans this list for its
	 * children.
	 */
	private ArrayList<ListElement> mAllList = new ArrayList<ListElement>();
	private SQLiteDatabase mDB = null ;
	/**
	 * Last clicked row, or the channel matched after the map screen returns; the result extras are
	 * read from it.
	 */
	private ListElement mCurrentElement ;
	


	/**
	 * Channel ids passed in the "openChannels" extra; clicking one of them shows a dialog instead
	 * of returning it.
	 */
	private ArrayList<Integer> mOpendList;
	/**
	 * The value "emap" finishes the activity on configuration change, hides the E-Map section and
	 * the group quick-open icon, and changes the dialog text.
	 */
	private String mType;
	
	
	/**
	 * Request code for EMapShowActivity, checked in onActivityResult.
	 */
	private final static int OPENEMAP = 0x65;
	private final static int EMAPID=-5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listtree);
		// Opened once here and closed in onDestroy; initData runs all its queries on this handle.
		mDB = openOrCreateDatabase("devicechannel.db", SQLiteDatabase.OPEN_READWRITE, null);
		
		mOpendList = this.getIntent().getIntegerArrayListExtra("openChannels");
		
		mType = this.getIntent().getStringExtra("type");
		// The lists must be filled before getViewElement attaches the adapter that reads
		// mParentList.
		initData();
		getViewElement();
		getListView().setCacheColorHint(0);
		
		// Stores the current process id under "pid" in the "dss_password" preferences.
		final SharedPreferences settings = getSharedPreferences("dss_password", 0);  
		SharedPreferences.Editor editor = settings.edit();  
		editor.putInt("pid", android.os.Process.myPid());
		editor.commit();
	}
	
	/**
	 * Both lists are set to null, so this is only called just before finish() or from onDestroy; a
	 * second call does nothing because of the null checks.
	 */
	private void clear(){
		if(this.mParentList != null){
			this.mParentList.clear();
			this.mParentList = null;
		}

		if(this.mAllList != null){
			this.mAllList.clear();
			this.mAllList = null;
		}

		this.mCurrentElement = null;
		System.gc();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// In emap mode a rotation ends the screen with result code 1 and no data, instead of
		// rebuilding the tree.
		if(mType != null && mType.equals("emap")){
			this.setResult(1);
			this.clear();
			finish();
		}
		super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The map screen returns a channel id under "id". The loop takes the first node with that
		// id whose parent is not negative, which is a channel under a device, since group,
		// favourite and map rows have negative parents. If nothing matches, mCurrentElement still
		// holds the E-Map row that was clicked.
		if(requestCode == OPENEMAP && resultCode == RESULT_OK){
			int channelId = data.getIntExtra("id", 0);
			int len = this.mAllList.size();
			ListElement l = null;
			
			for(int i=0;i<len;i++){
				l = this.mAllList.get(i);
				if(l.getId() == channelId && l.getParent() >= 0){
					this.mCurrentElement = l;
					break;
				}
			}

			// Uses the same extra keys as a direct channel pick in onListItemClick.
			Intent i = new Intent();
			i.putExtra("channelId", this.mCurrentElement.getId());
			i.putExtra("channelNum", this.mCurrentElement.getNum());
			i.putExtra("channelName", this.mCurrentElement.getName());
			i.putExtra("deviceName", this.mCurrentElement.getParentName());
			this.setResult(RESULT_OK, i);
			this.clear();
			finish();
		}
	}

	/**
	 * Build order matters: expansion walks mAllList and inserts children in this order. The
	 * favourites root and each device are level 0, the favourite folders and map entries level 1,
	 * and group channels level 2.
	 */
	private void initData() {
		mParentList.clear();
		mAllList.clear();

		// Only top-level nodes go into mParentList; the folders below the favourites root go only
		// into mAllList and appear when it is expanded.
		ListElement favParent = new ListElement(FAVID, -1,getString(R.string.favorite), false, true, -2,null, 0, false,1,0,-1,0);
		mParentList.add(favParent);
        mAllList.add(favParent);
        
        Cursor cursor = null;
        //查询单路收藏列表
        String simpleFavSQL = "select c.id,c.num,c.name,c.isPTZ,d.devicename from channels c,devices d where c.isfavorite = 1  and d.id = c.did";
        cursor = mDB.rawQuery(simpleFavSQL, null);
        ListElement simpleParent = new ListElement(SIMPLEID, -1,getString(R.string.favorite_simple), true, true, FAVID,null, 1, false,1,0,-1,0);
        mAllList.add(simpleParent);
        
        while(cursor.moveToNext()){
        	// Each favourite channel hangs under SIMPLEID and carries its device name for the
        	// second text line.
        	ListElement simpleChild = new ListElement(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), true, false, SIMPLEID, cursor.getString(4), 1, false,1,1,-1,cursor.getInt(3));
        	mAllList.add(simpleChild);
        }
        cursor.close();
        
        //查询分组
        String groupSQL = "select id,name,channelMap from groups";
        cursor = mDB.rawQuery(groupSQL, null);
        
        
        while(cursor.moveToNext()){
        	int id = cursor.getInt(0);
        	String groupName = cursor.getString(1);
        	// Groups hang under FAVID like the single folder; their id becomes the groupId of
        	// their channel rows.
        	ListElement groupParent = new ListElement(id, -1, groupName, true, true, FAVID, null, 1, false,1,0,-1,0);
        	mAllList.add(groupParent);
        	// channelMap is a comma list of "channelId&previewNum" pairs. For example, "12&1,15&2"
        	// puts channel 12 in preview slot 1 and channel 15 in slot 2, and an empty entry such
        	// as a trailing comma is skipped.
        	String[] channels = cursor.getString(2).split(",");
			for (int i = 0; i < channels.length; i++) {
				String[] maps = channels[i].split("&");
				String channelId = maps[0];
				if (channelId == null || channelId.equals("")) {
					continue;
				}
				Cursor cursor2 = null;
				try {
					// One query per channel id; the id text is joined straight into the SQL.
					String groupChannelSQL = "select c.id,c.name,d.devicename,c.num,c.isPTZ from channels c,devices d where d.id = c.did and c.id = "
							+ channelId;

					cursor2 = mDB.rawQuery(groupChannelSQL, null);
					while (cursor2.moveToNext()) {
						// Group channel rows have parent -2, so top-level expansion ignores them;
						// a group finds them by groupId instead.
						ListElement groupChild = new ListElement(cursor2
								.getInt(0),cursor2.getInt(3), cursor2.getString(1),
								true, false, -2, cursor2.getString(2), 2,
								false,1,0,id,cursor2.getInt(4));
						// A pair without "&" or with a non-numeric slot throws here. The row is
						// not added, the error is printed, and the rest of the group still loads.
						groupChild.previewNum = Integer.valueOf(maps[1]);
						mAllList.add(groupChild);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor2 != null && !cursor2.isClosed()) {
						cursor2.close();
					}
				}
			}
        }
        cursor.close();
        
        String vserionName = UIUtility.getVersion(getApplicationContext());
        // The map section exists only outside emap mode and when the version name is "plus".
        if((mType == null || !mType.equals("emap"))  && vserionName.equals("plus")) {
	        //查询emap列表
	        String emapSql = "select id,name,path,desc from emap";
	        Cursor c = mDB.rawQuery(emapSql, null);
	        ListElement EmapEle=new ListElement(EMAPID,-1,"E-Map",false,true,-2,null,0,false,1,0,-1,0);
	        mAllList.add(EmapEle);
	        mParentList.add(EmapEle);
	        while(c.moveToNext()){
	        	// The map description is stored as the parent name and sent back out as the "desc"
	        	// extra when the entry is clicked.
	        	ListElement channelEle = new ListElement(c.getInt(0),-1,c.getString(1),true,false,EMAPID,c.getString(3),1,false,1,0,-1,0);
	        	channelEle.setFilePath(c.getString(2));
	        	mAllList.add(channelEle);
	        }
	        c.close();
        }
        
        //查询设备及设备下的通道
		String deviceSQL = "select id,devicename from devices";

		cursor = mDB.rawQuery(deviceSQL, null);

		while (cursor.moveToNext()) {
			int deviceId = cursor.getInt(0);
			String deviceName = cursor.getString(1);
			// Each device is a top-level row, and its channels name it as their parent.
			ListElement deviceEle = new ListElement(deviceId, -1,
					deviceName, false, true, -2, null, 0, false,1,0,-1,0);
			
			mParentList.add(deviceEle);
			mAllList.add(deviceEle);
			String channelSQL = "select id,num,name,isfavorite,isPTZ from channels where did = "
					+ deviceId;
			Cursor cursor2 = mDB.rawQuery(channelSQL, null);

			while (cursor2.moveToNext()) {

				ListElement channelEle = new ListElement(cursor2.getInt(0),
						cursor2.getInt(1), cursor2.getString(2), true, false,
						deviceId, deviceName, 1, false,1,cursor2.getInt(3),-1,cursor2.getInt(4));
				mAllList.add(channelEle);
			}

			cursor2.close();
		}

		cursor.close();
	}

	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		mCurrentElement = mParentList.get(position);
		// Leaf rows either open the map screen (map entries) or return the channel to the caller.
		if (!mCurrentElement.isMhasChild()) {
			if(this.mCurrentElement.getParent() == EMAPID){
				Intent i = new Intent();
				i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		        i.setClass(this.getApplicationContext(),EMapShowActivity.class);
				i.putExtra("path",this.mCurrentElement.getFilePath());
				i.putExtra("desc", this.mCurrentElement.getParentName());

				//把已打开的预览集合传给emap界面
				i.putIntegerArrayListExtra("openlist", this.mOpendList);
		        startActivityForResult(i,OPENEMAP);
			}
			else{
				// The Integer is unboxed for the comparison, so ids are compared by value.
				for(Integer i:this.mOpendList){
					if(i == this.mCurrentElement.getId()){
						
						int resId = R.string.channel_is_open;
						if(mType != null && mType.equals("emap")){
							resId = R.string.channel_is_bind;
						}
						new AlertDialog.Builder(this).setTitle(R.string.dahua)
						.setMessage(resId)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, null).show();
						return;
					}	
				}
				Intent data = new Intent();
				data.putExtra("channelId", this.mCurrentElement.getId());
				data.putExtra("channelNum", this.mCurrentElement.getNum());
				data.putExtra("channelName", this.mCurrentElement.getName());
				data.putExtra("deviceName", this.mCurrentElement.getParentName());
				this.setResult(RESULT_OK, data);
				this.clear();
				finish();
			}
		} else {
			// Removes the following rows that are deeper than the clicked row and stops at the
			// first row at the same or a shallower level. For example, a level 0 device at
			// position 3 with level 1 rows at 4–6 and a level 0 row at 7 loses rows 4–6.
			if (mCurrentElement.isExpanded()) {
				mCurrentElement.setExpanded(false);
				ArrayList<ListElement> temp = new ArrayList<ListElement>();
				for (int i = position + 1; i < mParentList.size(); i++) {
					if (mCurrentElement.getLevel() < mParentList.get(i).getLevel()) {
						temp.add(mParentList.get(i));
					} else {
						break;
					}
				}
				mParentList.removeAll(temp);
				mAdapter.notifyDataSetChanged();
			} else {
				mCurrentElement.setExpanded(true);
				int level = mCurrentElement.getLevel();
				int nextLevel = level + 1;
				// Children are walked from the end and each inserted directly below the parent, which keeps their original order
				if(!mCurrentElement.isMhasParent()){
					for(int i=mAllList.size()-1;i>0;i--){
						if(mCurrentElement.getId() == mAllList.get(i).getParent()){
							mAllList.get(i).setLevel(nextLevel);
							mAllList.get(i).setExpanded(false);
							mParentList.add(position + 1, mAllList.get(i));
						}
					}
				}
				else{
					for (int i = mAllList.size() - 1; i > 0; i--) {
						// Group folders match rows by groupId, and the single folder matches rows
						// whose parent is SIMPLEID.
						if (mCurrentElement.getId() == mAllList.get(i).getGroupId() || (mCurrentElement.getId() == SIMPLEID && mAllList.get(i).getParent() == SIMPLEID)) {
							mAllList.get(i).setLevel(nextLevel);
							mAllList.get(i).setExpanded(false);
							mParentList.add(position + 1,mAllList.get(i));
						}
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hides the left title button, sets the title and attaches the adapter, which then renders
	 * mParentList.
	 */
	private void getViewElement() {
		Button btnLoft = (Button) findViewById(R.id.title_left);
		btnLoft.setVisibility(View.INVISIBLE);
		((TextView) findViewById(R.id.title_center)).setText(R.string.channelList);
		mAdapter = new TreeViewAdapter(this);
		this.setListAdapter(mAdapter);
	}

	@Override
	protected void onDestroy() {
		// The database is closed before clear() drops the lists.
		if(mDB != null && mDB.isOpen()){
			mDB.close();
			mDB = null;
		}
		
		this.clear();
		super.onDestroy();
		System.gc();
	}

	/**
	 * getItem returns the position, not the element; rows are read from mParentList directly.
	 */
	private class TreeViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private int mIconCollapse = R.drawable.list_item_off;
		private int mIconExpand = R.drawable.list_item_on;
		
		public TreeViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mParentList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches a row's child views in the row's tag so a recycled row skips findViewById.
		 */
		class ViewHolder {
			ImageView Expandicon;
			TextView deviceName;
			TextView channelName;
			ImageView deviceIcon;
			ImageView channelIcon;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.changel_item, null);
				holder = new ViewHolder();
				holder.Expandicon = (ImageView) convertView.findViewById(R.id.changel_id);
				holder.deviceIcon = (ImageView) convertView.findViewById(R.id.changel_icon);
				holder.deviceName = (TextView) convertView.findViewById(R.id.changel_item_dname);
				holder.channelName = (TextView) convertView.findViewById(R.id.changel_item_cname);
				holder.channelIcon = (ImageView) convertView.findViewById(R.id.change_item_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 0 is View.VISIBLE.
			convertView.setVisibility(0);

			int level = mParentList.get(position).getLevel();
			holder.Expandicon.setPadding(level * EXPANDWIDTH,holder.Expandicon.getPaddingTop(), 0,holder.Expandicon.getPaddingBottom());
			final ListElement l = mParentList.get(position);
			// Resets everything the branches below change, because a recycled view may still hold
			// another row's settings.
			holder.channelIcon.setVisibility(View.GONE);
			holder.channelName.setTextSize(13);
			holder.channelName.setTypeface(null, Typeface.NORMAL);
			holder.deviceIcon.setVisibility(View.GONE);
			convertView.setBackgroundResource(0);
			if (!l.isMhasParent()) {// 一级节点
				convertView.setBackgroundResource(R.drawable.list_item_parent);
				holder.channelName.setVisibility(View.VISIBLE);
				holder.channelName.setText(l.getName());
				holder.channelName.setTextSize(18);
				holder.channelName.setTypeface(null, Typeface.BOLD);
				holder.deviceName.setVisibility(View.GONE);
				holder.Expandicon.setVisibility(View.VISIBLE);
				if (l.isExpanded()) {
					holder.Expandicon.setImageResource(mIconExpand);
				} else {
					holder.Expandicon.setImageResource(mIconCollapse);
				}
			} else if (l.isMhasChild()) {// 二级节点
				convertView.setBackgroundResource(R.drawable.list_item_parent);
				holder.deviceName.setVisibility(View.VISIBLE);
				holder.deviceName.setText(l.getName());
				holder.channelName.setVisibility(View.GONE);
				// The quick-open icon is shown on group folders only, not the single folder, and
				// never in emap mode.
				if(l.getId() != SIMPLEID && (mType == null || !mType.equals("emap"))){
					holder.channelIcon.setVisibility(View.VISIBLE);
					holder.channelIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							// Four preview slots. A group channel with previewNum m goes to index
							// m-1, so previewNum 3 fills index 2; previewNum must be 1–4 or the
							// index is out of range. Empty slots keep id -1 and a null name.
							int[] channelIds = new int[4];
							String[] names = new String[4];
							Arrays.fill(channelIds, -1);
							int len = mAllList.size();
							for(int i=0;i<len;i++){
								if(l.getId() == mAllList.get(i).getGroupId()){
									int m = mAllList.get(i).previewNum;
									channelIds[m-1] = mAllList.get(i).getId();
									names[m-1] = mAllList.get(i).getParentName()+" - "+mAllList.get(i).getName();
								}
							}
							Intent data = new Intent();
							data.putExtra("gIds", channelIds);
							data.putExtra("gNames", names);
							// Result code 1 with gIds and gNames marks a whole-group pick, as
							// opposed to RESULT_OK for a single channel.
							DeviceListActivity.this.setResult(1, data);
							DeviceListActivity.this.clear();
							finish();
						}
					});
				}
				holder.Expandicon.setVisibility(View.VISIBLE);
				if (!l.isExpanded()) {
					holder.Expandicon.setImageResource(mIconCollapse);
				} else {
					holder.Expandicon.setImageResource(mIconExpand);
				}
			} else {
				convertView.setBackgroundResource(R.drawable.list_item_child);
				// Leaf rows are indented one level less, so a level 2 group channel gets 35
				// pixels.
				holder.Expandicon.setPadding((level - 1) * EXPANDWIDTH,holder.Expandicon.getPaddingTop(), 0,holder.Expandicon.getPaddingBottom());
				holder.Expandicon.setVisibility(View.INVISIBLE);
				holder.deviceIcon.setVisibility(View.VISIBLE);
				if(l.isPTZ() == 1){
					holder.deviceIcon.setImageResource(R.drawable.ptz_channel);
				}
				else{
					holder.deviceIcon.setImageResource(R.drawable.dss_channel);
				}
				
				// The map icon replaces the PTZ/plain icon chosen above.
				if(l.getParent() == EMAPID){
					holder.deviceIcon.setImageResource(R.drawable.emap_item);
				}
				holder.deviceName.setVisibility(View.VISIBLE);
				holder.deviceName.setText(l.getName());
				holder.channelName.setVisibility(View.VISIBLE);
				holder.channelName.setText(l.getParentName());
				// The device-name line stays visible only for single favourites and group
				// channels; device channels and map entries hide it.
				if(l.getParent() != SIMPLEID && l.getGroupId() == -1){
					holder.channelName.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
	}

}
