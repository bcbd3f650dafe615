/*
 * Browses the .jpg files found under a fixed snapshot directory, showing them as thumbnails in a
 * Gallery and the selected one large in an ImageSwitcher, and lets the user share or delete the
 * current image. onCreate fills mGallery with paths through getFilePath. ImageAdapter reads that
 * list for thumbnails, and each selection stores its index in mTempPosition and decodes the large
 * image through switcherGetView. The edit button and a long press open a dialog whose actions work
 * on mGallery at mTempPosition. After a deletion, mChanged makes both the back button and the Back
 * key return result code 1 with the remaining paths under "paths".
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;

public class PhotoActivity extends Activity implements AdapterView.OnItemSelectedListener, ViewSwitcher.ViewFactory{

	/**
	 * Id passed to showDialog; onCreateDialog builds the share/delete dialog only for this id.
	 */
	private static final int SHOWDIALOG = 111;
	private static final String IMAGEPATH = "/sdcard/snapshot/";
	private ImageSwitcher mSwitcher ;
	private Gallery mGalleryView;
	private ArrayList<String> mGallery = new ArrayList<String>();
	private ImageAdapter mImageAdapter;
	/**
	 * Starts from the "index" extra (0 if absent), then follows each gallery selection, and is the
	 * target of the dialog actions.
	 */
	private int mTempPosition;
	private Bitmap mBitmapS;
	private Bitmap mBitmapG;
	private Toast mToast;
	/**
	 * Set after the first deletion; chooses between plain RESULT_OK and result code 1 with the
	 * updated path list.
	 */
	private boolean mChanged = false;
	/**
	 * Reuses one Toast so repeated messages replace each other, posts it to the UI thread, and
	 * does nothing once the activity is finishing; the message is always shown short.
	 */
	private void showToast(final int resId) {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(PhotoActivity.this, resId,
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
        setContentView(R.layout.photo);
		mTempPosition = getIntent().getIntExtra("index", 0);
		Button mLeftBtn = (Button) findViewById(R.id.title_left);
		mLeftBtn.setVisibility(View.VISIBLE);
		mLeftBtn.setText(R.string.back);
		mLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mChanged){
					Intent intent = new Intent();
					intent.putStringArrayListExtra("paths", mGallery);
					setResult(1,intent);
				}
				else
					setResult(Activity.RESULT_OK, null);
				finish();
			}
		});
		TextView mTitle = (TextView) findViewById(R.id.title_center);
		mTitle.setText(R.string.image);
		mTitle.setVisibility(View.VISIBLE);
		
		Button mRightBtn = (Button) findViewById(R.id.title_right);
		mRightBtn.setVisibility(View.VISIBLE);
		mRightBtn.setText(R.string.edit);
		mRightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mGallery != null && !mGallery.isEmpty()) {
					showDialog(SHOWDIALOG);
				}
			}
		});
		String path="";
		String state = Environment.getExternalStorageState();
		// Without mounted external storage nothing is listed, and the switcher and gallery get no
		// factory or adapter; only a toast is shown.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			path = IMAGEPATH;
			getFilePath(path);
			mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
			mSwitcher.setFactory(this);
			mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_in));
			mSwitcher.setOutAnimation(AnimationUtils
					.loadAnimation(this, android.R.anim.fade_out));
			mSwitcher.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mGallery != null && !mGallery.isEmpty()) {
						showDialog(SHOWDIALOG);
					}
					return false;
				}
			});
			mGalleryView = (Gallery) findViewById(R.id.gallery);
			mImageAdapter = new ImageAdapter(this);
			mGalleryView.setAdapter(mImageAdapter);
			mGalleryView.setOnItemSelectedListener(this);
			// The large image is loaded through onItemSelected, not here.
			mGalleryView.setSelection(mTempPosition);
		} else {
			showToast(R.string.no_sdcard);
		}
	}

	private void getFilePath(String path) {
		if (path != null) {
			File file = new File(path);
			// The filter keeps only entries whose lowercased name ends in .jpg, so a subdirectory
			// is searched only if its own name ends that way. listFiles returns null when the path
			// is not a readable directory, which leaves the list unchanged.
			File[] fileList = file.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					if (pathname.getName().toLowerCase().endsWith(".jpg")) {
						return true;
					} else {
						return false;
					}
				}
			});
			if (fileList != null) {
				for (File temp : fileList) {
					if (temp.isDirectory()) {
						getFilePath(temp.getPath());
					} else {
						mGallery.add(temp.getPath());
					}
				}
			}
		}

	}
	
	@Override
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(Color.BLACK);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		int mGalleryItemBackground;

		public ImageAdapter(Context context) {
			mContext = context;
			// Takes the first attribute of the Gallery1 styleable as the item background resource,
			// 0 when unset, then recycles the TypedArray.
			TypedArray a = obtainStyledAttributes(R.styleable.Gallery1);
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
		}

		@Override
		public int getCount() {
			return mGallery.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the path.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = new ImageView(mContext);
			try {
				BitmapFactory.Options opts=new BitmapFactory.Options();	
				// Thumbnails are first decoded with a requested sample size of 3. If the result
				// (hs is its width, ws its height) is under 100 pixels either way, it is recycled
				// and the file decoded again without options, at full size; mBitmapG holds
				// whichever bitmap is used.
				opts.inSampleSize = 3;
				Bitmap temp = BitmapFactory.decodeFile(mGallery.get(position),opts);
				if (temp != null) {
					int hs = temp.getWidth();
					int ws = temp.getHeight();
					if (hs >= 100 && ws >= 100)
						mBitmapG = temp;
					else {
						temp.recycle();
						opts.inSampleSize = hs/3;
						mBitmapG = BitmapFactory.decodeFile(mGallery.get(position));
					}
					((ImageView) convertView).setImageBitmap(mBitmapG);
					((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_CENTER);
					((ImageView) convertView).setLayoutParams(new Gallery.LayoutParams(120,120));
					((ImageView) convertView).setBackgroundResource(mGalleryItemBackground);
	        	}
            }catch (OutOfMemoryError e) {
            }
            // When decoding returns null or runs out of memory, the view comes back without a new
            // image, so a reused view keeps its previous one.
            return (ImageView)convertView;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		mTempPosition = position;
		switcherGetView(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {

	}

	private void switcherGetView(int position) {
		try{	
			try{		
				BitmapFactory.Options opts=new BitmapFactory.Options();	
				// The large image starts at sample size 10; a result of at least 300 by 300 is
				// used as is.
				opts.inSampleSize = 10;
				Bitmap temp = BitmapFactory.decodeFile(mGallery.get(position),opts);
				if (temp != null) {
					int hs = temp.getWidth();
					int ws = temp.getHeight();
					if (hs >= 300 && ws >= 300)
						mBitmapS = temp;
					else {
						temp.recycle();
						// Otherwise the small result's width divided by 30 becomes the sample
						// size: 150 gives 5, and anything under 30 gives 0, which the decoder
						// treats as 1, that is, full size.
						opts.inSampleSize = hs/30;
						mBitmapS = BitmapFactory.decodeFile(mGallery.get(position),opts);
					}
					BitmapDrawable bd = new BitmapDrawable(this.getResources(), mBitmapS);
					mSwitcher.setImageDrawable(bd);
				}
			}catch (OutOfMemoryError e) {
			}
		} catch (Exception e) {
			// Any other exception clears the switcher, such as the index -1 reached when the only
			// remaining image is deleted. An OutOfMemoryError is swallowed by the inner catch and
			// leaves the previous image.
			mSwitcher.setImageDrawable(null);
			e.printStackTrace();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Sets the same result as the title back button, then hands the key on to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mChanged) {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("paths", mGallery);
				setResult(1, intent);
			} else
				setResult(Activity.RESULT_OK, null);
		}
		return super.onKeyDown(keyCode, event);
	}

	// Dialog operation
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// A managed dialog, built on the first showDialog call for SHOWDIALOG; it cannot be
		// cancelled, so it closes through an item or the cancel button.
		if (id == SHOWDIALOG) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.dahua).setCancelable(false)
					.setItems(R.array.select_dialog_items,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										ArrayList<Uri> uris = new ArrayList<Uri>();
										Intent emailIntent = new Intent(
												Intent.ACTION_SEND_MULTIPLE);
										Uri u = Uri.parse("file://"
												+ mGallery.get(mTempPosition));
										uris.add(u);
										emailIntent.putParcelableArrayListExtra(
												Intent.EXTRA_STREAM, uris);
										emailIntent.setType("application/octet-stream");
										startActivity(Intent.createChooser(
												emailIntent, "Email:"));
										break;
									case 1:
										File file = new File(
												mGallery.get(mTempPosition));
										if (file.exists()) {
											// The second item moves the switcher to a neighbour
											// before the path is removed. With [a, b, c] at
											// position 1, c is shown and b removed, giving [a, c],
											// where index 1 is now c; at the last position the
											// previous image is shown and the last entry removed.
											if (mTempPosition >= (mGallery.size() - 1)){
												switcherGetView(mTempPosition-1);
												mGallery.remove(mGallery.size() - 1);
											}else {
												switcherGetView(mTempPosition+1);
												mGallery.remove(mTempPosition);
											}
											mChanged = true;
											// The file is deleted only after the list update and
											// only if it still exists; the adapter is then told
											// the count changed.
											file.delete();
											mImageAdapter.notifyDataSetChanged();
											mGalleryView.setSelection(mTempPosition);
										}
										break;
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).create();
		} else {
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
