/*
 * Shows the snapshots a device took around an alarm as a slideshow, for one push message. openPush
 * reads the device, channel, alarm time and push id from the message. It then either loads JPEGs
 * already stored in a folder for that push, or logs into the device through AVNetSDK and downloads
 * images for a window of mVideoTime seconds either side of the alarm into that folder. The SDK
 * listener callbacks onRecordInfo and onDownPos fill mListRecordInfo and the seek bar and move
 * mDownIndex forward. They hand UI work to mHandler, which a two-second Timer drives to step
 * mIndex through the images, never past mDownIndex. A down.txt marker in the folder records a
 * finished download, and checkForDown asks for confirmation before leaving while a download is
 * still running.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_DownFileListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avnetsdk.protocolstack.ProtocolDefine;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered with the SDK as the download listener and the connection listener, so SDK callbacks
 * land in onRecordInfo, onDownPos and onConnectStatus.
 */
public class PushImageActivity extends Activity implements IAV_DownFileListener, ConnectStatusListener {
    /**
     * Request code that onActivityResult accepts; a returned "msg" extra reopens the gallery for
     * that message.
     */
    private static final int OPENPUSHMESSAGE = 102;
    private static final int BASECOUNT = 100;
    /**
     * Handler message codes: REFRESHGALLERY restarts the slideshow at the first image, and
     * AUTOGALLERY is one slideshow tick.
     */
    private static final int REFRESHGALLERY = 101;
    private static final int AUTOGALLERY = 103;
    private static final int DOWNONE = 104;
    private static final int STREAM_TYPE = 0;
    /**
     * Empty marker file written into the image folder when the last image of a download arrives;
     * if it exists when the push is reopened, no further download is started.
     */
    private static final String DOWNNAME = "down.txt";
    /**
     * Folder that savePicture copies the shown image into, keeping its file name.
     */
    private static final String PICTUREPATH = "/sdcard/snapshot/";
    /**
     * Local database whose devices table supplies the login address, port and credentials for a
     * device id.
     */
    private static final String DATABASENAME = "devicechannel.db";

    private RelativeLayout mRootView;
    private RelativeLayout mTitleLayout;
    private RelativeLayout mSeekBarLayout;
    private PopupWindow mPlayTimeWindow;
    private TextView mCurrentPopTimeView;
    private TextView mStartTimeView;
    private TextView mCurrentTimeView;
    private TextView mEndTimeView;
    private ImageView mAlarmButton;
    private DVRSeekBar mSeekBar;
    private Timer mTimer;
    private GalleryTimerTask mTimerTask;
    private Bitmap mBitmap;
    private Toast mToast;

    private ProgressDialog mProgressDialog = null;
    /**
     * One entry per image in time order; entry i is shown from file mFilePath + startTime + ".jpg"
     * and matches seek bar position i.
     */
    private List<RecordFileInfo> mListRecordInfo = new ArrayList<RecordFileInfo>();
    private ImageView mImageView;
    private ImageView mPlayView;

    private boolean mIsPlaying = false;
    private boolean mIsOpenDialog = false;
    private boolean mCanRefresh = true;
    private boolean mIsPortrait = true;
    private boolean mStartDown = false;

    private int mDeviceId;
    /**
     * Index of the image on screen, which is also the seek bar progress.
     */
    private int mIndex;
    /**
     * Highest index the slideshow may advance to, raised as images finish downloading; set to len
     * + 1 when a cached folder is already complete, so playback can reach the end and wrap.
     */
    private int mDownIndex;
    private int mPortraitWidth;
    private boolean mDownOver = false;
    /**
     * -1 for a fresh download; otherwise the index of the last cached image, which is added to the
     * SDK's progress count when a download is resumed.
     */
    private int mContinueIndex = -1;

    private MsgHelper mHelper;
    private LinearLayout mMenuLayout;
    private String mCurrentMsg;
    private SQLiteDatabase mDataBase;
    private MusicTool mMusicCapture;
    private AlarmPopWindow mAlarmPopwindow;
    private String mFilePath;
    /**
     * Seconds of the window on each side of the alarm time; InitData replaces it with the stored
     * preference.
     */
    private int mVideoTime = 15;

    private AV_HANDLE mDevice;

