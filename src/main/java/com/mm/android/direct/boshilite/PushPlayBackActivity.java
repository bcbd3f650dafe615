/*
 * Plays back recorded video from a network recorder around the alarm time carried in a push
 * message, with seek, pause, speed, single-frame, snapshot, sound and alarm-output controls.
 * openPush splits the message and looks up the device's address and credentials in the local
 * SQLite database. On a worker thread it logs in through AVNetSDK, checks replay permission and
 * requests playback by time for mVideoTime seconds on each side of the alarm. If there is no
 * permission or no record, it hands off to PushRealPlayActivity. SDK callbacks arrive off the UI
 * thread and reach the views through mHandler or runOnUiThread, sharing the mDevice and mPlayBack
 * handles, mStartTime and the play-state flags. Layout is rebuilt on each orientation change:
 * landscape hides the title and auto-hides the seek bar five seconds after it is shown.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import com.mm.android.direct.boshilite.DVRSeekBar.OnDVRSeekBarChangeListener;
import com.mm.android.ui.widget.Configure;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the view, player, connection and network listener interfaces so the SDK and renderer
 * can report events straight to this activity.
 */
public class PushPlayBackActivity extends Activity implements IViewListener,
		IAV_PlayerEventListener, ConnectStatusListener, IAV_NetWorkListener {

	private static final int BASECOUNT = 100;
	/**
	 * Message codes dispatched by mHandler; OPENPUSHMESSAGE is also the request code that
	 * onActivityResult checks.
	 */
	private static final int HIDECONTROLBAR = 101;
	private static final int REFRESHPALYVIEW = 102;
	private static final int OPENPUSHMESSAGE = 103;
	private static final int EXCEPZTIONCLOSE = 104;
	private static final int PLAYBACKFAILED = 105;
	private static final int PLAYBACKSUCCESS = 106;

	private final static String PICTUREPATH = "/sdcard/snapshot/";
	private final static int IMAGEQUALITY = 100;
	/**
	 * Sub-stream type requested first; when the device reports no record, openPush retries once
	 * with type 1.
	 */
	private final static int STREAM_TYPE = 2;
	private final static String DATABASENAME = "devicechannel.db";
	/**
	 * Height of the caption line in pixels, 16 scaled by screen density (density 1.5 gives 24); it
	 * is subtracted from the surface height so the caption fits below the video.
	 */
	private final static int TEXTHEIGHT = (int) (16 * Configure.screenDensity);

	private RelativeLayout mRootView;
	private Activity mActivity;
	private ProgressDialog mProgressDialog = null;

	private RelativeLayout mTitleLayout;
	private RelativeLayout mSurfaceBack;
	private TextView mSurfaceText;
	private BasicGLSurfaceView mSurfaceView;
	private LinearLayout mMenuLayut;
	private ImageView mMenuSound;
	private ImageView mMenuCamera;
	private ImageView mMenuSwitch;
	private ImageView mMenuChannge;
	private ImageView mMenuAlarm;
	private ImageView mPlayPauseView;
	private RelativeLayout mSeekBarPanel;
	private DVRSeekBar mSeekBar;
	private TextView mStartTimeView;
	private TextView mCurrentTimeView;
	private TextView mEndTimeView;
	private TextView mPopTimeText;
	private PopupWindow mPopupWindow;

	private int mSurfaceBackWidth;
	private int mSurfaceBackHeight;
	/**
	 * Pixels taken off the screen width to get the portrait surface height.
	 */
	private int mLowSizeHeight = 60;
	private Timer mCaptureTimer;
	private TimerTask mCaptureTimerTask;
	private SQLiteDatabase mDataBase;

	/**
	 * Login and playback handles; null means not connected or not playing, and most controls do
	 * nothing while mPlayBack is null.
	 */
	private AV_HANDLE mDevice;
	private AV_HANDLE mPlayBack;

	private HideControlBarThread mHideThread;
	private Animation mAnimation;
	private List<RecordFileInfo> mRecordList;
	/**
	 * Start of the playback range reported by onRecordInfo; seek bar progress is counted in
	 * seconds from this time.
	 */
	private AV_Time mStartTime;
	/**
	 * Seconds counted by HideControlBarThread since the panel was last touched; setting it back to
	 * 0 postpones hiding.
	 */
	private int mShowSecond = 0;
	private MusicTool mMusicCapture;
	/**
	 * A value of 0 makes the camera button take one snapshot instead of a timed burst.
	 */
	private int mCaptureMode = 0;
	/**
	 * Seconds of video before and after the alarm; InitData overwrites the default of 15 from
	 * preferences.
	 */
	private int mVideoTime = 15;
	private String mCurrentMsg;
	private AlarmPopWindow mAlarmPopwindow;

	private boolean mIsPortrait = true;
	/**
	 * True while playback runs and false while paused; toggled by the pause button and by
	 * playBackFinish.
	 */
	private boolean mIsPlaying = false;
	private boolean mIsTouchSeekBar = false;
	private boolean mIsHideBar = false;
	private boolean mIsSoundOn = false;
	private boolean mIsOpenDialog = false;
	/**
	 * Set only when onResolutionChange accepts the stream and cleared by close(); snapshots
	 * require it.
	 */
	private boolean mBPlaying = false;
	/**
	 * True while frames are stepped one at a time; a tap on the play button then leaves this mode
	 * instead of pausing.
	 */
	private boolean mBOneFrameMode = false;
	private int mDeviceId;
	private Toast mToast;
	private MsgHelper mHelper;

	/* 提示 */
	private void showToast(final int resId) {
		// Posts to the UI thread so worker and timer threads can call it; one Toast is reused so
		// rapid messages replace its text instead of queuing, and duration 0 is the short length.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mToast == null) {
					mToast = Toast.makeText(PushPlayBackActivity.this, resId,
							Toast.LENGTH_LONG);
				}
				mToast.setText(resId);
				mToast.setDuration(0);
				mToast.show();
			}
		});
	}

	/**
	 * Created on the UI thread, so every message runs there; SDK threads use it to touch views.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case HIDECONTROLBAR:
					// Hiding applies only in landscape; the animation's end listener sets the
					// panel to GONE.
					if (!mIsPortrait) {
						mSeekBarPanel.startAnimation(mAnimation);
					}
					break;
				case REFRESHPALYVIEW:
					if (mIsPlaying) {
						// Any refresh while playing also leaves single-frame mode so the icon and
						// caption match the real state.
						setOneFrameMode(false);
						mPlayPauseView.setImageResource(R.drawable.playback_pause);
					} else {
						mPlayPauseView.setImageResource(R.drawable.playback_play);
					}
					break;
				case EXCEPZTIONCLOSE:
					// arg1 holds the string resource set by sendExceptionMessage; the session is
					// torn down and the seek bar reset.
					int resId = msg.arg1;
					mSurfaceText.setText(resId);
					mSurfaceView.setBackgroundResource(R.drawable.surface_bg_normal);
					close();
					clearSeekBar();
					break;
				case PLAYBACKSUCCESS:
					Bundle dirIdBundle = msg.getData();
					String textName = dirIdBundle.getString("textName");
					mSurfaceText.setText(textName);
					// The tag keeps the bare device and channel name so setOneFrameMode can append
					// a speed suffix without stacking suffixes.
					mSurfaceText.setTag(textName);
					getSurfaceLayout();
					mSurfaceView.enableRender(true);
					mIsPlaying = true;
					mHandler.sendEmptyMessage(REFRESHPALYVIEW);
					break;
				case PLAYBACKFAILED:
					Bundle failBundle = msg.getData();
					int rid = failBundle.getInt("resId");
					break;
				}
			} catch (Exception e) {
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Configuration is parsed and checked before the layout is inflated; an intent carrying a
		// "msg" extra starts playback at once.
		UIUtility.parseConfigXml(this);
		UIUtility.checkInit(this);
		setContentView(R.layout.push_playback);
		InitData();
		InitUI();
		String msg = getIntent().getStringExtra("msg");
		if (msg != null) {
			openPush(msg);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		// Mirrors onPause: rendering and, if the user turned sound on, audio resume only when a
		// playback session exists.
		if (mPlayBack != null) {
			mSurfaceView.enableRender(true);
			if (mIsSoundOn) {
				AVNetSDK.AV_OpenAudio(mPlayBack);
			}
		}
		// 重新设置标题栏背景，并延时再设置一次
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

	@Override
	protected void onPause() {
		if (mPlayBack != null) {
			mSurfaceView.enableRender(false);
			if (mIsSoundOn) {
				AVNetSDK.AV_CloseAudio(mPlayBack);
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// clear() releases timers, handles, the database and the surface; each release is
		// null-guarded, so parts already freed by exit() are skipped.
		clear();
		dismissDialog();
		super.onDestroy();
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit;
		// Back goes through exit() so the SDK handles are released before the activity finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			isExit = true;
		} else {
			isExit = super.onKeyDown(keyCode, event);
		}
		return isExit;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The alarm dialog flag is cleared on any return; only a result for OPENPUSHMESSAGE with
		// data opens the new message.
		mIsOpenDialog = false;
		if (requestCode == OPENPUSHMESSAGE && data != null) {
			String msg = data.getStringExtra("msg");
			openPush(msg);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// stopHide runs while mIsPortrait still holds the old orientation, so leaving landscape
		// clears the hide state. The alarm popup is dismissed because its size and offsets were
		// computed for the old screen. getSurfaceSize then updates mIsPortrait before the layouts
		// are rebuilt.
		stopHide();
		super.onConfigurationChanged(newConfig);
		if (mAlarmPopwindow != null) {
			mAlarmPopwindow.dismiss();
		}
		getSurfaceSize();
		getMenuLayout();
		getSeekBarLayout();
		getSurfaceLayout();
	}

	private void InitData() {
		mActivity = this;
		mHelper = MsgHelper.instance();
		getSurfaceSize();
		// The device and channel tables read by openPush and AlarmPopWindow live in this private
		// database.
		mDataBase = openOrCreateDatabase(DATABASENAME, MODE_PRIVATE, null);
		SharedPreferences settings = getSharedPreferences("dss_config", MODE_PRIVATE);
		mCaptureMode = settings.getInt("captureMode", 0); // 1 抓拍三张 2 抓拍5张
		// Maps the stored choice to seconds on each side of the alarm: 0 to 15, 1 to 30, 2 to 60,
		// 3 to 120, 4 to 300, and anything else keeps 15. The default 1 gives a 60-second window
		// centred on the alarm.
		int timeMode = settings.getInt("pushTime", 1);
		switch (timeMode) {
		case 0:
			mVideoTime = 15;
			break;
		case 1:
			mVideoTime = 30;
			break;
		case 2:
			mVideoTime = 60;
			break;
		case 3:
			mVideoTime = 120;
			break;
		case 4:
			mVideoTime = 300;
			break;
		default:
			break;
		}

		/* 音效初始化 */
		mMusicCapture = new MusicTool(this);
		// Sound slot 0 is the one snapShot plays after each capture.
		mMusicCapture.SetRes(0, R.raw.capture);
		/* 动画初始化 */
		mAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.slide_top_to_bottom);
		mAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// After the slide-out the panel is removed, and stopHide drops the hide thread so
				// the next tap starts a fresh countdown.
				if (!mIsPortrait) {
					mSeekBarPanel.setVisibility(View.GONE);
					stopHide();
				}
			}
		});
	}

	private void InitUI() {
		mRootView = (RelativeLayout) findViewById(R.id.push_playBackRoot);

		mTitleLayout = (RelativeLayout) findViewById(R.id.push_playback_title);
		mTitleLayout.setVisibility(View.VISIBLE);
		Button backButton = (Button) findViewById(R.id.title_left);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exit();
			}
		});
		TextView titleText = (TextView) findViewById(R.id.title_center);
		titleText.setText(R.string.play_back);

		mSurfaceBack = (RelativeLayout) findViewById(R.id.push_playBack_SurfaceBack);
		mSurfaceText = (TextView) findViewById(R.id.push_playBack_SurfaceText);
		mSurfaceView = (BasicGLSurfaceView) findViewById(R.id.push_playBack_Surface);
		mSurfaceView.init(this);
		getSurfaceLayout();
		mSurfaceView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do something only in landscape with an active playback: a pending hide
				// restarts its count, otherwise the panel is shown and the countdown starts.
				if (!mIsPortrait && mPlayBack != null) {
					if (mIsHideBar) {
						resetHide();
					} else {
						mSeekBarPanel.setVisibility(View.VISIBLE);
						startHide();
					}
				}
			}
		});

		mMenuLayut = (LinearLayout) findViewById(R.id.push_playBack_menu);
		mMenuSound = (ImageView) findViewById(R.id.push_hor_menusound);
		mMenuSound.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				channgeSound(v);
			}
		});
		mMenuCamera = (ImageView) findViewById(R.id.push_hor_menucamera);
		mMenuCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Modes above 0 start a timed burst through CaptureTimerTask; mode 0 takes one
				// picture.
				if (mCaptureMode > 0) {
					multiCapture(mCaptureMode);
				} else {
					snapShot();
				}
			}
		});

		mMenuSwitch = (ImageView) findViewById(R.id.push_hor_menuswitch);
		mMenuSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both menu buttons leave this screen and pass on the current push message; false
				// marks the live-view switch as user-chosen rather than caused by a missing
				// record.
				pushImage(mCurrentMsg);
			}
		});
		mMenuChannge = (ImageView) findViewById(R.id.push_hor_menuchannge);
		mMenuChannge.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pushRealPlay(mCurrentMsg, false);
			}
		});
		mMenuAlarm = (ImageView) findViewById(R.id.push_hor_menualarm);
		mMenuAlarm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openAlarmOut(v);
			}
		});
		getMenuLayout();

		mSeekBarPanel = (RelativeLayout) findViewById(R.id.push_playBack_seekbarPanel);
		getSeekBarLayout();
		mPopTimeText = new TextView(this.getApplicationContext());
		mPopTimeText.setBackgroundResource(R.drawable.playtime);
		mPopTimeText.setGravity(Gravity.CENTER);
		mPopTimeText.setPadding(0, 0, 0, 20);
		mPopTimeText.setText("00:00:00");
		mPopTimeText.setTextColor(Color.WHITE);
		mPopupWindow = new PopupWindow(mPopTimeText, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		mStartTimeView = (TextView) findViewById(R.id.push_playBack_startTime);
		mCurrentTimeView = (TextView) findViewById(R.id.push_playBack_currentTime);
		mEndTimeView = (TextView) findViewById(R.id.push_playBack_endTime);
		mSeekBar = (DVRSeekBar) findViewById(R.id.push_playBack_seekbar);
		mSeekBar.setOnSeekBarChangeListener(new OnDVRSeekBarChangeListener() {
			// State shared across drag callbacks: popWidth stays 0 until the drawables are
			// measured on the first touch, and location holds the bar's screen position.
			int y = 0;
			int popWidth = 0;
			int thumbWidth = 40;
			int[] location = new int[2];

			@Override
			public void onStopTrackingTouch(DVRSeekBar seekBar) {
				if (mPlayBack != null) {
					// Progress is seconds since mStartTime; for a start of 10:00:00 and progress
					// 75 the seek goes to 10:01:15.
					long nPassTime = (long) seekBar.getProgress();
					long nStartTime = ProtocolDefine.getSeconds(mStartTime);
					final long nCurTime = nStartTime + nPassTime;
					// The seek runs off the UI thread; mIsTouchSeekBar stays true until it returns
					// so onPlayPos cannot drag the thumb back in the meantime.
					new Thread() {
						public void run() {
							AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
							AV_IN_Seek inSeek = new AV_IN_Seek();
							inSeek.nSeekType = 0;
							inSeek.stuPlayPos = curTime;
							int ret = AVNetSDK.AV_SeekPlayBack(mPlayBack,
									inSeek, null);
							if (ret == 0) {
								mIsPlaying = true;
								mHandler.sendEmptyMessage(REFRESHPALYVIEW);
							}
							mIsTouchSeekBar = false;
						};
					}.start();
					startHide();
					mPopupWindow.dismiss();
				}
			}

			@Override
			public void onStartTrackingTouch(DVRSeekBar seekBar,
					float xPosition, float yPosition) {
				if (mPlayBack != null) {
					mIsTouchSeekBar = true;
					if (popWidth == 0) {
						Drawable d = mActivity.getResources().getDrawable(
								R.drawable.playtime);
						// thumbWidth takes half the width of the time-bubble drawable and popWidth
						// the full width of the thumb drawable; both are measured once.
						thumbWidth = d.getIntrinsicWidth() / 2;
						d = mActivity.getResources().getDrawable(
								R.drawable.thumb);
						popWidth = d.getIntrinsicWidth();
					}
					stopHide();
					seekBar.getLocationOnScreen(location);
					// The bubble's x follows the touch point in screen coordinates, and its y sits
					// 26 pixels plus popWidth above the top of the bar.
					int x = (int) xPosition + location[0] - thumbWidth;
					y = location[1] - 26 - popWidth;
					mPopupWindow.showAtLocation(mRootView, Gravity.LEFT
							+ Gravity.TOP, x + popWidth / 2, y);
				}
			}

			@Override
			public void onProgressChanged(DVRSeekBar seekBar,
					float xPosition, float yPosition) {
				if (mPlayBack != null) {
					int x = (int) xPosition + location[0] - thumbWidth;
					long nPassTime = (long) seekBar.getProgress();
					long nStartTime = ProtocolDefine.getSeconds(mStartTime);
					long nCurTime = nStartTime + nPassTime;
					AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
					// The bubble shows the wall-clock time under the finger, computed the same way
					// as the seek target.
					String msg = String.format("%02d:%02d:%02d",
							curTime.nHour, curTime.nMinute, curTime.nSecond);
					mPopTimeText.setText(msg);
					// -1 for width and height keeps the popup's current size while moving it.
					mPopupWindow.update(x + popWidth / 2, y, -1, -1);
				}
			}
		});

		mPlayPauseView = (ImageView) findViewById(R.id.push_playback_play);
		mPlayPauseView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayBack != null) {
					// In single-frame mode a tap just leaves that mode. Otherwise bPause takes the
					// current playing state, so a playing stream pauses and a paused one resumes.
					// The flag is then flipped and rendering is switched off while paused.
					if (mBOneFrameMode) {
						setOneFrameMode(false);
					} else {
						AV_IN_Pause refInParam = new AV_IN_Pause();
						refInParam.bPause = mIsPlaying;
						AVNetSDK.AV_PausePlayBack(mPlayBack, refInParam, null);
						mIsPlaying = !mIsPlaying;
						mSurfaceView.enableRender(mIsPlaying);
						mHandler.sendEmptyMessage(REFRESHPALYVIEW);
						resetHide();
					}
				}
			}
		});
		ImageView slowView = (ImageView) findViewById(R.id.push_playback_slow);
		slowView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayBack != null && mStartTime != null) {
					// Speed moves one step slower or faster per tap; the caption is rebuilt from
					// the speed the SDK reports afterwards.
					AVNetSDK.AV_SetPlaySpeed(mPlayBack, -1);
					setOneFrameMode(false);
					resetHide();
				}
			}
		});
		ImageView fastView = (ImageView) findViewById(R.id.push_playback_fast);
		fastView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayBack != null && mStartTime != null) {
					AVNetSDK.AV_SetPlaySpeed(mPlayBack, 1);
					setOneFrameMode(false);
					resetHide();
				}
			}
		});
		ImageView frameView = (ImageView) findViewById(R.id.push_playback_frame);
		frameView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayBack != null && mStartTime != null) {
					// Each tap shows one more frame and keeps the player in single-frame mode.
					AVNetSDK.AV_PlayOneFrame(mPlayBack);
					setOneFrameMode(true);
					resetHide();
				}
			}
		});
	}

	/**
	 * When paused, this resumes the stream (bPause is false) so frame stepping or normal play can
	 * proceed. From REFRESHPALYVIEW it is called only while playing, so that branch is skipped
	 * there. The caption becomes the tagged name plus the speed suffix, for example "name - 2x".
	 */
	private void setOneFrameMode(boolean frame) {
		mBOneFrameMode = frame;
		AVNetSDK.AV_SetPlayOneFrameMode(mPlayBack, frame);
		if (!mIsPlaying) {
			AV_IN_Pause refInParam = new AV_IN_Pause();
			refInParam.bPause = mIsPlaying;
			AVNetSDK.AV_PausePlayBack(mPlayBack, refInParam, null);
			mIsPlaying = !mIsPlaying;
			mSurfaceView.enableRender(mIsPlaying);
		}
		if (frame) {
			mPlayPauseView.setImageResource(R.drawable.playback_play);
		} else {
			mPlayPauseView.setImageResource(R.drawable.playback_pause);
		}
		int speed = AVNetSDK.AV_getPlaySpeed(mPlayBack);
		String text = mSurfaceText.getTag() + getSpeedStr(speed);
		mSurfaceText.setText(text);
	}

	/**
	 * Only ±2 and ±4 get a suffix; any other value, including normal speed, returns an empty
	 * string so the caption shows just the name.
	 */
	private String getSpeedStr(int speed) {
		String str = "";
		switch (speed) {
		case -4:
			str = " - 1/4x";
			break;
		case -2:
			str = " - 1/2x";
			break;
		case 2:
			str = " - 2x";
			break;
		case 4:
			str = " - 4x";
			break;
		}
		return str;
	}

	/**
	 * Portrait uses the full width and that width minus mLowSizeHeight, so 480x800 gives 480x420.
	 * Landscape uses 4:3 from the screen height, plus 20 pixels when the screen is wider than 4:3.
	 * For 800x480, 2400 > 1920 gives 660x480; for 640x480 the sides are equal and the result is
	 * 640x480.
	 */
	private void getSurfaceSize() {
		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		int extLen = 0;
		mIsPortrait = screenWidth <= screenHeight ? true : false;
		if ((screenWidth < 480 && screenHeight < 800)
				|| (screenWidth < 800 && screenHeight < 480)) {
			mLowSizeHeight = 60;
		}
		if (mIsPortrait) {
			mSurfaceBackWidth = screenWidth;
			mSurfaceBackHeight = screenWidth - mLowSizeHeight;
		} else {
			if ((screenWidth * 3) > (screenHeight * 4)) {
				extLen = 20;
			}
			mSurfaceBackHeight = screenHeight;
			mSurfaceBackWidth = (mSurfaceBackHeight * 4 / 3) + extLen;
		}
	}

	private void getSurfaceLayout() {
		// This can run from mHandler after exit(), when the views are being torn down, so it stops
		// once the activity is finishing.
		if (mActivity.isFinishing()) {
			return;
		}
		if (mIsPortrait) {
			mTitleLayout.setVisibility(View.VISIBLE);
		} else {
			mTitleLayout.setVisibility(View.GONE);
		}
		LayoutParams params = new LayoutParams(mSurfaceBackWidth,
				mSurfaceBackHeight);
		params.addRule(RelativeLayout.BELOW, R.id.push_playback_title);
		mSurfaceBack.setLayoutParams(params);
		// The surface is 2 pixels narrower than its container and TEXTHEIGHT+2 shorter, leaving
		// the caption line free.
		LayoutParams surfaceParams = new LayoutParams(mSurfaceBackWidth - 2,
				mSurfaceBackHeight - TEXTHEIGHT - 2);
		mSurfaceView.setLayoutParams(surfaceParams);
		// The placeholder background shows only while nothing is playing, so it never covers the
		// video.
		if (mPlayBack != null) {
			mSurfaceView.setBackgroundResource(0);
		} else {
			mSurfaceView.setBackgroundResource(R.drawable.surface_bg_normal);
		}
	}

	private void getSeekBarLayout() {
		if (mIsPortrait) {
			getHeightSeekBar();
		} else {
			getWidthSeekBar();
		}
	}

	/**
	 * In landscape the panel sits at the bottom left of the menu column and starts hidden until
	 * the surface is tapped.
	 */
	private void getWidthSeekBar() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, R.id.push_playBack_menu);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.bottomMargin = 20;
		params.leftMargin = 10;
		params.rightMargin = 10;
		mSeekBarPanel.setLayoutParams(params);
		mSeekBarPanel.setVisibility(View.GONE);
		mSeekBarPanel.setBackgroundResource(R.drawable.seekbar_bg);
	}

	/**
	 * In portrait the panel sits between the surface and the menu and stays visible, so the
	 * auto-hide logic never hides it.
	 */
	private void getHeightSeekBar() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.push_playBack_menu);
		params.addRule(RelativeLayout.BELOW, R.id.push_playBack_SurfaceBack);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		mSeekBarPanel.setLayoutParams(params);
		mSeekBarPanel.setVisibility(View.VISIBLE);
		mSeekBarPanel.setBackgroundResource(0);
	}

	private void getMenuLayout() {
		if (mIsPortrait) {
			getHeightMenu();
		} else {
			getWidthMenu();
		}
	}

	/**
	 * In landscape the menu becomes a vertical column filling the space to the right of the
	 * surface.
	 */
	private void getWidthMenu() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.RIGHT_OF, R.id.push_playBack_SurfaceBack);
		mMenuLayut.setLayoutParams(params);
		mMenuLayut.setOrientation(LinearLayout.VERTICAL);
		mMenuLayut.setBackgroundResource(0);
	}

	private void getHeightMenu() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mMenuLayut.setOrientation(LinearLayout.HORIZONTAL);
		mMenuLayut.setLayoutParams(params);
		mMenuLayut.setBackgroundResource(R.drawable.playback_menu);
	}

	/**
	 * The flag changes even without playback, so onResume and openPush apply the choice when a
	 * session exists.
	 */
	private void channgeSound(View v) {
		if (mIsSoundOn) {
			((ImageView) v).setImageResource(R.drawable.menu_home_soundoff);
			mIsSoundOn = false;
			if (mPlayBack != null) {
				AVNetSDK.AV_CloseAudio(mPlayBack);
			}
		} else {
			((ImageView) v).setImageResource(R.drawable.menu_home_soundon);
			mIsSoundOn = true;
			if (mPlayBack != null) {
				AVNetSDK.AV_OpenAudio(mPlayBack);
			}
		}
	}

	/**
	 * Requires a playback whose resolution was accepted and a mounted external storage. File names
	 * use the current time to the second. The shutter sound plays whether or not the capture
	 * succeeded, and this also runs on the burst timer thread, which is why errors go through
	 * showToast.
	 */
	private void snapShot() {
		if (mPlayBack != null && mBPlaying) {
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				if (!mIsPlaying) {
					mSurfaceView.enableRender(false);
				}
				Date now = new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				String strFileName = PICTUREPATH + df.format(now) + ".jpg";
				if (!mSurfaceView.snapPicture(strFileName, IMAGEQUALITY)) {
					int errorCode = AVPlaySDK.getLastError();
					int res = mHelper.getMsg(errorCode);
					showToast(res);
				}
				mMusicCapture.playSound(0, 0);
			} else {
				showToast(R.string.no_sdcard);
			}
		}
	}

	/**
	 * A running burst blocks a new one. The first shot is immediate and the rest follow one second
	 * apart; mode 1 shoots at 0, 1 and 2 seconds and cancels on the fourth run.
	 */
	private void multiCapture(int mode) {
		if (mPlayBack != null && mBPlaying && mCaptureTimerTask == null) {
			mCaptureTimer = new Timer();
			mCaptureTimerTask = new CaptureTimerTask(mode);
			mCaptureTimer.scheduleAtFixedRate(mCaptureTimerTask, 0, 1000);
		}
	}

	/**
	 * Nulling mHideThread ends the running thread, because its loop checks that it is still the
	 * current one.
	 */
	private void stopHide() {
		if (!mIsPortrait) {
			mIsHideBar = false;
			mShowSecond = 0;
			mSeekBarPanel.clearAnimation();
			mHideThread = null;
		}
	}

	/**
	 * Zeroing the counter postpones the hide by a full five seconds, and resetting the animation
	 * cancels any slide-out in progress.
	 */
	private void resetHide() {
		if (!mIsPortrait) {
			if (mSeekBarPanel.getVisibility() == View.GONE) {
				mSeekBarPanel.setVisibility(View.VISIBLE);
			}
			mAnimation.reset();
			mShowSecond = 0;
		}
	}

	/**
	 * At most one countdown thread runs; a new start only zeroes the counter.
	 */
	private void startHide() {
		if (!mIsPortrait) {
			mShowSecond = 0;
			mIsHideBar = true;
			if (mHideThread == null) {
				mHideThread = new HideControlBarThread();
				mHideThread.start();
			}
		}
	}

	private class HideControlBarThread extends Thread {
		public void run() {
			// The loop sends HIDECONTROLBAR once when the counter reaches 5 and then keeps
			// running; a later resetHide sets the counter to 0, so the hide fires again five
			// seconds after the last touch.
			while (mIsHideBar && mHideThread == this) {
				mShowSecond++;
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (mShowSecond == 5) {
					mHandler.sendEmptyMessage(HIDECONTROLBAR);
				}
			}
		}
	}

	/**
	 * The progress dialog is shown and any previous session closed on the calling thread before
	 * the worker starts. The message must have at least five "::"-separated fields: index 1 is the
	 * device id, 2 the channel number and 4 the alarm time in "yyyy-MM-dd HH:mm:ss".
	 */
	private void openPush(final String msg) {
		mCurrentMsg = msg;
		mProgressDialog = ProgressDialog.show(mActivity,
				mActivity.getString(R.string.wait),
				mActivity.getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		close();
		getSurfaceLayout();
		new Thread() {
			public void run() {
				String[] pushMsg = msg.split("::");
				AV_IN_Login inLoginParm = null;
				AV_OUT_Login outLoginParam = null;
				String deviceName = null;
				String channelName = null;
				String strDevID = pushMsg[1];
				String strChnNum = pushMsg[2];
				String strDateTime = pushMsg[4];
				mDeviceId = Integer.parseInt(strDevID);

				int year;
				int month;
				int day;
				int hour;
				int minute;
				int seconds;
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date = null;
				try {
					date = format.parse(strDateTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(date);
				year = calendar.get(Calendar.YEAR);
				// Calendar months start at 0, so one is added for AV_Time.
				month = calendar.get(Calendar.MONTH) + 1;
				day = calendar.get(Calendar.DATE);
				hour = calendar.get(Calendar.HOUR_OF_DAY);
				minute = calendar.get(Calendar.MINUTE);
				seconds = calendar.get(Calendar.SECOND);
				// Each matching device row overwrites the login parameters, and the channel name
				// comes from the last matching channel row.
				String sql = "select ip, port, username, password, devicename from devices where id = ?";
				Cursor cursor = mDataBase.rawQuery(sql,
						new String[] { strDevID });
				while (cursor.moveToNext()) {
					inLoginParm = new AV_IN_Login();
					outLoginParam = new AV_OUT_Login();
					inLoginParm.strDevIP = cursor.getString(0);
					inLoginParm.nDevPort = Integer.parseInt(cursor.getString(1));
					inLoginParm.strUsername = cursor.getString(2);
					inLoginParm.strPassword = cursor.getString(3);
					inLoginParm.nSpecCap = 0;
					inLoginParm.connStatusListener = PushPlayBackActivity.this;
					deviceName = cursor.getString(4);
					String cSql = "select id,name from channels where did = ? and num = ?";
					Cursor c = mDataBase.rawQuery(cSql, new String[] {
							strDevID, strChnNum });
					while (c.moveToNext()) {
						channelName = c.getString(1);
					}
					c.close();
				}
				cursor.close();
				// No device row for the id means there is nothing to log in to, so the user is
				// told and the dialog closed.
				if (inLoginParm == null) {
					showToast(R.string.exception_error);
					dismissDialog();
					return;
				}
				mDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
				if (mDevice == null) {
					// Error dialogs leave the progress dialog up until their OK button dismisses
					// it.
					showMyDialog(mHelper.getMsg(outLoginParam.emErrorCode));
					return;
				} else if (UIUtility.filtrateDevice(mDevice)) {
					showMyDialog(R.string.not_support_device);
					return;
				} else {
					AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
					inParam.nChanneID = Integer.parseInt(strChnNum);
					inParam.authTpe = AuthType.REPLAY;
					AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
					if (!AVNetSDK.AV_QuerryUserInfo(mDevice, inParam, outParam)) {
						showMyDialog(R.string.device_login_failed);
						return;
					} else {
						// Without replay permission the user is sent to live view with noRecord
						// set to true.
						if (!outParam.bHasPermission) {
							showToast(R.string.no_operate);
							dismissDialog();
							pushRealPlay(mCurrentMsg, true);
							return;
						}
					}
					AV_IN_PlayBackByTime refInParam = new AV_IN_PlayBackByTime();
					refInParam.nChannelID = Integer.parseInt(strChnNum);
					refInParam.nRecordType = 0;
					refInParam.nSubType = STREAM_TYPE;
					refInParam.playerEventListener = PushPlayBackActivity.this;
					refInParam.netWorkListener = PushPlayBackActivity.this;
					refInParam.pUserParam = 0;
					long nAlarmSec;
					long nPBStartSec;
					long nPBEndSec;
					try {
						AV_Time alarmTime = new AV_Time(year, month, day, hour,
								minute, seconds, 0);
						nAlarmSec = ProtocolDefine.getSeconds(alarmTime);
						// The requested range is centred on the alarm; an alarm at 12:00:30 with
						// mVideoTime 30 plays 12:00:00 to 12:01:00.
						nPBStartSec = nAlarmSec - mVideoTime;
						nPBEndSec = nAlarmSec + mVideoTime;
						refInParam.stuStartTime = ProtocolDefine
								.getAV_Time(nPBStartSec);
						refInParam.stuEndTime = ProtocolDefine
								.getAV_Time(nPBEndSec);
					} catch (Exception e) {
						e.printStackTrace();
					}
					refInParam.playView = mSurfaceView;
					mPlayBack = AVNetSDK
							.AV_PlayBackByTime(mDevice, refInParam, null);
					if (mPlayBack == null) {
						int errorID = AVNetSDK.AV_GetLastError();
						// 无录像时，换码流类型再查询一次
						if (errorID != AVNetSDK.AV_NO_Record) {
							showToast(R.string.noRecord);
							dismissDialog();
							pushRealPlay(mCurrentMsg, true);
							return;
						} else {
							refInParam.nSubType = 1;
							mPlayBack = AVNetSDK.AV_PlayBackByTime(mDevice,
									refInParam, null);
							if (mPlayBack == null) {
								showToast(R.string.noRecord);
								dismissDialog();
								pushRealPlay(mCurrentMsg, true);
								return;

							}
						}
					}
					String textName = String.valueOf(deviceName) + " - "
							+ channelName;
					// The caption is handed to the UI thread, which lays out the surface, enables
					// rendering and marks the session as playing.
					Message m = mHandler.obtainMessage();
					Bundle b = new Bundle();
					m.what = PLAYBACKSUCCESS;
					b.putString("textName", textName);
					m.setData(b);
					mHandler.sendMessage(m);
					dismissDialog();
					// Sound chosen before the session opened is applied now that a handle exists.
					if (mIsSoundOn) {
						if (mPlayBack != null) {
							AVNetSDK.AV_OpenAudio(mPlayBack);
						}
					}

				}
			};
		}.start();

	}

	/**
	 * Called from worker threads as well; the isShowing check makes repeated calls do nothing.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Built on the UI thread because callers are workers; confirming also closes the connect
	 * dialog.
	 */
	private void showMyDialog(final int resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.dahua)
						.setMessage(resId)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialoginterface,
											int i) {
										dismissDialog();
									}
								}).show();
			}
		});

	}

	private void openAlarmOut(View v) {
		// Only one alarm popup can be open at a time; the flag is cleared by the popup's dismiss
		// listener.
		if (mPlayBack != null && !mIsOpenDialog) {
			mAlarmPopwindow = new AlarmPopWindow(mActivity, mDataBase, mHelper,
					mDevice,mDeviceId);
			int xoff = 0;
			int yoff;
			int width;
			int height;
			if (mIsPortrait) {
				width = mSurfaceBackWidth;
				height = mSurfaceBackHeight * 3 / 4;
				yoff = 5;
			} else {
				// In landscape the popup is 3/4 of the surface in both directions, shifted left
				// past the menu and up by the icon's height; a 660x480 surface gives 495x360.
				width = mSurfaceBackWidth * 3 / 4;
				height = mSurfaceBackHeight * 3 / 4;
				xoff = -((mMenuLayut.getWidth() - v.getWidth()) / 2 + width);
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

	// 跳转到推送实时预览界面
	private void pushRealPlay(String msg, boolean noRecord) {
		// The launching intent is reused with the message, type 0 and the noRecord flag added;
		// exit() then releases this session.
		Intent i = getIntent();
		i.putExtra("msg", msg);
		i.putExtra("type", 0);
		i.putExtra("noRecord", noRecord);
		i.setClass(mActivity, PushRealPlayActivity.class);
		startActivity(i);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		exit();
	}

	private void pushImage(String msg) {
		// The image screen is opened only with mounted storage and more than 30 MiB free.
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			if (checkSDCard()) {
				Intent i = getIntent();
				i.putExtra("msg", msg);
				i.setClass(mActivity, PushImageActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
				exit();
			} else {
				showToast(R.string.playBack_sdcard_small);
			}
		} else {
			showToast(R.string.playBack_noSDCard);
		}
	}

	private boolean checkSDCard() {
		File path = Environment.getExternalStorageDirectory();
		StatFs statFs = new StatFs(path.getPath());
		long blockSize = statFs.getBlockSize();
		long availableBlocks = statFs.getAvailableBlocks();
		// Free bytes are block count times block size computed in long; the limit is 30*1024*1024
		// = 31,457,280 bytes.
		long availableSpare = availableBlocks * blockSize;
		return availableSpare > 30 * 1024 * 1024;
	}

	/**
	 * Audio and playback stop before logout because the playback handle belongs to the login.
	 * mBPlaying is cleared so snapshots wait for the next accepted resolution.
	 */
	private void close() {
		clearSeekBar();
		if (mPlayBack != null) {
			AVNetSDK.AV_CloseAudio(mPlayBack);
			AVNetSDK.AV_StopPlayBack(mPlayBack);
			mPlayBack = null;
		}
		if (mDevice != null) {
			AVNetSDK.AV_Logout(mDevice);
			mDevice = null;
		}
		mBPlaying = false;
	}

	private void exit() {
		clear();
		mActivity.finish();
	}

	/**
	 * Clearing mIsHideBar ends the hide thread. After the database is closed and the surface
	 * uninitialised, this instance cannot start a new playback.
	 */
	private void clear() {
		mIsHideBar = false;
		if (mCaptureTimerTask != null) {
			mCaptureTimerTask.cancel();
			mCaptureTimerTask = null;
		}
		if (mCaptureTimer != null) {
			mCaptureTimer.cancel();
			mCaptureTimer = null;
		}
		close();
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}
		if (mSurfaceView != null) {
			mSurfaceView.uninit();
			mSurfaceView = null;
		}
	}

	/**
	 * Takes one snapshot per run until count is reached; modes other than 1 and 2 leave count at
	 * 0, so the first run just cancels the burst.
	 */
	private class CaptureTimerTask extends TimerTask {
		int index = 0;
		int count = 0;

		public CaptureTimerTask(int mode) {
			switch (mode) {
			case 1:
				count = 3;
				break;
			case 2:
				count = 5;
				break;
			}
		}

		public void run() {
			// Cancelling the timer from inside its own task ends the burst after this run and
			// clears the fields so a new burst can start.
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
				snapShot();
				index++;
			}
		}
	}

	/**
	 * Called from SDK threads; mHandler moves the teardown and the message onto the UI thread.
	 */
	private void sendExceptionMessage(int resId) {
		Message msg = new Message();
		msg.what = EXCEPZTIONCLOSE;
		msg.arg1 = resId;
		mHandler.sendMessage(msg);
	}

	/**
	 * Joins consecutive entries only when one ends exactly where the next starts, so the input
	 * order must already be by time. For example, 10:00-10:05, 10:05-10:10, 10:12-10:15 becomes
	 * 10:00-10:10 and 10:12-10:15. An empty list gives an empty list, and the entries returned are
	 * new objects.
	 */
	private List<RecordFileInfo> mergeRecordInfo(List<RecordFileInfo> lstRecordInfo) {
		List<RecordFileInfo> nlstRecordInfo = new ArrayList<RecordFileInfo>();
		for (RecordFileInfo info : lstRecordInfo) {
			if (nlstRecordInfo.size() == 0) {
				RecordFileInfo fileInfo = new RecordFileInfo();
				fileInfo.startTime = info.startTime;
				fileInfo.endTime = info.endTime;
				nlstRecordInfo.add(fileInfo);
			} else {
				RecordFileInfo lastRI = nlstRecordInfo.get(nlstRecordInfo
						.size() - 1);
				if (ProtocolDefine.timeCmp(lastRI.endTime, info.startTime) == 0)
					lastRI.endTime = info.endTime;
				else {
					RecordFileInfo fileInfo = new RecordFileInfo();
					fileInfo.startTime = info.startTime;
					fileInfo.endTime = info.endTime;
					nlstRecordInfo.add(fileInfo);
				}
			}
		}
		return nlstRecordInfo;
	}

	private void updateSeek(AV_Time startTime, AV_Time endTime,
			List<RecordFileInfo> lstRecordInfo) {
		long mStartTime = ProtocolDefine.getSeconds(startTime);
		long mEndTime = ProtocolDefine.getSeconds(endTime);
		// The bar spans the whole range in seconds, and each record becomes a clip offset from the
		// start. A 12:00:00-12:01:00 range gives a max of 60, and a record from 12:00:10 to
		// 12:00:40 gives the clip 10 to 30.
		final long maxPro = mEndTime - mStartTime;
		final String sTime = String.format("%02d:%02d:%02d",
				startTime.nHour, startTime.nMinute, startTime.nSecond);
		final String eTime = String.format("%02d:%02d:%02d", endTime.nHour,
				endTime.nMinute, endTime.nSecond);
		mSeekBar.setMax(maxPro);
		ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
		for (int i = 0; i < lstRecordInfo.size(); i++) {
			int start = (int) (ProtocolDefine
					.getSeconds(lstRecordInfo.get(i).startTime) - mStartTime);
			int end = (int) (ProtocolDefine
					.getSeconds(lstRecordInfo.get(i).endTime) - mStartTime);
			ClipRect cp = new ClipRect(start, end);
			clips.add(cp);
		}
		mSeekBar.setClipRects(clips);
		// Progress and the time labels are reset on the UI thread to the range start.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSeekBar.setProgress(0.0F);
				mStartTimeView.setText(sTime);
				mEndTimeView.setText(eTime);
				mCurrentTimeView.setText(sTime);
				mSeekBar.invalidate();
			}
		});
	}

	private void clearSeekBar() {
		// Posted through mHandler so close() can call this from any thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mSeekBar.clear();
				mStartTimeView.setText("00:00:00");
				mEndTimeView.setText("00:00:00");
				mCurrentTimeView.setText("00:00:00");
				mSeekBar.invalidate();
			}
		});

	}

	@Override
	public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
		if (nMsgType == 1) {
			// out of mem
			sendExceptionMessage(R.string.outofmemory);
		}
	}

	@Override
	public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
		// Frames up to 704x576 inclusive are accepted and enable snapshots; anything larger, such
		// as 1280x720, closes the session with an error.
		if (nWidth <= 704 && nHeight <= 576) {
			mBPlaying = true;
		} else {
			sendExceptionMessage(R.string.resolutionNotSupport);
		}
	}

	@Override
	public void onFrameRateChange(AV_HANDLE hHandle, int nFrameRate) {
	}

	@Override
	public void onFrameLost(AV_HANDLE hHandle) {

	}

	@Override
	public void onNotSupportedEncode(AV_HANDLE hHandle) {
		sendExceptionMessage(R.string.streamNotSupport);
	}

	@Override
	public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos,
			Object objUserParam) {
		// Updates are skipped while the user drags the thumb. The catch covers positions that
		// arrive before onRecordInfo has set mStartTime.
		if (!mIsTouchSeekBar) {
			final AV_Time time = pPlayPos.curTime;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						long nCurTime = ProtocolDefine.getSeconds(time);
						long nStartTime = ProtocolDefine
								.getSeconds(mStartTime);
						mSeekBar.setProgress((int) (nCurTime - nStartTime));
						String curTime = String.format("%02d:%02d:%02d",
								time.nHour, time.nMinute, time.nSecond);
						mCurrentTimeView.setText(curTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		return 0;
	}

	@Override
	public void onRecordInfo(Object outParam, AV_Time startTime,
			AV_Time endTime, List<RecordFileInfo> lstRecordInfo) {
		// mStartTime must be set here before seeking, position updates and the speed buttons can
		// work, since they all measure from it.
		mRecordList = mergeRecordInfo(lstRecordInfo);
		mStartTime = startTime;
		updateSeek(startTime, endTime, mRecordList);
	}

	@Override
	public void playBackFinish(final AV_HANDLE hHandle) {
		final AV_HANDLE nHandle = hHandle;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mPlayBack != null) {
					AV_IN_Seek inSeek = new AV_IN_Seek();
					inSeek.nSeekType = 0;
					inSeek.stuPlayPos = mStartTime;
					AVNetSDK.AV_SeekPlayBack(nHandle, inSeek, null);
					AV_IN_Pause refInParam = new AV_IN_Pause();
					refInParam.bPause = mIsPlaying;
					AVNetSDK.AV_PausePlayBack(mPlayBack, refInParam, null);
					mIsPlaying = !mIsPlaying;
					mHandler.sendEmptyMessage(REFRESHPALYVIEW);
					mSeekBar.setProgress(0.0F);
				}
			}
		});

	}

	@Override
	public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline,
			String strDevIp, int devPort, Object refUserParam) {
		// Login-level status changes are ignored.
		return 0;
	}

	@Override
	public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline,
			AV_HANDLE hLoginID, Object pUserParam) {

		// Every status report on the playback connection closes the session with the disconnect
		// message, whatever bOnline says.
		sendExceptionMessage(R.string.disconnect);
		return 0;
	}

	@Override
	public void onPlayEvent(AV_HANDLE hHandle, PlayEvent event) {
		
	}
}
