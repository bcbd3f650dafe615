/*
 * Plays back recorded video from network devices in a grid of four render windows. One window is
 * "chosen" at a time, and it drives the shared seek bar, play button and menu. Picking a channel
 * launches a device list activity for a result; onActivityResult logs in (reusing a cached login
 * with the same IP and port), checks the channel number, replay permission and optionally a
 * disclaimer, then starts time-ranged playback into the chosen window on a worker thread and
 * reports back through mHandler messages. SDK callbacks for position, record info, end of file,
 * disconnect, resolution and memory are matched to a window by comparing player handles or surface
 * views, and their UI work is posted to the UI thread. Each window's PlayTime holds the whole
 * record range plus a slice of about mPlayTime seconds shown on the seek bar, which
 * updateNextOrPre, channgeRecordInfo and playBackFinish rebuild; a device is logged out once no
 * window still plays from it.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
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
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfigEx;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevATTR;
import com.mm.android.avnetsdk.protocolstack.entity.config.PlayDisclaimer;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;
import com.mm.android.avplaysdk.render.BasicGLSurfaceView;
import com.mm.android.ui.widget.Configure;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is itself the touch, gesture, view, network, player-event and connection listener,
 * so it is handed directly to the surfaces and to the SDK playback and login calls. Several of
 * these callbacks do their UI work through runOnUiThread or mHandler instead of touching views
 * directly.
 */
