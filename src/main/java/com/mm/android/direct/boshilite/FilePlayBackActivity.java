/*
 * Plays a recorded video file through AVNetSDK into a GL surface, with play/pause, slow, fast,
 * single-frame, seek, sound and snapshot controls. onCreate (or a result carrying a path) calls
 * openPush, which shows a wait dialog, closes any earlier handle and, after 500 ms, opens the file
 * on a worker thread, reporting PLAYBACKSUCCESS or PLAYBACKFAILED to mHandler. The SDK then calls
 * back into this activity (onResolutionChange, onPlayPos, playBackFinish, onPlayEvent), which
 * routes UI work through mHandler or runOnUiThread. The controls and callbacks share mPlayBack,
 * mStartTime, mIsPlaying, mBPlaying and mIsTouchSeekBar. In landscape the seek bar overlays the
 * video and a background thread hides it after about five idle seconds.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByFile;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import com.mm.android.direct.boshilite.DVRSeekBar.OnDVRSeekBarChangeListener;
import com.mm.android.ui.widget.Configure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FilePlayBackActivity extends Activity implements IViewListener, IAV_PlayerEventListener {
	/**
	 * Text strip height of 16 dp in pixels, taken off the surface height in getSurfaceLayout; at a
	 * density of 2 it is 32 px.
	 */
	private static final int TEXTHEIGHT = (int)(16f * Configure.screenDensity);
	/**
	 * What codes for mHandler; OPENPUSHMESSAGE is instead the request code matched in
	 * onActivityResult.
	 */
	private static final int HIDECONTROLBAR = 101;
	private static final int REFRESHPALYVIEW = 102;
	private static final int OPENPUSHMESSAGE = 103;
	private static final int EXCEPZTIONCLOSE = 104;
	private static final int PLAYBACKFAILED = 105;
	private static final int PLAYBACKSUCCESS = 106;
	
	/**
	 * Wait dialog shown by openPush, dismissed once onResolutionChange accepts the stream or when
	 * opening fails.
	 */
	private ProgressDialog mProgressDialog = null;
	
	private Toast mToast;
	private TextView mSurfaceText;
	private RelativeLayout mRootView;
	private RelativeLayout mTitleLayout;
	private RelativeLayout mSurfaceBack;
	private RelativeLayout mSeekBarPanel;
	private TextView mStartTimeView;
	private TextView mCurrentTimeView;
	private TextView mEndTimeView;
	private ImageView mPlayPauseView;
	private DVRSeekBar mSeekBar;
	private LinearLayout mMenuLayut;
	private ImageView mMenuSound;
	private ImageView mMenuCamera;
	private TextView mPopTimeText;
	
	private BasicGLSurfaceView mSurfaceView;

	/**
	 * Pixels subtracted from the screen width to get the portrait surface height; getSurfaceSize
	 * raises it to 60 on screens smaller than 480x800.
	 */
	private int mLowSizeHeight = 50;
	private int mSurfaceBackWidth;
	private int mSurfaceBackHeight;
	/**
	 * Seconds counted by HideControlBarThread since the bar was last shown; startHide, resetHide
	 * and stopHide set it back to 0.
	 */
	private int mShowSecond = 0;
	/**
	 * Read from preferences: 1 takes three snapshots, 2 takes five, and any other value takes a
	 * single snapshot.
	 */
	private int mCaptureMode = 0;
	
	private boolean mIsPortrait = true;
	/**
	 * True while playback runs unpaused; the play/pause button, setOneFrameMode and playBackFinish
	 * toggle it together with rendering.
	 */
	private boolean mIsPlaying = false;
	/**
	 * Set while the user drags the seek bar so onPlayPos does not overwrite the drag; cleared once
	 * the seek call returns.
	 */
	private boolean mIsTouchSeekBar = false;
	/**
	 * Keeps HideControlBarThread looping; cleared by stopHide and clear.
	 */
	private boolean mIsHideBar = false;
	private boolean mIsSoundOn = false;
	/**
	 * Becomes true only when onResolutionChange accepts the stream, and is reset by close;
	 * snapshots require it.
	 */
	private boolean mBPlaying = false;
	private boolean mBOneFrameMode = false;
	
	/**
	 * Start time of the file, taken from the first onPlayPos; seek-bar progress is seconds counted
	 * from it. Null until that first position and again after close.
	 */
	private AV_Time mStartTime;

	/**
	 * Handle returned by AV_PlayBackByFile; null means no file is open, and most controls check it
	 * first.
	 */
	private AV_HANDLE mPlayBack;
	
	/**
	 * The hide thread now running; a thread keeps looping only while this field still refers to
	 * it.
	 */
	private HideControlBarThread mHideThread;
	private Animation mAnimation;
	
	private MusicTool mMusicCapture;
	private TimerTask mCaptureTimerTask;
	private Timer mCaptureTimer;
	private Activity mActivity;
	private PopupWindow mPopupWindow;
	private MsgHelper mHelper;
	
	//构造一个文件名
	private static final String PICTUREPATH = "/sdcard/snapshot/";
	private static final int BASECOUNT = 100;
	private static final int IMAGEQUALITY = 100;
	
	/**
	 * Built when the activity is constructed, so it is bound to the main looper and handleMessage
	 * runs on the UI thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {			
            switch (msg.what) {
            case HIDECONTROLBAR:
            	// The slide animation only runs in landscape; its end listener then sets the panel
            	// to GONE.
            	if (!mIsPortrait) {
    				mSeekBarPanel.startAnimation(mAnimation);
    			}
                break;
            case REFRESHPALYVIEW: 
            	if (mIsPlaying) {
            		// When playback runs, leaving one-frame mode also refreshes the speed label
            		// shown on the surface text.
            		setOneFrameMode(false);
            		mPlayPauseView.setImageResource(R.drawable.playback_pause);
				} else {
					mPlayPauseView.setImageResource(R.drawable.playback_play);
				}
            	break;
            case EXCEPZTIONCLOSE:
            	// arg1 carries the string resource to show; playback is then closed and the seek
            	// bar reset.
            	int resId = msg.arg1;
            	mSurfaceText.setText(resId);
				mSurfaceView.setBackgroundResource(R.drawable.surface_bg_normal);
				close();
				clearSeekBar();
				dismissDialog();
            	break;
			case PLAYBACKFAILED:
				// The string resource comes from the message bundle; the dialog cannot be
				// cancelled, so the confirm button, which finishes the activity, is the only way
				// out.
				int strId = msg.getData().getInt("resId");
				new AlertDialog.Builder(mActivity)
                .setTitle(R.string.dahua)
                .setMessage(strId)
                .setCancelable(false)
		        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dismissDialog();
                    	mActivity.finish();
                    }
                })
		        .show();
				break;
            case PLAYBACKSUCCESS:
            	// Relayout now that mPlayBack is set, which removes the placeholder background
            	// from the surface.
            	getSurfaceLayout();
            	mSurfaceView.enableRender(true);
            	mIsPlaying = true;
            	mHandler.sendEmptyMessage(REFRESHPALYVIEW);
            	break;
		    default:
		        break;
            }
            super.handleMessage(msg);
        }
	};
	
	/**
	 * Can be called from any thread because the work is posted to the UI thread; one Toast is
	 * reused, and nothing is shown while finishing.
	 */
	private void showToast(final int resId) {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(FilePlayBackActivity.this, resId, Toast.LENGTH_LONG);
					}

					mToast.setText(resId);
					mToast.setDuration(Toast.LENGTH_SHORT);
					mToast.show();
				}
			});
		}
	}
	
	private void dismissDialog() {
		if(this.mProgressDialog != null) {
			if(this.mProgressDialog.isShowing()) {
				this.mProgressDialog.dismiss();
				this.mProgressDialog = null;
			}
		}
	}
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {
        // InitData must run before InitUI: it sets mActivity, mIsPortrait and the surface sizes
        // that getSurfaceLayout in InitUI reads.
        UIUtility.parseConfigXml(this);
        UIUtility.checkInit(this);
         
        setContentView(R.layout.file_playback);
		
		InitData();
        InitUI();
        
        // "fileName" is the path to play; "name" is shown on the surface and kept as its tag,
        // which setOneFrameMode later joins with the speed suffix.
        String fileName = getIntent().getStringExtra("fileName");
        if (null != fileName) {
			openPush(fileName);
			mSurfaceText.setText(getIntent().getStringExtra("name"));
			mSurfaceText.setTag(getIntent().getStringExtra("name"));
		}
        super.onCreate(savedInstanceState);
    }
	
	@Override
	protected void onResume() {
		// Rendering resumes only if playback was running, and audio reopens only if the user left
		// sound on.
		if (mPlayBack != null) {
			if (mIsPlaying) {
				mSurfaceView.enableRender(true);
			}
			
			if (mIsSoundOn) { 
				AVNetSDK.AV_OpenAudio(mPlayBack); 
			}
		}
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Stops rendering and audio but keeps the handle open, so onResume can continue the same
		// playback.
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
		// clear is also reached from exit; its null checks make the second call do nothing
		// further.
		clear();
		dismissDialog();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch(keyCode) {
			// Back goes through exit so the handle, timers and surface are released before
			// finishing.
			case KeyEvent.KEYCODE_BACK:
				exit();
				ret = true;
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The "msg" extra is treated as a file path and opened the same way as the launch path.
		if (requestCode == OPENPUSHMESSAGE && data != null) {
			String msg = data.getStringExtra("msg");
			openPush(msg);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// stopHide runs before the orientation is recomputed, so it still sees the old landscape
		// flag; on a turn to portrait it stops the hide countdown.
		stopHide();
		super.onConfigurationChanged(newConfig);
		getSurfaceSize();
		getMenuLayout();
		getSeekBarLayout();
		getSurfaceLayout();
	}
	
	private void InitData() {
		mActivity = this;
		mHelper = MsgHelper.instance();
		getSurfaceSize();
		// Capture mode comes from the "dss_config" preferences, defaulting to 0 (single snapshot).
		SharedPreferences setting = getSharedPreferences("dss_config", 0);
		mCaptureMode = setting.getInt("captureMode", 0);
		mMusicCapture = new MusicTool(this);
		// Sound slot 0 is the shutter click that snapShot plays.
		mMusicCapture.SetRes(0, R.raw.capture);
		mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_top_to_bottom);
		mAnimation.setAnimationListener(new AnimationListener(){
			public void onAnimationStart(Animation animation) { }
			
			public void onAnimationRepeat(Animation animation) { }
			
			// When the slide finishes in landscape the panel is removed and the countdown stopped;
			// the next surface tap, with mIsHideBar false, shows it again.
			public void onAnimationEnd(Animation animation) {
				if (!mIsPortrait) {
					mSeekBarPanel.setVisibility(View.GONE);
					stopHide();
				}
			} 
         });
	}
	
	private void InitUI() {
		mRootView = (RelativeLayout)findViewById(R.id.file_playBackRoot);
		mTitleLayout = (RelativeLayout)findViewById(R.id.file_playback_title);
		mTitleLayout.setVisibility(View.VISIBLE);
		Button backButton = (Button)findViewById(R.id.title_left);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				exit();
			}
		});
		TextView mCenterTitle = (TextView)findViewById(R.id.title_center);
		mCenterTitle.setText(R.string.video);
		mSurfaceBack = (RelativeLayout)findViewById(R.id.file_playBack_SurfaceBack);
		mSurfaceText = (TextView)findViewById(R.id.file_playBack_SurfaceText);
		mSurfaceView = (BasicGLSurfaceView)findViewById(R.id.file_playBack_Surface);
		mSurfaceView.init(this);			
		getSurfaceLayout();
		mSurfaceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In landscape with a file open, a tap restarts the running countdown, or else
				// shows the panel and starts a new one.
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
		
		mMenuLayut = (LinearLayout)findViewById(R.id.file_playBack_menu);
		mMenuSound = (ImageView)findViewById(R.id.file_hor_menusound);
		mMenuSound.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				channgeSound(v);
			}
		});
		mMenuCamera = (ImageView)findViewById(R.id.file_hor_menucamera);
		mMenuCamera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 1 or 2 starts a timed burst of snapshots; any value of 0 or below takes
				// one.
				if (mCaptureMode > 0) {
					multiCapture(mCaptureMode);
				} else {
					snapShot();
				}
			}
		});
		
		getMenuLayout();
		
		mSeekBarPanel = (RelativeLayout)findViewById(R.id.file_playBack_seekbarPanel);
		getSeekBarLayout();
		mPopTimeText = new TextView(getApplicationContext());
		mPopTimeText.setBackgroundResource(R.drawable.playtime);
		mPopTimeText.setGravity(Gravity.CENTER);
		mPopTimeText.setPadding(0, 0, 0, 20);
		mPopTimeText.setText("00:00:00");
		mPopTimeText.setTextColor(Color.WHITE);
		mPopupWindow = new PopupWindow(mPopTimeText, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mPopupWindow.setOutsideTouchable(true);
		
		mStartTimeView = (TextView)findViewById(R.id.file_playBack_startTime);
		mCurrentTimeView = (TextView)findViewById(R.id.file_playBack_currentTime);
		mEndTimeView = (TextView)findViewById(R.id.file_playBack_endTime);
		mSeekBar = (DVRSeekBar)findViewById(R.id.file_playBack_seekbar);
		mSeekBar.setOnSeekBarChangeListener(new OnDVRSeekBarChangeListener() {
			// State kept across one drag: location and y are set on touch start and reused by
			// onProgressChanged; popWidth of 0 means the drawables are not yet measured.
			int y = 0;
			int popWidth = 0;
			int thumbWidth = 40;
			int location[] = new int[2];
			
			@Override
			public void onStopTrackingTouch(DVRSeekBar seekBar) {
				if (mPlayBack != null && mStartTime != null) {
					// Progress is seconds since mStartTime; for example, a start of 10:00:00 and
					// progress 90 seek to 10:01:30.
					final long nPassTime = (long)seekBar.getProgress();

					final long nStartTime = ProtocolDefine.getSeconds(mStartTime);
					final long nCurTime = nStartTime + nPassTime;
					
					// The seek runs off the UI thread; mIsTouchSeekBar is cleared whether or not
					// it succeeds, so onPlayPos resumes driving the bar.
					new Thread() {
						public void run() {
							AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
							AV_IN_Seek inSeek = new AV_IN_Seek();
							inSeek.nSeekType = 0;
							inSeek.stuPlayPos = curTime;
							int ret = AVNetSDK.AV_SeekPlayBack(mPlayBack, inSeek, null);
							if (ret == 0) {
								mIsPlaying = true;
								mSurfaceView.enableRender(mIsPlaying);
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
            public void onStartTrackingTouch(DVRSeekBar seekBar, float xPosition, float yPosition) {
				if (mPlayBack != null && mStartTime != null) {
					mIsTouchSeekBar = true;
					// Measured once: thumbWidth becomes half the time-bubble width and popWidth
					// the thumb width, both used to place the popup.
					if (popWidth == 0) {
						Drawable d = mActivity.getResources().getDrawable(R.drawable.playtime);
						thumbWidth = d.getIntrinsicWidth()/2;
						d = mActivity.getResources().getDrawable(R.drawable.thumb);
						popWidth = d.getIntrinsicWidth();
					}
					stopHide();
					seekBar.getLocationOnScreen(location);
					
					// The popup's left edge follows the touch point in screen coordinates, and it
					// sits 26 px plus popWidth above the seek bar's top.
					int x = (int) xPosition + location[0] - thumbWidth;
					y = location[1] - 26 - popWidth;

					mPopupWindow.showAtLocation(mRootView, Gravity.LEFT | Gravity.TOP, x + popWidth/2, y);
				}
			}

			@Override
			public void onProgressChanged(DVRSeekBar seekBar, float xPosition, float yPosition) { 
				if (mPlayBack != null && mStartTime != null) {
					// Turns the dragged progress into a clock time for the bubble text and moves
					// the popup sideways, keeping the y set at touch start.
					int x = (int) xPosition + location[0] - thumbWidth;
					final long nPassTime = (long)seekBar.getProgress();

					final long nStartTime = ProtocolDefine.getSeconds(mStartTime);
					final long nCurTime = nStartTime + nPassTime;
					AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
					String msg = String.format("%02d:%02d:%02d", curTime.nHour,
							curTime.nMinute, curTime.nSecond);

					mPopTimeText.setText(msg);
					mPopupWindow.update(x + popWidth/2, y, -1, -1);
				}
			}
		});

		mPlayPauseView = (ImageView)findViewById(R.id.file_playback_play);
		mPlayPauseView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPlayBack != null && mStartTime != null) {
					resetHide();
					// In one-frame mode the button only leaves that mode; otherwise bPause takes
					// the current playing state, so a running stream pauses and a paused one
					// resumes.
					if (mBOneFrameMode) {
						setOneFrameMode(false);
					} else {
						AV_IN_Pause refInParam = new AV_IN_Pause();
						refInParam.bPause = mIsPlaying;
						AVNetSDK.AV_PausePlayBack(mPlayBack, refInParam , null);
						mIsPlaying = !mIsPlaying;
						mSurfaceView.enableRender(mIsPlaying);
						mHandler.sendEmptyMessage(REFRESHPALYVIEW);
					}
				}
			}
		});

		ImageView slowView = (ImageView)findViewById(R.id.file_playback_slow);
		slowView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayBack != null && mStartTime != null) {
					resetHide();
					// Steps the SDK speed down by one; setOneFrameMode(false) then resumes if
					// paused and refreshes the speed label.
					AVNetSDK.AV_SetPlaySpeed(mPlayBack, -1);
					setOneFrameMode(false);
				}
			}
		});

		ImageView fastView = (ImageView)findViewById(R.id.file_playback_fast);
		fastView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayBack != null && mStartTime != null) {
					resetHide();
					// Steps the SDK speed up by one, with the same resume and label refresh as the
					// slow button.
					AVNetSDK.AV_SetPlaySpeed(mPlayBack, 1);
					setOneFrameMode(false);
				}
			}
		});

		ImageView frameView = (ImageView)findViewById(R.id.file_playback_frame);
		frameView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPlayBack != null && mStartTime != null) {
					resetHide();
					// Advances one frame and switches into one-frame mode, which turns the
					// play/pause icon back to play.
					AVNetSDK.AV_PlayOneFrame(mPlayBack);
					setOneFrameMode(true);
				}
			}
		});
	}
	
	/**
	 * Records the mode in the SDK, resumes playback if it was paused (bPause is false then), sets
	 * the button icon and rebuilds the label from the surface tag plus the current speed suffix.
	 */
	private void setOneFrameMode(boolean frame) {
		mBOneFrameMode = frame;
		AVNetSDK.AV_SetPlayOneFrameMode(mPlayBack, frame);
		if (!mIsPlaying) {
			AV_IN_Pause refInParam = new AV_IN_Pause();
			refInParam.bPause = mIsPlaying;
			AVNetSDK.AV_PausePlayBack(mPlayBack, refInParam , null);
			mIsPlaying = !mIsPlaying;
			mSurfaceView.enableRender(mIsPlaying);
		}
		if (frame) {
			mPlayPauseView.setImageResource(R.drawable.playback_play);
		} else {
			mPlayPauseView.setImageResource(R.drawable.playback_pause);
		}
		int speed = AVNetSDK.AV_getPlaySpeed(mPlayBack);
		String str = mSurfaceText.getTag() + getSpeedStr(speed);
		mSurfaceText.setText(str);
	}
	
	/**
	 * Maps the speed read from the SDK to a label suffix, e.g. -2 gives " - 1/2x" and 4 gives " -
	 * 4x"; any other value gives an empty suffix.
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
		default:
			break;
		}
		
		return str;
	}
	
	@SuppressWarnings("deprecation")
	private void getSurfaceSize() {
        Display display = getWindowManager().getDefaultDisplay();
        int widthScreenPixels = display.getWidth();
        int heightScreenPixels = display.getHeight();
          
		mIsPortrait = widthScreenPixels <= heightScreenPixels;

		if (widthScreenPixels < 480 && heightScreenPixels < 800
				|| widthScreenPixels < 800 && heightScreenPixels < 480) {
			mLowSizeHeight = 60;
		}

		if (mIsPortrait) {
			this.mSurfaceBackWidth = widthScreenPixels ;
			this.mSurfaceBackHeight = widthScreenPixels - mLowSizeHeight;
		} else {
			int extLen = 0;
			if (widthScreenPixels * 3 > heightScreenPixels * 4) {
				extLen = 20;
			}
			this.mSurfaceBackWidth = heightScreenPixels * 4 / 3 + extLen;
			this.mSurfaceBackHeight = heightScreenPixels ;
		}
	}
	
	/**
	 * The title bar shows only in portrait. The surface is 2 px narrower and TEXTHEIGHT+2 px
	 * shorter than its container, and it gets a placeholder background only while no file is open.
	 */
	private void getSurfaceLayout() {
		if (!mActivity.isFinishing()) {
			if (mIsPortrait) {
				mTitleLayout.setVisibility(View.VISIBLE);
			} else {
				mTitleLayout.setVisibility(View.GONE);
			}
			RelativeLayout.LayoutParams params = 
					new RelativeLayout.LayoutParams(mSurfaceBackWidth, mSurfaceBackHeight);
			params.addRule(RelativeLayout.BELOW, R.id.file_playback_title);
			mSurfaceBack.setLayoutParams(params);
			
			mSurfaceView.setLayoutParams(
					new RelativeLayout.LayoutParams(mSurfaceBackWidth-2, 
							mSurfaceBackHeight-TEXTHEIGHT-2));
			if (mPlayBack != null) {
				mSurfaceView.setBackgroundResource(0);
			} else {
				mSurfaceView.setBackgroundResource(R.drawable.surface_bg_normal);
			}
		}
	}
	
	/**
	 * In portrait the seek bar sits between the surface and the menu and stays visible; in
	 * landscape it overlays the bottom of the video, left of the menu, and starts hidden.
	 */
	private void getSeekBarLayout() {
		if (mIsPortrait) {
			getHeightSeekBar();
		} else {
			getWidthSeekBar();
		}
	}
	
	private void getWidthSeekBar() {
		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.LEFT_OF, R.id.file_playBack_menu);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.bottomMargin = 20;
		params.leftMargin = 10;
		params.rightMargin = 10;
			
		mSeekBarPanel.setLayoutParams(params);
		mSeekBarPanel.setVisibility(View.GONE);
		mSeekBarPanel.setBackgroundResource(R.drawable.seekbar_bg);
	}
	
	private void getHeightSeekBar() {
		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ABOVE, R.id.file_playBack_menu);
		params.addRule(RelativeLayout.BELOW, R.id.file_playBack_SurfaceBack);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		mSeekBarPanel.setLayoutParams(params);
		mSeekBarPanel.setVisibility(View.VISIBLE);
		mSeekBarPanel.setBackgroundResource(0);
	}
	
	/**
	 * In portrait the menu is a horizontal strip at the bottom; in landscape it is a vertical
	 * column to the right of the surface.
	 */
	private void getMenuLayout() {
		if (mIsPortrait) {
			getHeightMenu();
		} else {
			getWidthMenu();
		}
	}
	
	private void getWidthMenu() {
		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.addRule(RelativeLayout.RIGHT_OF, R.id.file_playBack_SurfaceBack);
		mMenuLayut.setLayoutParams(params);
		mMenuLayut.setOrientation(LinearLayout.VERTICAL);
		mMenuLayut.setBackgroundResource(0);
	}
	
	private void getHeightMenu() {
		RelativeLayout.LayoutParams params = 
				new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mMenuLayut.setOrientation(LinearLayout.HORIZONTAL);
		mMenuLayut.setLayoutParams(params);
		mMenuLayut.setBackgroundResource(R.drawable.playback_menu);
	}
	
	/**
	 * Flips the icon and flag even when no file is open; the SDK audio call is made only with a
	 * handle, and onResume reapplies the flag later.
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
	
	private void snapShot() {
		// Needs an open handle, an accepted stream and mounted external storage; when paused,
		// rendering is disabled before the picture is taken.
		if (mPlayBack != null && mBPlaying) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				if (!mIsPlaying) {
					mSurfaceView.enableRender(false);
				}
				Date now=new Date();
				SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
				// The file name is the capture time formatted as yyyyMMddHHmmss under the snapshot
				// folder, saved as a JPEG at quality 100.
				String strFileName = PICTUREPATH + df.format(now) + ".jpg";
				if (!mSurfaceView.snapPicture(strFileName,IMAGEQUALITY)) {
					int res = mHelper.getMsg(AVPlaySDK.getLastError());
					showToast(res);
				}
				// The shutter sound plays even if snapPicture failed and a toast was shown.
				mMusicCapture.playSound(0, 0);
			} else { 
				showToast(R.string.no_sdcard);
			}
		}
	}
	
	/**
	 * Runs on the Timer thread once a second. Mode 1 takes shots at 0, 1 and 2 s and cancels
	 * itself at 3 s; mode 2 takes five. Any other mode leaves count at 0, so the first run cancels
	 * at once. Cancelling nulls both fields so a new burst can start.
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
				snapShot();
				index++;
			}
		}
	}
	
	private void multiCapture(int mode) {
		// A burst starts only if none is running, since the task field must be null.
		if (mPlayBack != null && mBPlaying && mCaptureTimerTask == null && mStartTime != null) {
			mCaptureTimer = new Timer();
			mCaptureTimerTask = new CaptureTimerTask(mode);
			mCaptureTimer.scheduleAtFixedRate(mCaptureTimerTask, 0, 1000);
		}
	}
	
	/**
	 * Nulling mHideThread makes the running thread leave its loop at its next check; in portrait
	 * nothing happens.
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
	 * Restarts the five-second countdown and resets the slide, showing the panel again if it was
	 * gone.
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
	 * Counts seconds while the bar is shown and posts HIDECONTROLBAR once, when the count reaches
	 * exactly 5; it keeps looping until stopHide or clear ends it.
	 */
	private class HideControlBarThread extends Thread {
		@Override
		public void run() {
			while (mIsHideBar && mHideThread == this) {
				mShowSecond++;
				try {
					Thread.sleep(1000);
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
	 * Reuses a running thread, so repeated calls only reset the count.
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
	
	/**
	 * The dialog is shown and the old handle closed before the new file opens. The open runs 500
	 * ms later on a worker thread, and passing this as listener routes the SDK callbacks here.
	 */
	private void openPush(String msg) {
		mProgressDialog = ProgressDialog.show(mActivity, mActivity.getString(R.string.wait), 
				mActivity.getString(R.string.wait));
		mProgressDialog.setCancelable(false);
		close();
		getSurfaceLayout();
	
		mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread() {
					@Override
					public void run() {
						AV_IN_PlayBackByFile refInParam = new AV_IN_PlayBackByFile();
						refInParam.FilePath = msg;
						refInParam.playerEventListener = FilePlayBackActivity.this;
						refInParam.playView = mSurfaceView;
						AV_OUT_PlayBackByFile refOutParam = new AV_OUT_PlayBackByFile();
						mPlayBack = AVNetSDK.AV_PlayBackByFile(refInParam, refOutParam);
						if (mPlayBack == null) {
							Message m=mHandler.obtainMessage();
							Bundle b=new Bundle();
							m.what=PLAYBACKFAILED;
							b.putInt("resId", R.string.playback_failed);
							m.setData(b);
							mHandler.sendMessage(m);
							return;
						}
						Message m=mHandler.obtainMessage();
						Bundle b=new Bundle();
						m.what=PLAYBACKSUCCESS;
						m.setData(b);
						mHandler.sendMessage(m);
					}
                }.start();
            }
        }, 500);
	}
	
	/**
	 * Clearing mStartTime makes the next onPlayPos set up the seek range again; mBPlaying stays
	 * false until a resolution is accepted.
	 */
	private void close() {
		clearSeekBar();
		if (mPlayBack != null) {
			AVNetSDK.AV_CloseAudio(mPlayBack);
			AVNetSDK.AV_StopPlayBack(mPlayBack);
			mPlayBack = null;
		}
		mStartTime = null;
		mBPlaying = false;
	}
	
	private void exit() {
		clear();
		mActivity.finish();
	}
	
	/**
	 * Stops any snapshot burst and the hide loop, closes playback and releases the surface.
	 */
	private void clear() {
		if (mCaptureTimerTask != null) {  
			mCaptureTimerTask.cancel();
			mCaptureTimerTask = null;
		}
			
		if (mCaptureTimer != null) {  
			mCaptureTimer.cancel(); 
			mCaptureTimer = null;
		}
		
		mIsHideBar = false;
		mHideThread = null;
		
		close();
		
		if (mSurfaceView != null) {
			mSurfaceView.uninit();
			mSurfaceView = null;
		}
	}
	
	/**
	 * Sent from SDK or view callbacks; the UI part runs in mHandler's EXCEPZTIONCLOSE case.
	 */
	private void sendExceptionMessage(int resId) {
		Message msg = new Message();
		msg.what = EXCEPZTIONCLOSE;
		msg.arg1 = resId;
		mHandler.sendMessage(msg);
	}

	@Override
	public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
		// 1: the view ran out of memory
		if (nMsgType == 1) {
			sendExceptionMessage(R.string.outofmemory);
		}
	}
	
	private void updateSeek(AV_Time startTime, AV_Time endTime) {
		// The seek maximum is the file length in seconds, e.g. 08:00:00 to 08:30:00 gives 1800;
		// the labels and reset progress are applied on the UI thread.
		long mStartTime = ProtocolDefine.getSeconds(startTime);
		long mEndTime = ProtocolDefine.getSeconds(endTime);
		long maxPro = mEndTime - mStartTime;
		final String sTime = String.format("%02d:%02d:%02d", startTime.nHour,
				startTime.nMinute, startTime.nSecond);
		final String eTime = String.format("%02d:%02d:%02d", endTime.nHour,
				endTime.nMinute, endTime.nSecond);
		mSeekBar.setMax(maxPro);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mSeekBar.setDVR(false);
				mSeekBar.setProgress(0);
				mStartTimeView.setText(sTime);
				mEndTimeView.setText(eTime);
				mCurrentTimeView.setText(sTime);
				mSeekBar.invalidate();
			}
		});
	}
	
	/**
	 * Posted to the UI thread because close is also reached from worker threads.
	 */
	private void clearSeekBar() {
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

	//------------------------播放器事件监听回调------------------------------
	@Override
	public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
		// Streams up to 1920x1080 are accepted, which dismisses the wait dialog and enables
		// snapshots; anything larger ends playback with a message.
		if (nWidth <= 1920 && nHeight <= 1080) {
			dismissDialog();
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
		// An unsupported encoding ends playback with a message.
		sendExceptionMessage(R.string.streamNotSupport);
	}

	@Override
	public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos,
			Object objUserParam) {
		// The first position after opening sets mStartTime and the seek range.
		if (mStartTime == null) {
			mStartTime = pPlayPos.startTime;
			updateSeek(mStartTime, pPlayPos.endTime);
		}
		if (!mIsTouchSeekBar) {
			final AV_Time time = pPlayPos.curTime;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						long nCurTime = ProtocolDefine.getSeconds(time);
						long nStartTime = ProtocolDefine
								.getSeconds(mStartTime);
						// Progress is seconds elapsed since the file start; one ClipRect spanning
						// 0 to that value is given to the bar along with the progress.
						int progress = (int) (nCurTime - nStartTime);

						ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
						ClipRect clip = new ClipRect(0, progress);
						clips.add(clip);
						mSeekBar.setClipRects(clips);
						mSeekBar.setProgress(progress);

						String curTime = String.format("%02d:%02d:%02d",
								time.nHour, time.nMinute, time.nSecond);
						mCurrentTimeView.setText(curTime);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		// Always returns 0 to the SDK.
		return 0;
	}

	@Override
	public void onRecordInfo(Object outParam, AV_Time startTime,
			AV_Time endTime, List<RecordFileInfo> lstRecordInfo) {
	}

	@Override
	public void playBackFinish(AV_HANDLE hHandle) {  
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
					AVNetSDK.AV_PausePlayBack(mPlayBack, refInParam , null);
					mSurfaceView.enableRender(false);
					mIsPlaying = !mIsPlaying;
					mHandler.sendEmptyMessage(REFRESHPALYVIEW);
					mSeekBar.setProgress(0);
					mSeekBar.clear();
				}
			}
		});
	}

	@Override
	public void onPlayEvent(AV_HANDLE hHandle, PlayEvent event) {
		// A file whose I-frame list is empty cannot be played; the failure dialog finishes the
		// activity when confirmed.
		if(event.IFrameListSize <= 0)
		{
			dismissDialog();
			Message m=mHandler.obtainMessage();
			Bundle b=new Bundle();
			m.what=PLAYBACKFAILED;
			b.putInt("resId", R.string.local_file_play_no_i_frame);
			m.setData(b);
			mHandler.sendMessage(m);
		}
	}
}
