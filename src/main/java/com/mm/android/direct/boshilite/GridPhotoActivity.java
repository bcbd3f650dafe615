/*
 * Shows the .jpg files found under a fixed snapshot directory as a grid of downscaled thumbnails,
 * and lets the user view, email or delete them. onCreate and onResume fill mFilePath from the
 * directory. They then show either the grid or a background text view, depending on whether the
 * list is empty. ImageAdapter reads mFilePath and mChooseFileList to draw each cell. A long press
 * or the menu key enters check mode, where taps toggle paths in mChooseFileList and a bottom popup
 * offers email or delete; outside check mode a tap opens PhotoActivity at that index. Deletions
 * run on a worker thread behind a non-cancelable progress dialog, then update lists and views
 * through runOnUiThread.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class GridPhotoActivity extends Activity {
	
	/**
	 * Scanned on every onCreate and onResume; entries are matched only by a case-insensitive .jpg
	 * suffix.
	 */
	private static final String IMAGEPATH = "/sdcard/snapshot/";
	/**
	 * Absolute image paths in grid order; an index here is the grid position used by getView and
	 * passed to PhotoActivity.
	 */
	private ArrayList<String> mFilePath = new ArrayList<String>();
	private GridView mPhotoGrid;
	private BitmapFactory.Options mOptions;
	private PopupWindow mPopupWindow;
	/**
	 * When true, cells show a check image and taps toggle selection instead of opening the viewer;
	 * each change is followed by notifyDataSetChanged so visible cells redraw.
	 */
	private boolean mIsCheckMode = false;
	/**
	 * Paths selected in check mode, kept as strings so getView can restore a cell's state whenever
	 * it is rebound.
	 */
	private ArrayList<String> mChooseFileList;
	private ImageAdapter mAdapter;
	private ProgressDialog mProgressDialog = null;
	private TextView backgroundView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_grid);
		
		Button btnBack = (Button)findViewById(R.id.title_left);
		btnBack.setVisibility(View.INVISIBLE);
		ImageView left = (ImageView)findViewById(R.id.title_left_image);
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				// -1 is Activity.RESULT_OK, the same result the back key sets.
				GridPhotoActivity.this.setResult(-1, null);
				GridPhotoActivity.this.finish();
			}
		});
		
		TextView titleText = (TextView)findViewById(R.id.title_center); 
		titleText.setText(R.string.photo);
		titleText.setVisibility(View.VISIBLE);
		
		Button titleRight = (Button)findViewById(R.id.title_right);
		titleRight.setVisibility(View.INVISIBLE);
		titleRight.setText(R.string.clear);
		ImageView right = (ImageView)findViewById(R.id.title_right_image);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				if (mFilePath.isEmpty()) {
					return;
				}
				new AlertDialog.Builder(GridPhotoActivity.this).setTitle(R.string.dahua)
				.setMessage(R.string.delete_all_photo)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						mProgressDialog = ProgressDialog.show(GridPhotoActivity.this,
								getString(R.string.wait), getString(R.string.wait));
						mProgressDialog.setCancelable(false);
						// The worker iterates this copy, so changes to mFilePath on the UI thread
						// do not alter the list being deleted.
						final ArrayList<String> paths = new ArrayList<String>(mFilePath);
						new Thread() {
            				@Override
            				public void run() {
            					for(int i = 0; i < paths.size(); i++) {
            						File file = new File(paths.get(i));
            						if(file.exists()) {
										file.delete();
									}
            					}
            	
            					runOnUiThread(new Runnable() {
            						public void run() {
            								// The lists are emptied whole, and check mode is left
            								// so the popup actions no longer apply.
            								mFilePath.clear();
            								mChooseFileList.clear();
            								mIsCheckMode = false;
            								mAdapter.notifyDataSetChanged();
            								mPhotoGrid.invalidate();
            								mPhotoGrid.postInvalidate();
            								if(mFilePath.isEmpty()){
            									backgroundView.setVisibility(View.VISIBLE);
            									mPhotoGrid.setVisibility(View.GONE);
            								} else {
            									backgroundView.setVisibility(View.GONE);
            									mPhotoGrid.setVisibility(View.VISIBLE);
            								}
            							
            						}
            					});
            					dismissDialog();
            				}
                        }.start();
						dialog.dismiss();
						if (mPopupWindow != null && mPopupWindow.isShowing()){
							mPopupWindow.dismiss();
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
			}
		});
		
		backgroundView = (TextView)findViewById(R.id.photo_grid_background);
		
		// Runs before the empty check below, which decides whether the grid or the background text
		// is shown.
		getFilePath(IMAGEPATH);
		mChooseFileList = new ArrayList<String>();
		
		mOptions = new BitmapFactory.Options();
		// Decodes at reduced resolution, since each thumbnail is scaled to 100x100 afterwards
		// anyway; this cuts memory per cell.
		mOptions.inSampleSize = 3;
		
		mPhotoGrid = (GridView)findViewById(R.id.photo_grid);
		if(mFilePath.isEmpty()){
			backgroundView.setVisibility(View.VISIBLE);
			mPhotoGrid.setVisibility(View.GONE);
		} else {
			backgroundView.setVisibility(View.GONE);
			mPhotoGrid.setVisibility(View.VISIBLE);
		}

		mAdapter = new ImageAdapter(this);
		mPhotoGrid.setAdapter(mAdapter);
		
		mPhotoGrid.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(mIsCheckMode) {
					// Toggle the selection state of the tapped item
					RelativeLayout layout = (RelativeLayout)view;
					// Child 1 is taken as the check image; its tag string "on" or "off" records
					// the cell's selection, matching the tags getView sets.
					View checkView = layout.getChildAt(1);
					
					int res;
					if(checkView.getTag().equals("off")) {
						checkView.setTag("on");
						layout.setBackgroundColor(Color.GREEN);
						res = R.drawable.grid_check_on;
						// Example: tapping position 2 adds mFilePath.get(2); tapping it again
						// removes that same string.
						mChooseFileList.add(mFilePath.get(position));
					} else {
						checkView.setTag("off");
						res = R.drawable.grid_check_off;
						layout.setBackgroundColor(Color.WHITE);
						mChooseFileList.remove(mFilePath.get(position));					
					}
					checkView.setBackgroundResource(res);
				} else {
					Intent i = new Intent();
					// Only the position is passed; request code 0 routes the returned result to
					// onActivityResult.
					i.putExtra("index", position);
					i.setClass(getApplicationContext(), PhotoActivity.class);
					startActivityForResult(i, 0);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			}
		});
		
		mPhotoGrid.setOnItemLongClickListener(new OnItemLongClickListener() {

			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press only enters check mode; when already in it, this listener changes
				// nothing.
				if (!mIsCheckMode) {
					mIsCheckMode = true;
					mAdapter.notifyDataSetChanged();
					// mPopupWindow exists here because initPopupWindow runs at the end of
					// onCreate, before any touch reaches this listener.
					mPopupWindow.showAtLocation(mPhotoGrid, Gravity.BOTTOM, 0, 0);
				}
				return false;
			}
		});
		
		initPopupWindow();
	}
	
	private void dismissDialog(){
		// Nulling the field makes a second call a no-op, since the delete threads and onDestroy
		// all call this.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	@Override
	protected void onResume() {
		// Rescans so changes made while another screen was in front appear. This also runs after
		// onActivityResult, so the fresh listing replaces any list returned there.
		getFilePath(IMAGEPATH);
		if(mFilePath.isEmpty()){
			backgroundView.setVisibility(View.VISIBLE);
			mPhotoGrid.setVisibility(View.GONE);
		}
		else
		{
			backgroundView.setVisibility(View.GONE);
			mPhotoGrid.setVisibility(View.VISIBLE);
		}
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}
	
	private void initPopupWindow() {
		View view = getLayoutInflater().inflate(R.layout.photo_menu, null);
		mPopupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		
		LinearLayout email = (LinearLayout)view.findViewById(R.id.photo_menu_email);
		email.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				ArrayList<Uri> list = new ArrayList<Uri>();
				String emailString = "Email:";
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				for (int i = 0; i < mChooseFileList.size(); i++) {
					Uri uri = Uri.parse("file://"
							+ mChooseFileList.get(i));
					list.add(uri);
				}
				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
				emailIntent.setType("application/octet-stream");
				startActivity(Intent.createChooser(emailIntent, emailString));
				mPopupWindow.dismiss();
				mIsCheckMode = false;
				mAdapter.notifyDataSetChanged();
			}
		});
		
		LinearLayout delete = (LinearLayout)view.findViewById(R.id.photo_menu_delete);
		delete.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// With nothing selected, the delete action does nothing.
				if(mChooseFileList.size() > 0){
					new AlertDialog.Builder(GridPhotoActivity.this).setTitle(R.string.dahua)
					.setMessage(R.string.photo_delete_choose)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		
						public void onClick(DialogInterface dialog, int which) {
							mProgressDialog = ProgressDialog.show(GridPhotoActivity.this,
									getString(R.string.wait), getString(R.string.connect));
							mProgressDialog.setCancelable(false);
							// Filled on the worker thread and read only by the Runnable posted
							// after the loop ends.
							final ArrayList<String> removed = new ArrayList<String>();
							new Thread() {
                				@Override
                				public void run() {
                					for(int i = 0; i < mChooseFileList.size(); i++) {
                						File file = new File(mChooseFileList.get(i));
										if(file.exists()) {
											// The path is recorded here and leaves mFilePath on
											// the UI thread, so the grid refresh posted below no
											// longer shows it.
											removed.add(mChooseFileList.get(i));
											file.delete();
										}
                					}
                	
                					runOnUiThread(new Runnable() {
                						public void run() {
		                						// Only paths whose files existed are removed; a
		                						// selected path whose file was already gone stays in
		                						// mFilePath.
		                						mFilePath.removeAll(removed);
		                						mChooseFileList.clear();
		                						mIsCheckMode = false;
		                						mAdapter.notifyDataSetChanged();
		                						mPhotoGrid.invalidate();
		                						mPhotoGrid.postInvalidate();
		                						if(mFilePath.isEmpty()){
		            								backgroundView.setVisibility(View.VISIBLE);
		            								mPhotoGrid.setVisibility(View.GONE);
		            							} else {
		            								backgroundView.setVisibility(View.GONE);
		            								mPhotoGrid.setVisibility(View.VISIBLE);
		            							}
                					}
                					});
                					dismissDialog();
                				}
                            }.start();
							dialog.dismiss();
							mPopupWindow.dismiss();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();}
			}
		});
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// The menu key toggles check mode: leaving it clears the selection and hides the popup,
		// and entering it shows the popup at the bottom.
		if (mIsCheckMode) {
			mIsCheckMode = false;
			mAdapter.notifyDataSetChanged();
			mChooseFileList.clear();
			if (mPopupWindow != null && mPopupWindow.isShowing()){
				mPopupWindow.dismiss();
			}
		} else {
			mIsCheckMode = true;
			mAdapter.notifyDataSetChanged();
			mPopupWindow.showAtLocation(mPhotoGrid, Gravity.BOTTOM, 0, 0);
		}
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}
	
	// Collects the .jpg entries of the given directory into mFilePath
	private void getFilePath(String path) {
		if (path != null) {
			File file = new File(path);
			File[] fileList = file.listFiles(new FileFilter() {
				
				public boolean accept(File pathname) {
					if (pathname.getName().toLowerCase().endsWith(".jpg")) {
						return true;
					}
					return false;
				}
			});
			
			// listFiles returns null when the path is missing or not a directory; mFilePath then
			// keeps its previous contents.
			if (fileList != null) {
				mFilePath.clear();
				for (File tempFile : fileList) {
					// A directory reaches this point only if its own name ends in .jpg, because
					// the filter is applied to every entry.
					if (tempFile.isDirectory()) {
						getFilePath(tempFile.getPath());
					} else {
						mFilePath.add(tempFile.getPath());
					}
				} 
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPopupWindow != null && mPopupWindow.isShowing()){
				mPopupWindow.dismiss();
			}
			// In check mode, back only leaves check mode and consumes the key, so the activity
			// stays open.
			if (mIsCheckMode) {
				mIsCheckMode = false;
				mAdapter.notifyDataSetChanged();
				mChooseFileList.clear();
				return true;
			} else {
				// Otherwise RESULT_OK is set and the superclass handles the key, which finishes
				// the activity by default.
				GridPhotoActivity.this.setResult(-1, null);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 carries a replacement path list under "paths"; any other code leaves
		// mFilePath unchanged.
		if (resultCode == 1) {
			mFilePath = data.getStringArrayListExtra("paths");
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Holds only the most recently decoded thumbnail; onDestroy recycles just this one bitmap.
	 */
	private Bitmap mBitmap;
	private class ImageAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		
		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		public int getCount() {
			// mFilePath is null after onDestroy, so the count falls back to 0.
			return mFilePath != null ? mFilePath.size() : 0;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycled cells keep their ViewHolder in the view tag, so findViewById runs only when
			// a cell is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.photo_item, null);
				holder = new ViewHolder();
				holder.photo = (ImageView)convertView.findViewById(R.id.photo_image);
				holder.checkImg = (ImageView)convertView.findViewById(R.id.photo_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// Check state is reset on every bind, because a recycled cell may still carry another
			// position's selection.
			if (mIsCheckMode && mChooseFileList != null) {
				holder.checkImg.setVisibility(View.VISIBLE);
				if (mChooseFileList.contains(mFilePath.get(position))) {
					holder.checkImg.setTag("on");
					holder.checkImg.setBackgroundResource(R.drawable.grid_check_on);
					holder.photo.setBackgroundColor(Color.GREEN);
				} else {
					holder.checkImg.setTag("off");
					holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
					holder.photo.setBackgroundColor(Color.WHITE);
				}
			} else {
				holder.checkImg.setVisibility(View.GONE);
				holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
				holder.checkImg.setTag("off");
				holder.photo.setBackgroundColor(Color.WHITE);
			}
			// The decode is shrunk by mOptions; createScaledBitmap then forces every thumbnail to
			// 100x100 without filtering, ignoring aspect ratio.
			mBitmap = BitmapFactory.decodeFile(mFilePath.get(position), mOptions);
			if (mBitmap != null) {
				mBitmap = Bitmap.createScaledBitmap(mBitmap, 100, 100, false);
				holder.photo.setImageBitmap(mBitmap);
			}
			
			return convertView;
		}
		class ViewHolder {
			ImageView photo;
			ImageView checkImg;
		}
	}
	
	@Override
	protected void onDestroy() {
		// The lists are nulled here, which is why getCount checks mFilePath for null.
		if (mFilePath != null) {
			mFilePath.clear();
			mFilePath = null;
		}
		if (mChooseFileList != null) {
			mChooseFileList.clear();
			mChooseFileList = null;
		}
		if (mAdapter != null) {
			mAdapter = null;
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		
		if (mPopupWindow != null) {
			mPopupWindow.dismiss();
			mPopupWindow = null;
		}
		// Closes a progress dialog that is still showing if the activity is destroyed during a
		// delete.
		dismissDialog();
		super.onDestroy();
	}
}