public class PlayBackActivity extends Activity implements OnTouchListener,
        OnGestureListener, IViewListener, IAV_NetWorkListener,
        IAV_PlayerEventListener, ConnectStatusListener {
    // 播放窗口信息
    private Window_module mWindows[] = new Window_module[4];
    // 播放控制栏隐藏线程
    private HideControlBarThread mHideThread;
    // 播放界面控制栏
    private LinearLayout mControlLayout;
    // 播放界面菜单栏
    private LinearLayout mMenuLayout;
    // 视图TitleLayout
    private RelativeLayout mTitleLayout;
    // seekbar开始时间
    private TextView mStartTimeView;
    // seekbar结束时间
    private TextView mEndTimeView;
    // seekbar控件
    private DVRSeekBar mSeekBar;
    // 拖动PopupWindow视图
    private TextView mCurrentTimeText;
    // 拖动PopupWindow
    private PopupWindow mPopupWindow;
    // 播放前一个录像按钮
    private ImageView mPreView;
    // next playback video button
    private ImageView mNextView;
    // play button
    private ImageView mPlayButton;
    // 拍摄按钮
    private ImageView mCameraBtn;
    // 录像按钮
    private ImageView mRecordBtn;
    // 声音按钮
    private ImageView mSoundBtn;
    // 关闭按钮
    private ImageView mCloseBtn;
    // 控制栏隐藏动画
    private Animation mAnimation;
    // 窗口资源
    private static final int mWindowRes[] = { R.id.window1, R.id.window2,
            R.id.window3, R.id.window4 };
    // 录像状态资源
    private static final int mRecordIcon[] = { R.drawable.camera_1,
            R.drawable.camera_2 };
    // 切换时间按钮
    private ImageView mPlayModeView;
    // 点击搜索按钮，现实设备列表
    Button searchButton;
    // 声音开资源
    private static final int mSoundOnRes = R.drawable.menu_home_soundon;
    // 声音关资源
    private static final int mSoundOffRes = R.drawable.menu_home_soundoff;
    // 自动拍摄定时器
    private Timer mCaptureTimer;
    // 自动拍摄定时器
    private TimerTask mCaptureTimerTask;
    // 根视图
    private View mRootView;
    // 窗口文字高度
    private static final int TEXTHEIGHT = (int) (16 * Configure.screenDensity);
    // 等待对话框
    private ProgressDialog mProgressDialog = null;
    // 更新线程列表
    private ArrayList<Thread> mUpdateList = new ArrayList<Thread>();

    /**
     * Logged-in devices, so that several windows on the same IP and port share one login. Access
     * is wrapped in synchronized blocks because worker threads and SDK callbacks add and remove
     * entries as well as the UI thread.
     */
    private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();
    // 播放信息表
    private PlayTime mPlayTimes[] = new PlayTime[4];
    // 单帧播放标识列表
    private boolean mBOneFrameMode[] = new boolean[4];
    // 竖屏标识
    private boolean mIsPortrait = true;
    // 1窗口全屏
    private boolean mIsFullScreen = false;
    // 窗口选中
    private boolean mIsChoose = false;
    // 拖动进度条标识
    private boolean mbTrackSeekbar = false;
    // 标识是否隐藏控制条
    private boolean mbHideBar = false;
    // 声音标识
    private boolean mSoundOn = false;
    // 标识是否已显示设备列表
    private boolean mIsOpenDialog = false;
    // 播放状态列表
    private boolean mPlayStates[] = new boolean[4];
    // 窗口数目
    private static final int WINDOWCOUNT = 4;
    // 码流类型
    private static final int STREAM_TYPE = 2;
    // 无操作隐藏控制栏秒数
    private int mShowSecond = 0;
    // 选中窗口索引
    private int mCurrentChooseId = 0;
    // 播放线程编号
    private int mThreadIndex = 0;
    // 播放时间间隔
    private int mPlayTime = 3600;
    /**
     * Filled from the device's disclaimer config on the first playback, then shown by
     * showPlaybackDisclaimer.
     */
    private String playbackDisclaimerString;// 免责声明内容
    // 拍摄模式
    private int mCaptureMode = 0;
    // 图片质量
    private static final int IMAGEQUALITY = 100;
    // 线程命名前缀
    private static final String THREADNAME = "PlayBackThread_";
    // 截图保存路径
    private static final String PICTUREPATH = "/sdcard/snapshot/";
    // 隐藏控制栏
    private static final int HIDECONTROLBAR = 105;
    // 数据库名
    private static final String DATABASENAME = "devicechannel.db";
    // 如果手机分辨率小于800*480的话
    private int mLowSizeHeight = 25;
    // 播放时间模式
    private TimeMode mTimeMode = TimeMode.Sixty;
    // 播放窗口尺寸
    private int mSurfaceRootWidth, mSurfaceRootHeight;
    // 声明数据库变量
    private SQLiteDatabase mDataBase;
    // 消息编号基数
    private static final int BASECOUNT = 100;
    // 正常关闭
    private static final int NORMALCLOSE = 107;
    // 拍照声音
    private MusicTool mMusicCapture;
    // OPENDEVICE
    private static final int OPENDEVICE = 101;
    // 播放失败
    private static final int PLAYBACKFAILED = 103;
    // 播放成功
    private static final int PLAYBACKSUCCESS = 104;
    // 连接失败 关闭播放失败
    private static final int DISCONNECTCLOSE = 108;
    // 码流不支持关闭
    private static final int NOTSUPPORTCLOSE = 109;
    // 刷新
    private static final int RECORDREFRESH = BASECOUNT + 12;
    // 内存不足
    private static final int LOWMEMORYCLOSE = BASECOUNT + 10;
    // 不支持分辨率关闭
    private static final int NOTSUPPORTRESOLUTIONCLOSE = BASECOUNT + 11;
    // 第一次播放录像
    private boolean isFirstPlayback = true;
    // 当前设备的录像免责声明是否有效
    private boolean isDevicePlaybackDisclaimerEnable = false;
    // 免责声明的设备编译日期界限
    private final long BUILD_DATE_1 = new Date(2014, 5, 10).getTime();
    /**
     * Together with BUILD_DATE_1, these bound the device build dates for which
     * isBuileDateForDisclaimer returns true. They are built with the same deprecated Date year and
     * zero-based month conventions that the method applies through setYear and setMonth(month -
     * 1).
     */
    private final long BUILD_DATE_2 = new Date(2014, 7, 25).getTime();
    private final long BUILD_DATE_3 = new Date(2014, 8, 5).getTime();

    /**
     * Timer task that sends mHandler a message whose "what" is mNo and whose "num" extra is the
     * window index. startRecord schedules it every second with RECORDREFRESH, so the record icon
     * is changed on the UI thread rather than on the Timer thread.
     */
    public class FreshTimerTask extends TimerTask {
        private int mNo = 0;
        private int mIndex = 0;

        public FreshTimerTask(int no, int index) {
            mNo = no;
            mIndex = index;
        }

        @Override
        public void run() {
            Message m = mHandler.obtainMessage();
            Bundle b = new Bundle();
            m.what = mNo;// 消息(一个整型值)
            b.putInt("num", mIndex);
            m.setData(b);// 消息(一个Bundle对象)
            mHandler.sendMessage(m);// 发送消息
        }
    }

    /**
     * Created on the UI thread while the activity is constructed, so handleMessage runs there.
     * Worker threads, timers and SDK callbacks send results here rather than touching views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HIDECONTROLBAR:
                    // Only landscape hides the control bar. In portrait the bar stays docked
                    // between the windows and the menu.
                    if (!mIsPortrait) {
                        mControlLayout.startAnimation(mAnimation);
                    }
                    break;
                case PLAYBACKFAILED:
                case PLAYBACKSUCCESS: {
                    // The sender supplies "num", the window index, and "textName", the caption
                    // text: the device and channel name, prefixed with an error message on
                    // failure.
                    final int num = msg.getData().getInt("num");
                    final String textName = msg.getData().getString("textName");
                    if (msg.what == PLAYBACKSUCCESS) {
                        mWindows[num].hideSurfaceBack();// 隐藏信号连接失败提示
                        mWindows[num].surfaceText.setText(textName);// 显示设备名以及通道名
                        mWindows[num].surfaceText.setTag(textName);// 显示设备名以及通道名
                        // A success always switches the shared play button to the pause icon, even
                        // when window num is not the chosen one.
                        mPlayButton
                                .setImageResource(R.drawable.playback_pause);
                        mPlayStates[num] = true;
                    } else if (msg.what == PLAYBACKFAILED) {
                        mWindows[num].showSurfaceBack();// 显示信号连接失败提示
                        mWindows[num].surfaceText.setText(textName);// 显示设备名以及通道名
                        final int index = num;
                        // After 5 seconds the failure caption is wiped, but only if no player has
                        // been opened in that window since. A later successful open therefore
                        // keeps its own caption.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mWindows[index].player == null) {
                                    if (mWindows[index] != null) {
                                        if (mWindows[index].surfaceText != null) {
                                            mWindows[index].surfaceText
                                                    .setText("");
                                        }
                                    }
                                }
                            }
                        }, 5000);
                    }
                    break;
                }
                case RECORDREFRESH: {
                    int num = msg.getData().getInt("num");
                    // Icon 1 is set first and replaced by icon 0 once the window is no longer
                    // recording. While recording, this message arrives every second, so icon 1 is
                    // reasserted on each tick.
                    mWindows[num].surfaceRecord
                            .setImageResource(mRecordIcon[1]);
                    if (!mWindows[num].bRecording) {
                        mWindows[num].surfaceRecord
                                .setImageResource(mRecordIcon[0]);
                        mWindows[num].surfaceRecord.setVisibility(View.VISIBLE);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    class preview {

        public AV_HANDLE device;
        public AV_HANDLE playBack;
        public int localChannelId;
        public int channelNum;
        public boolean bPlaying = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UIUtility.parseConfigXml(this);
        UIUtility.checkInit(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playback);
        // InitData must run before InitUIView. getSurfaceSize inside it sets mIsPortrait and the
        // window sizes that the view setup reads.
        InitData();
        InitUIView();
    }

    /**
     * Reuses one Toast, so rapid messages replace each other instead of queuing. The work is
     * posted with runOnUiThread, so worker and timer threads may call this. It does nothing once
     * the activity is finishing. The duration ends up short, whatever makeText was given.
     */
    private void showToast(final int resId) {
        if (!isFinishing()) {
            PlayBackActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mToast == null) {
                        mToast = Toast.makeText(PlayBackActivity.this, resId,
                                Toast.LENGTH_LONG);
                    }
                    mToast.setText(resId);
                    mToast.setDuration(Toast.LENGTH_SHORT);
                    mToast.show();
                }
            });
        }
    }

    private Toast mToast;

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 初始化界面控件
     * 
     * 输入参数说明: 无
     * 
     */
    private void InitUIView() {
        InitTitle();// 视图头部
        InitSurfaceView();// 4个视图SurfaceView
        InitMenu();// 底部菜单栏
        InitControlPanel();// 控制栏
        // This runs last because getHeightScreen and getWidthScreen touch the title, menu, control
        // bar and time labels that the four init calls above look up.
        if (mIsPortrait) {
            getHeightScreen();
        } else {
            getWidthScreen();
        }
    }

    /**
     * Sets mIsPortrait from the display's width and height and computes the size of one quarter
     * window. In portrait the width is half the screen and the height is that width minus
     * mLowSizeHeight, so 720x1280 gives 360x335. In landscape the height is half the screen and
     * the width is 4:3 of it, plus 20 when the screen is wider than 4:3, so 1280x720 gives
     * 500x360.
     */
    private void getSurfaceSize() {
        Display display = this.getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        mIsPortrait = (screenWidth > screenHeight) ? false : true;
        // Both orientations are tested. 480x800 is not low, because 480 is not below 480, but
        // 320x480 is.
        if ((screenWidth < 480 && screenHeight < 800)
                || (screenWidth < 800 && screenHeight < 480)) {
            // 如果是低分辨率，偏移量加大
            mLowSizeHeight = 45;
        }
        if (mIsPortrait) {
            mSurfaceRootWidth = screenWidth / 2;
            mSurfaceRootHeight = mSurfaceRootWidth - mLowSizeHeight;
        } else {
            int extLen = 0;
            // Compares aspect ratios without division: width*3 > height*4 means wider than 4:3.
            // For 1280x720, 3840 > 2880.
            if (screenWidth * 3 > screenHeight * 4) {
                extLen = 20;
            }

            mSurfaceRootHeight = screenHeight / 2;
            mSurfaceRootWidth = (mSurfaceRootHeight * 4) / 3 + extLen;
        }

    }

    /**
     * Opens the local database, loads the capture sound and capture mode, prepares the hide
     * animation and creates a fresh PlayTime for every window. All four play states start as
     * paused.
     */
    private void InitData() {
        mHelper = MsgHelper.instance();
        getSurfaceSize();
        // 创建数据库并返回句柄
        mDataBase = openOrCreateDatabase(DATABASENAME,
                Context.MODE_PRIVATE, null);
        mMusicCapture = new MusicTool(this);
        this.mMusicCapture.SetRes(0, R.raw.capture);
        mCaptureMode = this.getSharedPreferences("dss_config",
                Context.MODE_PRIVATE).getInt("captureMode", 0);
        mAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(),
                R.anim.slide_top_to_bottom);
        // When the slide-out animation ends in landscape, the bar and the time popup are removed
        // and the countdown is stopped, so the next tap on a window starts a fresh countdown.
        mAnimation.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!mIsPortrait) {
                    mPopupWindow.dismiss();
                    mControlLayout.setVisibility(View.GONE);
                    stopHide();
                }
            }
        });
        Arrays.fill(mPlayStates, false);
        for (int i = 0; i < WINDOWCOUNT; i++) {
            PlayTime playTime = new PlayTime();
            mPlayTimes[i] = playTime;
        }

    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 初始化Title控件
     * 
     * 输入参数说明: 无
     * 
     */
    private void InitTitle() {
        // The content root is the anchor view for the time PopupWindow in updatePopWindow.
        mRootView = this.getWindow().findViewById(android.R.id.content);
        mTitleLayout = (RelativeLayout) this.findViewById(R.id.playBackTitle);
        ((TextView) this.findViewById(R.id.title_center))
                .setText(R.string.play_back);
        ((Button) this.findViewById(R.id.title_left))
                .setVisibility(View.INVISIBLE);
        ImageView back = (ImageView) this.findViewById(R.id.title_left_image);
        back.setVisibility(View.VISIBLE);
        // The title's back image behaves like the back key: exit() closes every window and logs
        // out every cached device.
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exit();
            }
        });
    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 初始化SurfaceView
     * 
     * 输入参数说明: 无
     * 
     */
    private void InitSurfaceView() {
        // Binds each layout in mWindowRes to a Window_module, sizes it, makes window 0 the chosen
        // one and attaches the touch and click listeners. Touches go to mGestureDetector, where a
        // double tap toggles full screen and a confirmed tap on an empty chosen window opens the
        // device list. Clicks switch the chosen window.
        for (int i = 0; i < WINDOWCOUNT; i++) {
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
            mWindows[i].surfaceTalk.setVisibility(View.GONE);
            mWindows[i].surfaceRecord = (ImageView) window
                    .findViewById(R.id.preview_record);
            // 设置播放窗口
            mWindows[i].surfaceView.init(this);
            // 重置播放窗口尺寸
            resertSurfaceViewSize(i);
            // Exactly one window is chosen at start, and mCurrentChooseId always names it.
            if (i == 0) {
                mWindows[i].choose();
                mCurrentChooseId = 0;
            } else {
                mWindows[i].unChoose();
            }
            mWindows[i].surfaceView.setOnTouchListener(this);
            // A click on another window moves the choice, moves the audio if sound is on, and
            // loads that window's PlayTime into the shared seek bar and play button. A click on
            // the chosen window only sets mIsChoose. Either way, if the chosen window has a record
            // range, the control bar is shown or its hide countdown restarted.
            mWindows[i].surfaceView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != mWindows[mCurrentChooseId].surfaceView) {
                        // False here means the confirmed single tap that follows will not open the
                        // device list, so tapping a new window only selects it.
                        mIsChoose = false;
                        for (int i = 0; i < WINDOWCOUNT; i++) {
                            // 点击窗口切换
                            if (v == mWindows[i].surfaceView
                                    && i != mCurrentChooseId) {
                                mWindows[mCurrentChooseId].unChoose();
                                // Audio plays from one window at a time. Every open player's audio
                                // is closed, then the newly chosen window's audio is opened.
                                if (mSoundOn) {
                                    // 关闭声音
                                    for (int j = 0; j < 4; j++) {
                                        if ((mWindows[j] != null)
                                                && (mWindows[j].player != null)) {
                                            AVNetSDK.AV_CloseAudio(mWindows[j].player);
                                        }
                                    }
                                    // 开启声音
                                    if ((mWindows[i] != null)
                                            && (mWindows[i].player != null)) {
                                        AVNetSDK.AV_OpenAudio(mWindows[i].player);
                                    }
                                }
                                mWindows[i].choose();
                                if (mPlayStates[i]) {
                                    mPlayButton
                                            .setImageResource(R.drawable.playback_pause);
                                } else {
                                    mPlayButton
                                            .setImageResource(R.drawable.playback_play);
                                }

                                mCurrentChooseId = i;
                                // An empty window clears the bar. The loop breaks here, skipping
                                // the progress and popup restore below.
                                if (mWindows[mCurrentChooseId].player == null) {
                                    // 清空进度条
                                    updateSeek(null, null, null);
                                    break;
                                }
                                updateSeek(
                                        mPlayTimes[mCurrentChooseId].seekStartTime,
                                        mPlayTimes[mCurrentChooseId].seekEndTime,
                                        mPlayTimes[mCurrentChooseId].seekRecordList);
                                // 更新进度条
                                long nCurTime = ProtocolDefine
                                        .getSeconds(mPlayTimes[mCurrentChooseId].currentPlayTime);
                                long nStartTime = ProtocolDefine
                                        .getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime);

                                // Progress is in seconds from the slice start. A current time 1230
                                // seconds after seekStartTime, such as 10:20:30 against 10:00:00,
                                // gives 1230.
                                mSeekBar.setProgress((int) (nCurTime - nStartTime));
                                // 更新浮动框
                                updatePopWindow(mPlayTimes[mCurrentChooseId].currentPlayTime);

                                if (!mPlayStates[mCurrentChooseId]) {
                                    mPlayButton
                                            .setImageResource(R.drawable.playback_play);
                                } else {
                                    mPlayButton
                                            .setImageResource(R.drawable.playback_pause);
                                }

                                // Seeking is blocked while the chosen window records, matching
                                // what startRecord and stopRecord do.
                                if (mWindows[mCurrentChooseId].bRecording) {
                                    mSeekBar.setCanTouch(false);
                                } else {
                                    mSeekBar.setCanTouch(true);
                                }

                                break;
                            }

                        }
                    } else {
                        // 窗口已经被选中
                        mIsChoose = true;
                    }

                    // With no record range yet (seekStartTime null) the bar is left as it is.
                    // Otherwise a hidden bar has its countdown reset, and a shown bar is made
                    // visible and its countdown started.
                    if (mPlayTimes[mCurrentChooseId].seekStartTime == null) {
                        // 无录像文件
                    } else {
                        if (mbHideBar) {
                            // 如果已经隐藏控制条
                            resetHide();// 激活控制条
                        } else {
                            mControlLayout.setVisibility(View.VISIBLE);
                            startHide();// 启动控制条隐藏
                        }
                    }
                }

            });
        }

        // The detector must exist before any touch reaches onTouch, which calls it without a null
        // check.
        getGestureDetector();
    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 重新设置播放窗口的大小
     * 
     * 输入参数说明: index 窗口索引
     * 
     */
    private void resertSurfaceViewSize(int index) {
        // Full screen doubles both root dimensions. The render area is the root minus TEXTHEIGHT
        // for the caption, and the surface is 2 px smaller each way than its background. A root of
        // 360x335 with TEXTHEIGHT 32 gives a 360x303 background and a 358x301 surface. Both
        // orientation branches compute the same sizes.
        int surfaceWidth;
        int surfaceHeight;
        LinearLayout.LayoutParams rootParams = (LinearLayout.LayoutParams) mWindows[index].surfaceRoot
                .getLayoutParams();
        if (mIsFullScreen) {
            rootParams.width = mSurfaceRootWidth * 2;
            rootParams.height = mSurfaceRootHeight * 2;
        } else {
            rootParams.width = mSurfaceRootWidth;
            rootParams.height = mSurfaceRootHeight;
        }
        mWindows[index].surfaceRoot.setLayoutParams(rootParams);
        if (mIsPortrait) {
            surfaceWidth = rootParams.width;
            surfaceHeight = rootParams.height - TEXTHEIGHT;
            mWindows[index].surfaceBack
                    .setLayoutParams(new RelativeLayout.LayoutParams(
                            surfaceWidth, surfaceHeight));
            mWindows[index].surfaceView
                    .setLayoutParams(new RelativeLayout.LayoutParams(
                            surfaceWidth - 2, surfaceHeight - 2));
        } else {
            // 实际播放窗口的大小

            surfaceWidth = rootParams.width;
            surfaceHeight = rootParams.height - TEXTHEIGHT;

            mWindows[index].surfaceBack
                    .setLayoutParams(new RelativeLayout.LayoutParams(
                            surfaceWidth, surfaceHeight));

            mWindows[index].surfaceView
                    .setLayoutParams(new RelativeLayout.LayoutParams(
                            surfaceWidth - 2, surfaceHeight - 2));

        }
    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 触屏检测
     * 
     * 输入参数说明: 无
     * 
     */
    private void getGestureDetector() {
        // Only the double-tap listener here has behaviour. The OnGestureListener methods this
        // class implements all return false.
        mGestureDetector = new GestureDetector(this);
        mGestureDetector
                .setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent event) {
                        // 单击已选中的空窗口，弹出设备列表
                        if (mWindows[mCurrentChooseId].player == null
                                && mIsChoose) {
                            openDeviceList();
                        }
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        // A double tap toggles between one doubled window and the four-window
                        // grid.
                        if (mIsFullScreen) {
                            // 双击
                            simpleScreen();
                        } else {
                            // 双击
                            fullScreen();
                        }
                        return false;
                    }

                    @Override
                    public boolean onDoubleTapEvent(MotionEvent arg0) {
                        return false;
                    }
                });
    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 设备列表显示框
     * 
     * 输入参数说明: 无
     * 
     */
    private void openDeviceList() {
        // Guarded by mIsOpenDialog, so repeated taps launch one picker; onActivityResult clears
        // the flag. The picker receives the local channel ids already playing as "openChannels".
        // Rendering of playing windows is switched off while the picker covers the screen, and
        // onActivityResult switches it back on.
        if (!mIsOpenDialog) {
            // 设置打开列表数据
            ArrayList<Integer> openChannelList = new ArrayList<Integer>();
            for (int i = 0; i < WINDOWCOUNT; i++) {
                if (mWindows[i].player != null) {
                    // 正在播放..
                    openChannelList.add(mWindows[i].localId);
                }
            }
            Intent i = new Intent();
            i.putIntegerArrayListExtra("openChannels", openChannelList);
            i.setClass(PlayBackActivity.this, PlayBackDeviceListActivity.class);
            startActivityForResult(i, OPENDEVICE);
            mIsOpenDialog = true;
            for (int j = 0; j < WINDOWCOUNT; j++) {
                if (mWindows[j].player != null) {
                    mWindows[j].surfaceView.enableRender(false);
                }
            }
        }
    }

    private GestureDetector mGestureDetector;

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 控制栏初始化
     * 
     * 输入参数说明: 无
     * 
     */
    private void InitControlPanel() {
        // Wires the seek bar, the time popup and the transport buttons. The previous, next,
        // frame-step, fast, slow and time-mode buttons are set to GONE here, though their
        // listeners are still attached.
        mControlLayout = (LinearLayout) findViewById(R.id.playBackControl);
        // mControlLayout must be assigned first, because getSeekBarLayout sets its layout params
        // and background.
        getSeekBarLayout();
        mStartTimeView = (TextView) findViewById(R.id.playBackStartTime);
        mEndTimeView = (TextView) findViewById(R.id.playBackEndTime);
        mSeekBar = (DVRSeekBar) findViewById(R.id.PlayBackSeekBar);
        // 进度条事件处理监听
        mSeekBar.setOnSeekBarChangeListener(new DVRSeekBar.OnDVRSeekBarChangeListener() {
            // 移动Y坐标
            int y = 0;
            // 当前时间宽度
            int popWidth = 0;
            // 一半宽度
            int thumbWidth = 40;
            // 控件位置
            int[] location = new int[2];

            @Override
            public void onStopTrackingTouch(DVRSeekBar seekBar) {
                if (mPlayTimes[mCurrentChooseId].seekStartTime != null
                        && mWindows[mCurrentChooseId].player != null) {
                    // Slice start plus progress gives the target, so a slice starting at 10:00:00
                    // with progress 900 seeks to 10:15:00.
                    long nPassTime = (long) seekBar.getProgress();
                    final long nStartTime = ProtocolDefine
                            .getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime);
                    final long nCurTime = nStartTime + nPassTime;
                    // The seek call runs off the UI thread. Only when it returns 0 is the window
                    // marked playing, with render and one-frame mode reset on the UI thread.
                    new Thread() {
                        @Override
                        public void run() {
                            AV_Time curTime = ProtocolDefine
                                    .getAV_Time(nCurTime);
                            AV_HANDLE hPlayback = mWindows[mCurrentChooseId].player;
                            if (hPlayback != null) {
                                // Seek PlayBack
                                AV_IN_Seek inSeek = new AV_IN_Seek();
                                inSeek.nSeekType = 0;
                                inSeek.stuPlayPos = curTime;
                                int ret = AVNetSDK.AV_SeekPlayBack(hPlayback,
                                        inSeek, null);
                                if (ret == 0) {
                                    mPlayStates[mCurrentChooseId] = true;// Pause(Seek时状态重置)
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mWindows[mCurrentChooseId].surfaceView
                                                    .enableRender(true);
                                            setOneFrameMode(
                                                    false,
                                                    mCurrentChooseId);
                                        }
                                    });
                                }
                                // Cleared even when the seek fails, so onPlayPos resumes moving
                                // the bar. It stays set if the handle became null before the
                                // thread ran.
                                mbTrackSeekbar = false;
                            }
                        }

                    }.start();
                    startHide();
                }
            }

            @Override
            public void onStartTrackingTouch(DVRSeekBar seekBar, float xPosition, float yPosition) {
                if (mPlayTimes[mCurrentChooseId].seekStartTime != null
                        && mWindows[mCurrentChooseId].player != null) {

                    // Both checks above must hold for every handler here. Dragging with no record
                    // range or no player does nothing, so the bar keeps following playback.
                    mbTrackSeekbar = true;// 表示进度条被拖动时间内ProgressChangged不能改变Progress
                    stopHide();
                    seekBar.getLocationOnScreen(location);
                    // The drawable widths are read once, on the first drag, and cached in the
                    // listener's fields.
                    if (popWidth == 0) {
                        Drawable d = getResources().getDrawable(
                                R.drawable.playtime);
                        thumbWidth = d.getIntrinsicWidth() / 2;
                        Drawable d2 = getResources().getDrawable(
                                R.drawable.thumb);
                        popWidth = d2.getIntrinsicWidth();
                    }
                    stopHide();
                    seekBar.getLocationOnScreen(location);
                    y = location[1] - 26 - popWidth;

                }
            }

            @Override
            public void onProgressChanged(DVRSeekBar seekBar, float xPosition, float yPosition) {
                if (mPlayTimes[mCurrentChooseId].seekStartTime != null
                        && mWindows[mCurrentChooseId].player != null) {
                    int i = (int) xPosition + location[0] - thumbWidth;

                    // ****获取当前播放帧对应的时间挫****
                    long nPassTime = (long) seekBar.getProgress();
                    final long nStartTime = ProtocolDefine
                            .getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime);
                    final long nCurTime = nStartTime + nPassTime;
                    final AV_Time CurTime = ProtocolDefine.getAV_Time(nCurTime);
                    // 更新PopupWindow
                    updatePopWindow(CurTime);

                }
            }
        });

        // One TextView reused as the popup's content. updatePopWindow rewrites its text and
        // positions the popup.
        mCurrentTimeText = new TextView(getApplicationContext());
        mCurrentTimeText.setBackgroundResource(R.drawable.playtime);
        mCurrentTimeText.setGravity(android.view.Gravity.CENTER);
        mCurrentTimeText.setPadding(8, 4, 8, 10);
        mCurrentTimeText.setText("0000 00 00 00:00:00");
        mCurrentTimeText.setTextColor(0xffffffff);
        mCurrentTimeText.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mPopupWindow = new PopupWindow(mCurrentTimeText,
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The popup can be dismissed by touches outside it. It is also dismissed on rotation,
        // close, end of file and a cleared bar.
        mPopupWindow.setOutsideTouchable(true);

        // 上一段录像
        mPreView = (ImageView) findViewById(R.id.PlayBackSeekPre);
        if (true) {
            mPreView.setVisibility(View.GONE);
        }
        // Moves back one slice. The target is one mPlayTime before the current slice start; if it
        // falls inside a recording, seek there, otherwise to the first recording in list order
        // that starts at or after it. One second is added before seeking, and on success the slice
        // is rebuilt around the new position. Acts only while the slice start is after the overall
        // record start.
        mPreView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWindows[mCurrentChooseId].player != null) {
                    // 激活控制条
                    resetHide();
                    AV_HANDLE hPlayback = mWindows[mCurrentChooseId].player;
                    if (hPlayback != null) {
                        AV_IN_Seek inSeek = new AV_IN_Seek();
                        if (mTimeMode == TimeMode.Sixty) {
                            inSeek.nSeekType = 2;
                        } else {
                            inSeek.nSeekType = 0;
                        }
                        if (ProtocolDefine
                                .timeCmp(
                                        mPlayTimes[mCurrentChooseId].seekStartTime,
                                        mPlayTimes[mCurrentChooseId].startTime) > 0) {
                            // A slice start 3600 seconds after some origin, with mPlayTime 3600,
                            // gives a target 3600 seconds earlier, one slice back.
                            long seekStart = ProtocolDefine
                                    .getSeconds(mPlayTimes[mCurrentChooseId].seekStartTime)
                                    - mPlayTime;
                            AV_Time seekTime = ProtocolDefine
                                    .getAV_Time(seekStart);
                            int len = mPlayTimes[mCurrentChooseId].allRecordList
                                    .size();
                            AV_Time startPos = null;
                            for (int i = 0; i < len; i++) {
                                RecordFileInfo info = mPlayTimes[mCurrentChooseId].allRecordList
                                        .get(i);
                                int startCmp = ProtocolDefine
                                        .timeCmp(info.startTime, seekTime);
                                int endCmp = ProtocolDefine.timeCmp(
                                        info.endTime, seekTime);
                                if (startCmp <= 0 && endCmp >= 0) {
                                    startPos = seekTime;
                                    break;
                                }
                            }
                            // No recording contains the target, so the next recording that starts
                            // at or after it is used. allRecordList is the merged list stored by
                            // channgeRecordInfo.
                            if (startPos == null) {
                                for (int i = 0; i < len; i++) {
                                    RecordFileInfo info = mPlayTimes[mCurrentChooseId].allRecordList
                                            .get(i);
                                    int startCmp = ProtocolDefine
                                            .timeCmp(info.startTime,
                                                    seekTime);
                                    if (startCmp >= 0) {
                                        startPos = info.startTime;
                                        break;
                                    }
                                }
                            }
                            long seekTimeEx = ProtocolDefine
                                    .getSeconds(startPos) + 1;
                            startPos = ProtocolDefine.getAV_Time(seekTimeEx);
                            inSeek.stuPlayPos = startPos;
                            // The window is marked playing and one-frame mode is cleared before
                            // the seek, as in the seek bar release path.
                            mPlayStates[mCurrentChooseId] = true;
                            mWindows[mCurrentChooseId].surfaceView
                                    .enableRender(true);
                            setOneFrameMode(false, mCurrentChooseId);
                            int ret = AVNetSDK.AV_SeekPlayBack(hPlayback,
                                    inSeek, null);
                            // Return values handled: -1 shows a failure toast, 0 rebuilds the
                            // slice, 2 shows a "nothing earlier" toast. Any other value is
                            // ignored.
                            switch (ret) {
                                case -1:
                                    showToast(R.string.seek_pre_failed);
                                    break;
                                case 0:
                                    updateNextOrPre(startPos, mCurrentChooseId);
                                    break;
                                case 2:
                                    showToast(R.string.seek_pre_none);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            showToast(R.string.seek_pre_none);
                        }
                    }
                }
            }
        });
        mPlayButton = (ImageView) findViewById(R.id.PlayBackPlay);
        mPlayButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles pause for the chosen window. bPause takes the current playing flag, so a
                // playing window is paused and a paused one resumed; the flag is then inverted and
                // rendering follows it. In one-frame mode the press leaves that mode instead.
                if (mWindows[mCurrentChooseId].player != null) {
                    resetHide();
                    if (mBOneFrameMode[mCurrentChooseId]) {
                        setOneFrameMode(false, mCurrentChooseId);
                    } else {
                        if (mWindows[mCurrentChooseId].player != null) {
                            AV_IN_Pause refInParam = new AV_IN_Pause();
                            // 设置状态
                            refInParam.bPause = mPlayStates[mCurrentChooseId];
                            AVNetSDK.AV_PausePlayBack(
                                    mWindows[mCurrentChooseId].player,
                                    refInParam, null);
                            mPlayStates[mCurrentChooseId] = !refInParam.bPause;
                            mWindows[mCurrentChooseId].surfaceView
                                    .enableRender(mPlayStates[mCurrentChooseId]);
                            if (!mPlayStates[mCurrentChooseId]) {
                                mPlayButton
                                        .setImageResource(R.drawable.playback_play);
                            } else {
                                mPlayButton
                                        .setImageResource(R.drawable.playback_pause);
                            }
                        }
                    }
                }
            }
        });

        // 下一段录像
        mNextView = (ImageView) findViewById(R.id.PlayBackSeekNext);
        if (true) {
            mNextView.setVisibility(View.GONE);
        }
        // Moves forward one slice, starting from the end of the last clip on the bar. If a
        // recording covers that instant, seek to it; otherwise seek to the first recording in list
        // order that starts at or after it, or to the instant itself if none does. One second is
        // added before seeking. Acts only while the slice end is before the overall record end.
        mNextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWindows[mCurrentChooseId].player != null) {
                    resetHide();
                    AV_HANDLE hPlayback = mWindows[mCurrentChooseId].player;
                    if (hPlayback != null) {
                        AV_IN_Seek inSeek = new AV_IN_Seek();
                        if (mTimeMode == TimeMode.Sixty) {
                            inSeek.nSeekType = 1;
                        } else {
                            inSeek.nSeekType = 0;
                        }
                        if (ProtocolDefine
                                .timeCmp(
                                        mPlayTimes[mCurrentChooseId].seekEndTime,
                                        mPlayTimes[mCurrentChooseId].endTime) < 0) {
                            // Requires seekRecordList to be non-empty, since its last entry
                            // supplies the starting instant.
                            AV_Time seekBarFileEndTime = mPlayTimes[mCurrentChooseId].seekRecordList
                                    .get(mPlayTimes[mCurrentChooseId].seekRecordList
                                            .size() - 1).endTime;
                            AV_Time startPos = null;
                            int len = mPlayTimes[mCurrentChooseId].allRecordList
                                    .size();
                            for (int i = 0; i < len; i++) {
                                RecordFileInfo info = mPlayTimes[mCurrentChooseId].allRecordList
                                        .get(i);
                                int startCmp = ProtocolDefine
                                        .timeCmp(info.startTime,
                                                seekBarFileEndTime);
                                int endCmp = ProtocolDefine.timeCmp(
                                        info.endTime, seekBarFileEndTime);
                                // A recording covering the instant, including one that starts
                                // exactly at it, ends the search with startPos null, so the seek
                                // uses the instant itself.
                                if (startCmp <= 0 && endCmp >= 0) {
                                    startPos = null;
                                    break;
                                } else if (startCmp >= 0) {
                                    startPos = info.startTime;
                                    break;
                                }
                            }
                            if (startPos != null) {
                                inSeek.stuPlayPos = startPos;
                            } else {
                                inSeek.stuPlayPos = seekBarFileEndTime;
                            }
                            long seekTime = ProtocolDefine
                                    .getSeconds(inSeek.stuPlayPos) + 1;
                            inSeek.stuPlayPos = ProtocolDefine
                                    .getAV_Time(seekTime);
                            mPlayStates[mCurrentChooseId] = true;
                            mWindows[mCurrentChooseId].surfaceView
                                    .enableRender(true);
                            setOneFrameMode(false, mCurrentChooseId);
                            int ret = AVNetSDK.AV_SeekPlayBack(hPlayback,
                                    inSeek, null);
                            switch (ret) {
                                case -1:
                                    showToast(R.string.seek_next_failed);
                                    break;
                                case 0:
                                    // The slice is rebuilt around seekBarFileEndTime, not around
                                    // the one-second-later seek position.
                                    updateNextOrPre(seekBarFileEndTime,
                                            mCurrentChooseId);
                                    break;
                                case 2:
                                    showToast(R.string.seek_next_none);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            showToast(R.string.seek_next_none);
                        }
                    }
                }
            }
        });
        // 逐帧
        ImageView seekFrame = (ImageView) findViewById(R.id.PlayBackframe);
        if (true) {
            seekFrame.setVisibility(View.GONE);
        }
        seekFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWindows[mCurrentChooseId].player != null) {
                    // 播放单帧
                    AVNetSDK.AV_PlayOneFrame(mWindows[mCurrentChooseId].player);
                    setOneFrameMode(true, mCurrentChooseId);
                    resetHide();
                }
            }
        });
        ImageView seekFast = (ImageView) findViewById(R.id.PlayBackfast);
        // 快放
        if (true) {
            seekFast.setVisibility(View.GONE);
        }
        seekFast.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWindows[mCurrentChooseId].player != null) {
                    // Fast and slow pass 1 and -1. The speed the player actually reaches is read
                    // back in setOneFrameMode and appended to the caption.
                    AVNetSDK.AV_SetPlaySpeed(
                            mWindows[mCurrentChooseId].player, 1);
                    setOneFrameMode(false, mCurrentChooseId);
                    resetHide();
                }
            }
        });
        ImageView seekSlow = (ImageView) findViewById(R.id.PlayBackslow);
        // 慢放
        if (true) {
            seekSlow.setVisibility(View.GONE);
        }
        seekSlow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWindows[mCurrentChooseId].player != null) {
                    AVNetSDK.AV_SetPlaySpeed(
                            mWindows[mCurrentChooseId].player, -1);
                    setOneFrameMode(false, mCurrentChooseId);
                    resetHide();
                }
            }
        });
        mPlayModeView = (ImageView) findViewById(R.id.PlayBackTimemode);
        if (true) {
            mPlayModeView.setVisibility(View.GONE);
        }
        mPlayModeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 改变时间模式
                channgeTimeMode();
                // Changing the time mode restarts the hide countdown like the other buttons.
                resetHide();
            }
        });
        searchButton = (Button) findViewById(R.id.playbackSearch);
        searchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike a tap on a window, this opens the picker whether or not the chosen window
                // is empty.
                openDeviceList();
            }
        });
    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 设置视频显示模式为逐帧
     * 
     * 输入参数说明: frame 是否逐帧, index 窗口索引
     * 
     */
    private void setOneFrameMode(boolean frame, int index) {
        // Records the mode and passes it to the SDK. If the window was paused, it is resumed
        // (bPause false), marked playing and set to render. The icon then shows play in frame mode
        // and pause otherwise. The caption becomes the name kept in the text view's tag plus a
        // speed suffix, so speed 2 gives "name - 2x".
        mBOneFrameMode[index] = frame;
        AVNetSDK.AV_SetPlayOneFrameMode(mWindows[index].player, frame);
        if (!mPlayStates[index]) {
            AV_IN_Pause refInParam = new AV_IN_Pause();
            // 设置状态
            refInParam.bPause = mPlayStates[index];
            AVNetSDK.AV_PausePlayBack(
                    mWindows[index].player, refInParam, null);
            mPlayStates[index] = !mPlayStates[index];
            mWindows[index].surfaceView
                    .enableRender(mPlayStates[index]);

        }
        if (frame) {
            mPlayButton.setImageResource(R.drawable.playback_play);
        } else {
            mPlayButton.setImageResource(R.drawable.playback_pause);
        }
        int speed = AVNetSDK.AV_getPlaySpeed(mWindows[index].player);
        String text = mWindows[index].surfaceText.getTag() + getSpeedStr(speed);
        mWindows[index].surfaceText.setText(text);
    }

    /**
     * Maps the SDK speeds -4, -2, 2 and 4 to suffixes. Any other value, including normal speed,
     * gives an empty string.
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

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 底部菜单栏初始化
     * 
     * 输入参数说明: 无
     * 
     */
    private void InitMenu() {
        mMenuLayout = (LinearLayout) findViewById(R.id.playBackMenu);
        mCloseBtn = (ImageView) findViewById(R.id.playback_menuclose);
        mCloseBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap closes only the chosen window. A long press closes all four.
                close(mCurrentChooseId, NORMALCLOSE);
            }
        });
        mCloseBtn.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed, so the platform may also
                // deliver the click, which calls close on the chosen window again.
                closeAll();
                return false;
            }
        });
        mCameraBtn = (ImageView) findViewById(R.id.playback_menucamera);
        mCameraBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果是自动拍摄
                if (mCaptureMode > 0) {
                    // Burst mode when mCaptureMode is 1 or 2, a single snapshot when it is 0.
                    multiCapture(mCaptureMode, mCurrentChooseId);
                } else {

                    snapShot(mCurrentChooseId);
                }
            }
        });
        mRecordBtn = (ImageView) findViewById(R.id.playback_menurecord);
        mRecordBtn.setOnClickListener(new OnClickListener() {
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
        mSoundBtn = (ImageView) findViewById(R.id.playback_menusound);
        mSoundBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sound is global. Turning it off closes audio on every open player. Turning it on
                // opens audio only on the chosen window, and switching windows moves it.
                if (mSoundOn) {
                    for (int i = 0; i < WINDOWCOUNT; i++) {
                        if ((mWindows[i] != null) && (mWindows[i].player != null)) {
                            AVNetSDK.AV_CloseAudio(mWindows[i].player);
                        }
                    }
                    mSoundBtn.setImageResource(mSoundOffRes);
                    mSoundOn = false;
                } else {
                    mSoundBtn.setImageResource(mSoundOnRes);
                    mSoundOn = true;
                    if (mWindows[mCurrentChooseId] != null) {
                        AVNetSDK.AV_OpenAudio(mWindows[mCurrentChooseId].player);
                    }
                }
            }
        });
        getMenuLayout();
    }

    /**
     * In portrait the menu is a horizontal strip along the bottom with its own background. In
     * landscape it is a vertical column to the right of the window area with no background.
     */
    private void getMenuLayout() {
        if (mIsPortrait) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mMenuLayout.setLayoutParams(params);
            mMenuLayout.setOrientation(LinearLayout.HORIZONTAL);
            mMenuLayout
                    .setBackgroundResource(R.drawable.playback_menu);
        } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.playBackViewParent);
            mMenuLayout.setLayoutParams(params);
            mMenuLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            mMenuLayout.setOrientation(LinearLayout.VERTICAL);
            mMenuLayout.setBackgroundResource(0);
        }

    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 开始录像
     * 
     * 输入参数说明: index 窗口索引
     */
    private void startRecord(int index) {
        // Requires an open player that has already reported a resolution (bPlaying). Files share a
        // 14-digit timestamp name under the video folder: a JPEG thumbnail is captured first, and
        // recording to the .dav file starts only if that snapshot succeeds. While recording, the
        // icon is refreshed every second and seeking and previous/next are disabled.
        if (mWindows[index].player != null && mWindows[index].bPlaying) {
            if (!UIUtility.checkSDCard()) {
                showToast(R.string.playBack_sdcard_small);
                return;
            }
            Date now = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            String strFilePath = "/sdcard/snapshot/video/" + df.format(now);
            String videoName = strFilePath + ".dav";
            String imageName = strFilePath + ".jpg";
            if (snapShot(index, imageName)) {
                Timer timer = new Timer();
                TimerTask timerTask = new FreshTimerTask(RECORDREFRESH,
                        index);
                // Starts at once and repeats every 1000 ms. The timer and task are handed to the
                // window's startRecord together.
                timer.scheduleAtFixedRate(timerTask, 0, 1000);
                mWindows[index].startRecord(timer, timerTask);
                AV_IN_StartRecord inPara = new AV_IN_StartRecord();
                inPara.filePath = videoName;
                AV_OUT_StartRecord outPara = new AV_OUT_StartRecord();
                AVNetSDK.AV_StartRecord(mWindows[index].player, inPara,
                        outPara);
                mSeekBar.setCanTouch(false);
                mPreView.setEnabled(false);
                mNextView.setEnabled(false);
            }
        }
    }

    // 停止录像
    private void stopRecord(int index) {
        // Re-enables seeking and previous/next first, then ends the window's record state. The SDK
        // stop is issued only while a player handle exists, because close, playBackFinish,
        // onPlayEvent and onDestroy also call this.
        mSeekBar.setCanTouch(true);
        mPreView.setEnabled(true);
        mNextView.setEnabled(true);
        mWindows[index].stopRecord();
        if (mWindows[index].player != null) {
            AVNetSDK.AV_StopRecord(mWindows[index].player);
        }
    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 截图功能
     * 
     * 输入参数说明: index 窗口索引, strFileName 图片文件名
     * 
     * @return true: 拍摄成功<br>
     *         false: 拍摄失败
     */
    private boolean snapShot(int index, String strFileName) {
        // Returns true only when a player is open and bPlaying, storage is mounted and the view's
        // snapPicture succeeds. A paused window has rendering switched off before the capture.
        boolean record = false;
        if (mWindows[index].player != null && mWindows[index].bPlaying) {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                if (!mPlayStates[index]) {
                    mWindows[index].surfaceView.enableRender(false);
                }
                if (mWindows[index].surfaceView.snapPicture(strFileName,
                        IMAGEQUALITY)) {
                    record = true;
                } else {
                    showToast(R.string.playBack_sdcard_small);
                }
            } else {
                showToast(R.string.no_sdcard);
            }
        }
        return record;
    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 截图功能
     * 
     * 输入参数说明: index 窗口索引
     */
    private void snapShot(int index) {
        // Writes a timestamp-named JPEG under PICTUREPATH. Also checks isFinishing, because
        // CaptureTimerTask calls this from its Timer thread. The shutter sound plays even after a
        // failed capture and its error toast.
        if (mWindows[index].player != null && mWindows[index].bPlaying
                && !isFinishing()) {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                if (!mPlayStates[index]) {
                    mWindows[index].surfaceView.enableRender(false);
                }
                Date now = new Date();
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                String strFileName = PICTUREPATH + df.format(now) + ".jpg";
                if (!mWindows[index].surfaceView.snapPicture(strFileName,
                        IMAGEQUALITY)) {
                    // The toast text comes from passing the play SDK's last error through
                    // MsgHelper.
                    int res = mHelper.getMsg(AVPlaySDK.getLastError());
                    showToast(res);
                }
                mMusicCapture.playSound(0, 0);
            } else {
                showToast(R.string.no_sdcard);
            }
        }
    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 自动拍摄功能
     * 
     * 输入参数说明: mode 拍摄模式, index 窗口索引
     */
    private void multiCapture(int mode, int index) {
        // One burst at a time. A new one starts only while mCaptureTimerTask is null, and the task
        // resets it to null after its last shot.
        if (mWindows[index].player != null && mWindows[index].bPlaying) {
            if (mCaptureTimerTask == null) {
                mCaptureTimer = new Timer();
                mCaptureTimerTask = new CaptureTimerTask(mode, index);
                mCaptureTimer.scheduleAtFixedRate(mCaptureTimerTask, 0, 1000);
            }
        }
    }

    /**
     * Runs each second on the Timer thread. It takes count shots of window current (3 for mode 1,
     * 5 for mode 2), and on the run after the last shot cancels itself and the timer and clears
     * both fields. Mode 1 therefore shoots at 0, 1 and 2 seconds and stops at 3. Any other mode
     * leaves count at 0, so the first run just stops.
     */
    private class CaptureTimerTask extends TimerTask {

        int index = 0;
        int count = 0;
        int current = 0;

        public CaptureTimerTask(int mode, int index) {
            this.current = index;
            switch (mode) {
                case 1:
                    this.count = 3;
                    break;
                case 2:
                    this.count = 5;
                    break;
                default:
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
                snapShot(current);
                index++;

            }
        }

    }

    /**
     * Re-lays out for the new orientation, recomputes window sizes through getSurfaceSize, drops
     * the time popup and resizes every window. In full screen, every window is first sized
     * normally with mIsFullScreen briefly false, then the chosen one is resized to double.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIsPortrait = false;
            getWidthScreen();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // stopHide runs while mIsPortrait is still false, because it only acts in landscape.
            // Setting the flag first would leave the countdown running.
            stopHide();
            mIsPortrait = true;
            getHeightScreen();
        }

        // getSurfaceSize derives mIsPortrait again, this time from the display's actual width and
        // height.
        getSurfaceSize();
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }

        // 判断全屏是否是简单模式
        if (mIsFullScreen) {
            mIsFullScreen = false;
            for (int i = 0; i < WINDOWCOUNT; i++) {
                resertSurfaceViewSize(i);
            }
            mIsFullScreen = true;
            resertSurfaceViewSize(mCurrentChooseId);
        } else {
            for (int i = 0; i < WINDOWCOUNT; i++) {
                resertSurfaceViewSize(i);
            }
        }

        mSeekBar.invalidate();
    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 横屏显示
     * 
     * 输入参数说明: 无
     * 
     */
    private void getWidthScreen() {
        // Landscape hides the title and the control bar. The bar comes back on a window tap once a
        // record range exists, and it uses white labels on the seek bar background.
        getMenuLayout();
        getSeekBarLayout();
        mTitleLayout.setVisibility(View.GONE);
        mControlLayout.setVisibility(View.GONE);
        mControlLayout.setBackgroundResource(R.drawable.seekbar_bg);
        mStartTimeView.setTextColor(Color.WHITE);
        mEndTimeView.setTextColor(Color.WHITE);
    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 竖屏显示
     * 
     * 输入参数说明: 无
     * 
     */
    private void getHeightScreen() {
        // Portrait shows the title and the control bar with black labels and no background.
        getMenuLayout();
        getSeekBarLayout();
        mTitleLayout.setVisibility(View.VISIBLE);
        mControlLayout.setVisibility(View.VISIBLE);
        mControlLayout.setBackgroundResource(0);
        stopHide();
        mStartTimeView.setTextColor(Color.BLACK);
        mEndTimeView.setTextColor(Color.BLACK);
    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 获取控制栏的布局
     * 
     * 输入参数说明: 无
     * 
     */
    private void getSeekBarLayout() {
        // Portrait places the bar between the window area and the menu. Landscape places it along
        // the bottom, left of the menu column.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (mIsPortrait) {
            params.addRule(RelativeLayout.ABOVE, R.id.playBackMenu);
            params.addRule(RelativeLayout.BELOW, R.id.playBackViewParent);
            mControlLayout.setBackgroundResource(0);
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.LEFT_OF, R.id.playBackMenu);
            mControlLayout.setBackgroundResource(R.drawable.seekbar_bg);
        }
        mControlLayout.setLayoutParams(params);
    }

    /**
     * These OnGestureListener callbacks do nothing and return false. Gesture behaviour lives in
     * the double-tap listener set in getGestureDetector.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch on a window goes to mGestureDetector. Its return value decides whether the
        // touch counts as consumed before the view's own click handling.
        return mGestureDetector.onTouchEvent(event);
    }

    @Override
    public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
        // A stream over 1920 wide or 1080 high closes its window with NOTSUPPORTRESOLUTIONCLOSE on
        // the UI thread, so 2560x1440 is closed. Any other size, such as 1280x720, marks the
        // window bPlaying, which snapshots and recording require.
        if (nWidth > 1920 || nHeight > 1080) {
            final AV_HANDLE handleTmp = hHandle;
            PlayBackActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < WINDOWCOUNT; i++) {
                        if (mWindows[i] != null
                                && mWindows[i].player == handleTmp) {
                            close(i, NOTSUPPORTRESOLUTIONCLOSE);
                            break;
                        }
                    }
                }
            });
        } else {
            for (int i = 0; i < WINDOWCOUNT; i++) {
                if (mWindows[i] != null && hHandle == mWindows[i].player) {
                    mWindows[i].bPlaying = true;
                    break;
                }
            }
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
        // A stream the player cannot decode closes its window on the UI thread, and its caption is
        // prefixed with a not-supported message.
        final AV_HANDLE handleTmp = hHandle;
        PlayBackActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < WINDOWCOUNT; i++) {
                    if (mWindows[i] != null
                            && mWindows[i].player == handleTmp) {
                        close(i, NOTSUPPORTCLOSE);
                        break;
                    }
                }
            }
        });
    }

    // 更新回放进度条
    @Override
    public int onPlayPos(AV_HANDLE hPlayBackHandle, AV_PlayPosInfo pPlayPos,
                         Object objUserParam) {
        // Finds the window by player handle. A position inside the current slice updates that
        // window's currentPlayTime, and, when it is the chosen window and no drag is active, the
        // bar, popup and caption. A position outside the slice but inside the overall record range
        // rebuilds the slice around it, so playback that crosses a slice edge pages the bar.
        // Always returns 0.
        final AV_Time time = pPlayPos.curTime;
        if (hPlayBackHandle != null && time != null) {
            int temp = -1;
            for (int i = 0; i < WINDOWCOUNT; i++) {
                if (mWindows[i] != null && hPlayBackHandle == mWindows[i].player) {
                    temp = i;
                    break;
                }
            }
            if (temp != -1) {
                final int currtentId = temp;
                if (time == null || mPlayTimes[currtentId] == null
                        || mPlayTimes[currtentId].seekStartTime == null
                        || mPlayTimes[currtentId].seekEndTime == null) {
                    return 0;
                }
                int startExt = ProtocolDefine.timeCmp(time,
                        mPlayTimes[currtentId].seekStartTime);
                int endExt = ProtocolDefine.timeCmp(time,
                        mPlayTimes[currtentId].seekEndTime);
                // Positions equal to either edge of the slice count as inside.
                if (startExt >= 0 && endExt <= 0) {
                    // 更新进度条
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mPlayTimes[currtentId].currentPlayTime = time;
                                long nCurTime = ProtocolDefine
                                        .getSeconds(mPlayTimes[currtentId].currentPlayTime);
                                long nStartTime = ProtocolDefine
                                        .getSeconds(mPlayTimes[currtentId].seekStartTime);
                                if (!mbTrackSeekbar
                                        && currtentId == mCurrentChooseId) {
                                    mSeekBar.setProgress((int) (nCurTime
                                            - nStartTime));
                                    updatePopWindow(time);
                                    // The caption shows the position to the minute, while the
                                    // popup shows seconds.
                                    String msg = String.format(
                                            "%1$d-%2$02d-%3$02d  %4$02d:%5$02d",
                                            time.nYear, time.nMonth, time.nDay,
                                            time.nHour, time.nMinute);
                                    mWindows[mCurrentChooseId].surfaceText
                                            .setText(msg);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    return 0;
                }
                int cmpStart = ProtocolDefine.timeCmp(time,
                        mPlayTimes[currtentId].startTime);
                int cmpEnd = ProtocolDefine.timeCmp(time,
                        mPlayTimes[currtentId].endTime);
                if (cmpStart >= 0 && cmpEnd <= 0) {
                    // updateNextOrPre runs here on the callback thread; updateSeek posts its label
                    // and invalidate work to the UI thread.
                    updateNextOrPre(time, currtentId);
                }
                return 0;
            }
        }
        return 0;
    }

    /**
     * Shows the time with seconds and places the popup above the thumb. The x offset is progress
     * times bar width over max, so progress 1800 of 3600 on a 600 px bar gives 300 px. Nothing is
     * shown while the control bar is hidden.
     */
    private void updatePopWindow(AV_Time time) {
        String msg = String.format("%1$d-%2$02d-%3$02d  %4$02d:%5$02d:%6$02d",
                time.nYear, time.nMonth, time.nDay, time.nHour, time.nMinute,
                time.nSecond);
        mCurrentTimeText.setText(msg);

        int[] location = new int[2];
        mSeekBar.getLocationOnScreen(location);
        int xPosition = 0;
        int thumbWidth = mCurrentTimeText.getWidth() / 2 + 8;
        int popWidth = 0;
        Drawable d2 = getResources().getDrawable(R.drawable.thumb);
        popWidth = d2.getIntrinsicWidth();
        xPosition = (int) (mSeekBar.getProgress() * mSeekBar.getWidth() / mSeekBar
                .getMax());
        int x = location[0] + xPosition - thumbWidth;
        int y = location[1] - 26 - popWidth;
        if (mControlLayout.getVisibility() == View.VISIBLE) {

            // The first showing is placed using half the playtime drawable's width. Later moves go
            // through update, which adds half the thumb drawable's width.
            if (mPopupWindow.isShowing()) {
                mPopupWindow.update(popWidth / 2 + x, y, -1, -1);
            } else {
                Drawable d = getResources().getDrawable(R.drawable.playtime);
                mPopupWindow.showAtLocation(mRootView, Gravity.TOP
                        | Gravity.LEFT, location[0] + xPosition
                        - d.getIntrinsicWidth() / 2 - 8, y);
            }
        }
    }

    /**
     * Rebuilds a window's slice around time, then refreshes the bar if that window is chosen.
     * Requires allRecordList to be non-empty and the record start to be set.
     */
    private void updateNextOrPre(final AV_Time time, int current) {
        long nFirstFileStartTime = ProtocolDefine.getSeconds(time);
        // Rounds down to a multiple of mPlayTime in getSeconds terms, never before the record
        // start. With 37500 seconds and 3600, 37500 % 3600 = 1500, so the slice starts at 36000.
        long nSeekHour = nFirstFileStartTime - (nFirstFileStartTime)
                % (mPlayTime);
        long nFirstTime = ProtocolDefine
                .getSeconds(mPlayTimes[current].startTime);
        // 判断播放开始时间
        mPlayTimes[current].seekStartTime = ProtocolDefine
                .getAV_Time(Math.max(nSeekHour, nFirstTime));
        // The next multiple, capped at the end of the last recording. For 37500 that is 37500 +
        // 3600 - 1500 = 39600.
        long nNextHour = nFirstFileStartTime + (mPlayTime)
                - (nFirstFileStartTime) % (mPlayTime);
        RecordFileInfo lastRecordFile = mPlayTimes[current].allRecordList
                .get(mPlayTimes[current].allRecordList.size() - 1);
        long nLastFileEndTime = ProtocolDefine
                .getSeconds(lastRecordFile.endTime);
        // 判断播放结束时间
        mPlayTimes[current].seekEndTime = ProtocolDefine.getAV_Time(Math.min(
                nNextHour, nLastFileEndTime));
        // Builds the clips for the bar. Recordings inside the slice are kept, one covering the
        // whole slice becomes the slice itself, and ones crossing a single edge are cut at that
        // edge. Recordings wholly outside are dropped.
        List<RecordFileInfo> nSeekRecordList = new ArrayList<RecordFileInfo>();
        for (RecordFileInfo info : mPlayTimes[current].allRecordList) {
            int startCmp = ProtocolDefine.timeCmp(info.startTime,
                    mPlayTimes[current].seekStartTime);
            int endCmp = ProtocolDefine.timeCmp(info.endTime,
                    mPlayTimes[current].seekEndTime);
            if (startCmp >= 0 && endCmp <= 0) {
                nSeekRecordList.add(info);
            } else if (startCmp <= 0 && endCmp >= 0) {
                RecordFileInfo fileInfo = new RecordFileInfo();
                fileInfo.startTime = mPlayTimes[current].seekStartTime;
                fileInfo.endTime = mPlayTimes[current].seekEndTime;
                nSeekRecordList.add(fileInfo);
            } else if (startCmp <= 0) {
                if (ProtocolDefine.timeCmp(info.endTime,
                        mPlayTimes[current].seekStartTime) > 0
                        && ProtocolDefine.timeCmp(info.endTime,
                        mPlayTimes[current].seekEndTime) < 0) {
                    RecordFileInfo fileInfo = new RecordFileInfo();
                    fileInfo.startTime = mPlayTimes[current].seekStartTime;
                    fileInfo.endTime = info.endTime;
                    nSeekRecordList.add(fileInfo);
                }
            } else if (startCmp > 0) {
                if (ProtocolDefine.timeCmp(info.startTime,
                        mPlayTimes[current].seekEndTime) < 0
                        && ProtocolDefine.timeCmp(info.endTime,
                        mPlayTimes[current].seekEndTime) > 0) {
                    RecordFileInfo fileInfo = new RecordFileInfo();
                    fileInfo.startTime = info.startTime;
                    fileInfo.endTime = mPlayTimes[current].seekEndTime;
                    nSeekRecordList.add(fileInfo);
                }
            }
        }
        mPlayTimes[current].seekRecordList = nSeekRecordList;
        // 更新进度条
        if (current == mCurrentChooseId) {
            updateSeek(mPlayTimes[current].seekStartTime,
                    mPlayTimes[current].seekEndTime,
                    mPlayTimes[current].seekRecordList);
        }
    }

    /**
     * Joins neighbours whose end equals the next start exactly; any gap, even one second, keeps
     * entries separate. Only adjacent entries are compared, so list order matters. Copies are
     * made, so the input objects are not changed. For example, 10:00-10:30, 10:30-11:00 and
     * 11:05-11:20 become 10:00-11:00 and 11:05-11:20.
     */
    private List<RecordFileInfo> mergeRecordInfo(
            List<RecordFileInfo> lstRecordInfo) {
        List<RecordFileInfo> nlstRecordInfo = new ArrayList<RecordFileInfo>();
        for (RecordFileInfo info : lstRecordInfo) {
            if (nlstRecordInfo.size() == 0) {
                RecordFileInfo fileInfo = new RecordFileInfo();
                fileInfo.startTime = info.startTime;
                fileInfo.endTime = info.endTime;
                nlstRecordInfo.add(fileInfo);
            } else {
                RecordFileInfo lastRI = nlstRecordInfo
                        .get(nlstRecordInfo.size() - 1);
                if (ProtocolDefine.timeCmp(lastRI.endTime, info.startTime) == 0) {
                    lastRI.endTime = info.endTime;
                } else {
                    RecordFileInfo fileInfo = new RecordFileInfo();
                    fileInfo.startTime = info.startTime;
                    fileInfo.endTime = info.endTime;
                    nlstRecordInfo.add(fileInfo);
                }
            }
        }
        return nlstRecordInfo;
    }

    /**
     * outParam is treated as the window index. The playback requests set pUserParam to
     * mCurrentChooseId, so the record info lands in that window's PlayTime.
     */
    @Override
    public void onRecordInfo(Object outParam, AV_Time startTime,
                             AV_Time endTime, List<RecordFileInfo> inLstRecordInfo) {
        // 更新录像信息
        channgeRecordInfo((Integer) outParam, startTime, endTime,
                inLstRecordInfo, true);
    }

    /**
     * 文件播放完成，停止播放，准备再次播放
     */
    @Override
    public void playBackFinish(AV_HANDLE hHandle) {
        // Ignored when a paused window holds this handle. Otherwise, on the UI thread, the window
        // stops recording, seeks back to the record start, pauses and stops rendering. Its slice
        // is reset to start there and end at the next mPlayTime boundary, capped at the last
        // file's end. For the chosen window, the button, labels, popup text and progress are
        // reset.
        Log.d("aa", "playback finish");
        for (int i = 0; i < WINDOWCOUNT; i++) {
            if (mWindows[i] != null && mWindows[i].player == hHandle
                    && mPlayStates[i] == false) {
                return;
            }
        }
        final AV_HANDLE nHandle = hHandle;
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                int index = -1;
                for (int i = 0; i < WINDOWCOUNT; i++) {
                    if (mWindows[i] != null && mWindows[i].player == nHandle) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    stopRecord(index);
                    // Seek PlayBack 跳转到回放时间
                    // 片段的起始时间
                    AV_IN_Seek inSeek = new AV_IN_Seek();
                    inSeek.nSeekType = 0;
                    inSeek.stuPlayPos = mPlayTimes[index].startTime;
                    AVNetSDK.AV_SeekPlayBack(nHandle, inSeek, null);
                    mPlayStates[index] = false;
                    // 暂停
                    AV_IN_Pause refInParam = new AV_IN_Pause();
                    // 设置状态
                    // 暂停播放，界面换成播放按钮
                    refInParam.bPause = true;
                    AVNetSDK.AV_PausePlayBack(nHandle, refInParam,
                            null);
                    mWindows[index].surfaceView.enableRender(false);
                    mPlayTimes[index].currentPlayTime = mPlayTimes[index].startTime;
                    mPlayTimes[index].seekStartTime = mPlayTimes[index].startTime;
                    long nFirstFileStartTime = ProtocolDefine
                            .getSeconds(mPlayTimes[index].seekStartTime);
                    // With a start of 37500 seconds and 3600 this is 37500 + (3600 - 1500) =
                    // 39600, the next whole slice boundary.
                    long nNextHour = nFirstFileStartTime
                            + (mPlayTime - (nFirstFileStartTime) % (mPlayTime));
                    RecordFileInfo lastRecordFile = mPlayTimes[index].allRecordList
                            .get(mPlayTimes[index].allRecordList.size() - 1);
                    long nLastFileEndTime = ProtocolDefine
                            .getSeconds(lastRecordFile.endTime);
                    mPlayTimes[index].seekEndTime = ProtocolDefine
                            .getAV_Time(Math.min(nNextHour, nLastFileEndTime));
                    List<RecordFileInfo> nSeekRecordList = new ArrayList<RecordFileInfo>();
                    // Keeps every recording ending by the slice end and cuts the one that crosses
                    // it. Recordings that start after the slice end are dropped.
                    for (RecordFileInfo info : mPlayTimes[index].allRecordList) {
                        if (ProtocolDefine.timeCmp(info.endTime,
                                mPlayTimes[index].seekEndTime) <= 0) {
                            nSeekRecordList.add(info);
                        } else if (ProtocolDefine.timeCmp(info.startTime,
                                mPlayTimes[index].seekEndTime) < 0
                                && ProtocolDefine.timeCmp(info.endTime,
                                mPlayTimes[index].seekEndTime) > 0) {
                            RecordFileInfo fileInfo = new RecordFileInfo();
                            fileInfo.startTime = info.startTime;
                            fileInfo.endTime = mPlayTimes[index].seekEndTime;
                            nSeekRecordList.add(fileInfo);
                        }
                    }
                    mPlayTimes[index].seekRecordList = nSeekRecordList;
                    if (index == mCurrentChooseId) {
                        // 重置图标
                        mPlayButton.setImageResource(R.drawable.playback_play);
                        String sTime = String.format(
                                "%02d:%02d:%02d",
                                mPlayTimes[index].seekStartTime.nHour,
                                mPlayTimes[index].seekStartTime.nMinute,
                                mPlayTimes[index].seekStartTime.nSecond);
                        String eTime = String.format(
                                "%02d:%02d:%02d",
                                mPlayTimes[index].seekEndTime.nHour,
                                mPlayTimes[index].seekEndTime.nMinute,
                                mPlayTimes[index].seekEndTime.nSecond);
                        mStartTimeView.setText(sTime);

                        Calendar calendar = Calendar.getInstance();
                        calendar.set(mPlayTimes[index].seekStartTime.nYear,
                                mPlayTimes[index].seekStartTime.nMonth,
                                mPlayTimes[index].seekStartTime.nDay,
                                mPlayTimes[index].seekStartTime.nHour,
                                mPlayTimes[index].seekStartTime.nMinute,
                                mPlayTimes[index].seekStartTime.nSecond);
                        // The popup text is day, abbreviated month name, year and HH:mm:ss,
                        // formatted from the Calendar in the default locale.
                        String msg = String
                                .format("%td", calendar)
                                + " "
                                + String.format("%tb", calendar)
                                + " "
                                + String.format("%tY", calendar)
                                + " "
                                + String.format("%tT", calendar);

                        mCurrentTimeText.setText(msg);
                        mEndTimeView.setText(eTime);
                        mSeekBar.setProgress(0.0F);
                        if (mPopupWindow != null && mPopupWindow.isShowing()) {
                            mPopupWindow.dismiss();
                        }
                    }
                }
            }
        });

    }

    /**
     * Cycles Five to Thirty to Sixty and back to Five, setting mPlayTime to 1800, 3600 or 300 and
     * the matching icon. Each open window's slice is then rebuilt around its currentPlayTime.
     */
    private void channgeTimeMode() {
        // 设置时间显示
        switch (mTimeMode) {
            case Five:
                mTimeMode = TimeMode.Thirty;
                mPlayTime = 1800;
                mPlayModeView.setImageResource(R.drawable.playback_30min);
                break;
            case Thirty:
                mPlayTime = 3600;
                mTimeMode = TimeMode.Sixty;
                mPlayModeView.setImageResource(R.drawable.playback_60min);
                break;
            case Sixty:
                mPlayTime = 300;
                mTimeMode = TimeMode.Five;
                mPlayModeView.setImageResource(R.drawable.playback_5min);
                break;
            default:
                break;
        }

        // 重新设置进度条
        for (int i = 0; i < WINDOWCOUNT; i++) {
            if (mPlayTimes[i] != null && mWindows[i] != null
                    && mWindows[i].player != null) {
                updateNextOrPre(mPlayTimes[i].currentPlayTime, i);
            }
        }
    }

    /**
     * Posted to mHandler. Merges the recordings, stores the overall range and the merged list, and
     * puts both the current position and the slice start at startTime. The slice end here is the
     * end of the last merged recording, not a slice boundary, so the first bar spans the whole
     * result. Expects at least one recording.
     */
    private void channgeRecordInfo(final int index, final AV_Time startTime,
                                   final AV_Time endTime, final List<RecordFileInfo> inLstRecordInfo,
                                   final boolean update) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 合并相连的录像片段
                List<RecordFileInfo> lstRecordInfo = mergeRecordInfo(inLstRecordInfo);
                for (int i = 0; i < WINDOWCOUNT; i++) {
                    if (i == index) {
                        mPlayTimes[i].startTime = startTime;
                        mPlayTimes[i].endTime = endTime;
                        mPlayTimes[i].allRecordList = lstRecordInfo;
                        mPlayTimes[i].currentPlayTime = startTime;
                        mPlayTimes[i].seekStartTime = startTime;
                        long nFirstFileStartTime = ProtocolDefine
                                .getSeconds(startTime);
                        long nNextHour = nFirstFileStartTime
                                + (mPlayTime - (nFirstFileStartTime) % (mPlayTime));
                        RecordFileInfo lastRecordFile = lstRecordInfo
                                .get(lstRecordInfo.size() - 1);
                        long nLastFileEndTime = ProtocolDefine
                                .getSeconds(lastRecordFile.endTime);
                        mPlayTimes[i].seekEndTime = ProtocolDefine
                                .getAV_Time(nLastFileEndTime);
                        List<RecordFileInfo> nSeekRecordList = new ArrayList<RecordFileInfo>();
                        for (RecordFileInfo info : lstRecordInfo) {
                            // Because the slice end equals the last recording's end, every merged
                            // recording satisfies the first test and is kept whole.
                            if (ProtocolDefine.timeCmp(info.endTime,
                                    mPlayTimes[i].seekEndTime) <= 0) {
                                nSeekRecordList.add(info);
                            } else if (ProtocolDefine.timeCmp(info.startTime,
                                    mPlayTimes[i].seekEndTime) < 0
                                    && ProtocolDefine.timeCmp(info.endTime,
                                    mPlayTimes[index].seekEndTime) > 0) {
                                RecordFileInfo fileInfo = new RecordFileInfo();
                                fileInfo.startTime = info.startTime;
                                fileInfo.endTime = mPlayTimes[i].seekEndTime;
                                nSeekRecordList.add(fileInfo);
                            }
                        }
                        mPlayTimes[i].seekRecordList = nSeekRecordList;
                        // update lets a caller store the data without touching the bar;
                        // onRecordInfo always passes true.
                        if (i == mCurrentChooseId && update) {
                            updateSeek(mPlayTimes[i].seekStartTime,
                                    mPlayTimes[i].seekEndTime,
                                    mPlayTimes[i].seekRecordList);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets max to end minus start in seconds. Each recording becomes a ClipRect of seconds from
     * the bar start, so 10:10-10:40 on a bar starting at 10:00 gives (600, 2400). A null start
     * clears the bar, popup and labels instead. Label changes go through runOnUiThread.
     */
    private void updateSeek(AV_Time startTime, AV_Time endTime,
                            List<RecordFileInfo> lstRecordInfo) {
        if (startTime != null) {
            long mStartTime = ProtocolDefine.getSeconds(startTime);
            long mEndTime = ProtocolDefine.getSeconds(endTime);
            long maxPro = mEndTime - mStartTime;
            final String sTime = String.format("%02d:%02d:%02d",
                    startTime.nHour, startTime.nMinute, startTime.nSecond);
            final String eTime = String.format("%02d:%02d:%02d",
                    endTime.nHour, endTime.nMinute, endTime.nSecond);
            mSeekBar.setMax(maxPro);
            // 录像片段在进度条上的区域
            ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
            for (int i = 0; i < lstRecordInfo.size(); i++) {
                int start = (int) (ProtocolDefine.getSeconds(lstRecordInfo
                        .get(i).startTime) - mStartTime);
                int end = (int) (ProtocolDefine.getSeconds(lstRecordInfo
                        .get(i).endTime) - mStartTime);
                ClipRect cp = new ClipRect(start, end);
                clips.add(cp);
            }
            mSeekBar.setClipRects(clips);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStartTimeView.setText(sTime);
                    mEndTimeView.setText(eTime);
                    mSeekBar.invalidate();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mSeekBar.clear();
                    if (mPopupWindow != null && mPopupWindow.isShowing()) {
                        mPopupWindow.dismiss();
                    }
                    mStartTimeView.setText("00:00:00");
                    mEndTimeView.setText("00:00:00");
                    mSeekBar.invalidate();
                }
            });
        }
    }

    /**
     * 时间模式
     */
    private enum TimeMode {
        // 五分钟
                Five,
        // 三十分钟
                Thirty,
        // 60分钟
                Sixty;
    }

    /**
     * Builds a Date from the device's one-based month and returns true when that date is not
     * before BUILD_DATE_1 and is either before BUILD_DATE_2 or after BUILD_DATE_3. Dates between
     * BUILD_DATE_2 and BUILD_DATE_3, inclusive, return false.
     */
    boolean isBuileDateForDisclaimer(int year, int month, int day) {
        Date date = new Date();
        date.setYear(year);
        date.setMonth(month - 1);
        date.setDate(day);
        long currentBuildDate = date.getTime();
        if (currentBuildDate >= BUILD_DATE_1) {
            if ((currentBuildDate < BUILD_DATE_2)
                    || (currentBuildDate > BUILD_DATE_3)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used once the disclaimer is accepted. Shows a progress dialog and repeats the playback start
     * from onActivityResult on a worker thread. Sub type 2 is tried first, and only when the SDK
     * reports AV_NO_Record is sub type 1 tried. Success opens the window and posts
     * PLAYBACKSUCCESS; failure posts PLAYBACKFAILED and logs the device out if no window uses it.
     */
    private void openPlayback(final Intent data, final AV_HANDLE device,
                              final String devInfo, final int channelNum, final int localChannelId) {
        // 等待对话框
        mProgressDialog = ProgressDialog.show(PlayBackActivity.this,
                getString(R.string.wait), getString(R.string.connect));
        mProgressDialog.setCancelable(false);

        final Intent nData = data;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Missing extras read as 0. Times are at minute precision, with seconds set to 0.
                int sYear = (nData.getIntExtra("startyear", 0));
                int sMonth = (nData.getIntExtra("startmonth", 0));
                int sDay = (nData.getIntExtra("startday", 0));
                int eYear = (nData.getIntExtra("endyear", 0));
                int eMonth = (nData.getIntExtra("endmonth", 0));
                int eDay = (nData.getIntExtra("endday", 0));
                int sHour = (nData.getIntExtra("startHour", 0));
                int sMinute = (nData.getIntExtra("startMinute", 0));
                int ehour = (nData.getIntExtra("endHour", 0));
                int eMinute = (nData.getIntExtra("endMinute", 0));
                AV_IN_PlayBackByTime refInParam = new AV_IN_PlayBackByTime();
                refInParam.nChannelID = nData.getIntExtra("channelNum", 0);
                refInParam.nRecordType = 0;
                refInParam.nSubType = 2;
                refInParam.playerEventListener = PlayBackActivity.this;
                refInParam.netWorkListener = PlayBackActivity.this;
                refInParam.stuStartTime = new AV_Time(sYear, sMonth, sDay,
                        sHour, sMinute, 0, 0);
                refInParam.stuEndTime = new AV_Time(eYear, eMonth, eDay, ehour,
                        eMinute, 0, 0);
                // 播放窗口
                refInParam.playView = mWindows[mCurrentChooseId].surfaceView;
                // pUserParam carries the window index that onRecordInfo casts back.
                refInParam.pUserParam = mCurrentChooseId;
                AV_HANDLE player = AVNetSDK.AV_PlayBackByTime(
                        device, refInParam, null);
                // 播放失败
                if (player == null) {
                    int errorID = AVNetSDK.AV_GetLastError();
                    // Only a "no record" error earns the retry with the other sub type. Every
                    // other error fails at once.
                    if (errorID != AVNetSDK.AV_NO_Record) {
                        Message m = mHandler.obtainMessage();
                        Bundle b = new Bundle();
                        m.what = PLAYBACKFAILED;// 消息(一个整型值)
                        b.putInt("num", mCurrentChooseId);
                        String textName = getString(mHelper
                                .getMsg(AVNetSDK.AV_GetLastError()))
                                + " - " + devInfo;
                        b.putString("textName", textName);
                        m.setData(b);// 消息(一个Bundle对象)
                        mHandler.sendMessage(m);// 发送消息
                        dismissDialog();
                        checkForHasChannel(device);// 检查是否有通道在播放，没有的话，就要退出
                        return;
                    } else {
                        refInParam.nSubType = 1;
                        player = AVNetSDK.AV_PlayBackByTime(
                                device, refInParam, null);
                        if (player == null) {
                            Message m = mHandler.obtainMessage();
                            Bundle b = new Bundle();
                            m.what = PLAYBACKFAILED;// 消息(一个整型值)
                            b.putInt("num", mCurrentChooseId);
                            String textName = getString(mHelper
                                    .getMsg(AVNetSDK.AV_GetLastError()))
                                    + " - " + devInfo;
                            b.putString("textName", textName);
                            m.setData(b);// 消息(一个Bundle对象)
                            mHandler.sendMessage(m);// 发送消息
                            dismissDialog();
                            checkForHasChannel(device);// 检查是否有通道在播放，没有的话，就要退出
                            return;
                        }
                    }

                }
                // The window receiving the player is whichever is chosen when this line runs.
                mWindows[mCurrentChooseId].open(localChannelId, channelNum,
                        player, device);
                mWindows[mCurrentChooseId].surfaceView.enableRender(true);
                Message m = mHandler.obtainMessage();
                Bundle b = new Bundle();
                m.what = PLAYBACKSUCCESS;// 消息(一个整型值)
                b.putInt("num", mCurrentChooseId);
                b.putString("textName", devInfo);
                m.setData(b);// 消息(一个Bundle对象)
                mHandler.sendMessage(m);// 发送消息
                dismissDialog();
                if (mSoundOn) {
                    if (mWindows[mCurrentChooseId].player != null) {
                        AVNetSDK.AV_OpenAudio(mWindows[mCurrentChooseId].player);
                    }
                }
            }
        }).start();
    }

    /**
     * A non-cancelable alert whose confirm button also dismisses the progress dialog, which the
     * calling path leaves open.
     */
    private void showMyDialog(final int resId) {
        PlayBackActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(PlayBackActivity.this).setTitle(R.string.dahua)
                        .setMessage(resId).setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dismissDialog();
                            }
                        }).show();
            }
        });
    }

    /**
     * Rejecting only dismisses. Accepting clears isFirstPlayback and calls openPlayback with the
     * same arguments, so the disclaimer is shown at most once per accepted activity instance.
     */
    private void showPlaybackDisclaimer(final Intent data,
                                        final AV_HANDLE device, final String devInfo, final int channelNum,
                                        final int localChannelId) {
        runOnUiThread(new Runnable() {

            public void run() {
                LinearLayout playbackDisclaimerView = (LinearLayout) getLayoutInflater()
                        .inflate(R.layout.playback_disclaimer_layout, null);
                TextView playbackDisclainerTextView = (TextView) playbackDisclaimerView
                        .findViewById(R.id.playback_disclaimer_text);
                playbackDisclainerTextView.setText(playbackDisclaimerString);
                new AlertDialog.Builder(PlayBackActivity.this)
                        .setTitle(R.string.playback_Disclaimer_title)
                        .setView(playbackDisclaimerView)
                        .setNegativeButton(R.string.playback_Disclaimer_reject,
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dismissDialog();
                                    }

                                    // 点击‘接受’打开回放窗口
                                })
                        .setPositiveButton(R.string.playback_Disclaimer_accept,
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        isFirstPlayback = false;
                                        dismissDialog();
                                        openPlayback(data, device, devInfo,
                                                channelNum, localChannelId);
                                    }

                                }).show();
            }
        });

    }

    /**
     * Looks up the device row for a local channel id through channels.did. It reuses a cached
     * login with the same IP and port, or logs in and refreshes the stored channel names. Returns
     * null when no row matches or login fails; in the second case outLoginParam carries the error
     * for the caller.
     */
    private AV_HANDLE loginDevice(int channelId, AV_OUT_Login outLoginParam) {
        int deviceId = -1;
        AV_IN_Login inLoginParm = null;
        AV_HANDLE device = null;
        String getDeviceSQL = "SELECT ip,port,username,password,id FROM devices WHERE id = (SELECT did FROM channels WHERE id = ?)";
        Cursor cursor = mDataBase.rawQuery(getDeviceSQL,
                new String[] { String.valueOf(channelId) });
        if (cursor.moveToNext()) {
            inLoginParm = new AV_IN_Login();
            inLoginParm.strDevIP = cursor.getString(0);
            inLoginParm.nDevPort = cursor.getInt(1);
            inLoginParm.strUsername = cursor.getString(2);
            inLoginParm.strPassword = cursor.getString(3);
            inLoginParm.nSpecCap = 0;
            inLoginParm.connStatusListener = this;
            deviceId = cursor.getInt(4);
        }
        cursor.close();
        if (inLoginParm == null) {
            return device;
        }
        // 判断设备是否已经登录
        String ip = inLoginParm.strDevIP;
        int port = inLoginParm.nDevPort;
        synchronized (mDeviceList) {
            for (CDevice device1 : mDeviceList) {
                device = device1;
                // A cached device is reused only on an exact IP string and port match.
                if (ip.equals(device1.getDevIp()) && port == device1.getDevPort()) {
                    return device;
                }
            }
        }
        device = AVNetSDK.AV_Login(inLoginParm,
                outLoginParam);
        if (device != null) {
            synchronized (mDeviceList) {
                // The handle is kept as a CDevice; the cache lookup and onActivityResult read its
                // IP, port and device info.
                mDeviceList.add((CDevice) device);
            }
            // 更新通道名
            final AV_HANDLE nDevice = device;
            final int ndeviceId = deviceId;
            AV_IN_Config inParam = new AV_IN_Config();
            AV_OUT_Config outParam = new AV_OUT_Config();
            inParam.type = E_ConfigType.CHANNEL_NAME;
            boolean bGet = AVNetSDK.AV_GetDeviceConfig(nDevice,
                    inParam, outParam);
            if (bGet) {
                // Channel names are written only when the config read succeeds, and only for the
                // freshly logged-in device.
                updateLocalName((String[]) outParam.value, ndeviceId);
            }
        }
        return device;
    }

    /**
     * Syncs the channels table with the names reported by the device. It deletes rows numbered at
     * or above the new count, updates existing numbers, inserts missing ones, then stores the
     * count on the device row. With 4 names and 6 stored rows, rows 4 and 5 are deleted and 0-3
     * updated; with 2 stored rows, 0-1 are updated and 2-3 inserted. Assumes stored rows are
     * numbered from 0 without gaps.
     */
    private void updateLocalName(String[] channelNames, int deviceId) {
        if (channelNames == null) {
            return;
        }
        int len = channelNames.length;
        mDataBase
                .delete("channels", "did=? and num >=?",
                        new String[] { String.valueOf(deviceId),
                                String.valueOf(len) });
        // 读取之前保存的...
        String insertChannelSql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
        String sql = "UPDATE channels SET name =?  WHERE did = ? AND num = ?";
        // Counted after the delete, so preCount never exceeds the new channel count.
        String maxSql = "SELECT count(*) FROM channels WHERE did = " + deviceId;
        Cursor c = mDataBase.rawQuery(maxSql, null);
        int preCount = 0;
        while (c.moveToNext()) {
            preCount = c.getInt(0);
        }
        c.close();
        for (int i = 0; i < len; i++) {
            if (i < preCount) {
                mDataBase.execSQL(sql, new Object[] { channelNames[i],
                        deviceId, i });
            } else {
                mDataBase.execSQL(insertChannelSql, new Object[] { deviceId, i,
                        channelNames[i] });
            }
        }
        String sqlUpdate = "UPDATE devices SET channelcount = " + len
                + " WHERE id= " + deviceId;
        mDataBase.execSQL(sqlUpdate);
    }

    @Override
    public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline,
                               AV_HANDLE hLoginID, Object pUserParam) {
        // Only the offline case acts: the window playing that handle is closed on the UI thread,
        // with a disconnect prefix on its caption.
        if (!bOnline) {
            final AV_HANDLE handleTmp = hHandle;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < WINDOWCOUNT; i++) {
                        if (mWindows[i] != null
                                && handleTmp == mWindows[i].player) {
                            close(i, DISCONNECTCLOSE);
                            break;
                        }
                    }
                }
            });
        }
        return 0;
    }

    @Override
    public void onViewMessage(int nMsgType, SurfaceView nParam1, int nParam2) {
        // 内存不足时关闭对应窗口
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

    @Override
    public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline,
                               String strDevIp, int devPort, Object refUserParam) {
        // Drops an offline login from the cache, so the next loginDevice for that IP and port logs
        // in again. Windows are not touched here.
        if (!bOnline) {
            synchronized (mDeviceList) {
                if (mDeviceList.contains(hLoginID)) {
                    mDeviceList.remove(hLoginID);
                }
            }
        }
        return 0;
    }

    @Override
    public void onPlayEvent(AV_HANDLE hHandle, PlayEvent event) {
        // SD卡已满，停止录像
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
        }
    }

    /**
     * Counts mShowSecond up once per second while mbHideBar is set and this is still the current
     * mHideThread. It sends HIDECONTROLBAR when the count is exactly 5, so one countdown sends at
     * most one message. resetHide zeroes the count to restart the five seconds, and stopHide ends
     * the loop within a second.
     */
    private class HideControlBarThread extends Thread {
        @Override
        public void run() {
            while (mbHideBar && mHideThread == this) {
                mShowSecond += 1;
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
     * startTime and endTime hold the overall range, allRecordList the merged recordings,
     * seekStartTime, seekEndTime and seekRecordList the slice on the bar, and currentPlayTime the
     * last position inside the slice. clear() nulls everything, so the window reads as having no
     * record range.
     */
    private class PlayTime {
        public AV_Time currentPlayTime;
        public AV_Time startTime;
        public AV_Time endTime;
        public AV_Time seekStartTime;
        public AV_Time seekEndTime;
        public List<RecordFileInfo> seekRecordList;
        public List<RecordFileInfo> allRecordList;

        public void clear() {
            currentPlayTime = null;
            startTime = null;
            endTime = null;
            seekStartTime = null;
            seekEndTime = null;
            seekRecordList = null;
            allRecordList = null;
        }
    }

    /**
     * Only in landscape. Clearing mHideThread lets startHide make a new thread; the old one stops
     * by itself once it sees the flag is false or a newer thread in mHideThread.
     */
    private void stopHide() {
        if (!mIsPortrait) {
            mbHideBar = false;
            mShowSecond = 0;
            mControlLayout.clearAnimation();
            mHideThread = null;
        }
    }

    /**
     * Landscape only. Resets the hide animation and zeroes the counter, restarting the five
     * seconds without starting a new thread.
     */
    private void resetHide() {
        if (!mIsPortrait) {
            mAnimation.reset();
            mShowSecond = 0;
        }
    }

    /**
     * Landscape only. Starts a countdown thread only when none is registered; otherwise zeroing
     * the counter restarts the running one.
     */
    private void startHide() {
        if (!mIsPortrait) {
            mShowSecond = 0;
            this.mbHideBar = true;
            if (mHideThread == null) {
                mHideThread = new HideControlBarThread();
                mHideThread.start();
            }
        }
    }

    /**
     * Hides the other three windows and stops their rendering, then resizes the chosen one to
     * double size.
     */
    private void fullScreen() {
        mIsFullScreen = true;
        for (int i = 0; i < WINDOWCOUNT; i++) {
            if (i != mCurrentChooseId) {
                mWindows[i].surfaceRoot.setVisibility(View.GONE);
                mWindows[i].surfaceBack.setVisibility(View.GONE);
                mWindows[i].surfaceView.setVisibility(View.GONE);
                if (mWindows[i].player != null) {
                    mWindows[i].surfaceView.enableRender(false);
                }
            }
        }
        resertSurfaceViewSize(mCurrentChooseId);
    }

    /**
     * Shows all four windows at normal size. Rendering is switched back on only for windows that
     * are open and playing, so paused windows stay frozen.
     */
    private void simpleScreen() {
        mIsFullScreen = false;
        for (int i = 0; i < WINDOWCOUNT; i++) {
            mWindows[i].surfaceRoot.setVisibility(View.VISIBLE);
            mWindows[i].surfaceBack.setVisibility(View.VISIBLE);
            mWindows[i].surfaceView.setVisibility(View.VISIBLE);
            resertSurfaceViewSize(i);
            if ((mWindows[i].player != null) && mPlayStates[i]) {
                mWindows[i].surfaceView.enableRender(true);
            }
        }
    }

    /**
     * Clears the shared bar if the chosen window is closing, and rewrites the caption with the
     * reason. For example, a disconnect gives the disconnect text, " - ", then the old caption. It
     * then stops recording, audio and playback, logs out the device if no other window uses it,
     * clears the PlayTime and resets the window. Exceptions are caught and printed.
     */
    private void close(final int index, final int type) {
        try {
            if (index == mCurrentChooseId) {
                mSeekBar.clear();
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                mStartTimeView.setText("00:00:00");
                mEndTimeView.setText("00:00:00");
            }
            switch (type) {
                case NORMALCLOSE:
                    mWindows[index].surfaceText.setText("");
                    break;
                case DISCONNECTCLOSE: {
                    String text = getString(R.string.disconnect) + " - "
                            + mWindows[index].surfaceText.getText().toString();
                    mWindows[index].surfaceText.setText(text);
                    break;
                }
                case NOTSUPPORTCLOSE: {
                    String text = getString(R.string.streamNotSupport) + " - "
                            + mWindows[index].surfaceText.getText().toString();
                    mWindows[index].surfaceText.setText(text);
                    break;
                }
                case LOWMEMORYCLOSE: {
                    String text = getString(R.string.outofmemory)
                            + " - "
                            + mWindows[index].surfaceText.getText().toString();
                    mWindows[index].surfaceText.setText(text);
                    break;
                }
                case NOTSUPPORTRESOLUTIONCLOSE: {
                    String text = getString(R.string.resolutionNotSupport)
                            + " - "
                            + mWindows[index].surfaceText.getText().toString();
                    mWindows[index].surfaceText.setText(text);
                    break;
                }
                default:
                    break;
            }
            // Reason captions are wiped after 5 seconds unless a new player was opened in the
            // window. A normal close clears the caption at once.
            if (type != NORMALCLOSE) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mWindows[index].player == null) {
                            if (mWindows[index] != null) {
                                if (mWindows[index].surfaceText != null) {
                                    mWindows[index].surfaceText.setText("");
                                }
                            }
                        }
                    }
                }, 5000);

            }
            if (mWindows[index].player != null) {
                boolean record = mWindows[index].bRecording;
                if (record) {
                    stopRecord(index);
                }
                AVNetSDK.AV_CloseAudio(mWindows[index].player);
                AVNetSDK.AV_StopPlayBack(mWindows[index].player);
                // Passing null means the closing window itself does not count, so only other open
                // windows on the same device keep the login.
                checkForHasChannel(index, null);
                mPlayTimes[index].clear();
            }
            mWindows[index].close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs out and uncaches device when no open window uses it. The failure paths call this before
     * the window is opened, so the failing window never keeps the login.
     */
    private void checkForHasChannel(AV_HANDLE device) {
        boolean hasChannel = false;
        for (int i = 0; i < WINDOWCOUNT; i++) {
            if (mWindows[i].player != null && mWindows[i].device == device) {
                hasChannel = true;
                break;
            }
        }
        if (!hasChannel) {
            AVNetSDK.AV_Logout(device);
            synchronized (mDeviceList) {
                mDeviceList.remove(device);
            }
        }
    }

    /**
     * Like the overload above, but skips window index itself, unless its device equals the given
     * one.
     */
    private void checkForHasChannel(int index, AV_HANDLE device) {
        boolean hasChannel = false;
        AV_HANDLE nDevice = mWindows[index].device;
        for (int i = 0; i < WINDOWCOUNT; i++) {
            if ((mWindows[i].player != null) && (i != index)
                    && mWindows[i].device == nDevice) {
                hasChannel = true;
                break;
            } else if (i == index && nDevice == device) {
                hasChannel = true;
                break;
            }
        }
        if (!hasChannel) {
            AVNetSDK.AV_Logout(nDevice);
            synchronized (mDeviceList) {
                mDeviceList.remove(nDevice);
            }
        }
    }

    /**
     * Each close is independent and catches its own exceptions, so one failing window does not
     * stop the rest.
     */
    private void closeAll() {
        for (int i = 0; i < WINDOWCOUNT; i++) {
            close(i, NORMALCLOSE);
        }
    }

    private MsgHelper mHelper;

    /**
     * Closes every window, logs out every cached device, including ones no window used, and sets
     * the result to -1, the platform's RESULT_OK value, before the exit helper runs.
     */
    private void exit() {
        closeAll();
        synchronized (mDeviceList) {
            for (int i = 0; i < mDeviceList.size(); i++) {
                AVNetSDK.AV_Logout(mDeviceList.get(i));
            }
            mDeviceList.clear();
        }
        this.setResult(-1, null);
        UIUtility.waitUpdateExit(mUpdateList, this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through exit() so playback and logins are torn down, and the key is
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Restores rendering. In the grid every open window renders; in full screen only the chosen
     * one does, and its audio is reopened if sound is on. The title background is applied again
     * after 300 ms as well.
     */
    @Override
    protected void onResume() {
        if (!mIsFullScreen) {
            for (int i = 0; i < WINDOWCOUNT; i++) {
                if (mWindows[i].player != null) {
                    mWindows[i].surfaceView.enableRender(true);
                }
            }
        } else {
            if (mWindows[mCurrentChooseId].player != null) {
                mWindows[mCurrentChooseId].surfaceView.enableRender(true);
                if (mSoundOn) {
                    AVNetSDK.AV_OpenAudio(mWindows[mCurrentChooseId].player);
                }
            }
        }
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
        // Stops rendering for every open window and closes the chosen window's audio when sound is
        // on. Players are not stopped here.
        for (int i = 0; i < WINDOWCOUNT; i++) {
            if (mWindows[i].player != null) {
                mWindows[i].surfaceView.enableRender(false);
                if (mSoundOn && i == mCurrentChooseId) {
                    AVNetSDK.AV_CloseAudio(mWindows[mCurrentChooseId].player);
                }
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels any capture burst, ends the hide thread through its flag and field, closes the
        // database and releases each surface and its record state before the dialog is dismissed.
        if (mCaptureTimerTask != null) {
            mCaptureTimerTask.cancel();
            mCaptureTimerTask = null;
        }
        if (mCaptureTimer != null) {
            mCaptureTimer.cancel();
            mCaptureTimer = null;
        }
        mbHideBar = false;
        mHideThread = null;
        if (mDataBase != null && mDataBase.isOpen()) {
            mDataBase.close();
            mDataBase = null;
        }
        for (int i = 0; i < WINDOWCOUNT; i++) {
            mWindows[i].surfaceView.uninit();
            mWindows[i].stopRecord();
        }
        System.gc();
        dismissDialog();
        super.onDestroy();
    }

    /**
     * 
     ***********************************************函数说明**********************
     * ****
     * 
     * 方法功能说明: 关闭等待对话框
     * 
     * 输入参数说明: 无
     * 
     */
    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Runs for any result. It clears the picker flag and restores rendering switched off in
     * openDeviceList. For OPENDEVICE with RESULT_OK, it stops recording in the chosen window,
     * shows a progress dialog and continues on a named worker thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mIsOpenDialog = false;
        if (mIsFullScreen) {
            if (mWindows[mCurrentChooseId].player != null) {
                mWindows[mCurrentChooseId].surfaceView.enableRender(true);
            }
        } else {
            for (int j = 0; j < WINDOWCOUNT; j++) {
                if (mWindows[j].player != null) {
                    mWindows[j].surfaceView.enableRender(true);
                }
            }
        }
        if (requestCode == OPENDEVICE) {
            // 重置数据
            if (resultCode == RESULT_OK) {
                final Intent nData = data;
                if (mWindows[mCurrentChooseId].player != null
                        && mWindows[mCurrentChooseId].bRecording) {
                    stopRecord(mCurrentChooseId);
                }
                mProgressDialog = ProgressDialog.show(PlayBackActivity.this,
                        getString(R.string.wait), getString(R.string.connect));
                mProgressDialog.setCancelable(false);

                // Thread names end in a running counter, so the third pick runs on
                // PlayBackThread_3.
                new Thread(THREADNAME + (++mThreadIndex)) {
                    @Override
                    public void run() {
                        if (mWindows[mCurrentChooseId].player != null) {
                            AVNetSDK.AV_CloseAudio(mWindows[mCurrentChooseId].player);
                            AVNetSDK.AV_StopPlayBack(mWindows[mCurrentChooseId].player);
                            // The player is cleared before the device check, so this window no
                            // longer counts and its device is logged out if no other window plays
                            // from it.
                            mWindows[mCurrentChooseId].player = null;
                            checkForHasChannel(mWindows[mCurrentChooseId].device);
                        }
                        // A missing channelId gives -1, which matches no row, so loginDevice
                        // returns null and the failure branch below reports the login error.
                        int localChannelId = nData.getIntExtra("channelId", -1);
                        int channelNum = nData.getIntExtra("channelNum", 0);

                        AV_OUT_Login outLoginParam = new AV_OUT_Login();
                        AV_HANDLE device = loginDevice(localChannelId,
                                outLoginParam);
                        // 获取当前窗口信息
                        String textName = nData.getStringExtra("deviceName")
                                + " - " + nData.getStringExtra("channelName");
                        if (device == null) {
                            Message m = mHandler.obtainMessage();
                            Bundle b = new Bundle();
                            m.what = PLAYBACKFAILED;// 消息(一个整型值)
                            b.putInt("num", mCurrentChooseId);
                            textName = getString(mHelper
                                    .getMsg(outLoginParam.emErrorCode))
                                    + " - "
                                    + textName;
                            b.putString("textName", textName);
                            m.setData(b);// 消息(一个Bundle对象)
                            mHandler.sendMessage(m);// 发送消息
                            dismissDialog();
                            return;
                        } else if (UIUtility.filtrateDevice(device)) {
                            // 不支持设备
                            showMyDialog(R.string.not_support_device);
                            return;
                        }
                        // 获取设备信息
                        CDevice mDevice = (CDevice) device;
                        int channelCount = mDevice.getDevInfo().channelcount;
                        // channelNum is zero-based. With 4 channels, 0 to 3 pass and 4 fails.
                        if (channelNum >= channelCount) {
                            Message msg = new Message();
                            msg.what = PLAYBACKFAILED;
                            Bundle b = new Bundle();
                            b.putInt("num", mCurrentChooseId);
                            textName = getString(R.string.out_of_channelCount)
                                    + " - " + textName;
                            b.putString("textName", textName);
                            msg.setData(b);
                            mHandler.sendMessage(msg);
                            checkForHasChannel(device);
                            dismissDialog();
                            return;
                        }
                        AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
                        inParam.nChanneID = nData.getIntExtra("channelNum", 0);
                        // Asks whether the logged-in user may replay this channel. A query failure
                        // and a missing permission are reported separately.
                        inParam.authTpe = AuthType.REPLAY;
                        AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
                        boolean operate = AVNetSDK.AV_QuerryUserInfo(device,
                                inParam, outParam);
                        if (!operate) {
                            Message m = mHandler.obtainMessage();
                            Bundle b = new Bundle();
                            m.what = PLAYBACKFAILED;// 消息(一个整型值)
                            b.putInt("num", mCurrentChooseId);
                            textName = getString(R.string.device_login_failed)
                                    + " - " + textName;
                            b.putString("textName", textName);
                            m.setData(b);// 消息(一个Bundle对象)
                            mHandler.sendMessage(m);// 发送消息
                            checkForHasChannel(device);
                            dismissDialog();
                            return;
                        } else if (!outParam.bHasPermission) {
                            Message m = mHandler.obtainMessage();
                            Bundle b = new Bundle();
                            m.what = PLAYBACKFAILED;// 消息(一个整型值)
                            b.putInt("num", mCurrentChooseId);
                            textName = getString(R.string.no_operate) + " - "
                                    + textName;
                            b.putString("textName", textName);
                            m.setData(b);// 消息(一个Bundle对象)
                            mHandler.sendMessage(m);// 发送消息
                            checkForHasChannel(device);
                            dismissDialog();
                            return;
                        }
                        // 录像免责声明
                        AV_IN_SysInfo vInParam = new AV_IN_SysInfo();
                        // System info supplies the device's build date, which decides whether the
                        // disclaimer has to be checked.
                        AV_OUT_SysInfo vOutParam = new AV_OUT_SysInfo();
                        vInParam.nType = 1;
                        boolean isSuccess = AVNetSDK.AV_QuerrySystemInfo(
                                device, vInParam, vOutParam);
                        if (!isSuccess) {
                            Message m = mHandler.obtainMessage();
                            Bundle b = new Bundle();
                            m.what = PLAYBACKFAILED;
                            b.putInt("num", mCurrentChooseId);
                            textName = getString(R.string.playback_retrieval_fails)
                                    + " - " + textName;
                            b.putString("textName", textName);
                            m.setData(b);// 消息(一个Bundle对象)
                            mHandler.sendMessage(m);// 发送消息
                            dismissDialog();
                            return;
                        } else {
                            ClassDevATTR devAttr = (ClassDevATTR) vOutParam.val;
                            if (devAttr != null) {
                                boolean isBuildDateForDisclaimer = isBuileDateForDisclaimer(
                                        devAttr.year, devAttr.month, devAttr.day);
                                // The disclaimer config is fetched only on first playback for a
                                // matching build date. Once a disclaimer has been accepted, later
                                // picks skip straight to playback.
                                if (isFirstPlayback && isBuildDateForDisclaimer) {
                                    // 获取录像免责声明是否有效
                                    AV_IN_Config inConfig = new AV_IN_Config();
                                    AV_OUT_Config outConfig = new AV_OUT_Config();
                                    inConfig.type = E_ConfigType.NORMAL_CFG;
                                    inConfig.nNormalCfgType = 0;
                                    boolean result = AVNetSDK.AV_GetDeviceConfig(
                                            device, inConfig, outConfig);
                                    if (!result) {
                                        Message m = mHandler.obtainMessage();
                                        Bundle b = new Bundle();
                                        m.what = PLAYBACKFAILED;
                                        b.putInt("num", mCurrentChooseId);
                                        textName = getString(R.string.playback_retrieval_fails)
                                                + " - " + textName;
                                        b.putString("textName", textName);
                                        m.setData(b);// 消息(一个Bundle对象)
                                        mHandler.sendMessage(m);// 发送消息
                                        dismissDialog();
                                        return;
                                    } else {
                                        byte[] value = (byte[]) outConfig.value;
                                        // One byte of the normal config is used as the index into
                                        // the disclaimer's languages array.
                                        int indexLanguage = value[11];
                                        AV_IN_NewConfigEx inNewConfigEx = new AV_IN_NewConfigEx();
                                        AV_OUT_NewConfigEx outNewConfigEx = new AV_OUT_NewConfigEx();
                                        inNewConfigEx.strCfgName = "PlayDisclaimer";
                                        inNewConfigEx.nChannelID = -1;
                                        if (!AVNetSDK.AV_GetNewDeviceConfigEx(
                                                device, inNewConfigEx,
                                                outNewConfigEx)) {

                                            Message m = mHandler.obtainMessage();
                                            Bundle b = new Bundle();
                                            m.what = PLAYBACKFAILED;
                                            b.putInt("num", mCurrentChooseId);
                                            textName = getString(R.string.playback_retrieval_fails)
                                                    + " - " + textName;
                                            b.putString("textName", textName);
                                            m.setData(b);// 消息(一个Bundle对象)
                                            mHandler.sendMessage(m);// 发送消息
                                            dismissDialog();
                                            return;
                                        } else {
                                            PlayDisclaimer playDisclaimer = (PlayDisclaimer) (outNewConfigEx.retBuffer);
                                            // An index past the end of the array fails the open
                                            // instead of throwing.
                                            if (indexLanguage > (playDisclaimer.languages.length - 1)) {
                                                Message m = mHandler
                                                        .obtainMessage();
                                                Bundle b = new Bundle();
                                                m.what = PLAYBACKFAILED;
                                                b.putInt("num",
                                                        mCurrentChooseId);
                                                textName = getString(R.string.playback_retrieval_fails)
                                                        + " - " + textName;
                                                b.putString("textName",
                                                        textName);
                                                m.setData(b);// 消息(一个Bundle对象)
                                                mHandler.sendMessage(m);// 发送消息
                                                dismissDialog();
                                                return;
                                            }
                                            playbackDisclaimerString = playDisclaimer.languages[indexLanguage];
                                            isDevicePlaybackDisclaimerEnable = playDisclaimer.isEnable;
                                        }
                                    }

                                }
                                // The disclaimer is shown only when all three conditions hold. The
                                // progress dialog is dismissed first; after acceptance,
                                // openPlayback shows a new one and repeats the playback start.
                                if (isBuildDateForDisclaimer && isFirstPlayback
                                        && isDevicePlaybackDisclaimerEnable) {
                                    dismissDialog();
                                    showPlaybackDisclaimer(data, device,
                                            textName, channelNum,
                                            localChannelId);
                                } else {
                                    int sYear = (nData
                                            .getIntExtra("startyear", 0));
                                    int sMonth = (nData.getIntExtra(
                                            "startmonth", 0));
                                    int sDay = (nData.getIntExtra("startday", 0));
                                    int eYear = (nData.getIntExtra("endyear", 0));
                                    int eMonth = (nData.getIntExtra("endmonth", 0));
                                    int eDay = (nData.getIntExtra("endday", 0));
                                    int sHour = (nData
                                            .getIntExtra("startHour", 0));
                                    int sMinute = (nData.getIntExtra(
                                            "startMinute", 0));
                                    int ehour = (nData.getIntExtra("endHour", 0));
                                    int eMinute = (nData.getIntExtra("endMinute",
                                            0));
                                    AV_IN_PlayBackByTime refInParam = new AV_IN_PlayBackByTime();
                                    refInParam.nChannelID = nData.getIntExtra(
                                            "channelNum", 0);
                                    // 区分录像类型
                                    refInParam.nRecordType = 0;
                                    // Sub type 2 is requested first. Sub type 1 is tried only if
                                    // the SDK reports AV_NO_Record.
                                    refInParam.nSubType = 2;
                                    refInParam.playerEventListener = PlayBackActivity.this;
                                    refInParam.netWorkListener = PlayBackActivity.this;
                                    refInParam.stuStartTime = new AV_Time(sYear,
                                            sMonth, sDay, sHour, sMinute, 0, 0);
                                    refInParam.stuEndTime = new AV_Time(eYear,
                                            eMonth, eDay, ehour, eMinute, 0, 0);
                                    // 播放窗口
                                    refInParam.playView = mWindows[mCurrentChooseId].surfaceView;
                                    refInParam.pUserParam = mCurrentChooseId;
                                    AV_HANDLE player = AVNetSDK.AV_PlayBackByTime(
                                            device, refInParam, null);
                                    // 播放失败
                                    if (player == null) {
                                        int errorID = AVNetSDK.AV_GetLastError();
                                        if (errorID != AVNetSDK.AV_NO_Record) {
                                            Message m = mHandler.obtainMessage();
                                            Bundle b = new Bundle();
                                            m.what = PLAYBACKFAILED;// 消息(一个整型值)
                                            b.putInt("num", mCurrentChooseId);
                                            textName = getString(mHelper
                                                    .getMsg(AVNetSDK
                                                            .AV_GetLastError()))
                                                    + " - " + textName;
                                            b.putString("textName", textName);
                                            m.setData(b);// 消息(一个Bundle对象)
                                            mHandler.sendMessage(m);// 发送消息
                                            dismissDialog();
                                            checkForHasChannel(device);// 检查是否有通道在播放，没有的话，就要退出
                                            return;
                                        } else {
                                            refInParam.nSubType = 1;
                                            player = AVNetSDK.AV_PlayBackByTime(
                                                    device, refInParam, null);
                                            if (player == null) {
                                                Message m = mHandler
                                                        .obtainMessage();
                                                Bundle b = new Bundle();
                                                m.what = PLAYBACKFAILED;// 消息(一个整型值)
                                                b.putInt("num", mCurrentChooseId);
                                                textName = getString(mHelper
                                                        .getMsg(AVNetSDK
                                                                .AV_GetLastError()))
                                                        + " - " + textName;
                                                b.putString("textName", textName);
                                                m.setData(b);// 消息(一个Bundle对象)
                                                mHandler.sendMessage(m);// 发送消息
                                                dismissDialog();
                                                checkForHasChannel(device);// 检查是否有通道在播放，没有的话，就要退出
                                                return;
                                            }
                                        }

                                    }
                                    // On success the window takes the player, starts rendering and
                                    // gets the device and channel caption. Audio is opened if
                                    // sound is on.
                                    mWindows[mCurrentChooseId].open(localChannelId,
                                            channelNum, player, device);
                                    mWindows[mCurrentChooseId].surfaceView
                                            .enableRender(true);
                                    Message m = mHandler.obtainMessage();
                                    Bundle b = new Bundle();
                                    m.what = PLAYBACKSUCCESS;// 消息(一个整型值)
                                    b.putInt("num", mCurrentChooseId);
                                    b.putString("textName", textName);
                                    m.setData(b);// 消息(一个Bundle对象)
                                    mHandler.sendMessage(m);// 发送消息
                                    dismissDialog();
                                    if (mSoundOn) {
                                        if (mWindows[mCurrentChooseId].player != null) {
                                            AVNetSDK.AV_OpenAudio(mWindows[mCurrentChooseId].player);
                                        }
                                    }
                                }
                            } else {// 录像免责声明END
                                // Missing device attributes are reported as a retrieval failure,
                                // like a failed system info query.
                                Message m = mHandler.obtainMessage();
                                Bundle b = new Bundle();
                                m.what = PLAYBACKFAILED;
                                b.putInt("num", mCurrentChooseId);
                                textName = getString(R.string.playback_retrieval_fails)
                                        + " - " + textName;
                                b.putString("textName", textName);
                                m.setData(b);// 消息(一个Bundle对象)
                                mHandler.sendMessage(m);// 发送消息
                                dismissDialog();
                            }
                        }
                    }
                }.start();
            }
        }

    }

}
