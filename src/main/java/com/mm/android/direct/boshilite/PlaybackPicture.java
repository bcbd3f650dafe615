/*
 * Plays back a channel's recorded footage from a network video device as a slideshow of still JPEG
 * pictures, fetched with AVNetSDK. The device list activity returns a channel and a time range,
 * and a worker thread then logs into the device using credentials read from a local SQLite
 * database and starts playback by time. The SDK reports the record list through onRecordInfo,
 * which starts a one-second timer task; each tick downloads the picture for record mCurrentIndex,
 * waiting on mEvent until onDownPos or close signals it, and shows that picture in the large
 * source view and in the three zoomable gesture views. The seek bar covers a window of 5, 30 or 60
 * minutes inside the full range, rebuilt by updateNextOrPre whenever playback leaves it.
 * mPlayTimes, mCurrentIndex, mEvent and the player and device handles are shared by the UI thread,
 * the timer thread and short-lived worker threads.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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
import com.mm.android.avnetsdk.param.AV_IN_Pause;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_IN_Seek;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.param.IAV_DownFileListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;
import com.mm.android.tplayer.Event;
import com.mm.android.ui.widget.GestureImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives four kinds of callback: playback record info, connection status, download progress for
 * each picture, and taps on the gesture image views.
 */
public class PlaybackPicture extends Activity
    implements
        IAV_NetWorkListener,
        ConnectStatusListener,
        IAV_DownFileListener,
        GestureImageView.OnGestureClickListener
{
    
    /**
     * Database holding the devices and channels tables that loginDevice reads and updateLocalName
     * rewrites.
     */
    private static final String DATABASENAME = "devicechannel.db";
    
    /**
     * Sets the size of PARENTIDS, VIEWIDS, mGestureLayout and mGestureView. mChooseId refers to
     * these windows as 1 to 3, one more than their array index.
     */
    private final static int WINDOWCOUNT = 3;
    
    private final static int BASECOUNT = 100;
    
    /**
     * Handler message code, 101, sent by HideControlBarThread to start the slide-out of the
     * control bar.
     */
    private final static int HIDECONTROLBAR = BASECOUNT + 1;
    
    /**
     * Request code, 102, used by openDeviceList and checked again in onActivityResult.
     */
    private final static int OPENDEVICE = HIDECONTROLBAR + 1;
    
    /**
     * Passed as nSubType of the playback-by-time request.
     */
    private final static int STREAM_TYPE = 0;
    
    /**
     * Folder for user captures. savePicture creates it with mkdir, which makes only the last
     * folder level.
     */
    private static final String PICTUREPATH = "/sdcard/snapshot/";
    
    /**
     * Download folder given to the SDK as FilePath. Each picture is stored as the record's
     * startTime.toString() plus ".jpg", and close and exit delete the whole folder.
     */
    private static final String filePath = "sdcard/playback/";
    
    private LinearLayout mSourceLayout;
    
    private LinearLayout[] mGestureLayout = new LinearLayout[WINDOWCOUNT];
    
    private ImageView mSourceView;
    
    private GestureImageView[] mGestureView = new GestureImageView[WINDOWCOUNT];
    
    private TextView mStartTimeView;
    
    private TextView mEndTimeView;
    
    private Handler mHandler;
    
    /**
     * Length in seconds of the seek bar window. It starts at 3600 to match the initial
     * TimeMode.Sixty, and channgeTimeMode keeps the two in step (300, 1800, 3600).
     */
    private int mPlayTime = 60 * 60;
    
    private static final int CHOOSECOLOR = Color.rgb(255, 180, 0);
    
    private static final int UNCHOOSECOLOR = Color.rgb(98, 95, 90);
    
    /**
     * Parent layouts, paired by index with VIEWIDS; a layout's background colour shows as the
     * border that marks the selected window.
     */
    private static final int PARENTIDS[] =
        {R.id.gesture1_parent, R.id.gesture2_parent, R.id.gesture3_parent};
    
    private static final int VIEWIDS[] = {R.id.gesture1, R.id.gesture2, R.id.gesture3};
    
    /**
     * Size in pixels of one small window, set by getViewSize; in full-screen mode the source view
     * is twice this width and height.
     */
    private int mPictureWidth;
    
    private int mPictureHeight;
    
    /**
     * Subtracted from the width in portrait, so the small windows are a little wider than they are
     * tall.
     */
    private int mLowSizeHeight = 50;
    
    /**
     * Position in allRecordList of the next record the timer task fetches. nextPicture moves it
     * forward, the seek handlers move it to a new record, and close sets it back to 0.
     */
    private int mCurrentIndex = 0;
    
    /**
     * Seconds counted by HideControlBarThread since the last interaction; when it reaches 5 the
     * control bar starts to hide.
     */
    private int mShowSecond = 0;
    
    /**
     * Selected gesture window as index plus one; 0 means none is selected, and the zoom buttons
     * then do nothing.
     */
    private int mChooseId = 0;
    
    private boolean mIsPortrait = true;
    
    private boolean mIsFullScreen = true;
    
    private RelativeLayout mTitleLayout;
    
    private LinearLayout mMenuLayout;
    
    private ProgressDialog mProgressDialog;
    
    private AV_HANDLE mDevice;
    
    private AV_HANDLE mPlayer;
    
    private SQLiteDatabase mDataBase;
    
    private DVRSeekBar mSeekBar;
    
    private ImageView mPlayButton;
    
    private LinearLayout mControlLayout;
    
    /**
     * True while a finger is on the seek bar. It stops timer fetches and stops nextPicture from
     * moving the progress.
     */
    private boolean mIsTouchSeekBar = false;
    
    private TextView mCurrentTimeText;
    
    private PopupWindow mPopupWindow;
    
    /**
     * Loop condition of HideControlBarThread; clearing it lets the thread end after its current
     * sleep.
     */
    private boolean mIsHideBar = false;
    
    /**
     * Keeps a second tap from opening the device list again before its result has arrived.
     */
    private boolean mIsOpenDialog = false;
    
    private ImageView mPlayModeView;
    
    /**
     * Set only for the length of a seek-button handler, so that the timer task skips its ticks
     * during a seek.
     */
    private boolean mIsSeeking = false;
    
    /**
     * Monitor and flag shared by getPicture, which waits on it, and by onDownPos and close, which
     * set it and notify.
     */
    private Event mEvent;
    
    /**
     * Last decoded picture. The source view and all gesture views show this same bitmap, and exit
     * recycles it.
     */
    private Bitmap mCurrentBitmap;
    
    private ColorDrawable mDrawable;
    
    private Animation mAnimation;
    
    /**
     * Stays null until onRecordInfo builds it, and close sets it back to null. Most handlers test
     * it to decide whether playback is active.
     */
    private PlayTime mPlayTimes;
    
    /**
     * channgeTimeMode cycles through these modes as Sixty, Five, Thirty, then Sixty again.
     */
    private enum TimeMode {
        Five,
        Thirty,
        Sixty
    };
    
    private TimeMode mTimeMode = TimeMode.Sixty;
    
    private MusicTool mMusicCapture;
    
    /**
     * A single toast reused by showToast, so that a new message replaces the one showing.
     */
    private Toast mToast;
    
    /**
     * The Timer and its task are replaced together in onRecordInfo and cancelled together in
     * close.
     */
    private Timer mTimer;
    
    private TimerTask mTimerTask;
    
    /**
     * The handler is created here on the UI thread, so that HIDECONTROLBAR messages sent from the
     * hide thread run on the UI thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mEvent = new Event(false);
        mHandler = new Handler() {
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case HIDECONTROLBAR:
                    {
                        if (!mIsPortrait)
                        {
                            // The slide animation plays only in landscape; its end listener, set
                            // in initData, then sets the bar to GONE.
                            mControlLayout.startAnimation(mAnimation);
                        }
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };
        // initData runs first because getViewSize sets the picture sizes that initSmartView passes
        // to resertViewSize.
        setContentView(R.layout.smart_picture);
        initData();
        initUI();
    }
    
    /**
     * Runs when the orientation changes: it recomputes the window sizes, resizes every view and
     * rebuilds the layouts for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getViewSize();
        // Index -1 resizes the source view and 0 to 2 resize the gesture windows, so all four
        // views are resized.
        for (int i = -1; i < WINDOWCOUNT; i++)
        {
            resertViewSize(i);
        }
        // Switches the title bar, menu and control bar between their portrait and landscape
        // layouts.
        getViewLayout();
    }
    
    /**
     * Full teardown. It runs on a worker thread after a back press and runs again from onDestroy,
     * and each step checks or nulls its own field.
     */
    private void exit()
    {
        // Ends the hide thread's loop.
        mIsHideBar = false;
        // close runs before the bitmap is recycled, so the views are already reset to the
        // placeholder image when the bitmap goes away.
        close();
        if (mCurrentBitmap != null)
        {
            mCurrentBitmap.recycle();
            mCurrentBitmap = null;
        }
        if (mDataBase != null)
        {
            if (mDataBase.isOpen())
            {
                mDataBase.close();
                mDataBase = null;
            }
        }
        // Deleted here as well as in close, so downloaded pictures are removed on every exit path.
        UIUtility.DeleteFolder(filePath);
    }
    
    /**
     * Nulling the dialog after dismissing it turns later calls into no-ops, since the back path
     * and onDestroy both call this.
     */
    private void dismissDialog()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * Ends the current playback session and resets the screen. It runs from a worker thread in
     * onActivityResult and from the UI thread on disconnect.
     */
    private void close()
    {
        // Wakes any getPicture call waiting for a download, so its thread is not held for the full
        // four-second wait after the session ends.
        synchronized (mEvent)
        {
            mEvent.setEvent();
            mEvent.notify();
        }
        // The timer stops before the handles are released, so no new tick starts a download on a
        // stopped player.
        if (mTimerTask != null)
        {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        mCurrentIndex = 0;
        mShowSecond = 0;
        // With mPlayTimes null, nextPicture's pending UI update and the play, seek and tap
        // handlers all do nothing.
        mPlayTimes = null;
        // The player handle is stopped with AV_StopRecord before the device logs out.
        if (mPlayer != null)
        {
            AVNetSDK.AV_StopRecord(mPlayer);
            mPlayer = null;
        }
        if (mDevice != null)
        {
            AVNetSDK.AV_Logout(mDevice);
            mDevice = null;
        }
        // The view reset is posted to the UI thread because close may be running on a worker
        // thread.
        runOnUiThread(new Runnable() {
            public void run()
            {
                mStartTimeView.setText("00:00:00");
                mEndTimeView.setText("00:00:00");
                mSeekBar.clear();
                mSourceView.setImageBitmap(null);
                mSourceView.setImageResource(R.drawable.local_default);
                mSourceView.setBackgroundResource(R.drawable.surface_bg_normal);
                for (int i = 0; i < WINDOWCOUNT; i++)
                {
                    mGestureView[i].setBitmap(null);
                    mGestureView[i].setBackgroundResource(R.drawable.surface_bg_normal);
                }
                mSourceView.setScaleType(ScaleType.CENTER);
                mSourceView.setAdjustViewBounds(false);
            }
        });
        // The folder is cleared, so the next session downloads every picture again.
        UIUtility.DeleteFolder(filePath);
    }
    
    /**
     * Loads data and resources that need no views; the database opened here stays open until exit.
     */
    private void initData()
    {
        getViewSize();
        mDataBase = openOrCreateDatabase(DATABASENAME, MODE_PRIVATE, null);
        mHelper = MsgHelper.instance();
        mMusicCapture = new MusicTool(this);
        // The capture sound goes in slot 0, which savePicture plays.
        mMusicCapture.SetRes(0, R.raw.capture);
        mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_top_to_bottom);
        // Only the end event matters: in landscape it hides the control bar and stops the hide
        // countdown, so the bar disappears only after the slide has finished.
        mAnimation.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation)
            {
            }
            
            public void onAnimationRepeat(Animation animation)
            {
            }
            
            public void onAnimationEnd(Animation animation)
            {
                if (!mIsPortrait)
                {
                    mControlLayout.setVisibility(View.GONE);
                    stopHide();
                }
                
            }
        });
        // Opaque black background shown behind each picture once one is on screen.
        mDrawable = new ColorDrawable(Color.rgb(0, 0, 0));
    }
    
    /**
     * Works out one small window's size from the screen size in pixels.
     */
    private void getViewSize()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        // A square screen counts as portrait.
        mIsPortrait = screenWidth <= screenHeight ? true : false;
        if (mIsPortrait)
        {
            mPictureWidth = screenWidth / 2;
            mPictureHeight = mPictureWidth - mLowSizeHeight;
        }
        else
        {
            // Adds 20 px of width when the screen is wider than 4:3. For 1280x720, 3840 > 2880, so
            // the height is 360 and the width is 360*4/3+20 = 500. For 1024x768, 3072 is not
            // greater than 3072, so the width is 512 and the height 384. In portrait 720x1280 the
            // width is 360 and the height 310.
            int extLen = screenWidth * 3 > screenHeight * 4 ? 20 : 0;
            mPictureHeight = screenHeight / 2;
            mPictureWidth = mPictureHeight * 4 / 3 + extLen;
        }
    }
    
    /**
     * Must run after initUI has found the title, menu and control layouts.
     */
    private void getViewLayout()
    {
        getTitleLayout();
        getMenuLayout();
        getControlLayout();
    }
    
    private void getTitleLayout()
    {
        if (mIsPortrait)
        {
            mTitleLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            mTitleLayout.setVisibility(View.GONE);
        }
    }
    
    /**
     * In portrait the menu is a horizontal strip along the bottom. In landscape it is a column to
     * the right of view_layout with no background.
     */
    private void getMenuLayout()
    {
        if (mIsPortrait)
        {
            RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mMenuLayout.setLayoutParams(params);
            mMenuLayout.setOrientation(LinearLayout.HORIZONTAL);
            mMenuLayout.setBackgroundResource(R.drawable.playback_menu);
        }
        else
        {
            RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.addRule(RelativeLayout.RIGHT_OF, R.id.view_layout);
            mMenuLayout.setLayoutParams(params);
            mMenuLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            mMenuLayout.setOrientation(LinearLayout.VERTICAL);
            mMenuLayout.setBackgroundResource(0);
        }
    }
    
    /**
     * In portrait the control bar sits between the views and the menu and is always shown, with
     * black text. In landscape it lies over the bottom of the views, left of the menu, with white
     * text, and stays hidden until a tap.
     */
    private void getControlLayout()
    {
        RelativeLayout.LayoutParams params =
            new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        if (mIsPortrait)
        {
            params.addRule(RelativeLayout.ABOVE, R.id.menu);
            params.addRule(RelativeLayout.BELOW, R.id.view_layout);
            mControlLayout.setBackgroundResource(0);
            mControlLayout.setVisibility(View.VISIBLE);
            mStartTimeView.setTextColor(Color.BLACK);
            mEndTimeView.setTextColor(Color.BLACK);
        }
        else
        {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.LEFT_OF, R.id.menu);
            mControlLayout.setBackgroundResource(R.drawable.seekbar_bg);
            mControlLayout.setVisibility(View.GONE);
            mStartTimeView.setTextColor(Color.WHITE);
            mEndTimeView.setTextColor(Color.WHITE);
        }
        mControlLayout.setLayoutParams(params);
    }
    
    /**
     * Every UI init step runs here. getViewLayout is not called here, so the layout params come
     * from the layout file until the first configuration change.
     */
    private void initUI()
    {
        initTitle();
        initSmartView();
        initSeekBar();
        initMenu();
    }
    
    /**
     * Sets up the title bar; its left image works as a back button with the same steps as the back
     * key.
     */
    private void initTitle()
    {
        mTitleLayout = (RelativeLayout)findViewById(R.id.titie_layout);
        TextView title = (TextView)findViewById(R.id.title_center);
        title.setText(R.string.picture_playback);
        Button btnLeft = (Button)findViewById(R.id.title_left);
        btnLeft.setVisibility(View.INVISIBLE);
        ImageView leftImage = (ImageView)findViewById(R.id.title_left_image);
        leftImage.setVisibility(View.VISIBLE);
        // The dialog blocks input while exit runs on a worker thread, because exit stops the
        // player and logs out over the network before finish is called.
        leftImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Skipped once finish has been requested, so a second tap cannot start a second
                // teardown.
                if (!isFinishing())
                {
                    try
                    {
                        mProgressDialog =
                            ProgressDialog.show(PlaybackPicture.this,
                                getString(R.string.wait),
                                getString(R.string.wait));
                        mProgressDialog.setCancelable(false);
                        // The views let go of the bitmap before exit recycles it, so nothing tries
                        // to draw a recycled bitmap.
                        if (mSourceView != null)
                        {
                            mSourceView.setImageBitmap(null);
                        }
                        for (int i = 0; i < WINDOWCOUNT; i++)
                        {
                            if (mGestureView[i] != null)
                            {
                                mGestureView[i].setBitmap(null);
                            }
                        }
                        new Thread() {
                            public void run()
                            {
                                exit();
                                dismissDialog();
                                finish();
                            };
                        }.start();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    
    /**
     * Handles the back key with the same dialog, worker-thread exit and finish as the title bar's
     * back image.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns true for back so the default handling does not finish the activity before
        // teardown is done; other keys go to the superclass.
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (!isFinishing())
            {
                try
                {
                    mProgressDialog =
                        ProgressDialog.show(PlaybackPicture.this,
                            getString(R.string.wait),
                            getString(R.string.wait));
                    mProgressDialog.setCancelable(false);
                    if (mSourceView != null)
                    {
                        mSourceView.setImageBitmap(null);
                    }
                    for (int i = 0; i < WINDOWCOUNT; i++)
                    {
                        if (mGestureView[i] != null)
                        {
                            mGestureView[i].setBitmap(null);
                        }
                    }
                    new Thread() {
                        public void run()
                        {
                            exit();
                            dismissDialog();
                            finish();
                        };
                    }.start();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    
    /**
     * Binds the source view and the three gesture windows, sets their first colours and applies
     * the computed sizes.
     */
    private void initSmartView()
    {
        mSourceLayout = (LinearLayout)findViewById(R.id.source_parent);
        mSourceView = (ImageView)findViewById(R.id.source);
        // One SmartClick instance serves every parent layout and the source view.
        SmartClick listener = new SmartClick();
        for (int i = 0; i < WINDOWCOUNT; i++)
        {
            mGestureLayout[i] = (LinearLayout)findViewById(PARENTIDS[i]);
            mGestureView[i] = (GestureImageView)findViewById(VIEWIDS[i]);
            // Taps on the image inside a gesture window reach this activity's onClick; taps on its
            // parent layout reach SmartClick.
            mGestureView[i].setOnGestureClickListener(this);
            mGestureLayout[i].setBackgroundColor(UNCHOOSECOLOR);
            mGestureLayout[i].setOnClickListener(listener);
            mGestureView[i].setBackgroundResource(R.drawable.surface_bg_normal);
            resertViewSize(i);
        }
        // Sizes the source view after the gesture windows, because it may hide them when in
        // full-screen mode.
        resertViewSize(-1);
        mSourceLayout.setBackgroundColor(UNCHOOSECOLOR);
        mSourceView.setBackgroundResource(R.drawable.surface_bg_normal);
        // The source view is an ImageView, so SmartClick does not change the selection for it and
        // only shows or refreshes the control bar.
        mSourceView.setOnClickListener(listener);
    }
    
    /**
     * Sets up the seek bar, its floating time popup and the play, seek, zoom and time-mode
     * buttons.
     */
    private void initSeekBar()
    {
        mControlLayout = (LinearLayout)findViewById(R.id.playBackControl);
        mStartTimeView = (TextView)findViewById(R.id.playBackStartTime);
        mEndTimeView = (TextView)findViewById(R.id.playBackEndTime);
        mSeekBar = (DVRSeekBar)findViewById(R.id.PlayBackSeekBar);
        // The listener turns a seek-bar position into an absolute time: progress counts seconds
        // from mPlayTimes.seekStartTime.
        mSeekBar.setOnSeekBarChangeListener(new DVRSeekBar.OnDVRSeekBarChangeListener() {
            
            // Screen y of the popup, worked out once when touch starts and reused on each drag
            // update.
            int y = 0;
            
            // Intrinsic width of the thumb drawable, read once on the first touch; zero means it
            // has not been read yet.
            int popWidth = 0;
            
            // Half the intrinsic width of the playtime drawable, used to centre the popup on the
            // finger.
            int thumbWidth = 40;
            
            // Screen position of the seek bar, filled when touch starts.
            int location[] = new int[2];
            
            // On release it jumps to the first record that starts at or after the chosen time. For
            // example, a window start of 10:00:00 and progress 125 give 10:02:05.
            public void onStopTrackingTouch(DVRSeekBar seekBar)
            {
                startHide();
                mPopupWindow.dismiss();
                // With no playback, releasing the bar only hides the popup.
                if (mPlayTimes != null)
                {
                    long nPassTime = (long) seekBar.getProgress();
                    long nStartTime =
                        ProtocolDefine.getSeconds(mPlayTimes.seekStartTime);
                    long nCurTime = nStartTime + nPassTime;
                    AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
                    // If no record starts at or after the chosen time, mCurrentIndex stays as it
                    // was.
                    int i = 0;
                    for (RecordFileInfo info : mPlayTimes.allRecordList)
                    {
                        int startCmp =
                            ProtocolDefine.timeCmp(info.startTime, curTime);
                        if (startCmp >= 0)
                        {
                            mCurrentIndex = i;
                            final RecordFileInfo target = mPlayTimes.allRecordList.get(mCurrentIndex);
                            // getPicture can wait up to four seconds for a download, so it runs on
                            // its own thread rather than in this callback.
                            new Thread() {
                                public void run()
                                {
                                    getPicture(target);
                                }
                            }.start();
                            break;
                        }
                        i++;
                    }
                }
                // Cleared after mCurrentIndex is set, so the timer's next tick goes on from the
                // chosen record.
                mIsTouchSeekBar = false;
            }
            
            // Shows the time popup at the finger and keeps the control bar from hiding while
            // dragging.
            public void onStartTrackingTouch(DVRSeekBar seekBar, float xPosition,
                float yPosition)
            {
                mIsTouchSeekBar = true;
                // Drawable sizes are read on the first touch only.
                if (popWidth == 0)
                {
                    Drawable d = getResources().getDrawable(R.drawable.playtime);
                    thumbWidth = d.getIntrinsicWidth() / 2;
                    Drawable d2 = getResources().getDrawable(R.drawable.thumb);
                    popWidth = d2.getIntrinsicWidth();
                }
                stopHide();
                seekBar.getLocationOnScreen(location);
                // Example: seek bar at screen (40, 900), touch x 100, thumbWidth 30 and popWidth
                // 50 give x = 110, so the popup shows at x 135 and y 900 - 26 - 50 = 824.
                int x = (int)xPosition + location[0] - thumbWidth;
                y = location[1] - 26 - popWidth;
                mPopupWindow.showAtLocation(getWindow().getDecorView(), Gravity.LEFT
                    | Gravity.TOP, popWidth / 2 + x, y);
                
                // The label stays "00:00:00" until record info has arrived.
                if (mPlayTimes != null)
                {
                    long nPassTime = (long) seekBar.getProgress();
                    long nStartTime =
                        ProtocolDefine.getSeconds(mPlayTimes.seekStartTime);
                    long nCurTime = nStartTime + nPassTime;
                    AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
                    String msg =
                        String.format("%02d:%02d:%02d",
                            curTime.nHour,
                            curTime.nMinute,
                            curTime.nSecond);
                    mCurrentTimeText.setText(msg);
                }
            }
            
            // Moves the popup with the finger at the fixed y and shows the time under the thumb as
            // HH:MM:SS.
            @Override
            public void onProgressChanged(DVRSeekBar seekBar, float xPosition,
                float yPosition)
            {
                int x = (int)xPosition + location[0] - thumbWidth;
                mPopupWindow.update(popWidth / 2 + x,
                    y,
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
                if (mPlayTimes != null)
                {
                    long nPassTime = (long) seekBar.getProgress();
                    long nStartTime =
                        ProtocolDefine.getSeconds(mPlayTimes.seekStartTime);
                    long nCurTime = nStartTime + nPassTime;
                    AV_Time curTime = ProtocolDefine.getAV_Time(nCurTime);
                    String msg =
                        String.format("%02d:%02d:%02d",
                            curTime.nHour,
                            curTime.nMinute,
                            curTime.nSecond);
                    mCurrentTimeText.setText(msg);
                }
            }
        });
        // The popup's content view, placed on the playtime drawable; -2 in the PopupWindow
        // constructor is WRAP_CONTENT for both sizes.
        mCurrentTimeText = new TextView(getApplicationContext());
        mCurrentTimeText.setBackgroundResource(R.drawable.playtime);
        mCurrentTimeText.setGravity(Gravity.CENTER_HORIZONTAL
            | Gravity.CENTER_VERTICAL);
        mCurrentTimeText.setPadding(0, 0, 0, 20);
        mCurrentTimeText.setText("00:00:00");
        mPopupWindow = new PopupWindow(mCurrentTimeText, -2, -2);
        mPopupWindow.setOutsideTouchable(true);
        
        // Steps back one window of mPlayTime seconds, for example from a window starting at
        // 11:00:00 to a target of 10:00:00 in 60-minute mode.
        ImageView seekPre = (ImageView)findViewById(R.id.PlayBackSeekPre);
        seekPre.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // Ignored until a player exists and record info has arrived.
                if (mPlayTimes != null && mPlayer != null)
                {
                    AV_IN_Seek inSeek = new AV_IN_Seek();
                    if (mTimeMode == TimeMode.Sixty)
                    {
                        inSeek.nSeekType = 2;
                    }
                    else
                    {
                        inSeek.nSeekType = 0;
                    }
                    // Only moves back while the window starts after the start of the whole range.
                    if (ProtocolDefine.timeCmp(mPlayTimes.seekStartTime,
                        mPlayTimes.startTime) > 0)
                    {
                        mIsSeeking = true;
                        resetHide();
                        // The target is the window start minus one window length, in
                        // ProtocolDefine seconds.
                        long seekStart =
                            ProtocolDefine.getSeconds(mPlayTimes.seekStartTime)
                                - mPlayTime;
                        AV_Time seekTime = ProtocolDefine.getAV_Time(seekStart);
                        int i = 0;
                        AV_Time startPos = null;
                        for (RecordFileInfo info : mPlayTimes.allRecordList)
                        {
                            int startCmp =
                                ProtocolDefine.timeCmp(info.startTime, seekTime);
                            if (startCmp >= 0)
                            {
                                startPos = info.startTime;
                                mCurrentIndex = i;
                                getPicture(mPlayTimes.allRecordList.get(mCurrentIndex));
                                break;
                            }
                            i++;
                        }
                        // startPos stays null when no record starts at or after the target, and
                        // the target time itself is then passed to the SDK.
                        inSeek.stuPlayPos = startPos != null ? startPos : seekTime;
                        // A result of 0 rebuilds the window around the new position; -1 and 2 only
                        // show a toast. Any other value changes nothing.
                        int ret = AVNetSDK.AV_SeekPlayBack(mPlayer, inSeek, null);
                        switch (ret)
                        {
                            case -1:
                            {
                                showToast(R.string.seek_pre_failed);
                                break;
                            }
                            case 0:
                            {
                                updateNextOrPre(inSeek.stuPlayPos);
                                break;
                            }
                            case 2:
                            {
                                showToast(R.string.seek_pre_none);
                            }
                        }
                        // Cleared after the seek and the window update, so the timer resumes
                        // fetching from the new mCurrentIndex.
                        mIsSeeking = false;
                    }
                    else
                    {
                        showToast(R.string.seek_pre_none);
                    }
                }
            }
        });
        // Toggles pause. The request asks to pause while playing and to resume while paused, and
        // the icon shows the action that is now available.
        mPlayButton = (ImageView)findViewById(R.id.PlayBackPlay);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (mPlayTimes != null && mPlayer != null)
                {
                    ImageView playView = (ImageView)v;
                    AV_IN_Pause refInParam = new AV_IN_Pause();
                    // bPause takes the current play state, so a playing stream gets a pause
                    // request.
                    refInParam.bPause = mPlayTimes.isPlay;
                    AVNetSDK.AV_PausePlayBack(mPlayer, refInParam, null);
                    // The new play state is the opposite of the request, whatever the SDK call
                    // returned.
                    mPlayTimes.isPlay = !refInParam.bPause;
                    if (!mPlayTimes.isPlay)
                    {
                        playView.setImageResource(R.drawable.playback_play);
                    }
                    else
                    {
                        playView.setImageResource(R.drawable.playback_pause);
                    }
                    resetHide();
                }
            }
        });
        // Steps forward to the first record that starts after the current window.
        ImageView seekNext = (ImageView)findViewById(R.id.PlayBackSeekNext);
        seekNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (mPlayTimes != null && mPlayer != null)
                {
                    AV_IN_Seek inSeek = new AV_IN_Seek();
                    if (mTimeMode == TimeMode.Sixty)
                    {
                        inSeek.nSeekType = 1;
                    }
                    else
                    {
                        inSeek.nSeekType = 0;
                    }
                    // Only moves forward while the window ends before the end of the whole range.
                    if (ProtocolDefine.timeCmp(mPlayTimes.seekEndTime,
                        mPlayTimes.endTime) < 0)
                    {
                        mIsSeeking = true;
                        resetHide();
                        // Uses the last clipped record of the window; this needs seekRecordList to
                        // be non-empty.
                        AV_Time seekBarFileEndTime =
                            mPlayTimes.seekRecordList.get(mPlayTimes.seekRecordList.size() - 1).endTime;
                        // The target is one second past that record's end, for example 10:59:59
                        // becomes 11:00:00.
                        long seek =
                            ProtocolDefine.getSeconds(seekBarFileEndTime) + 1;
                        seekBarFileEndTime = ProtocolDefine.getAV_Time(seek);
                        int i = 0;
                        AV_Time startPos = null;
                        for (RecordFileInfo info : mPlayTimes.allRecordList)
                        {
                            int startCmp =
                                ProtocolDefine.timeCmp(info.startTime,
                                    seekBarFileEndTime);
                            if (startCmp >= 0)
                            {
                                startPos = info.startTime;
                                mCurrentIndex = i;
                                getPicture(mPlayTimes.allRecordList.get(mCurrentIndex));
                                break;
                            }
                            i++;
                        }
                        // If no record starts at or after the target, the target time itself is
                        // sent to the SDK.
                        if (startPos != null)
                        {
                            inSeek.stuPlayPos = startPos;
                        }
                        else
                        {
                            inSeek.stuPlayPos = seekBarFileEndTime;
                        }
                        // Same handling of the result as for seeking back: 0 rebuilds the window,
                        // -1 and 2 show a toast.
                        int ret = AVNetSDK.AV_SeekPlayBack(mPlayer, inSeek, null);
                        switch (ret)
                        {
                            case -1:
                            {
                                showToast(R.string.seek_next_failed);
                                break;
                            }
                            case 0:
                            {
                                updateNextOrPre(inSeek.stuPlayPos);
                                break;
                            }
                            case 2:
                            {
                                showToast(R.string.seek_next_none);
                            }
                        }
                        mIsSeeking = false;
                    }
                    else
                    {
                        showToast(R.string.seek_next_none);
                    }
                }
            }
        });
        // Zooms the selected gesture window; the button does nothing when no window is selected or
        // no player exists.
        ImageView zoomin = (ImageView)findViewById(R.id.zoomin);
        zoomin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                // mChooseId is index plus one, so mChooseId - 1 picks the array slot.
                if (mChooseId != 0)
                {
                    if (mPlayer != null)
                    {
                        mGestureView[mChooseId - 1].zoomIn();
                    }
                }
                resetHide();
            }
        });
        ImageView zoomout = (ImageView)findViewById(R.id.zoomout);
        zoomout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                if (mChooseId != 0)
                {
                    if (mPlayer != null)
                    {
                        mGestureView[mChooseId - 1].zoomOut();
                    }
                }
                resetHide();
            }
        });
        // Cycles the window length and rebuilds the window around the current time.
        mPlayModeView = (ImageView)findViewById(R.id.PlayBackTimemode);
        mPlayModeView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                channgeTimeMode();
                resetHide();
            }
        });
    }
    
    /**
     * Keeps the landscape control bar on screen by stopping the countdown and any running slide
     * animation.
     */
    private void stopHide()
    {
        if (!mIsPortrait)
        {
            mIsHideBar = false;
            mShowSecond = 0;
            mControlLayout.clearAnimation();
            // Nulling the reference makes the running thread's loop condition false, so it ends
            // after its current sleep, and a later startHide starts a new one.
            mHideThread = null;
        }
    }
    
    /**
     * Counts seconds without interaction and asks the handler to hide the bar once the count
     * reaches five.
     */
    private class HideControlBarThread extends Thread
    {
        @Override
        public void run()
        {
            // The check against this ends an old thread once it has been replaced or detached by
            // stopHide.
            while (mIsHideBar && mHideThread == this)
            {
                mShowSecond++;
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                // The message goes out only when the count is exactly 5. The counter keeps rising
                // after that, so there is no second message until resetHide or startHide sets it
                // back to 0.
                if (mShowSecond == 5)
                {
                    mHandler.sendEmptyMessage(HIDECONTROLBAR);
                }
            }
        }
    }
    
    /**
     * In landscape, shows the bar again if the slide had hidden it, and restarts the five-second
     * count.
     */
    private void resetHide()
    {
        if (!mIsPortrait)
        {
            if (mControlLayout.getVisibility() == View.GONE)
            {
                mControlLayout.setVisibility(View.VISIBLE);
            }
            // Resets the slide animation so it does not carry over its progress.
            mAnimation.reset();
            mShowSecond = 0;
        }
    }
    
    /**
     * At most one hide thread is started at a time; startHide creates one only when this is null.
     */
    private HideControlBarThread mHideThread;
    
    /**
     * Starts or restarts the five-second hide countdown in landscape; it has no effect in
     * portrait, where the bar is always shown.
     */
    private void startHide()
    {
        if (!mIsPortrait)
        {
            mShowSecond = 0;
            mIsHideBar = true;
            // A running thread is kept and picks up the reset count.
            if (mHideThread == null)
            {
                mHideThread = new HideControlBarThread();
                mHideThread.start();
            }
        }
    }
    
    /**
     * Cycles 60 to 5 to 30 to 60 minutes, updating mPlayTime and the mode icon together.
     */
    private void channgeTimeMode()
    {
        switch (mTimeMode)
        {
            case Five:
            {
                mTimeMode = TimeMode.Thirty;
                mPlayTime = 30 * 60;
                mPlayModeView.setImageResource(R.drawable.playback_30min);
                break;
            }
            case Thirty:
            {
                mPlayTime = 60 * 60;
                mTimeMode = TimeMode.Sixty;
                mPlayModeView.setImageResource(R.drawable.playback_60min);
                break;
            }
            case Sixty:
            {
                mPlayTime = 5 * 60;
                mTimeMode = TimeMode.Five;
                mPlayModeView.setImageResource(R.drawable.playback_5min);
                break;
            }
        }
        // With a session active, the window is rebuilt to the new length around the current play
        // time.
        if (mPlayer != null && mPlayTimes != null)
        {
            updateNextOrPre(mPlayTimes.currentPlayTime);
        }
    }
    
    /**
     * Rebuilds the seek window: the mPlayTime-aligned block that holds time, limited to the
     * overall start and the last record's end, plus the records clipped to it.
     */
    private void updateNextOrPre(AV_Time time)
    {
        long nFirstFileStartTime = ProtocolDefine.getSeconds(time);
        // Rounds down to a multiple of mPlayTime. For 1800 and time 38832: 38832 % 1800 = 1032, so
        // the start is 37800 and the next boundary is 38832 + 768 = 39600.
        long nSeekHour = nFirstFileStartTime - (nFirstFileStartTime % mPlayTime);
        long nFirstTime = ProtocolDefine.getSeconds(mPlayTimes.startTime);
        mPlayTimes.seekStartTime =
            ProtocolDefine.getAV_Time(Math.max(nSeekHour, nFirstTime));
        
        // When time is already on a boundary this adds a whole window, so the window is never
        // empty.
        long nNextHour =
            nFirstFileStartTime + (mPlayTime - nFirstFileStartTime % mPlayTime);
        
        // The list of all records must be non-empty here.
        RecordFileInfo lastRecordFile =
            mPlayTimes.allRecordList.get(mPlayTimes.allRecordList.size() - 1);
        long nLastFileEndTime =
            ProtocolDefine.getSeconds(lastRecordFile.endTime);
        mPlayTimes.seekEndTime =
            ProtocolDefine.getAV_Time(Math.min(nNextHour, nLastFileEndTime));
        
        // Records fully inside the window are kept as they are. A record covering the whole
        // window, or crossing one edge, is replaced by a new RecordFileInfo that holds only the
        // clipped start and end times. Records fully outside are dropped.
        List<RecordFileInfo> nSeekRecordList = new ArrayList<RecordFileInfo>();
        for (RecordFileInfo info : mPlayTimes.allRecordList)
        {
            int startCmp =
                ProtocolDefine.timeCmp(info.startTime, mPlayTimes.seekStartTime);
            int endCmp =
                ProtocolDefine.timeCmp(info.endTime, mPlayTimes.seekEndTime);
            // A record exactly matching the window is caught here before the whole-window case
            // below.
            if (startCmp >= 0 && endCmp <= 0)
            {
                nSeekRecordList.add(info);
            }
            else if (startCmp <= 0 && endCmp >= 0)
            {
                // The record covers the whole window, so the window's bounds stand in for it.
                RecordFileInfo recordInfo = new RecordFileInfo();
                recordInfo.startTime = mPlayTimes.seekStartTime;
                recordInfo.endTime = mPlayTimes.seekEndTime;
                nSeekRecordList.add(recordInfo);
            }
            else if (startCmp <= 0)
            {
                // Starts at or before the window and ends inside it; the start is clipped to the
                // window start.
                if (ProtocolDefine.timeCmp(info.endTime, mPlayTimes.seekStartTime) > 0
                    && ProtocolDefine.timeCmp(info.endTime, mPlayTimes.seekEndTime) < 0)
                {
                    RecordFileInfo recordInfo = new RecordFileInfo();
                    recordInfo.startTime = mPlayTimes.seekStartTime;
                    recordInfo.endTime = info.endTime;
                    nSeekRecordList.add(recordInfo);
                }
            }
            else if (startCmp > 0)
            {
                // Starts inside the window and ends after it; the end is clipped to the window
                // end.
                if (ProtocolDefine.timeCmp(info.startTime, mPlayTimes.seekEndTime) < 0
                    && ProtocolDefine.timeCmp(info.endTime, mPlayTimes.seekEndTime) > 0)
                {
                    RecordFileInfo recordInfo = new RecordFileInfo();
                    recordInfo.startTime = info.startTime;
                    recordInfo.endTime = mPlayTimes.seekEndTime;
                    nSeekRecordList.add(recordInfo);
                }
            }
            
        }
        mPlayTimes.seekRecordList = nSeekRecordList;
        // Progress restarts at the window start; the seek bar moves forward again as later
        // pictures are shown.
        mPlayTimes.currentPlayTime = mPlayTimes.seekStartTime;
        updateSeek(mPlayTimes.seekStartTime,
            mPlayTimes.seekEndTime,
            mPlayTimes.seekRecordList);
        
    }
    
    /**
     * Binds the menu: capture the current picture, switch between full-screen and the four-window
     * layout, and open the device list.
     */
    private void initMenu()
    {
        mMenuLayout = (LinearLayout)findViewById(R.id.menu);
        ImageView captureView = (ImageView)findViewById(R.id.menucapture);
        captureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // savePicture saves mCurrentBitmap; the index it is given does not change which
                // picture is saved.
                savePicture(mCurrentIndex);
            }
        });
        ImageView switchView = (ImageView)findViewById(R.id.menuswitch);
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Only the source view is resized here; it shows or hides the gesture windows to
                // match.
                mIsFullScreen = !mIsFullScreen;
                resertViewSize(-1);
            }
        });
        ImageView listView = (ImageView)findViewById(R.id.menulist);
        listView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openDeviceList();
            }
        });
    }
    
    /**
     * Index -1 sizes the source view, and 0 to 2 size one gesture window. Each inner image is 4 px
     * shorter than its parent, so the parent's colour shows as a selection border.
     */
    private void resertViewSize(int index)
    {
        if (index == -1)
        {
            RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)mSourceLayout.getLayoutParams();
            LinearLayout.LayoutParams p =
                (LinearLayout.LayoutParams)mSourceView.getLayoutParams();
            // Full screen makes the source view twice the small window in each direction, a 2x2
            // grid area, and hides the gesture windows.
            if (mIsFullScreen)
            {
                params.width = mPictureWidth * 2;
                params.height = mPictureHeight * 2;
                mSourceLayout.setLayoutParams(params);
                p.weight = params.width - 4;
                p.height = params.height - 4;
                if (mCurrentBitmap != null)
                {
                    mSourceView.setImageBitmap(null);
                    mSourceView.setImageBitmap(mCurrentBitmap);
                }
                // In full-screen mode the gesture windows are hidden along with their layouts.
                for (int i = 0; i < WINDOWCOUNT; i++)
                {
                    mGestureLayout[i].setVisibility(View.GONE);
                    mGestureView[i].setVisibility(View.GONE);
                }
            }
            else
            {
                // Outside full screen the source view is one small window beside the three gesture
                // windows.
                params.width = mPictureWidth;
                params.height = mPictureHeight;
                mSourceLayout.setLayoutParams(params);
                p.weight = params.width - 4;
                p.height = params.height - 4;
                if (mCurrentBitmap != null)
                {
                    mSourceView.setImageBitmap(null);
                    mSourceView.setImageBitmap(mCurrentBitmap);
                }
                for (int i = 0; i < WINDOWCOUNT; i++)
                {
                    mGestureLayout[i].setVisibility(View.VISIBLE);
                    mGestureView[i].setVisibility(View.VISIBLE);
                }
            }
            mSourceView.setLayoutParams(p);
            mSourceView.setScaleType(ScaleType.CENTER);
            // While a player exists the view keeps the picture's aspect ratio; without one, the
            // placeholder drawable is shown centred at its own size.
            if (mPlayer != null)
            {
                mSourceView.setAdjustViewBounds(true);
            }
            else
            {
                mSourceView.setAdjustViewBounds(false);
            }
            mSourceView.invalidate();
        }
        else
        {
            // A gesture window is always sized as a small window.
            RelativeLayout.LayoutParams params =
                (RelativeLayout.LayoutParams)mGestureLayout[index].getLayoutParams();
            LinearLayout.LayoutParams p =
                (LinearLayout.LayoutParams)mGestureView[index].getLayoutParams();
            params.width = mPictureWidth;
            params.height = mPictureHeight;
            mGestureLayout[index].setLayoutParams(params);
            p.weight = params.width - 4;
            p.height = params.height - 4;
            mGestureView[index].setLayoutParams(p);
            // In full-screen mode the visibility is left as it is, so a resize does not bring back
            // windows the -1 call has hidden.
            if (!mIsFullScreen)
            {
                mGestureLayout[index].setVisibility(View.VISIBLE);
                mGestureView[index].setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Opens the device list. An empty openChannels list is passed, and the choice comes back in
     * onActivityResult.
     */
    private void openDeviceList()
    {
        if (!mIsOpenDialog)
        {
            // Passed empty: no channel is marked as open.
            ArrayList<Integer> openChannelList = new ArrayList<Integer>();
            Intent i = new Intent();
            i.putIntegerArrayListExtra("openChannels", openChannelList);
            i.setClass(this, PlayBackDeviceListActivity.class);
            startActivityForResult(i, OPENDEVICE);
            mIsOpenDialog = true;
        }
    }
    
    /**
     * Logs into the device that owns channelId and returns its handle, which is also stored in
     * mDevice. It returns null when no row matches or the login fails.
     */
    private AV_HANDLE loginDevice(int channelId,
        AV_OUT_Login outLoginParam)
    {
        int deviceId = -1;
        AV_HANDLE device = null;
        AV_IN_Login inLoginParm = null;
        // The subquery maps the channel row to its device row through channels.did; the column
        // order here sets the cursor indexes read below.
        String getDeviceSQL =
            "SELECT ip,port,username,password,id FROM devices "
                + "WHERE id = (SELECT did FROM channels WHERE id = ?)";
        Cursor cursor =
            mDataBase.rawQuery(getDeviceSQL,
                new String[] {String.valueOf(channelId)});
        // Only the first matching row is used. With no row, no login is tried and outLoginParam
        // stays unfilled.
        if (cursor.moveToNext())
        {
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
        // Connection status changes reach onConnectStatus through connStatusListener.
        if (inLoginParm != null)
        {
            // mDevice is set here, before the caller's checks; each failure path in
            // onActivityResult logs it out and clears it.
            mDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
            if (mDevice != null)
            {
                device = mDevice;
                int ndeviceId = deviceId;
                AV_IN_Config inParam = new AV_IN_Config();
                AV_OUT_Config outParam = new AV_OUT_Config();
                inParam.type = E_ConfigType.CHANNEL_NAME;
                // After a successful login the device's channel names are copied into the local
                // table; if reading the config fails, the table is left as it is.
                boolean bGet = AVNetSDK.AV_GetDeviceConfig(mDevice, inParam, outParam);
                if (bGet)
                {
                    String channelNames[] =
                        (String[])outParam.value;
                    updateLocalName(channelNames, ndeviceId);
                }
            }
        }
        return device;
    }
    
    /**
     * Makes the channels table match the device's list of names, where row num is the array index.
     */
    private void updateLocalName(String[] channelNames, int deviceId)
    {
        if (channelNames != null)
        {
            int len = channelNames.length;
            // Removes rows for channels the device no longer has. If the device reports 4 names
            // and 6 rows exist, rows 4 and 5 go.
            mDataBase.delete("channels",
                "did=? and num >=?",
                new String[] {String.valueOf(deviceId), String.valueOf(len)});
            String insertChannelSql =
                "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
            String sql =
                "UPDATE channels SET name =?  WHERE did = ? AND num = ?";
            // Counts the rows left after the delete; the update loop takes them to be numbered 0
            // to preCount-1.
            String maxSql =
                "SELECT count(*) FROM channels WHERE did = " + deviceId;
            Cursor c = mDataBase.rawQuery(maxSql, null);
            int preCount = 0;
            // count(*) returns one row; the loop keeps its value.
            while (c.moveToNext())
            {
                preCount = c.getInt(0);
            }
            c.close();
            // Rows below the count are renamed and the rest are inserted. With 4 names and 2 rows,
            // rows 0 and 1 are updated and rows 2 and 3 are inserted.
            for (int i = 0; i < len; i++)
            {
                if (i < preCount)
                {
                    mDataBase.execSQL(sql, new Object[] {
                        channelNames[i], deviceId, i});
                }
                else
                {
                    mDataBase.execSQL(insertChannelSql, new Object[] {
                        deviceId, i, channelNames[i]});
                }
            }
            // The device row then records how many channels it has.
            String sqlUpdate =
                "UPDATE devices SET channelcount = " + len + " WHERE id= "
                    + deviceId;
            mDataBase.execSQL(sqlUpdate);
        }
    }
    
    /**
     * Shows a message from any thread by posting to the UI thread, and does nothing once the
     * activity is finishing.
     */
    private void showToast(final int resId)
    {
        if (!isFinishing())
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Created once; later calls only change its text, so a new message replaces
                    // the one showing.
                    if (mToast == null)
                    {
                        mToast = Toast.makeText(PlaybackPicture.this, resId, Toast.LENGTH_LONG);
                    }
                    mToast.setText(resId);
                    // 0 is Toast.LENGTH_SHORT, which replaces the LENGTH_LONG given at creation.
                    mToast.setDuration(0);
                    mToast.show();
                }
            });
        }
    }
    
    /**
     * Teardown for any way out of the activity.
     */
    @Override
    protected void onDestroy()
    {
        // The dialog is dismissed before the window goes away.
        dismissDialog();
        if (mSourceView != null)
        {
            mSourceView.setImageBitmap(null);
        }
        for (int i = 0; i < WINDOWCOUNT; i++)
        {
            if (mGestureView[i] != null)
            {
                mGestureView[i].setBitmap(null);
            }
        }
        // exit repeats teardown that the back path may already have run; its null checks make the
        // handle, bitmap and database steps run at most once.
        exit();
        super.onDestroy();
    }
    
    /**
     * Takes the device-list result and opens a new playback session on a worker thread, because
     * login and the SDK requests are blocking network calls.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared on every result, including cancel, so the list can be opened again.
        mIsOpenDialog = false;
        // -1 is Activity.RESULT_OK; any other request or result is ignored.
        if (requestCode != OPENDEVICE || resultCode != -1)
        {
            return;
        }
        if (!isFinishing())
        {
            final Intent nData = data;
            try
            {
                mProgressDialog =
                    ProgressDialog.show(PlaybackPicture.this,
                        getString(R.string.wait),
                        getString(R.string.connect));
                mProgressDialog.setCancelable(false);
                // Each failure below shows a toast, logs out mDevice if it is set, dismisses the
                // dialog and returns, leaving no session open.
                new Thread() {
                    public void run()
                    {
                        try
                        {
                            // A previous session is closed first, so its timer and handles are
                            // gone before mDevice is replaced.
                            if (mPlayer != null)
                            {
                                close();
                            }
                            int channelId = nData.getIntExtra("channelId", -1);
                            int channelNum = nData.getIntExtra("channelNum", 0);
                            AV_OUT_Login outLoginParam = new AV_OUT_Login();
                            // loginDevice also stores the handle in mDevice; a null result means
                            // the device could not be reached or found.
                            AV_HANDLE device = loginDevice(channelId, outLoginParam);
                            if (device == null)
                            {
                                showToast(mHelper.getMsg(outLoginParam.emErrorCode));
                                dismissDialog();
                                return;
                            }
                            // Device types that UIUtility.filtrateDevice rejects are logged out
                            // again.
                            if (UIUtility.filtrateDevice(device))
                            {
                                showToast(R.string.not_support_device);
                                if (mDevice != null)
                                {
                                    AVNetSDK.AV_Logout(mDevice);
                                    mDevice = null;
                                }
                                dismissDialog();
                                return;
                            }
                            int channelCount =
                                ((CDevice)device).getDevInfo().channelcount;
                            // channelNum is zero-based, so it must be below the device's channel
                            // count.
                            if (channelNum >= channelCount)
                            {
                                showToast(R.string.out_of_channelCount);
                                if (mDevice != null)
                                {
                                    AVNetSDK.AV_Logout(mDevice);
                                    mDevice = null;
                                }
                                dismissDialog();
                                return;
                            }
                            AV_IN_QueryUserInfo inParam =
                                new AV_IN_QueryUserInfo();
                            inParam.nChanneID =
                                nData.getIntExtra("channelNum", 0);
                            // Asks whether this login may replay the chosen channel.
                            inParam.authTpe = AuthType.REPLAY;
                            AV_OUT_QueryUserInfo outParam =
                                new AV_OUT_QueryUserInfo();
                            boolean operate =
                                AVNetSDK.AV_QuerryUserInfo(device,
                                    inParam,
                                    outParam);
                            // A failed query and a missing permission get different messages.
                            if (!operate)
                            {
                                showToast(R.string.device_login_failed);
                                if (mDevice != null)
                                {
                                    AVNetSDK.AV_Logout(mDevice);
                                    mDevice = null;
                                }
                                dismissDialog();
                                return;
                            }
                            if (!outParam.bHasPermission)
                            {
                                showToast(R.string.no_operate);
                                if (mDevice != null)
                                {
                                    AVNetSDK.AV_Logout(mDevice);
                                    mDevice = null;
                                }
                                dismissDialog();
                                return;
                            }
                            // Start and end share one date; only hours and minutes differ, and
                            // seconds are set to 0.
                            int year = nData.getIntExtra("startyear", 0);
                            int month = nData.getIntExtra("startmonth", 0);
                            int day = nData.getIntExtra("startday", 0);
                            int sHour = nData.getIntExtra("startHour", 0);
                            int sMinute = nData.getIntExtra("startMinute", 0);
                            int ehour = nData.getIntExtra("endHour", 0);
                            int eMinute = nData.getIntExtra("endMinute", 0);
                            
                            AV_IN_PlayBackByTime refInParam =
                                new AV_IN_PlayBackByTime();
                            refInParam.nChannelID =
                                nData.getIntExtra("channelNum", 0);
                            refInParam.nRecordType = 0x09;
                            refInParam.nSubType = STREAM_TYPE;
                            refInParam.netWorkListener = PlaybackPicture.this;
                            refInParam.downLoadListener = PlaybackPicture.this;
                            // Pictures are downloaded into the same folder where getPicture looks
                            // for them.
                            refInParam.FilePath = filePath;
                            refInParam.bOneFile = false;
                            refInParam.bAutoDown = false;
                            // The range runs from the chosen start to the chosen end on one day.
                            refInParam.stuStartTime =
                                new AV_Time(year,
                                    month,
                                    day,
                                    sHour,
                                    sMinute,
                                    0,
                                    0);
                            refInParam.stuEndTime =
                                new AV_Time(year,
                                    month,
                                    day,
                                    ehour,
                                    eMinute,
                                    0,
                                    0);
                            refInParam.pUserParam = 1;
                            // On success the record list comes later through onRecordInfo, which
                            // starts the timer.
                            AV_HANDLE player =
                                AVNetSDK.AV_PlayBackByTime(device, refInParam, null);
                            if (player == null)
                            {
                                showToast(mHelper.getMsg(AVNetSDK.AV_GetLastError()));
                                dismissDialog();
                                if (mDevice != null)
                                {
                                    AVNetSDK.AV_Logout(mDevice);
                                    mDevice = null;
                                }
                                return;
                            }
                            // mPlayer is set only after every check has passed, so other handlers
                            // see a session only once it is fully open.
                            mPlayer = player;
                            mDevice = device;
                            dismissDialog();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    };
                }.start();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Makes sure the record's picture is on disk, downloading it if needed, then hands it to
     * nextPicture. It can block for up to four seconds.
     */
    private void getPicture(RecordFileInfo recordFileInfo)
    {
        // The file name is based on the record's start time, so two records with the same start
        // share one file.
        String fileName = filePath + recordFileInfo.startTime.toString() + ".jpg";
        File f = new File(fileName);
        // A picture already on disk is shown without another download.
        if (f.exists())
        {
            nextPicture(recordFileInfo);
        }
        else
        {
            // bSet is cleared before the download starts, so only a signal sent after this point
            // from onDownPos or close counts.
            synchronized (mEvent)
            {
                mEvent.bSet = false;
            }
            // The SDK reports progress through onDownPos, which sets the event and notifies.
            AVNetSDK.AV_StartDownloadFile(mPlayer, recordFileInfo);
            synchronized (mEvent)
            {
                try
                {
                    // Waits at most 4000 ms.
                    mEvent.wait(2 * 2000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
            // If nothing signalled, any partial file is deleted, so the next attempt downloads
            // again instead of decoding a partial file.
            if (!mEvent.bSet)
            {
                File deleteF = new File(fileName);
                if (deleteF.exists())
                {
                    deleteF.delete();
                }
            }
            // nextPicture runs even after a timeout; with no file it cannot decode anything and
            // only moves mCurrentIndex on.
            recordFileInfo.bDownloadFinished = true;
            nextPicture(recordFileInfo);
        }
    }
    
    /**
     * Decodes the record's picture and, on the UI thread, shows it in every view and moves the
     * seek bar. mCurrentIndex goes up by one when decoding fails or when the picture has been
     * shown.
     */
    private void nextPicture(RecordFileInfo info)
    {
        String fileName =
            filePath + info.startTime.toString() + ".jpg";
        final AV_Time time = info.startTime;
        // Decoding runs on the calling thread; only the view updates are posted.
        mCurrentBitmap = createBitmap(fileName);
        if (mCurrentBitmap != null)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Checked again on the UI thread, since close or exit may have run before the
                    // post arrived.
                    if (mCurrentBitmap != null
                        && !mCurrentBitmap.isRecycled() && mPlayTimes != null)
                    {
                        try
                        {
                            mSourceView.setImageBitmap(mCurrentBitmap);
                            mSourceView.setBackgroundDrawable(mDrawable);
                            mSourceView.setAdjustViewBounds(true);
                            for (int i = 0; i < WINDOWCOUNT; i++)
                            {
                                mGestureView[i].setBitmap(mCurrentBitmap);
                                mGestureView[i].setBackgroundDrawable(mDrawable);
                            }
                            
                            // A time inside the window moves the progress; a time outside it but
                            // within the whole range moves the window.
                            int startExt =
                                ProtocolDefine.timeCmp(time,
                                    mPlayTimes.seekStartTime);
                            int endExt =
                                ProtocolDefine.timeCmp(time, mPlayTimes.seekEndTime);
                            if (startExt >= 0 && endExt <= 0)
                            {
                                mPlayTimes.currentPlayTime = time;
                                long nCurTime =
                                    ProtocolDefine.getSeconds(mPlayTimes.currentPlayTime);
                                long nStartTime =
                                    ProtocolDefine.getSeconds(mPlayTimes.seekStartTime);
                                // While the user drags the bar, the progress is not changed. For
                                // example, a window start of 10:00:00 and a picture at 10:12:30
                                // give progress 750.
                                if (!mIsTouchSeekBar)
                                {
                                    mSeekBar.setProgress((int)(nCurTime - nStartTime));
                                }
                            }
                            else
                            {
                                // Times outside the whole range leave the seek bar unchanged.
                                int cmpStart =
                                    ProtocolDefine.timeCmp(time,
                                        mPlayTimes.startTime);
                                int cmpEnd =
                                    ProtocolDefine.timeCmp(time,
                                        mPlayTimes.endTime);
                                if (cmpStart >= 0 && cmpEnd <= 0)
                                {
                                    updateNextOrPre(time);
                                }
                            }
                            // Moved forward only after a successful update, so the next timer tick
                            // fetches the following record.
                            mCurrentIndex++;
                        }
                        catch (Exception e)
                        {
                            // the index stays unchanged when showing the picture fails
                        }
                    }
                    else
                    {
                        mCurrentIndex++;
                    }
                }
            });
        }
        else
        {
            // With no bitmap the record is skipped.
            mCurrentIndex++;
        }
    }
    
    /**
     * Decodes a JPEG from disk; null means the file is missing or could not be decoded.
     */
    private Bitmap createBitmap(final String fileName)
    {
        Bitmap nBitmap = null;
        
        if (fileName != null)
        {
            try
            {
                nBitmap = BitmapFactory.decodeFile(fileName);
            }
            catch (OutOfMemoryError e)
            {
                // After running out of memory, decoding is retried at a sample size of 2, which
                // halves width and height and keeps a quarter of the pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                nBitmap = BitmapFactory.decodeFile(fileName, options);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return nBitmap;
    }
    
    /**
     * Saves the current picture under a name made from the current time to the second, and plays
     * the capture sound on success. It returns true only when the file was written.
     */
    private boolean savePicture(int index)
    {
        boolean bReslut = false;
        if (!(mPlayTimes == null || mCurrentBitmap == null))
        {
            File fPath = new File(PICTUREPATH);
            // Creates the folder if it is missing; if that fails, nothing is saved.
            if ((fPath.exists()) || (fPath.mkdir()))
            {
                Date now = new Date();
                // Two captures in the same second get the same file name.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
                String strFileName = PICTUREPATH + df.format(now) + ".jpg";
                if (UIUtility.saveBitmapToSDCard(mCurrentBitmap, strFileName))
                {
                    bReslut = true;
                    mMusicCapture.playSound(0, 0);
                }
            }
        }
        return bReslut;
    }
    
    /**
     * Turns SDK error codes into messages for showToast; it is set in initData.
     */
    private MsgHelper mHelper;
    
    /*
     * (non-Javadoc)
     * @see
     * com.mm.android.avnetsdk.param.ConnectStatusListener#onConnectStatus(com
     * .mm.android.avnetsdk.param.AV_HANDLE, boolean, java.lang.String, int,
     * java.lang.Object)
     */
    @Override
    public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline,
        String strDevIp, int devPort, Object refUserParam)
    {
        // This overload ignores every status report.
        return 0;
    }
    
    /**
     * When a player exists and the connection reports a change, the session is closed on the UI
     * thread and a disconnect message is shown.
     */
    @Override
    public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline,
        AV_HANDLE hLoginID, Object pUserParam)
    {
        if (mPlayer != null)
        {
            runOnUiThread(new Runnable() {
                public void run()
                {
                    close();
                    Toast.makeText(PlaybackPicture.this,
                        R.string.device_disconnect,
                        Toast.LENGTH_LONG).show();
                }
            });
        }
        return 0;
    }
    
    /**
     * Any download progress callback counts as done for getPicture's wait, so the waiting thread
     * wakes on the first report.
     */
    @Override
    public int onDownPos(int count, int Index)
    {
        synchronized (mEvent)
        {
            mEvent.setEvent();
            mEvent.notify();
            return 0;
        }
    }
    
    /**
     * Called by the SDK once playback by time has started, with the whole range and its records.
     * It builds mPlayTimes and the first window, then starts the picture timer.
     */
    @Override
    public void onRecordInfo(Object outParam, AV_Time startTime,
        AV_Time endTime, List<RecordFileInfo> lstRecordInfo)
    {
        // A new PlayTime replaces any earlier one, so a repeated call starts from the beginning of
        // the range.
        mPlayTimes = new PlayTime();
        mPlayTimes.startTime = startTime;
        mPlayTimes.endTime = endTime;
        mPlayTimes.allRecordList = lstRecordInfo;
        mPlayTimes.currentPlayTime = startTime;
        mPlayTimes.seekStartTime = startTime;
        // The first window starts at the range start itself, not at an aligned boundary. With a
        // length of 3600 and a start of 38832, 38832 % 3600 = 2832, so it ends at 39600 or at the
        // last record's end if that is earlier.
        long nFirstFileStartTime = ProtocolDefine.getSeconds(startTime);
        // The list must be non-empty, because the last record's end is read just below.
        long nNextHour =
            nFirstFileStartTime
                + (mPlayTime - nFirstFileStartTime % mPlayTime);
        RecordFileInfo lastRecordFile =
            lstRecordInfo.get(lstRecordInfo.size() - 1);
        long nLastFileEndTime =
            ProtocolDefine.getSeconds(lastRecordFile.endTime);
        mPlayTimes.seekEndTime =
            ProtocolDefine.getAV_Time(Math.min(nNextHour, nLastFileEndTime));
        
        List<RecordFileInfo> nSeekRecordList = new ArrayList<RecordFileInfo>();
        // The window starts at the range start, so only records crossing the window's end need
        // clipping.
        for (RecordFileInfo info : lstRecordInfo)
        {
            // Every record ending inside the window is kept as it is.
            if (ProtocolDefine.timeCmp(info.endTime, mPlayTimes.seekEndTime) <= 0)
            {
                nSeekRecordList.add(info);
            }
            else if (ProtocolDefine.timeCmp(info.startTime, mPlayTimes.seekEndTime) < 0
                && ProtocolDefine.timeCmp(info.endTime, mPlayTimes.seekEndTime) > 0)
            {
                // A copy keeps every field but ends at the window edge, so the record in
                // allRecordList is not changed.
                RecordFileInfo infotemp = new RecordFileInfo();
                infotemp.alarm = info.alarm;
                infotemp.bDownloadFinished = info.bDownloadFinished;
                infotemp.HInt = info.HInt;
                infotemp.ImportantRecID = info.ImportantRecID;
                infotemp.nAudioOrVideo = info.nAudioOrVideo;
                infotemp.nCardNo = info.nCardNo;
                infotemp.nDriveNo = info.nDriveNo;
                infotemp.nFileSize = info.nFileSize;
                infotemp.nStartCluster = info.nStartCluster;
                infotemp.RecType = info.RecType;
                infotemp.startTime = info.startTime;
                infotemp.endTime = mPlayTimes.seekEndTime;
                nSeekRecordList.add(infotemp);
            }
        }
        mPlayTimes.seekRecordList = nSeekRecordList;
        // isPlay and the pause icon are set on the UI thread together with the seek bar.
        runOnUiThread(new Runnable() {
            public void run()
            {
                mPlayTimes.isPlay = true;
                mPlayButton.setImageResource(R.drawable.playback_pause);
                updateSeek(mPlayTimes.seekStartTime,
                    mPlayTimes.seekEndTime,
                    mPlayTimes.seekRecordList);
            }
        });
        // mCurrentIndex goes back to 0 here only when an old task existed; close also sets it to 0
        // between sessions.
        if (mTimerTask != null)
        {
            mCurrentIndex = 0;
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        // A new Timer each time, since a cancelled Timer cannot be reused.
        mTimer = new Timer();
        mTimerTask = new PlayPictureTask();
        // Fires at once and then every second; each tick may block up to four seconds inside
        // getPicture.
        mTimer.scheduleAtFixedRate(mTimerTask, 0, 1000);
        
    }
    
    /**
     * Sets the seek bar's length and its shaded record clips for the window, and writes the start
     * and end labels; a null start clears everything.
     */
    private void updateSeek(AV_Time startTime, AV_Time endTime,
        List<RecordFileInfo> lstRecordInfo)
    {
        if (startTime != null)
        {
            long mStartTime = ProtocolDefine.getSeconds(startTime);
            long mEndTime = ProtocolDefine.getSeconds(endTime);
            // The bar's maximum is the window length in seconds, so progress is seconds from the
            // window start.
            long maxPro = mEndTime - mStartTime;
            final String sTime =
                String.format("%02d:%02d:%02d",
                    startTime.nHour,
                    startTime.nMinute,
                    startTime.nSecond);
            final String eTime =
                String.format("%02d:%02d:%02d",
                    endTime.nHour,
                    endTime.nMinute,
                    endTime.nSecond);
            mSeekBar.setMax(maxPro);
            // Clips are spans in seconds from the window start. The first clip is (0,0), and each
            // record start either extends the last clip or starts a new one.
            ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
            ClipRect lastClip = new ClipRect(0, 0);
            clips.add(lastClip);
            for (RecordFileInfo info : lstRecordInfo)
            {
                int start =
                    (int)(ProtocolDefine.getSeconds(info.startTime) - mStartTime);
                // A start within 3 s of the last clip's end extends it. Starts at 0, 2, 4 and 20
                // give clips 0 to 4 and 20 to 20; only start times are used.
                if (lastClip.end >= start - 3)
                {
                    lastClip.end = start;
                }
                else
                {
                    lastClip = new ClipRect(start, start);
                    clips.add(lastClip);
                }
            }
            // The clips and maximum are set on the calling thread; only the labels and the redraw
            // are posted to the UI thread.
            mSeekBar.setClipRects(clips);
            // Labels show HH:MM:SS of the window's start and end.
            runOnUiThread(new Runnable() {
                public void run()
                {
                    mStartTimeView.setText(sTime);
                    mEndTimeView.setText(eTime);
                    mSeekBar.invalidate();
                };
            });
        }
        else
        {
            // With no start time the bar and labels go back to their empty state.
            runOnUiThread(new Runnable() {
                public void run()
                {
                    mSeekBar.clear();
                    mStartTimeView.setText("00:00:00");
                    mEndTimeView.setText("00:00:00");
                    mSeekBar.invalidate();
                };
            });
        }
    }
    
    /**
     * Playback state for one session: startTime and endTime are the whole range, seekStartTime and
     * seekEndTime the seek bar window, and seekRecordList the records clipped to that window.
     * allRecordList is the full list the timer walks by index.
     */
    class PlayTime
    {
        /**
         * The last shown time inside the window; channgeTimeMode rebuilds the window around it.
         */
        public AV_Time currentPlayTime;
        
        public AV_Time startTime;
        
        public AV_Time endTime;
        
        public AV_Time seekStartTime;
        
        public AV_Time seekEndTime;
        
        public List<RecordFileInfo> seekRecordList;
        
        public List<RecordFileInfo> allRecordList;
        
        /**
         * Set true when record info arrives and flipped by the play button; the timer fetches only
         * while it is true.
         */
        public boolean isPlay = false;
        
        public void clear()
        {
            this.currentPlayTime = null;
            this.startTime = null;
            this.endTime = null;
            this.seekStartTime = null;
            this.seekEndTime = null;
            this.seekRecordList = null;
            this.allRecordList = null;
            this.isPlay = false;
        }
    }
    
    /**
     * Handles taps on a window's parent layout and on the source view: moves the highlight to the
     * tapped gesture window, then shows the control bar or restarts its countdown.
     */
    private class SmartClick implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // The source view is an ImageView, so the selection loop runs only for the parent
            // layouts.
            if (!(v instanceof ImageView))
            {
                for (int i = 0; i < WINDOWCOUNT; i++)
                {
                    if (v == mGestureLayout[i] && mChooseId != i + 1)
                    {
                        mGestureLayout[i].setBackgroundColor(CHOOSECOLOR);
                        if (mChooseId == 0)
                        {
                            mSourceLayout.setBackgroundColor(UNCHOOSECOLOR);
                        }
                        else
                        {
                            mGestureLayout[mChooseId - 1].setBackgroundColor(UNCHOOSECOLOR);
                        }
                        mChooseId = i + 1;
                        break;
                    }
                }
            }
            // The control bar is managed only once record info has arrived.
            if (mPlayTimes != null)
            {
                if (mIsHideBar)
                {
                    resetHide();
                }
                else
                {
                    mControlLayout.setVisibility(View.VISIBLE);
                    startHide();
                }
            }
        }
    }
    
    /**
     * Same selection and control-bar handling as SmartClick, for taps on the gesture images
     * themselves.
     */
    @Override
    public void onClick(View v)
    {
        for (int i = 0; i < WINDOWCOUNT; i++)
        {
            // Tapping the window that is already selected keeps the selection and only touches the
            // control bar.
            if (v == mGestureView[i] && mChooseId != i + 1)
            {
                mGestureLayout[i].setBackgroundColor(CHOOSECOLOR);
                if (mChooseId == 0)
                {
                    mSourceLayout.setBackgroundColor(UNCHOOSECOLOR);
                }
                else
                {
                    mGestureLayout[mChooseId - 1].setBackgroundColor(UNCHOOSECOLOR);
                }
                mChooseId = i + 1;
                break;
            }
        }
        if (mPlayTimes != null)
        {
            if (mIsHideBar)
            {
                resetHide();
            }
            else
            {
                mControlLayout.setVisibility(View.VISIBLE);
                startHide();
            }
        }
    }
    
    /**
     * Timer task that fetches one record's picture per tick, in list order.
     */
    private class PlayPictureTask extends TimerTask
    {
        public void run()
        {
            // mPlayTimes is set before this task is scheduled, and close cancels the task before
            // setting it to null.
            if (mPlayer != null && mPlayTimes.isPlay)
            {
                if (!mIsSeeking && !mIsTouchSeekBar)
                {
                    // Once the index passes the end of the list, ticks do nothing until a seek
                    // moves the index back.
                    if (mCurrentIndex < mPlayTimes.allRecordList.size())
                    {
                        RecordFileInfo recordFileInfo =
                            mPlayTimes.allRecordList.get(mCurrentIndex);
                        getPicture(recordFileInfo);
                    }
                }
            }
        }
    }
}
