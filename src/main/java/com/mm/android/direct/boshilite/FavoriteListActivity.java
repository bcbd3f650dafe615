/*
 * Shows favourite channels and channel groups from the local SQLite database as a two-level list
 * that can be expanded. initData fills mAllList with every header and its channels, while
 * mParentList holds only the rows on screen, starting with the headers. A tap on a header inserts
 * its children from mAllList or removes them, and a tap on a channel opens LivePreviewActivity. A
 * long press marks a row so a delete icon appears. getView wires that icon to dialogs that update
 * the database and both lists. Returning from FavoriteTreeActivity reloads everything from the
 * database.
 */
package com.mm.android.direct.boshilite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FavoriteListActivity extends ListActivity
{
	/**
	 * Rows currently displayed, in screen order; adapter positions index straight into it. Headers
	 * stay in it, and children are inserted only while their header is expanded.
	 */
	private ArrayList<ListElement> mParentList = new ArrayList<ListElement>();
	/**
	 * Every header and child loaded by initData, each header followed by its children; expansion
	 * copies from here, so every delete must remove the element from both lists.
	 */
	private ArrayList<ListElement> mAllList = new ArrayList<ListElement>();
	/**
	 * Id given to the favourites header; getView tests for it to pick the delete-all dialog, and
	 * expansion matches it against children whose getParent() is -2.
	 */
	private static final int SIMPLEID = -2;
    /**
     * Pixels of left padding per nesting level; getView pads the expand icon by level * 35, so a
     * level 2 row gets 70.
     */
    private static final int EXPANDWIDTH = 35;
    private TreeViewAdapter mAdapter = null;
    private SQLiteDatabase mDB;
    /**
     * Delete icon currently revealed; it is hidden again on the next long press, and it is set
     * either by a long press on a favourite or by getView for a marked header.
     */
    private View preView;
    /**
     * preEle is the element whose show flag is on; tempEle is the header getView last found marked
     * with isOnline 1, reset to 0 on the next header long press so only one header carries the
     * delete action.
     */
    private ListElement preEle,tempEle;
    private ListView lv;
    @Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listtree);
		// Mode 0 is MODE_PRIVATE; the database must be open before initData queries it, and
		// onDestroy closes it.
		mDB = this.openOrCreateDatabase("devicechannel.db", 0, null);
		initData();
		getViewElement();
	}

	private void initData()
	{
		// Clearing first lets onActivityResult call this again; the rebuilt elements start
		// collapsed with no delete icon shown.
		mParentList.clear();
        mAllList.clear();
		String simpleFavSQL = "SELECT c.id,c.num,c.name,d.devicename,c.isPTZ FROM channels c,devices d WHERE c.isfavorite = 1  and d.id = c.did";
		Cursor cursor = mDB.rawQuery(simpleFavSQL,null);
		// The favourites header is added only when at least one favourite exists, so with none the
		// list starts at the first group.
		if(cursor.getCount() > 0)
		{
			ListElement simpleParent = new ListElement(SIMPLEID, -1, getString(R.string.favorite_simple), false, true, -3, null, 0,false,0,0,-1,0);
            mParentList.add(simpleParent);
            mAllList.add(simpleParent);
		}
        // Favourite channels go into mAllList only and reach the screen when their header is
        // expanded.
        while (cursor.moveToNext())
        {
        	ListElement simpleChild = new ListElement(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), true, false, -2, cursor.getString(3), 1,false,0,1,-1,cursor.getInt(4));
            mAllList.add(simpleChild);
        }
		cursor.close();
        String groupSQL = "SELECT id,name,channelMap FROM groups";
        cursor = mDB.rawQuery(groupSQL, null);
        while (cursor.moveToNext())
        {        	
            int id = cursor.getInt(0);
			String groupName = cursor.getString(1);
			// Each group header is added before its channels, keeping the header-then-children
			// order that expansion relies on.
			ListElement groupParent = new ListElement(id, -1, groupName, false, true, -3, null, 0,false,0,0,-1,0);
            mParentList.add(groupParent);
            mAllList.add(groupParent);
            
            
            // Each comma-separated entry of channelMap is read up to its first "&" as a channel
            // id; "12&0,15&1" gives ids 12 and 15, and empty entries are skipped below.
            String[] channels = cursor.getString(2).split(",");
            for(int i=0;i<channels.length;i++)
            {
            	String channelId = channels[i].split("&")[0];
            	if(channelId != null && !channelId.equals(""))
            	{
            		Cursor cursor2 = null;
            		// A failing lookup is printed and skipped so the remaining entries still load;
            		// finally closes each per-entry cursor.
            		try{
            		String groupChannelSQL = "SELECT c.id,c.num,c.name,d.devicename,c.num,c.isPTZ FROM channels c,devices d WHERE d.id = c.did and c.id = "+channelId;
            		cursor2 = mDB.rawQuery(groupChannelSQL, null);
            		while(cursor2.moveToNext())
            		{
            			// Built with the group's id; expansion and group deletion find group
            			// children by comparing getGroupId() with the header id.
            			ListElement groupChild = new ListElement(cursor2.getInt(0), cursor2.getInt(1), cursor2.getString(2), true, false, -3, cursor2.getString(3), 1,false,0,0,id,cursor2.getInt(5));
            			mAllList.add(groupChild);
            		}
            		}catch(Exception e)
            		{
            			e.printStackTrace();
            		}finally
            		{
            			if(cursor2 != null && !cursor2.isClosed())
            				cursor2.close();
            		}
            	}
            }
        }
        cursor.close();
	}
    
    private void getViewElement()
    {
    	lv = getListView();
    	((Button) findViewById(R.id.title_left)).setVisibility(View.INVISIBLE);
    	ImageView left = (ImageView)findViewById(R.id.title_left_image);
    	left.setVisibility(View.VISIBLE);
    	left.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// -1 is Activity.RESULT_OK, the same result the back key sets in onKeyDown.
				setResult(-1);
				FavoriteListActivity.this.finish();
			}
		});
		((TextView)findViewById(R.id.title_center)).setText(R.string.favorite);	
		Button title_right = (Button)findViewById(R.id.title_right);
		title_right.setText(R.string.edit);
		title_right.setVisibility(View.VISIBLE);
		title_right.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(FavoriteListActivity.this, FavoriteTreeActivity.class);
				// The request code is not checked; onActivityResult reloads on any return.
				startActivityForResult(i, 0);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
        });
		// The adapter reads mParentList live, so every change to it must be followed by
		// notifyDataSetChanged.
		mAdapter = new TreeViewAdapter(this);
		setListAdapter(mAdapter);
		lv.setOnItemLongClickListener(new OnItemLongClickListener()
		{

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				 // Positions line up with mParentList because getCount returns its size.
				 final ListElement current = mParentList.get(position);
				 RelativeLayout r = (RelativeLayout) view;
                 // For a header this only marks it; getView sees isOnline 1 during the refresh and
                 // sets up the icon and its delete dialog.
                 if(current.isMhasChild())
                 {
                 	 // Hides the icon from the previous long press so at most one is visible.
                 	 if(preView != null)
                 	 {
                 		 preEle.setShow(false);
                 		 preView.setVisibility(View.GONE);
                 	 }
                 	 if(tempEle!=null)
                 	 {
                 		tempEle.setIsOnline(0);
                 	 }
                 	 current.setIsOnline(1);
                 	 preEle = current;
                 	 preEle.setShow(true);
                 	 mAdapter.notifyDataSetChanged();
                 }
                 else if(current.getParent()==-2)
                 {
                	 // Only plain favourites get an icon here; a long press on a group child
                	 // changes nothing but still consumes the press.
                	 if(preView != null)
                 	 {
                 		 preEle.setShow(false);
                 		 preView.setVisibility(View.GONE);
                 	 }
                	 preView = r.findViewById(R.id.change_item_icon);
                	 preView.setVisibility(View.VISIBLE);
                	 preEle = current;
                	 preEle.setShow(true);
                	 // Dialog type 0 clears the favourite flag for this channel.
                	 preView.setOnClickListener(new OnClickListener()
                	 {

						@Override
						public void onClick(View v) {
							if(current.getParent()==-2)
	                        {
	                         	CreateDialog(0,R.string.cancel_channel_favorite,current);
	                        }
	                        else
	                        {
	                        	CreateDialog(1,R.string.group_child_nodelete,current);
	                        }							
						}
                		 
                	 });
                	 mAdapter.notifyDataSetChanged();
                 }
				// Returning true consumes the long press, so onListItemClick does not also fire.
				return true;
			}
			
		});
    }
    
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
        super.onListItemClick(l, v, position, id);
        ListElement current = mParentList.get(position);
        if(current.isMhasChild())
        {
        	if(current.isExpanded())
        	{
				current.setExpanded(false);
				ArrayList<ListElement> temp = new ArrayList<ListElement>();
				// Collapsing removes the following rows that are deeper than the header, up to the
				// next row at its level; a level 0 header at position 2 with three level 1
				// children drops positions 3 to 5 and stops at the next header.
				for(int i=position+1; i<mParentList.size()&&current.getLevel()<mParentList.get(i).getLevel();i++)
				{
					temp.add(mParentList.get(i));
				}
				mParentList.removeAll(temp);
				mAdapter.notifyDataSetChanged();
        	}
        	else
        	{
        		current.setExpanded(true);
        		int level = current.getLevel();
                int nextLevel = level + 1;
                // Walk backwards so children end up in their original order below the parent
                for(int i=mAllList.size()-1;i>0;i--)
                {
                	// A row belongs to the header when its parent or group id equals the header
                	// id. Index 0 is always a header because headers precede their children in
                	// mAllList, so the bound i > 0 misses no child.
                	if(current.getId()==mAllList.get(i).getParent()||current.getId() == mAllList.get(i).getGroupId())
                	{
                		// Children sit one level below the header and start collapsed.
                		mAllList.get(i).setLevel(nextLevel);
                		mAllList.get(i).setExpanded(false);
                		mParentList.add(position+1, mAllList.get(i));
                	}
                }
                mAdapter.notifyDataSetChanged();
        	}
        }
        else
        {
        	// Leaf row: open live preview with this channel's details, and finish so going back
        	// does not return here.
        	Intent data = new Intent();
     		data.putExtra("favorite", true);
     		data.putExtra("channelId", current.getId());
 			data.putExtra("channelNum", current.getNum());
 			data.putExtra("channelName", current.getName());
 			data.putExtra("deviceName", current.getParentName());
 			data.setClass(this, LivePreviewActivity.class);
 			startActivity(data);
 			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
 			finish();
        }
	}
	
	/**
	 * Type 0 shows confirm and cancel, and confirm clears the favourite in the database and
	 * removes the element from both lists; any other type shows the message with a single dismiss
	 * button. message is a string resource id.
	 */
	private void CreateDialog(int type,int message,final ListElement current)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dahua).setMessage(message);
        if(type == 0)
        {
        	builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which)
                {
                	// Only this channel's row changes; removing it from mAllList too stops later
                	// expansions from bringing it back.
                	String sql = "UPDATE channels SET isfavorite = 0 WHERE id = "+current.getId();
                	mDB.execSQL(sql);
                	mParentList.remove(current);
                	mAllList.remove(current);
                	mAdapter.notifyDataSetChanged();
                }
            }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        else
        {
        	builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which)
                {
                	dialog.cancel();
                }
            });
        }
        builder.show();
	}
	
	private class TreeViewAdapter extends BaseAdapter
	{
        /**
         * Expand-state icons for header rows; getView picks one from isExpanded().
         */
        private int mIconCollapse = R.drawable.list_item_off;
        private int mIconExpand = R.drawable.list_item_on;
        private LayoutInflater mInflater;

        public TreeViewAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        class ViewHolder
        {        	
        	ImageView Expandicon;
        	ImageView deviceIcon;
        	ImageView channelIcon;
        	TextView deviceName;
        	TextView channelName;
        }

        @Override
        public int getCount() 
        {
            return mParentList.size();
        }

        @Override
        public Object getItem(int position)
        {
            // Returns the position, not the element; callers read elements from mParentList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;
            // Recycled rows reuse the ViewHolder stored in the tag, so every property below is
            // reset on each call or a recycled row would keep the previous row's size, typeface,
            // background or icon.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.changel_item, null);
                holder = new ViewHolder();
                holder.Expandicon = (ImageView) convertView.findViewById(R.id.changel_id);
                holder.deviceIcon = (ImageView) convertView.findViewById(R.id.changel_icon);
                holder.deviceName = (TextView) convertView.findViewById(R.id.changel_item_dname);
                holder.channelName = (TextView) convertView.findViewById(R.id.changel_item_cname);
                holder.channelIcon = (ImageView)convertView.findViewById(R.id.change_item_icon);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

           int level = mParentList.get(position).getLevel();
           // Header indentation; the child branch overrides it.
           holder.Expandicon.setPadding(level * EXPANDWIDTH, holder.Expandicon.getPaddingTop(), 0, holder.Expandicon.getPaddingBottom());

           final ListElement l = mParentList.get(position);
           holder.channelIcon.setImageResource(R.drawable.presence_busy);
           holder.channelName.setTextSize(13);
           holder.channelName.setTypeface(null, Typeface.NORMAL);
           if(l.isShow())
           	holder.channelIcon.setVisibility(View.VISIBLE);
           else
           	holder.channelIcon.setVisibility(View.GONE);
           convertView.setBackgroundResource(0);
           // Rows without a parent are headers: bold 18sp name, expand icon shown, device icon
           // hidden.
           if (!l.isMhasParent())
           {
        	   holder.deviceIcon.setVisibility(View.GONE);
           	   holder.channelName.setVisibility(View.VISIBLE);
               holder.channelName.setText(l.getName());
               holder.channelName.setTextSize(18);
               holder.channelName.setTypeface(null, Typeface.BOLD);
               holder.deviceName.setVisibility(View.GONE);
               holder.Expandicon.setVisibility(View.VISIBLE);
               convertView.setBackgroundResource(R.drawable.list_item_parent);
               if (l.isExpanded())            	  
            	   holder.Expandicon.setImageResource(mIconExpand);
               else               	  
            	   holder.Expandicon.setImageResource(mIconCollapse);
               
               if(l.getId() == SIMPLEID)
               {
            	   // Side effect of drawing: a marked header is stored in tempEle and its icon in
            	   // preView so the next long press can hide them.
            	   if(l.getIsOnline() == 1)
            	   {
            		   tempEle = l;
            		   preView = holder.channelIcon;
            		   holder.channelIcon.setOnClickListener(new OnClickListener() {
            			
            			@Override
            			public void onClick(View v) {
            				 new AlertDialog.Builder(FavoriteListActivity.this).setTitle(R.string.dahua)
            					.setMessage(R.string.cancel_channel_favorite_all)
            					.setCancelable(false)
            					.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
            								@Override
            								public void onClick(DialogInterface dialog, int which)
            								{
            									// Clears every favourite in the table, then removes
            									// the header and every getParent() == -2 row from
            									// both lists.
            									String sql = "UPDATE channels set isfavorite = 0 WHERE isfavorite = 1";
            									mDB.execSQL(sql);
            									mParentList.remove(l);
            									mAllList.remove(l);
            									// Collecting into temp before removeAll avoids
            									// changing the list while for-each iterates it,
            									// which would throw ConcurrentModificationException.
            									ArrayList<ListElement> temp = new ArrayList<ListElement>();
            									for(ListElement le : mParentList)
            									{
            										if(le.getParent()==-2)
            											temp.add(le);
            									}
            									mParentList.removeAll(temp);
            									temp.clear();
            									for(ListElement le : mAllList)
            									{
            										if(le.getParent()==-2)
            											temp.add(le);	
            									}
            									mAllList.removeAll(temp);
            									mAdapter.notifyDataSetChanged();
                                            }
                                        }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog,int which)
                                                    {
                                                        dialog.cancel();
                                                    }
                                                }).show();
            			}
            		});
            	   }
               }
               else
               {
            	   if(l.getIsOnline() == 1)
            	   {
            		   tempEle = l;
            		   preView = holder.channelIcon;
            		   holder.channelIcon.setOnClickListener(new OnClickListener() {
                			
                			@Override
                			public void onClick(View v) {
                				 new AlertDialog.Builder(FavoriteListActivity.this).setTitle(R.string.dahua)
                					.setMessage(R.string.cancel_group_favorite)
                					.setCancelable(false)
                					.setPositiveButton(R.string.confirm,
                							new DialogInterface.OnClickListener() {
                								@Override
                								public void onClick(DialogInterface dialog,
                										int which)
                								{
                									int gId = l.getId();
                									// Deletes only the groups row, using a bound id; the
                									// channels table is left untouched, then the header
                									// and its getGroupId() matches leave both lists.
                									mDB.delete("groups", "id=?", new String[]{String.valueOf(gId)});
                									mParentList.remove(l);
                									mAllList.remove(l);
                									ArrayList<ListElement> temp = new ArrayList<ListElement>();
                									for(ListElement le:mParentList)
                									{
                										if(le.getGroupId() == gId)
                											temp.add(le);
                									}
                									mParentList.removeAll(temp);
                									temp.clear();
                									for(ListElement le:mAllList)
                									{
                										if(le.getGroupId() == gId)
                											temp.add(le);
                									}
                									mAllList.removeAll(temp);
                									mAdapter.notifyDataSetChanged();
                                                }
                                            }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog,int which)
                                                        {
                                                            dialog.cancel();
                                                        }
                                                    }).show();
                			}
                		});
            	   }
               }           	   
               
            } 
           else
           {
        	   convertView.setBackgroundResource(R.drawable.list_item_child);
        	   // Child rows indent one level less than their level, so a level 1 child gets no
        	   // padding.
        	   holder.Expandicon.setPadding((level-1)*EXPANDWIDTH, 
        	   holder.Expandicon.getPaddingTop(),0,holder.Expandicon.getPaddingBottom());
        	   holder.Expandicon.setVisibility(View.INVISIBLE);
        	   holder.deviceIcon.setVisibility(View.VISIBLE);
        	   // PTZ channels get their own icon; other channels get the plain channel icon.
        	   if(l.isPTZ()==1)
        		   holder.deviceIcon.setImageResource(R.drawable.ptz_channel);
        	   else
        		   holder.deviceIcon.setImageResource(R.drawable.dss_channel);
               holder.deviceName.setVisibility(View.VISIBLE);
               // The deviceName view shows the element's name and the channelName view shows
               // getParentName(), the device name from the query.
               holder.deviceName.setText(l.getName());
               holder.channelName.setVisibility(View.VISIBLE);
               holder.channelName.setText(l.getParentName());
               if(l.isShow())
               {
	               // The handler is attached only while the row is marked; visibility was already
	               // set above from isShow().
	               holder.channelIcon.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(l.getParent()==-2)
		                 	{
		                     	CreateDialog(0,R.string.cancel_channel_favorite,l);
		                    }
		                    else
		                    {
		                     	CreateDialog(1,R.string.group_child_nodelete,l);
		                    }
						}
					});
               }
           }
           
            return convertView;
        }

    }
	
	@Override
	protected void onDestroy()
	{
		// Closes the database only if still open; nulling it keeps a second pass from closing it
		// again.
		if(mDB != null && mDB.isOpen())
		{
			mDB.close();
			mDB = null;
		}
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{	
			// RESULT_OK, as with the title bar's back image; the default handling then finishes
			// the activity.
			setResult(-1,null);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reloads from the database on every return regardless of codes, so edits made in
		// FavoriteTreeActivity appear, with all headers collapsed.
		initData();
		mAdapter.notifyDataSetChanged();
		super.onActivityResult(requestCode, resultCode, data);
	}
}
