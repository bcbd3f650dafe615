/*
 * Shows live video from up to four remote channels, either in a 2x2 grid or with the chosen window
 * enlarged, and drives pan/tilt/zoom, audio, two-way talk, snapshots, recording, colour adjustment
 * and switching between saved channel groups. Device logins, channel names and saved groups live
 * in the SQLite database devicechannel.db. playChannel and playChannels read login data from it on
 * worker threads, loginDevice reuses or creates a session kept in mDeviceList, and openChannel
 * starts a stream into one window's surface. Worker threads and SDK callbacks never touch views
 * directly: they post messages to mHandler or use runOnUiThread. mWindows and mCurrentChooseId are
 * shared by every path, and checkForHasChannel logs a device out once no window and no talk
 * session still uses it.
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

public class EMapRealPlayActivity extends Activity implements IViewListener,
		IAV_NetWorkListener, IAV_PlayerEventListener,
		ConnectStatusListener {
	// ~ Instance fields/Constants
	private static final int TYPEGROUP = 0;
	/**
	 * Mode flag for playChannels: with TYPEGROUP (0) a channel's window is its position in the id
	 * array, and with TYPEPRE (1) the window comes from the playNum stored in the channels table.
	 */
	private static final int TYPEPRE = 1;

	/**
	 * Number of video windows. The SQL in playChannels binds exactly four ids, so those queries
	 * must change along with this value.
	 */
	private static final int WINDOWCOUNT = 4;
	/**
	 * Passed as nSubType in every AV_IN_RealPlay built by openChannel.
	 */
	private static final int SUBTYPE = 1;
	private static final int BASECOUNT = 100;
	/**
	 * Icons for the landscape PTZ gallery. The position of an item is also its command: positions
	 * 0 to 3 are direction keys handled by CloudTouchListener, 4 to 9 map to PTZ types in
	 * onItemClick, and 10 opens the preset-point dialog.
	 */
	private static final int[] cloudImage = { R.drawable.cloud_hor_up,
			R.drawable.cloud_hor_down, R.drawable.cloud_hor_left,
			R.drawable.cloud_hor_right, R.drawable.cloud_hor_zoomin,
			R.drawable.cloud_hor_zoomout, R.drawable.cloud_hor_point1,
			R.drawable.cloud_hor_point2, R.drawable.cloud_hor_circle1,
			R.drawable.cloud_hor_circle2, R.drawable.cloud_hor_point };
	/**
	 * A fling counts only if the finger travels more than 40 px and moves faster than 100 px/s on
	 * the same axis. Both onFling paths use these thresholds.
	 */
	private static final int FLING_MIN_DISTANCE = 40;
	private static final int FLING_MIN_VELOCITY = 100;
	// 手势判断，用于ptz控制
	private static final int SCALE_MIN_DISTANCE = 150;
	/**
	 * Minimum gap in milliseconds between two PTZ flings. A pinch also resets mStartFlingTime, so
	 * a fling that follows a pinch within 600 ms is ignored.
	 */
	private static final int FLING_MIN_TIME = 600;

	// 消息及关闭类型
	private static final int OPENDEVICE = 101;
	/**
	 * Codes with two uses: some are mHandler message types (STARTOPEN, REALPLAYFAILED,
	 * TALKREFRESH...), some are close reasons for close(), and OPENDEVICE, OPENGROUP, OPENPOINT
	 * and OPENTALKLIST are request codes checked in onActivityResult.
	 */
	private static final int POINTREFRESH = 104;
	private static final int LOGINDEVICEFAILED = 105;
	private static final int REALPLAYFAILED = 106;
	private static final int REALPLAYSUCESS = 107;
	private static final int OPENGROUP = 108;
	private static final int TALKREFRESH = 109;
	private static final int OPENTALKLIST = 110;
	private static final int NORMALCLOSE = 111;
	private static final int DISCONNECTCLOSE = 112;
	private static final int NOTSUPPORTCLOSE = 113;
	private static final int LOWMEMORYCLOSE = 114;
	private static final int NOTSUPPORTRESOLUTIONCLOSE = 116;
	private static final int RECORDREFRESH = 116;
	private static final int STARTOPEN = 117;
	private static final int OPENPOINT = 119;
	/**
	 * Quality argument passed to snapPicture for every snapshot.
	 */
	private static final int IMAGEQUALITY = 100;

	/************* 窗口资源 ****************/
	// / 窗口布局根层
	private static final int[] mWindowRes = { R.id.window1, R.id.window2,
			R.id.window3, R.id.window4 };
	// / 窗口的各视图
	private Window_module[] mWindows = new Window_module[WINDOWCOUNT];
	/**
	 * Two talking frames. mHandler alternates them through time % 2 on each TALKREFRESH message.
	 */
	private static final int[] mTalkingIcon = { R.drawable.calling1,
			R.drawable.calling2 };
	/**
	 * Two recording frames. A window's recordIndex alternates them on each RECORDREFRESH message.
	 */
	private static final int[] mRecordIcon = { R.drawable.camera_1,
			R.drawable.camera_2 };
	/**
	 * Two wheel frames, alternated on each GROUPGESTURE message while freshWheel's timer runs.
	 */
	private static final int[] mGroupWheelRes = { R.drawable.wheel_1,
			R.drawable.wheel_2 };
	/**
	 * Height in pixels of the caption strip under each video, taken off the window height in
	 * resertSurfaceViewSize. At density 2.0 it is 32 px. It is static final, so it is fixed by
	 * Configure.screenDensity when the class loads.
	 */
	private static final int TEXTHEIGHT = (int) (16.0f * Configure.screenDensity);

	// / 颜色处理模块
	private Color_module[] mColors = new Color_module[WINDOWCOUNT];
	// / 菜单区域
	private LinearLayout mHeightScreenMenu; // 竖屏模式，底层菜单
	private LinearLayout mWidthScreenMenu; // 横屏模式，右侧菜单栏
	private RelativeLayout mTitleLayout;// 标题栏
	// 二级菜单区域，竖屏菜单生效
	private RelativeLayout mFunctionLayout;// 二级菜单：功能区域布局
	private LinearLayout mMenuSecondSwitch;// 二级菜单: 菜单切换区域
	private ImageView mMenuHomeSound, mMenuHomeTalk;

	private View mMenuSecondHome;// 预览
	private View mMenuSecondCloud, mMenuSecondPTZ;// 云台控制
	private View mMenuSecondFavorite;// 轮巡
	private View mMenuSecondColor;// 颜色调节
	private AlarmPopWindow mAlarmPopwindow;
	private LinearLayout mMenuMoreLayout; // 功能2区域
	// 横屏菜单布局
	private Gallery mGallery; // 操控区域

	private ArrayList<Thread> mUpdateList = new ArrayList<Thread>();// 升级线程列表
	/**
	 * Device sessions that are currently logged in. loginDevice reuses an entry when the IP and
	 * port match. Worker threads and SDK callbacks touch the list, so every access is inside
	 * synchronized (mDeviceList).
	 */
	private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();// 已登录的设备

	// 数据库操作
	private SQLiteDatabase mDataBase;
	/**
	 * Opened once in InitData and closed in onDestroy. Every query in this class, including those
	 * on worker threads, goes through the one handle.
	 */
	private static final String DATABASENAME = "devicechannel.db";
	/**
	 * Pages shown by mViewPager. The adapter holds this same list, so the menu handlers clear and
	 * refill it, then call notifyDataSetChanged.
	 */
	private List<View> mSwitchList = new ArrayList<View>();
	private List<ImageView> mSwitchIconList = new ArrayList<ImageView>();
	private ViewPagerAdapter mViewAdapter;
	private ViewPager mViewPager;
	private ColorSeekBar mColorSeekBar;
	private ImageView mMenuHome, mMenuCloud, mMenuFavorite, mMenuColor,
			mMenuAlarm;
	/**
	 * Lists channels flagged isplay = 1 together with their device name: channel id, device name,
	 * channel name and playNum. InitData uses playNum as the window index.
	 */
	private static final String PRE_SQL = "SELECT c.id,d.devicename,c.name,c.playNum FROM (SELECT id ,did,name,playnum FROM channels WHERE isplay = 1 )c ,devices d WHERE c.did = d.id";
	private ImageView mColorCurrent, mColorBri, mColorCon, mColorSat,
			mColorHue;
	private TextView mCurrentTimeText;
	private PopupWindow mTimeWindow, mPopupWindow;
	private ImageView mFlingView;
	// 参数相关
	private MsgHelper mHelper;
	private Activity mActivity;
	private ImageView menu_hor_talk;
	private ImageView menu_hor_sound;
	private InputMethodManager mInputManager;
	private Toast mToast;
	/**
	 * Capture mode from preferences. 0 takes one snapshot; 1 and 2 start a timed burst of 3 or 5
	 * shots (see CaptureTimerTask).
	 */
	private int mCaptureMode = 0;

	/**
	 * Snapshots are written here as yyyyMMddHHmmss.jpg. Recordings and their thumbnail images go
	 * to the video/ subfolder.
	 */
	private static final String PICTUREPATH = "/sdcard/snapshot/";
	/**
	 * Bottom menu icon that is selected now. Identity checks against it decide which secondary
	 * panel clearPreMenuIcon restores and whether getColorState refreshes anything.
	 */
	private ImageView mCurrentMenuView;
	private Animation mAnimation;

	// ~ Inner Classes
	private class mGestureListener implements
			GestureDetector.OnGestureListener {
		/**
		 * Either GROUPGESTURE or SURFACEGESTURE. It decides whether a horizontal fling moves to
		 * another channel group or a fling drives the camera.
		 */
		private int mType;

		public mGestureListener(int type) {
			mType = type;
		}

		public boolean onDown(MotionEvent e) {
			return false;
		}

		public void onShowPress(MotionEvent e) {
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}

		public void onLongPress(MotionEvent e) {
		}

		/**
		 * Outside full screen, with no stream in the chosen window, or on the group wheel, the
		 * fling only handles group switching. Otherwise it becomes one timed PTZ move on the
		 * chosen window.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// On a video surface outside full screen this branch is entered, but both inner
			// branches require GROUPGESTURE, so the fling does nothing there.
			if (!mIsFullScreen
					|| mWindows[mCurrentChooseId].player == null || mType != SURFACEGESTURE) {
				// A leftward swipe (start x minus end x greater than 40 px) moves to the next
				// group.
				if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
						&& Math.abs(velocityX) > FLING_MIN_VELOCITY && mType == GROUPGESTURE) {
					freshWheel();

					// freshWheel has already run, so the wheel animates even when the switch is
					// refused. mIsFling blocks a second switch while the previous group is still
					// opening.
					if (mIsFullScreen || mGroupList == null
							|| mGroupList.size() <= 0
							|| mGroupCurrentIndex > mGroupList.size() - 1
							|| mGroupCurrentIndex < 0 || mIsFling) {
						return false;
					}
					// Every window is closed first. Each close saves its channel to the database
					// and may log its device out.
					closeAll();

					mIsFling = true;
					mProgressDialog = ProgressDialog.show(
							EMapRealPlayActivity.this,
							getString(R.string.wait),
							getString(R.string.opening));
					mProgressDialog.setCancelable(false);

					// The index wraps: with three groups, index 2 becomes 3, which resets to 0.
					mGroupCurrentIndex++;

					if (mGroupCurrentIndex >= mGroupList.size()) {
						mGroupCurrentIndex = 0;
					}
					mGroupText.setText(mGroupNames.get(mGroupCurrentIndex));

					// The index is captured so that the delayed clear, 5 s later, blanks the label
					// only if no later swipe has picked another group.
					final int index = mGroupCurrentIndex;

					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (index == mGroupCurrentIndex) {
								mGroupText.setText("");
							}
						}
					}, 5000);
					// playChannels joins its login threads and blocks, so it runs on a worker
					// thread. The 500 ms sleep lets the progress dialog and closed windows settle
					// first.
					new Thread() {
						public void run() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Each group map has exactly one entry, built in getGroupData or
							// saveGroup. Its key holds the four window slots in order, with -1 for
							// empty ones, and is copied to int[] for playChannels.
							Iterator<Map.Entry<Integer[], String[]>> iter = mGroupList
									.get(mGroupCurrentIndex).entrySet()
									.iterator();
							while (iter.hasNext()) {
								Map.Entry<Integer[], String[]> entry = iter.next();
								int[] tmp = new int[WINDOWCOUNT];
								for (int i = 0; i < WINDOWCOUNT; i++) {
									tmp[i] = entry.getKey()[i];
								}
								playChannels(tmp, entry.getValue(), TYPEGROUP);
							}
							// The dialog is dismissed before mIsFling is cleared, so a new swipe
							// can start only after this group has finished opening.
							dismissDialog();
							mIsFling = false;
						}
					}.start();
				} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
						&& Math.abs(velocityX) > FLING_MIN_VELOCITY
						&& mType == GROUPGESTURE) {
					// A rightward swipe moves to the previous group; index 0 wraps to the last
					// group.
					freshWheel();
					if (mIsFullScreen || mGroupList == null
							|| mGroupList.size() <= 0
							|| mGroupCurrentIndex < 0
							|| mGroupCurrentIndex > mGroupList.size() - 1
							|| mIsFling) {
						return false;
					}

					// 播放
					closeAll();
					mProgressDialog = ProgressDialog.show(
							EMapRealPlayActivity.this,
							getString(R.string.wait),
							getString(R.string.opening));
					mProgressDialog.setCancelable(false);

					mIsFling = true;

					mGroupCurrentIndex--;
					if (mGroupCurrentIndex < 0) {
						mGroupCurrentIndex = mGroupList.size() - 1;
					}

					mGroupText.setText(mGroupNames.get(mGroupCurrentIndex));

					final int index = mGroupCurrentIndex;
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (index == mGroupCurrentIndex) {
								mGroupText.setText("");
							}
						}
					}, 5000);
					new Thread() {
						public void run() {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							Iterator<Map.Entry<Integer[], String[]>> iter = mGroupList
									.get(mGroupCurrentIndex).entrySet()
									.iterator();
							while (iter.hasNext()) {
								Map.Entry<Integer[], String[]> entry = iter.next();
								int[] tmp = new int[WINDOWCOUNT];
								for (int i = 0; i < WINDOWCOUNT; i++) {
									tmp[i] = entry.getKey()[i];
								}
								playChannels(tmp, entry.getValue(), TYPEGROUP);
							}
							dismissDialog();
							mIsFling = false;
						}
					}.start();
				}
				return false;
			}
			// Flings are rate-limited. With flings at 0 ms and 400 ms, the second is dropped and
			// the start time becomes 400, so the next accepted fling must come at 1000 ms or
			// later.
			mEndFlingTime = System.currentTimeMillis();
			if (mEndFlingTime - mStartFlingTime < FLING_MIN_TIME) {
				mStartFlingTime = System.currentTimeMillis();
				return false;
			}
			mStartFlingTime = System.currentTimeMillis();
			// nParam2 carries the step read from the "ptz" preference. The diagonal cases also set
			// nParam1 to the same step.
			AV_IN_PTZ pInParam = new AV_IN_PTZ();
			pInParam.nChannelID = mWindows[mCurrentChooseId].num;
			pInParam.nParam1 = 0;
			pInParam.nParam2 = mPTZStep;
			pInParam.nParam3 = 0;
			pInParam.bStop = false;
			AV_OUT_PTZ outParam = new AV_OUT_PTZ();
			// Straight moves need the other axis to drift less than 70 px and are tested before
			// diagonals. A move of dx = -100, dy = -50 is therefore "left", not "left-up". An
			// upward swipe sends type 1 and a downward swipe sends 0, the same codes the portrait
			// down and up buttons send.
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY
					&& Math.abs(e1.getY() - e2.getY()) < 70) {
				Log.d("fling", "left");
				showFlingIcon(2);
				pInParam.nType = 3;

			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY
					&& Math.abs(e1.getY() - e2.getY()) < 70) {
				Log.d("fling", "right");
				showFlingIcon(3);
				pInParam.nType = 2;
			} else if (e1.getY() - e2.getY() > FLING_MIN_DISTANCE
					&& Math.abs(velocityY) > FLING_MIN_VELOCITY
					&& Math.abs(e1.getX() - e2.getX()) < 70) {
				Log.d("fling", "up");
				showFlingIcon(0);
				pInParam.nType = 1;
			} else if (e2.getY() - e1.getY() > FLING_MIN_DISTANCE
					&& Math.abs(velocityY) > FLING_MIN_VELOCITY
					&& Math.abs(e1.getX() - e2.getX()) < 70) {
				Log.d("fling", "down");
				showFlingIcon(1);
				pInParam.nType = 0;
			} else if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY
					&& e1.getY() - e2.getY() > FLING_MIN_DISTANCE
					&& Math.abs(velocityY) > FLING_MIN_VELOCITY) {
				// Diagonal moves use types 35 (left-up), 34 (right-up), 33 (left-down) and 32
				// (right-down). Each requires both axes to pass the distance and speed thresholds.
				Log.d("fling", "left-up");
				showFlingIcon(4);
				pInParam.nParam1 = mPTZStep;
				pInParam.nType = 35;
			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY
					&& e1.getY() - e2.getY() > FLING_MIN_DISTANCE
					&& Math.abs(velocityY) > FLING_MIN_VELOCITY) {
				Log.d("fling", "Right-up");
				showFlingIcon(5);
				pInParam.nParam1 = mPTZStep;
				pInParam.nType = 34;
			} else if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY
					&& e2.getY() - e1.getY() > FLING_MIN_DISTANCE
					&& Math.abs(velocityY) > FLING_MIN_VELOCITY) {
				Log.d("fling", "left-down");
				showFlingIcon(6);
				pInParam.nParam1 = mPTZStep;
				pInParam.nType = 33;
			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY
					&& e2.getY() - e1.getY() > FLING_MIN_DISTANCE
					&& Math.abs(velocityY) > FLING_MIN_VELOCITY) {
				Log.d("fling", "Right-down");
				showFlingIcon(7);
				pInParam.nParam1 = mPTZStep;
				pInParam.nType = 32;
			}
			// Sends the start command now. A stop for the same type follows 200 ms later, so each
			// fling moves the camera only briefly.
			AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam,
					outParam);

			// 停止云台
			pInParam.bStop = true;
			// The same parameter object is reused for the stop. bStop is set to true after the
			// start call has returned, so the start itself went out with false.
			final AV_IN_PTZ in = pInParam;
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AV_OUT_PTZ outParam = new AV_OUT_PTZ();
					AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device,
							in, outParam);
				}
			}, 200);

			return false;
		}
	}

	/**
	 * A GestureDetector used directly as a touch listener: touches with two fingers are read as a
	 * pinch for PTZ zoom, and single-finger touches go to the normal gesture callbacks.
	 */
	private class mGestureDetectorClass extends GestureDetector implements
			View.OnTouchListener {
		/**
		 * Distance between the two fingers when the second finger goes down and when one lifts, in
		 * pixels.
		 */
		float startLength = 0.0f;
		float endLength = 0.0f;

		public mGestureDetectorClass(Context context,
				GestureDetector.OnGestureListener gestureListener) {
			super(context, gestureListener);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A pinch does nothing unless the chosen window is enlarged and has a stream.
			if (event.getPointerCount() > 1) {

				if (!mIsFullScreen
						|| mWindows[mCurrentChooseId].player == null) {
					return false;
				}
				// Resetting the fling clock means a fling that starts right after a pinch falls
				// inside FLING_MIN_TIME and is ignored.
				mStartFlingTime = System.currentTimeMillis();
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_DOWN:
					// With two pointers down, spacing reads pointers 0 and 1.
					startLength = spacing(event);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					// At ACTION_POINTER_UP the lifting finger is still in the event, so both
					// indices are valid for spacing.
					endLength = spacing(event);

					if (startLength > 0 && endLength > 0) {

						// The thresholds are not symmetric: pinching in by more than 100 px sends
						// type 5, and spreading by more than 150 px sends type 4. A start of 300
						// px and an end of 180 px differ by 120, so type 5 is sent.
						if (startLength - endLength > 100) {
							Log.d("fling", "small");
							AV_IN_PTZ pInParam = new AV_IN_PTZ();
							pInParam.nChannelID = mWindows[mCurrentChooseId].num;
							pInParam.nType = 5;
							pInParam.nParam1 = 0;
							pInParam.nParam2 = mPTZStep;
							pInParam.nParam3 = 0;
							pInParam.bStop = false;
							AV_OUT_PTZ outParam = new AV_OUT_PTZ();
							showFlingIcon(8);
							AVNetSDK.AV_ControlPTZ(
									mWindows[mCurrentChooseId].device,
									pInParam, outParam);
							// The stop uses a fresh parameter object with the same type and step,
							// sent 200 ms after the start.
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									AV_IN_PTZ pInParam = new AV_IN_PTZ();
									pInParam.nChannelID = mWindows[mCurrentChooseId].num;
									pInParam.nType = 5;
									pInParam.nParam1 = 0;
									pInParam.nParam2 = mPTZStep;
									pInParam.nParam3 = 0;
									pInParam.bStop = true;
									AV_OUT_PTZ outParam = new AV_OUT_PTZ();
									AVNetSDK.AV_ControlPTZ(
											mWindows[mCurrentChooseId].device,
											pInParam, outParam);
								}
							}, 200);
						} else if (endLength - startLength > SCALE_MIN_DISTANCE) {
							Log.d("fling", "large");
							AV_IN_PTZ pInParam = new AV_IN_PTZ();
							pInParam.nChannelID = mWindows[mCurrentChooseId].num;
							pInParam.nType = 4;
							pInParam.nParam1 = 0;
							pInParam.nParam2 = mPTZStep;
							pInParam.nParam3 = 0;
							pInParam.bStop = false;
							AV_OUT_PTZ outParam = new AV_OUT_PTZ();
							showFlingIcon(9);
							AVNetSDK.AV_ControlPTZ(
									mWindows[mCurrentChooseId].device,
									pInParam, outParam);
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									AV_IN_PTZ pInParam = new AV_IN_PTZ();
									pInParam.nChannelID = mWindows[mCurrentChooseId].num;
									pInParam.nType = 4;
									pInParam.nParam1 = 0;
									pInParam.nParam2 = mPTZStep;
									pInParam.nParam3 = 0;
									pInParam.bStop = true;
									AV_OUT_PTZ outParam = new AV_OUT_PTZ();
									AVNetSDK.AV_ControlPTZ(
											mWindows[mCurrentChooseId].device,
											pInParam, outParam);
								}
							}, 200);
						}
						return false;
					}
					break;
				default:
					break;
				}
				return false;
			} else {
				// Single-finger touches go to GestureDetector, which calls onFling on
				// mGestureListener.
				return onTouchEvent(event);
			}
		}

		/**
		 * Straight-line distance between pointers 0 and 1. For dx = 30 and dy = 40 it returns 50.
		 */
		private float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return FloatMath.sqrt(x * x + y * y);
		}
	}

	/**
	 * Every callback returns false, so double taps are never consumed and do not stop the
	 * surface's own click handling.
	 */
	private class mDoubleTapListener implements
			GestureDetector.OnDoubleTapListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}

	}

	/**
	 * Login details for one row of the devices table, plus its local id. playChannels fills
	 * channelList with the channels to open on this device.
	 */
	class Device {
		private String ip;
		private int port;
		private String userName;
		private String passWord;
		private int id;
		private ArrayList<Channel> channelList;

		public Device(String nIp, int nPort, String nUserName,
				String nPassWord, int nId) {
			ip = nIp;
			port = nPort;
			userName = nUserName;
			passWord = nPassWord;
			id = nId;
			channelList = new ArrayList<Channel>();
		}

		public String getIp() {
			return ip;
		}

		public int getPort() {
			return port;
		}

		public String getUserName() {
			return userName;
		}

		public String getPassWord() {
			return passWord;
		}

		public int getId() {
			return id;
		}

		public ArrayList<Channel> getChannelList() {
			return channelList;
		}

	}

	/**
	 * One channel to open. channelNum is the device-side channel number sent to the SDK, playNum
	 * is the target window index, localChannelId is the id in the channels table, and
	 * channelShowName is the caption.
	 */
	class Channel {
		private int channelNum;
		private int playNum;
		private int localChannelId;
		private String channelShowName;

		public int getChannelNum() {
			return channelNum;
		}

		public int getPlayNum() {
			return playNum;
		}

		public int getLocalChannelId() {
			return localChannelId;
		}

		public String getChannelShowName() {
			return channelShowName;
		}

		public Channel(int nChannelNum, int nPlayNum, int nLocalChannelId,
				String nChannelShowName) {
			channelNum = nChannelNum;
			playNum = nPlayNum;
			localChannelId = nLocalChannelId;
			channelShowName = nChannelShowName;
		}
	}

	// ~ Methods
	private boolean mIsPortrait = true;
	/**
	 * True when only the chosen window is shown, at double width and height.
	 * resertSurfaceViewSize, openChannel and the render toggles all read this flag.
	 */
	private boolean mIsFullScreen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		UIUtility.parseConfigXml(this);
		UIUtility.checkInit(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview); // 加载布局

		// 初始化数据
		InitData();

		// 初始化布局
		InitUIView();

		// 初始化完成后，展示第一窗体为大窗口
		mIsFullScreen = true;
		// InitSurfaceView sized every window while the flag was still false. The flag is now set,
		// the other windows are hidden with rendering off, and the chosen window is enlarged.
		// resertSurfaceViewSize reads the flag, so the order matters.
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (i != mCurrentChooseId) {
				if (mWindows[i].player != null) {
					mWindows[i].surfaceView.enableRender(false);
				}
				mWindows[i].surfaceRoot.setVisibility(View.GONE);
				mWindows[i].surfaceBack.setVisibility(View.GONE);
				mWindows[i].surfaceView.setVisibility(View.GONE);
			}
		}
		resertSurfaceViewSize(mCurrentChooseId);

		// 启动时传入了通道则直接播放
		String textName = getIntent().getStringExtra("textName");
		// A caller can pass textName, id and num in the intent to start one channel at once in the
		// chosen window, which is window 0 at this point.
		if (textName != null) {
			int localChannelId = getIntent().getIntExtra("id", -1);
			int channelNum = getIntent().getIntExtra("num", -1);
			playChannel(localChannelId, textName, channelNum);
		}

	}

	// * 初始化活动开始时所需要的数据
	private void InitData() {
		// InitData must run before InitUIView: it sets mActivity, mPTZStep and the window sizes
		// that the UI setup reads.
		mHelper = MsgHelper.instance();
		mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 查找各个布局所占有的尺寸
		getSurfaceSize();
		mSdkVersion = Build.VERSION.SDK_INT;
		// The handle stays open until onDestroy. Worker threads also use it.
		mDataBase = this.openOrCreateDatabase(DATABASENAME, Context.MODE_PRIVATE,
				null);
		mMusicCapture = new MusicTool(this);

		mMusicCapture.SetRes(0, R.raw.capture);

		SharedPreferences settings = getSharedPreferences(
				"dss_config", 0);
		// Both values come from the "dss_config" preferences. The PTZ step defaults to 5 and the
		// capture mode to 0 (single snapshot).
		mPTZStep = settings.getInt("ptz", 5);
		mCaptureMode = settings.getInt("captureMode", 0);

		// 查找轮巡信息
		getGroupData();

		// -1 in nowIds means no saved channel for that window. saveOnePlayer relies on this,
		// because an UPDATE with id -1 matches no row.
		Arrays.fill(nowIds, -1);

		// 查找正在打开的通道
		Cursor cursor = mDataBase.rawQuery(PRE_SQL, null);
		// The stored playNum is used directly as a window index, so it must lie in 0 to 3.
		// Negative values are skipped.
		while (cursor.moveToNext()) {
			if (cursor.getInt(3) >= 0) {
				nowIds[cursor.getInt(3)] = cursor.getInt(0);
				nowNames[cursor.getInt(3)] = cursor.getString(1) + " - "
						+ cursor.getString(2);
			}
		}
		cursor.close();
		// Set last, but before InitCloudAndFunctionPanel runs; that method inflates views and
		// loads an animation through mActivity.
		mActivity = this;
	}

	/**
	 * Computes the size of one window in the 2x2 grid, sets mIsPortrait, and caches the display
	 * density used to place the colour popup.
	 */
	private void getSurfaceSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();

		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mDensity = dm.density;

		mIsPortrait = screenWidth <= screenHeight;

		// On screens smaller than 480x800 in either orientation, 47 px is taken off the portrait
		// window height instead of the default 25.
		if ((screenWidth < 480 && screenHeight < 800)|| (screenWidth < 800 && screenHeight < 480)) {
			mLowSizeHeight = 47;
		}
		if (mIsPortrait) {
			// In portrait, each window is half the screen wide and 25 or 47 px less tall than
			// wide. A 720 px wide screen gives 360 x 335.
			mSurfaceRootWidth = screenWidth / 2;
			mSurfaceRootHeight = mSurfaceRootWidth - mLowSizeHeight;
		} else {
			// 宽高比大于4:3时加宽窗口
			int extLen = 0;
			// In landscape, the height is half the screen and the width is 4:3 of that, plus 20 px
			// on screens wider than 4:3. For 1280x720: 3840 > 2880, so the height is 360 and the
			// width is 480 + 20 = 500.
			if (screenWidth * 3 > screenHeight * 4) {
				extLen = 20;
			}
			mSurfaceRootHeight = screenHeight / 2;
			mSurfaceRootWidth = mSurfaceRootHeight * 4 / 3 + extLen;
		}
	}

	/**
	 * Rebuilds mGroupList and mGroupNames from the groups table. It runs at start and on every
	 * onResume, and does not reset mGroupCurrentIndex; onFling's bounds check rejects an index
	 * that is now too large.
	 */
	private void getGroupData() {
		mGroupList.clear();
		mGroupNames.clear();
		String groupSQL = "select channelMap,name from groups";
		Cursor c = mDataBase.rawQuery(groupSQL, null);
		try {
			while (c.moveToNext()) {

				Integer[] ids = new Integer[WINDOWCOUNT];
				String[] idNames = new String[WINDOWCOUNT];

				Arrays.fill(ids, -1);

				String channels = c.getString(0);

				String groupName = c.getString(1);

				// channelMap holds entries "id&pos" with a 1-based window position. "12&1,7&3"
				// gives ids [12, -1, 7, -1].
				String[] channelArray = channels.split(",");

				for (int i = 0; i < channelArray.length; i++) {
					String[] tmp = channelArray[i].split("&");
					int id = Integer.valueOf(tmp[0]);
					int pre = Integer.valueOf(tmp[1]);

					// If the channel row has since been deleted, the query returns nothing and
					// that slot stays -1 with no name.
					String groupSql = "SELECT c.name,d.devicename FROM channels c,devices d WHERE d.id = c.did AND c.id = "
							+ id;

					Cursor groupC = mDataBase.rawQuery(groupSql, null);
					while (groupC.moveToNext()) {
						String idName = groupC.getString(1) + " - "
								+ groupC.getString(0);
						ids[pre - 1] = id;
						idNames[pre - 1] = idName;
					}

					groupC.close();
				}
				// Each group is a single-entry map keyed by the id array. The lookup is by array
				// identity, so the code only ever iterates the entry.
				HashMap<Integer[], String[]> map = new HashMap<Integer[], String[]>();

				map.put(ids, idNames);

				mGroupList.add(map);
				mGroupNames.add(groupName);
			}
		} catch (Exception e) {
			// A malformed entry, such as a missing "&" or a non-numeric id, stops the whole loop.
			// Groups read before it are kept.
			e.printStackTrace();
		} finally {
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

	}

	// * 开始加载布局页面
	private void InitUIView() {
		// 初始化标题栏
		InitTitle();
		// 初始化surfaceView
		InitSurfaceView();

		// 初始化云台和功能页面
		InitCloudAndFunctionPanel();
		// 初始化 菜单区域
		InitMenu();
		// 根据屏幕方向来实现界面状态
		if (mIsPortrait) {
			// This runs last because getHeightScreen hides mGallery and mMenuMoreLayout, which
			// InitMenu creates.
			getHeightScreen();
		} else {
			getWidthScreen();
		}

	}

	// * 实现标题栏
	private void InitTitle() {
		// The title text comes from the intent; the left title button leaves through exit(false).
		String title = getIntent().getStringExtra("title");
		mTitleLayout = (RelativeLayout) findViewById(R.id.titie_layout);
		TextView titleText = (TextView) findViewById(R.id.title_center);
		titleText.setText(title);
		Button btnBack = (Button) findViewById(R.id.title_left);
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit(false);
			}

		});
	}

	// * 实现四个surfaceView相应的各个对象
	// 1、mWindows放着四个surfaceView各自的视图
	// 2、每个surfaceView有自己的手势，根据手势控制云台
	private void InitSurfaceView() {
		// 循环加载每个对象
		for (int i = 0; i < WINDOWCOUNT; i++) {

			// Every window layout reuses the same child ids, so each child is looked up inside its
			// own root.
			RelativeLayout window = (RelativeLayout) findViewById(mWindowRes[i]);
			mWindows[i] = new Window_module();
			mWindows[i].surfaceRoot = window;
			mWindows[i].surfaceBack = (RelativeLayout) window
					.findViewById(R.id.preview_back);
			mWindows[i].surfaceView = (BasicGLSurfaceView) window
					.findViewById(R.id.preview_surface);
			mWindows[i].surfaceIcon = (ImageView) window
					.findViewById(R.id.preview_icon);
			mWindows[i].surfaceText = (TextView) window
					.findViewById(R.id.preview_text);

			mWindows[i].surfaceTalk = (ImageView) window
					.findViewById(R.id.preview_talk);
			mWindows[i].surfaceRecord = (ImageView) window
					.findViewById(R.id.preview_record);

			// The render view gets the activity, which implements IViewListener; onViewMessage
			// then closes a window when rendering reports message type 1.
			mWindows[i].surfaceView.init(this);
			resertSurfaceViewSize(i);

			if (i == 0) {
				mWindows[i].choose();
				mCurrentChooseId = 0;
			} else {
				mWindows[i].unChoose();
			}

			// Each window has its own detector in SURFACEGESTURE mode, so flings and pinches on
			// any surface control the chosen window's camera.
			mGestureListener listener = new mGestureListener(SURFACEGESTURE);
			mGestureDetectorClass detector = new mGestureDetectorClass(this, listener);
			mDoubleTapListener tapListener = new mDoubleTapListener();
			detector.setOnDoubleTapListener(tapListener);
			mWindows[i].surfaceView.setOnTouchListener(detector);

			// Tapping another window selects it. The click listener still fires because the touch
			// detector returns false for single-finger events it does not consume.
			mWindows[i].surfaceView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v == mWindows[mCurrentChooseId].surfaceView) {
						return;
					}
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (v == mWindows[i].surfaceView) {
							if (i == mCurrentChooseId) {
								break;
							}

							mWindows[mCurrentChooseId].unChoose();
							// When sound is on, audio is closed on every player and opened only on
							// the newly chosen one, so just one window is audible.
							if (mSoundOn) {
								for (int j = 0; j < WINDOWCOUNT; j++) {
									if (mWindows[j] != null
											&& mWindows[j].player != null) {
										AVNetSDK.AV_CloseAudio(mWindows[j].player);
									}
								}
								if (mWindows[i] != null
										&& mWindows[i].player != null) {
									AVNetSDK.AV_OpenAudio(mWindows[i].player);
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

		// One shared image popup shows the direction or zoom icon for half a second after each
		// gesture (see showFlingIcon).
		mFlingView = new ImageView(this);
		mFlingView.setAdjustViewBounds(true);
		mFlingView.setScaleType(ImageView.ScaleType.CENTER);
		mPopupWindow = new PopupWindow(mFlingView, LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);

	}

	/**
	 * Runs only while the colour panel is the active menu. It reads the chosen window's channel
	 * colour settings from the device and moves the slider to the selected component; with no
	 * stream it shows the midpoint, 50.
	 */
	private void getColorState() {

		if (mCurrentMenuView == mMenuColor) {

			if (mWindows[mCurrentChooseId].player != null) {
				mColors[mCurrentChooseId].getColorConfig(
						mWindows[mCurrentChooseId].device,
						mWindows[mCurrentChooseId].num);

				if (mColorCurrent == mColorBri) {
					mColorSeekBar
							.setProgress(mColors[mCurrentChooseId].mBrightness);
				} else if (mColorCurrent == mColorCon) {
					mColorSeekBar
							.setProgress(mColors[mCurrentChooseId].mContrast);
				} else if (mColorCurrent == mColorHue) {
					mColorSeekBar
							.setProgress(mColors[mCurrentChooseId].mHue);
				} else if (mColorCurrent == mColorSat) {
					mColorSeekBar
							.setProgress(mColors[mCurrentChooseId].mSaturation);
				}
			} else {
				mColorSeekBar.setProgress(50.0f);
			}
		}
	}

	/**
	 * Sizes one window: the root at the grid size, or double it in full screen; the background
	 * strip at that size minus the caption; the video 4 px smaller in each direction. At density 2
	 * a 360x335 window gives a background of 360x303 and a video of 356x299.
	 */
	private void resertSurfaceViewSize(int index) {
		LinearLayout.LayoutParams preParams = null;
		preParams = (LinearLayout.LayoutParams) mWindows[index].surfaceRoot
				.getLayoutParams();

		if (mIsFullScreen) {
			preParams.width = mSurfaceRootWidth * 2;
			preParams.height = mSurfaceRootHeight * 2;
		} else {
			preParams.width = mSurfaceRootWidth;
			preParams.height = mSurfaceRootHeight;
		}
		mWindows[index].surfaceRoot.setLayoutParams(preParams);
		if (mIsPortrait) {
			int width = preParams.width;
			int height = preParams.height - TEXTHEIGHT;

			mWindows[index].surfaceBack.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			mWindows[index].surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(width - 4, height - 4));
		} else {
			int width = preParams.width;
			int height = preParams.height - TEXTHEIGHT;

			mWindows[index].surfaceBack.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
			mWindows[index].surfaceView.setLayoutParams(new RelativeLayout.LayoutParams(width - 4, height - 4));

		}
	}

	// * 实现云台和功能切换，竖屏模式有效
	private void InitCloudAndFunctionPanel() {
		// Needs mActivity, which InitData sets.
		mAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.bottom_to_top);
		// 功能区域大布局
		mFunctionLayout = (RelativeLayout) findViewById(R.id.function_layout);
		// 功能区域切换区域
		mMenuSecondSwitch = (LinearLayout) findViewById(R.id.realplay_switch);
		// 功能区域切换图标
		ImageView imgMark1 = (ImageView) findViewById(R.id.realplay_switch_1);
		// Three page markers; onPageSelected lights the one for the current page.
		mSwitchIconList.add(imgMark1);
		ImageView imgMark2 = (ImageView) findViewById(R.id.realplay_switch_2);
		mSwitchIconList.add(imgMark2);
		ImageView imgMark3 = (ImageView) findViewById(R.id.realplay_switch_3);
		mSwitchIconList.add(imgMark3);

		// 内容区域
		mViewPager = (ViewPager) findViewById(R.id.realplay_viewpager);

		// ***************界面功能菜单***************
		// ***************第一个菜单***************
		mMenuSecondHome = View.inflate(mActivity,
				R.layout.emap_menu_second_home, null);
		// 声音
		mMenuHomeSound = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_sound);
		// Listening and talking are kept apart: turning sound on stops any talk first, and
		// starting talk closes audio.
		mMenuHomeSound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mSoundOn) {
					closeAudio();
				} else {
					if (mIsTalking) {
						mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
						menu_hor_talk.setImageResource(R.drawable.more_hor_talk);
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
		mMenuHomeTalk.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return false;
			}
		});

		ImageView imgCapture = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_capture);
		// A capture mode above 0 starts a timed burst; otherwise one snapshot of the chosen window
		// is taken.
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
		imgRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWindows[mCurrentChooseId].player != null) {
					boolean bRecord = mWindows[mCurrentChooseId].bRecording;
					if (bRecord) {
						stopRecord(mCurrentChooseId);
					} else {
						startRecord(mCurrentChooseId);
					}
				}
			}
		});

		// ***************第二个菜单***************
		mMenuSecondCloud = View.inflate(mActivity,
				R.layout.cloud_layout, null);
		Button btnUp = (Button) mMenuSecondCloud
				.findViewById(R.id.cloud_ptz_up);
		Button btnDown = (Button) mMenuSecondCloud
				.findViewById(R.id.cloud_ptz_down);
		Button btnLeft = (Button) mMenuSecondCloud
				.findViewById(R.id.cloud_ptz_left);
		Button btnRight = (Button) mMenuSecondCloud
				.findViewById(R.id.cloud_ptz_right);
		// Direction codes 0 to 3 (up, down, left, right) repeat while the button is held. The step
		// is copied when the listener is built, so changes to mPTZStep made in onResume do not
		// reach these buttons.
		btnUp.setOnTouchListener(new CloudTouchListener(0,
				mPTZStep, false));
		btnDown.setOnTouchListener(new CloudTouchListener(1,
				mPTZStep, false));
		btnLeft.setOnTouchListener(new CloudTouchListener(2,
				mPTZStep, false));
		btnRight.setOnTouchListener(new CloudTouchListener(3,
				mPTZStep, false));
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

		// One-shot commands: zoom 4 and 5, focus 7 and 8, aperture 9 and 10. Each is stopped
		// automatically after 200 ms.
		btnZoomIn.setOnClickListener(new CloudClickListener(4));
		btnZoomOut.setOnClickListener(new CloudClickListener(5));
		btnFocusIn.setOnClickListener(new CloudClickListener(7));
		btnFocusOut.setOnClickListener(new CloudClickListener(8));
		btnApertureIn.setOnClickListener(new CloudClickListener(9));
		btnApertureOut.setOnClickListener(new CloudClickListener(10));

		// ***************第三个菜单***************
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
		// Opens the preset-point dialog; onActivityResult sends the chosen point with type 16.
		pointView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openPoint();
			}
		});

		// ***************第四个菜单***************
		mMenuSecondFavorite = findViewById(R.id.group_layout);
		// The group label and wheel are shared with onFling, which writes the group name and
		// clears it after 5 s.
		mGroupText = (TextView) mMenuSecondFavorite
				.findViewById(R.id.group_name);
		mGroupWheel = (ImageView) mMenuSecondFavorite
				.findViewById(R.id.group_wheel);
		mGestureListener listener = new mGestureListener(GROUPGESTURE);
		mGestureDetectorClass groupDetector = new mGestureDetectorClass(this, listener);
		// The wheel's detector runs in GROUPGESTURE mode, so its horizontal flings step through
		// the saved groups.
		mGroupWheel.setOnTouchListener(groupDetector);
		// onDown returns false. Being long-clickable makes the wheel take ACTION_DOWN itself, so
		// the following move and up events still reach the detector.
		mGroupWheel.setLongClickable(true);

		ImageView imgFavorite = (ImageView) mMenuSecondFavorite
				.findViewById(R.id.group_favorite);
		// Saves the current windows as a new group: DialogActivity returns a name, and saveGroup
		// stores it (request OPENGROUP).
		imgFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGroup();
			}
		});

		// ***************第五个菜单***************
		mMenuSecondColor = findViewById(R.id.color_layout);
		mColorBri = (ImageView) findViewById(R.id.color_bri);
		// Each colour button selects its component, restores the previous icon, and reloads the
		// window's settings so the slider shows that component's current value.
		mColorBri.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
		// Brightness is selected at start.
		mColorCurrent = mColorBri;

		mColorCon = (ImageView) findViewById(R.id.color_con);
		mColorCon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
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
			public void onClick(View v) {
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
			public void onClick(View v) {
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
						mColorSeekBar.setProgress(mColors[mCurrentChooseId].mHue);
					}

				}
			}
		});

		ImageView colorResert = (ImageView) findViewById(R.id.color_resert);
		// Resets the slider to 50; Color_module.resert runs only when the window has a stream.
		colorResert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mColorSeekBar.setProgress(50.0f);
				if (mWindows[mCurrentChooseId].player != null) {
					mColors[mCurrentChooseId].resert();
				}
			}
		});

		// Popup that shows the slider value while dragging. It is positioned in
		// onStartTrackingTouch and moved in onProgressChanged.
		mCurrentTimeText = new TextView(getApplicationContext());
		mCurrentTimeText.setBackgroundResource(R.drawable.playtime);
		mCurrentTimeText.setGravity(Gravity.CENTER);
		mCurrentTimeText.setPadding(0, 0, 0, 20);
		mCurrentTimeText.setText("00:00");
		mCurrentTimeText.setTextColor(Color.WHITE);
		mTimeWindow = new PopupWindow(mCurrentTimeText,
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mTimeWindow.setOutsideTouchable(true);

		mColorSeekBar = (ColorSeekBar) findViewById(R.id.colorSeekBar);
		// Changes are applied to the selected component live during the drag, and
		// onStopTrackingTouch then commits them with setColorConfig.
		mColorSeekBar
				.setOnColorSeekBarChangeListener(new ColorSeekBar.OnColorSeekBarChangeListener() {

					int y = 0;

					@Override
					public void onStopTrackingTouch(ColorSeekBar seekBar) {
						// With no stream there is nothing to commit; the popup is dismissed either
						// way.
						if (mWindows[mCurrentChooseId].player != null) {
							mColors[mCurrentChooseId].setColorConfig();
						}
						mTimeWindow.dismiss();
					}

					@Override
					public void onStartTrackingTouch(ColorSeekBar seekBar,
							float xPosition, float yPosition) {
						int[] location = new int[2];
						seekBar.getLocationOnScreen(location);
						y = location[1];
						// Places the popup above the thumb. Screen y 1000, yPosition 40 and
						// density 2 give 1000 - 20 - 10 = 970. The y value is computed once here
						// and reused for every update.
						y = (int) (y - yPosition / 2f - yPosition / 2f / mDensity);
						mTimeWindow.showAtLocation(mActivity.getWindow()
								.getDecorView(), Gravity.LEFT
								| Gravity.TOP, (int) (xPosition - yPosition / 2f / mDensity), y);
					}

					@Override
					public void onProgressChanged(ColorSeekBar seekBar,
							float xPosition, float yPosition, int progress) {
						// Only the x position follows the thumb; y stays at the value computed
						// when the drag started.
						mCurrentTimeText.setText(String.valueOf(progress));
						mTimeWindow
						.update((int) (xPosition - yPosition / 2f / mDensity), y, -1, -1);

						if (mWindows[mCurrentChooseId].player != null) {
							if (mColorCurrent == mColorBri) {
								mColors[mCurrentChooseId]
										.setBrightness(progress);
							} else if (mColorCurrent == mColorCon) {
								mColors[mCurrentChooseId]
										.setContrast(progress);
							} else if (mColorCurrent == mColorHue) {
								mColors[mCurrentChooseId].setHue(progress);
							} else if (mColorCurrent == mColorSat) {
								mColors[mCurrentChooseId]
										.setSaturation(progress);
							}
						}
					}
				});

		// One colour module per window, in the same index order as mWindows.
		for (int i = 0; i < WINDOWCOUNT; i++) {
			Color_module colorModule = new Color_module();
			mColors[i] = colorModule;
		}

		// The pager starts with the home page only.
		mSwitchList.add(mMenuSecondHome);
		mViewAdapter = new ViewPagerAdapter(mSwitchList);
		mViewPager.setAdapter(mViewAdapter);
		// On a page change the soft keyboard is hidden and the marker for the new page is lit.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int page) {
				mInputManager.hideSoftInputFromWindow(mTitleLayout
						.getWindowToken(), 0);
				for (int i = 0; i < mSwitchIconList.size(); i++) {
					if (i == page) {
						mSwitchIconList.get(i).setImageResource(
								R.drawable.switch_on);
					} else {
						mSwitchIconList.get(i).setImageResource(
								R.drawable.switch_off);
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

	/**
	 * Only the chosen window's player gets audio. mSoundOn is set even with no stream, so
	 * openChannel opens audio later, when a stream starts in that window.
	 */
	private void openAudio() {
		mMenuHomeSound.setImageResource(R.drawable.menu_home_soundon);
		menu_hor_sound.setImageResource(R.drawable.more_hor_sound);
		mSoundOn = true;
		if (mWindows[mCurrentChooseId].player != null) {
			AVNetSDK.AV_OpenAudio(mWindows[mCurrentChooseId].player);
		}
	}

	/**
	 * Audio is closed on every player, not just the chosen one, so no window stays audible.
	 */
	private void closeAudio() {
		mMenuHomeSound.setImageResource(R.drawable.menu_home_soundoff);
		menu_hor_sound.setImageResource(R.drawable.more_hor_sound0ff);
		mSoundOn = false;

		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i] != null && mWindows[i].player != null) {
				AVNetSDK.AV_CloseAudio(mWindows[i].player);
			}
		}
	}

	/**
	 * Hides every secondary panel and puts the unpressed image back on the previous menu icon.
	 */
	private void clearPreMenuIcon() {
		mMenuSecondSwitch.setVisibility(View.GONE);
		mMenuSecondFavorite.setVisibility(View.GONE);
		mMenuSecondColor.setVisibility(View.GONE);
		mViewPager.setVisibility(View.GONE);
		if (mCurrentMenuView == mMenuHome) {
			mCurrentMenuView.setImageResource(R.drawable.menu_home);
		} else if (mCurrentMenuView == mMenuFavorite) {
			// The favourite slot shows the cloud image (set in InitMenu), so its unpressed image
			// is menu_cloud.
			mCurrentMenuView.setImageResource(R.drawable.menu_cloud);
		} else if (mCurrentMenuView == mMenuColor) {
			mCurrentMenuView.setImageResource(R.drawable.menu_color);
		} else if (mCurrentMenuView == mMenuAlarm) {
			mCurrentMenuView.setImageResource(R.drawable.menu_alarm);
		}
	}

	/**
	 * Restores the unselected icon of the colour component that was selected.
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

	// * 实现菜单栏
	private void InitMenu() {
		mHeightScreenMenu = (LinearLayout) findViewById(R.id.menu_layout);
		// Keeps the portrait menu drawn above the video windows.
		mHeightScreenMenu.bringToFront();

		mMenuHome = (ImageView) findViewById(R.id.menu_home);
		mMenuHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicking the icon that is already active does nothing. Otherwise the pager is
				// refilled with the home page and slides in.
				if (mCurrentMenuView != v) {
					clearPreMenuIcon();
					mMenuHome.setImageResource(R.drawable.menu_home_pressed);
					mCurrentMenuView = (ImageView) v;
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
		// This slot is used as a leave button and shows the push_switch image.
		mMenuCloud.setImageResource(R.drawable.push_switch);

		mMenuCloud.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit(false);
			}
		});
		mMenuFavorite = (ImageView) findViewById(R.id.menu_favorite);
		mMenuFavorite.setImageResource(R.drawable.menu_cloud);

		// The favourite slot opens the two PTZ pages (buttons and presets) and shows the page
		// markers.
		mMenuFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrentMenuView != v) {
					clearPreMenuIcon();
					mMenuFavorite
							.setImageResource(R.drawable.menu_cloud_pressed);
					mCurrentMenuView = (ImageView) v;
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

		mMenuColor = (ImageView) findViewById(R.id.menu_color);
		// The colour panel is a fixed view, not a pager page, so the pager is emptied and hidden
		// before the panel is shown.
		mMenuColor.setOnClickListener(new View.OnClickListener() {

			@Override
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
		// The alarm-output popup opens only for a window that has a stream.
		mMenuAlarm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWindows[mCurrentChooseId].player != null) {
					openAlarmOut(v);
				}
			}
		});

		mWidthScreenMenu = (LinearLayout) findViewById(R.id.menu_hor_layout);
		final ImageView menuHorMore = (ImageView) findViewById(R.id.menu_hor_more);
		// Slides the landscape "more" panel in from the right over a distance of twice the window
		// width, or slides it out.
		menuHorMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation inAnim = new TranslateAnimation(
						mSurfaceRootWidth * 2, 0, 0, 0);
				inAnim.setDuration(500);
				Animation outAnim = new TranslateAnimation(0,
						mSurfaceRootWidth * 2, 0, 0);
				outAnim.setDuration(500);
				if (mMenuMoreLayout.getVisibility() == View.GONE) {
					mMenuMoreLayout.setVisibility(View.VISIBLE);
					mMenuMoreLayout.startAnimation(inAnim);
				} else {
					mMenuMoreLayout.startAnimation(outAnim);
					mMenuMoreLayout.setVisibility(View.GONE);
				}
			}
		});

		ImageView menuHorAlarm = (ImageView) findViewById(R.id.menu_hor_alarm);
		menuHorAlarm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWindows[mCurrentChooseId].player != null) {
					openAlarmOut(v);
				}
			}
		});

		// 抓拍
		ImageView menuHorCapture = (ImageView) findViewById(R.id.menu_hor_capture);
		menuHorCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCaptureMode > 0) {
					multiCapture(mCaptureMode, mCurrentChooseId);
				} else {
					snapShot(mCurrentChooseId);
				}
			}
		});

		// 轮巡
		ImageView menuHorFavorite = (ImageView) findViewById(R.id.menu_hor_favorite);
		// Group selection is hidden in the landscape menu.
		menuHorFavorite.setVisibility(View.GONE);
		menuHorFavorite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openGroup();
			}
		});

		// 退出按钮
		ImageView menuHorClose = (ImageView) findViewById(R.id.menu_hor_close);
		menuHorClose.setImageResource(R.drawable.push_switch_hor);
		menuHorClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exit(false);
			}
		});

		// 云台按钮
		ImageView menuHorCloud = (ImageView) findViewById(R.id.menu_hor_cloud);
		menuHorCloud.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Animation inAnim = new TranslateAnimation(
						mSurfaceRootWidth * 2, 0, 0, 0);
				inAnim.setDuration(500);

				Animation outAnim = new TranslateAnimation(0,
						mSurfaceRootWidth * 2, 0, 0);
				outAnim.setDuration(500);

				if (mGallery.getVisibility() == View.GONE) {
					mGallery.setVisibility(View.VISIBLE);

					mGallery.startAnimation(inAnim);
				} else {
					mGallery.startAnimation(outAnim);
					mGallery.setVisibility(View.GONE);
				}
			}
		});
		// 云台操作
		mGallery = (Gallery) findViewById(R.id.menu_hor_cloud_gallery);
		// Starts with item 3 selected.
		mGallery.setAdapter(new ImageAdapter(this));
		mGallery.setSelection(3);
		// Above API level 14 the gallery uses the hor_pop_back_high background.
		if (mSdkVersion > 14) {
			mGallery.setBackgroundResource(R.drawable.hor_pop_back_high);
		}
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				// Positions 0 to 3 are ignored here because their views carry CloudTouchListener
				// instances from ImageAdapter.
				if (mWindows[mCurrentChooseId] == null
						|| mWindows[mCurrentChooseId].player == null) {
					return;
				}
				// 前四项为方向键，由触摸监听处理
				if (position <= 3) {
					return;
				}

				AV_IN_PTZ pInParam = new AV_IN_PTZ();
				pInParam.nChannelID = mWindows[mCurrentChooseId].num;

				// Gallery position to PTZ type: 4→4, 5→5, 6→7, 7→8, 8→9, 9→10, the same codes as
				// the portrait zoom, focus and aperture buttons. Position 10 opens the preset
				// dialog and sends nothing.
				switch (position) {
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
				AV_OUT_PTZ outParam = new AV_OUT_PTZ();
				AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device,
						pInParam, outParam);

				// The type is captured for the stop command, which is sent 200 ms later with bStop
				// set to true.
				final int type = pInParam.nType;
				// 停止云台
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						AV_IN_PTZ pInParam = new AV_IN_PTZ();
						pInParam.nChannelID = mWindows[mCurrentChooseId].num;
						pInParam.nType = (byte) type;
						pInParam.nParam1 = 0;
						pInParam.nParam2 = mPTZStep;
						pInParam.nParam3 = 0;
						pInParam.bStop = true;
						AV_OUT_PTZ outParam = new AV_OUT_PTZ();
						AVNetSDK.AV_ControlPTZ(
								mWindows[mCurrentChooseId].device, pInParam,
								outParam);
					}
				}, 200);

			}
		});
		mMenuMoreLayout = (LinearLayout) findViewById(R.id.menu_hor_more_gallery);
		if (mSdkVersion > 14) {
			mMenuMoreLayout.setBackgroundResource(R.drawable.hor_pop_back_high);
		}

		ImageView menu_hor_record = (ImageView) findViewById(R.id.menu_hor_more_record);
		menu_hor_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mWindows[mCurrentChooseId].player != null) {
					boolean bRecord = mWindows[mCurrentChooseId].bRecording;
					if (bRecord) {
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

		// The icon starts in the "off" state, matching mSoundOn = false.
		menu_hor_sound = (ImageView) findViewById(R.id.menu_hor_more_sound);
		menu_hor_sound.setImageResource(R.drawable.more_hor_sound0ff);
		menu_hor_sound.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSoundOn) {
					closeAudio();
				} else {
					if (mIsTalking) {
						mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
						menu_hor_talk.setImageResource(R.drawable.more_hor_talk);
						stopTalk();
					}
					openAudio();
				}
			}
		});

		ImageView menu_hor_list = (ImageView) findViewById(R.id.menu_hor_more_list);
		menu_hor_list.setVisibility(View.GONE);
		menu_hor_list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

	}

	// *打开报警输出窗口
	private void openAlarmOut(View v) {
		// mIsOpenDialog blocks a second popup. The popup's dismiss listener clears it again.
		if (mWindows[mCurrentChooseId].player != null) {

			if (mIsOpenDialog) {
				return;
			}

			// The local device id is found through the channel the window shows; the popup needs
			// it together with the live device handle.
			int localDeviceId = getDeviceByLocalChannel(
					mWindows[mCurrentChooseId].localId).id;

			mAlarmPopwindow = new AlarmPopWindow(mActivity, mDataBase, mHelper,
					mWindows[mCurrentChooseId].device, localDeviceId);

			int width;
			int height;
			int xoff = 0;
			int yoff;

			// In portrait the popup spans the full width (twice the window width) and is 4/3 of
			// one window width tall: a 360 px window gives 720x480. In landscape it is 30 px
			// narrower than twice the window height and is offset to the left of the side menu.
			if (mIsPortrait) {
				width = mSurfaceRootWidth * 2;
				height = mSurfaceRootWidth * 4 / 3;
				yoff = 18;
			} else {
				width = mSurfaceRootHeight * 2 - 30;
				height = mSurfaceRootHeight * 4 / 3;
				xoff = -((mWidthScreenMenu.getWidth() - v.getWidth()) / 2 + width);
				yoff = -v.getHeight();
			}

			mAlarmPopwindow.showPopWindow(v, width, height, xoff, yoff);
			mIsOpenDialog = true;
			mAlarmPopwindow
					.setDismissListener(new AlarmPopWindow.PopDismissListener() {

						@Override
						public void onDismiss() {
							mIsOpenDialog = false;
						}
					});
		}
	}

	/**
	 * Defaults to 5; InitData and onResume replace it with the "ptz" preference.
	 */
	private int mPTZStep = 5;

	// 截图
	private void snapShot(int index) {
		// bPlaying is set in onResolutionChange once a supported resolution arrives. Before that,
		// capture does nothing.
		if (mWindows[index].player != null && mWindows[index].bPlaying) {
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				Date date = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				String strFileName = PICTUREPATH
						+ dateFormat.format(date) + ".jpg";
				// The shutter sound plays before the snapshot. A failure shows the play SDK's last
				// error as a toast.
				mMusicCapture.playSound(0, 0);
				if (!mWindows[index].surfaceView.snapPicture(strFileName,
						IMAGEQUALITY)) {
					int res = mHelper.getMsg(AVPlaySDK.getLastError());
					showToast(res);
				}
			} else {
				showToast(R.string.no_sdcard);
			}
		}
	}

	// 另存图片
	private void snapShot(int index, String strFileName) {
		// Same checks as the single snapshot, but with the caller's file name and no sound.
		// startRecord uses it for the recording thumbnail.
		if (mWindows[index].player != null && mWindows[index].bPlaying) {
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				if (!mWindows[index].surfaceView.snapPicture(strFileName,
						IMAGEQUALITY)) {
					int res = mHelper.getMsg(AVPlaySDK.getLastError());
					showToast(res);
				}
			} else {
				showToast(R.string.no_sdcard);
			}
		}
	}

	/**
	 * While mCaptureTimerTask is non-null a burst is running, and multiCapture refuses to start
	 * another.
	 */
	private Timer mCaptureTimer;
	private TimerTask mCaptureTimerTask;
	private ProgressDialog mProgressDialog = null;

	private int mCurrentChooseId = 0;// 当前选中的窗口
	/**
	 * Gives every worker thread a unique name suffix. It is incremented on the UI thread and on
	 * device threads.
	 */
	private int mThreadIndex = 0;// 记录创建的线程数，以保证每个线程都有唯一性
	private int mSurfaceRootWidth;
	private int mSurfaceRootHeight;

	/**
	 * The first shot is taken at once and the rest follow every 1000 ms on the Timer's thread.
	 */
	private void multiCapture(int mode, int index) {
		if (mWindows[index] != null && mWindows[index].bPlaying
				&& mCaptureTimerTask == null) {
			mCaptureTimer = new Timer();
			mCaptureTimerTask = new CaptureTimerTask(mode, index);
			mCaptureTimer.scheduleAtFixedRate(mCaptureTimerTask, 0, 1000);
		}
	}

	/**
	 * Counts shots on the Timer thread. Mode 1 shoots at 0, 1 and 2 s and cancels on the fourth
	 * run at 3 s. Any other mode leaves count at 0, so the first run cancels with no shot.
	 */
	private class CaptureTimerTask extends TimerTask {
		int index = 0;
		int count = 0;
		int current = 0;

		public CaptureTimerTask(int mode, int index) {
			current = index;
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
			// The shared fields are cleared when the burst ends, so a new burst can start.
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
				snapShot(current);
				index++;
			}

		}
	};

	private int mSdkVersion = 0;

	// 声音播放模块
	private MusicTool mMusicCapture;

	// 开始录像
	private void startRecord(int index) {
		// The SD card must be mounted and UIUtility.checkSDCard must pass; otherwise a toast
		// explains why recording did not start.
		if (mWindows[index].player != null) {
			String status = Environment.getExternalStorageState();
			if (!status.equals(Environment.MEDIA_MOUNTED)) {
				showToast(R.string.no_sdcard);
				return;
			} else if (!UIUtility.checkSDCard()) {
				showToast(R.string.playBack_sdcard_small);
				return;
			} else if (mWindows[index].bPlaying) {
				String playName = null;
				Date date = new Date();
				SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				// The thumbnail and the recording share one base name: video/yyyyMMddHHmmss.jpg
				// and .dav.
				String strFilePath = PICTUREPATH + "video/"
						+ dateFormat.format(date);
				playName = strFilePath + ".dav";
				String pic = strFilePath + ".jpg";
				snapShot(index, pic);

				// A 1 s timer posts RECORDREFRESH to blink the window's record icon. Timer and
				// task are handed to the window so that stopRecord can end them.
				Timer timer = new Timer();
				TimerTask timerTask = new FreshTimerTask(RECORDREFRESH, index);
				timer.scheduleAtFixedRate(timerTask, 0, 1000);

				mWindows[index].startRecord(timer, timerTask);
				AV_IN_StartRecord inPara = new AV_IN_StartRecord();
				inPara.filePath = playName;
				AV_OUT_StartRecord outPara = new AV_OUT_StartRecord();
				AVNetSDK.AV_StartRecord(mWindows[index].player, inPara, outPara);

			}
		}
	}

	// 停止录像
	private void stopRecord(int index) {
		// The window's own record state is cleared even when it has no player; the SDK is told to
		// stop only when one exists.
		mWindows[index].stopRecord();
		if (mWindows[index].player != null) {
			AVNetSDK.AV_StopRecord(mWindows[index].player);
		}
	}

	/**
	 * Shared flags: talking and listening are kept mutually exclusive by onAudioTalk and the sound
	 * toggles.
	 */
	private boolean mIsTalking = false;
	private boolean mSoundOn = false;

	/**
	 * mTalk is the active talk session. mTalkDevice is the device it runs on, and
	 * checkForHasChannel keeps that device logged in while it is set.
	 */
	private AV_HANDLE mTalk;
	private AV_HANDLE mTalkDevice;
	private Timer mTalkTimer;
	private TimerTask mTalkTimerTask;

	/**
	 * Toggles talk on the chosen window. It is entered when already talking even if the window has
	 * lost its stream, so talk can still be stopped.
	 */
	private void onAudioTalk(View v) {
		// To start, the talk icon is shown, a 1 s blink timer starts, audio is closed, and
		// startTalk runs. If that fails, the icons and timer are reverted.
		if (mWindows[mCurrentChooseId].player != null || mIsTalking) {
			if (!mIsTalking) {
				mWindows[mCurrentChooseId].surfaceTalk
						.setVisibility(View.VISIBLE);
				mMenuHomeTalk.setImageResource(R.drawable.menu_home_talkon);
				menu_hor_talk.setImageResource(R.drawable.more_hor_talkon);
				mTalkTimer = new Timer();
				mTalkTimerTask = new FreshTimerTask(TALKREFRESH, mCurrentChooseId);
				mTalkTimer.scheduleAtFixedRate(mTalkTimerTask, 0, 1000);

				// 先关闭声音
				closeAudio();
				// The device handle is remembered only on success, so a failed start leaves
				// mTalkDevice untouched.
				if (!startTalk(mWindows[mCurrentChooseId].device)) {
					mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
					menu_hor_talk.setImageResource(R.drawable.more_hor_talk);
					if (mTalkTimerTask != null) {
						mTalkTimerTask.cancel();
						mTalkTimerTask = null;
					}
					if (mTalkTimer != null) {
						mTalkTimer.cancel();
						mTalkTimer = null;
					}
					mWindows[mCurrentChooseId].surfaceTalk
							.setImageResource(R.drawable.calling1);
				} else {
					mTalkDevice = mWindows[mCurrentChooseId].device;
				}
			} else {
				mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
				menu_hor_talk.setImageResource(R.drawable.more_hor_talk);
				stopTalk();
			}
		}
	}

	/**
	 * Queries the device's audio formats and starts talk with the first local preference the
	 * device supports. It may run on a worker thread (the OPENTALKLIST path), so every message
	 * goes through runOnUiThread.
	 */
	private boolean startTalk(AV_HANDLE device) {
		AV_IN_TalkFormat inParam = new AV_IN_TalkFormat();
		AV_OUT_TalkFormat outParam = new AV_OUT_TalkFormat();
		outParam.lstAudioFormat = new LinkedList<AV_Audio_Format>();
		// A failed query is reported as a time-out; an empty list means the device cannot talk.
		boolean bRet = AVNetSDK.AV_QueryTalkFormat(device, inParam, outParam);
		if (!bRet) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					showToast(R.string.talk_time_out);
				}
			});
			return false;
		} else {
			if (outParam.lstAudioFormat.size() == 0) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showToast(R.string.talk_not_support);
					}
				});
				return false;
			} else {
				// Local preferences in order: encode type 2, then 3, then 1, each at 8000 Hz and
				// 16 bits. nIndex is the position of the match in the device's list: for a device
				// list [(1,8000,16), (3,8000,16)], type 2 is not found and type 3 matches at
				// nIndex 1.
				List<AV_Audio_Format> localSupportedList = new LinkedList<AV_Audio_Format>();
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
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							showToast(R.string.talk_format_not_support);
						}
					});
					return false;
				} else {
					// Talk is opened on channel 0 with the device's own copy of the matched
					// format. Play events such as an unsupported audio format come back to
					// onPlayEvent.
					AV_IN_Talk inTalk = new AV_IN_Talk();
					inTalk.nChannelID = 0;
					inTalk.nEncodeType = outParam.lstAudioFormat.get(nIndex).nEncodeType;
					inTalk.nBitsPerSample = outParam.lstAudioFormat
							.get(nIndex).nBitsPerSample;
					inTalk.nSamplesPerSecond = outParam.lstAudioFormat
							.get(nIndex).nSamplesPerSecond;
					inTalk.playerEventListener = this;
					// A null handle means talk did not start. mIsTalking becomes true only after a
					// handle is returned.
					mTalk = AVNetSDK.AV_StartTalk(device, inTalk, null);

					if (mTalk == null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showToast(R.string.talk_failed);
							}
						});
						return false;
					}
					mIsTalking = true;
				}
			}
		}
		return true;
	}

	/**
	 * Does nothing unless a talk session exists. The blink timer is cancelled first, so no
	 * TALKREFRESH message changes the icons after they are reset.
	 */
	private void stopTalk() {
		if (mTalk != null) {
			if (mTalkTimerTask != null) {
				mTalkTimerTask.cancel();
				mTalkTimer.cancel();
				mTalkTimerTask = null;
				mTalkTimer = null;
			}
			// The icon reset is posted to the UI thread because stopTalk is also called from
			// worker threads and SDK callbacks.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					for (int i = 0; i < WINDOWCOUNT; i++) {
						mWindows[i].surfaceTalk
								.setImageResource(R.drawable.calling1);
					}

				}
			});
			AVNetSDK.AV_StopTalk(mTalk);
			checkForHasChannel(mTalkDevice);
			mTalk = null;
			mIsTalking = false;
			mTalkDevice = null;
		}
	}

	// * 横屏布局
	private void getWidthScreen() {
		// Landscape hides the title, the bottom menu and the function area, and shows the side
		// menu on top.
		mTitleLayout.setVisibility(View.GONE);
		mHeightScreenMenu.setVisibility(View.GONE);
		mFunctionLayout.setVisibility(View.GONE);
		mMenuSecondSwitch.setVisibility(View.GONE);
		mWidthScreenMenu.setVisibility(View.VISIBLE);
		mWidthScreenMenu.bringToFront();
	}

	// * 竖屏布局
	private void getHeightScreen() {
		// Portrait shows the title, the bottom menu and the function area, and hides the side menu
		// with both of its pop-out panels.
		mTitleLayout.setVisibility(View.VISIBLE);
		mHeightScreenMenu.setVisibility(View.VISIBLE);
		mFunctionLayout.setVisibility(View.VISIBLE);
		if (mCurrentMenuView == mMenuCloud) {
			mMenuSecondSwitch.setVisibility(View.VISIBLE);
		}

		mWidthScreenMenu.setVisibility(View.GONE);
		mGallery.setVisibility(View.GONE);
		mMenuMoreLayout.setVisibility(View.GONE);
	}

	/**
	 * SDK callback on a non-UI thread. Up to 704x576 the window is marked playing, which enables
	 * snapshot and record. Anything larger closes the window on the UI thread: 1280x720 closes it,
	 * while 704x576 plays.
	 */
	public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
		if (nWidth <= 704 && nHeight <= 576) {
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (mWindows[i].player != null && hHandle == mWindows[i].player) {
					mWindows[i].bPlaying = true;
					break;
				}
			}
			return;
		}
		// The handle is copied into a final local so the Runnable can match it against each
		// window's player.
		final AV_HANDLE hHandletmp = hHandle;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				for (int i = 0; i < WINDOWCOUNT; i++) {
					if (mWindows[i].player != null
							&& hHandletmp == mWindows[i].player) {
						close(i, NOTSUPPORTRESOLUTIONCLOSE);
						break;
					}
				}
			}
		});
	}

	public void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate) {
		Log.d("a", "");
	}

	public void onFrameLost(AV_HANDLE hHandle) {

	}

	/**
	 * A stream whose encoding cannot be decoded closes its window with the "not supported"
	 * caption.
	 */
	public void onNotSupportedEncode(AV_HANDLE hHandle) {
		final AV_HANDLE hHandletmp = hHandle;
		runOnUiThread(new Runnable() {

			@Override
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

	public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos,
			Object objUserParam) {
		return 0;
	}

	public void onRecordInfo(Object outParam, AV_Time startTime,
			AV_Time endTime, List<RecordFileInfo> lstRecordInfo) {

	}

	public void playBackFinish(AV_HANDLE hHandle) {
	}

	/**
	 * Network listener from openChannel: when a stream goes offline, its window is closed with the
	 * "disconnect" caption. The login-level overload further down handles the session itself.
	 */
	public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline,
			AV_HANDLE hLoginID, Object pUserParam) {

		if (!bOnline) {
			final AV_HANDLE hHandletmp = hHandle;

			runOnUiThread(new Runnable() {

				@Override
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

	// 渲染内存不足时关闭对应窗口
	public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
		// Message type 1 closes the window that owns the reporting surface.
		if (nMsgType == 1) {
			final SurfaceView nSurfaceView = nParam1;
			runOnUiThread(new Runnable() {

				@Override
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

	/**
	 * Shows a gesture icon over the chosen window for 500 ms. Positions are relative to the
	 * enlarged window, which is twice mSurfaceRootWidth wide.
	 */
	private void showFlingIcon(int type) {
		int[] location = new int[2];
		mWindows[mCurrentChooseId].surfaceView.getLocationOnScreen(location);
		// Before the first layout the measured width is 0, so 90 px is assumed; wider icons are
		// also placed as if 90 px.
		int width = mFlingView.getMeasuredWidth();
		if (width == 0 || width > 90) {
			width = 90;
		}
		switch (type) {
		case 0:
			mFlingView.setImageResource(R.drawable.fling_up);
			// Up is centred horizontally: mSurfaceRootWidth - 45 is the midpoint of the
			// double-width window minus half the icon.
			mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
					Gravity.LEFT | Gravity.TOP, mSurfaceRootWidth - width / 2,
					location[1]);
			break;
		case 1:
			mFlingView.setImageResource(R.drawable.fling_down);
			if (mIsPortrait) {
				mPopupWindow.showAtLocation(
						mWindows[mCurrentChooseId].surfaceView,
						Gravity.LEFT | Gravity.TOP, mSurfaceRootWidth - width
								/ 2, mSurfaceRootHeight * 2 + location[1]
								- width - TEXTHEIGHT);
			} else {
				mPopupWindow.showAtLocation(
						mWindows[mCurrentChooseId].surfaceView,
						Gravity.LEFT | Gravity.BOTTOM, mSurfaceRootWidth
								- width / 2, TEXTHEIGHT);
			}
			break;
		case 2:
			mFlingView.setImageResource(R.drawable.fling_left);
			mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
					Gravity.LEFT | Gravity.TOP, 0, mSurfaceRootHeight
							+ location[1] - width / 2 - TEXTHEIGHT);
			break;
		case 3:
			mFlingView.setImageResource(R.drawable.fling_right);
			mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
					Gravity.LEFT | Gravity.TOP,
					mWindows[mCurrentChooseId].surfaceView.getWidth() - width,
					mSurfaceRootHeight + location[1] - width / 2 - TEXTHEIGHT);
			break;
		case 4:
			mFlingView.setImageResource(R.drawable.fling_leftup);
			mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
					Gravity.LEFT | Gravity.TOP, mSurfaceRootWidth / 2 - width
							/ 2, mSurfaceRootHeight / 2 - width / 2
							+ location[1]);
			break;
		case 5:
			mFlingView.setImageResource(R.drawable.fling_rightup);
			mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
					Gravity.LEFT | Gravity.TOP, mSurfaceRootWidth * 2 * 3 / 4
							- width / 2, mSurfaceRootHeight / 2 - width / 2
							+ location[1]);
			break;
		case 6:
			mFlingView.setImageResource(R.drawable.fling_leftdoen);
			mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
					Gravity.LEFT | Gravity.TOP, mSurfaceRootWidth / 2 - width
							/ 2, mSurfaceRootHeight * 2 * 3 / 4 + location[1]
							- width / 2 - TEXTHEIGHT);
			break;
		case 7:
			mFlingView.setImageResource(R.drawable.fling_rightdown);
			mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
					Gravity.LEFT | Gravity.TOP, mSurfaceRootWidth * 2 * 3 / 4
							- width / 2, mSurfaceRootHeight * 2 * 3 / 4
							+ location[1] - width / 2 - TEXTHEIGHT);
			break;
		case 8:
			mFlingView.setImageResource(R.drawable.flingin);
			// Zoom icons are placed as 140 dp squares centred on the window.
			mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
					Gravity.LEFT | Gravity.TOP, (int) (mSurfaceRootWidth
							- Configure.screenDensity * 140 / 2),
					(int) (mSurfaceRootHeight + location[1]
							- Configure.screenDensity * 140 / 2 - TEXTHEIGHT));
			break;
		case 9:
			mFlingView.setImageResource(R.drawable.flingout);
			mPopupWindow.showAtLocation(mWindows[mCurrentChooseId].surfaceView,
					Gravity.LEFT | Gravity.TOP, (int) (mSurfaceRootWidth
							- Configure.screenDensity * 140 / 2),
					(int) (mSurfaceRootHeight + location[1]
							- Configure.screenDensity * 140 / 2 - TEXTHEIGHT));
			break;
		}

		// The dismiss is skipped once the activity is finishing.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mActivity.isFinishing()) {
					return;
				}
				mPopupWindow.dismiss();
			}
		}, 500);
	}

	/**
	 * Handles rotation without recreating the activity: the menus switch, the alarm popup closes
	 * because its size and offset depend on orientation, and the window sizes are recomputed.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mIsPortrait = false;
			getWidthScreen();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mIsPortrait = true;
			getHeightScreen();
		}

		// The alarm popup's size and offsets were computed for the old orientation, so it is
		// closed and dropped.
		if (mAlarmPopwindow != null) {
			mAlarmPopwindow.dismiss();
			mAlarmPopwindow = null;
		}
		
		getSurfaceSize();
		
		// In full screen, every window is first resized to grid size with the flag cleared, then
		// the chosen one is enlarged again. The hidden windows then have the right size when the
		// grid comes back.
		if (mIsFullScreen) {
			mIsFullScreen = false;
			for (int i = 0; i < WINDOWCOUNT; i++) {
				resertSurfaceViewSize(i);
			}
			mIsFullScreen = true;
			resertSurfaceViewSize(mCurrentChooseId);
			return;
		} else {
			for (int i = 0; i < WINDOWCOUNT; i++) {
				resertSurfaceViewSize(i);
			}
		}
		

	}

	/**
	 * Allows only one dialog activity or popup at a time. It is cleared in onActivityResult and by
	 * the alarm popup's dismiss listener.
	 */
	private boolean mIsOpenDialog = false;

	/**
	 * Returning from a dialog activity turns rendering back on, then handles the result by request
	 * code.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		mIsOpenDialog = false;
		// 打开其他AT返回时，重新启用surface
		if (mIsFullScreen) {
			// In full screen only the chosen window renders; in the grid every window with a
			// stream renders.
			if (mWindows[mCurrentChooseId].player != null) {
				mWindows[mCurrentChooseId].surfaceView.enableRender(true);
			}
		} else {
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (mWindows[i].player != null) {
					mWindows[i].surfaceView.enableRender(true);
				}
			}
		}

		// Result -1 (RESULT_OK) opens one channel in the chosen window. Result 1 opens a set of
		// channels, each in the window given by its position in gIds.
		if (requestCode == OPENDEVICE && resultCode != 0) {
			if (resultCode == -1) {
				int localChannelId = -1;
				int channelNum = 0;
				String textName = null;
				localChannelId = intent.getIntExtra("channelId", -1);
				channelNum = intent.getIntExtra("channelNum", 0);
				String deviceName = intent.getStringExtra("deviceName");
				String channelName = intent.getStringExtra("channelName");
				textName = deviceName + " - " + channelName;
				playChannel(localChannelId, textName, channelNum);
			} else if (resultCode == 1) {
				// Group opening closes every window first. playChannels blocks, so it runs on its
				// own named thread.
				mProgressDialog = ProgressDialog.show(
						EMapRealPlayActivity.this, getString(R.string.wait),
						getString(R.string.connect));
				mProgressDialog.setCancelable(false);
				final int[] channelIds = intent.getIntArrayExtra("gIds");
				final String[] channelNames = intent
						.getStringArrayExtra("gNames");

				closeAll();

				new Thread(THREADNAME + ++mThreadIndex) {
					public void run() {
						playChannels(channelIds, channelNames, TYPEGROUP);
						dismissDialog();
					}
				}.start();

			}
		} else if (requestCode == OPENGROUP
				&& resultCode == Activity.RESULT_OK) {
			if (intent != null) {
				String groupName = intent.getStringExtra("groupName");
				if (groupName != null) {
					saveGroup(groupName);
				}
			}
		} else if (requestCode == OPENPOINT
				&& resultCode == Activity.RESULT_OK) {
			// Moves the camera to the chosen preset: type 16 with the point number in nParam2. No
			// stop command follows.
			int point = intent.getIntExtra("point", 0);
			if (mWindows[mCurrentChooseId] == null
					|| mWindows[mCurrentChooseId].player == null) {
				return;
			}
			AV_IN_PTZ pInParam = new AV_IN_PTZ();
			pInParam.nChannelID = mWindows[mCurrentChooseId].num;
			pInParam.nType = 16;
			pInParam.nParam1 = 0;
			pInParam.nParam2 = point;
			pInParam.nParam3 = 0;
			pInParam.bStop = false;
			AV_OUT_PTZ outParam = new AV_OUT_PTZ();
			AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam,
					outParam);
		} else if (requestCode == OPENTALKLIST
				&& resultCode == RESULT_OK) {
			mProgressDialog = ProgressDialog.show(
					EMapRealPlayActivity.this, getString(R.string.wait),
					getString(R.string.connect));
			mProgressDialog.setCancelable(false);

			// Talk to a device chosen from a list, with no window needed. Audio is closed first to
			// keep listening and talking apart.
			closeAudio();

			final int deviceId = intent.getIntExtra("talkId", -1);

			new Thread(THREADNAME + ++mThreadIndex) {
				public void run() {
					AV_OUT_Login outLoginParam = new AV_OUT_Login();
					AV_HANDLE device = loginDevice(
							getDeviceByLocalId(deviceId), outLoginParam);
					if (device == null) {
						Message m = mHandler.obtainMessage();
						Bundle b = new Bundle();
						m.what = LOGINDEVICEFAILED;
						b.putInt("resId", mHelper
								.getMsg(outLoginParam.emErrorCode));
						m.setData(b);
						mHandler.sendMessage(m);
						dismissDialog();
						return;
					}
					// If the device is filtered out, a dialog is shown and the thread returns. The
					// progress dialog is then dismissed by the dialog's confirm button.
					if (UIUtility.filtrateDevice(device)) {
						showMyDialog(R.string.not_support_device);
						return;
					}
					// Only one talk session exists, so a running one is stopped before the new
					// device is used.
					if (mIsTalking) {
						stopTalk();
					}
					// On failure the icons are reset and audio is reopened. On success this device
					// becomes mTalkDevice, which keeps its session logged in.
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
								mWindows[mCurrentChooseId].surfaceTalk
										.setImageResource(R.drawable.calling1);
								if (mMenuHomeTalk != null) {

									mMenuHomeTalk
											.setImageResource(R.drawable.menu_home_talk);
									menu_hor_talk
											.setImageResource(R.drawable.more_hor_talk);
								}
								// 打开声音
								openAudio();
							}
						});

					} else {
						mTalkDevice = device;
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (mMenuHomeTalk != null) {
									mMenuHomeTalk
											.setImageResource(R.drawable.menu_home_talkon);
									menu_hor_talk
											.setImageResource(R.drawable.more_hor_talkon);
								}
							}
						});
					}
					dismissDialog();
				}
			}.start();
		}
	}

	/**
	 * Back runs exit(false) and the key counts as handled; every other key goes to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 响应返回键
			exit(false);
			bReturn = true;
			break;
		default:
			bReturn = super.onKeyDown(keyCode, event);
			break;
		}
		return bReturn;
	}

	/**
	 * Opens up to four channels given by local id, with window placement chosen by type. It blocks
	 * until every device thread has finished, so it must not be called on the UI thread. Each
	 * distinct device gets one login thread, and that thread starts one opener thread per
	 * permitted channel.
	 */
	private void playChannels(int[] Ids, String[] names, int type) {
		// Exactly four ids are bound; -1 slots match no row, so only real channels pull in their
		// devices.
		String getDeviceSQL = "SELECT ip,port,username,password,id FROM devices WHERE id IN (SELECT DISTINCT did FROM channels WHERE id IN (?,?,?,?))";
		Cursor cursor = mDataBase.rawQuery(
				getDeviceSQL,
				new String[] { String.valueOf(Ids[0]), String.valueOf(Ids[1]),
						String.valueOf(Ids[2]), String.valueOf(Ids[3]) });

		// 输出登陆的设备列表
		ArrayList<Device> deviceList = new ArrayList<Device>();

		while (cursor.moveToNext()) {
			// 获取设备信息
			String ip = cursor.getString(0);
			int port = cursor.getInt(1);
			String username = cursor.getString(2);

			String password = cursor.getString(3);
			int deviceId = cursor.getInt(4);

			Device device = new Device(ip, port, username, password, deviceId);

			// 获取该设备所有的预览窗体 and names
			if (type == TYPEPRE) {
				// TYPEPRE: every channel of this device flagged isplay = 1 is opened in its stored
				// playNum window, captioned by the matching entry of names.
				String getChannelSQL = "SELECT num,playNum,id FROM channels WHERE did = ? and isplay = 1";

				Cursor channel_cursor = mDataBase.rawQuery(getChannelSQL,
						new String[] { String.valueOf(deviceId) });
				while (channel_cursor.moveToNext()) {
					int channelId = channel_cursor.getInt(0);
					int playNum = channel_cursor.getInt(1);
					int localId = channel_cursor.getInt(2);
					String textName = null;
					for (int i = 0; i < Ids.length; i++) {
						if (Ids[i] == localId) {
							textName = names[i];
							// A trailing bracketed part is cut from the caption: "Cam - Door [2]"
							// becomes "Cam - Door ".
							if (textName.indexOf("[") != -1
									&& textName.indexOf("]") != -1) {
								textName = textName.substring(0, textName
										.indexOf("["));
							}
							break;
						}
					}
					// Channels with no matching or non-blank name are skipped.
					if (textName == null || textName.trim().equals("")) {
						continue;
					}
					Channel channel = new Channel(channelId, playNum, localId,
							textName);
					device.getChannelList().add(channel);
				}
				channel_cursor.close();
			}// 获取组的不同设备上的通道
			else if (type == TYPEGROUP) {

				// TYPEGROUP: a channel's window is its position in Ids. For Ids [12, -1, 7, -1],
				// channel 7 opens in window 2.
				String getChannelSQL = "SELECT id,num FROM channels WHERE did = ? AND id IN (?,?,?,?)";
				Cursor channel_cursor = mDataBase.rawQuery(getChannelSQL,
						new String[] { String.valueOf(deviceId),
								String.valueOf(Ids[0]), String.valueOf(Ids[1]),
								String.valueOf(Ids[2]), String.valueOf(Ids[3]) });

				while (channel_cursor.moveToNext()) {

					int channelId = channel_cursor.getInt(0);
					int playNum = -1;
					String textName = null;
					for (int i = 0; i < Ids.length; i++) {
						if (Ids[i] == channelId) {
							playNum = i;
							textName = names[i];
							break;
						}
					}

					int channelNum = channel_cursor.getInt(1);

					Channel channel = new Channel(channelNum, playNum,
							channelId, textName);
					device.getChannelList().add(channel);
				}
				channel_cursor.close();
			}

			deviceList.add(device);
		}
		cursor.close();
		// 调试Log
		Log.d("test", "login device size " + deviceList.size());
		// 每个设备开线程
		Thread[] OpenDeviceThread = new Thread[deviceList.size()];
		// 开启设备线程
		for (int i = 0; i < OpenDeviceThread.length; i++) {
			// The Device is captured as final so its thread can read it.
			final Device openDevice = deviceList.get(i);
			// 调试
			Log.d("test", "openDevice " + openDevice.getIp() + " channel size: "
					+ openDevice.getChannelList().size());
			OpenDeviceThread[i] = new Thread(THREADNAME + ++mThreadIndex) {
				@Override
				public void run() {
					AV_OUT_Login outLoginParam = new AV_OUT_Login();

					// Every target window is first marked as opening, so stale captions clear
					// before the login, which may be slow.
					for (int j = 0; j < openDevice.getChannelList().size(); j++) {
						// 设置为正在打开
						Message startMsg = mHandler.obtainMessage();
						startMsg.what = STARTOPEN;
						startMsg.arg1 = openDevice.getChannelList().get(j).playNum;
						mHandler.sendMessage(startMsg);
					}

					// May return an existing session from mDeviceList instead of logging in again.
					final AV_HANDLE dvrDevice = loginDevice(openDevice, outLoginParam);
					// 设备登录失败
					if (dvrDevice == null) {
						// A failed login marks every channel of this device as failed, with the
						// login error mapped to a message.
						for (int j = 0; j < openDevice.getChannelList().size(); j++) {
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							msg.what = REALPLAYFAILED;
							b.putInt("num", openDevice.getChannelList()
									.get(j).playNum);
							int nMsgID = mHelper
									.getMsg(outLoginParam.emErrorCode);
							String error = mActivity.getString(nMsgID);
							b.putString("textName", error + " - "
									+ openDevice.getChannelList().get(j).getChannelShowName());
							msg.setData(b);
							mHandler.sendMessage(msg);
						}
						return;
					} else {

						// If the device is filtered out, a dialog is shown and this device's
						// channels are not opened.
						if (UIUtility.filtrateDevice(dvrDevice)) {
							showMyDialog(R.string.not_support_device);
							return;
						}
					}
					boolean needCheck = false;
					Thread[] OpenChannelThread = new Thread[openDevice
							.getChannelList().size()];
					for (int j = 0; j < openDevice.getChannelList().size(); j++) {
						final Channel channel = openDevice.getChannelList()
								.get(j);

						// 检测该用户是否拥有该通道权限
						AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
						// Each channel needs monitor permission for the logged-in user before it
						// is opened.
						inParam.nChanneID = channel.getChannelNum();
						inParam.authTpe = AuthType.MONITOR;
						AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
						boolean operate = AVNetSDK.AV_QuerryUserInfo(
								dvrDevice, inParam, outParam);

						// A failed query counts as a login failure for this channel. needCheck
						// makes the device's session be released later if nothing else uses it.
						if (!operate) {
							Message msg = mHandler.obtainMessage();
							Bundle b = new Bundle();
							msg.what = REALPLAYFAILED;
							b.putInt("num", openDevice.getChannelList()
									.get(j).playNum);

							String error = mActivity.getString(R.string.device_login_failed);
							b.putString("textName", error + " - "
									+ openDevice.getChannelList().get(j).getChannelShowName());
							msg.setData(b);
							mHandler.sendMessage(msg);
							needCheck = true;
						} else if (operate && outParam.bHasPermission) {
							// Channels are opened in parallel, one thread each. Every thread calls
							// openChannel, which posts its own success or failure message.
							OpenChannelThread[j] = new Thread(THREADNAME
									+ ++mThreadIndex) {
								@Override
								public void run() {
									openChannel(channel.getLocalChannelId(),
											channel.getChannelNum(), channel
													.getChannelShowName(),
											channel.getPlayNum(), dvrDevice);
								}
							};
							OpenChannelThread[j].start();

						} else {
							// The user lacks monitor permission: the window shows the "no operate"
							// caption.
							Message m = mHandler.obtainMessage();
							Bundle b = new Bundle();
							m.what = REALPLAYFAILED;
							String error = String.valueOf(getString(R.string.no_operate));
							b.putString("textName", error + " - "
									+ channel.getChannelShowName());
							b.putInt("num", channel.getPlayNum());
							m.setData(b);
							mHandler.sendMessage(m);
							needCheck = true;

						}
					}
					
					// The device thread waits for all of its channel threads before deciding
					// whether the session is still needed.
					for (int k = 0; k < OpenChannelThread.length; k++) {
						if (OpenChannelThread[k] != null) {
							try {
								OpenChannelThread[k].join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							Log.d("Thread", "Channel Thread : "
									+ OpenChannelThread[k].getName() + "exit");
						}
					}
					// If any channel failed, the device is logged out unless some window or the
					// talk session still uses it.
					if (needCheck) {
						checkForHasChannel(dvrDevice);
					}
				}
			};
			OpenDeviceThread[i].start();
		}

		// 等待所有设备线程完成
		for (int j = 0; j < OpenDeviceThread.length; j++) {
			// The calling thread waits here for every device thread.
			if (OpenDeviceThread[j] != null) {
				try {
					OpenDeviceThread[j].join();
					Log.d("Thread", "device Thread : "
							+ OpenDeviceThread[j].getName() + "exit");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		// Callers also call dismissDialog; a second call is harmless because of the null check.
		dismissDialog();

	}

	/**
	 * Opens one channel in whichever window is chosen. The progress dialog is shown on the calling
	 * (UI) thread; login, checks and the stream start run on a named worker thread.
	 */
	private void playChannel(final int localChannelId, final String textName,
			final int channelNum) {
		mProgressDialog = ProgressDialog.show(EMapRealPlayActivity.this,
				getString(R.string.wait), getString(R.string.connect));
		mProgressDialog.setCancelable(false);

		// mCurrentChooseId is read at each use inside this thread, not captured in advance.
		new Thread(THREADNAME + ++mThreadIndex) {
			@Override
			public void run() {
				AV_OUT_Login outLoginParam = new AV_OUT_Login();
				// 设置为正在打开
				Message startMsg = mHandler.obtainMessage();
				// The chosen window is marked as opening before the login starts.
				startMsg.what = STARTOPEN;
				startMsg.arg1 = mCurrentChooseId;
				mHandler.sendMessage(startMsg);

				// 设备登陆
				AV_HANDLE device = loginDevice(
						getDeviceByLocalChannel(localChannelId), outLoginParam);

				if (device == null) {
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					msg.what = REALPLAYFAILED;
					b.putInt("num", mCurrentChooseId);
					int nMsgID = MsgHelper.instance().getMsg(
							outLoginParam.emErrorCode);

					String error = mActivity.getString(nMsgID);
					b.putString("textName", error + " - " + textName);
					msg.setData(b);
					mHandler.sendMessage(msg);
					dismissDialog();
					return;
				}

				if (UIUtility.filtrateDevice(device)) {
					showMyDialog(R.string.not_support_device);
					return;
				}
				// The channel number must be below the device's channel count: with 4 channels, 0
				// to 3 are accepted and 4 is rejected. Every failure path ends with
				// checkForHasChannel, so a session opened only for this attempt is released.
				int channelCount = ((CDevice) device).getDevInfo().channelcount;
				if (channelNum >= channelCount) {
					Message msg = mHandler.obtainMessage();
					Bundle b = new Bundle();
					msg.what = REALPLAYFAILED;
					b.putInt("num", mCurrentChooseId);
					String error = mActivity
							.getString(R.string.out_of_channelCount);
					b.putString("textName", error + " - " + textName);
					msg.setData(b);
					mHandler.sendMessage(msg);
					checkForHasChannel(device);
					dismissDialog();
					// 检测权限
				} else {
					// Same monitor-permission check as playChannels, for the single channel.
					AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
					inParam.nChanneID = channelNum;
					inParam.authTpe = AuthType.MONITOR;
					AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
					boolean operate = AVNetSDK.AV_QuerryUserInfo(device,
							inParam, outParam);

					if (!operate) {
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						msg.what = REALPLAYFAILED;
						b.putInt("num", mCurrentChooseId);
						String error = mActivity
								.getString(R.string.device_login_failed);
						b.putString("textName", error + " - " + textName);
						msg.setData(b);
						mHandler.sendMessage(msg);
						checkForHasChannel(device);
						dismissDialog();
					} else if (operate && outParam.bHasPermission) {
						openChannel(localChannelId, channelNum, textName,
								mCurrentChooseId, device);
						dismissDialog();
					} else {
						Message msg = mHandler.obtainMessage();
						Bundle b = new Bundle();
						msg.what = REALPLAYFAILED;
						b.putInt("num", mCurrentChooseId);
						String error = mActivity.getString(R.string.no_operate);
						b.putString("textName", error + " - " + textName);
						msg.setData(b);
						mHandler.sendMessage(msg);
						checkForHasChannel(device);
						dismissDialog();
					}
				}
			}
		}.start();
	}

	/**
	 * Starts a stream of channelNum into window index. It posts STARTOPEN, then REALPLAYSUCESS or
	 * REALPLAYFAILED, and calls back this activity for player and network events.
	 */
	private void openChannel(int localChannelId, int channelNum,
			String textName, int index, AV_HANDLE device) {
		AV_IN_RealPlay refInParam = new AV_IN_RealPlay();
		refInParam.nChannelID = channelNum;
		refInParam.nSubType = SUBTYPE;
		refInParam.playerEventListener = this;
		refInParam.netWorkListener = this;
		refInParam.playView = mWindows[index].surfaceView;

		Message startMsg = mHandler.obtainMessage();
		startMsg.what = STARTOPEN;
		startMsg.arg1 = index;
		mHandler.sendMessage(startMsg);

		// A window that already shows a stream is stopped first. The new device is passed to
		// checkForHasChannel so that a shared session is kept when old and new channels are on the
		// same device.
		if (mWindows[index].player != null) {
			AVNetSDK.AV_CloseAudio(mWindows[index].player);
			AVNetSDK.AV_StopRealPlay(mWindows[index].player);
			checkForHasChannel(index, device);
			mWindows[index].player = null;
		}
		// On failure the SDK's last error is shown as the caption, and the session is released if
		// nothing else uses it.
		AV_HANDLE player = AVNetSDK.AV_RealPlay(device, refInParam, null);
		if (player == null) {
			Message msg = mHandler.obtainMessage();
			Bundle b = new Bundle();
			msg.what = REALPLAYFAILED;
			b.putInt("num", index);
			int nMsgID = MsgHelper.instance().getMsg(
					AVNetSDK.AV_GetLastError());
			String error = mActivity.getString(nMsgID);
			b.putString("textName", error + " - " + textName);
			msg.setData(b);
			mHandler.sendMessage(msg);
			checkForHasChannel(device);
			return;
		}
		mWindows[index].open(localChannelId, channelNum, player, device);

		// In full screen only the chosen window renders; windows opened behind it stay paused
		// until shown.
		if (mIsFullScreen) {
			if (index == mCurrentChooseId) {
				mWindows[index].surfaceView.enableRender(true);
			} else {
				mWindows[index].surfaceView.enableRender(false);
			}
		} else {
			mWindows[index].surfaceView.enableRender(true);
		}
		Message m = mHandler.obtainMessage();
		Bundle b = new Bundle();
		m.what = REALPLAYSUCESS;
		b.putInt("num", index);
		b.putInt("localChannelId", localChannelId);
		b.putString("textName", textName);
		m.setData(b);
		mHandler.sendMessage(m);

		// Audio follows the chosen window: if sound is on and this is that window, audio is
		// switched to the new player.
		if (!mSoundOn || index != mCurrentChooseId) {
			return;
		}

		// 如果开启了声音，关闭所有的，打开正确的
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i].player != null) {
				AVNetSDK.AV_CloseAudio(mWindows[i].player);
			}
		}
		if (mWindows[index].player != null) {
			AVNetSDK.AV_OpenAudio(mWindows[index].player);
		}
	}

	/**
	 * Returns login data for a devices row by its id, or null when there is no such row.
	 */
	private Device getDeviceByLocalId(int localId) {
		Device device = null;
		String getDeviceSQL = "SELECT ip,port,username,password,id FROM devices WHERE id = ?";
		final Cursor cursor = mDataBase.rawQuery(getDeviceSQL,
				new String[] { String.valueOf(localId) });
		if (cursor.moveToNext()) {
			device = new Device(cursor.getString(0), cursor.getInt(1), cursor
					.getString(2), cursor.getString(3), cursor.getInt(4));
		}
		cursor.close();
		return device;
	}

	/**
	 * Finds the device that owns a channels row. Returns null when the channel or its device is
	 * missing, and loginDevice then returns null as well.
	 */
	private Device getDeviceByLocalChannel(int localChannelId) {
		// 通过局部通道ID获取登陆信息
		Device device = null;
		String getDeviceSQL = "SELECT ip,port,username,password,id FROM devices WHERE id = (SELECT did FROM channels WHERE id = ?)";
		Cursor cursor = mDataBase.rawQuery(getDeviceSQL,
				new String[] { String.valueOf(localChannelId) });

		if (cursor.moveToNext()) {
			device = new Device(cursor.getString(0), cursor.getInt(1), cursor
					.getString(2), cursor.getString(3), cursor.getInt(4));
		}

		cursor.close();
		return device;
	}

	/**
	 * Returns a session for the device: an existing one from mDeviceList when the IP and port
	 * match, otherwise a new login. A null device returns null and leaves outLoginParam unset.
	 */
	private AV_HANDLE loginDevice(Device localDevice,
			AV_OUT_Login outLoginParam) {
		if (localDevice == null) {
			return null;
		}

		AV_HANDLE device = null;

		AV_IN_Login inLoginParm = new AV_IN_Login();
		inLoginParm.strDevIP = localDevice.getIp();
		inLoginParm.nDevPort = localDevice.getPort();
		inLoginParm.strUsername = localDevice.getUserName();
		inLoginParm.strPassword = localDevice.getPassWord();
		inLoginParm.nSpecCap = 0;
		inLoginParm.connStatusListener = this;

		String ip = inLoginParm.strDevIP;
		int port = inLoginParm.nDevPort;

		// 已登录的设备直接复用
		synchronized (mDeviceList) {
			// The reuse check compares IP and port only; user name and password are not compared.
			for (CDevice cDevice : mDeviceList) {
				device = cDevice;
				if (ip.equals(cDevice.getDevIp())
						&& port == cDevice.getDevPort()) {
					return device;
				}
			}
		}

		// A new session is added to mDeviceList so later logins reuse it and exit or onDestroy can
		// log it out. This activity is the login's connection-status listener.
		device = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
		
		if (device != null) {
			synchronized (mDeviceList) {
				mDeviceList.add((CDevice) device);
			}
			AV_HANDLE nDevice;
			int deviceId;
			nDevice = device;
			deviceId = localDevice.getId();

			// After a login the device's channel names are fetched, and updateLocalName stores
			// them in the local database for this device id.
			AV_IN_Config inParam = new AV_IN_Config();
			AV_OUT_Config outParam = new AV_OUT_Config();
			inParam.type = E_ConfigType.CHANNEL_NAME;
			boolean bGet = AVNetSDK.AV_GetDeviceConfig(nDevice, inParam,
					outParam);
			if (bGet) {
				updateLocalName((String[]) outParam.value, deviceId);
			}

			return device;
		}

		return device;
	}

	/**
	 * Shows a modal message on the UI thread. Its confirm button dismisses the progress dialog
	 * that the calling thread left open.
	 */
	private void showMyDialog(final int resId) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(EMapRealPlayActivity.this)
						.setTitle(R.string.dahua).setMessage(resId)
						.setCancelable(false).setPositiveButton(
								R.string.confirm,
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

	/**
	 * Closes window index and sets its caption by reason. Nothing happens if it has no stream.
	 * Exceptions are caught, so closeAll always reaches every window.
	 */
	private void close(int index, int type) {
		try {
			final int CLOSE_TYPE = type;
			if (mWindows[index].player != null) {
				// The window's channel is saved to the database before its state is cleared;
				// afterwards saveOnePlayer would see no player.
				saveOnePlayer(index);
				stopRecord(index);
				// If the chosen window carries the talk icon, only the blink timer stops here; the
				// talk session itself keeps running.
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
				mWindows[index].surfaceTalk
						.setImageResource(R.drawable.calling1);

				final int FINALINDEX = index;
				String text = null;
				// A normal close blanks the caption. Every other reason prefixes the current
				// caption with the reason, and the delayed clear below blanks it after 5 s.
				switch (CLOSE_TYPE) {
				case NORMALCLOSE:
					text = getString(R.string.close) + " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText("");
					break;
				case DISCONNECTCLOSE:
					text = getString(R.string.disconnect) + " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText(text);
					break;
				case NOTSUPPORTCLOSE:
					text = getString(R.string.streamNotSupport) + " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText(text);
					break;

				case LOWMEMORYCLOSE:
					text = getString(R.string.outofmemory) + " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText(text);
					break;
				case NOTSUPPORTRESOLUTIONCLOSE:
					text = getString(R.string.resolutionNotSupport) + " - "
							+ mWindows[index].surfaceText.getText().toString();
					mWindows[index].surfaceText.setText(text);
					break;
				default:
					break;
				}

				if ( CLOSE_TYPE != NORMALCLOSE) {
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (mWindows[FINALINDEX] != null
									&& mWindows[FINALINDEX].surfaceText != null) {
								mWindows[FINALINDEX].surfaceText.setText("");
							}
						}
					}, 5000);
				}

				AVNetSDK.AV_CloseAudio(mWindows[index].player);
				AVNetSDK.AV_StopRealPlay(mWindows[index].player);
				// Passing null means only other windows or the talk session keep the device logged
				// in; a window whose device is already null counts as still holding it.
				checkForHasChannel(index, null);
				mWindows[index].close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs out the device unless some window with a stream uses it or it is the talk device.
	 */
	private void checkForHasChannel(AV_HANDLE device) {
		boolean hasChannel = false;
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i].player != null && mWindows[i].device == device) {
				hasChannel = true;
				break;
			}
		}
		// The talk device counts as in use even with no window showing it.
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

	/**
	 * Same check for the device of window index, whose own stream is being replaced or closed.
	 * device is the session that the window will use next.
	 */
	private void checkForHasChannel(int index, AV_HANDLE device) {
		AV_HANDLE nDevice = mWindows[index].device;
		boolean hasChannel = false;
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i].player != null && i != index
					&& mWindows[i].device == nDevice) {
				hasChannel = true;
				break;
			} else if (i == index && nDevice == device) {

				// The window will keep the same device: a camera on the same device replaced by
				// another.
				hasChannel = true;
				break;
			}
		}
		if (mTalkDevice == nDevice) {
			hasChannel = true;
		}
		if (!hasChannel) {
			AVNetSDK.AV_Logout(nDevice);
			// The window forgets the released session, so later checks do not log it out twice.
			mWindows[index].device = null;
			synchronized (mDeviceList) {
				mDeviceList.remove(nDevice);
			}
		}
	}

	/**
	 * Each close also saves its window to the channels table.
	 */
	private void closeAll() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			close(i, NORMALCLOSE);
		}
	}

	/**
	 * GROUPGESTURE is also the message code posted by the wheel timer (see freshWheel).
	 */
	private static final int GROUPGESTURE = 118;
	private static final int SURFACEGESTURE = 102;
	/**
	 * Shared by every surface detector: the 600 ms fling limit applies across windows, and pinches
	 * reset it too.
	 */
	private long mStartFlingTime = 0;
	private long mEndFlingTime = 0;

	/**
	 * Saving a group needs at least one window with a stream; otherwise a toast is shown.
	 */
	private void openGroup() {
		boolean hasChannel = false;

		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i].player != null) {
				hasChannel = true;
				break;
			}
		}

		if (!hasChannel) {
			showToast(R.string.no_channel);
			return;
		}

		if (mIsOpenDialog) {
			return;
		}

		// DialogActivity is opened in group mode. A returned groupName is passed to saveGroup in
		// onActivityResult.
		Intent i = new Intent();
		i.putExtra("type", TYPEGROUP);
		i.setClass(getApplicationContext(), DialogActivity.class);
		startActivityForResult(i, OPENGROUP);
		mIsOpenDialog = true;
	}

	/**
	 * Opens the preset-point picker (type 4) for the chosen window's stream; the result arrives as
	 * OPENPOINT.
	 */
	private void openPoint() {
		if (mWindows[mCurrentChooseId] != null
				&& mWindows[mCurrentChooseId].player != null) {
			if (mIsOpenDialog) {
				return;
			}
			Intent i = new Intent();
			i.putExtra("type", 4);
			i.setClass(getApplicationContext(), DialogActivity.class);
			startActivityForResult(i, OPENPOINT);
			mIsOpenDialog = true;
		}
	}

	private void saveAllPlayer() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			saveOnePlayer(i);
		}
	}

	/**
	 * Channel id and caption last saved as playing in each window. This in-memory copy lets
	 * saveOnePlayer clear the previous row before it writes the new one.
	 */
	private int[] nowIds = new int[WINDOWCOUNT];
	private String nowNames[] = new String[WINDOWCOUNT];

	/**
	 * Records window index as playing its current channel in the channels table, which InitData
	 * reads on the next start.
	 */
	private void saveOnePlayer(int index) {
		if (mWindows[index].player != null) {
			// The channel saved earlier for this window is marked as no longer playing; -1 matches
			// no row.
			String deleteSql = "UPDATE channels SET isplay = 0,playNum = 0 WHERE id = "
					+ nowIds[index];
			mDataBase.execSQL(deleteSql);
			nowIds[index] = mWindows[index].localId;
			nowNames[index] = mWindows[index].surfaceText.getText().toString();

			// The same channel cannot be saved for two windows. If window 2 now shows channel 9
			// and window 0 was saved with 9, window 0's slot becomes -1.
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (index != i && nowIds[i] == nowIds[index]) {
					nowIds[i] = -1;
				}
			}

			// The new row gets isplay = 1 and playNum = index, the values PRE_SQL reads back.
			if (nowIds[index] != -1) {
				String updateSql = "UPDATE channels SET isplay = 1,playNum = ? WHERE id = ?";
				mDataBase.execSQL(updateSql,
						new Object[] { index, nowIds[index] });
			}
		}
	}

	/**
	 * Stores the windows with streams as a named group, in the same channelMap format getGroupData
	 * reads, and adds it to the in-memory lists at once.
	 */
	private void saveGroup(String name) {
		String groupSQL = "INSERT INTO groups(name,channelMap) VALUES(?,?)";
		Integer[] ids = new Integer[WINDOWCOUNT];
		String[] idNames = new String[WINDOWCOUNT];
		Arrays.fill(ids, -1);
		StringBuffer groupStr = new StringBuffer();
		for (int i = 0; i < WINDOWCOUNT; i++) {

			if (mWindows[i].player != null) {
				ids[i] = mWindows[i].localId;
				idNames[i] = mWindows[i].surfaceText.getText().toString();
				// Positions are 1-based and comma-separated: windows 0 and 2 showing ids 12 and 7
				// give "12&1,7&3".
				String group = groupStr.length() <= 0 ? mWindows[i].localId
						+ "&" + (i + 1) : "," + mWindows[i].localId + "&"
						+ (i + 1);
				groupStr.append(group);
			}
		}

		// Same single-entry map shape getGroupData builds, with -1 for empty windows.
		HashMap<Integer[], String[]> map = new HashMap<Integer[], String[]>();
		map.put(ids, idNames);

		mGroupList.add(map);
		mGroupNames.add(name);
		mDataBase.execSQL(groupSQL, new Object[] { name, groupStr.toString() });
	}

	/**
	 * Syncs the channels table with the names reported by the device. Rows at or above the new
	 * count are deleted, existing nums are renamed, and missing ones are inserted. A null array
	 * leaves the table unchanged.
	 */
	private void updateLocalName(String[] channelNames, int deviceId) {
		if (channelNames != null) {
			int len = channelNames.length;
			// A device that had 8 rows and now reports 4 names loses nums 4 to 7.
			mDataBase.delete("channels", "did=? and num >=?", new String[] {
					String.valueOf(deviceId), String.valueOf(len) });
			String insertChannelSql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
			String sql = "UPDATE channels SET name =?  WHERE did = ? and num = ?";
			String maxSql = "SELECT count(*) FROM channels WHERE did = "
					+ deviceId;
			Cursor c = mDataBase.rawQuery(maxSql, null);
			int preCount = 0;
			while (c.moveToNext()) {
				preCount = c.getInt(0);
			}
			c.close();
			// The first preCount nums are taken to exist and are updated. If a device had 2 rows
			// and now reports 4 names, nums 0 and 1 are renamed and 2 and 3 inserted.
			for (int i = 0; i < len; i++) {
				if (i < preCount) {
					mDataBase.execSQL(sql, new Object[] { channelNames[i],
							deviceId, i });
				} else {
					mDataBase.execSQL(insertChannelSql, new Object[] { deviceId,
							i, channelNames[i] });
				}

			}

			// The device's stored channel count becomes the number of names, which playChannel
			// later checks against.
			String sqlUpdate = "UPDATE devices SET channelcount = " + len
					+ " WHERE id= " + deviceId;
			mDataBase.execSQL(sqlUpdate);
		}
	}

	/**
	 * Pixels taken off the portrait window height; getSurfaceSize raises it to 47 on small
	 * screens.
	 */
	private int mLowSizeHeight = 25;

	/**
	 * Restarts the wheel animation: a 100 ms timer posts GROUPGESTURE, which alternates the wheel
	 * image, and a delayed runnable stops it after 1 s, about ten frames.
	 */
	private void freshWheel() {
		if (mWheelTimerTask != null) {
			mWheelTimerTask.cancel();
		}
		if (mWheelTimer != null) {
			mWheelTimer.cancel();
		}
		mWheelTimer = new Timer();
		mWheelTimerTask = new FreshTimerTask(GROUPGESTURE, 0);
		mWheelTimer.scheduleAtFixedRate(mWheelTimerTask, 0, 100);
		// Posted again on every call; an earlier runnable can cancel a newer timer only if it
		// fires after that timer was created.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (mWheelTimerTask != null) {
					mWheelTimerTask.cancel();
				}
				if (mWheelTimer != null) {		
					mWheelTimer.cancel();
				}
			}
		}, 1000);
	}

	/**
	 * Shuts everything down: talk, every window (each one saved), then any sessions still logged
	 * in. The result is -1, and UIUtility.waitUpdateExit receives mUpdateList.
	 */
	private void exit(boolean bApp) {
		stopTalk();
		closeAll();

		// Any session still logged in, such as one kept only for talk, is logged out here.
		synchronized (mDeviceList) {
			for (int i = 0; i < mDeviceList.size(); i++) {
				AVNetSDK.AV_Logout(mDeviceList.get(i));
			}
			mDeviceList.clear();
		}
		setResult(-1);
		UIUtility.waitUpdateExit(mUpdateList, this);
		// With bApp set, the grid screen's live instance is finished as well.
		if (bApp && FunctionGridActivity.instance != null
				&& !FunctionGridActivity.instance.isFinishing()) {
			FunctionGridActivity.instance.finish();
		}
	}

	// * 从后台回到前台，
	// 读取PTZ步长
	// 获取最新轮巡列表
	// 重新显示surfaceView
	// 重新标志标题

	protected void onResume() {
		// Preferences and groups may have changed in another screen, so both are reloaded.
		mPTZStep = getSharedPreferences("dss_config", 0).getInt(
				"ptz", 5);
		getGroupData();
		// Rendering is re-enabled by the same rule as in onActivityResult, and audio is reopened
		// on the chosen window if sound was on.
		if (!mIsFullScreen) {
			for (int i = 0; i < WINDOWCOUNT; i++) {
				if (mWindows[i].player != null) {
					mWindows[i].surfaceView.enableRender(true);
				}
			}
		} else {
			if (mWindows[mCurrentChooseId].player != null) {
				mWindows[mCurrentChooseId].surfaceView.enableRender(true);
			}
		}
		if (mSoundOn && mWindows[mCurrentChooseId].player != null) {
			AVNetSDK.AV_OpenAudio(mWindows[mCurrentChooseId].player);
		}
		// The title background is cleared and set again now, and once more 300 ms later.
		mTitleLayout.setBackgroundResource(0);
		mTitleLayout.setBackgroundResource(R.drawable.title_back);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mTitleLayout.setBackgroundResource(0);
				mTitleLayout.setBackgroundResource(R.drawable.title_back);
			}
		}, 300);
		super.onResume();
	}

	/**
	 * Rendering and audio stop while the activity is hidden. mSoundOn keeps its value, so onResume
	 * can reopen audio.
	 */
	protected void onPause() {
		for (int i = 0; i < WINDOWCOUNT; i++) {
			if (mWindows[i].player != null) {
				mWindows[i].surfaceView.enableRender(false);
				if (mSoundOn) {
					AVNetSDK.AV_CloseAudio(mWindows[i].player);
				}
			}
		}
		super.onPause();
	}

	/**
	 * Cleanup in order: the capture burst, then windows saved, talk stopped and streams closed.
	 * The database is closed only after that, because close writes through saveOnePlayer.
	 */
	protected void onDestroy() {
		try {
			if (mCaptureTimerTask != null) {
				mCaptureTimerTask.cancel();
				mCaptureTimerTask = null;
			}
			if (mCaptureTimer != null) {
				mCaptureTimer.cancel();
				mCaptureTimer = null;
			}

			// closeAll saves again, but each window is saved only while it still has a player.
			saveAllPlayer();
			stopTalk();
			closeAll();
			
			// Closed after every write above; later code must not use mDataBase.
			if (mDataBase != null && mDataBase.isOpen()) {
				mDataBase.close();
				mDataBase = null;
			}

			// The render views are released after their streams have stopped.
			for (int i = 0; i < WINDOWCOUNT; i++) {
				mWindows[i].surfaceView.uninit();
				mWindows[i].surfaceView = null;
			}

			synchronized (mDeviceList) {
				for (int i = 0; i < mDeviceList.size(); i++) {
					AVNetSDK.AV_Logout(mDeviceList.get(i));
				}
				mDeviceList.clear();
			}
			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dismissDialog();
		}
		super.onDestroy();
	}

	/**
	 * Login-level listener from loginDevice: an offline session is dropped from mDeviceList so the
	 * next login creates a fresh one. Windows are handled by the stream-level overload.
	 */
	public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline,
			String strDevIp, int devPort, Object refUserParam) {
		if (!bOnline) {
			final AV_HANDLE hLoginIDtmp = hLoginID;
			// The list is shared with worker threads, hence the lock.
			synchronized (mDeviceList) {
				if (mDeviceList.contains(hLoginID)) {
					mDeviceList.remove(hLoginID);
				}
			}
			// If the lost device carried the talk session, talk is stopped on the UI thread and
			// the icons reset.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mIsTalking && hLoginIDtmp == mTalkDevice) {
						mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
						menu_hor_talk.setImageResource(R.drawable.more_hor_talk);
						stopTalk();
					}
				}
			});
		}
		return 0;
	}

	/**
	 * Player events: a full SD card stops the recording of that player's window, and an
	 * unsupported audio format stops a running talk.
	 */
	public void onPlayEvent(AV_HANDLE hHandle, PlayEvent event) {
		if (event.SDCardFull) {
			final AV_HANDLE hHandletmp = hHandle;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					for (int i = 0; i < WINDOWCOUNT; i++) {
						if (hHandletmp == mWindows[i].player) {
							stopRecord(i);
							break;
						}
					}
					showToast(R.string.playBack_sdcard_small);
				}
			});
		} else if (event.NotSupportAudioFormat) {
			// The toast is shown only if a talk session was running.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (mIsTalking) {
						mMenuHomeTalk
								.setImageResource(R.drawable.menu_home_talk);
						menu_hor_talk.setImageResource(R.drawable.more_hor_talk);
						stopTalk();
						showToast(R.string.talk_format_not_support);
					}
				}
			});
		}
	}

	/**
	 * Safe to call from any thread: the toast is built and shown on the UI thread. One toast is
	 * reused, so a new message replaces the current one instead of queuing.
	 */
	private void showToast(final int resId) {
		if (isFinishing()) {
			return;
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mToast == null) {
					mToast = Toast.makeText(EMapRealPlayActivity.this, resId,
							Toast.LENGTH_LONG);
				}
				mToast.setText(resId);
				// 0 is Toast.LENGTH_SHORT, which overrides the LENGTH_LONG used when the toast was
				// first built.
				mToast.setDuration(0);
				mToast.show();
			}
		});

	}

	/**
	 * The field is cleared only when the dialog was showing, so a dialog that has not yet appeared
	 * keeps its reference.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	// ~ Modules
	public class FreshTimerTask extends TimerTask {
		/**
		 * Posts message mNo with the index in "num" each time the timer fires. It drives the
		 * record blink (RECORDREFRESH), the talk blink (TALKREFRESH) and the wheel animation
		 * (GROUPGESTURE).
		 */
		private int mNo = 101;
		private int mIndex = 0;

		public FreshTimerTask(int no, int index) {
			mNo = no;
			mIndex = index;
		}

		/**
		 * Runs on the Timer thread; only the message crosses to the UI thread.
		 */
		public void run() {
			Message m = mHandler.obtainMessage();
			Bundle b = new Bundle();
			m.what = mNo;
			b.putInt("num", mIndex);
			m.setData(b);
			mHandler.sendMessage(m);
		}
	}

	/**
	 * Created with the activity on the main thread, so every message from worker threads, timers
	 * and SDK callbacks is handled on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		// Frame counter shared by the wheel and talk animations.
		private int time = 0;

		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case GROUPGESTURE:
					mGroupWheel.setImageResource(mGroupWheelRes[time % 2]);
					time++;
					break;
				// A failure shows the window's background strip and the error caption, then clears
				// the caption 5 s later.
				case REALPLAYFAILED: {
					int num = msg.getData().getInt("num");
					String textName = msg.getData().getString("textName");
					mWindows[num].showSurfaceBack();
					mWindows[num].surfaceText.setText(textName);
					final int index = num;
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							if (mWindows[index] != null
									&& mWindows[index].surfaceText != null) {
								mWindows[index].surfaceText.setText("");
							}
						}
					}, 5000);
					break;
				}
				// Success hides the background strip so the video shows, and sets the caption.
				case REALPLAYSUCESS: {
					int num = msg.getData().getInt("num");
					String textName = msg.getData().getString("textName");
					mWindows[num].hideSurfaceBack();
					mWindows[num].surfaceText.setText(textName);
					break;

				}
				// Alternates the talk icon each second for the window given in "num".
				case TALKREFRESH:
					time++;
					int num = msg.getData().getInt("num");
					mWindows[num].surfaceTalk
							.setImageResource(mTalkingIcon[time % 2]);

					// A message still queued after stopTalk cleared the timer puts the icon back
					// to its first frame.
					if (mTalkTimer == null) {
						mWindows[num].surfaceTalk
								.setImageResource(mTalkingIcon[0]);
					}
					break;
				// Marks the window as opening: the background strip is hidden and the old caption
				// cleared.
				case STARTOPEN: {
					int index = msg.arg1;
					mWindows[index].hideSurfaceBack();
					mWindows[index].surfaceText.setText("");
					break;
				}
				case LOGINDEVICEFAILED:
					int resId = msg.getData().getInt("resId");
					showToast(resId);
					break;
				// Each window keeps its own recordIndex, so several recordings blink
				// independently.
				case RECORDREFRESH:
					int index = msg.getData().getInt("num");
					int refreshIndex = mWindows[index].recordIndex++;
					mWindows[index].surfaceRecord
							.setImageResource(mRecordIcon[refreshIndex % 2]);

					if (!mWindows[index].bRecording) {
						mWindows[index].surfaceRecord
								.setImageResource(mRecordIcon[0]);
					}
					break;

				default:
					break;
				}
			} catch (Exception e) {
				// Errors are logged so that one bad message does not end message handling.
				e.printStackTrace();
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Press-and-hold PTZ: while the finger is down, a worker thread sends the command every 100
	 * ms; on release the thread is joined and one stop command is sent.
	 */
	private class CloudTouchListener implements View.OnTouchListener {
		private int mCommand;
		private boolean bStop;
		private int mStep;
		private boolean isDown = false;
		private Thread mPTZThread;

		public CloudTouchListener(int command, int step, boolean stop) {
			mCommand = command;
			mStep = step;
			bStop = stop;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Landscape presses also move the gallery selection to this command's item.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				isDown = true;

				if (!mIsPortrait) {
					mGallery.setSelection(mCommand, true);
				}
				mPTZThread = null;
				mPTZThread = new Thread() {
					@Override
					public void run() {
						// The loop ends when the finger lifts or the chosen window loses its
						// stream. It reads mCurrentChooseId on each pass, so it follows a window
						// change.
						while (isDown
								&& mWindows[mCurrentChooseId].player != null) {
							AV_IN_PTZ pInParam = new AV_IN_PTZ();
							pInParam.nChannelID = mWindows[mCurrentChooseId].num;
							pInParam.nType = (byte) mCommand;
							pInParam.nParam1 = 0;
							pInParam.nParam2 = mStep;
							pInParam.nParam3 = 0;
							pInParam.bStop = bStop;
							AV_OUT_PTZ outParam = new AV_OUT_PTZ();
							AVNetSDK.AV_ControlPTZ(
									mWindows[mCurrentChooseId].device,
									pInParam, outParam);
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				};
				mPTZThread.start();
				break;

			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// The worker sees isDown = false on its next pass, at most one SDK call plus 100
				// ms later.
				isDown = false;
				if (mWindows[mCurrentChooseId].player == null) {
					return mIsPortrait ? false : true;
				}
				// Joining before the stop makes sure no start command is sent after the stop.
				if (mPTZThread != null) {
					try {
						mPTZThread.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				AV_IN_PTZ pInParam = new AV_IN_PTZ();
				pInParam.nChannelID = mWindows[mCurrentChooseId].num;
				pInParam.nType = (byte) mCommand;
				pInParam.nParam1 = 0;
				pInParam.nParam2 = mStep;
				pInParam.nParam3 = 0;
				pInParam.bStop = true;
				AV_OUT_PTZ outParam = new AV_OUT_PTZ();
				AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device,
						pInParam, outParam);
				break;
			}

			// Landscape gallery items consume the touch; portrait buttons return false so their
			// own touch handling continues.
			return mIsPortrait ? false : true;
		}
	}

	/**
	 * One-shot PTZ: the command is sent, then stopped 200 ms later. It reads mPTZStep at click
	 * time.
	 */
	private class CloudClickListener implements View.OnClickListener {
		private int mCommand;

		public CloudClickListener(int command) {
			mCommand = command;
		}

		@Override
		public void onClick(View v) {
			if (mWindows[mCurrentChooseId].player == null) {
				return;
			}
			AV_IN_PTZ pInParam = new AV_IN_PTZ();
			pInParam.nChannelID = mWindows[mCurrentChooseId].num;
			pInParam.nType = (byte) mCommand;
			pInParam.nParam1 = 0;
			pInParam.nParam2 = mPTZStep;
			pInParam.nParam3 = 0;
			pInParam.bStop = false;
			AV_OUT_PTZ outParam = new AV_OUT_PTZ();
			AVNetSDK
					.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam,
							outParam);
			// 延迟停止转动
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					AV_IN_PTZ pInParam = new AV_IN_PTZ();
					pInParam.nChannelID = mWindows[mCurrentChooseId].num;
					pInParam.nType = (byte) mCommand;
					pInParam.nParam1 = 0;
					pInParam.nParam2 = mPTZStep;
					pInParam.nParam3 = 0;
					pInParam.bStop = true;
					AV_OUT_PTZ outParam = new AV_OUT_PTZ();
					AVNetSDK.AV_ControlPTZ(
							mWindows[mCurrentChooseId].device, pInParam,
							outParam);
				}
			}, 200);
		}
	}

	/**
	 * Pager over the shared mSwitchList, which the menu handlers replace wholesale.
	 */
	private class ViewPagerAdapter extends PagerAdapter {

		private List<View> viewList;

		public ViewPagerAdapter(List<View> viewList) {
			this.viewList = viewList;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		/**
		 * Adds the page view itself, so each view can be in the pager only once at a time.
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
		public boolean isViewFromObject(View v, Object obj) {
			return v == obj;
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		/**
		 * POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, which is
		 * needed because the list contents are swapped.
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}

	/**
	 * Supplies one image per entry of cloudImage for the landscape PTZ gallery.
	 */
	private class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return cloudImage.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {
			// A new view is built on every call and convertView is ignored, so each call also gets
			// a fresh touch listener.
			ImageView i = new ImageView(mContext);
			i.setBackgroundResource(cloudImage[position]);
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(
					Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));

			// 方向键按住时持续转动
			if (position < 4) {
				// The first four items are direction keys: the command equals the position (0 up,
				// 1 down, 2 left, 3 right). The step is copied when the view is built.
				i.setOnTouchListener(new CloudTouchListener(position, mPTZStep,
						false));
			}

			return i;
		}
	}

	/**
	 * True while a group switch started by a fling is still opening; a second switch is refused
	 * until then.
	 */
	private boolean mIsFling = false;
	private static final String THREADNAME = "LivePreviewThread_";
	/**
	 * Index into mGroupList and mGroupNames of the group shown last.
	 */
	private int mGroupCurrentIndex = 0;
	private TextView mGroupText;
	/**
	 * Saved groups in table order, each a single-entry map from window-ordered channel ids to
	 * their captions; mGroupNames holds the names at the same indices.
	 */
	private ArrayList<HashMap<Integer[], String[]>> mGroupList = new ArrayList<HashMap<Integer[], String[]>>();
	private ArrayList<String> mGroupNames = new ArrayList<String>();
	private Timer mWheelTimer;
	private TimerTask mWheelTimerTask;
	private ImageView mGroupWheel;
	/**
	 * Display density cached by getSurfaceSize; used to offset the slider-value popup.
	 */
	private float mDensity = 1.0f;

}
