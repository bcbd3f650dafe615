/*
 * Shows the .jpg snapshots under the video snapshot folder as a grid of thumbnails, each standing
 * for a .dav recording stored beside it with the same base name. onCreate scans the folder into
 * mFilePath, sizes the cells from the display and wires the title buttons, the grid listeners and
 * the bottom popup; ImageAdapter draws one cell per mFilePath entry. A tap opens the matching .dav
 * in FilePlayBackActivity, while a long press or the menu key switches into check mode. In check
 * mode, taps toggle paths in mChooseFileList and the popup offers email or deletion of the chosen
 * recordings. Deletions run on a worker thread behind a non-cancelable progress dialog that
 * removes both the .jpg and the .dav, then update the lists and the empty-state view back on the
 * UI thread.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class GridVideoActivity extends Activity {

	/**
	 * Root that getFilePath scans in onCreate; only entries whose names end in .jpg, in any letter
	 * case, are collected.
	 */
	private static final String IMAGEPATH = "/sdcard/snapshot/video/";
	// 文件信息数组
	private ArrayList<String> mFilePath = new ArrayList<String>();
	private GridView mPhotoGrid;
	private ImageAdapter mAdapter;
	/**
	 * Holds only the most recently decoded thumbnail, overwritten by every getView call; onDestroy
	 * recycles whichever one is left.
	 */
	private Bitmap mBitmap;
	// Bitmap缩放比例
	private BitmapFactory.Options mOptions;
	// 照片控件宽
	private int mWidth;
	// 照片控件高
	private int mHeight;
	// 是否竖屏
	private boolean mIsPortrait;
	// 是否是CheckBox状态
	private boolean mIsCheckMode = false;
	/**
	 * Bottom menu with the email and delete actions, built by initPopupWindow at the end of
	 * onCreate; the long-click and menu-key handlers call showAtLocation on it without a null
	 * check, so it must exist before the user can interact.
	 */
	private PopupWindow mPopupWindow;
	// 被选中的文件列表
	private ArrayList<String> mChooseFileList;
	/**
	 * One toast reused by showToast, so repeated messages update the same toast.
	 */
	private Toast mToast;
	/**
	 * Shown while a delete thread runs; dismissDialog sets it back to null after dismissing it.
	 */
	private ProgressDialog mProgressDialog = null;

	/**
	 * Empty-state view shown in place of the grid whenever mFilePath is empty.
	 */
	private TextView backgroundView;

	/**
	 * Posts to the UI thread so it can be called from worker threads, and does nothing once the
	 * activity is finishing. The toast is created once with the first resId, then the text and a
	 * short duration are set on every call.
	 */
	private void showToast(final int resId) {
		if (!isFinishing()) {
			this.runOnUiThread(new Runnable() {
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(GridVideoActivity.this, resId,
								Toast.LENGTH_LONG);
					}
					mToast.setText(resId);
					mToast.setDuration(Toast.LENGTH_SHORT);
					mToast.show();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_grid);
		// Scanning must come before the visibility check and before the adapter is built, since
		// both read mFilePath.
		getFilePath(IMAGEPATH);
		// Fills mIsPortrait, which setGridNum reads at the end of onCreate.
		getImageSize();
		Button left = (Button) this.findViewById(R.id.title_left);
		left.setVisibility(View.INVISIBLE);
		ImageView leftImg = (ImageView) this
				.findViewById(R.id.title_left_image);
		leftImg.setVisibility(View.VISIBLE);
		leftImg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// -1 is Activity.RESULT_OK, the same result the back key sets.
				setResult(-1, null);
				finish();
			}
		});

		TextView title = (TextView) this.findViewById(R.id.title_center);
		title.setText(R.string.photo);
		title.setVisibility(View.VISIBLE);

		Button right = (Button) this.findViewById(R.id.title_right);
		right.setVisibility(View.INVISIBLE);
		right.setText(R.string.clear);
		ImageView rightImg = (ImageView) this
				.findViewById(R.id.title_right_image);
		rightImg.setVisibility(View.VISIBLE);
		// Clear-all does nothing when the list is empty; otherwise it asks for confirmation and
		// then deletes every listed snapshot together with its recording.
		rightImg.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!mFilePath.isEmpty()) {
					new AlertDialog.Builder(GridVideoActivity.this)
							.setTitle(R.string.dahua)
							.setMessage(R.string.delete_all_photo)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											mProgressDialog = ProgressDialog
													.show(GridVideoActivity.this,
															getString(R.string.wait),
															getString(R.string.wait));
											mProgressDialog
													.setCancelable(false);
											// Deletion runs off the UI thread; list and view
											// changes are posted back with runOnUiThread, so the
											// adapter's data is changed on the UI thread.
											new Thread() {
												@Override
												public void run() {
													for (int i = 0; i < mFilePath
															.size(); i++) {
														File oldFile = new File(
																mFilePath
																		.get(i));
														String oldFileName = oldFile
																.getAbsolutePath();
														// Swaps the extension for .dav, so
														// /sdcard/snapshot/video/a.jpg becomes
														// /sdcard/snapshot/video/a.dav, the recording the
														// thumbnail belongs to.
														oldFileName = oldFileName
																.substring(
																		0,
																		oldFileName
																				.lastIndexOf("."))
																+ ".dav";

														File needDeleteFile = new File(
																oldFileName);
														if (needDeleteFile
																.exists()) {
															needDeleteFile
																	.delete();
														}
														if (oldFile.exists()) {
															oldFile.delete();
														}
													}

													runOnUiThread(new Runnable() {
														public void run() {
															// The selection is cleared too, since every selected
															// path is gone, and check mode ends.
															mFilePath.clear();
															mChooseFileList
																	.clear();
															mIsCheckMode = false;
															mAdapter.notifyDataSetChanged();
															mPhotoGrid
																	.invalidate();
															mPhotoGrid
																	.postInvalidate();

															// mFilePath was just cleared, so this branch shows
															// the empty-state view.
															if (mFilePath
																	.isEmpty()) {
																backgroundView
																		.setVisibility(View.VISIBLE);
																mPhotoGrid
																		.setVisibility(View.GONE);
															} else {
																backgroundView
																		.setVisibility(View.GONE);
																mPhotoGrid
																		.setVisibility(View.VISIBLE);
															}
														}
													});
													dismissDialog();
												};
											}.start();
											// The confirm dialog and the popup close right away;
											// the progress dialog stays until the worker thread
											// calls dismissDialog.
											dialog.dismiss();
											if (mPopupWindow != null
													&& mPopupWindow
															.isShowing()) {
												mPopupWindow.dismiss();
											}

										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();
				}
			}
		});
		mChooseFileList = new ArrayList<String>();
		mOptions = new BitmapFactory.Options();
		// Decodes thumbnails at half width and half height, a quarter of the pixels, before they
		// are scaled to the cell size.
		mOptions.inSampleSize = 2;
		mPhotoGrid = (GridView) findViewById(R.id.photo_grid);
		backgroundView = (TextView) findViewById(R.id.photo_grid_background);
		backgroundView.setCompoundDrawablesWithIntrinsicBounds(0,
				R.drawable.empty_playback, 0, 0);

		if (mFilePath.isEmpty()) {
			backgroundView.setVisibility(View.VISIBLE);
			mPhotoGrid.setVisibility(View.GONE);
		} else {
			backgroundView.setVisibility(View.GONE);
			mPhotoGrid.setVisibility(View.VISIBLE);
		}

		mAdapter = new ImageAdapter(this);
		mPhotoGrid.setAdapter(mAdapter);
		mPhotoGrid.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// In check mode a tap toggles the selection instead of starting playback.
				if (mIsCheckMode) {
					RelativeLayout relativeLayout = (RelativeLayout) arg1;
					// Relies on video_item placing the check image as the second child of the
					// item's RelativeLayout; its "on"/"off" tag is the same flag that getView sets
					// from mChooseFileList.
					View temp = relativeLayout.getChildAt(1);
					View check = temp;
					if (check.getTag().equals("off")) {
						check.setTag("on");
						relativeLayout.setBackgroundColor(Color.GREEN);
						int checkOn = R.drawable.grid_check_on;
						check.setBackgroundResource(checkOn);
						// 将选中的文件加入到列表中
						mChooseFileList.add(mFilePath.get(arg2));
					} else {
						check.setTag("off");
						int checkOff = R.drawable.grid_check_off;
						relativeLayout.setBackgroundColor(Color.WHITE);
						check.setBackgroundResource(checkOff);
						// 将文件从选中列表中移除
						String keyValue = mFilePath.get(arg2);
						// remove(Object) drops the first equal path; a path is added only from the
						// "off" state, so it is listed at most once.
						mChooseFileList.remove(keyValue);
					}

				} else {
					// sdcard不可用时弹出提示信息
					if (!UIUtility.checkSDCard()) {
						showToast(R.string.playBack_sdcard_small);
						return;
					}
					// 打开视频
					Intent i = new Intent();
					// Playback is reached only when the SD card check above passes.
					String filePath = mFilePath.get(arg2);
					// For /sdcard/snapshot/video/a.jpg this yields the name "a" and the fileName
					// /sdcard/snapshot/video/a.dav.
					String name = filePath.substring(
							filePath.lastIndexOf("/") + 1,
							filePath.lastIndexOf("."));
					i.putExtra("name", name);
					filePath = filePath.substring(0,
							filePath.lastIndexOf("."));
					filePath = filePath + ".dav";
					i.putExtra("fileName", filePath);
					i.setClass(getApplicationContext(),
							FilePlayBackActivity.class);
					// Request code 0; onActivityResult acts only on result code 1.
					startActivityForResult(i, 0);
					overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				}
			}
		});

		mPhotoGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Enters check mode once; further long presses while selecting do nothing.
				// Redrawing through the adapter makes every cell show its check box.
				if (!mIsCheckMode) {
					mIsCheckMode = true;
					mAdapter.notifyDataSetChanged();
					mPopupWindow.showAtLocation(mPhotoGrid, Gravity.BOTTOM, 0,
							0);
				}
				return false;
			}
		});
		// The column count follows mIsPortrait from getImageSize: two columns in portrait, three
		// in landscape.
		setGridNum();
		initPopupWindow();
	}

	/**
	 * Does nothing when no dialog is showing; nulling the field stops a later call from dismissing
	 * the same dialog again.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Recomputes the cell size and column count for the new orientation and redraws every cell at
	 * that size.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getImageSize();
		setGridNum();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Three 16-pixel gaps are taken from the display width and the rest is split among the
	 * columns; each cell is 20 pixels shorter than it is wide. A 720-pixel-wide portrait display
	 * gives (720-48)/2 = 336 by 316, and a 1280-pixel-wide landscape one gives (1280-48)/3 = 410
	 * by 390. A square display counts as portrait.
	 */
	private void getImageSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		mIsPortrait = width <= height ? true : false;
		if (mIsPortrait) {
			mWidth = (width - 16 * 3) / 2;
			mHeight = mWidth - 20;
		} else {
			mWidth = (width - 16 * 3) / 3;
			mHeight = mWidth - 20;
		}
	}

	private void setGridNum() {
		if (mIsPortrait) {
			mPhotoGrid.setNumColumns(2);
		} else {
			mPhotoGrid.setNumColumns(3);
		}
	}

	private void initPopupWindow() {
		View content = getLayoutInflater().inflate(R.layout.photo_menu, null);
		// The popup spans the full width and is only as tall as its content.
		this.mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		LinearLayout email = (LinearLayout) content
				.findViewById(R.id.photo_menu_email);
		email.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ArrayList<Uri> arrayList = new ArrayList<Uri>();
				final Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND_MULTIPLE);
				for (int i = 0; i < mChooseFileList.size(); i++) {

					String filePath = mChooseFileList.get(i);
					filePath = filePath.substring(0, filePath.lastIndexOf("."));
					filePath = filePath + ".dav";

					Uri U = Uri.parse("file://" + filePath);
					arrayList.add(U);
				}

				emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						arrayList);
				emailIntent.setType("application/octet-stream");

				startActivity(Intent.createChooser(emailIntent, "Email:"));
				mPopupWindow.dismiss();
				mIsCheckMode = false;
				mAdapter.notifyDataSetChanged();
			}
		});
		LinearLayout delete = (LinearLayout) content
				.findViewById(R.id.photo_menu_delete);
		delete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Acts only when something is selected; the confirm dialog then deletes each
				// chosen snapshot and its recording.
				if (mChooseFileList.size() > 0) {
					new AlertDialog.Builder(GridVideoActivity.this)
							.setTitle(R.string.dahua)
							.setMessage(R.string.photo_delete_choose)
							.setPositiveButton(R.string.confirm,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											mProgressDialog = ProgressDialog
													.show(GridVideoActivity.this,
															getString(R.string.wait),
															getString(R.string.wait));
											mProgressDialog
													.setCancelable(false);
											new Thread() {
												@Override
												public void run() {
													// Collects the entries to drop from mFilePath, so
													// the list itself is changed later on the UI thread.
													// A chosen path whose .jpg no longer exists is
													// skipped entirely, its .dav included.
													final ArrayList<Object> removedList = new ArrayList<Object>();
													for (int i = 0; i < mChooseFileList
															.size(); i++) {
														File oldFile = new File(
																mChooseFileList
																		.get(i));
														if (oldFile.exists()) {
															// Linear search for the first mFilePath entry equal
															// to the chosen path.
															for (Iterator iterator = mFilePath
																	.iterator(); iterator
																	.hasNext();) {
																Object entry = iterator
																		.next();
																if (entry
																		.equals(mChooseFileList
																				.get(i))) {
																	// 记录要从列表中移除的文件
																	removedList.add(entry);
																	break;
																}
															}
															// 对应的视频文件
															String oldFileName = oldFile
																	.getAbsolutePath();
															oldFileName = oldFileName
																	.substring(
																			0,
																			oldFileName
																					.lastIndexOf("."))
																	+ ".dav";
															// 删除同名的.dav视频文件
															File needDeleteFile = new File(
																	oldFileName);
															if (needDeleteFile
																	.exists()) {
																needDeleteFile
																		.delete();
															}
															// Delete results are not checked; the entry was
															// already recorded in removedList.
															oldFile.delete();
														}
													}

													runOnUiThread(new Runnable() {
														public void run() {
															// mFilePath is changed on the UI thread before
															// notifyDataSetChanged, so the adapter is told only
															// after the list has changed.
															for (Object entry : removedList) {
																mFilePath.remove(entry);
															}
															mChooseFileList
																	.clear();
															mIsCheckMode = false;
															mAdapter.notifyDataSetChanged();
															mPhotoGrid
																	.invalidate();
															mPhotoGrid
																	.postInvalidate();
															if (mFilePath
																	.isEmpty()) {
																backgroundView
																		.setVisibility(View.VISIBLE);
																mPhotoGrid
																		.setVisibility(View.GONE);
															} else {
																backgroundView
																		.setVisibility(View.GONE);
																mPhotoGrid
																		.setVisibility(View.VISIBLE);
															}
														}
													});
													dismissDialog();
												};
											}.start();
											dialog.dismiss();
											mPopupWindow.dismiss();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											dialog.dismiss();
										}
									}).show();
				}
			}
		});
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (mIsCheckMode) {
			mIsCheckMode = false;
			mAdapter.notifyDataSetChanged();
			mChooseFileList.clear();
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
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
		// A single placeholder item; the menu key's work is done in onMenuOpened.
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Recursively appends file paths under filePath to mFilePath without clearing it first. The
	 * filter accepts only names ending in .jpg, so a subdirectory is entered only if its own name
	 * ends that way. listFiles returns null for a missing or unreadable folder, which leaves the
	 * list untouched.
	 */
	private void getFilePath(String filePath) {
		if (filePath != null) {
			File sdcardFile = new File(filePath);
			File[] file = sdcardFile.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					String fileName = pathname.getName();
					fileName = fileName.toLowerCase();
					return fileName.endsWith(".jpg");
				}
			});
			if (file != null) {
				int length = file.length;
				for (int i = 0; i < length; i++) {
					File tempFile = file[i];
					if (tempFile.isDirectory()) {
						getFilePath(tempFile.getPath());
					} else {
						mFilePath.add(tempFile.getPath());
					}
				}
			}
		}
	}

	/**
	 * Adapter over mFilePath with one cell per path; getItem and getItemId both return the
	 * position itself.
	 */
	private class ImageAdapter extends BaseAdapter {

		class ViewHolder {
			ImageView photo;
			ImageView checkImg;
			TextView text;
		}

		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// mFilePath is null after onDestroy, which gives a count of 0.
			return mFilePath != null ? mFilePath.size() : 0;
		}

		public Object getItem(int arg0) {
			return arg0;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		/**
		 * Reuses convertView and its ViewHolder tag when one is given, so every visual field is
		 * reset on each call. The check state comes from whether mChooseFileList holds this cell's
		 * path, which keeps cells correct after scrolling; outside check mode the box is hidden
		 * and reset to "off". The thumbnail is decoded at half size and stretched to mWidth by
		 * mHeight. Its label is the file's base name, read as yyyyMMddHHmmss.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.video_item, null);
				holder = new ViewHolder();
				holder.photo = (ImageView) convertView
						.findViewById(R.id.photo_image);
				holder.checkImg = (ImageView) convertView
						.findViewById(R.id.photo_check);
				holder.text = (TextView) convertView
						.findViewById(R.id.photo_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (mIsCheckMode && mChooseFileList != null) {
				holder.checkImg.setVisibility(View.VISIBLE);
				if (mChooseFileList.contains(mFilePath.get(position))) {
					holder.checkImg.setTag("on");
					holder.checkImg.setBackgroundResource(R.drawable.grid_check_on);
					convertView.setBackgroundColor(Color.GREEN);
				} else {
					holder.checkImg.setTag("off");
					holder.checkImg
							.setBackgroundResource(R.drawable.grid_check_off);
					convertView.setBackgroundColor(Color.WHITE);
				}
			} else {
				holder.checkImg.setVisibility(View.GONE);
				holder.checkImg.setBackgroundResource(R.drawable.grid_check_off);
				holder.checkImg.setTag("off");
				convertView.setBackgroundColor(Color.WHITE);
			}

			mBitmap = BitmapFactory.decodeFile(mFilePath.get(position),
					mOptions);
			if (mBitmap != null) {
				mBitmap = Bitmap.createScaledBitmap(mBitmap, mWidth, mHeight,
						false);
				holder.photo.setImageBitmap(mBitmap);
				holder.text.setVisibility(View.VISIBLE);
				String timeText = mFilePath.get(position);
				timeText = timeText.substring(timeText.lastIndexOf("/") + 1,
						timeText.lastIndexOf("."));
				timeText = getTimeByString(timeText, "yyyyMMddHHmmss");
				holder.text.setText(timeText);
			}
			return convertView;
		}
	}

	/**
	 * Parses strDateTime with strFormat and rebuilds it as a four-digit year, a dash-joined month
	 * and day, and a colon-joined time. A parse failure leaves d null; setTime then throws, the
	 * outer catch swallows the exception, and the method returns null.
	 */
	private String getTimeByString(String strDateTime, String strFormat) {
		String sRet = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
			Date d = null;
			try {
				d = sdf.parse(strDateTime);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			Calendar canlendar = Calendar.getInstance();
			canlendar.setTime(d);
			int year = canlendar.get(Calendar.YEAR);
			// Calendar months start at 0, hence the +1.
			int month = canlendar.get(Calendar.MONTH) + 1;
			int day = canlendar.get(Calendar.DAY_OF_MONTH);
			int hour = canlendar.get(Calendar.HOUR_OF_DAY);
			int minute = canlendar.get(Calendar.MINUTE);
			int second = canlendar.get(Calendar.SECOND);

			sRet = String.format("%4d-%02d-%02d %02d:%02d:%02d", year, month,
					day, hour, minute, second);
		} catch (Exception e) {
		}
		return sRet;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the popup. In check mode it only leaves check mode and clears the
		// selection, consuming the key; otherwise it sets RESULT_OK and the default handling
		// closes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				mPopupWindow.dismiss();
			}
			if (mIsCheckMode) {
				mIsCheckMode = false;
				mAdapter.notifyDataSetChanged();
				mChooseFileList.clear();
				return true;
			}
			setResult(RESULT_OK, null);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from playback carries a replacement list under "paths", which becomes the
		// whole grid list.
		if (resultCode == 1) {
			mFilePath = data.getStringArrayListExtra("paths");
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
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
		dismissDialog();
		super.onDestroy();
	}
}
