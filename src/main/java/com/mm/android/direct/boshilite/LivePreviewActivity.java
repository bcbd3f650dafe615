package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.ui.widget.ColorSeekBar;
import com.mm.android.ui.widget.Configure;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Live preview screen showing up to four channel windows.
 */
@SuppressWarnings(
{ "deprecation" })
public class LivePreviewActivity extends Activity implements IViewListener,
		IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener {
	private class ViewPagerAdapter extends PagerAdapter {
		private List<View> viewList;

		public ViewPagerAdapter(List<View> viewList) {
			this.viewList = viewList;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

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
			// Pager state is never saved, so page position is not restored after recreation.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		/**
		 * Returning POSITION_NONE makes the pager drop and rebuild every page on
		 * notifyDataSetChanged, so replacing the view list takes effect.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	private static final int POINTREFRESH = 104;
	private static final int OPENDEVICE = 101;
	private static final int LOGINDEVICEFAILED = 105;
	private static final int OPENGROUP = 108;
	private static final int REALPLAYSUCESS = 107;
	private static final int REALPLAYFAILED = 106;
	private static final int BASECOUNT = 100;
	// Close-reason codes are BASECOUNT plus an offset. OPENTALKLIST uses 110 and STARTOPEN uses
	// 117, so they sit in the same range as the fixed message codes 101..120 and must stay
	// distinct from them.
	private static final int NORMALCLOSE = BASECOUNT + 11;
	private static final int DISCONNECTCLOSE = BASECOUNT + 12;
	private static final int NOTSUPPORTCLOSE = BASECOUNT + 13;
	private static final int LOWMEMORYCLOSE = BASECOUNT + 14;
	private static final int NOTSUPPORTRESOLUTIONCLOSE = BASECOUNT + 16;
	private static final int STARTOPEN = BASECOUNT + 17;
	private static final int WINDOWCOUNT = 4;
	private static final int TALKREFRESH = 109;
	private static final int RECORDREFRESH = 116;
	private static final int OPENTALKLIST = BASECOUNT + 10;
	private static final String PRE_SQL = "SELECT c.id,d.devicename,c.name,c.playNum FROM (SELECT id ,did,name,playnum FROM channels WHERE isplay = 1 )c ,devices d WHERE c.did = d.id";
	private static final String DATABASENAME = "devicechannel.db";
	private static final String PICTUREPATH = "/sdcard/snapshot/";
	private static final String THREADNAME = "LivePreviewThread_";
	private static final int IMAGEQUALITY = 100;
	private static final int SURFACEGESTURE = 102;
	private static final int GROUPGESTURE = 118;
	private static final int OPENPOINT = 119;
	private static final int HIDEGROUPTEXT = 120;
	private static final int SUBTYPE = 1;
	private static final int TYPEPRE = 1;
	private static final int TYPEGROUP = 0;
	private static final int FLING_MIN_DISTANCE = 40;
	private static final int FLING_MIN_VELOCITY = 100;
	private static final int FLING_MIN_TIME = 600;
	private static final int SCALE_MIN_DISTANCE = 150;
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
	private static final int[] mWindowRes = { R.id.window1, R.id.window2,
			R.id.window3, R.id.window4 };
	private static final int[] mTalkingIcon = { R.drawable.calling1,
			R.drawable.calling2 };
	private static final int[] mRecordIcon = { R.drawable.camera_1,
			R.drawable.camera_2 };
	private static final int[] mGroupWheelRes = { R.drawable.wheel_1,
			R.drawable.wheel_2 };
	private static final int TEXTHEIGHT = (int) (16 * Configure.screenDensity);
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
	private Window_module[] mWindows = new Window_module[WINDOWCOUNT];
	private Color_module[] mColors = new Color_module[WINDOWCOUNT];
	private Timer mTalkTimer;
	private TimerTask mTalkTimerTask;
	private Timer mCaptureTimer;
	private TimerTask mCaptureTimerTask;
	private Timer mWheelTimer;
	private TimerTask mWheelTimerTask;
	private ColorSeekBar mColorSeekBar;
	private ArrayList<Thread> mUpdateList = new ArrayList<Thread>();
	private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();
	private ArrayList<HashMap<Integer[], String[]>> mGroupList = new ArrayList<HashMap<Integer[], String[]>>();
	private ArrayList<String> mGroupNames = new ArrayList<String>();
	private ProgressDialog mProgressDialog = null;
	private SQLiteDatabase mDataBase;
	private boolean mIsPortrait = true;
	private boolean mIsFullScreen = false;
	private boolean mIsChoose = false;
	private boolean mIsFling = false;
	private boolean mIsOpenDialog = false;
	private boolean mIsTalking = false;
	private int mLowSizeHeight = 25;
	private int mCurrentChooseId = 0;
	private int mThreadIndex = 0;
	private int mPTZStep = 5;
	private AlarmPopWindow mAlarmPopwindow;
	private long mStartFlingTime = 0;
	private long mEndFlingTime = 0;
	private int mGroupCurrentId = 0;
	private ImageView mCurrentMenuView;
	private MusicTool mMusicCapture;
	private PopupWindow mPopupWindow;
	private ImageView mFlingView;
	private TextView mGroupText;
	private ImageView mGroupWheel;
	private ImageView mColorCurrent;
	private ImageView mColorHue;
	private ImageView mColorBri;
	private ImageView mColorSat;
	private ImageView mColorCon;
	private int mTalkDeviceId = -1;
	private int mCaptureMode = 0;
	private int mSdkVersion = 0;
	private float mDensity = 1.0f;
	private Animation mAnimation;
	private PopupWindow mTimeWindow;
	private ImageView menu_hor_talk;
	private AV_HANDLE mTalkDevice;
	private AV_HANDLE mTalk;
	private Toast mToast;
	private Activity mActivity;
	private int mSurfaceRootHeight;
	private int mSurfaceRootWidth;
	private int[] nowIds = new int[WINDOWCOUNT];
	private String[] nowNames = new String[WINDOWCOUNT];
	private List<View> mSwitchList = new ArrayList<View>();
	private List<ImageView> mSwitchIconList = new ArrayList<ImageView>();
	private ImageView mMenuHomeTalk;
	private ImageView mMenuHomeSound;
	private boolean mSoundOn = false;
	private boolean mCanClick = true;
	private ImageView menu_hor_sound;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Configuration is parsed and checked before super.onCreate, so it is already in place
		// when the layout and data are initialised.
		UIUtility.parseConfigXml(this);
		UIUtility.checkInit(this);
		super.onCreate(savedInstanceState);
		// The static instance is set before the views and data are built, so other code can reach
		// this activity while onCreate is still running.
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
				// A favorite launch plays a single channel; a missing channelId reaches
				// playChannel as -1 and a missing name part shows as "null".
				playChannel(localChannelId, textName, channelNum);
			}
		}
	}

	// The dialog is cleared after dismissing so the next progress dialog is created fresh.
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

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
		// Every slot starts at -1 so windows with no saved channel stay marked empty; nowNames
		// keeps null for those slots.
		Arrays.fill(nowIds, -1);
		// column 3 is the preview window number the channel plays in
		Cursor cursor = mDataBase.rawQuery(PRE_SQL, null);
		// Column 3 (playNum) is used directly as an index into the four-slot arrays, so only
		// values 0..3 are valid; negative values are skipped, and anything of 4 or more would
		// throw ArrayIndexOutOfBoundsException.
		while (cursor.moveToNext()) {
			if (cursor.getInt(3) >= 0) {
				nowIds[cursor.getInt(3)] = cursor.getInt(0);
				nowNames[cursor.getInt(3)] = cursor.getString(1) + " - "
						+ cursor.getString(2);
			}
		}
		cursor.close();
		mActivity = this;
	}

	private void getSurfaceSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mDensity = dm.density;
		// A square screen counts as portrait.
		mIsPortrait = screenWidth <= screenHeight;
		// Screens below 480x800 in either orientation get a taller reserved strip of 47 instead of
		// 25.
		if (screenWidth < 480 && screenHeight < 800 || screenWidth < 800
				&& screenHeight < 480) {
			mLowSizeHeight = 47;
		}
		// Portrait puts two windows across the width, for example width 480 gives 240 wide and 240
		// - 25 = 215 high; landscape uses half the height at 4:3, for example height 480 gives 240
		// high and 320 wide.
		if (mIsPortrait) {
			mSurfaceRootWidth = screenWidth / 2;
			mSurfaceRootHeight = mSurfaceRootWidth - mLowSizeHeight;
		} else {
			int extLen = 0;
			// Screens wider than 4:3 get 20 extra pixels of window width.
			if (screenWidth * 3 > screenHeight * 4) {
				extLen = 20;
			}
			mSurfaceRootHeight = screenHeight / 2;
			mSurfaceRootWidth = mSurfaceRootHeight * 4 / 3 + extLen;
		}
	}

	private void getGroupData() {
		mGroupList.clear();
		mGroupNames.clear();
		String groupSQL = "select channelMap,name from groups";
		Cursor cursor = mDataBase.rawQuery(groupSQL, null);
		// Any failure leaves mGroupList and mGroupNames holding only the groups read before it,
		// and the two lists stay aligned because both are appended together at the end of each
		// row.
		try {
			while (cursor.moveToNext()) {
				Integer[] channelIds = new Integer[WINDOWCOUNT];
				String[] names = new String[WINDOWCOUNT];
				Arrays.fill(channelIds, Integer.valueOf(-1));
				// channelMap holds "channelId&previewNum" pairs separated by commas
				String[] channels = cursor.getString(0).split(",");
				String name = cursor.getString(1);
				// Each entry must contain "&" with two integers; a missing part or non-number
				// throws, and the catch below then drops this group and every group after it.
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
						// Unlike playNum in InitData, previewNum here is 1-based, so pair "7&1"
						// fills slot 0; a previewNum of 0 or above 4 throws and, through the catch
						// below, stops loading the remaining groups.
						channelIds[previewNum - 1] = channelId;
						names[previewNum - 1] = perviewName;
					}
					cursor2.close();
				}
				// The channel-id array is the map key, so it is found by identity, not by content;
				// each map holds exactly one entry pairing window slots with their display names.
				HashMap<Integer[], String[]> groupMap = new HashMap<Integer[], String[]>();
				groupMap.put(channelIds, names);
				mGroupList.add(groupMap);
				mGroupNames.add(name);
			}
			cursor.close();
			// Setting cursor to null after the normal close keeps the finally block from closing
			// it again; the finally only closes it when an exception left it open.
			cursor = null;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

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

	// Toasts are skipped once the activity is finishing. A single Toast is reused and its text
	// replaced, so quick calls update one message instead of stacking several.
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

	// Runs on the thread that created the activity. Any exception from a message, such as a window
	// number out of range, is printed and swallowed so the handler keeps running.
	private Handler mHandler = new Handler() {
		// The same counter is advanced by both the talk and the group-wheel messages, so the
		// wheel's alternating frame also shifts whenever talk refreshes arrive.
		int time = 0;

		public void handleMessage(Message msg) {
			try {
				int num;
				switch (msg.what) {

				case LOGINDEVICEFAILED:
					int resId = msg.getData().getInt("resId");
					showToast(resId);
					break;
				case REALPLAYFAILED:
					num = msg.getData().getInt("num");
					final String textName = msg.getData()
							.getString("textName");
					mWindows[num].showSurfaceBack();
					mWindows[num].surfaceText.setText(textName);
					final int index = num;
					// Five seconds after a failed play, the name is cleared only if that window
					// still has no player, so a window that has started playing keeps its title.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The player field is read before the null check on the window, so a
							// null slot throws here rather than being skipped.
							if (mWindows[index].player == null
									&& mWindows[index] != null
									&& mWindows[index].surfaceText != null) {
								mWindows[index].surfaceText.setText("");
							}
						}
					}, 5000);
					break;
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

				// The icon always switches to the talking frame, then falls back to the idle frame
				// once the talk timer has been cleared, so late refreshes after talk stops leave
				// the idle icon.
				case TALKREFRESH:
					time++;
					int n = msg.getData().getInt("num");
					mWindows[n].surfaceTalk.setImageResource(mTalkingIcon[1]);
					if (mTalkTimer == null) {
						mWindows[n].surfaceTalk
								.setImageResource(mTalkingIcon[0]);
					}
					break;
				// The recording frame is shown, then the idle frame returns once the window has
				// stopped recording, and the icon stays visible in both cases.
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
				// Unlike the others, this message carries the window number in arg1, not in the
				// data bundle.
				case STARTOPEN:
					int startNum = msg.arg1;
					mWindows[startNum].hideSurfaceBack();
					mWindows[startNum].surfaceText.setText("");
					break;
				case GROUPGESTURE:
					// Alternates between the two wheel frames on each message, depending on
					// whether the shared counter is even or odd.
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

}
