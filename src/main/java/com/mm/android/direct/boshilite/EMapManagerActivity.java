/*
 * Edits one e-map row in devicechannel.db. The picture comes either from a newly picked content
 * Uri, which takes precedence, or from the stored file path. showMap decodes that picture, fits it
 * into the layout and sets mScale. addChannelView then turns each channel's stored fractions into
 * pixel positions using that scale, and dragging an icon writes new fractions back, so the saved
 * places depend on neither the screen nor the decoded bitmap size. Nothing reaches the database
 * until the name dialog returns and save runs; leaving with back discards every change.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Adds ("add" true) or edits one e-map: its picture, the channels bound to it and their places on
 * the map. Saving asks for the name and writes the emap row, with "desc" as "channelId,x,y::..."
 * where x, y are the icon's top-left offset from the map centre as fractions of the picture's
 * width and height, the form EMapShowActivity reads. A bound channel tapped plays in
 * EMapRealPlayActivity.
 */
public class EMapManagerActivity extends Activity {

	private static final int OPENDEVICE = 101;
	private static final int OPENNAME = 102;
	private static final int OPENPICTURE = 103;
	private static final String EMAPPATH = "/sdcard/.boshilite/emap/";

	private SQLiteDatabase mDataBase;
	private boolean mAdd;
	/**
	 * The row id from the caller; only the update in save uses it.
	 */
	private int mId;
	private String mName;
	/**
	 * The stored picture file of an existing map; null for a new map.
	 */
	private String mPath;
	private Uri mPictureUri;
	private Bitmap mBitmap;
	/**
	 * Screen pixels per bitmap pixel for the fitted map. It is recomputed on every showMap, and
	 * both the fraction-to-pixel and the pixel-to-fraction conversions use it.
	 */
	private float mScale;
	private AbsoluteLayout mEmapLayout;
	/**
	 * Bound channels, in the order save writes them into desc; each element also keeps its icon
	 * view.
	 */
	private ArrayList<EmapChannelElement> mChannelList = new ArrayList<EmapChannelElement>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emap_manager);
		mDataBase = openOrCreateDatabase("devicechannel.db", MODE_PRIVATE, null);
		mAdd = getIntent().getBooleanExtra("add", true);
		mId = getIntent().getIntExtra("id", -1);
		mName = getIntent().getStringExtra("name");
		mPath = getIntent().getStringExtra("path");
		String desc = getIntent().getStringExtra("desc");
		// For example, "12,0.1,-0.2::15,0,0" binds channel 12 right of and above the centre, and
		// channel 15 at the centre. A null or empty desc binds no channel.
		if (desc != null && desc.length() > 0) {
			String[] all = desc.split("::");
			for (int i = 0; i < all.length; i++) {
				String[] elem = all[i].split(",");
				addChannel(Integer.parseInt(elem[0]), Double.parseDouble(elem[1]),
						Double.parseDouble(elem[2]));
			}
		}
		// Must run before the post below, because initUI is where mEmapLayout is looked up.
		initUI();
		// The map is fitted to the layout, so it is shown once the layout has its size.
		mEmapLayout.post(new Runnable() {
			@Override
			public void run() {
				showMap();
			}
		});
	}

	private void initUI() {
		Button left = (Button) findViewById(R.id.title_left);
		left.setText(R.string.back);
		left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.title_center);
		if (mName != null) {
			title.setText(mName);
		} else {
			title.setText(R.string.emap_config);
		}
		Button right = (Button) findViewById(R.id.title_right);
		right.setText(R.string.save);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBitmap == null) {
					Toast.makeText(EMapManagerActivity.this, R.string.emap_picture_null, Toast.LENGTH_SHORT).show();
					return;
				}
				Intent i = new Intent();
				// Opens the name dialog (type 3), prefilled with the current name. Its emapName
				// comes back under OPENNAME and triggers save.
				i.putExtra("type", 3);
				i.putExtra("name", mName);
				i.setClass(EMapManagerActivity.this, DialogActivity.class);
				startActivityForResult(i, OPENNAME);
			}
		});

		findViewById(R.id.emap_manager_picture).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType("image/*");
				startActivityForResult(i, OPENPICTURE);
			}
		});
		findViewById(R.id.emap_manager_bind).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Placing an icon needs mBitmap, so binding a channel without a picture is
				// refused.
				if (mBitmap == null) {
					Toast.makeText(EMapManagerActivity.this, R.string.emap_picture_null, Toast.LENGTH_SHORT).show();
					return;
				}
				// The channels already on this map, passed to the picker as openChannels.
				ArrayList<Integer> ids = new ArrayList<Integer>();
				for (EmapChannelElement e : mChannelList) {
					ids.add(e.channelId);
				}
				Intent i = new Intent();
				i.putExtra("type", "emap");
				i.putIntegerArrayListExtra("openChannels", ids);
				i.setClass(EMapManagerActivity.this, DeviceListActivity.class);
				startActivityForResult(i, OPENDEVICE);
			}
		});
		mEmapLayout = (AbsoluteLayout) findViewById(R.id.emap_manager_root);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// DeviceListActivity returns 1 when it was rotated, meaning nothing was chosen.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == OPENPICTURE) {
			// The bound channels are kept, and their fractions are placed again on the new
			// picture.
			mPictureUri = data.getData();
			showMap();
		} else if (requestCode == OPENDEVICE) {
			// A new channel starts at the map centre.
			addChannelView(addChannel(data.getIntExtra("channelId", -1), 0, 0));
		} else if (requestCode == OPENNAME) {
			save(data.getStringExtra("emapName"));
		}
	}

	/**
	 * Records the channel and its place as fractions; addChannelView fills in the pixel start
	 * point later.
	 */
	private EmapChannelElement addChannel(int channelId, double xInParent, double yInParent) {
		EmapChannelElement e = new EmapChannelElement();
		e.channelId = channelId;
		e.channelParam = new WindowParam(xInParent, yInParent, new Point(0, 0), null, null);
		mChannelList.add(e);
		return e;
	}

	private Bitmap decodeMap(int sampleSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		// A picked Uri wins over the stored path, so a newly chosen picture is shown even for an
		// existing map.
		InputStream in = mPictureUri != null ? getContentResolver().openInputStream(mPictureUri)
				: new FileInputStream(mPath);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * Shows the picture fitted and centred in the layout, as EMapShowActivity first shows it, with
	 * the channel icons on it.
	 */
	private void showMap() {
		mEmapLayout.removeAllViews();
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (mPictureUri == null && mPath == null) {
			return;
		}
		try {
			try {
				mBitmap = decodeMap(1);
			} catch (OutOfMemoryError e) {
				// If the full-size decode runs out of memory, the picture is decoded again with
				// inSampleSize 3. mScale comes from whichever bitmap results, so saved fractions
				// still land on the same spots.
				mBitmap = decodeMap(3);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// After a read failure mBitmap is still null, and the layout stays empty.
		if (mBitmap == null) {
			return;
		}
		int width = mEmapLayout.getWidth();
		int height = mEmapLayout.getHeight();
		// Example: a 1000x800 layout and a 2000x1000 bitmap give mScale = min(0.5, 0.8) = 0.5, so
		// the map is drawn 1000x500 and centred.
		mScale = Math.min((float) width / mBitmap.getWidth(), (float) height / mBitmap.getHeight());
		ImageView mapView = new ImageView(this);
		mapView.setScaleType(ScaleType.FIT_CENTER);
		mapView.setImageBitmap(mBitmap);
		// The image view fills the whole layout, and FIT_CENTER draws the bitmap at mScale in its
		// middle, so the layout centre is also the map centre.
		mEmapLayout.addView(mapView, new AbsoluteLayout.LayoutParams(width, height, 0, 0));
		for (EmapChannelElement e : mChannelList) {
			addChannelView(e);
		}
	}

	private void addChannelView(EmapChannelElement e) {
		Point start = e.channelParam.start;
		// Continuing the example, xInParent 0.1 and yInParent -0.2 give x = 2000*0.1*0.5 + 500 =
		// 600 and y = 1000*-0.2*0.5 + 400 = 300. That point is the icon's top-left corner.
		start.x = (int) (mBitmap.getWidth() * e.channelParam.xInParent * mScale) + mEmapLayout.getWidth() / 2;
		start.y = (int) (mBitmap.getHeight() * e.channelParam.yInParent * mScale) + mEmapLayout.getHeight() / 2;
		ImageView channelView = new ImageView(this);
		channelView.setImageResource(R.drawable.emap_bind_nor);
		channelView.setOnTouchListener(new ChannelTouchListener(e));
		mEmapLayout.addView(channelView, new AbsoluteLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, start.x, start.y));
		e.channelView = channelView;
	}

	/**
	 * Dragging an icon moves it; a tap opens the channel's live view, a long press without a move
	 * offers to unbind it.
	 */
	class ChannelTouchListener implements OnTouchListener {
		private EmapChannelElement mElement;
		private float mDownX;
		private float mDownY;
		private boolean mMoved;

		ChannelTouchListener(EmapChannelElement e) {
			mElement = e;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Offsets from the press point in raw screen coordinates; they mean something only
			// after ACTION_DOWN has stored that point.
			int dx = (int) (event.getRawX() - mDownX);
			int dy = (int) (event.getRawY() - mDownY);
			Point start = mElement.channelParam.start;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getRawX();
				mDownY = event.getRawY();
				mMoved = false;
				((ImageView) v).setImageResource(R.drawable.emap_bind_chose);
				break;
			case MotionEvent.ACTION_MOVE:
				// A movement of more than 5 pixels on either axis counts as a drag, which rules
				// out both the tap and the long press at release.
				if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
					mMoved = true;
				}
				// The icon follows the finger, but start stays unchanged until release.
				v.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT, start.x + dx, start.y + dy));
				break;
			case MotionEvent.ACTION_UP:
				((ImageView) v).setImageResource(R.drawable.emap_bind_nor);
				if (mMoved) {
					// The stored point takes the final offset and is turned back into fractions.
					// For example, start.x 600 gives (600 - 500) / (2000 * 0.5) = 0.1.
					start.x += dx;
					start.y += dy;
					mElement.channelParam.xInParent = (start.x - mEmapLayout.getWidth() / 2)
							/ (mBitmap.getWidth() * mScale);
					mElement.channelParam.yInParent = (start.y - mEmapLayout.getHeight() / 2)
							/ (mBitmap.getHeight() * mScale);
				} else if (event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
					showUnbindDialog(mElement);
				} else {
					openLive(mElement.channelId);
				}
				break;
			}
			return true;
		}
	}

	/** Live view of a bound channel, titled with the map's name. */
	private void openLive(int channelId) {
		// Joins the channel to its device to get the channel number and both names; if no row
		// matches, nothing opens.
		Cursor c = mDataBase.rawQuery("SELECT c.num,c.name,d.devicename FROM channels c,devices d WHERE d.id = c.did AND c.id = ?",
				new String[] { String.valueOf(channelId) });
		if (c.moveToNext()) {
			Intent i = new Intent(this, EMapRealPlayActivity.class);
			i.putExtra("id", channelId);
			i.putExtra("num", c.getInt(0));
			i.putExtra("textName", c.getString(2) + " - " + c.getString(1));
			// The title bar holds the map's name, or the config string for a new map.
			i.putExtra("title", ((TextView) findViewById(R.id.title_center)).getText().toString());
			startActivity(i);
		}
		c.close();
	}

	private void showUnbindDialog(final EmapChannelElement e) {
		new AlertDialog.Builder(this).setTitle(R.string.dahua).setMessage(R.string.emap_unbind)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the screen and the list change here; the database catches up when
						// save runs.
						mEmapLayout.removeView(e.channelView);
						mChannelList.remove(e);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/**
	 * A newly picked picture is copied into the app's e-map folder, since EMapGridtActivity
	 * deletes the file when the map is deleted; the copy it replaces is deleted.
	 */
	private void save(String name) {
		// Without a new pick, the stored path is kept as it is.
		String path = mPath;
		if (mPictureUri != null) {
			new File(EMAPPATH).mkdirs();
			path = EMAPPATH + System.currentTimeMillis();
			try {
				InputStream in = getContentResolver().openInputStream(mPictureUri);
				OutputStream out = new FileOutputStream(path);
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.exception_error, Toast.LENGTH_SHORT).show();
				return;
			}
			// The old picture file is deleted only after the new copy has been written.
			if (mPath != null) {
				new File(mPath).delete();
			}
		}
		// Builds desc in the form onCreate parses: id,x,y for each channel, joined by ::, in list
		// order. With no channels it is an empty string.
		StringBuilder desc = new StringBuilder();
		for (EmapChannelElement e : mChannelList) {
			if (desc.length() > 0) {
				desc.append("::");
			}
			desc.append(e.channelId).append(",").append(e.channelParam.xInParent)
					.append(",").append(e.channelParam.yInParent);
		}
		// mAdd decides between inserting a new row and rewriting row mId.
		if (mAdd) {
			mDataBase.execSQL("INSERT INTO emap(name,path,\"desc\") VALUES(?,?,?)",
					new Object[] { name, path, desc.toString() });
		} else {
			mDataBase.execSQL("UPDATE emap SET name = ?,path = ?,\"desc\" = ? WHERE id = ?",
					new Object[] { name, path, desc.toString(), mId });
		}
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Frees the decoded picture and closes the database opened in onCreate.
		mEmapLayout.removeAllViews();
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}
		super.onDestroy();
	}
}
