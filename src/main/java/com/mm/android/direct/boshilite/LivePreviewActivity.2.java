package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import com.mm.android.ui.widget.ColorSeekBar;
import com.mm.android.ui.widget.Configure;
import java.util.ArrayList;

public class LivePreviewActivity extends Activity implements IViewListener, 
															 IAV_NetWorkListener, 
															 IAV_PlayerEventListener, 
															 ConnectStatusListener 
{
	/**
	 * Height reserved below each video area for its label, 16 dp converted to pixels.
	 */
	private static final int TEXTHEIGHT = (int)(16.0f * Configure.screenDensity);
	/**
	 * One layout id per window; its length must match mWindows and mColors (4).
	 */
	private static final int [] mWindowRes = new int [] {
		R.id.window1, R.id.window2, R.id.window3, R.id.window4
	};

	private int mSurfaceRootWidth;
	private int mSurfaceRootHeight;
	private Window_module [] mWindows = new Window_module [4];
	private Color_module [] mColors = new Color_module [4];

	private boolean mIsPortrait = true;
	private boolean mIsFullScreen = false;
	private boolean mIsChoose = false;
	private boolean mIsOpenDialog = false;
	private boolean mSoundOn = false;
	private int mCurrentChooseId = 0;
	
	private ImageView mFlingView;
	private PopupWindow mPopupWindow;
	private SQLiteDatabase mDataBase;
	
	private ImageView mCurrentMenuView;
	private ImageView mMenuColor;
	private ImageView mColorCurrent;
	private ImageView mColorBri;
	private ImageView mColorCon;
	private ImageView mColorHue;
	private ImageView mColorSat;
	private ColorSeekBar  mColorSeekBar;

	/**
	 * Builds the four windows. Window 0 starts selected, and each surface gets a gesture detector
	 * for touch and a click handler for selection.
	 */
	private void InitSurfaceView() {
		for (int i = 0; i < mWindows.length; i++) {
			final RelativeLayout window = (RelativeLayout) findViewById(mWindowRes[i]);

			mWindows[i] = new Window_module();
			mWindows[i].surfaceRoot = window;
			mWindows[i].surfaceBack = (RelativeLayout)window.findViewById(R.id.preview_back);
			mWindows[i].surfaceView = (BasicGLSurfaceView)window.findViewById(R.id.preview_surface);
			mWindows[i].surfaceIcon = (ImageView)window.findViewById(R.id.preview_icon);
			mWindows[i].surfaceText = (TextView)window.findViewById(R.id.preview_text);
			mWindows[i].surfacePTZ = (ImageView)window.findViewById(R.id.preview_ptz);
			mWindows[i].surfaceTalk = (ImageView)window.findViewById(R.id.preview_talk);
			mWindows[i].surfaceRecord = (ImageView)window.findViewById(R.id.preview_record);

			// Init comes before sizing, and the first window is chosen before any click can change
			// mCurrentChooseId.
			mWindows[i].surfaceView.init(this);
			resertSurfaceViewSize(i);

			if (i == 0) {
				mWindows[i].choose();
				mCurrentChooseId = 0;
			} else {
				mWindows[i].unChoose();
			}

			mGestureListener gs = null;
			mGestureDetectorClass gsc = null;
			mDoubleTapListener gSurfaceListener = null;

			gs = new mGestureListener(102);
			gsc = new mGestureDetectorClass(this, gs);
			gSurfaceListener = new mDoubleTapListener();
			gsc.setOnDoubleTapListener(gSurfaceListener);

			mWindows[i].surfaceView.setOnTouchListener(gsc);

			mWindows[i].surfaceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the already selected window only sets mIsChoose and returns, so
					// selection, audio and colour state stay as they are.
					if(v == mWindows[mCurrentChooseId].surfaceView)
					{
						mIsChoose = true;
						return ;
					}
					mIsChoose = false;
					
					for (int i = 0; i < mWindows.length; i++) {
						if (v == mWindows[i].surfaceView) {
							if(i == mCurrentChooseId)
							{
								return ;
							}
							// Only one window is selected at a time; the old one is unchosen
							// before mCurrentChooseId moves to the newly tapped index.
							mWindows[mCurrentChooseId].unChoose();
							// With sound on, audio is closed on every open player and reopened
							// only on the newly selected one, so at most one window plays sound.
							if(mSoundOn)
							{
								for (int k = 0; k < mWindows.length; k++) {
									if(mWindows[k] == null)
										continue;

									if(mWindows[k].player != null)
									{
										AVNetSDK.AV_CloseAudio(mWindows[k].player);
									}
								}
								if(mWindows[i] != null)
								{
									if(mWindows[i].player != null)
									{
										AVNetSDK.AV_OpenAudio(mWindows[i].player);
									}
								}
							}
							mWindows[i].choose();

							mCurrentChooseId = i;
							break;
						}
					}
					
					// Runs after mCurrentChooseId is updated so the colour bar reflects the newly
					// selected window.
					getColorState();
				}
			});
		}

	   // A single popup image view is shared by all windows; touches outside it dismiss it.
	   mFlingView = new ImageView(this);
	   mFlingView.setAdjustViewBounds(true);
	   mFlingView.setScaleType(ImageView.ScaleType.CENTER);
	   mPopupWindow = new PopupWindow(mFlingView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	   mPopupWindow.setOutsideTouchable(true);
	}
	

	private void getColorState()
	{
		// Colour values are only fetched while the colour menu is the current menu.
		if(mCurrentMenuView != mMenuColor)
			return ;
		
		if (mWindows[mCurrentChooseId].player != null)
		{
			mColors[mCurrentChooseId].getColorConfig(mWindows[mCurrentChooseId].device, mWindows[mCurrentChooseId].num); 
			
			if(mColorCurrent == mColorBri)
			{
				mColorSeekBar.setProgress(mColors[mCurrentChooseId].mBrightness);
			}
			else if(mColorCurrent == mColorCon)
			{
				mColorSeekBar.setProgress(mColors[mCurrentChooseId].mContrast);
			}
			else if(mColorCurrent == mColorHue)
			{
				mColorSeekBar.setProgress(mColors[mCurrentChooseId].mHue);
			}
			else if(mColorCurrent == mColorSat)
			{
				mColorSeekBar.setProgress(mColors[mCurrentChooseId].mSaturation);
			}
		}
		else
		{
			// With no player in the selected window, the bar is set to 50.0.
			mColorSeekBar.setProgress(50.0f);
		}
	}

	/**
	 * Full screen doubles the base root size, e.g. 240x180 becomes 480x360. The text strip of
	 * TEXTHEIGHT is taken off the height, and the surface is 2 px smaller than its background in
	 * each dimension.
	 */
	private void resertSurfaceViewSize(int index) {
		LinearLayout.LayoutParams ll = null;

		ll = (LinearLayout.LayoutParams) mWindows[index].surfaceRoot
				.getLayoutParams();
		if (this.mIsFullScreen) {
			ll.width = mSurfaceRootWidth * 2;
			ll.height = mSurfaceRootHeight * 2;
		} else {
			ll.width = mSurfaceRootWidth;
			ll.height = mSurfaceRootHeight;
		}
		mWindows[index].surfaceRoot.setLayoutParams(ll);

		if (this.mIsPortrait) {
			int width = ll.width;
			int height = ll.height - TEXTHEIGHT;
			mWindows[index].surfaceBack.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			mWindows[index].surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(width - 2, height - 2));
		} else {
			int width = ll.width;
			int height = ll.height - TEXTHEIGHT;
			mWindows[index].surfaceBack.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			mWindows[index].surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(width - 2, height - 2));
		}
	}
	/**
	 * Does nothing while the list is already open or while the database is locked by any thread.
	 */
	private void openDeviceList() {
		if (mIsOpenDialog
				|| mDataBase.isDbLockedByOtherThreads()
				|| mDataBase.isDbLockedByCurrentThread())
			return;
		// Passes the local ids of windows that have a player, so the list can tell which channels
		// are already open.
		ArrayList<Integer> openChannelList = new ArrayList<Integer>();
		for (int i = 0; i < mWindows.length; i++) {
			if(mWindows[i].player != null)
				openChannelList.add(mWindows[i].localId);
		}
		Intent i = new Intent();
		i.putIntegerArrayListExtra("openChannels", openChannelList);
		i.setClass(this, DeviceListActivity.class);
		startActivityForResult(i, 101);
		mIsOpenDialog = true;
		// Rendering is paused on open windows while the device list is shown.
		for (int i2 = 0; i2 < mWindows.length; i2++) {
			if(mWindows[i2].player != null)
				mWindows[i2].surfaceView.enableRender(false);
		}
	}

}