    /**
     * Created on the main thread, so every case here runs on the UI thread even when the message
     * comes from the timer or an SDK callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case REFRESHGALLERY:
                    {
                        // Shows the first image, then restarts the timer so the first tick comes a
                        // full two seconds later, and resets the seek bar and the play button to
                        // the playing state.
                        getBitmap(0);
                        stopTimer();
                        startTimer();
                        mIndex = 0;
                        mSeekBar.setProgress(mIndex);
                        mSeekBar.invalidate();
                        mPlayView.setImageResource(R.drawable.playback_pause);
                        break;
                    }
                    case AUTOGALLERY:
                    {
                        // Ticks are ignored while the user drags the seek bar, so the drag
                        // position is not overwritten.
                        if (mCanRefresh) {
                            // The slideshow only moves onto images that have been reported as
                            // downloaded. For example, with mDownIndex 3 and mIndex 2 it moves to
                            // 3; on the next tick 3 < 3 fails and it waits.
                            if (mIndex < mDownIndex) {
                                mIndex ++;
                                if (mIndex < mListRecordInfo.size()) {
                                	Log.d("aa", "refrssh index: " + mIndex);
                                	if(getBitmap(mIndex)){
	                                	mSeekBar.setProgress(mIndex);
	                                	mSeekBar.invalidate();
	                                	AV_Time curTime = mListRecordInfo.get(mIndex).startTime;
	                                    String text = String.format("%02d:%02d:%02d", curTime.nHour, curTime.nMinute, curTime.nSecond);
	                                    mCurrentTimeView.setText(text);
                                	} else {
                                		// The file could not be decoded yet, for example because
                                		// it is still being written, so the index steps back and
                                		// the same image is tried again on the next tick.
                                		mIndex --;
                                	}
                                } else if (mIndex == mListRecordInfo.size()) {
                                	// One past the last image, reachable only when mDownIndex
                                	// exceeds the last index. For example, with 5 images,
                                	// mDownIndex 6 and mIndex 4, the index becomes 5 == size, so
                                	// playback stops and goes back to the first image.
                                	mIndex = 0;
                                	mPlayView.setImageResource(R.drawable.playback_play);
                                	mIsPlaying = false;
                                	getBitmap(mIndex);
                                	mSeekBar.setProgress(mIndex);
                                	mSeekBar.invalidate();
                                } else {
                                	// Past the end of the list: the index steps back to stay in
                                	// range.
                                	mIndex --;
                                }
                            }
                        }
                        break;
                    }
                }
            } catch(Exception e) {
                // Any failure in a tick is only logged, so a bad index or file does not stop the
                // handler.
                e.printStackTrace();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Safe to call from worker threads because it posts to the UI thread. A single Toast is
     * reused, so a new message replaces the one on screen rather than queueing behind it.
     */
    private void showToast(final int id){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mToast == null) {
                    mToast = Toast.makeText(PushImageActivity.this, id, Toast.LENGTH_LONG);
                }
                mToast.setText(id);
                mToast.setDuration(Toast.LENGTH_SHORT);
                mToast.show();
            }
        });
    }

    /**
     * A "msg" extra in the launching intent opens that push as soon as the views exist; InitData
     * must run before InitUI because InitUI reads mIsPortrait.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        UIUtility.parseConfigXml(this);
        UIUtility.checkInit(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.push_image);
        InitData();
        InitUI();

        String msg = getIntent().getStringExtra("msg");
        if (msg != null) {
            openPush(msg);
        }
    }

    /**
     * Back goes through checkForDown so the user is asked to confirm before leaving a running
     * download.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            checkForDown(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Orientation changes are handled here by relaying out the views. The alarm popup is dismissed
     * first because its size and offset were computed for the old orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(mAlarmPopwindow != null){
            mAlarmPopwindow.dismiss();
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mIsPortrait = false;
            getWidthScreen();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mIsPortrait = true;
            getHeightScreen();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * clear closes the database, logs out of the device and stops the timer before the bitmap is
     * recycled.
     */
    @Override
    protected void onDestroy() {
        clear();
        clearBitmaps();
        dismissDialog();
        super.onDestroy();
        System.gc();
    }

    /**
     * The menu key only toggles the seek bar; returning false keeps the options menu from showing.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        showOrHideSeekBar();
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A placeholder item is added so the options menu exists and onMenuOpened is reached.
        menu.add("menu");
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Any activity result clears mIsOpenDialog, even when no message comes back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mIsOpenDialog = false;
        if ((requestCode == OPENPUSHMESSAGE) && (resultCode == RESULT_OK)) {
            String msg = data.getStringExtra("msg");
            openPush(msg);
        }
    }

    /**
     * mPortraitWidth is the shorter screen side whatever the current orientation, e.g. 480 on a
     * 480x800 or an 800x480 display; openAlarmOut sizes the popup from it.
     */
    private void InitData() {
        Display display = getWindowManager().getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        mIsPortrait = screenWidth <= screenHeight ? true : false;
        if (mIsPortrait) {
            mPortraitWidth = screenWidth;
        } else {
            mPortraitWidth = screenHeight;
        }
        // Placeholder entry that keeps the list non-empty before any push is opened.
        RecordFileInfo info = new RecordFileInfo();
        mListRecordInfo.add(info);

        mHelper = MsgHelper.instance();
        mDataBase = openOrCreateDatabase(DATABASENAME, MODE_PRIVATE, null);

        mMusicCapture = new MusicTool(this);
        mMusicCapture.SetRes(STREAM_TYPE, R.raw.capture);

        SharedPreferences setting = getSharedPreferences("dss_config", 0);
        // Preference index 0..4 maps to 15, 30, 60, 120 or 300 seconds; the default 1 gives 30,
        // and any other value leaves 15.
        int timeMode = setting.getInt("pushTime", 1);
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
                mVideoTime = 2 * 60;
                break;
            case 4:
                mVideoTime = 5 * 60;
                break;
        }
    }

    /**
     * First tick after 2 s, then every 2 s. Callers stop any previous timer first, since a second
     * timer would double the tick rate.
     */
    private void startTimer() {
        mTimer = new Timer();
        mTimerTask = new GalleryTimerTask();
        mTimer.scheduleAtFixedRate(mTimerTask, 2000, 2000);
        mIsPlaying = true;
    }

    private void stopTimer() {
        if (mTimerTask != null){
            mTimerTask.cancel();
            mTimerTask = null;
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Runs on the Timer thread, so it only posts a message and leaves all view changes to
     * mHandler; while paused the timer keeps running and the ticks are dropped.
     */
    private class GalleryTimerTask extends TimerTask {
        @Override
        public void run() {
            if (mIsPlaying) {
                mHandler.sendEmptyMessage(AUTOGALLERY);
            }
        }
    }

    /**
     * Order matters: the database is closed and the device logged out, then the timer is stopped
     * so no more ticks are posted.
     */
    private void clear() {
        if (mDataBase != null && mDataBase.isOpen()) {
            mDataBase.close();
            mDataBase = null;
        }

        if (mDevice != null) {
            AVNetSDK.AV_Logout(mDevice);
            mDevice = null;
        }
        stopTimer();
    }

    private void clearBitmaps(){
        if(mBitmap != null){
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Copies the image file for index into PICTUREPATH under its own file name. Returns false when
     * the folder cannot be created or the source file is missing, and true only when forTransfer
     * reports more than zero bytes. The capture sound plays after any copy attempt, even a failed
     * one.
     */
    private boolean savePicture(int index){
        boolean result=false;
        File fPath = new File(PICTUREPATH);
        if (!fPath.exists()) {
            if(!fPath.mkdir()){
                return result;
            }
        }
        String oldFilePath = mFilePath + mListRecordInfo.get(index).startTime.toString() + ".jpg";
        File srcFile = new File(oldFilePath);
        if(!srcFile.exists()){
            return result;
        }
        // Keeps only the part after the last '/', so ".../120000.jpg" becomes PICTUREPATH +
        // "120000.jpg".
        String newFileName = PICTUREPATH + oldFilePath.substring(oldFilePath.lastIndexOf("/") + 1);
        File destFile = new File(newFileName);
        long size = 0;
        try {
            size = UIUtility.forTransfer(srcFile, destFile);
            if (size > 0){
                result = true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        mMusicCapture.playSound(STREAM_TYPE, 0);
        return result;
    }

    private void InitUI() {
        mRootView = (RelativeLayout) findViewById(R.id.push_image_root);
        mTitleLayout = (RelativeLayout) findViewById(R.id.push_image_title);
        Button backButton = (Button) findViewById(R.id.title_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkForDown(0);
            }
        });

        TextView titleText = (TextView) findViewById(R.id.title_center);
        titleText.setText(R.string.push_image);

        mImageView = (ImageView) findViewById(R.id.push_image_gallery);
        mImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showOrHideSeekBar();
                return false;
            }
        });

        mSeekBarLayout = (RelativeLayout) findViewById(R.id.push_image_seekbar);
        mPlayView = (ImageView) findViewById(R.id.seekbar_play);
        mPlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only flips the flag and the icon; the timer keeps running, and its ticks are
                // simply not posted while paused.
                if (mIsPlaying) {
                    mPlayView.setImageResource(R.drawable.playback_play);
                    mIsPlaying = false;
                } else {
                    mPlayView.setImageResource(R.drawable.playback_pause);
                    mIsPlaying = true;
                }
            }
        });

        // Time bubble shown above the seek bar thumb while dragging; onProgressChanged moves it
        // along with the thumb.
        mCurrentPopTimeView = new TextView(getApplicationContext());
        mCurrentPopTimeView.setBackgroundResource(R.drawable.playtime);
        mCurrentPopTimeView.setGravity(Gravity.CENTER);
        mCurrentPopTimeView.setPadding(0, 0, 0, 20);
        mCurrentPopTimeView.setText("00:00:00");
        mPlayTimeWindow = new PopupWindow(mCurrentPopTimeView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mPlayTimeWindow.setOutsideTouchable(true);

        mStartTimeView = (TextView)findViewById(R.id.seekbar_startTime);
        mCurrentTimeView = (TextView)findViewById(R.id.seekbar_currentTime);
        mEndTimeView = (TextView)findViewById(R.id.seekbar_endTime);

        mSeekBar = (DVRSeekBar) findViewById(R.id.seekbar_bar);
        // The fields persist across drag callbacks. location holds the bar's screen position,
        // popWidth holds the thumb drawable's width and thumbWidth holds half the bubble
        // drawable's width; the two drawable sizes are read once, on the first drag.
        mSeekBar.setOnSeekBarChangeListener(new DVRSeekBar.OnDVRSeekBarChangeListener() {
            int y = 0;
            int popWidth = 0;
            int thumbWidth = 40;
            int[] location = new int[2];
            @Override
            public void onStopTrackingTouch(DVRSeekBar seekbar) {
                if (mPlayTimeWindow != null && mPlayTimeWindow.isShowing()) {
                    mPlayTimeWindow.dismiss();
                }
                mCanRefresh = true;
            }

            @Override
            public void onStartTrackingTouch(DVRSeekBar seekbar, float xPosition, float yPosition) {
                // Stops auto-advance for the length of the drag; onStopTrackingTouch sets it back.
                mCanRefresh = false;
                // With only the placeholder or a single image there is nothing to scrub, so no
                // bubble is shown.
                if (mListRecordInfo.size() > 1) {
                    if (popWidth == 0) {
                        Drawable thumbDrawable = getResources().getDrawable(R.drawable.thumb);
                        popWidth = thumbDrawable.getIntrinsicWidth();
                        Drawable playTimeDrawable = getResources().getDrawable(R.drawable.playtime);
                        thumbWidth = playTimeDrawable.getIntrinsicWidth()/2;
                    }
                    seekbar.getLocationOnScreen(location);
                    // Bubble x = touch x + bar's screen x - half the bubble + half the thumb,
                    // which centres it over the thumb. Its y sits the thumb width plus 26 px above
                    // the bar's top.
                    int count = (int) xPosition + location[0] - thumbWidth;
                    y = location[1] - 26 - popWidth;
                    mPlayTimeWindow.showAtLocation(mRootView, Gravity.TOP | Gravity.LEFT, popWidth / 2 + count, y);
                }
            }

            @Override
            public void onProgressChanged(DVRSeekBar seekbar, float xPosition, float yPosition) {
                if (mListRecordInfo.size() > 1) {
                    // Progress is truncated to an image index. The bitmap is decoded only when the
                    // index changes, so small moves within one step do not decode the same file
                    // again.
                    int curIndex = (int) seekbar.getProgress();

                    if (curIndex < mListRecordInfo.size()) {
                    	if (curIndex != mIndex) {
	                    	mIndex = curIndex;
	                        getBitmap(curIndex);
                        }
                        
                        // Uses the location and y captured in onStartTrackingTouch, so the bubble
                        // follows the finger horizontally at a fixed height.
                        int count = (int) xPosition + location[0] - thumbWidth;
                        AV_Time curTime = mListRecordInfo.get(curIndex).startTime;
                        String strDateString = String.format("%02d:%02d:%02d", curTime.nHour, curTime.nMinute, curTime.nSecond);
                        mCurrentPopTimeView.setText(strDateString);
                        mCurrentTimeView.setText(strDateString);
                        mPlayTimeWindow.update(popWidth / 2 + count, y, -1, -1);
                    }
                }
            }
        });

        mMenuLayout = (LinearLayout) findViewById(R.id.push_image_menu);
        ImageView saveButton = (ImageView) findViewById(R.id.push_image_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs an image on screen; otherwise the tap is ignored without a toast.
                if ((mListRecordInfo.size() > 0) && (mBitmap != null)) {
                    if (savePicture(mIndex)) {
                        showToast(R.string.snapshot);
                    } else {
                        showToast(R.string.snapshot_failed);
                    }
                }
            }
        });

        mAlarmButton = (ImageView) findViewById(R.id.push_image_alarm);
        mAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAlarmOut(v);
            }
        });

        ImageView switchButton = (ImageView) findViewById(R.id.push_image_switch);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch button leads to playback, and the change button leads to live view.
                pushPlayBack(mCurrentMsg);
            }
        });

        ImageView channgeButton = (ImageView) findViewById(R.id.push_image_channge);
        channgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushRealPlay(mCurrentMsg);
            }
        });
        // Initial layout follows the orientation InitData detected.
        if (mIsPortrait) {
            getHeightScreen();
        } else {
            getWidthScreen();
        }
    }

    /**
     * Only in landscape, where the seek bar overlays the image; in portrait it always stays
     * visible.
     */
    private void showOrHideSeekBar(){
        if (!mIsPortrait) {
            if (mSeekBarLayout.getVisibility() == View.VISIBLE) {
                mSeekBarLayout.setVisibility(View.GONE);
            } else {
                mSeekBarLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Portrait layout: title shown, menu as a bottom row, seek bar just above it, and the image
     * filling the space between the title and the seek bar.
     */
    private void getHeightScreen() {
        mTitleLayout.setVisibility(View.VISIBLE);
        LayoutParams menuParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mMenuLayout.setOrientation(LinearLayout.HORIZONTAL);
        mMenuLayout.setLayoutParams(menuParams);
        mMenuLayout.setBackgroundResource(R.drawable.playback_menu);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ABOVE, R.id.push_image_menu);
        params.setMargins(20, 20, 20, 20);
        mSeekBarLayout.setLayoutParams(params);
        mSeekBarLayout.setBackgroundResource(0);
        mSeekBarLayout.setVisibility(View.VISIBLE);

        LayoutParams gParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gParams.addRule(RelativeLayout.ABOVE, R.id.push_image_seekbar);
        gParams.addRule(RelativeLayout.BELOW, R.id.push_image_title);
        mImageView.setLayoutParams(gParams);
    }

    /**
     * Landscape layout: title hidden, menu as a right-hand column, image filling the space left of
     * it, and the seek bar overlaid at the bottom with its own background and brought to the
     * front.
     */
    private void getWidthScreen() {
        mTitleLayout.setVisibility(View.GONE);
        LayoutParams menuParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        menuParams.setMargins(20, 20, 20, 20);
        mMenuLayout.setOrientation(LinearLayout.VERTICAL);
        mMenuLayout.setBackgroundResource(0);
        mMenuLayout.setLayoutParams(menuParams);

        LayoutParams gParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        gParams.addRule(RelativeLayout.LEFT_OF, R.id.push_image_menu);
        mImageView.setLayoutParams(gParams);

        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.LEFT_OF, R.id.push_image_menu);
        params.setMargins(20, 0, 20, 20);
        mSeekBar.invalidate();
        mSeekBarLayout.setLayoutParams(params);
        mSeekBarLayout.setBackgroundResource(R.drawable.seekbar_bg);
        mSeekBarLayout.setVisibility(View.VISIBLE);
        mSeekBarLayout.bringToFront();
    }

    /**
     * Index is the number of images the SDK has finished in this download and count is the total
     * it expects. Returns 0 whatever happens.
     */
    @Override
    public int onDownPos(int count, int Index) {
    	Log.d("aa", "count: "+count+" Index: "+Index);
        int nIndex = Index;
        // For a resumed download the count is offset by the cached images. For example, with 4
        // cached images mContinueIndex is 3, so Index 2 gives mDownIndex 5.
        if (mContinueIndex != -1) {
            nIndex = mContinueIndex + Index;
        }
        // When the last image arrives, the marker file is created next to the images so the next
        // open of this push skips the download.
        if (Index == count) {
            mDownOver = true;
            String FilePath = mFilePath + mListRecordInfo.get(Index-1).startTime.toString() + ".jpg";
            String newFileName = FilePath.substring(0, FilePath.lastIndexOf("/") + 1) + DOWNNAME;
            File srcFile = new File(newFileName);
            if(!srcFile.exists()) {
                try {
                    srcFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        mDownIndex = nIndex;
        // The first image marks the download as started, which makes checkForDown ask before
        // leaving. Only a fresh download starts the slideshow here, because a resumed one was
        // already started from the cache.
        if (Index == 1) {
            mStartDown = true;
            if (mContinueIndex == -1) {
                mHandler.sendEmptyMessage(REFRESHGALLERY);
            }
        } else {
            mHandler.sendEmptyMessage(DOWNONE);
        }
        return 0;
    }

    /**
     * Decodes the image for index and shows it, returning whether a bitmap was produced. A missing
     * or undecodable file leaves the placeholder drawable and returns false, which the AUTOGALLERY
     * tick uses to retry.
     */
    private boolean getBitmap(int index){
    	BitmapFactory.Options options = new BitmapFactory.Options();
    	options.inSampleSize = 2; 
        String fileName = mFilePath + mListRecordInfo.get(index).startTime.toString() + ".jpg";
        boolean result = false;
        try {
        	mBitmap = BitmapFactory.decodeFile(fileName);
	        if (mBitmap != null) {
                int tempW = mBitmap.getWidth();
                int tempH = mBitmap.getHeight();
                // Images with a side under 400 px are decoded once more before being shown.
                if(tempW < 400 || tempH < 400){
                    mBitmap.recycle();
                    mBitmap = BitmapFactory.decodeFile(fileName, null);
                } 
	        	mImageView.setImageBitmap(mBitmap);
	        	mImageView.setAdjustViewBounds(true);
	        	result = true;
	        	Log.d("aa", "create index: "+index);
	    	} else {
	    		mImageView.setImageResource(R.drawable.local_default);
	    		mImageView.setScaleType(ImageView.ScaleType.CENTER);
	            mImageView.setAdjustViewBounds(false);
	    		result = false;
	    	}
        } catch (OutOfMemoryError e) {
        	// On running out of memory the file is decoded again at quarter size: inSampleSize 4
        	// divides each side by 4, e.g. 1920x1080 becomes 480x270.
        	if (mBitmap != null) {
		        mBitmap.recycle();
		        mBitmap = null;
	    	}
        	options.inSampleSize = 4;
            mBitmap = BitmapFactory.decodeFile(fileName, options);
	        mImageView.setImageBitmap(mBitmap);
	        mImageView.setAdjustViewBounds(true);
	        result = true;
	        Log.d("aa", "create index: "+index);
        	e.printStackTrace();
        } catch (Exception e) {
        	// Any other failure clears the bitmap and shows the placeholder, like a missing file.
        	if (mBitmap != null) {
		        mBitmap.recycle();
		        mBitmap = null;
	    	}
        	mImageView.setImageResource(R.drawable.local_default);
    		mImageView.setScaleType(ImageView.ScaleType.CENTER);
            mImageView.setAdjustViewBounds(false);
	        result = false;
	        e.printStackTrace();
        }
        return result;
    }

    /**
     * Called with the images the SDK found for the requested window, and it sets up the list and
     * the seek bar for them.
     */
    @Override
    public void onRecordInfo(Object outParam, AV_Time startTime, AV_Time endTime, List<RecordFileInfo> lstRecordInfo) {
        if (!mListRecordInfo.isEmpty()) {
            // A non-empty list means a resumed download. The resume began at the last cached
            // image's time, so that entry is removed before the new list is appended, which keeps
            // it from appearing twice.
            mListRecordInfo.remove(mListRecordInfo.size() - 1);
            mListRecordInfo.addAll(lstRecordInfo);
            // Clip ranges are seconds relative to the first image. For example, with a first image
            // at 10:00:00, an entry from 10:00:05 to 10:00:07 gives (5, 7).
            long mStartTime = ProtocolDefine.getSeconds(mListRecordInfo.get(0).startTime);
            final ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
            for (int i=0; i<mListRecordInfo.size(); i++) {
                int start = (int) (ProtocolDefine.getSeconds(mListRecordInfo.get(i).startTime) - mStartTime);
                int end = (int) (ProtocolDefine.getSeconds(mListRecordInfo.get(i).endTime) - mStartTime);
                ClipRect cp = new ClipRect(start, end);
                clips.add(cp);
            }
            mSeekBar.setClipRects(clips);
            final String eTime = String.format("%02d:%02d:%02d", endTime.nHour, endTime.nMinute, endTime.nSecond);
            // Seek bar maximum and end label are updated on the UI thread; the start label keeps
            // the time of the first cached image.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSeekBar.setMax(mListRecordInfo.size());
                    mEndTimeView.setText(eTime);
                    mSeekBar.invalidate();
                }
            });
        } else {
            // Fresh download: the SDK's list object becomes the gallery list itself, and a single
            // clip covers positions 0 to size.
            mListRecordInfo = lstRecordInfo;
            final int size = lstRecordInfo.size();
            mSeekBar.setMax(size);
            ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
            ClipRect cp = new ClipRect(0, size);
            clips.add(cp);
            mSeekBar.setClipRects(clips);
            final String sTime = String.format("%02d:%02d:%02d", startTime.nHour, startTime.nMinute, startTime.nSecond);
            final String eTime = String.format("%02d:%02d:%02d", endTime.nHour, endTime.nMinute, endTime.nSecond);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mStartTimeView.setText(sTime);
                    mEndTimeView.setText(eTime);
                    mCurrentTimeView.setText(sTime);
                    mSeekBar.invalidate();
                }
            });
        }
    }

    /**
     * Needs a logged-in device, and only one popup can be open at a time; the dismiss listener
     * clears mIsOpenDialog again.
     */
    private void openAlarmOut(View v) {
        if (mDevice == null){
            return;
        }

        if (mIsOpenDialog){
            return;
        }
        int xoff = 0;
        int yoff = 0;
        int width = 0;
        int height = 0;
        // Portrait: full shorter-side width at two-thirds height, e.g. 480 gives 480x320.
        // Landscape: three-quarters width, e.g. 360x320.
        if (mIsPortrait) {
        	width = mPortraitWidth;
            height = mPortraitWidth *2/3;
        } else {
        	width = mPortraitWidth *3/4;
            height = mPortraitWidth *2/3;
            // In landscape the popup is moved left of the menu column by half the gap between the
            // column and the button, plus its own width and 20 px, and raised by the button's
            // height.
            xoff = -((mMenuLayout.getWidth() - v.getWidth())/2 + width + 20);
            yoff = -v.getHeight();
        }
        mAlarmPopwindow = new AlarmPopWindow(this, mDataBase, mHelper, mDevice, mDeviceId);
        mAlarmPopwindow.showPopWindow(v, width, height, xoff, yoff);
        mIsOpenDialog = true;
        mAlarmPopwindow.setDismissListener(new AlarmPopWindow.PopDismissListener() {
            @Override
            public void onDismiss() {
                mIsOpenDialog = false;
            }
        });
    }

    /**
     * Goes to live view, asking first if a download is still running.
     */
    private void pushRealPlay(String msg){
        checkForDown(2);
    }

    /**
     * Playback needs mounted external storage with more than 30 MB free; otherwise only a toast is
     * shown.
     */
    private void pushPlayBack(String msg){
        String sdState = Environment.getExternalStorageState();
        if (sdState.equals(Environment.MEDIA_MOUNTED)) {
            if(checkSDCard()){
                checkForDown(1);
            } else {
                showToast(R.string.playBack_sdcard_small);
            }
        } else {
            showToast(R.string.playBack_noSDCard);
        }
    }

    /**
     * Reuses the launching intent with the current message, type 1 and the noRecord flag, then
     * exit logs out and finishes this screen.
     */
    private void goRealPlay(boolean noRecord){
        Intent i = getIntent();
        i.putExtra("msg", mCurrentMsg);
        i.putExtra("type", 1);
        i.putExtra("noRecord", noRecord);
        i.setClass(this, PushRealPlayActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        exit();
    }

    /**
     * Same hand-off as goRealPlay but to the playback screen, without the type and noRecord
     * extras.
     */
    private void goPlayBack(){
        Intent i = getIntent();
        i.putExtra("msg", mCurrentMsg);
        i.setClass(this, PushPlayBackActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        exit();
    }

    private boolean checkSDCard(){
        File path = Environment.getExternalStorageDirectory();
        StatFs statFs = new StatFs(path.getPath());
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        long availableSize = availableBlocks * blockSize;
        // 30 * 1024 * 1024 = 31457280 bytes; exactly that much free space still counts as too
        // little.
        long requireSize = 30 * 1024 * 1024;
        if(availableSize > requireSize){
            return true;
        }
        return false;
    }

    /**
     * mode 0 leaves, 1 opens playback and 2 opens live view.
     */
    private void checkForDown(final int mode){
        // Confirmation is asked only while a download has started and has not delivered its last
        // image; Cancel keeps the user here.
        if (mStartDown && !mDownOver){
            new AlertDialog.Builder(PushImageActivity.this).setTitle(
                    R.string.dahua).setMessage(R.string.push_image_notover).setCancelable(false)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (mode){
                                        case 0:
                                            exit();
                                            break;
                                        case 1:
                                            goPlayBack();
                                            break;
                                        case 2:
                                            goRealPlay(false);
                                            break;
                                    }
                                }
                            })
                    .setNegativeButton(
                            R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        } else {
            switch (mode){
                case 0:
                    exit();
                    break;
                case 1:
                    goPlayBack();
                    break;
                case 2:
                    goRealPlay(false);
                    break;
            }
        }
    }

    /**
     * clear comes before finish, so the SDK session and timer end with this screen.
     */
    private void exit(){
        clear();
        finish();
    }

    /**
     * Returns the paths of the .jpg files in path in ascending numeric name order. Matching of the
     * extension ignores case, so the down.txt marker is never listed. Returns null when path is
     * null or the folder cannot be listed, and an empty list when it holds no JPEGs.
     */
    private ArrayList<String> getFilePath(String path){
        ArrayList<String> paths = null;
        if (path != null) {
            File file = new File(path);
            File[] fileList = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().toLowerCase().endsWith(".jpg");
                }
            });
            if (fileList != null) {
                int length = fileList.length;
                paths = new ArrayList<String>();
                for (int i = 0; i < length; i++) {
                    paths.add(fileList[i].getPath());
                }
                sort(paths);
            }
        }
        return paths;
    }

    /**
     * Bubble sort by the numeric value of each file name without its extension; image names use
     * the yyyyMMddHHmmss pattern, so numeric order is time order. A non-numeric name throws
     * NumberFormatException.
     */
    private void sort(ArrayList<String> list){

        for (int i=0; i<list.size(); i++) {
            for (int j=0; j<list.size()-i-1; j++) {
                String path1 = getFileNameByPath(list.get(j));
                String path2 = getFileNameByPath(list.get(j + 1));
                Long key1 = Long.parseLong(path1);
                Long key2 = Long.parseLong(path2);
                if (key1 > key2) {
                    String tempPath = list.get(j);
                    list.set(j, list.get(j + 1));
                    list.set(j + 1, tempPath);
                }
            }
        }
    }

    /**
     * Text between the last '/' and the last '.', e.g. "a/b/123.jpg" gives "123".
     */
    private String getFileNameByPath(String path) {
        if (path != null)
            return path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
        return null;
    }

    /**
     * Resets everything tied to the previous push. The list is emptied entirely, placeholder
     * included, so onRecordInfo takes its fresh-download branch unless cached images are added
     * first.
     */
    private void resert(){
        clearBitmaps();
        mListRecordInfo.clear();
        mStartTimeView.setText("00:00:00");
        mEndTimeView.setText("00:00:00");
        mCurrentTimeView.setText("00:00:00");
        mSeekBar.clear();
        mStartDown = false;
        mDownOver = false;
        mContinueIndex = -1;
    }

    /**
     * Parses strDateTime with strFormat and copies the fields into an AV_Time. Calendar months
     * count from 0, hence the + 1: a parsed March becomes 3.
     */
    private AV_Time getTimeByString(String strDateTime, String strFormat){
        SimpleDateFormat format = new SimpleDateFormat(strFormat);
        Date date = null;
        try {
            date = format.parse(strDateTime);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar. get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int seconds = calendar.get(Calendar.SECOND);
        AV_Time alarmTime = new AV_Time(year, month, day, hour, minute, seconds, 0);
        return alarmTime;
    }

    /**
     * Shows a non-cancelable progress dialog and resets state on the UI thread, then does the file
     * and network work on a new thread.
     */
    private void openPush(final String msg) {
        mCurrentMsg = msg;
        mProgressDialog = ProgressDialog.show(PushImageActivity.this,
                getString(R.string.wait), getString(R.string.connect));
        mProgressDialog.setCancelable(false);
        resert();
        new Thread() {
            public void run() {
                String strDevID = null;
                String strChnNum = null;
                String strDateTime = null;
                String pushId = null;
                // Fields are separated by "::": index 1 is the device id, 2 the channel, 4 the
                // alarm time as yyyy-MM-dd HH:mm:ss, and 5 the push id.
                String[] pushMsg = msg.split("::");

                strDevID = pushMsg[1];
                mDeviceId = Integer.parseInt(strDevID);
                strChnNum = pushMsg[2];
                strDateTime = pushMsg[4];
                pushId = pushMsg[5];

                AV_Time alarmTime = getTimeByString(strDateTime, "yyyy-MM-dd HH:mm:ss");

                // The window is the alarm time ± mVideoTime seconds; with 30, an alarm at 12:00:00
                // gives 11:59:30 to 12:00:30.
                long nAlarmSec = ProtocolDefine.getSeconds(alarmTime);
                long nPBStartSec = nAlarmSec - mVideoTime;
                long nPBEndSec = nAlarmSec + mVideoTime;
                AV_Time startTime = ProtocolDefine.getAV_Time(nPBStartSec);
                AV_Time endTime = ProtocolDefine.getAV_Time(nPBEndSec);

                SharedPreferences setting = getSharedPreferences("demoDevice", 0);
                String isInit = setting.getString("pushId", null);
                // Keeps the package's last segment including its dot, e.g. "a.b.c" gives ".c".
                String path = getPackageName();
                path = path.substring(path.lastIndexOf("."));
                // One folder per stored push id, message push id and alarm time, so reopening the
                // same alarm finds its earlier images.
                mFilePath = "sdcard/" + path + "/pushImage/" + isInit + "/" + pushId + "/" + alarmTime.toString() + "/";
                File fPath = new File(mFilePath);
                // The folder exists, so the cached images are loaded first; a download follows
                // only if the marker file is absent.
                if (fPath.exists()) {
                    final ArrayList<String> imagePaths = getFilePath(mFilePath);
                    int len = imagePaths.size();
                    if (len > 0) {
                        mSeekBar.setMax(len);
                        for (int i=0; i<len; i++) {
                            String fileName = imagePaths.get(i);
                            String strDateString = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
                            AV_Time fileTime = getTimeByString(strDateString,"yyyyMMddHHmmss");
                            RecordFileInfo info = new RecordFileInfo();
                            info.startTime = fileTime;
                            info.endTime = fileTime;
                            mListRecordInfo.add(info);
                            
							
							// The first and last images set the start and end labels; the UI
							// thread applies them.
							if( i == 0 ){
								
								final String sTime = String.format("%02d:%02d:%02d", fileTime.nHour, fileTime.nMinute, fileTime.nSecond);
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										
										mStartTimeView.setText(sTime);
										mCurrentTimeView.setText(sTime);
									}
								});
							}
							
							if( i == len-1 ){
								final String eTime = String.format("%02d:%02d:%02d", fileTime.nHour, fileTime.nMinute, fileTime.nSecond);
								mHandler.post(new Runnable() {
									
									@Override
									public void run() {
										
										mEndTimeView.setText(eTime);
									}
								});
							}
                        }
                        
                        // Without the marker, the last download did not finish, so it resumes from
                        // the last cached image's time as long as that is before the window's end.
                        File file = new File(mFilePath + DOWNNAME);
                        if (!file.exists()) {
                            String fileName = imagePaths.get(len - 1);
                            String strDateString = fileName.substring(
                                    fileName.lastIndexOf("/") + 1,
                                    fileName.lastIndexOf("."));
                            AV_Time fileTime = getTimeByString(strDateString,"yyyyMMddHHmmss");
                            if (ProtocolDefine.timeCmp(endTime, fileTime) > 0) {
                                mContinueIndex = len - 1;
                                downLoadByThread(strDevID, strChnNum, mFilePath, fileTime, endTime);
                            } 
                        } else {
                            // Marker present: every image is on disk, so mDownIndex is past the
                            // end to allow the wrap-around. The alarm button is disabled and
                            // faded, and one clip covers all images.
                            mDownIndex = len + 1;
                            ArrayList<ClipRect> clips = new ArrayList<ClipRect>();
                            ClipRect cp = new ClipRect(0, len);
                            clips.add(cp);
                            mSeekBar.setClipRects(clips);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mAlarmButton.setEnabled(false);
                                    mAlarmButton.startAnimation(Alpha());
                                    mSeekBar.invalidate();
                                }
                            });
                        }
                        // The slideshow starts from the cached images whether or not a resumed
                        // download follows.
                        mHandler.sendEmptyMessage(REFRESHGALLERY);
                    } else {
                        showToast(R.string.noRecord);
                    }
                    dismissDialog();
                } else {
                    // Nothing cached: the whole window is downloaded, and the slideshow starts
                    // from onDownPos when the first image arrives.
                    downLoadByThread(strDevID, strChnNum, mFilePath, startTime, endTime);
                }
            }
        }.start();
    }

    private void dismissDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Fades a view to 30 % opacity over 100 ms and keeps it faded once the animation ends.
     */
    private Animation Alpha() {
        Animation aniAlp = new AlphaAnimation(1F, 0.3F);
        aniAlp.setDuration(100);
        aniAlp.setInterpolator(new AccelerateDecelerateInterpolator());
        aniAlp.setFillEnabled(true);
        aniAlp.setFillAfter(true);
        return aniAlp;
    }

    /**
     * Runs on openPush's worker thread and blocks on each SDK call: login, replay permission
     * check, then download by time. Each failure path ends by showing a dialog or a toast, or by
     * moving to live view.
     */
    private void downLoadByThread(String strDevID, String strChnNum, String filePath,
            AV_Time startTime, AV_Time endTime){
        AV_IN_Login inLoginParm = null;
        AV_OUT_Login outLoginParam = null;

        // If several rows matched, the last row read would supply the login parameters.
        String sql = "select ip, port, username, password, devicename from devices where id = ?";
        Cursor cursor = mDataBase.rawQuery(sql, new String[]{strDevID});
        while (cursor.moveToNext()) {
            inLoginParm = new AV_IN_Login();
            outLoginParam = new AV_OUT_Login();
            inLoginParm.strDevIP = cursor.getString(0);
            inLoginParm.nDevPort = Integer.parseInt(cursor.getString(1));
            inLoginParm.strUsername = cursor.getString(2);
            inLoginParm.strPassword = cursor.getString(3);
            inLoginParm.nSpecCap = 0;
            inLoginParm.connStatusListener = this;
        }
        cursor.close();

        // No matching device row: the user sees an error and the progress dialog closes.
        if (inLoginParm == null) {
            showToast(R.string.exception_error);
            dismissDialog();
            return;
        }

        // On failure the SDK's error code in outLoginParam is turned into a message by MsgHelper.
        mDevice = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
        if (null == mDevice) {
            showMyDialog(mHelper.getMsg(outLoginParam.emErrorCode));
        } else {

            // Devices that UIUtility.filtrateDevice flags get an unsupported-device dialog instead
            // of a download.
            boolean isFiltrated = UIUtility.filtrateDevice(mDevice);
            if (isFiltrated) {
                showMyDialog(R.string.not_support_device);
                return;
            }

            // Checks replay permission on the channel. Without it the screen moves to live view
            // with noRecord set.
            AV_IN_QueryUserInfo inParam1 = new AV_IN_QueryUserInfo();
            inParam1.nChanneID = Integer.parseInt(strChnNum);
            inParam1.authTpe = AuthType.REPLAY;
            AV_OUT_QueryUserInfo outParam1 = new AV_OUT_QueryUserInfo();
            boolean operate = AVNetSDK.AV_QuerryUserInfo(mDevice, inParam1, outParam1);
            if (!operate) {
                showMyDialog(R.string.device_login_failed);
                return;
            } else {
                if (!outParam1.bHasPermission) {
                    showToast(R.string.no_operate);
                    dismissDialog();
                    goRealPlay(true);
                    return;
                }
            }

            // Images arrive in filePath for startTime to endTime, with progress reported to this
            // activity through onRecordInfo and onDownPos.
            AV_IN_PlayBackByTime inParam = new AV_IN_PlayBackByTime();
            inParam.nChannelID = Integer.parseInt(strChnNum);
            inParam.nSubType = 0;
            inParam.nRecordType = 9;
            inParam.FilePath = filePath;
            inParam.bOneFile = false;
            inParam.downLoadListener = this;
            inParam.pUserParam = 1;
            inParam.stuStartTime = startTime;
            inParam.stuEndTime = endTime;

            AV_OUT_PlayBackByTime outParam = new AV_OUT_PlayBackByTime();
            // If the download cannot start, the session is logged out and the screen moves to live
            // view with noRecord set.
            boolean down = AVNetSDK.AV_DownLoadFileByTime(mDevice, inParam, outParam);
            if (!down) {
                AVNetSDK.AV_Logout(mDevice);
                mDevice = null;
                showToast(R.string.noRecord);
                dismissDialog();
                goRealPlay(true);
            } 

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Can be called from any thread because the dialog is built on the UI thread; Confirm only
     * closes the progress dialog, so the user stays on this screen.
     */
    private void showMyDialog(final int resId) {
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(PushImageActivity.this).setTitle(
                        R.string.dahua).setMessage(resId).setCancelable(false)
                        .setPositiveButton(R.string.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                            try {
                                                dismissDialog();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }).show();
            }
        });
    }

    /**
     * Connection status changes are ignored and 0 is returned.
     */
    @Override
    public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline,
            String strDevIp, int devPort, Object refUserParam) {
        return 0;
    }
}
