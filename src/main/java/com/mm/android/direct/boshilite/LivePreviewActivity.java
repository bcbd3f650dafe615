/*
 * Runs a four-window live video preview. It reads remembered window assignments and saved groups
 * from a local SQLite database, logs in to devices through AVNetSDK on background threads, and
 * starts real-time streams into the GL surface views. Worker threads report progress back to the
 * UI thread through mHandler messages such as STARTOPEN, REALPLAYSUCESS, REALPLAYFAILED and the
 * timer refresh ticks, while SDK callbacks that touch views switch threads with runOnUiThread.
 * Logged-in device handles are cached in mDeviceList, which is guarded by locking on the list
 * itself, and checkForHasChannel logs a device out once no playing window and no talk session
 * still uses it. Menus, pager pages, gestures and PTZ listeners all act on the window at
 * mCurrentChooseId, and onCreate must run InitData before InitUIView because the views are sized
 * from values InitData computes.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_Audio_Format;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_IN_RealPlay;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import com.mm.android.ui.widget.ColorSeekBar;
import com.mm.android.ui.widget.Configure;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Live preview screen showing up to four channel windows.
 */
@SuppressWarnings(
{ "deprecation" })
public class LivePreviewActivity extends Activity implements IViewListener,
		IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener {
	// Pager adapter whose pages are the views held directly in the supplied list. Menu handlers
	// clear and refill that same list and then call notifyDataSetChanged. Because getItemPosition
	// always answers POSITION_NONE, the pager drops every page and builds them again, so a stale
	// page from the previous menu is never left on screen.
	private class ViewPagerAdapter extends PagerAdapter {
		/**
		 * The same list object as mSwitchList, so changes made by the menu click handlers are seen
		 * here without passing a new list.
		 */
		private List<View> viewList;

		public ViewPagerAdapter(List<View> viewList) {
			this.viewList = viewList;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		/**
		 * Adds the page view at index 0 of the pager and returns the view itself as the page key;
		 * isViewFromObject then matches views to keys by identity.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {
			((ViewPager) collection).addView(viewList.get(position), 0);
			return viewList.get(position);
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		/**
		 * Answering POSITION_NONE for every page makes each notifyDataSetChanged call rebuild the
		 * whole pager, which the menu switch relies on when it swaps the page set.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	// Handler message codes and activity request codes. Several values match literals used
	// elsewhere: 101, 108, 110 and 119 are the request codes checked in onActivityResult.
	// FreshTimerTask is built with 109 for talk ticks, 116 for record ticks and 118 for wheel
	// ticks, and 120 is sent for HIDEGROUPTEXT.
	private static final int POINTREFRESH = 104;
	private static final int OPENDEVICE = 101;
	private static final int LOGINDEVICEFAILED = 105;
	private static final int OPENGROUP = 108;
	private static final int REALPLAYSUCESS = 107;
	private static final int REALPLAYFAILED = 106;
	private static final int BASECOUNT = 100;
	// Reasons passed to close; they pick the caption shown after a window stops. NORMALCLOSE is
	// 100 + 11 = 111, the same value as the 0x6f sent by the home close button and the literal
	// that close compares against.
	private static final int NORMALCLOSE = BASECOUNT + 11;
	private static final int DISCONNECTCLOSE = BASECOUNT + 12;
	private static final int NOTSUPPORTCLOSE = BASECOUNT + 13;
	private static final int LOWMEMORYCLOSE = BASECOUNT + 14;
	private static final int NOTSUPPORTRESOLUTIONCLOSE = BASECOUNT + 16;
	private static final int STARTOPEN = BASECOUNT + 17;
	// Number of preview windows. It sizes every per-window array, and several loops and SQL
	// bindings elsewhere are written with the literal 4, so they assume this value.
	private static final int WINDOWCOUNT = 4;
	private static final int TALKREFRESH = 109;
	private static final int RECORDREFRESH = 116;
	private static final int OPENTALKLIST = BASECOUNT + 10;
	// Returns each channel flagged isplay = 1 together with its device name. The columns are
	// channel id, device name, channel name and playNum, and InitData reads playNum as the window
	// index the channel was last shown in.
	private static final String PRE_SQL = "SELECT c.id,d.devicename,c.name,c.playNum FROM (SELECT id ,did,name,playnum FROM channels WHERE isplay = 1 )c ,devices d WHERE c.did = d.id";
	private static final String DATABASENAME = "devicechannel.db";
	private static final String PICTUREPATH = "/sdcard/snapshot/";
	private static final String THREADNAME = "LivePreviewThread_";
	private static final int IMAGEQUALITY = 100;
	private static final int SURFACEGESTURE = 102;
	private static final int GROUPGESTURE = 118;
	private static final int OPENPOINT = 119;
	private static final int HIDEGROUPTEXT = 120;
	// TYPEPRE and TYPEGROUP match the type argument playChannels accepts: 1 restores remembered
	// channels and 0 opens a group or list selection.
	private static final int SUBTYPE = 1;
	private static final int TYPEPRE = 1;
	private static final int TYPEGROUP = 0;
	// Gesture thresholds in pixels, pixels per second, milliseconds and pixels. The same numbers
	// appear as literals in onFling (40, 100, 600) and in the pinch test (150).
	private static final int FLING_MIN_DISTANCE = 40;
	private static final int FLING_MIN_VELOCITY = 100;
	private static final int FLING_MIN_TIME = 600;
	private static final int SCALE_MIN_DISTANCE = 150;
	// Order matters for the landscape PTZ gallery. Positions 0 to 3 are the direction buttons,
	// whose index is passed straight to CloudTouchListener as the PTZ command. Positions 4 to 9
	// are mapped to PTZ types in the gallery click switch, and position 10 opens the preset
	// dialog.
	private static final int[] cloudImage = { R.drawable.cloud_hor_up_selsector,
			R.drawable.cloud_hor_down_selsector,
			R.drawable.cloud_hor_left_selsector,
			R.drawable.cloud_hor_right_selsector,
			R.drawable.cloud_hor_zoomin_selsector,
			R.drawable.cloud_hor_zoomout_selsector,
			R.drawable.cloud_hor_point1_selsector,
			R.drawable.cloud_hor_point2_selsector,
			R.drawable.cloud_hor_circle1_selsector,
			R.drawable.cloud_hor_circle2_selsector,
			R.drawable.cloud_hor_point_selsector };
	// Layout ids of the four window containers; the array index is the window number used
	// throughout.
	private static final int[] mWindowRes = { R.id.window1, R.id.window2,
			R.id.window3, R.id.window4 };
	// Two-frame icon pairs: frame 0 is the idle image and frame 1 the active image that the
	// refresh messages switch to.
	private static final int[] mTalkingIcon = { R.drawable.calling1,
			R.drawable.calling2 };
	private static final int[] mRecordIcon = { R.drawable.camera_1,
			R.drawable.camera_2 };
	private static final int[] mGroupWheelRes = { R.drawable.wheel_1,
			R.drawable.wheel_2 };
	// Height in pixels reserved under each video for its caption: 16 dp scaled by
	// Configure.screenDensity. For example, a density of 2.0 gives 32 px.
	private static final int TEXTHEIGHT = (int) (16 * Configure.screenDensity);
	// Static handle to the live activity, set in onCreate and cleared in the finally block of
	// onDestroy.
	public static LivePreviewActivity instance = null;
	private LinearLayout mHeightScreenMenu;
	private LinearLayout mWidthScreenMenu;
	private RelativeLayout mTitleLayout;
	private LinearLayout mMenuSecondSwitch;
	private ImageView mMenuHome;
	private TextView mCurrentTimeText;
	private ImageView mMenuFavorite;
	private ImageView mMenuCloud;
	private ImageView mMenuColor;
	private ImageView mMenuAlarm;
	private View mMenuSecondHome;
	private View mMenuSecondFavorite;
	private View mHorFavorite;
	private View mMenuSecondPTZ;
	private View mMenuSecondCloud;
	private View mMenuSecondColor;
	private ViewPagerAdapter mViewAdapter;
	private ViewPager mViewPager;
	private Gallery mGallery;
	private LinearLayout mMenuMoreLayout;
	private RelativeLayout mFunctionLayout;
	private MsgHelper mHelper;
	private InputMethodManager mInputManager;
	// One module per pane. It holds the player and device handles, the local channel id, the
	// device channel number, the playing and recording flags and the pane's views. A non-null
	// player is the test used everywhere for whether a window is open.
	private Window_module[] mWindows = new Window_module[WINDOWCOUNT];
	// Per-window colour settings, indexed like mWindows and filled in InitCloudAndFunctionPanel.
	private Color_module[] mColors = new Color_module[WINDOWCOUNT];
	// Timer and task pairs for the talk indicator blink, the burst capture and the group wheel
	// animation. Each pair is cancelled and cleared together.
	private Timer mTalkTimer;
	private TimerTask mTalkTimerTask;
	private Timer mCaptureTimer;
	private TimerTask mCaptureTimerTask;
	private Timer mWheelTimer;
	private TimerTask mWheelTimerTask;
	private ColorSeekBar mColorSeekBar;
	// Handed to UIUtility.waitUpdateExit when the screen exits.
	private ArrayList<Thread> mUpdateList = new ArrayList<Thread>();
	// Cache of logged-in device handles. Worker threads in loginDevice, SDK callbacks and the UI
	// thread all touch it, so every access locks on the list itself. loginDevice reuses an entry
	// whose IP and port match.
	private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();
	// Each entry is a single-entry map from a four-slot channel id array to a four-slot name
	// array, where the slot is the window index and -1 marks an empty slot. mGroupNames holds the
	// group names at the same positions.
	private ArrayList<HashMap<Integer[], String[]>> mGroupList = new ArrayList<HashMap<Integer[], String[]>>();
	private ArrayList<String> mGroupNames = new ArrayList<String>();
	private ProgressDialog mProgressDialog = null;
	private SQLiteDatabase mDataBase;
	private boolean mIsPortrait = true;
	private boolean mIsFullScreen = false;
	// mIsChoose is set by the surface click listener when the tapped window was already selected;
	// only then does a confirmed single tap on an empty window open the device list.
	private boolean mIsChoose = false;
	// Set while a group swipe is loading, so a second swipe cannot start another load over it.
	private boolean mIsFling = false;
	// Set while a child activity or the alarm popup is showing. It is cleared in onActivityResult
	// or when the popup is dismissed, and it stops a second dialog from opening on top.
	private boolean mIsOpenDialog = false;
	private boolean mIsTalking = false;
	// Pixels taken off the portrait window height. It is 25 by default, and getSurfaceSize raises
	// it to 47 on small screens.
	private int mLowSizeHeight = 25;
	// Index 0 to 3 of the selected window. Nearly every menu, gesture and PTZ action targets this
	// window, and worker threads read it when they run, not when they are started.
	private int mCurrentChooseId = 0;
	private int mThreadIndex = 0;
	// PTZ step sent as nParam2, read from the "ptz" preference at startup and again in onResume.
	private int mPTZStep = 5;
	private AlarmPopWindow mAlarmPopwindow;
	// Timestamps used to ignore flings that come within 600 ms of the previous fling or pinch.
	private long mStartFlingTime = 0;
	private long mEndFlingTime = 0;
	// Index into mGroupList of the group last opened by a wheel swipe; it wraps at both ends.
	private int mGroupCurrentId = 0;
	// The active bottom menu icon. Menu handlers compare against it to ignore repeat taps, and
	// clearPreMenuIcon uses it to restore the unpressed image.
	private ImageView mCurrentMenuView;
	// plays the capture sound
	private MusicTool mMusicCapture;
	// Shows the fling or zoom arrow over the video for 500 ms.
	private PopupWindow mPopupWindow;
	private ImageView mFlingView;
	private TextView mGroupText;
	private ImageView mGroupWheel;
	private ImageView mColorCurrent;
	private ImageView mColorHue;
	private ImageView mColorBri;
	private ImageView mColorSat;
	private ImageView mColorCon;
	// Database id of the device used for talk, or -1 when there is none. It is passed to the talk
	// device list so the list can mark the current one.
	private int mTalkDeviceId = -1;
	// 0 takes a single snapshot; 1 and 2 take bursts of 3 and 5 shots through CaptureTimerTask.
	private int mCaptureMode = 0;
	private int mSdkVersion = 0;
	private float mDensity = 1.0f;
	private Animation mAnimation;
	private PopupWindow mTimeWindow;
	private ImageView menu_hor_talk;
	// mTalkDevice keeps its device logged in, because both checkForHasChannel overloads treat it
	// as still used. mTalk is the SDK talk session handle, non-null only while talking.
	private AV_HANDLE mTalkDevice;
	private AV_HANDLE mTalk;
	private Toast mToast;
	private Activity mActivity;
	// Size in pixels of one window in the 2×2 grid, computed by getSurfaceSize. Full-screen
	// doubles both values.
	private int mSurfaceRootHeight;
	private int mSurfaceRootWidth;
	// Channel remembered for each window, loaded from isplay/playNum and rewritten by
	// saveOnePlayer. -1 means nothing is remembered, and these ids are used to reopen channels.
	private int[] nowIds = new int[WINDOWCOUNT];
	private String[] nowNames = new String[WINDOWCOUNT];
	// Pages currently in the pager: one page for the home menu and two for the PTZ menu.
	private List<View> mSwitchList = new ArrayList<View>();
	private List<ImageView> mSwitchIconList = new ArrayList<ImageView>();
	private ImageView mMenuHomeTalk;
	private ImageView mMenuHomeSound;
	// While on, only the selected window's audio is open; selecting another window moves the audio
	// to it.
	private boolean mSoundOn = false;
	// Guards the memory-channel buttons so a new open request is ignored until the previous one
	// has finished.
	private boolean mCanClick = true;
	private ImageView menu_hor_sound;

	// parseConfigXml and checkInit run before super.onCreate. InitData must precede InitUIView
	// because the views are sized from values it computes. When launched with the "favorite"
	// extra, the given channel plays in window 0, which InitSurfaceView has just selected,
	// captioned "deviceName - channelName".
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UIUtility.parseConfigXml(this);
		UIUtility.checkInit(this);
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.preview);
		InitData();
		InitUIView();
		Intent data = this.getIntent();
		if (data != null) {
			boolean favorite = data.getBooleanExtra("favorite", false);
			if (favorite) {
				int localChannelId = data.getIntExtra("channelId", -1);
				int channelNum = data.getIntExtra("channelNum", 0);
				String textName = data.getStringExtra("deviceName") + " - "
						+ data.getStringExtra("channelName");
				playChannel(localChannelId, textName, channelNum);
			}
		}
	}

	// May be called from several finishing worker threads. Clearing the field after dismissing
	// means a later call finds null and does nothing.
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	// Sets up state in order. Screen sizes are computed before any view is sized, and the database
	// is opened before the group list and the remembered-channel query run. nowIds is filled with
	// -1 so windows without a saved row stay empty. For example, a row with id 12 and playNum 2
	// gives nowIds[2] = 12 and nowNames[2] = "device - channel".
	private void InitData() {
		mHelper = MsgHelper.instance();
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		getSurfaceSize();
		mSdkVersion = Build.VERSION.SDK_INT;
		mDataBase = openOrCreateDatabase(DATABASENAME, Context.MODE_PRIVATE,
				null);
		mMusicCapture = new MusicTool(this);
		mMusicCapture.SetRes(0, R.raw.capture);
		SharedPreferences settings = getSharedPreferences("dss_config",
				Context.MODE_PRIVATE);
		mPTZStep = settings.getInt("ptz", 5);
		mCaptureMode = settings.getInt("captureMode", 0);
		getGroupData();
		Arrays.fill(nowIds, -1);
		// column 3 is the preview window number the channel plays in
		Cursor cursor = mDataBase.rawQuery(PRE_SQL, null);
		while (cursor.moveToNext()) {
			// Rows with a negative playNum are not tied to any window and are skipped.
			if (cursor.getInt(3) >= 0) {
				nowIds[cursor.getInt(3)] = cursor.getInt(0);
				nowNames[cursor.getInt(3)] = cursor.getString(1) + " - "
						+ cursor.getString(2);
			}
		}
		cursor.close();
		mActivity = this;
	}

	// Derives one grid cell's size from the display. Portrait 720×1280 gives a width of 720/2 =
	// 360 and a height of 360 - 25 = 335. Landscape 1280×720 has 1280*3 > 720*4, so it adds 20;
	// the height is 360 and the width is 360*4/3 + 20 = 500. A 320×480 screen is small, so the
	// portrait height becomes 160 - 47 = 113.
	private void getSurfaceSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		mIsPortrait = screenWidth <= screenHeight;
		if (screenWidth < 480 && screenHeight < 800 || screenWidth < 800
				&& screenHeight < 480) {
			mLowSizeHeight = 47;
		}
		if (mIsPortrait) {
			mSurfaceRootWidth = screenWidth / 2;
			mSurfaceRootHeight = mSurfaceRootWidth - mLowSizeHeight;
		} else {
			int extLen = 0;
			if (screenWidth * 3 > screenHeight * 4) {
				extLen = 20;
			}
			mSurfaceRootHeight = screenHeight / 2;
			mSurfaceRootWidth = mSurfaceRootHeight * 4 / 3 + extLen;
		}
	}

	// Rebuilds the group lists from the groups table. A channelMap such as "12&1,15&3" puts
	// channel 12 in slot 0 and channel 15 in slot 2, because the window number after '&' is
	// 1-based. A channel that no longer exists matches no row, so its slot stays -1 with no name.
	// Errors are printed, and the finally block closes any cursor left open.
	private void getGroupData() {
		mGroupList.clear();
		mGroupNames.clear();
		String groupSQL = "select channelMap,name from groups";
		Cursor cursor = mDataBase.rawQuery(groupSQL, null);
		try {
			while (cursor.moveToNext()) {
				Integer[] channelIds = new Integer[WINDOWCOUNT];
				String[] names = new String[WINDOWCOUNT];
				Arrays.fill(channelIds, Integer.valueOf(-1));
				// channelMap holds "channelId&previewNum" pairs separated by commas
				String[] channels = cursor.getString(0).split(",");
				String name = cursor.getString(1);
				for (int i = 0; i < channels.length; i++) {
					String[] maps = channels[i].split("&");
					int channelId = Integer.valueOf(maps[0]);
					int previewNum = Integer.valueOf(maps[1]);
					String groupChannelSQL = "SELECT c.name,d.devicename FROM channels c,devices d WHERE d.id = c.did AND c.id = "
							+ channelId;
					Cursor cursor2 = mDataBase.rawQuery(groupChannelSQL, null);
					while (cursor2.moveToNext()) {
						String perviewName = cursor2.getString(1) + " - "
								+ cursor2.getString(0);
						channelIds[previewNum - 1] = channelId;
						names[previewNum - 1] = perviewName;
					}
					cursor2.close();
				}
				HashMap<Integer[], String[]> groupMap = new HashMap<Integer[], String[]>();
				groupMap.put(channelIds, names);
				mGroupList.add(groupMap);
				mGroupNames.add(name);
			}
			cursor.close();
			cursor = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	// InitMenu must run before the orientation layout, because getHeightScreen and getWidthScreen
	// use the gallery, the menus and the favourite panels it finds.
	private void InitUIView() {
		InitTitle();
		InitSurfaceView();
		InitCloudAndFunctionPanel();
		InitMenu();
		if (mIsPortrait) {
			getHeightScreen();
		} else {
			getWidthScreen();
		}
	}

	// The back image calls exit(false), which saves the window assignments, stops every stream and
	// logs out all devices.
	private void InitTitle() {
		mTitleLayout = (RelativeLayout) findViewById(R.id.titie_layout);
		((TextView) findViewById(R.id.title_center)).setText(R.string.preview);
		((Button) findViewById(R.id.title_left)).setVisibility(View.INVISIBLE);
		ImageView left = (ImageView) findViewById(R.id.title_left_image);
		left.setVisibility(View.VISIBLE);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exit(false);
			}
		});
	}

	// Safe to call from worker threads because the work is posted to the UI thread. A single Toast
	// is reused, so rapid messages replace each other instead of queuing. Nothing is shown once
	// the activity is finishing.
	private void showToast(final int resId) {
		if (!isFinishing()) {
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(LivePreviewActivity.this, resId,
								Toast.LENGTH_SHORT);
					}
					mToast.setText(resId);
					mToast.show();
				}
			});
		}
	}

	// Created during construction on the main thread, so handleMessage runs on the UI thread;
	// worker threads and timer tasks reach the views only by sending it messages. The time counter
	// is shared by the talk and wheel cases, and the wheel alternates its frame on time % 2.
	// Exceptions are caught so a bad window index does not end the app.
	private Handler mHandler = new Handler() {
		int time = 0;

		public void handleMessage(Message msg) {
			try {
				int num;
				switch (msg.what) {

				// The message carries a string resource id picked by MsgHelper from the login
				// error code.
				case LOGINDEVICEFAILED:
					int resId = msg.getData().getInt("resId");
					showToast(resId);
					break;
				// Shows the placeholder background and the error caption. Five seconds later the
				// caption is cleared, but only if the window is still not playing, so a channel
				// reopened in the meantime keeps its own name.
				case REALPLAYFAILED:
					num = msg.getData().getInt("num");
					final String textName = msg.getData()
							.getString("textName");
					mWindows[num].showSurfaceBack();
					mWindows[num].surfaceText.setText(textName);
					final int index = num;
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mWindows[index].player == null
									&& mWindows[index] != null
									&& mWindows[index].surfaceText != null) {
								mWindows[index].surfaceText.setText("");
							}
						}
					}, 5000);
					break;
				// Hides the placeholder and shows the channel name. The PTZ badge appears only
				// when the channel's isPTZ column was 1.
				case REALPLAYSUCESS:
					num = msg.getData().getInt("num");
					String textName2 = msg.getData().getString("textName");
					mWindows[num].hideSurfaceBack();
					mWindows[num].surfaceText.setText(textName2);
					int isPTZ = msg.getData().getInt("isPTZ");
					if (isPTZ == 1) {
						mWindows[num].surfacePTZ.setVisibility(View.VISIBLE);
					} else {
						mWindows[num].surfacePTZ.setVisibility(View.GONE);
					}
					break;

				// Sent once a second by the talk timer; the talk icon goes back to the idle frame
				// once the timer has been cleared.
				case TALKREFRESH:
					time++;
					int n = msg.getData().getInt("num");
					mWindows[n].surfaceTalk.setImageResource(mTalkingIcon[1]);
					if (mTalkTimer == null) {
						mWindows[n].surfaceTalk
								.setImageResource(mTalkingIcon[0]);
					}
					break;
				// Sent once a second by the record timer. The active frame is shown, and the idle
				// frame returns once the window's recording flag is off.
				case RECORDREFRESH:
					int curNum = msg.getData().getInt("num");
					mWindows[curNum].surfaceRecord
							.setImageResource(mRecordIcon[1]);
					if (!mWindows[curNum].bRecording) {
						mWindows[curNum].surfaceRecord
								.setImageResource(mRecordIcon[0]);
						mWindows[curNum].surfaceRecord.setVisibility(View.VISIBLE);
					}
					break;
				// Sent before each connection attempt; arg1 is the window index. It clears the old
				// caption and hides the placeholder.
				case STARTOPEN:
					int startNum = msg.arg1;
					mWindows[startNum].hideSurfaceBack();
					mWindows[startNum].surfaceText.setText("");
					break;
				// freshWheel's timer sends this every 100 ms for one second, so about ten ticks
				// alternate the two wheel images.
				case GROUPGESTURE:
					mGroupWheel.setImageResource(mGroupWheelRes[time % 2]);
					time++;
					break;
				case HIDEGROUPTEXT:
					mGroupText.setText("");
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.handleMessage(msg);
		}
	};

	// Binds each pane's views into a Window_module, sizes it and selects window 0. Each surface
	// gets its own gesture detector of SURFACEGESTURE type, so a fling in full-screen drives PTZ,
	// and a double-tap listener toggles full-screen.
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

			gs = new mGestureListener(SURFACEGESTURE);
			gsc = new mGestureDetectorClass(this, gs);
			gSurfaceListener = new mDoubleTapListener();
			gsc.setOnDoubleTapListener(gSurfaceListener);

			// Touches go to the gesture detector, which handles taps, flings and pinches; the
			// click listener below still receives plain clicks.
			mWindows[i].surfaceView.setOnTouchListener(gsc);

			// Tapping the window that is already selected sets mIsChoose, so the confirmed single
			// tap may open the device list for an empty window. Tapping another window moves the
			// selection, moves the audio if sound is on, and refreshes the colour panel for the
			// new window.
			mWindows[i].surfaceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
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
							mWindows[mCurrentChooseId].unChoose();
							// With sound on, the audio follows the selection: every open player's
							// audio is closed first, then the newly selected window's audio is
							// opened.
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
					
					getColorState();
				}
			});
		}

	   // Popup used by showFlingIcon to draw direction and zoom arrows over the video.
	   mFlingView = new ImageView(this);
	   mFlingView.setAdjustViewBounds(true);
	   mFlingView.setScaleType(ImageView.ScaleType.CENTER);
	   mPopupWindow = new PopupWindow(mFlingView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	   mPopupWindow.setOutsideTouchable(true);
	}
	

	// Acts only while the colour menu is active. It reads the selected window's colour settings
	// from its device and moves the seek bar to whichever attribute is current, or to the neutral
	// 50 when the window has no player.
	private void getColorState()
	{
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
			mColorSeekBar.setProgress(50.0f);
		}
	}

	// Sizes one window container and its inner views. In full-screen, the selected window takes
	// the whole 2×2 area. The placeholder loses the caption height, and the surface is 2 px
	// smaller each way. For example, 360×335 at density 2 gives a placeholder of 360×303 and a
	// surface of 358×301.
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
	// Refused while another dialog is open or the database is locked. It passes the local ids of
	// the playing windows as "openChannels", opens the list with request 101, and pauses rendering
	// on every playing window until onActivityResult turns it back on.
	private void openDeviceList() {
		if (mIsOpenDialog
				|| mDataBase.isDbLockedByOtherThreads()
				|| mDataBase.isDbLockedByCurrentThread())
			return;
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
		for (int i2 = 0; i2 < mWindows.length; i2++) {
			if(mWindows[i2].player != null)
				mWindows[i2].surfaceView.enableRender(false);
		}
	}

	// Builds the lower panels: the home action page, the two PTZ pages, the favourites panel and
	// the colour panel with its seek bar. It also creates one Color_module per window and starts
	// the pager on the home page alone.
	private void InitCloudAndFunctionPanel() {
		mAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.bottom_to_top);
		mFunctionLayout = (RelativeLayout) findViewById(R.id.function_layout);
		mMenuSecondSwitch = (LinearLayout) findViewById(R.id.realplay_switch);
		mSwitchIconList.add((ImageView) findViewById(R.id.realplay_switch_1));
		mSwitchIconList.add((ImageView) findViewById(R.id.realplay_switch_2));
		mSwitchIconList.add((ImageView) findViewById(R.id.realplay_switch_3));
		mViewPager = (ViewPager) findViewById(R.id.realplay_viewpager);
		mMenuSecondHome = View.inflate(mActivity, R.layout.menu_second_home,
				null);
		ImageView imgOpen = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_open);

		imgOpen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOneMemoryChannel();
			}
		});

		ImageView imgOpenAll = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_openall);
		imgOpenAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAllMemoryChannel();
			}
		});

		ImageView imgClose = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_close);
		imgClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 0x6f equals 111, which is NORMALCLOSE: the caption is cleared at once, with no
				// reason text.
				close(mCurrentChooseId, 0x6f);
			}
		});

		ImageView imgCloseAll = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_closeall);
		imgCloseAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeAll();
			}
		});

		mMenuHomeSound = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_sound);
		// Listening and talking are kept exclusive. Turning sound on first stops any talk session
		// and resets both talk icons, and onAudioTalk closes audio when talk starts.
		mMenuHomeSound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSoundOn) {
					closeAudio();
				} else {
					if (mIsTalking) {
						mMenuHomeTalk
								.setImageResource(R.drawable.menu_home_talk);
						menu_hor_talk
								.setImageResource(R.drawable.menu_hor_talk_off);
						stopTalk();
					}
					openAudio();
			}
		}
		});

		mMenuHomeTalk = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_talk);
		mMenuHomeTalk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAudioTalk(v);
			}
		});
		// A long press opens the talk device list instead of toggling talk on the selected
		// window's device.
		mMenuHomeTalk.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				openTalkList();
				return false;
			}
		});
		ImageView imgCapture = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_capture);
		// A capture mode above 0 takes a timed burst; otherwise one snapshot is taken of the
		// selected window.
		imgCapture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCaptureMode > 0) {
					multiCapture(mCaptureMode, mCurrentChooseId);
				} else {
					snapShot(mCurrentChooseId);
				}
			}
		});

		ImageView imgRecord = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_record);
		// Toggles recording on the selected window, and only when it has a player.
		imgRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWindows[mCurrentChooseId].player != null) {
					boolean record = mWindows[mCurrentChooseId].bRecording;
					if (record) {
						stopRecord(mCurrentChooseId);
				} else {
						startRecord(mCurrentChooseId);
			}
				}
			}
		});
		ImageView imgList = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_list);
		imgList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDeviceList();
			}
		});

		mMenuSecondCloud = View.inflate(mActivity, R.layout.cloud_layout, null);
		{
			Button btnUp = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_up);
			Button btnDown = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_down);
			Button btnLeft = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_left);
			Button btnRight = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_right);
			// Hold-to-move buttons for commands 0 to 3. The step is copied into each listener when
			// it is built, so a new step read in onResume does not reach these buttons.
			btnUp.setOnTouchListener(new CloudTouchListener(0, mPTZStep, false));
			btnDown.setOnTouchListener(new CloudTouchListener(1, mPTZStep, false));
			btnLeft.setOnTouchListener(new CloudTouchListener(2, mPTZStep, false));
			btnRight.setOnTouchListener(new CloudTouchListener(3, mPTZStep, false));

			Button btnZoomIn = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_zoom_in);
			Button btnZoomOut = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_zoom_out);
			Button btnFocusIn = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_focus_in);
			Button btnFocusOut = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_focus_out);
			Button btnApertureIn = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_aperture_in);
			Button btnApertureOut = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_aperture_out);

			// Zoom, focus and aperture send PTZ types 4, 5, 7, 8, 9 and 10 as a short pulse that
			// CloudClickListener stops after 200 ms.
			btnZoomIn.setOnClickListener(new CloudClickListener(4));
			btnZoomOut.setOnClickListener(new CloudClickListener(5));
			btnFocusIn.setOnClickListener(new CloudClickListener(7));
			btnFocusOut.setOnClickListener(new CloudClickListener(8));
			btnApertureIn.setOnClickListener(new CloudClickListener(9));
			btnApertureOut.setOnClickListener(new CloudClickListener(10));

			mMenuSecondPTZ = View.inflate(mActivity,
					R.layout.cloud_layout_ptz, null);
			ImageView ptzView = (ImageView) mMenuSecondPTZ
					.findViewById(R.id.ptz_mode);
			ptzView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			ImageView pointView = (ImageView) mMenuSecondPTZ
					.findViewById(R.id.ptz_point);
			pointView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openPoint();
				}
			});
		}

		// Portrait favourites panel, which holds the group wheel. The wheel container's background
		// is cleared.
		mMenuSecondFavorite = findViewById(R.id.group_layout);
		mMenuSecondFavorite.findViewById(R.id.group__wheel_layout)
				.setBackgroundResource(0);

		mHorFavorite = findViewById(R.id.group_hor_layout);
		{
			// Each of the four attribute buttons changes which colour value the seek bar edits. It
			// swaps the highlighted icon and reloads that value from the selected window's device,
			// or shows 50 when the window has no player.
			mMenuSecondColor = findViewById(R.id.color_layout);
			mColorBri = (ImageView) findViewById(R.id.color_bri);
			mColorBri.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (mColorCurrent != mColorBri) {
						clearPreColorIcon();
						mColorBri.setImageResource(R.drawable.color_bri);
						mColorCurrent = mColorBri;
						if (mWindows[mCurrentChooseId].player == null) {
							mColorSeekBar.setProgress(50.0f);
						} else {
							mColors[mCurrentChooseId].getColorConfig(
									mWindows[mCurrentChooseId].device,
									mWindows[mCurrentChooseId].num);
							mColorSeekBar
									.setProgress(mColors[mCurrentChooseId].mBrightness);
						}
					}
				}
			});
			// Brightness is the attribute edited first.
			mColorCurrent = mColorBri;
			mColorCon = (ImageView) findViewById(R.id.color_con);
			mColorCon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (mColorCurrent != mColorCon) {
						clearPreColorIcon();
						mColorCon.setImageResource(R.drawable.color_con);
						mColorCurrent = mColorCon;
						if (mWindows[mCurrentChooseId].player == null) {
							mColorSeekBar.setProgress(50.0f);
						} else {
							mColors[mCurrentChooseId].getColorConfig(
									mWindows[mCurrentChooseId].device,
									mWindows[mCurrentChooseId].num);
							mColorSeekBar
									.setProgress(mColors[mCurrentChooseId].mContrast);
						}
					}
				}
			});
			mColorSat = (ImageView) findViewById(R.id.color_sat);
			mColorSat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (mColorCurrent != mColorSat) {
						clearPreColorIcon();
						mColorSat.setImageResource(R.drawable.color_sat);
						mColorCurrent = mColorSat;
						if (mWindows[mCurrentChooseId].player == null) {
							mColorSeekBar.setProgress(50.0f);
						} else {
							mColors[mCurrentChooseId].getColorConfig(
									mWindows[mCurrentChooseId].device,
									mWindows[mCurrentChooseId].num);
							mColorSeekBar
									.setProgress(mColors[mCurrentChooseId].mSaturation);
						}
					}
				}
			});
			mColorHue = (ImageView) findViewById(R.id.color_hue);
			mColorHue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (mColorCurrent != mColorHue) {
						clearPreColorIcon();
						mColorHue.setImageResource(R.drawable.color_hue);
						mColorCurrent = mColorHue;
						if (mWindows[mCurrentChooseId].player == null) {
							mColorSeekBar.setProgress(50.0f);
						} else {
							mColors[mCurrentChooseId].getColorConfig(
									mWindows[mCurrentChooseId].device,
									mWindows[mCurrentChooseId].num);
							mColorSeekBar
									.setProgress(mColors[mCurrentChooseId].mHue);
						}
					}
				}
			});
			// Puts the bar back to 50 and resets the selected window's colour settings when it is
			// playing.
			ImageView colorResert = (ImageView) findViewById(R.id.color_resert);
			colorResert.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mColorSeekBar.setProgress(50.0f);
					if (mWindows[mCurrentChooseId].player != null) {
						mColors[mCurrentChooseId].resert();
					}
				}
			});

			// Bubble that floats above the seek bar thumb while dragging and shows the current
			// value, not a time.
			mCurrentTimeText = new TextView(getApplicationContext());
			mCurrentTimeText.setBackgroundResource(R.drawable.playtime);
			mCurrentTimeText.setGravity(Gravity.CENTER);
			mCurrentTimeText.setPadding(0, 0, 0, 20);
			mCurrentTimeText.setText("00:00");
			mCurrentTimeText.setTextColor(Color.WHITE);
			mTimeWindow = new PopupWindow(mCurrentTimeText,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			mTimeWindow.setOutsideTouchable(true);
			mColorSeekBar = (ColorSeekBar) findViewById(R.id.colorSeekBar);
			// During a drag, only the module's local values change through setBrightness and the
			// other setters; setColorConfig is called once, when the drag ends, to apply them.
			mColorSeekBar
					.setOnColorSeekBarChangeListener(new ColorSeekBar.OnColorSeekBarChangeListener() {
						// Screen y of the bubble, fixed when the drag starts and reused for every
						// update.
						int y = 0;

						@Override
						public void onStopTrackingTouch(ColorSeekBar seekBar) {
							if (mWindows[mCurrentChooseId].player != null) {
								mColors[mCurrentChooseId].setColorConfig();
							}
							mTimeWindow.dismiss();
						}

						@Override
						public void onStartTrackingTouch(
								ColorSeekBar seekBar,
								float f,
								float radius) {
							// Places the bubble above the thumb. With radius 40 and density 2, y
							// is moved up by 20 + 10 = 30 px and x becomes f - 10.
							int[] location = new int[2];
							seekBar.getLocationOnScreen(location);
							y = location[1];
							y-=radius/2 + radius/2/mDensity;
							mTimeWindow.showAtLocation(
									mActivity.getWindow().getDecorView(),
									Gravity.LEFT | Gravity.TOP,
									(int) (f - radius/2/mDensity),
									y);
						}

						@Override
						public void onProgressChanged(
								ColorSeekBar seekBar,
								float f,
								float radius,
								int progress) {
							mCurrentTimeText.setText(String.valueOf(progress));
							mTimeWindow.update((int) (f - radius/2/mDensity), y, -1,-1);
							if (mWindows[mCurrentChooseId].player != null) {
								if (mColorCurrent == mColorBri) {
									mColors[mCurrentChooseId]
											.setBrightness(progress);
								} else if (mColorCurrent == mColorCon) {
									mColors[mCurrentChooseId]
											.setContrast(progress);
								} else if (mColorCurrent == mColorSat) {
									mColors[mCurrentChooseId]
											.setSaturation(progress);
								} else if (mColorCurrent == mColorHue) {
									mColors[mCurrentChooseId].setHue(progress);
								}
							}
						}
					});
		}

		// One colour module per window, so each window keeps its own slider values.
		for (int i = 0; i < WINDOWCOUNT; i++) {
			Color_module module = new Color_module();
			mColors[i] = module;
		}

		// The pager starts with only the home page.
		mSwitchList.add(mMenuSecondHome);
		mViewAdapter = new ViewPagerAdapter(mSwitchList);
		mViewPager.setAdapter(mViewAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Hides the soft keyboard and updates the page dots: the selected page's dot gets
			// switch_off and the rest get switch_on.
			@Override
			public void onPageSelected(int index) {
				mInputManager.hideSoftInputFromWindow(
						mTitleLayout.getWindowToken(), 0);
				for (int i = 0; i < mSwitchIconList.size(); i++) {
					if (i == index) {
						mSwitchIconList.get(i).setImageResource(
								R.drawable.switch_off);
				} else {
						mSwitchIconList.get(i).setImageResource(
								R.drawable.switch_on);
					}
			}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

	// Adapter for the landscape PTZ gallery. A new ImageView is built for every call, with the
	// background taken from cloudImage at the same position.
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return cloudImage.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);
			i.setBackgroundResource(cloudImage[position]);
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// the first four items are direction buttons driven by touch
			if (position < 4) {
				// Each direction item gets a hold-to-move listener whose command is the item
				// position, 0 to 3.
				i.setOnTouchListener(new CloudTouchListener(position, mPTZStep, false));
			}

			return i;
		}
	}

    // Sets both sound icons to on and opens audio only on the selected window, and only when it
    // has a player.
    private void openAudio(){
        mMenuHomeSound.setImageResource(R.drawable.menu_home_soundon);
        menu_hor_sound.setImageResource(R.drawable.menu_hor_sound_on);
        mSoundOn = true;
        if (mWindows[mCurrentChooseId].player != null) {
            AVNetSDK.AV_OpenAudio(mWindows[mCurrentChooseId].player);
        }
    }

    // Closes audio on every open window, not only the selected one.
    private void closeAudio() {
        mMenuHomeSound.setImageResource(R.drawable.menu_home_soundoff);
        menu_hor_sound.setImageResource(R.drawable.menu_hor_sound_off);
        mSoundOn = false;
        for (int i = 0; i < WINDOWCOUNT; i++) {
            if (mWindows[i] != null && mWindows[i].player != null) {
                AVNetSDK.AV_CloseAudio(mWindows[i].player);
            }
        }
    }

    /**
     * clear the current menu background icon.
     * this is used after the user clicks another menu.
     */
    private void clearPreMenuIcon() {
        // Hides every second-level panel first, so the newly chosen menu shows only its own panel.
        mMenuSecondSwitch.setVisibility(View.GONE);
        mMenuSecondFavorite.setVisibility(View.GONE);
        mMenuSecondColor.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        if (mCurrentMenuView == mMenuHome) {
            mCurrentMenuView.setImageResource(R.drawable.menu_home);
        } else if (mCurrentMenuView == mMenuCloud) {
            mCurrentMenuView.setImageResource(R.drawable.menu_cloud);
        } else if (mCurrentMenuView == mMenuFavorite) {
            mCurrentMenuView.setImageResource(R.drawable.menu_favorite);
        } else if (mCurrentMenuView == mMenuColor) {
            mCurrentMenuView.setImageResource(R.drawable.menu_color);
        } else if (mCurrentMenuView == mMenuAlarm) {
            mCurrentMenuView.setImageResource(R.drawable.menu_alarm);
        }
    }
    
    /**
     * clear the current color menu background icon.
     * this is used after the user clicks another color menu.
     */
    private void clearPreColorIcon() {
        if (mColorCurrent == mColorBri) {
            mColorCurrent.setImageResource(R.drawable.menu_color_bri);
        } else if (mColorCurrent == mColorCon) {
            mColorCurrent.setImageResource(R.drawable.menu_color_con);
        } else if (mColorCurrent == mColorHue) {
            mColorCurrent.setImageResource(R.drawable.menu_color_hue);
        } else if (mColorCurrent == mColorSat) {
            mColorCurrent.setImageResource(R.drawable.menu_color_sat);
        }
    }

    // Wires the portrait bottom menu, where each item is ignored when it is already active, and
    // the landscape side menu with its sliding gallery, more panel and favourites panel. Home
    // starts as the active menu.
    private void InitMenu() {
		mHeightScreenMenu = (LinearLayout) findViewById(R.id.menu_layout);
		mHeightScreenMenu.bringToFront();
		
		mMenuHome = (ImageView) findViewById(R.id.menu_home);
		mMenuHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentMenuView != v) {
					clearPreMenuIcon();
					mMenuHome.setImageResource(R.drawable.menu_home_pressed);
					mCurrentMenuView = (ImageView) v;

					// The page set is replaced in place and the adapter is notified; POSITION_NONE
					// makes the pager rebuild from the new list.
					mSwitchList.clear();
					mSwitchList.add(mMenuSecondHome);
					mViewPager.setVisibility(View.VISIBLE);
					mViewAdapter.notifyDataSetChanged();
					mViewPager.startAnimation(mAnimation);
				}
			}
		});

		mCurrentMenuView = mMenuHome;

		mMenuCloud = (ImageView) findViewById(R.id.menu_cloud);
		mMenuCloud.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentMenuView != v) {
					clearPreMenuIcon();
					mMenuCloud
							.setImageResource(R.drawable.menu_cloud_pressed);
					mCurrentMenuView = (ImageView) v;

					// PTZ has two pages, so the page dots are shown as well.
					mSwitchList.clear();
					mSwitchList.add(mMenuSecondCloud);
					mSwitchList.add(mMenuSecondPTZ);
					mViewAdapter.notifyDataSetChanged();
					mViewPager.setVisibility(View.VISIBLE);
					mMenuSecondSwitch.setVisibility(View.VISIBLE);
					mViewPager.startAnimation(mAnimation);
				}
			}
		});

		mMenuFavorite = (ImageView) findViewById(R.id.menu_favorite);
		mMenuFavorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentMenuView != v) {
					clearPreMenuIcon();
					mMenuFavorite
							.setImageResource(R.drawable.menu_favorite_pressed);
					mCurrentMenuView = (ImageView) v;

					mSwitchList.clear();
					mViewPager.setVisibility(View.GONE);
					mMenuSecondFavorite.setVisibility(View.VISIBLE);
					mMenuSecondFavorite.startAnimation(mAnimation);
				}
			}
		});

		mMenuColor = (ImageView) findViewById(R.id.menu_color);
		mMenuColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentMenuView != v) {
					clearPreMenuIcon();
					mMenuColor.setImageResource(R.drawable.menu_color_pressed);
					mCurrentMenuView = (ImageView) v;

					mSwitchList.clear();
					mViewPager.setVisibility(View.GONE);
					mMenuSecondColor.setVisibility(View.VISIBLE);
					mMenuSecondColor.startAnimation(mAnimation);
					getColorState();
				}
			}
		});

		mMenuAlarm = (ImageView) findViewById(R.id.menu_alarm);
		// The alarm popup opens only for a window that has a player.
		mMenuAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( mWindows[mCurrentChooseId].player != null) {
					openAlarmOut(v);
				} 
			}
		});


		mWidthScreenMenu = (LinearLayout) findViewById(R.id.menu_hor_layout);
		ImageView menuHorMore = (ImageView) findViewById(R.id.menu_hor_more);
		menuHorMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Slide animations use twice the cell width as the offset, which starts or ends
				// the panel just off the right edge.
				Animation animLeft = new TranslateAnimation(mSurfaceRootWidth* 2, 0, 0, 0);
				animLeft.setDuration(500);

				Animation animRight = new TranslateAnimation(0, mSurfaceRootWidth * 2 , 0, 0);
				animRight.setDuration(500);

				if (mMenuMoreLayout.getVisibility() == View.GONE) {
					mMenuMoreLayout.setVisibility(View.VISIBLE);
					mMenuMoreLayout.startAnimation(animLeft);
				} else {
					// The panel is set to GONE straight after the slide-out animation is started.
					mMenuMoreLayout.startAnimation(animRight);
					mMenuMoreLayout.setVisibility(View.GONE);
				}
			}
		});

		ImageView menuHorAlarm = (ImageView) findViewById(R.id.menu_hor_alarm);
		menuHorAlarm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ( mWindows[mCurrentChooseId].player != null) {
					openAlarmOut(v);
				}
			}
		});

		ImageView menuHorCapture = (ImageView) findViewById(R.id.menu_hor_capture);
		menuHorCapture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCaptureMode > 0) {
					multiCapture(mCaptureMode,mCurrentChooseId);
				} else {
					snapShot(mCurrentChooseId);
				}
			}
		});

		ImageView menuHorFavorite = (ImageView) findViewById(R.id.menu_hor_favorite);
		menuHorFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mGallery.getVisibility() == View.VISIBLE) {
					mGallery.setVisibility(View.GONE);
				}
				if (mHorFavorite.getVisibility() == View.GONE) {
					mHorFavorite.setVisibility(View.VISIBLE);
				} else {

					mHorFavorite.setVisibility(View.GONE);
				}
			}
		});

		ImageView menuHorClose = (ImageView) findViewById(R.id.menu_hor_close);
		menuHorClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close(mCurrentChooseId, NORMALCLOSE);
			}
		});

		ImageView menuHorCloud = (ImageView) findViewById(R.id.menu_hor_cloud);
		menuHorCloud.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Animation animLeft = new TranslateAnimation(mSurfaceRootWidth * 2,  0, 0, 0);
				animLeft.setDuration(500);

				Animation animRight = new TranslateAnimation(0, mSurfaceRootWidth * 2, 0, 0);
				animRight.setDuration(500);

				if (mHorFavorite.getVisibility() == View.VISIBLE) {
					mHorFavorite.setVisibility(View.GONE);
				}

				if (mGallery.getVisibility() == View.GONE) {
					mGallery.setVisibility(View.VISIBLE);
					mGallery.startAnimation(animLeft);
				} else {
					mGallery.startAnimation(animRight);
					mGallery.setVisibility(View.GONE);
				}
			}
		});

		mGallery = (Gallery) findViewById(R.id.menu_hor_cloud_gallery);
		mGallery.setAdapter(new ImageAdapter(this));

		// Preselects item 3 so the gallery opens centred on the direction buttons.
		mGallery.setSelection(3, true);
        // Devices above API 14 get the alternative popup background.
        if (mSdkVersion > 14) {
            mGallery.setBackgroundResource(R.drawable.hor_pop_back_high);
        }
		// Items above 3 send a single PTZ pulse on the selected window. Positions 4 to 9 map to
		// types 4, 5, 7, 8, 9 and 10, and position 10 opens the preset dialog instead. The stop
		// command is sent 200 ms later with the same type.
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				if (mWindows[mCurrentChooseId] != null
						&& mWindows[mCurrentChooseId].player != null) {

					// items after the four direction buttons send a single PTZ step
					if (arg2 > 3) {
						AV_IN_PTZ pInParam = new AV_IN_PTZ();
						pInParam.nChannelID=mWindows[mCurrentChooseId].num;
						switch (arg2) {
						case 4:
							pInParam.nType = 4;
							break;
						case 5:
							pInParam.nType = 5;
							break;
						case 6:
							pInParam.nType = 7;
							break;
						case 7:
							pInParam.nType = 8;
							break;
						case 8:
							pInParam.nType = 9;
							break;
						case 9:
							pInParam.nType = 10;
							break;
						case 10:
							openPoint();
							return;

						}
						pInParam.nParam1 = 0;
						pInParam.nParam2 = mPTZStep;
						pInParam.nParam3 = 0;
						pInParam.bStop = false;
						
						AV_OUT_PTZ outParam=new AV_OUT_PTZ();
						AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device,pInParam,outParam);
						// The type is copied into a final local so the delayed stop uses the same
						// command.
						final int type=pInParam.nType;
						// stop the movement shortly after it was started
						mHandler.postDelayed(new Runnable() {
							
							// The delayed stop builds a fresh parameter object and reads the
							// selected window again at the time it runs.
							@Override
							public void run() {
								AV_IN_PTZ pInParam = new AV_IN_PTZ();
								pInParam.nChannelID=mWindows[mCurrentChooseId].num;
								pInParam.nType = type;
								pInParam.nParam1 = 0;
								pInParam.nParam2 = mPTZStep;
								pInParam.nParam3 = 0;
								pInParam.bStop = true;
								
								AV_OUT_PTZ outParam=new AV_OUT_PTZ();
								AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device,pInParam,outParam);
								
							}
						
						}, 200);
					}
				}
			}

		});

		mMenuMoreLayout = (LinearLayout) findViewById(R.id.menu_hor_more_gallery);
        if (mSdkVersion > 14) {
            mMenuMoreLayout.setBackgroundResource(R.drawable.hor_pop_back_high);
        }

        // Landscape record toggle; it does the same as the home page record button.
        ImageView menu_hor_record = (ImageView) findViewById(R.id.menu_hor_more_record);
        menu_hor_record.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mWindows[mCurrentChooseId].player != null) {
                    boolean beReady = mWindows[mCurrentChooseId].bRecording;
                if (beReady == true) {
                    stopRecord(mCurrentChooseId);
                } else {
                    startRecord(mCurrentChooseId);
                }

                }
            }
        });

        menu_hor_talk = (ImageView) findViewById(R.id.menu_hor_more_talk);
		menu_hor_talk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAudioTalk(v);
			}
		});

        // Landscape sound toggle. It mirrors the home sound button and keeps talk and listening
        // exclusive.
        menu_hor_sound = (ImageView) findViewById(R.id.menu_hor_more_sound);
        menu_hor_sound.setImageResource(R.drawable.menu_hor_sound_off);
        menu_hor_sound.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSoundOn) {
                    closeAudio();
                } else {
                    if (mIsTalking) {
                        mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
                        menu_hor_talk.setImageResource(R.drawable.menu_hor_talk_off);
                        stopTalk();
                    }
                    openAudio();
                }
            
            }

        });
        
        ImageView menu_hor_list = (ImageView) findViewById(R.id.menu_hor_more_list);
        menu_hor_list.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDeviceList();
            }

        });
	}

    // Burst capture run on a Timer thread once a second. Mode 1 takes 3 shots and mode 2 takes 5;
    // any other mode leaves the count at 0, so the first run ends the burst. With mode 1, shots
    // are taken at 0, 1 and 2 s, and at 3 s index 3 >= 3 cancels and clears the task and timer, so
    // multiCapture can start another burst.
    private class CaptureTimerTask extends TimerTask {
        int index = 0;
        int count = 0;
        int current = 0;

        public CaptureTimerTask(int mode, int id) {
            this.current = id;

            switch (mode) {
                case 1:
                    count = 3;
                    break;
                case 2:
                    count = 5;
                    break;
            }
        }

        @Override
        public void run() {
            if (index >= count) {
                index = 0;
                count = 0;
                if (mCaptureTimerTask != null) {
                    mCaptureTimerTask.cancel();
                    mCaptureTimerTask = null;
                }
                if (mCaptureTimer != null) {
                    mCaptureTimer.cancel();
                    mCaptureTimer = null;
                }
            } else {
                // Runs on the timer thread; snapShot reaches the UI only through showToast, which
                // posts to the UI thread.
                snapShot(current);
                index++;
            }
        }
    }

    // Opens the alarm-output popup for the device behind the selected window. In portrait, a 360
    // px cell gives a popup of 720×480 at offset (0, 18). In landscape, the width is twice the
    // cell height minus 30, and the x offset moves the popup left of the side menu.
    private void openAlarmOut(View view) {
        if (mWindows[mCurrentChooseId].player == null) {
            return;
        }

        if (!mIsOpenDialog) {
            Device curDevice = getDeviceByLocalChannel(mWindows[mCurrentChooseId].localId);
            int deviceId = curDevice.id;

            mAlarmPopwindow = new AlarmPopWindow(mActivity, mDataBase, mHelper,
                    mWindows[mCurrentChooseId].device, deviceId);

            int width, height;
            int xoff = 0, yoff;

            if (mIsPortrait) {
                width = mSurfaceRootWidth * 2;
                height = mSurfaceRootWidth * 4 / 3;
                xoff = 0;
                yoff = 18;
            } else {
                width = mSurfaceRootHeight * 2 - 30;
                height = mSurfaceRootHeight * 4 / 3;
                xoff = -(mWidthScreenMenu.getWidth() - view.getWidth()) / 2 - width;
                yoff = -view.getHeight();
            }

            mAlarmPopwindow.showPopWindow(view, width, height, xoff, yoff);
            mIsOpenDialog = true;

            mAlarmPopwindow.setDismissListener(new AlarmPopWindow.PopDismissListener() {

                @Override
                public void onDismiss() {
                    mIsOpenDialog = false;
                }
            });
        }
    }

    // Timer task that sends mHandler a message with what = mNo and "num" = mIndex on every tick.
    // It drives the talk blink (109), the record blink (116) and the group wheel (118).
    public class FreshTimerTask extends TimerTask {
        private int mNo;
        private int mIndex;

        public FreshTimerTask(int no, int index) {
            this.mNo = no;
            this.mIndex = index;
        }

        @Override
        public void run() {
            Message m = mHandler.obtainMessage();
            Bundle b = new Bundle();
            m.what = mNo;
            b.putInt("num", mIndex);
            m.setData(b);
            mHandler.sendMessage(m);
        }
    }

    // Reopens the channel remembered for the selected window. If nothing is remembered, or that
    // channel is already playing in another window, the device list opens instead. The device-side
    // channel number comes from the channels table and stays -1 when no row matches. mCanClick
    // blocks repeat taps while this runs.
    private void openOneMemoryChannel() {
        if (!mCanClick) {
            return;
        }
        mCanClick = false;
        if (mWindows[mCurrentChooseId].player == null) {

            int localId = nowIds[mCurrentChooseId];

            if (localId != -1) {
                // check whether the channel is already playing in another window
                for (int i = 0; i < WINDOWCOUNT; i++) {
                    // A channel is played in at most one window, so a match here sends the user to
                    // the list instead.
                    if (mWindows[i] != null && mWindows[i].player != null
                            && mWindows[i].localId == localId) {
                        mCanClick = true;
                        openDeviceList();
                        return;
                    }
                }

                String sql = "select num from channels where id = " + localId;
                Cursor c = mDataBase.rawQuery(sql, null);

                int channelNum = -1;

                while (c.moveToNext()) {
                    channelNum = c.getInt(0);
                }

                c.close();

                playChannel(localId, nowNames[mCurrentChooseId], channelNum);
            } else {
                mCanClick = true;
                openDeviceList();
            }

        }
        mCanClick = true;
    }

    // Collects, per window, the remembered channels that still need opening: a window's entry is
    // skipped when that window is playing or the channel plays elsewhere. For example, nowIds {5,
    // -1, 7, 9} with window 2 playing gives ids {5, -1, -1, 9}. These open on a worker thread
    // through playChannels in memory mode. When nothing needs opening and no window is playing,
    // the device list opens.
    private void openAllMemoryChannel() {
        if (!mCanClick) {
            return;
        }

        mCanClick = false;
        int[] ids = new int[WINDOWCOUNT];
        Arrays.fill(ids, -1);

        boolean bOpener = false;

        for (int i = 0; i < WINDOWCOUNT; i++) {

            int localId = nowIds[i];

            if (localId != -1) {

                boolean bOpened = false;

                if (mWindows[i] == null || mWindows[i].player == null) {

                    for (int j = 0; j < 4; j++) {
                        if (mWindows[j] != null && mWindows[j].player != null
                                && mWindows[j].localId == localId) {
                            bOpened = true;
                            break;
                        }
                    }
                } else {
                    bOpened = true;
                }

                if (!bOpened) {
                    ids[i] = localId;
                    bOpener = true;
                }
            }
        }

        if (bOpener) {
            final int[] tmp = ids;
            mProgressDialog =
                    ProgressDialog.show(this, getString(R.string.wait),
                            getString(R.string.connect));
            mProgressDialog.setCancelable(false);

            // playChannels joins its device threads, so it must run off the UI thread. The
            // progress dialog stays up until it returns.
            new Thread("LivePreviewThread_" + (++mThreadIndex)) {

                public void run() {
                    Log.d("aa", "start openAll thread");

                    playChannels(tmp, nowNames, 1);

                    dismissDialog();

                    mCanClick = true;
                }
            }.start();

        } else {
            boolean bOpenList = true;

            for (int i = 0; i < WINDOWCOUNT; i++) {
                if (mWindows[i] != null && mWindows[i].player != null) {
                    bOpenList = false;
                    break;
                }
            }

            if (bOpenList) {
                openDeviceList();
            }
            mCanClick = true;
        }
    }

    // Saves one JPEG at quality 100, named from the current time to the second, so two shots in
    // the same second share one name. It needs a player and bPlaying, which onResolutionChange
    // sets once a stream reports an acceptable size. A failure is mapped from AVPlaySDK's last
    // error to a message.
    private void snapShot(int index) {

        if (mWindows[index].player == null) {
            return;
        }

        if (!mWindows[index].bPlaying) {
            return;
        }

        if (isFinishing()) {
            return;
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            Date now = new Date();

            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String strFileName = "/sdcard/snapshot/" + timeFormat.format(now) + ".jpg";
            mMusicCapture.playSound(0, 0);
            String path = "/sdcard/snapshot/video/";
            UIUtility.createFilePath(null, path);

            if (!AVNetSDK.AV_SnapPicture(mWindows[index].player, strFileName, 100)) {
                int res = mHelper.getMsg(AVPlaySDK.getLastError());
                showToast(res);
            }
        } else {
            showToast(R.string.no_sdcard);
        }
    }

    // Variant used by startRecord for the cover image; it reports success so recording starts only
    // after the image is written.
    private boolean snapShot(int index, String strFileName) {
        boolean record = false;

        if (mWindows[index].player == null) {
            return false;
        }

        if (!mWindows[index].bPlaying) {
            return false;
        }

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String path = "/sdcard/snapshot/video/";
            UIUtility.createFilePath(null, path);

            if (AVNetSDK.AV_SnapPicture(mWindows[index].player, strFileName, 100) == true) {
                record = true;
            } else {
                showToast(R.string.playBack_sdcard_small);
            }
        } else {
            showToast(R.string.no_sdcard);
        }
        return record;
    }

    // type 1:3 times 2:5 times
    private void multiCapture(int type, int index) {
        // A burst already running is left alone, because mCaptureTimerTask is cleared only when
        // that burst ends. The first shot is taken at once and the rest one second apart.
        if (null == mWindows[index]) {
            return;
        }

        if (!mWindows[index].bPlaying) {
            return;
        }

        if (mCaptureTimerTask != null) {
            return;
        }

        mCaptureTimer = new Timer();

        mCaptureTimerTask = new CaptureTimerTask(type, index);

        mCaptureTimer.scheduleAtFixedRate(mCaptureTimerTask, 0, 1000);
    }

    // Starts recording the window to a .dav file, named from the current time, next to a .jpg
    // cover with the same base name. It checks for a player, for bPlaying, for mounted storage and
    // for free space first. Recording and its once-a-second indicator timer start only if the
    // cover snapshot succeeded.
    private void startRecord(int index) {

        if (mWindows[index].player == null) {
            return;
        }

        if (!mWindows[index].bPlaying) {
            return;
        }

        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            showToast(R.string.no_sdcard);
            return;
        }

        if (!UIUtility.checkSDCard()) {
            showToast(R.string.playBack_sdcard_small);
            return;
        }
        Date now = new Date();

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        String timeStr = timeFormat.format(now);

        String strFilePath = "/sdcard/snapshot/video/" + timeStr;
        String videoName = strFilePath + ".dav";
        String imageName = strFilePath + ".jpg";

        if (snapShot(index, imageName)) {

            Timer timer = new Timer();
            TimerTask timerTask = new FreshTimerTask(116, index);
            timer.scheduleAtFixedRate(timerTask, 0, 1000);

            // The window keeps the timer and task so stopRecord can cancel the blink.
            mWindows[index].startRecord(timer, timerTask);

            AV_IN_StartRecord inPara = new AV_IN_StartRecord();
            inPara.filePath = videoName;
            AV_OUT_StartRecord outPara = new AV_OUT_StartRecord();
            AVNetSDK.AV_StartRecord(mWindows[index].player, inPara, outPara);
        }
    }

    // Window state is reset first, which also ends the blink, and the SDK recording is stopped
    // only if a player is still attached.
    private void stopRecord(int index) {
        mWindows[index].stopRecord();

        if (mWindows[index].player != null) {
            AVNetSDK.AV_StopRecord(mWindows[index].player);
        }
    }

    // Landscape layout. It hides the portrait title, menus and pages, shows the side menu, and
    // rebinds mGroupText, the wheel gesture detector and the favourite button to the landscape
    // favourites panel. The old caption is cleared first so no group name is left on the hidden
    // panel.
    private void getWidthScreen() {
        mTitleLayout.setVisibility(View.GONE);
        mHeightScreenMenu.setVisibility(View.GONE);
        mFunctionLayout.setVisibility(View.GONE);
        mMenuSecondSwitch.setVisibility(View.GONE);

        mWidthScreenMenu.setVisibility(View.VISIBLE);
        mWidthScreenMenu.bringToFront();

        if (mGroupText != null) {
            mGroupText.setText("");
        }
        mGroupText = (TextView) mHorFavorite.findViewById(R.id.group_name);
        mGroupWheel = (ImageView) mHorFavorite.findViewById(R.id.group_wheel);
        mGroupWheel.bringToFront();

        mGestureListener listener = new mGestureListener(GROUPGESTURE);
        mGestureDetectorClass groupDetector = new mGestureDetectorClass(this, listener);
        mGroupWheel.setOnTouchListener(groupDetector);
        mGroupWheel.setLongClickable(true);

        ImageView imgFavorite = (ImageView) mHorFavorite.findViewById(R.id.group_favorite);
        imgFavorite.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openGroup();
            }
        });
    }

    // Opens the talk device list with request 110, passing the current talk device id, and pauses
    // rendering on every playing window until the result arrives.
    private void openTalkList() {
        if (!mIsOpenDialog) {
            Intent i = new Intent();
            i.putExtra("talkId", mTalkDeviceId);
            i.setClass(this, DeviceTalkActivity.class);
            startActivityForResult(i, 110);
            mIsOpenDialog = true;

            for (int j = 0; j < 4; j++) {
                if (mWindows[j].player != null) {
                    mWindows[j].surfaceView.enableRender(false);
                }
            }
        }
    }

    // Toggles talk. Starting needs the selected window to be playing, closes listening audio, and
    // starts the once-a-second indicator before startTalk runs; if startTalk fails, the timer and
    // icons are rolled back. On success, the device handle and its database id are kept so the
    // device stays logged in while talking. Stopping is allowed even when the selected window has
    // no player.
    private void onAudioTalk(View view) {
        if ((mWindows[mCurrentChooseId].player != null) || mIsTalking) {
            if (!mIsTalking) {

                mWindows[mCurrentChooseId].surfaceTalk.setVisibility(View.VISIBLE);

                mMenuHomeTalk.setImageResource(R.drawable.menu_home_talkon);
                menu_hor_talk.setImageResource(R.drawable.menu_hor_talk_on);

                mTalkTimer = new Timer();

                mTalkTimerTask = new FreshTimerTask(109, mCurrentChooseId);
                mTalkTimer.scheduleAtFixedRate(mTalkTimerTask, 0, 1000);

                closeAudio();

                if (!startTalk(mWindows[mCurrentChooseId].device)) {
                    mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
                    menu_hor_talk.setImageResource(R.drawable.menu_hor_talk_off);

                    if (mTalkTimerTask != null) {
                        mTalkTimerTask.cancel();
                        mTalkTimerTask = null;
                    }
                    if (mTalkTimer != null) {
                        mTalkTimer.cancel();
                        mTalkTimer = null;
                    }

                    mWindows[mCurrentChooseId].surfaceTalk.setImageResource(R.drawable.calling1);
                } else {
                    mTalkDevice = mWindows[mCurrentChooseId].device;
                    Device curDevice = getDeviceByLocalChannel(mWindows[mCurrentChooseId].localId);
                    mTalkDeviceId = curDevice.id;
                }
            } else {
                mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
                menu_hor_talk.setImageResource(R.drawable.menu_hor_talk_off);
                stopTalk();
            }
        }
    }

    // Asks the device for its talk formats and picks the first local preference that the device
    // lists, then starts a talk session on channel 0. nIndex is the match's position in the device
    // list. For example, device formats [type 1, type 2] match the first preference, type 2, at
    // index 1, and the session then uses that entry's values. It may run on a worker thread from
    // onActivityResult, so messages go through showToast.
    private boolean startTalk(AV_HANDLE device) {

        AV_IN_TalkFormat inParam = new AV_IN_TalkFormat();
        AV_OUT_TalkFormat outParam = new AV_OUT_TalkFormat();

        outParam.lstAudioFormat = new LinkedList<>();

        boolean bRet = AVNetSDK.AV_QueryTalkFormat(device, inParam, outParam);

        if (!bRet) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showToast(R.string.talk_time_out);
                }
            });
            return false;
        }

        if (outParam.lstAudioFormat.size() == 0) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showToast(R.string.talk_not_support);
                }
            });
            return false;
        }

        // formats this client can encode, in order of preference
        List<AV_Audio_Format> localSupportedList = new LinkedList<>();
        // Formats this side can encode, tried in this order; each uses 8000 samples per second and
        // 16 bits per sample.
        localSupportedList.add(new AV_Audio_Format(2, 8000, 16));
        localSupportedList.add(new AV_Audio_Format(3, 8000, 16));
        localSupportedList.add(new AV_Audio_Format(1, 8000, 16));
        int nIndex = 0;

        boolean bFind = false;

        for (AV_Audio_Format ecodeFormat : localSupportedList) {

            nIndex = 0;
            for (AV_Audio_Format format : outParam.lstAudioFormat) {
                if (format.equals(ecodeFormat)) {
                    bFind = true;
                    break;
                }

                nIndex++;
            }

            if (bFind) {
                break;
            }
        }

        if (!bFind) {
            showToast(R.string.talk_not_support);
            return false;
        }

        AV_IN_Talk inTalk = new AV_IN_Talk();

        inTalk.nChannelID = 0;
        inTalk.nEncodeType = outParam.lstAudioFormat.get(nIndex).nEncodeType;
        inTalk.nBitsPerSample = outParam.lstAudioFormat.get(nIndex).nBitsPerSample;
        inTalk.nSamplesPerSecond = outParam.lstAudioFormat.get(nIndex).nSamplesPerSecond;
        inTalk.playerEventListener = this;

        mTalk = AVNetSDK.AV_StartTalk(device, inTalk, null);
        if (mTalk == null) {
            showToast(R.string.talk_failed);
            return false;
        }

        mIsTalking = true;

        return true;
    }

    // Does nothing without a session. It cancels the blink timer, resets every window's talk icon
    // on the UI thread, stops the SDK session, and clears all talk state so checkForHasChannel no
    // longer holds a device for talk.
    private void stopTalk() {
        if (mTalk != null) {

            if (mTalkTimerTask != null) {
                mTalkTimerTask.cancel();
                mTalkTimer.cancel();

                mTalkTimerTask = null;
                mTalkTimer = null;
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    for (int i = 0; i < WINDOWCOUNT; i++) {
                        mWindows[i].surfaceTalk.setImageResource(R.drawable.calling1);
                    }
                }
            });

            AVNetSDK.AV_StopTalk(mTalk);
            checkForHasChannel(mTalkDevice);
            mTalk = null;
            mIsTalking = false;
            mTalkDeviceId = -1;

            mTalkDevice = null;
        }
    }

    // Portrait layout. It shows the title, bottom menu and pages, and shows the page dots only
    // when the PTZ menu, which has two pages, is active. It hides the landscape panels and rebinds
    // the group text, the wheel gesture and the favourite button to the portrait favourites panel.
    private void getHeightScreen() {
        mTitleLayout.setVisibility(View.VISIBLE);

        mHeightScreenMenu.setVisibility(View.VISIBLE);
        mFunctionLayout.setVisibility(View.VISIBLE);
        if (mCurrentMenuView == mMenuCloud) {
            mMenuSecondSwitch.setVisibility(View.VISIBLE);
        }

        mWidthScreenMenu.setVisibility(View.GONE);
        mGallery.setVisibility(View.GONE);
        mMenuMoreLayout.setVisibility(View.GONE);
        mHorFavorite.setVisibility(View.GONE);

        if (mGroupText != null) {
            mGroupText.setText("");
        }
        mGroupText = (TextView) mMenuSecondFavorite.findViewById(R.id.group_name);

        mGroupWheel = (ImageView) mMenuSecondFavorite.findViewById(R.id.group_wheel);
        mGroupWheel.bringToFront();
        mGestureListener listener = new mGestureListener(GROUPGESTURE);
        mGestureDetectorClass groupDetector = new mGestureDetectorClass(this, listener);
        mGroupWheel.setOnTouchListener(groupDetector);
        mGroupWheel.setLongClickable(true);

        ImageView imgFavorite = (ImageView) mMenuSecondFavorite.findViewById(R.id.group_favorite);
        imgFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGroup();
            }
        });
    }

    // Called by the SDK from its own thread. A frame wider than 1704 or taller than 1576 closes
    // the matching window on the UI thread with the unsupported-resolution caption; for example,
    // 1920×1080 is closed. Any other size marks the window as playing, which snapshot and
    // recording require.
    @Override
    public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
        if (nWidth > 1704 || nHeight > 1576) {
            final AV_HANDLE hHandletmp = hHandle;
            runOnUiThread(new Runnable() {
                public void run() {
                    for (int i = 0; i < WINDOWCOUNT; i++) {
                        if (mWindows[i].player != null && hHandletmp == mWindows[i].player) {
                            close(i, NOTSUPPORTRESOLUTIONCLOSE);
                            break;
                        }
                    }
                }
            });
        } else {
            for (int i = 0; i < WINDOWCOUNT; i++) {
                if (mWindows[i].player != null && hHandle == mWindows[i].player) {
                    mWindows[i].bPlaying = true;
                    return;
                }
            }
        }
    }

    @Override
    public void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate) {
        Log.d("a", "");
    }

    @Override
    public void onFrameLost(AV_HANDLE hHandle) {
    }

    // The SDK reports an encoding the player cannot decode; the matching window is closed on the
    // UI thread with the unsupported-stream caption.
    @Override
    public void onNotSupportedEncode(AV_HANDLE hHandle) {
        final AV_HANDLE hHandletmp = hHandle;
        runOnUiThread(new Runnable() {
            public void run() {
                for (int i = 0; i < WINDOWCOUNT; i++) {
                    if (hHandletmp == mWindows[i].player) {
                        close(i, NOTSUPPORTCLOSE);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos, Object objUserParam) {
        return 0;
    }

    @Override
    public void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime,
            List<RecordFileInfo> lstRecordInfo) {
    }

    @Override
    public void playBackFinish(AV_HANDLE hHandle) {
    }

    // Player-level connection callback. When a stream goes offline, its window is closed on the UI
    // thread with the disconnect caption.
    @Override
    public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline, AV_HANDLE hLoginID, Object pUserParam) {
        if (!bOnline) {
            final AV_HANDLE hHandletmp = hHandle;
            runOnUiThread(new Runnable() {
                public void run() {
                    for (int i = 0; i < WINDOWCOUNT; i++) {
                        if (hHandletmp == mWindows[i].player) {
                            close(i, DISCONNECTCLOSE);
                            break;
                        }
                    }
                }
            });
        }

        return 0;
    }

    // Message type 1 from the render layer closes the window owning that surface with the
    // out-of-memory caption.
    @Override
    public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
        if (nMsgType == 1) {
            final SurfaceView nSurfaceView = nParam1;
            runOnUiThread(new Runnable() {
                public void run() {
                    for (int i = 0; i < WINDOWCOUNT; i++) {
                        if (nSurfaceView == mWindows[i].surfaceView) {
                            close(i, LOWMEMORYCLOSE);
                            break;
                        }
                    }
                }
            });
        }
    }

    // Positions the gesture arrow relative to the selected surface and removes it after 500 ms
    // unless the activity is finishing. The icon width x is taken as 90 when it has not been
    // measured or is larger. For "up", x is centred at mSurfaceRootWidth - x/2, which is the
    // middle of the full-screen surface twice the cell wide. Directions 0 to 7 are arrows and 8
    // and 9 are zoom icons.
    private void showFlingIcon(int direction) {
        int[] location = new int[2];
        mWindows[mCurrentChooseId].surfaceView.getLocationOnScreen(location);
        int x = mFlingView.getMeasuredWidth();
        if (x == 0 || x > 90) {
            x = 90;
        }
        switch (direction) {
            case 0:
                mFlingView.setImageResource(R.drawable.fling_up);
                mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
                        Gravity.LEFT | Gravity.TOP, mSurfaceRootWidth - x / 2, location[1]);
                break;
            case 1:
                mFlingView.setImageResource(R.drawable.fling_down);
                if (mIsPortrait) {
                    mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
                            Gravity.LEFT | Gravity.TOP, mSurfaceRootWidth - x / 2,
                            mSurfaceRootHeight * 2 + location[1] - x
                                    - TEXTHEIGHT);
                } else {
                    mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView, Gravity.LEFT
                            | Gravity.BOTTOM, mSurfaceRootWidth - x / 2, TEXTHEIGHT);
                }
                break;
            case 2:
                mFlingView.setImageResource(R.drawable.fling_left);
                mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
                        Gravity.LEFT | Gravity.TOP, 0, mSurfaceRootHeight + location[1] - x / 2
                                - TEXTHEIGHT);
                break;
            case 3:
                mFlingView.setImageResource(R.drawable.fling_right);
                mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
                        Gravity.LEFT | Gravity.TOP, mWindows[mCurrentChooseId].surfaceView.getWidth() - x,
                        mSurfaceRootHeight + location[1] - x / 2 - TEXTHEIGHT);
                break;
            case 4:
                mFlingView.setImageResource(R.drawable.fling_leftup);
                mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
                        Gravity.LEFT | Gravity.TOP, mSurfaceRootWidth / 2 - x / 2, mSurfaceRootHeight / 2 - x / 2 + location[1]);
                break;
            case 5:
                mFlingView.setImageResource(R.drawable.fling_rightup);
                mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
                        Gravity.LEFT | Gravity.TOP, mSurfaceRootWidth * 2 * 3 / 4 - x / 2,
                        mSurfaceRootHeight / 2 - x / 2 + location[1]);
                break;
            case 6:
                mFlingView.setImageResource(R.drawable.fling_leftdoen);
                mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
                        Gravity.LEFT | Gravity.TOP, mSurfaceRootWidth / 2 - x / 2, mSurfaceRootHeight * 2 * 3 / 4 + location[1] - x / 2 - TEXTHEIGHT);
                break;
            case 7:
                mFlingView.setImageResource(R.drawable.fling_rightdown);
                mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
                        Gravity.LEFT | Gravity.TOP, mSurfaceRootWidth * 2 * 3 / 4 - x / 2, mSurfaceRootHeight * 2 * 3 / 4 + location[1] - x / 2 - TEXTHEIGHT);
                break;
            case 8:
                mFlingView.setImageResource(R.drawable.flingin);
                mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
                        Gravity.LEFT | Gravity.TOP, (int) (mSurfaceRootWidth - 140 * Configure.screenDensity / 2),
                        (int) (mSurfaceRootHeight + location[1] - 140 * Configure.screenDensity / 2 - TEXTHEIGHT));
                break;
            case 9:
                mFlingView.setImageResource(R.drawable.flingout);
                mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
                        Gravity.LEFT | Gravity.TOP, (int) (mSurfaceRootWidth - 140 * Configure.screenDensity / 2),
                        (int) (mSurfaceRootHeight + location[1] - 140 * Configure.screenDensity / 2 - TEXTHEIGHT));
                break;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mActivity.isFinishing()) {
                    mPopupWindow.dismiss();
                }
            }
        }, 500);
    }

    // The activity handles rotation itself. It switches layouts, drops the alarm popup because its
    // size depends on orientation, and recomputes the cell size. In full-screen, the flag is
    // turned off so all windows get the normal size, then turned back on so only the selected
    // window is enlarged again.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIsPortrait = false;
            getWidthScreen();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mIsPortrait = true;
            getHeightScreen();
        }

        if (mAlarmPopwindow != null) {
            mAlarmPopwindow.dismiss();
            mAlarmPopwindow = null;
        }
        getSurfaceSize();

        if (mIsFullScreen) {
            mIsFullScreen = !mIsFullScreen;
            for (int i = 0; i < WINDOWCOUNT; i++) {
                resertSurfaceViewSize(i);
            }
            mIsFullScreen = !mIsFullScreen;
            resertSurfaceViewSize(mCurrentChooseId);
        } else {
            for (int i = 0; i < WINDOWCOUNT; i++) {
                resertSurfaceViewSize(i);
            }
        }
    }

    // Every child activity returns here. The dialog flag is cleared and rendering resumes, only
    // for the selected window in full-screen. The request code then picks the action: 101 plays
    // one channel or a whole list, 108 saves a group, 119 moves to a preset, and 110 starts talk
    // with another device.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mIsOpenDialog = false;

        if (mIsFullScreen) {
            if (mWindows[mCurrentChooseId].player != null) {
                mWindows[mCurrentChooseId].surfaceView.enableRender(true);
            }
        } else {
            for (int j = 0; j < 4; j++) {
                if (mWindows[j].player != null) {
                    mWindows[j].surfaceView.enableRender(true);
                }
            }
        }

        // A cancelled device list only resumes rendering.
        if (requestCode == 101 && resultCode != RESULT_CANCELED) {
            if (resultCode == RESULT_OK) {
                int localChannelId = data
                        .getIntExtra("channelId", -1);
                int channelNum = data
                        .getIntExtra("channelNum", 0);
                String textName = new StringBuilder(String.valueOf(data.getStringExtra(
                        "deviceName"))).append(" - ")
                        .append(data.getStringExtra("channelName"))
                        .toString();

                playChannel(localChannelId, textName, channelNum);
            } else if (resultCode == 1) {
                // Result 1 carries a four-slot id and name list. Every window is closed, then the
                // channels open on a worker thread in list mode, so slot i goes to window i.
                mProgressDialog = ProgressDialog.show(this,
                        this.getString(R.string.wait),
                        this.getString(R.string.connect));
                mProgressDialog.setCancelable(false);
                final int[] channelIds = data
                        .getIntArrayExtra("gIds");
                final String[] channelNames = data
                        .getStringArrayExtra("gNames");

                closeAll();

                new Thread("LivePreviewThread_" + ++mThreadIndex) {
                    public void run() {
                        playChannels(channelIds, channelNames, 0);
                        dismissDialog();
                    }
                }.start();
            }
        } else if (requestCode == 108 && resultCode == RESULT_OK) {
            // The dialog returns the name for the new group; nothing is saved without one.
            if (data != null) {
                String groupName = data.getStringExtra("groupName");
                if (groupName != null) {
                    saveGroup(groupName);
                }
            }
        } else if (requestCode == 119
                && resultCode == RESULT_OK) {
            // PTZ type 0x10 with the chosen preset number as nParam2 is sent to the selected
            // window's device.
            int point = data.getIntExtra("point", 0);

            if (mWindows[mCurrentChooseId] != null && mWindows[mCurrentChooseId].player != null) {
                AV_IN_PTZ pInParam = new AV_IN_PTZ();
                pInParam.nChannelID = mWindows[mCurrentChooseId].num;
                pInParam.nType = 0x10;
                pInParam.nParam1 = 0;
                pInParam.nParam2 = point;
                pInParam.nParam3 = 0;
                pInParam.bStop = false;
                AV_OUT_PTZ outParam = new AV_OUT_PTZ();
                AVNetSDK.AV_ControlPTZ(
                        mWindows[mCurrentChooseId].device, pInParam, outParam);
            }
        } else if (requestCode == 110 && resultCode == RESULT_OK) {
            // Logs in to the chosen talk device on a worker thread. If a session is running, it is
            // stopped before the new one starts. If the new session fails, the talk icons are
            // reset and listening audio is turned back on.
            mProgressDialog = ProgressDialog.show(this, this.getString(R.string.wait), this.getString(R.string.connect));
            mProgressDialog.setCancelable(false);
            closeAudio();
            final int deviceId = data.getIntExtra("talkId", -1);
            new Thread("LivePreviewThread_" + ++mThreadIndex) {
                public void run() {
                    AV_OUT_Login outLoginParam = new AV_OUT_Login();
                    AV_HANDLE device = loginDevice(getDeviceByLocalId(deviceId), outLoginParam);
                    if (device == null) {
                        Message m = mHandler.obtainMessage();
                        Bundle b = new Bundle();
                        m.what = LOGINDEVICEFAILED;
                        b.putInt("resId", mHelper.getMsg(outLoginParam.emErrorCode));
                        m.setData(b);
                        mHandler.sendMessage(m);
                        dismissDialog();
                    } else {
                        // Devices rejected by UIUtility.filtrateDevice get the not-supported
                        // dialog, whose confirm button dismisses the progress dialog.
                        if (UIUtility.filtrateDevice(device)) {
                            showMyDialog(R.string.not_support_device);
                        } else {
                            if (mIsTalking) {
                                stopTalk();
                            }
                            if (!startTalk(device)) {
                                if (mTalkTimerTask != null) {
                                    mTalkTimerTask.cancel();
                                    mTalkTimer.cancel();
                                    mTalkTimerTask = null;
                                    mTalkTimer = null;
                                }
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        mWindows[mCurrentChooseId].surfaceTalk.setImageResource(R.drawable.calling1);
                                        if (mMenuHomeTalk != null) {
                                            mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
                                            menu_hor_talk.setImageResource(R.drawable.menu_hor_talk_off);
                                        }
                                        openAudio();
                                    }
                                });
                            } else {
                                mTalkDevice = device;
                                mTalkDeviceId = deviceId;
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mMenuHomeTalk != null) {
                                            mMenuHomeTalk.setImageResource(R.drawable.menu_home_talkon);
                                            menu_hor_talk.setImageResource(R.drawable.menu_hor_talk_on);
                                        }
                                    }
                                });
                            }
                            dismissDialog();
                        }
                    }
                }
            }.start();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    // Describes one channel to open: the device-side channel number, the target window index
    // (playNum), the local database id, the caption and the PTZ flag from the channels table.
    class Channel {
        private int channelNum;

        private int playNum;

        private String channelShowName;

        private int localChannelId;

        private int isPTZ;

        public int getChannelNum() {
            return this.channelNum;
        }

        public int getPlayNum() {
            return this.playNum;
        }

        public int getLocalChannelId() {
            return this.localChannelId;
        }

        public String getChannelShowName() {
            return this.channelShowName;
        }

        public int getChannelType() {
            return this.isPTZ;
        }

        public Channel(int nChannelNum, int nPlayNum, int nLocalChannelId,
                String nChannelShowName, int isPTZ) {
            this.channelNum = nChannelNum;
            this.playNum = nPlayNum;
            this.localChannelId = nLocalChannelId;
            this.channelShowName = nChannelShowName;
            this.isPTZ = isPTZ;
        }
    }

    // Login details of one device row, plus the channels to open on it. playChannels fills the
    // channel list, and loginDevice passes it to updateLocalName after a login.
    class Device {
        private String ip;

        private int port;

        private int httpPort;

        private String userName;

        private String passWord;

        private int id;

        private ArrayList<Channel> channelList;

        public String getIp() {
            return this.ip;
        }

        public int getPort() {
            return this.port;
        }

        public int getHTTPPort() {
            return this.httpPort;
        }

        public String getUserName() {
            return this.userName;
        }

        public String getPassWord() {
            return this.passWord;
        }

        public int getId() {
            return this.id;
        }

        public ArrayList<Channel> getChannelList() {
            return this.channelList;
        }

        public Device(String nIp, int nPort, int nHTTPPort, String nUserName,
                String nPassWord, int nId) {
            this.ip = nIp;
            this.port = nPort;
            this.httpPort = nHTTPPort;
            this.userName = nUserName;
            this.passWord = nPassWord;
            this.id = nId;
            this.channelList = new ArrayList<Channel>();
        }
    }

    // Opens many channels at once and blocks until done, so it must run off the UI thread. Owning
    // devices are read from the database and each gets the channels to open. One thread per device
    // marks its windows as pending, logs in, checks monitor permission per channel and opens each
    // permitted channel on its own thread. If any channel failed, the device is released when no
    // window ended up using it.
    private void playChannels(int[] Ids, final String[] names, int type) {
        String sql = "SELECT ip,port,httpport,username,password,id FROM devices WHERE id IN (SELECT DISTINCT did FROM channels WHERE id IN (?,?,?,?,?))";
        Cursor cursor = mDataBase
                .rawQuery(
                        sql,
                        new String[] { String.valueOf(Ids[0]),
                                String.valueOf(Ids[1]),
                                String.valueOf(Ids[2]),
                                String.valueOf(Ids[3]) });
        final ArrayList<Device> deviceList = new ArrayList<Device>();
        while (cursor.moveToNext()) {
            String ip = cursor.getString(0);
            int port = cursor.getInt(1);
            int httpport = cursor.getInt(2);
            String username = cursor.getString(3);
            String password = cursor.getString(4);
            int deviceId = cursor.getInt(5);
            Device device = new Device(ip, port, httpport, username, password,
                    deviceId);
            // Memory mode: every channel of this device flagged isplay whose id is in Ids, placed
            // in the window its playNum names. A bracketed suffix is cut from the name, so "Gate -
            // Cam1[2]" becomes "Gate - Cam1".
            if (type == 1) {
                String cSql = "SELECT num,playNum,id,isPTZ FROM channels WHERE did = ? and isplay = 1";
                Cursor cCursor = mDataBase.rawQuery(cSql,
                        new String[] { String.valueOf(deviceId) });
                while (cCursor.moveToNext()) {
                    int channelId = cCursor.getInt(0);
                    int playNum = cCursor.getInt(1);
                    int localId = cCursor.getInt(2);
                    int isPTZ = cCursor.getInt(3);
                    String textName = null;
                    for (int i = 0; i < Ids.length; i++) {
                        if (Ids[i] == localId) {
                            textName = names[i];
                            if ((textName.indexOf("[") != -1)
                                    && (textName.indexOf("]") != -1)) {
                                textName = textName.substring(0,
                                        textName.indexOf("["));
                            }
                            break;
                        }
                    }
                    // isplay channels of this device that were not requested have no name and are
                    // skipped.
                    if ((textName == null) || (textName.trim().equals("")))
                        continue;
                    Channel channel = new Channel(channelId, playNum, localId,
                            textName, isPTZ);
                    device.getChannelList().add(channel);
                }
                cCursor.close();
            } else if (type == 0) {
                // List mode: the window is the first array position holding the channel id, so ids
                // {12, -1, 15, -1} put 12 in window 0 and 15 in window 2.
                String gSql = "SELECT id,num,isPTZ FROM channels WHERE did = ? AND id IN (?,?,?,?)";
                Cursor gCursor = mDataBase.rawQuery(gSql, new String[] {
                        String.valueOf(deviceId), String.valueOf(Ids[0]),
                        String.valueOf(Ids[1]), String.valueOf(Ids[2]),
                        String.valueOf(Ids[3]) });
                while (gCursor.moveToNext()) {
                    int channelId = gCursor.getInt(0);
                    int playNum = -1;
                    String textName = null;
                    for (int i = 0; i < Ids.length; i++) {
                        if (Ids[i] == channelId) {
                            playNum = i;
                            textName = names[i];
                            break;
                        }
                    }
                    int channelNum = gCursor.getInt(1);
                    int isPTZ = gCursor.getInt(2);
                    Channel channel = new Channel(channelNum, playNum,
                            channelId, textName, isPTZ);
                    device.getChannelList().add(channel);
                }
                gCursor.close();
            }
            deviceList.add(device);
        }
        cursor.close();
        int devLength = deviceList.size();
        Log.d("test", "login device size " + devLength);
        Thread[] OpenDeviceThread = new Thread[devLength];
        for (int i = 0; i < OpenDeviceThread.length; i++) {
            final Device openDevice = deviceList.get(i);
            Log.d("test", "openDevice " + openDevice.getIp() + " channel size: "
                    + openDevice.getChannelList().size());
            OpenDeviceThread[i] = new Thread("LivePreviewThread_" + (++mThreadIndex)) {
                public void run() {

                    AV_OUT_Login outLoginParam = new AV_OUT_Login();
                    // Every target window is set to its pending state before the login, which may
                    // take time.
                    for (int j = 0; j < openDevice.getChannelList().size(); j++) {
                        Message startMsg = mHandler.obtainMessage();
                        startMsg.what = STARTOPEN;
                        startMsg.arg1 = openDevice.getChannelList().get(j)
                                .getPlayNum();
                        mHandler.sendMessage(startMsg);
                    }
                    final AV_HANDLE dvrDevice = loginDevice(openDevice,
                            outLoginParam);
                    // A failed login marks every channel of this device with the login error and
                    // ends this device's thread.
                    if (dvrDevice == null) {
                        for (int j = 0; j < openDevice.getChannelList().size(); j++) {
                            Message msg = mHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            msg.what = REALPLAYFAILED;
                            bundle.putInt("num", openDevice.getChannelList()
                                    .get(j).getPlayNum());
                            int nMsgID = mHelper
                                    .getMsg(outLoginParam.emErrorCode);
                            String error = mActivity.getString(nMsgID);
                            bundle.putString("textName", error + " - "
                                    + openDevice.getChannelList().get(j)
                                            .getChannelShowName());
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                        }
                        return;
                    }
                    if (UIUtility.filtrateDevice(dvrDevice)) {
                        showMyDialog(R.string.not_support_device);
                        return;
                    }

                    // Set when any channel fails, so the device is checked once all channel
                    // threads have finished.
                    boolean needCheck = false;
                    Thread[] OpenChannelThread = new Thread[openDevice
                            .getChannelList().size()];
                    for (int j = 0; j < openDevice.getChannelList().size(); j++) {
                        final Channel channel = openDevice.getChannelList().get(j);
                        AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
                        inParam.nChanneID = channel.getChannelNum();
                        inParam.authTpe = AuthType.MONITOR;
                        AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
                        boolean operate = AVNetSDK.AV_QuerryUserInfo(
                                dvrDevice, inParam, outParam);
                        if (!operate) {
                            Message msg = mHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            msg.what = REALPLAYFAILED;
                            bundle.putInt("num", openDevice.getChannelList()
                                    .get(j).getPlayNum());
                            String error = mActivity
                                    .getString(R.string.device_login_failed);
                            bundle.putString("textName", error + " - "
                                    + channel.getChannelShowName());
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                            needCheck = true;
                        } else {
                            if (operate && outParam.bHasPermission) {
                                final Device device = openDevice;
                                OpenChannelThread[j] = new Thread(
                                        "LivePreviewThread_"
                                                + (++mThreadIndex)) {
                                    public void run() {

                                        String gSql = "SELECT isPTZ FROM channels WHERE did = ? AND id = ?";
                                        Cursor gCursor = mDataBase
                                                .rawQuery(
                                                        gSql,
                                                        new String[] {
                                                                String.valueOf(device
                                                                        .getId()),
                                                                String.valueOf(channel
                                                                        .getLocalChannelId()) });
                                        while (gCursor.moveToNext()) {
                                            int isPTZ = gCursor.getInt(0);
                                            openChannel(
                                                    channel.getLocalChannelId(),
                                                    channel.getChannelNum(),
                                                    channel.getChannelShowName(),
                                                    channel.getPlayNum(),
                                                    isPTZ, dvrDevice);
                                        }
                                        gCursor.close();
                                    }
                                };
                                OpenChannelThread[j].start();
                            } else {
                                Message m = mHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                m.what = REALPLAYFAILED;
                                bundle.putString(
                                        "textName",
                                        getString(R.string.no_operate)
                                                + " - "
                                                + channel
                                                        .getChannelShowName());
                                bundle.putInt("num", channel.getPlayNum());
                                m.setData(bundle);
                                mHandler.sendMessage(m);
                                needCheck = true;
                            }
                        }
                    }
                    // The device thread waits for its channel threads before checking the device,
                    // so the check sees the windows those threads filled.
                    for (int k = 0; k < OpenChannelThread.length; k++) {
                        if ((OpenChannelThread[k] != null)
                                && (OpenChannelThread[k].isAlive())) {
                            try {
                                OpenChannelThread[k].join();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Log.d("Thread", "Channel Thread : "
                                    + OpenChannelThread[k].getName() + "exit");
                        }
                    }
                    if (needCheck) {
                        checkForHasChannel(dvrDevice);
                    }
                }
            };
            OpenDeviceThread[i].start();
        }
        // The caller waits for every device thread, so the progress dialog is dismissed only after
        // all windows have a result.
        for (int j = 0; j < OpenDeviceThread.length; j++) {
            if ((OpenDeviceThread[j] != null) && (OpenDeviceThread[j].isAlive())) {
                try {
                    OpenDeviceThread[j].join();
                    Log.d("Thread", "device Thread : "
                            + OpenDeviceThread[j].getName() + "exit");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        dismissDialog();
    }

    // Opens one channel in the selected window. It must be called on the UI thread because it
    // shows the progress dialog. The worker stops any stream in that window, logs in, rejects
    // filtered devices, checks the channel against the device's channel count and the monitor
    // permission, then opens the channel. Every exit path dismisses the dialog and clears the
    // click lock.
    private void playChannel(final int localChannelId, final String textName,
            final int channelNum) {
        mProgressDialog = ProgressDialog.show(this, getString(R.string.wait),
                getString(R.string.connect));
        mProgressDialog.setCancelable(false);
        new Thread("LivePreviewThread_" + (++mThreadIndex)) {
            public void run() {
                if (mWindows[mCurrentChooseId].player != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Stopping a recording touches views, so it is posted to the UI
                            // thread.
                            if (mWindows[mCurrentChooseId].bRecording) {
                                stopRecord(mCurrentChooseId);
                            }
                        }
                    });
                    AVNetSDK.AV_CloseAudio(mWindows[mCurrentChooseId].player);
                    AVNetSDK.AV_StopRealPlay(mWindows[mCurrentChooseId].player);
                    // The player is cleared before the old device is checked, so the check does
                    // not count this window's stopped stream and logs the device out if no other
                    // window uses it.
                    mWindows[mCurrentChooseId].player = null;
                    checkForHasChannel(mWindows[mCurrentChooseId].device);
                }
                AV_OUT_Login outLoginParam = new AV_OUT_Login();
                Message startMsg = mHandler.obtainMessage();
                startMsg.what = STARTOPEN;
                startMsg.arg1 = mCurrentChooseId;
                mHandler.sendMessage(startMsg);
                Device d = getDeviceByLocalChannel(localChannelId);
                AV_HANDLE device = loginDevice(d, outLoginParam);
                if (device == null) {
                    Message msg = mHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    msg.what = REALPLAYFAILED;
                    bundle.putInt("num", mCurrentChooseId);
                    int nMsgID = MsgHelper.instance().getMsg(
                            outLoginParam.emErrorCode);
                    String error = mActivity.getString(nMsgID);
                    bundle.putString("textName", error + " - " + textName);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                    dismissDialog();
                    mCanClick = true;
                } else if (UIUtility.filtrateDevice(device)) {
                    mCanClick = true;
                    showMyDialog(R.string.not_support_device);
                } else {
                    int nChannelCount = ((CDevice) device).getDevInfo().channelcount;
                    // Device channel numbers start at 0, so on a 4-channel device numbers 0 to 3
                    // are valid and 4 is refused.
                    if (channelNum >= nChannelCount) {
                        Message msg = mHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        msg.what = REALPLAYFAILED;
                        bundle.putInt("num", mCurrentChooseId);
                        String error = mActivity
                                .getString(R.string.out_of_channelCount);
                        bundle.putString("textName", error + " - " + textName);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                        checkForHasChannel(device);
                        dismissDialog();
                        mCanClick = true;
                    } else {
                        // Asks the device whether the logged-in user may monitor this channel
                        // before opening a stream.
                        AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
                        inParam.nChanneID = channelNum;
                        inParam.authTpe = AuthType.MONITOR;
                        AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
                        boolean operate = AVNetSDK.AV_QuerryUserInfo(device,
                                inParam, outParam);
                        if (!operate) {
                            Message msg = mHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            msg.what = REALPLAYFAILED;
                            bundle.putInt("num", mCurrentChooseId);
                            String error = mActivity
                                    .getString(R.string.device_login_failed);
                            bundle.putString("textName", error + " - "
                                    + textName);
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                            checkForHasChannel(device);
                            dismissDialog();
                            mCanClick = true;
                        } else {
                            if (operate && outParam.bHasPermission) {
                                // 启动渠道
                                String gSql = "SELECT isPTZ FROM channels WHERE did = ? AND id = ?";
                                Cursor gCursor = mDataBase
                                        .rawQuery(
                                                gSql,
                                                new String[] {
                                                        String.valueOf(d.getId()),
                                                        String.valueOf(localChannelId) });
                                while (gCursor.moveToNext()) {
                                    int isPTZ = gCursor.getInt(0);
                                    openChannel(localChannelId, channelNum,
                                            textName, mCurrentChooseId, isPTZ,
                                            device);
                                }
                                gCursor.close();
                                dismissDialog();
                                mCanClick = true;
                            } else {
                                Message msg = mHandler.obtainMessage();
                                Bundle bundle = new Bundle();
                                msg.what = REALPLAYFAILED;
                                bundle.putInt("num", mCurrentChooseId);
                                String error = mActivity
                                        .getString(R.string.no_operate);
                                bundle.putString("textName", error + " - "
                                        + textName);
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                                checkForHasChannel(device);
                                dismissDialog();
                                mCanClick = true;
                            }
                        }
                    }
                }
            }
        }.start();
    }

	// Runs on the UI thread. It shows the selected window's placeholder and a modal alert whose
	// confirm button also dismisses the progress dialog.
	private void showMyDialog(final int resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWindows[mCurrentChooseId].showSurfaceBack();
				new AlertDialog.Builder(LivePreviewActivity.this)
						.setTitle(R.string.dahua)
						.setMessage(resId)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dismissDialog();
									}
								}).show();
			}
		});

	}

	// Builds a Device from the devices row with this id, or returns null when there is none.
	private Device getDeviceByLocalId(int localId) {
		Device device = null;
		String getDeviceSQL = "SELECT ip,port,httpport,username,password,id FROM devices WHERE id = ?";
		Cursor cursor = mDataBase.rawQuery(getDeviceSQL,
				new String[] { String.valueOf(localId) });
		if (cursor.moveToNext()) {
			device = new Device(cursor.getString(0), cursor.getInt(1), cursor.getInt(2),
					cursor.getString(3), cursor.getString(4), cursor.getInt(5));
		}
		cursor.close();
		return device;
	}

	// Same as getDeviceByLocalId, but finds the device through the channel row's did; it returns
	// null when the channel or its device is missing.
	private Device getDeviceByLocalChannel(int localChannelId) {
		Device device = null;
		String getDeviceSQL = "SELECT ip,port,httpport,username,password,id FROM devices WHERE id = (SELECT did FROM channels WHERE id = ?)";
		Cursor cursor = mDataBase.rawQuery(getDeviceSQL,
				new String[] { String.valueOf(localChannelId) });
		if (cursor.moveToNext()) {
			device = new Device(cursor.getString(0), cursor.getInt(1), cursor.getInt(2),
					cursor.getString(3), cursor.getString(4), cursor.getInt(5));
		}
		cursor.close();
		return device;
	}

	// Returns null for a null device. A cached handle with the same IP and port is reused instead
	// of logging in again, so windows on one device share one login. After a new login, the handle
	// is cached and the device's channel names are read and written back to the database through
	// updateLocalName.
	private AV_HANDLE loginDevice(Device localDevice, AV_OUT_Login outLoginParam) {
		if (null == localDevice){
			return null;
		}
		//登录请求参数
		AV_IN_Login inLoginParm = new AV_IN_Login();		
		inLoginParm.strDevIP = localDevice.getIp();
		inLoginParm.nDevPort = localDevice.getPort();
		inLoginParm.nHTTPPort = localDevice.getHTTPPort();
		inLoginParm.strUsername = localDevice.getUserName();
		inLoginParm.strPassword = localDevice.getPassWord();
		inLoginParm.nSpecCap = 0;
		// 设置设备状态监听
		inLoginParm.connStatusListener = this;

		// Only IP and port identify a cached login; the user name is not compared.
		String ip = inLoginParm.strDevIP;
		int port = inLoginParm.nDevPort;
		AV_HANDLE device = null;
		synchronized (mDeviceList) {
			for (CDevice nDevice : mDeviceList) {
				if (ip.equals(nDevice.getDevIp())
						&& port == nDevice.getDevPort()) {
					return nDevice;// 设备列表存在相同设置信息的设备，返回
				}
			}
		}
		//设备登录
		device = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
		if (null != device) {
			synchronized (mDeviceList) {
				mDeviceList.add((CDevice) device);
			}
			AV_HANDLE nDevice = device;
			int deviceId = localDevice.getId();

			// 获取设备通道名称
			AV_IN_Config inParam = new AV_IN_Config();
			AV_OUT_Config outParam = new AV_OUT_Config();
			inParam.type = E_ConfigType.CHANNEL_NAME;
			boolean bGet = AVNetSDK.AV_GetDeviceConfig(nDevice, inParam, outParam);
			if (bGet) {
				updateLocalName((String[])outParam.value, deviceId, outLoginParam.channelType,
						localDevice.getChannelList());
			}
		}
		return device;
	}

	private void openChannel(final int localChannelId, final int channelNum,
			final String textName, final int index, final int isPTZ, final AV_HANDLE device) {
		final AV_IN_RealPlay refInParam = new AV_IN_RealPlay();
		// Sub-stream 1 is requested for every preview window.
		refInParam.nChannelID = channelNum;
		refInParam.nSubType = 1;
		refInParam.playerEventListener = this;
		refInParam.netWorkListener = this;
		// The stream renders straight into this window's GL surface.
		refInParam.playView = mWindows[index].surfaceView;
		// show analysing state in the window
		Message startMsg = mHandler.obtainMessage();
		startMsg.what = STARTOPEN;
		startMsg.arg1 = index;
		mHandler.sendMessage(startMsg);
		// 连接服务器逻辑处理,若当前的窗口已有连接通道,关闭,再重连
		if (mWindows[index].player != null) {
			AVNetSDK.AV_CloseAudio(mWindows[index].player);
			AVNetSDK.AV_StopRealPlay(mWindows[index].player);
			// 当重复连接一个设备时，不退出此设备
			checkForHasChannel(index, device);
			mWindows[index].player = null;
		}
		// 开启视频播放连接
		//参数：设备句柄、通道预览相关参数、扩展参数
		AV_HANDLE player = AVNetSDK.AV_RealPlay(device, refInParam, null);
		if (player == null) {
			// 连接失败
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			msg.what = REALPLAYFAILED;
			b.putInt("num", index);
			int nMsgID = MsgHelper.instance().getMsg(
					AVNetSDK.AV_GetLastError());
			String error = mActivity.getString(nMsgID);
			b.putString("textName",
					error + " - " + textName);
			msg.setData(b);
			mHandler.sendMessage(msg);
			// 当设备没有通道连接成功，删除此设备
			checkForHasChannel(device);
		} else {
			mWindows[index].open(localChannelId, channelNum, player, device);
			// 切换全屏保证视频显示，根据当前是否是全屏显示设置当前的状态
			if (mIsFullScreen) {
				if (index == mCurrentChooseId) {
					mWindows[index].surfaceView.enableRender(true);
				} else {
					mWindows[index].surfaceView.enableRender(false);
				}
			} else {
				mWindows[index].surfaceView.enableRender(true);
			}

			// draw open success
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			m.what = REALPLAYSUCESS;
			b.putInt("num", index);
			b.putInt("localChannelId", localChannelId);
			b.putString("textName", textName);
			b.putInt("isPTZ", isPTZ);
			m.setData(b);
			mHandler.sendMessage(m);
			// audio state
			if (mSoundOn) {
				if (index == mCurrentChooseId) {
					// 关闭之前的全部声音，打开当前的声音
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (mWindows[i].player != null) {
							AVNetSDK.AV_CloseAudio(mWindows[i].player);
						}
					}
					if (mWindows[index].player != null) {
						AVNetSDK.AV_OpenAudio(mWindows[index].player);
					}
				}
			}
		}
	}

	// Closes a playing window; it does nothing for an empty one. The assignment is saved first so
	// the channel can be reopened, recording is stopped, and the talk blink stops if the selected
	// window was talking. NORMALCLOSE clears the caption at once; the other reasons show "reason -
	// old caption" and clear it after five seconds if the window is still closed. The audio and
	// stream are then stopped, and the device is released when nothing else uses it. Errors are
	// printed and swallowed.
	private void close(final int index, int type) {
		try {
			if (mWindows[index].player != null) {

				saveOnePlayer(index);
				stopRecord(index);

				if (index == mCurrentChooseId && mIsTalking
						&& mWindows[index].surfaceTalk.getVisibility() == View.VISIBLE) {
					if (mTalkTimerTask != null) {
						mTalkTimerTask.cancel();
						mTalkTimerTask = null;
					}
					if (mTalkTimer != null) {
						mTalkTimer.cancel();
						mTalkTimer = null;
					}
				}
				
				mWindows[index].surfaceTalk.setImageResource(R.drawable.calling1);
				mWindows[index].surfacePTZ.setVisibility(View.GONE);
				String text;

				switch (type) {
				case NORMALCLOSE:
					text = getString(R.string.close) + " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText("");
					break;
				case DISCONNECTCLOSE:
					text = getString(R.string.disconnect)
							+ " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText(text);
					break;
				case NOTSUPPORTCLOSE:
					text = getString(R.string.streamNotSupport)
							+ " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText(text);
					break;
				case LOWMEMORYCLOSE:
					text = getString(R.string.outofmemory)
							+ " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText(text);
					break;
				case NOTSUPPORTRESOLUTIONCLOSE:
					text = getString(R.string.resolutionNotSupport)
							+ " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText(text);
					break;

				default:
					break;
				}
				// 111 is NORMALCLOSE, whose caption has already been cleared.
				if (type != 111) {
					// clear the status text after a while
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (mWindows[index].player == null) {
								if (mWindows[index] != null
										&& mWindows[index].surfaceText != null) {
									mWindows[index].surfaceText.setText("");
								}
							}
						}
					}, 5 * 1000);
				}
				// 关闭声音
				AVNetSDK.AV_CloseAudio(mWindows[index].player);

				// 关闭视频
				AVNetSDK.AV_StopRealPlay(mWindows[index].player);

				// 关闭设备与帐号的连接
				checkForHasChannel(index, null);
				// Resets the window's own fields after its device has been checked, because the
				// check reads the window's device.
				mWindows[index].close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	// Logs out a device and drops it from the cache when no window plays a stream from it and it
	// is not the talk device.
	private void checkForHasChannel(AV_HANDLE device) {
		boolean hasChannel = false;
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i].player != null && mWindows[i].device == device) {
				hasChannel = true;
				break;
			}
		}
		// 正在对讲的的设备返回TRUE
		if (mTalkDevice == device) {
			hasChannel = true;
		}
		if (!hasChannel) {
			AVNetSDK.AV_Logout(device);
			synchronized (mDeviceList) {
				mDeviceList.remove(device);
			}
		}
	}

	// Used when window index is being closed or refilled. The window's current device stays logged
	// in if another playing window uses it, if it is the talk device, or if it equals the device
	// about to be opened there. For example, with windows 0 and 1 both on device A, closing window
	// 0 keeps A; closing the last one logs A out and clears the window's device. close passes
	// null, so only other windows and talk can keep the device.
	private void checkForHasChannel(int index, AV_HANDLE device) {
		AV_HANDLE nDevice = mWindows[index].device;

		boolean hasChannel = false;
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i].player != null && i != index
					&& mWindows[i].device == nDevice) {
				hasChannel = true;
				break;
			} else if (i == index && nDevice == device) {
				hasChannel = true;
				break;

			}
		}
		// 正在对讲的的设备返回TRUE
		if (mTalkDevice == nDevice) {
			hasChannel = true;
		}
		if (!hasChannel) {
			AVNetSDK.AV_Logout(nDevice);
			mWindows[index].device = null;
			synchronized (mDeviceList) {
				mDeviceList.remove(nDevice);
			}
		}
	}

	// Closes windows one by one; each close saves its assignment and may log its device out.
	private void closeAll() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			close(i, NORMALCLOSE);
		}
	}
	
	// Saving a group needs at least one playing window. The naming dialog opens as type 0 with
	// request 108, and its result reaches saveGroup.
	private void openGroup() {
		boolean bOpen = false;
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if(mWindows[i].player != null){
				bOpen = true;
				break;
			}
		}
		if(!bOpen){
			showToast(R.string.no_channel);
		}else{
			if (!mIsOpenDialog) {
				Intent i = new Intent();
				i.putExtra("type", 0);
				i.setClass(getApplicationContext(), DialogActivity.class);
				startActivityForResult(i,
						108);
				mIsOpenDialog = true;
			}
		}

	}
	//打开预置点对话框
	private void openPoint() {
		// Opens the preset picker as type 4 with request 119, only for a playing selected window.
		// The result moves the camera to the chosen preset.
		if (mWindows[mCurrentChooseId] != null
				&& mWindows[mCurrentChooseId].player != null) {
			if (!mIsOpenDialog) {
				Intent i = new Intent();
				i.putExtra("type", 4);
				i.setClass(getApplicationContext(), DialogActivity.class);
				startActivityForResult(i,
						119);
				mIsOpenDialog = true;
			}
		}

	}

	// Only playing windows are written; empty windows keep their remembered channel.
	private void saveAllPlayer() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			saveOnePlayer(i);
		}
	}

	// Records that this window now shows its channel. The row of the channel previously remembered
	// for the window is reset, other windows forget the same channel, and the new channel's row
	// gets isplay 1 with playNum set to the window. For example, nowIds {5, 7, -1, -1} with window
	// 1 now playing 5 resets channel 7 and gives nowIds {-1, 5, -1, -1}.
	private void saveOnePlayer(int index) {
		if (mWindows[index].player != null) {

			String deleteSql = "UPDATE channels SET isplay = 0,playNum = 0 WHERE id = "
					+ nowIds[index];
			mDataBase.execSQL(deleteSql);

			nowIds[index] = mWindows[index].localId;
			nowNames[index] = mWindows[index].surfaceText.getText().toString();
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (index != i) {
					if (nowIds[i] == nowIds[index]) {
						nowIds[i] = -1;
					}
				}
			}
			if (nowIds[index] != -1) {

				String updateSql = "UPDATE channels SET isplay = 1,playNum = ? WHERE id = ?";
				mDataBase.execSQL(updateSql, new Object[] { index,
						nowIds[index] });
			}
		}
	}

	// Saves the playing windows as a named group. channelMap joins "localId&window+1" with commas;
	// for example, windows 0 and 2 playing channels 12 and 15 give "12&1,15&3", which getGroupData
	// parses back. The in-memory lists are updated too, so a wheel swipe finds the new group
	// without reloading.
	private void saveGroup(String name) {
		String groupSQL = "INSERT INTO groups(name,channelMap) VALUES(?,?)";

		Integer[] channelIds = new Integer[WINDOWCOUNT];
		String[] names = new String[WINDOWCOUNT];
		Arrays.fill(channelIds, -1);
		StringBuffer groupStr = new StringBuffer();
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i].player != null) {
				channelIds[i] = mWindows[i].localId;
				String s = mWindows[i].surfaceText.getText().toString();
				names[i] = s;

				String group;
				if (groupStr.length() <= 0) {
					group = mWindows[i].localId + "&" + (i + 1);
				} else {
					group = "," + mWindows[i].localId + "&" + (i + 1);
				}
				groupStr.append(group);
			}
		}

		HashMap<Integer[], String[]> group = new HashMap<Integer[], String[]>();
		group.put(channelIds, names);
		mGroupList.add(group);
		mGroupNames.add(name);

		mDataBase.execSQL(groupSQL, new Object[] { name, groupStr.toString() });

	}



	// Syncs a device's channel rows with the names the device reports. Rows numbered at or above
	// the reported count are deleted, the first rows still counted are updated, and the rest are
	// inserted. With 8 stored rows and 4 names, rows 4 to 7 go and rows 0 to 3 are updated; with 2
	// rows and 4 names, 0 and 1 are updated and 2 and 3 inserted. This relies on the stored rows
	// being numbered from 0. Nothing happens for a null name array.
	private void updateLocalName(String[] channelNames, int deviceId,HashMap<Integer,String> channelsType, ArrayList<Channel> channels) {
		if (channelNames != null) {
			int len = channelNames.length;

			mDataBase.delete("channels", "did=? and num >=?",
					new String[] { String.valueOf(deviceId),
							String.valueOf(len) });

			String insertChannelSql = "INSERT INTO channels(did,num,name,isPTZ) VALUES(?,?,?,?)";
			String sql = "UPDATE channels SET name =?,isPTZ = ?  WHERE did = ? and num = ?";
			String maxSql = "SELECT count(*) FROM channels WHERE did = "
					+ deviceId;
			Cursor c = mDataBase.rawQuery(maxSql, null);

			int preCount = 0;
			while (c.moveToNext()) {
				preCount = c.getInt(0);
			}
			c.close();
			if(channelsType == null){
				channelsType = new HashMap<Integer, String>();
			}
			
			for (int i = 0; i < len; i++) {
				int isPTZ = 0;
				String strType = channelsType.get(i);
				// A channel counts as PTZ when the device reports any type other than "NONE"; a
				// missing type map or entry means not PTZ.
				if(strType != null && !strType.equals("NONE")){
					isPTZ = 1;
				}
				
				if (i < preCount) {
					mDataBase.execSQL(sql, new Object[] { channelNames[i],isPTZ,
							deviceId, i });
				} else {
					mDataBase.execSQL(insertChannelSql, new Object[] { deviceId, i,
							channelNames[i],isPTZ });
				}
			}
			String sqlUpdate = "UPDATE devices SET channelcount = " + len
					+ " WHERE id= " + deviceId;
			// The device's stored channel count follows the reported name count.
			mDataBase.execSQL(sqlUpdate);
		}
	}
	// Hold-to-move PTZ control. On press, a thread repeats the move command every 100 ms while the
	// finger is down and the selected window is playing. On release or cancel, the UI thread waits
	// for that thread to end and then sends one stop command. In landscape, it also highlights the
	// matching gallery item and consumes the touch.
	private class CloudTouchListener implements View.OnTouchListener
	{
		private int mCommand;
		private int mStep;
		private boolean bStop;
		private boolean isDown = false;
		private Thread mPTZThread;
		public CloudTouchListener(int command, int step, boolean stop)
		{
			this.mCommand = command;
			this.mStep = step;
			this.bStop = stop;
		}
		public boolean onTouch(View v, MotionEvent event) 
		{
			switch(event.getAction()&MotionEvent.ACTION_MASK) 
			{
				case MotionEvent.ACTION_DOWN:
				{
					isDown = true;
					if(!mIsPortrait)
					{
						mGallery.setSelection(mCommand, true);
					}

					mPTZThread = null;
					mPTZThread = new Thread()
					{
						public void run()
						{
							// The loop reads the selected window on every pass, so a selection
							// change during a hold moves the newly selected camera.
							while(isDown && mWindows[mCurrentChooseId].player != null)
							{
								AV_IN_PTZ pInParam  = new AV_IN_PTZ();
								pInParam.nChannelID = mWindows[mCurrentChooseId].num;
								pInParam.nType = (byte) mCommand;
								pInParam.nParam1 = 0;
								pInParam.nParam2 = mStep;
								pInParam.nParam3 = 0;
								pInParam.bStop = bStop;
								AV_OUT_PTZ pOutParam  = new AV_OUT_PTZ();
								
								AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
								try
								{
									Thread.sleep(100);
								}
								catch(InterruptedException e)
								{
									e.printStackTrace();
								}
							}
						}
					};
					mPTZThread.start();
					
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				{
					// Clearing the flag first lets the repeat loop end, so the join below returns
					// within about one 100 ms sleep.
					isDown = false;
					if(mWindows[mCurrentChooseId].player != null)
					{
						if(mPTZThread != null)
						{
							try
							{
								mPTZThread.join();
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						AV_IN_PTZ pInParam  = new AV_IN_PTZ();
						pInParam.nChannelID = mWindows[mCurrentChooseId].num;
						pInParam.nType = (byte) mCommand;
						pInParam.nParam1 = 0;
						pInParam.nParam2 = mStep;
						pInParam.nParam3 = 0;
						pInParam.bStop = true;
						AV_OUT_PTZ pOutParam  = new AV_OUT_PTZ();
						AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
					}
					break;
				}
			}
			return mIsPortrait ? false : true;
		}
	}	
	// One-shot PTZ pulse for zoom, focus and aperture: a start command now and a stop command with
	// the same type 200 ms later on the UI thread.
	private class CloudClickListener implements View.OnClickListener
	{
		private int mCommand;
		
		public CloudClickListener(int command)
		{
			this.mCommand = command;
		}
		public void onClick(View v)
		{
			if(mWindows[mCurrentChooseId].player != null)
			{
				AV_IN_PTZ pInParam  = new AV_IN_PTZ();
				pInParam.nChannelID = mWindows[mCurrentChooseId].num;
				pInParam.nType = (byte) mCommand;
				pInParam.nParam1 = 0;
				pInParam.nParam2 = mPTZStep;
				pInParam.nParam3 = 0;
				pInParam.bStop = false;
				AV_OUT_PTZ pOutParam  = new AV_OUT_PTZ();

				AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
				mHandler.postDelayed(new Runnable()
				{
					public void run()
					{
						AV_IN_PTZ pInParam  = new AV_IN_PTZ();
						pInParam.nChannelID = mWindows[mCurrentChooseId].num;
						pInParam.nType = (byte) mCommand;
						pInParam.nParam1 = 0;
						pInParam.nParam2 = mPTZStep;
						pInParam.nParam3 = 0;
						pInParam.bStop = true;
						AV_OUT_PTZ pOutParam  = new AV_OUT_PTZ();

						AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
					}
				}, 200);
			}
		}
	}
	

	// Runs the wheel animation for one second. Any earlier timer is cancelled first, so swipes in
	// quick succession do not stack several tick sources.
	private void freshWheel()
	{
		if(mWheelTimerTask != null)
		{
			mWheelTimerTask.cancel();
		}
		if(mWheelTimer != null)
		{
			mWheelTimer.cancel();
		}
		mWheelTimer = new Timer();
		//每100毫秒向mHandler发送消息118，1秒后停止
		mWheelTimerTask = new FreshTimerTask(118 , 0);
		mWheelTimer.scheduleAtFixedRate(mWheelTimerTask, 0, 100);
		
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				if(mWheelTimerTask != null)
				{
					mWheelTimerTask.cancel();
				}
				if(mWheelTimer != null)
				{
					mWheelTimer.cancel();
				}
			}
		}, 1000);
	}
	// Leaves the screen. It saves the assignments, stops talk, closes every window, logs out any
	// devices still cached, sets RESULT_OK and hands the pending update threads to
	// UIUtility.waitUpdateExit.
	private void exit(boolean appExit)
	{
		saveAllPlayer();
		stopTalk();
		closeAll();
		
		synchronized(mDeviceList)
		{
			for(int i = 0; i < mDeviceList.size(); i++)
			{
				AVNetSDK.AV_Logout(mDeviceList.get(i));
			}
			mDeviceList.clear();
		}
		
		setResult(RESULT_OK);
		UIUtility.waitUpdateExit(mUpdateList, this);
	}
	// Mirrors onPause. It turns rendering back on for playing windows, only the selected one in
	// full-screen, and reopens the selected window's audio if sound is on. The step preference and
	// the group list are reloaded, since other screens may have changed them.
	@Override
	protected void onResume()
	{
		//读取云台步长
		mPTZStep = getSharedPreferences("dss_config", MODE_PRIVATE).getInt("ptz", 5);
		
		// Groups are reloaded so the wheel reflects any groups changed elsewhere.
		getGroupData();
		
		if(!mIsFullScreen)
		{
			for(int i = 0; i < WINDOWCOUNT; i++)
			{
				if(mWindows[i].player != null)
				{
					mWindows[i].surfaceView.enableRender( true );
				}
			}
		}
		else
		{
			if(mWindows[mCurrentChooseId].player != null)
			{
				mWindows[mCurrentChooseId].surfaceView.enableRender( true );
			}
		}
		
		if(mSoundOn && mWindows[mCurrentChooseId].player != null)
		{
			AVNetSDK.AV_OpenAudio(mWindows[mCurrentChooseId].player);
		}
		
		//去除抖动,强制刷新一次
		mTitleLayout.setBackgroundResource(0);
		// The title background is set again after 300 ms as well.
		mTitleLayout.setBackgroundResource(R.drawable.title_back);
		
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				mTitleLayout.setBackgroundResource(0);
				mTitleLayout.setBackgroundResource(R.drawable.title_back);
			}
		}, 300);
		super.onResume();
	}
	// Rendering stops on every playing window, and with sound on, every window's audio is closed;
	// onResume reopens audio only for the selected window.
	@Override
	protected void onPause()
	{
		for(int i = 0; i < WINDOWCOUNT; i++)
		{
			if(mWindows[i].player != null)
			{
				mWindows[i].surfaceView.enableRender( false );
				
				if(mSoundOn)
				{
					AVNetSDK.AV_CloseAudio(mWindows[i].player);
				}
			}
		}
		super.onPause();
	}
	// Tears everything down. The burst capture is cancelled, the assignments are saved, talk and
	// every stream are stopped, the database is closed, the surfaces are released and any
	// remaining devices are logged out. The finally block always clears the static instance and
	// the progress dialog.
	@Override
	protected void onDestroy()
	{
		try
		{
			if(mCaptureTimerTask != null)
			{
				mCaptureTimerTask.cancel();
				mCaptureTimerTask = null;
			}
			if(mCaptureTimer != null)
			{
				mCaptureTimer.cancel();
				mCaptureTimer = null;
			}
			
			saveAllPlayer();
			stopTalk();
			closeAll();
			
			// The database is closed only after closeAll, because close writes the window
			// assignments through saveOnePlayer.
			if((mDataBase != null) && mDataBase.isOpen())
			{
				mDataBase.close();
				mDataBase = null;
			}
			for(int i = 0; i < WINDOWCOUNT; i++)
			{
				mWindows[i].surfaceView.uninit();
				mWindows[i].surfaceView = null;
			}			
			synchronized(mDeviceList)
			{
				for(int i = 0; i < mDeviceList.size(); i++)
				{
					AVNetSDK.AV_Logout(mDeviceList.get(i));
				}
				mDeviceList.clear();
			}		
	        System.gc();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			instance = null;
			dismissDialog();
		}
		super.onDestroy();
	}

	// Login-level disconnect callback. The handle is dropped from the cache so the next login
	// creates a new one, and if the device was being used for talk, talk is stopped on the UI
	// thread.
	public int onConnectStatus(final AV_HANDLE hLoginID, boolean bOnline,String strDevIp, int  devPort, Object refUserParam)
	{
		if(bOnline)
		{
			return 0;
		}
		final AV_HANDLE hLoginIDtmp = hLoginID;
		synchronized(mDeviceList)
		{
			if(mDeviceList.contains(hLoginID))
			{
				mDeviceList.remove(hLoginID);
			}
		}	
		//断线设备正在对讲时停止对讲
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(mIsTalking)
				{
					if(hLoginIDtmp == mTalkDevice)
					{
						mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
						menu_hor_talk.setImageResource(R.drawable.menu_hor_talk_off);
						stopTalk();
					}
				}

			}
		});

		return 0;
	}
	// Player event callback. A full storage card stops recording on the window owning that player
	// and shows a message. A talk format the device rejects stops an active talk session and shows
	// a message.
	public void onPlayEvent(final AV_HANDLE hHandle, PlayEvent event)
	{
		//处理SD卡满、对讲不支持的回调通知
		if(event.SDCardFull)
		{
			final AV_HANDLE hHandletmp = hHandle;
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					for(int i = 0; i < WINDOWCOUNT; i++)
					{
						if(hHandletmp == mWindows[i].player)
						{
							stopRecord(i);
							break;
						}
					}
					showToast(R.string.playBack_sdcard_small);
				}
			});
			return;
		}
		if(event.NotSupportAudioFormat)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(mIsTalking)
					{
						mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
						menu_hor_talk.setImageResource(R.drawable.menu_hor_talk_off);
						stopTalk();
						showToast(R.string.talk_format_not_support);
					}
				}
			});
			return;
		}
	}

	//双击事件监听内部类
	private class mDoubleTapListener implements GestureDetector.OnDoubleTapListener{  
		
        /**
         * A confirmed single tap on an empty, already selected window opens the device list; the
         * click listener has set mIsChoose before this runs.
         */
        @Override  
        public boolean onSingleTapConfirmed(MotionEvent e) {  
        	if (LivePreviewActivity.this.mWindows[LivePreviewActivity.this.mCurrentChooseId].player == null) {
				if (LivePreviewActivity.this.mIsChoose) {
					LivePreviewActivity.this.openDeviceList();
				}
			}
            return false;  
        }
  
        /**
         * Toggles full-screen. Leaving it shows all four windows again at grid size and turns
         * rendering on for each playing one. Entering it hides the other windows and stops their
         * rendering, then enlarges the selected window to the whole 2×2 area.
         */
        @Override  
        public boolean onDoubleTap(MotionEvent e) {
    		
    		if (LivePreviewActivity.this.mIsFullScreen) {
				LivePreviewActivity.this.mIsFullScreen = false;
				for (int i = 0; i < WINDOWCOUNT; i++) {
					LivePreviewActivity.this.mWindows[i].surfaceRoot.setVisibility(View.VISIBLE);
		 			LivePreviewActivity.this.mWindows[i].surfaceBack.setVisibility(View.VISIBLE);
					LivePreviewActivity.this.mWindows[i].surfaceView.setVisibility(View.VISIBLE);
					LivePreviewActivity.this.resertSurfaceViewSize(i);

					if(LivePreviewActivity.this.mWindows[i].player == null){
						continue;
					}
                  
						LivePreviewActivity.this.mWindows[i].surfaceView
					.enableRender(true);
				}

			} else {
				LivePreviewActivity.this.mIsFullScreen = true;
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (i == LivePreviewActivity.this.mCurrentChooseId) {
						continue;
					}
					
					if(LivePreviewActivity.this.mWindows[i].player != null){
    				LivePreviewActivity.this.mWindows[i].surfaceView
    						.enableRender(false);
					}
				LivePreviewActivity.this.mWindows[i].surfaceRoot
						.setVisibility(View.GONE);
				LivePreviewActivity.this.mWindows[i].surfaceBack
						.setVisibility(View.GONE);
				LivePreviewActivity.this.mWindows[i].surfaceView
						.setVisibility(View.GONE);
				}
				LivePreviewActivity.this.resertSurfaceViewSize(mCurrentChooseId);
			}
			
			return false;
        }  
  
        @Override  
        public boolean onDoubleTapEvent(MotionEvent e) {  
            return false;  
        }  
    } 
	
	
	// The type given at construction decides what a fling does: SURFACEGESTURE steers the camera
	// in full-screen, and GROUPGESTURE swipes the group wheel.
	private class mGestureListener implements GestureDetector.OnGestureListener{  
		private int mType = 0;
   
        public mGestureListener(int type){
        	this.mType = type; 
        }
		
		public boolean onDown(MotionEvent e) { 
            return false;  
        }  
      
        public boolean onSingleTapUp(MotionEvent ev) {  
            return false;  
        }  
          
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,  
                float distanceY) {  
   
            return false;  
        }  
      
        public void onLongPress(MotionEvent e) {  
        }  
      
		public void onShowPress(MotionEvent e) {
		}
		
		/**
		 * In full-screen, a fling on a playing surface moves the camera one pulse, unless it comes
		 * within 600 ms of the previous fling or pinch. Otherwise, on the group wheel, a
		 * horizontal swipe of at least 40 px faster than 100 px/s loads the next or previous
		 * group. The result is always false.
		 */
		@Override  
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {  

            	if (LivePreviewActivity.this.mIsFullScreen && LivePreviewActivity.this.mWindows[LivePreviewActivity.this.mCurrentChooseId].player != null && this.mType == SURFACEGESTURE) {     	    	   	 

    	    	   	 mEndFlingTime = System.currentTimeMillis();
    	    	   	 // 距上次操作不足600ms时忽略此次滑动
    	    	   	 if (mEndFlingTime - mStartFlingTime < 600) {
    	    	    	mStartFlingTime = System.currentTimeMillis();	
    	    	   	 } else {  
    	    	   		 
    	    	   		mStartFlingTime = System.currentTimeMillis(); 
    	    	   		
                    // 发送云台消息
                    	    	   	
                		 AV_IN_PTZ pInParam = new AV_IN_PTZ();
                 
                         pInParam.nChannelID = LivePreviewActivity.this.mWindows[LivePreviewActivity.this.mCurrentChooseId].num;
                         pInParam.nParam1 = 0;
                         pInParam.nParam2 = mPTZStep;
                         pInParam.nParam3 = 0;
                         pInParam.bStop   = false;
                         AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
    	    	   		
                         // Straight moves need at least 40 px along the axis, speed over 100 px/s
                         // and under 70 px of drift sideways. For example, from (300, 200) to
                         // (200, 180) is left (type 3); from (300, 300) to (200, 200) fails every
                         // straight test and matches left-up (type 35).
                         if((e1.getX() - e2.getX()) > 40 && (Math.abs(velocityX)>100) && Math.abs(e1.getY() - e2.getY())<70){	             
                             Log.d("fling", "left");
                         	showFlingIcon(2);
                             pInParam.nType = 3;
                         }
                         else if((e2.getX() - e1.getX()) > 40 && (Math.abs(velocityX)>100) && Math.abs(e1.getY() - e2.getY())<70){
                             Log.d("fling", "right");
                         	showFlingIcon(3);
                             pInParam.nType = 2;
                         }
                         else if((e1.getY() - e2.getY()) > 40 && (Math.abs(velocityY)>100) && Math.abs(e1.getX() - e2.getX())<70){
                             Log.d("fling", "up");
                         	showFlingIcon(0);
                             pInParam.nType = 1;
                         }
                         else if((e2.getY() - e1.getY()) > 40 && (Math.abs(velocityY)>100) && Math.abs(e1.getX() - e2.getX())<70){
                             Log.d("fling", "down");
                         	showFlingIcon(1);
                             pInParam.nType = 0;
                         } 
                         else if((e1.getX() - e2.getX()) > 40 && (Math.abs(velocityX)>100) && (e1.getY() - e2.getY()) > 40 && (Math.abs(velocityY)>100)){
                             Log.d("fling", "left-up");
                         	showFlingIcon(4);
                         	pInParam.nParam1 = mPTZStep;
                             pInParam.nType = 35;
                         }
                         else if((e2.getX() - e1.getX()) > 40 && (Math.abs(velocityX)>100) && (e1.getY() - e2.getY()) > 40 && (Math.abs(velocityY)>100)){
                             Log.d("fling", "Right-up");
                         	showFlingIcon(5);
                         	pInParam.nParam1 = mPTZStep;
                             pInParam.nType = 34;
                         }
                         else if((e1.getX() - e2.getX()) > 40 && (Math.abs(velocityX)>100) && (e2.getY() - e1.getY()) > 40 && (Math.abs(velocityY)>100)){
                             Log.d("fling", "left-down");
                         	showFlingIcon(6);
                         	pInParam.nParam1 = mPTZStep;
                             pInParam.nType = 33;
                         }
                         else if((e2.getX() - e1.getX()) > 40 && (Math.abs(velocityX)>100) && (e2.getY() - e1.getY()) > 40 && (Math.abs(velocityY)>100)){
                             Log.d("fling", "Right-down");
                         	showFlingIcon(7);
                         	pInParam.nParam1 = mPTZStep;
                             pInParam.nType = 32;
                         }
                        
                         AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
                         	                             
                         final AV_IN_PTZ in = pInParam;
                         
                         // The same object is reused for the stop command. The start call has
                         // already been sent synchronously, so switching bStop to true only
                         // affects the delayed call.
                         pInParam.bStop = true;
                         
                         mHandler.postDelayed(new Runnable() {   
              	           @Override  
              	           public void run() {
              		         AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
              		         AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, in, pOutParam);
              	           }
              		        }, 200);
                         
    	    	   	}
    	    	}else{   
    	    		// A left swipe on the group wheel goes to the next group and wraps to 0 after
    	    		// the last. With 3 groups and current index 2, it opens group 0. It is refused
    	    		// in full-screen, with no groups, or while a previous group is still loading.
    	    		if ((e1.getX() - e2.getX()) > 40&&(Math.abs(velocityX)>100)) {
    	    			if(mType == GROUPGESTURE){
    	    	       	 		   
   	    	       	 		   freshWheel();
   	    	       	 		   
   	    	       	 		    if (!mIsFullScreen && mGroupList != null && mGroupList.size() > 0 && mGroupCurrentId <= (mGroupList.size() - 1) 
   	    	       	 		    		&& mGroupCurrentId >= 0 && !mIsFling){ 

   	    	    	               // All windows close on the UI thread before the new group
   	    	    	               // opens.
   	    	    	               closeAll();
      		
   	    	    	              mIsFling = true;
   	    	    	              mProgressDialog = ProgressDialog.show(LivePreviewActivity.this, getString(R.string.wait),
   	    	    	  	          	    getString(R.string.opening));  
   	    	    	             mProgressDialog.setCancelable(false);
   	    	    	             
   	    	    	             mGroupCurrentId++; 
   	    	   		
   	    	    	             if((mGroupCurrentId) >= mGroupList.size()){    		
   	    	    		            mGroupCurrentId = 0;
   	    	    	             }
   	    	   		
   	    	                     mHandler.removeMessages(HIDEGROUPTEXT); 
   	    	                     mGroupText.setText(mGroupNames.get(mGroupCurrentId));
   	    	                     // 120 is HIDEGROUPTEXT, so the group name is cleared after five
   	    	                     // seconds; any earlier pending clear is removed first.
   	    	                     mHandler.sendEmptyMessageDelayed(120, 5000);
   	    	                    
   	    	                    new Thread(){
   	    	                			                	   	
   	    	                			                	   public void run() {   	    	                			                		   
   	    	                			                		  try {
							                					// The worker pauses 500 ms before opening the group;
							                					// playChannels then opens it in list mode, so slot i
							                					// goes to window i.
							                					Thread.sleep(500);
						                					} catch (InterruptedException e2) {
							                					e2.printStackTrace();
						                					}
   	    	                			                	   
   	    	                			                	    Iterator iter = mGroupList.get(mGroupCurrentId).entrySet().iterator();

   	    	                			                   	      while (iter.hasNext()) {
   	    	                			                	      Map.Entry entry = (Map.Entry) iter.next();
   	    	                			                	      int[] mIds = new int[WINDOWCOUNT];
   	    	                			                	   
   	    	                			                	      for(int i = 0; i < WINDOWCOUNT; i++){
   	    	                			                	    	  mIds[i] = ((Integer [])entry.getKey())[i];
   	    	                			                	      }

   	    	                			                	      playChannels(mIds, (String[])(entry.getValue()), 0);
   	    	                			                     
   	    	                			                    }
   	    	                			                		
   	    	                			                     dismissDialog();
   	    	                			                     mIsFling = false;
   	    	                			                	   }
   	    	                				                }.start();   	    	    			
   	    	    			       
   	    	    		 }
   	    	       	 		   
    	    		}
    	    		}else if((e2.getX() - e1.getX()) > 40&&(Math.abs(velocityX)>100)){
    	    		      	     
    	    		     // A right swipe goes to the previous group and wraps from 0 to the last
    	    		     // one; otherwise it follows the same steps as the left swipe.
    	    		     if(mType == GROUPGESTURE){
    	    		     	   freshWheel();
    	    		    	   if (!mIsFullScreen && mGroupList != null && mGroupList.size() > 0 && (mGroupCurrentId >= 0) 
    	    		    	    		&& (mGroupCurrentId <= mGroupList.size() - 1) && !mIsFling){     
   	    			  
   	    				  closeAll();
      		
   	    	    	             mProgressDialog = ProgressDialog.show(LivePreviewActivity.this, getString(R.string.wait),
   	    	    	  	          	            getString(R.string.opening)); 
   	    	    	              mProgressDialog.setCancelable(false);
   	    	    	              mIsFling = true;
   	    	    	             		
   	    	    	             mGroupCurrentId--; 
   	    	    			
   	    	    		    	if(mGroupCurrentId < 0){
   	    	    		    		mGroupCurrentId = mGroupList.size() - 1;
   	    	    		    	}
   	    	    			 
   	    	                        mHandler.removeMessages(HIDEGROUPTEXT); 
   	    	                        mGroupText.setText(mGroupNames.get(mGroupCurrentId));
   	    	                        mHandler.sendEmptyMessageDelayed(120, 5000);
   	    	            	         
   	    	                        new Thread(){
   	    	    	                		 
   	    	    	                    	   public void run() {

   	    	    	                    		 try {
							    					Thread.sleep(500);
						    					} catch (InterruptedException e2) {
							    					e2.printStackTrace();
						    					}
   	    	    	                    		   
   	    	    	                    		   Iterator iter = mGroupList.get(mGroupCurrentId).entrySet().iterator();

   	    	    	                    	      while (iter.hasNext()) {
   	    	    	                    	      Map.Entry entry = (Map.Entry) iter.next();
   	    	    	                    	      int[] mIds = new int[WINDOWCOUNT];
   	    	    	                    	   
   	    	    	                    	      for(int i = 0; i < WINDOWCOUNT; i++){
   	    	    	                    	    	  mIds[i] = ((Integer [])entry.getKey())[i];
   	    	    	                    	      }

   	    	    	                    	      playChannels(mIds, (String[])entry.getValue(), 0);
   	    	    	                    
   	    	    	                    	      } 
   	    	    	                    		
   	    	    	                    	     dismissDialog();
   	    	    	             	    	 mIsFling = false;			                	    	
   	    	    	                    	   }
					    					
   	    	    			                }.start();
   	    	    			  }
    	    		     }
    	    		}
    	    	}

            return false;  
	    } 
	}
	
	//手势监听类
	private class mGestureDetectorClass extends GestureDetector implements View.OnTouchListener{
		/**
		 * Finger distances recorded at the second finger down and at a finger up for the pinch
		 * zoom, in pixels.
		 */
		float startLength = 0f;
        float endLength = 0f;
		public mGestureDetectorClass(Context context,
				GestureDetector.OnGestureListener listener) {
			super(context, listener);
		}

		/**
		 * One finger is passed to the gesture detector for taps and flings. Two fingers, in
		 * full-screen on a playing window, are read as a pinch: a shrink of more than 100 px sends
		 * PTZ type 5 and a spread of more than 150 px sends type 4, each stopped 200 ms later. For
		 * example, fingers moving from 300 px apart to 150 px apart give 150 > 100, so type 5 is
		 * sent.
		 */
		public boolean onTouch(View v, MotionEvent event) { 
			
			boolean flag = false;
			if(event.getPointerCount() <= 1){		
				flag = this.onTouchEvent(event);
	        }  else if(mIsFullScreen && LivePreviewActivity.this.mWindows[LivePreviewActivity.this.mCurrentChooseId].player != null){

	        	 // Updating the fling time here makes a fling within 600 ms after a pinch be
	        	 // ignored.
	        	 mStartFlingTime = System.currentTimeMillis();
	              switch (event.getAction() & MotionEvent.ACTION_MASK) { 

	        		case MotionEvent.ACTION_DOWN:
	             	case MotionEvent.ACTION_POINTER_DOWN:
	                    startLength = spacing(event); 
	                    break; 
	                case MotionEvent.ACTION_UP:
	                case MotionEvent.ACTION_POINTER_UP:
	                	endLength = spacing(event);
	            		
	            	     if (startLength > 0 && endLength > 0) {
	            	    	              
	                        if (startLength - endLength > 100) {

	                        	Log.d("fling", "small");
	            		        AV_IN_PTZ pInParam = new AV_IN_PTZ();
	            	         
	            		        pInParam.nChannelID = mWindows[mCurrentChooseId].num;
	            		        pInParam.nType = 5;
	            		        pInParam.nParam1 = 0;
	            		        pInParam.nParam2 = mPTZStep;
	            		        pInParam.nParam3 = 0;
	            		        pInParam.bStop   = false;
	            		        AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
	        		         
	            		        showFlingIcon(8);
	            		        
	            		        AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);

	            		        mHandler.postDelayed(new Runnable() {   
	            		           @Override  
	            		           public void run() {
      		                       AV_IN_PTZ pInParam = new AV_IN_PTZ();
            	         
      		                       pInParam.nChannelID = mWindows[mCurrentChooseId].num;
      		                       pInParam.nType = 5;
      		                       pInParam.nParam1 = 0;
      		                       pInParam.nParam2 = mPTZStep;
      		                       pInParam.nParam3 = 0;
      		                       pInParam.bStop   = true;
    		         
      		                       AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
      		                       AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
            		            }
            			        }, 200);  
	            		       } else if (endLength - startLength > 150) {
	            		    	        	    	            	
	            		    	Log.d("fling", "large");
	            		    
    		                AV_IN_PTZ pInParam = new AV_IN_PTZ();
            	         
    		                pInParam.nChannelID = mWindows[mCurrentChooseId].num;
    		                pInParam.nType = 4;
    		                pInParam.nParam1 = 0;
    		                pInParam.nParam2 = mPTZStep;
    		                pInParam.nParam3 = 0;
    		                pInParam.bStop   = false;
    		         
    		                AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
    		                
    		                showFlingIcon(9);

    		                AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
    		         
    		                mHandler.postDelayed(new Runnable() {   
    			                @Override  
    			                public void run() {
	                 
    		        	            AV_IN_PTZ pInParam = new AV_IN_PTZ();
            	         
    		        	            pInParam.nChannelID = mWindows[mCurrentChooseId].num;
    		        	            pInParam.nType = 4;
    		        	            pInParam.nParam1 = 0;
    		        	            pInParam.nParam2 = mPTZStep;
    		        	            pInParam.nParam3 = 0;
    		        	            pInParam.bStop   = true;
    		         
    		        	            AV_OUT_PTZ pOutParam = new AV_OUT_PTZ();
    		        	            AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
  		        	
    			                }
    		                }, 200);
    		            }
	                }
	                break;
	           } 
	        }

			return flag;
		}


		/**
		 * Straight-line distance between the first two pointers; for example, (0, 0) and (30, 40)
		 * are 50 px apart.
		 */
		private float spacing(MotionEvent event) { 
	        float x = event.getX(0) - event.getX(1); 
	        float y = event.getY(0) - event.getY(1); 
	        return FloatMath.sqrt(x * x + y * y); 
	    }

	}

}
