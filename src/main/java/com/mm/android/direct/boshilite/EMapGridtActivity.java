/*
 * Lists the rows of the local SQLite table emap as a grid of thumbnails, with a text placeholder
 * shown when there are none. getEmapData fills mEMapList from the database and starts a background
 * thread that decodes and scales each image file. That thread writes bitmaps back under a lock on
 * mEMapList and posts adapter refreshes to the UI thread. Tapping a cell, or the add button, opens
 * EMapManagerActivity for a result, and a successful result reloads the list. A long press deletes
 * the entry's image file, its bitmap and its database row.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EMapGridtActivity extends Activity {

	private GridView mGridView;
	private ImageAdapter mAdapter;
	private Activity mActivity;
	private SQLiteDatabase mDataBase;
	private List<EMap> mEMapList = new ArrayList<EMap>();
	/**
	 * Holds one emap row; bitmap stays null until the background decode for this entry finishes,
	 * and the adapter shows mTempBitmap until then.
	 */
	class EMap {
		public int id;
		public String name;
		public String path;
		public String desc;
		public Bitmap bitmap;
	}

	/**
	 * Request code that marks results from EMapManagerActivity so onActivityResult knows to
	 * reload.
	 */
	private final static int OPENEMAP = 101;
	/**
	 * Cell size in pixels computed by getImageSize; decoded thumbnails and the placeholder are
	 * scaled to it.
	 */
	private int mWidth;
	private int mHeight;
	private BitmapFactory.Options mOptions;
	private boolean mIsPortrait;
	private Bitmap mTempBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emap_grid_list);

		// InitData must run first: it sets mWidth/mHeight for getTempBitmap and fills mEMapList,
		// which InitUI checks to choose between the grid and the empty placeholder. Posted
		// refreshes from the decode thread run on the UI thread after onCreate returns, so
		// mAdapter is set by then.
		InitData();
		InitUI();
		getTempBitmap();
	}

	@Override
	protected void onDestroy() {
		clear();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Recomputes cell size and column count for the new orientation; only bitmaps decoded
		// after this use the new size.
		getImageSize();
		setGridNum();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK from the editor reloads the rows; a cancelled editor leaves the grid as
		// it was.
		if(requestCode==OPENEMAP && resultCode==RESULT_OK) {
			getEmapData();
			mAdapter.notifyDataSetChanged();
			if(mEMapList.isEmpty()) {
				mImageView.setVisibility(View.VISIBLE);
				mGridView.setVisibility(View.GONE);
			}else {
				mImageView.setVisibility(View.GONE);
				mGridView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void getTempBitmap() {
		// The placeholder is scaled to the same cell size as real thumbnails, so cells keep their
		// size before and after decoding finishes.
		mTempBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.splash_width);
		mTempBitmap = Bitmap.createScaledBitmap(mTempBitmap, mWidth, mHeight, false);
	}

	private void createBitmaps() {
		List<EMap> maps;
		// Copies the list under the lock so slow file decoding runs without holding it and without
		// the UI thread changing it mid-loop.
		synchronized (mEMapList) {
			maps = new ArrayList<EMap>(mEMapList);
		}
		if(!maps.isEmpty()) {
			int len = maps.size();
			for(int i=0; i<len; i++) {
				// mOptions decodes at reduced resolution before the scale below, which keeps
				// memory lower than decoding the full image.
				Bitmap bitmap = BitmapFactory.decodeFile(maps.get(i).path, mOptions);
				if(bitmap != null) {
					bitmap = Bitmap.createScaledBitmap(bitmap, mWidth, mHeight, false);
					synchronized (mEMapList) {
						// The entry may have been deleted or the list reloaded while this file was
						// decoding; then the new bitmap belongs to no visible entry and is
						// recycled at once.
						if(!mEMapList.contains(maps.get(i))) {
							bitmap.recycle();
							continue;
						}
						maps.get(i).bitmap = bitmap;
					}
					// Runs on the thread that created mHandler (the UI thread, since fields are
					// initialised in the constructor), because adapter refreshes must happen
					// there.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mAdapter.notifyDataSetChanged();					
						}
					});
				}
			}
		}
	}
	private Handler mHandler = new Handler();
	private TextView mImageView;
	private void InitData() {
		mDataBase = openOrCreateDatabase("devicechannel.db",Context.MODE_PRIVATE,null);
		mOptions =  new BitmapFactory.Options();
		// Decodes each image at a reduced resolution (inSampleSize 3) before it is scaled to the
		// cell size.
		mOptions.inSampleSize = 3;
		getImageSize();
		mActivity = this;
		getEmapData();
	}

	private void getEmapData() {
		synchronized (mEMapList) {
		// Old bitmaps are recycled before the list is cleared so reloads do not keep the previous
		// decode in memory.
		for (EMap map : mEMapList) {
			if(map.bitmap != null) {
				map.bitmap.recycle();
				map.bitmap = null;
			}
		}
		mEMapList.clear();
		String emapSql = "select id,name,path,desc from emap";
		// Column order in the query matches the getInt(0)…getString(3) reads below.
		Cursor c = mDataBase.rawQuery(emapSql, null);
		while(c.moveToNext()) {
			EMap emap = new EMap();
			emap.id = c.getInt(0);
			emap.name = c.getString(1);
			emap.path = c.getString(2);
			emap.desc = c.getString(3);
			mEMapList.add(emap);
		}
		c.close();
		}
		// Each call starts a fresh decode thread over the newly loaded rows.
		new Thread(){

			@Override
			public void run() {
				createBitmaps();				
			}
			
		}.start();
	}

	private void getImageSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// A square screen counts as portrait. Example: 720 wide portrait gives (720-48)/2 = 336
		// wide and 316 high; 1280 wide landscape gives (1280-48)/3 = 410 wide and 390 high.
		mIsPortrait = screenWidth<=screenHeight;
		if(mIsPortrait) {
			mWidth = (screenWidth-16*3)/2;
			mHeight = mWidth-20;
		}else {
			mWidth = (screenWidth-16*3)/3;
			mHeight = mWidth-20;
		}
	}

	private void setGridNum() {
		if(mIsPortrait) {
			// Column counts must match the divisors in getImageSize (2 portrait, 3 landscape) so
			// cells fit the computed width.
			mGridView.setNumColumns(2);
		}else {
			mGridView.setNumColumns(3);
		}
	}

	private void InitUI() {
		((Button)findViewById(R.id.title_left)).setVisibility(View.INVISIBLE);
		ImageView left = (ImageView)findViewById(R.id.title_left_image);
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				exit();				
			}
		});
		((TextView)findViewById(R.id.title_center)).setText(R.string.emap_config);
		Button rightBtn = (Button)findViewById(R.id.title_right);
		rightBtn.setText(R.string.add);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing null opens the editor in add mode.
				openEmap(null);
			}
		});

		mGridView = (GridView)findViewById(R.id.emap_grid);
		mAdapter = new ImageAdapter(mActivity, R.layout.emap_grid_item);
		mGridView.setAdapter(mAdapter);
		setGridNum();

		mGridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				openEmap(mEMapList.get(position));
			}
		});
		mGridView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position is captured now and used later when the user confirms.
				showDeleteDialog(position);
				// Returning true consumes the long press.
				return true;
			}
		});

		mImageView = (TextView)findViewById(R.id.photo_grid_background);
		if(mEMapList.isEmpty()) {
			mImageView.setVisibility(View.VISIBLE);
			mGridView.setVisibility(View.GONE);	
		}		
	}

	private class ImageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private int mRes;
		public ImageAdapter(Context context, int resId){
			mInflater = LayoutInflater.from(context);
			mRes = resId;
		}

		@Override
		public int getCount() {
			return mEMapList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the EMap; callers elsewhere index mEMapList
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if(convertView == null){
				convertView = mInflater.inflate(mRes, null);
				holder = new ViewHolder();
				holder.id = (TextView)convertView.findViewById(R.id.emap_item_id);
				holder.image = (ImageView)convertView.findViewById(R.id.emap_item_image);
				holder.text = (TextView)convertView.findViewById(R.id.emap_item_text);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			if(mEMapList.get(position).bitmap == null) {
				holder.image.setImageBitmap(mTempBitmap);
			} else {
				holder.image.setImageBitmap(mEMapList.get(position).bitmap);
			}

			holder.text.setText(mEMapList.get(position).name);
			holder.id.setText(mEMapList.get(position).desc);
			// The numeric row id is stored as the hint of the id TextView, while its visible text
			// is the description.
			holder.id.setHint(String.valueOf(mEMapList.get(position).id));
			return convertView;
		}
		class ViewHolder{
			TextView text;
			TextView id;
			ImageView image;
		}

	}

	private void showDeleteDialog(final int position) {
		new AlertDialog.Builder(mActivity).setTitle(R.string.dahua).setMessage(R.string.local_file_delete).
		setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reads id and path before the entry is removed, since both are needed after
				// removal.
				int id = mEMapList.get(position).id;
				File file = new File(mEMapList.get(position).path);
				if(file.exists()) file.delete();
				synchronized (mEMapList) {
				if(mEMapList.get(position).bitmap != null) {
					mEMapList.get(position).bitmap.recycle();
					mEMapList.get(position).bitmap = null;
				}
				mEMapList.remove(position);
				}

				// Parameterised where clause deletes only the row with this id.
				mDataBase.delete("emap", "id = ?", new String[]{String.valueOf(id)});
				mAdapter.notifyDataSetChanged();
				if(mEMapList.isEmpty()) {
					mImageView.setVisibility(View.VISIBLE);
					mGridView.setVisibility(View.GONE);
				}
			}	
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();				
			}
		}).show();
	}

	private void exit() {
		mActivity.finish();
	}

	private void clear() {
		// The database is closed and set to null first. Then every thumbnail and the placeholder
		// are recycled when the activity is destroyed.
		if(mDataBase!=null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}
		synchronized (mEMapList) {
		for (EMap map : mEMapList) {
			if(map.bitmap != null) {
				map.bitmap.recycle();
				map.bitmap = null;
			}
		}
		mEMapList.clear();
		}
		if(mTempBitmap != null) {
			mTempBitmap.recycle();
			mTempBitmap = null;
		}
	}

	private void openEmap(EMap emap) {
		Intent i = new Intent();
		i.setClass(mActivity, EMapManagerActivity.class);
		// Defaults to add mode; an existing entry overrides it with false and passes its fields
		// for editing.
		i.putExtra("add", true);
		if(emap!=null){
			i.putExtra("id", emap.id);
			i.putExtra("name", emap.name);
			i.putExtra("path", emap.path);
			i.putExtra("desc", emap.desc);
			i.putExtra("add", false);
		}
		startActivityForResult(i, OPENEMAP);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}
}
