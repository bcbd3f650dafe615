package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_Audio_Format;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_StartRecord;
import com.mm.android.avnetsdk.param.AV_IN_Talk;
import com.mm.android.avnetsdk.param.AV_IN_TalkFormat;
import com.mm.android.avnetsdk.param.AV_OUT_StartRecord;
import com.mm.android.avnetsdk.param.AV_OUT_TalkFormat;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.AVPlaySDK;
import com.mm.android.avplaysdk.IViewListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LivePreviewActivity extends Activity implements IViewListener, IAV_NetWorkListener,
        IAV_PlayerEventListener, ConnectStatusListener {

    // plays the capture sound
    private MusicTool mMusicCapture;

    private AlarmPopWindow mAlarmPopwindow;

    private LinearLayout mHeightScreenMenu;

    private boolean mIsOpenDialog = false;

    private int mCurrentChooseId = 0;

    private int mSurfaceRootWidth;
    private int mSurfaceRootHeight;

    private MsgHelper mHelper;

    private Activity mActivity;
    private SQLiteDatabase mDataBase;
    private RelativeLayout mFunctionLayout;
    private RelativeLayout mTitleLayout;
    private LinearLayout mMenuSecondSwitch;
    private ImageView mMenuHomeTalk;
    private ImageView menu_hor_talk;
    private AV_HANDLE mTalk;
    private AV_HANDLE mTalkDevice;
    private Timer mTalkTimer;
    private TimerTask mTalkTimerTask;
    private ProgressDialog mProgressDialog = null;
    private Window_module[] mWindows = new Window_module[4];
    private boolean mIsTalking = false;
    private int mThreadIndex = 0;
    private int[] nowIds = new int[4];
    private String[] nowNames = new String[4];

    private class CaptureTimerTask extends TimerTask {
        int index = 0;
        int count = 0;
        int current = 0;

        public CaptureTimerTask(int mode, int id) {
            this.current = id;

            // Any mode other than 1 or 2 leaves count at 0, so the first run only cancels the
            // timer and no snapshot is taken.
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
            // After count snapshots the task cancels itself and its timer and clears both fields,
            // so multiCapture can start a new burst. With mode 1 the task runs four times at
            // one-second intervals: three snapshots, then the cleanup run.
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

    private Timer mCaptureTimer;

    private TimerTask mCaptureTimerTask;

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

            // Popup size follows the surface: portrait uses width-based sizes; landscape uses
            // height-based sizes and shifts the popup left of the side menu and up by the button
            // height. With a root height of 300, landscape gives a popup 570 wide and 400 high.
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
            // mIsOpenDialog stays true until the popup's dismiss listener clears it, which blocks
            // a second popup.
            mIsOpenDialog = true;

            mAlarmPopwindow.setDismissListener(new AlarmPopWindow.PopDismissListener() {

                @Override
                public void onDismiss() {
                    mIsOpenDialog = false;
                }
            });
        }
    }

    private boolean mCanClick = true;

    public class FreshTimerTask extends TimerTask {
        private int mNo;
        private int mIndex;

        public FreshTimerTask(int no, int index) {
            this.mNo = no;
            this.mIndex = index;
        }

        @Override
        public void run() {
            // Posts mNo as the message code and the window index as "num" to mHandler, so the
            // handler reacts on its own thread rather than on the timer thread.
            Message m = mHandler.obtainMessage();
            Bundle b = new Bundle();
            m.what = mNo;
            b.putInt("num", mIndex);
            m.setData(b);
            mHandler.sendMessage(m);
        }
    }

    private void openOneMemoryChannel() {
        // mCanClick blocks re-entry while a channel is opening; every return path below sets it
        // back to true.
        if (!mCanClick) {
            return;
        }
        mCanClick = false;
        if (mWindows[mCurrentChooseId].player == null) {

            int localId = nowIds[mCurrentChooseId];

            if (localId != -1) {
                // check whether the channel is already playing in another window
                for (int i = 0; i < 4; i++) {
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

                // If no row matches, channelNum stays -1; if several rows match, the last one is
                // used.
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
        // Also reached after openDeviceList, where mCanClick has already been set back to true.
        mCanClick = true;
    }

    private void openAllMemoryChannel() {
        if (!mCanClick) {
            return;
        }

        mCanClick = false;
        int[] ids = new int[4];
        Arrays.fill(ids, -1);

        boolean bOpener = false;

        // Collects, per window, the remembered channel ids that are not already playing in any
        // window. Windows with nothing to open keep -1 in ids.
        for (int i = 0; i < 4; i++) {

            int localId = nowIds[i];

            if (localId != -1) {

                boolean bOpened = false;

                // An occupied window counts as already opened, so its remembered channel is not
                // replaced.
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
            // ids is copied to a final local so the background thread can read it.
            final int[] tmp = ids;
            mProgressDialog =
                    ProgressDialog.show(this, getString(R.string.wait),
                            getString(R.string.connect));
            mProgressDialog.setCancelable(false);

            // Channels open on a worker thread behind a non-cancelable progress dialog. mCanClick
            // is only set back to true after playChannels returns and the dialog is dismissed.
            new Thread("LivePreviewThread_" + (++mThreadIndex)) {

                public void run() {
                    Log.d("aa", "start openAll thread");

                    playChannels(tmp, nowNames, 1);

                    dismissDialog();

                    mCanClick = true;
                }
            }.start();

        } else {
            // The device list opens only when nothing needed opening and no window is playing.
            boolean bOpenList = true;

            for (int i = 0; i < 4; i++) {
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

    /**
     * Single snapshot for the timer-driven burst. It is silently skipped if the window stopped
     * playing or the activity is finishing, because it may run after the user has left.
     */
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

            // File names use second precision, so two snapshots within the same second get the
            // same path.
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

    /**
     * Returns true only when the picture was written. startRecord uses it as a gate, so a failed
     * thumbnail means no recording starts.
     */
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
        if (null == mWindows[index]) {
            return;
        }

        if (!mWindows[index].bPlaying) {
            return;
        }

        // Only one capture burst may run at a time; a non-null task means a burst is still in
        // progress.
        if (mCaptureTimerTask != null) {
            return;
        }

        mCaptureTimer = new Timer();

        mCaptureTimerTask = new CaptureTimerTask(type, index);

        // The first snapshot is taken at once, then one per second.
        mCaptureTimer.scheduleAtFixedRate(mCaptureTimerTask, 0, 1000);
    }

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

        // Recording is refused when there is too little free space, before any file is created.
        if (!UIUtility.checkSDCard()) {
            showToast(R.string.playBack_sdcard_small);
            return;
        }
        Date now = new Date();

        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        String timeStr = timeFormat.format(now);

        String strFilePath = "/sdcard/snapshot/video/" + timeStr;
        String videoName = strFilePath + ".dav";
        // The video and its thumbnail share one timestamped base name, differing only by
        // extension.
        String imageName = strFilePath + ".jpg";

        if (snapShot(index, imageName)) {

            // Timer code 116 ticks once per second for this window while recording; the window
            // owns the timer and cancels it in stopRecord.
            Timer timer = new Timer();
            TimerTask timerTask = new FreshTimerTask(116, index);
            timer.scheduleAtFixedRate(timerTask, 0, 1000);

            mWindows[index].startRecord(timer, timerTask);

            AV_IN_StartRecord inPara = new AV_IN_StartRecord();
            inPara.filePath = videoName;
            AV_OUT_StartRecord outPara = new AV_OUT_StartRecord();
            AVNetSDK.AV_StartRecord(mWindows[index].player, inPara, outPara);
        }
    }

    private void stopRecord(int index) {
        // The window's recording state is cleared even when the player is already gone; the SDK
        // stop is called only if a player exists.
        mWindows[index].stopRecord();

        if (mWindows[index].player != null) {
            AVNetSDK.AV_StopRecord(mWindows[index].player);
        }
    }

    class Device {
        private String ip;
        private int port;
        private int httpPort;
        private String userName;
        private String passWord;
        private int id;
        private ArrayList<Channel> channelList;

        public Device(String nIp, int nPort, int nHTTPPort, String nUserName, String nPassWord,
                int nId) {
            ip = nIp;
            port = nPort;
            httpPort = nHTTPPort;
            userName = nUserName;
            passWord = nPassWord;
            id = nId;
            channelList = new ArrayList<>();
        }

        public String getIp() {
            return ip;
        }

        public int getPort() {
            return port;
        }

        public int getHTTPPort() {
            return httpPort;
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

    private View mHorFavorite;
    private TextView mGroupText;
    private ImageView mGroupWheel;

    private boolean mIsPortrait = true;

    private LinearLayout mWidthScreenMenu;

    private void getWidthScreen() {
        mTitleLayout.setVisibility(View.GONE);
        mHeightScreenMenu.setVisibility(View.GONE);
        mFunctionLayout.setVisibility(View.GONE);
        mMenuSecondSwitch.setVisibility(View.GONE);

        mWidthScreenMenu.setVisibility(View.VISIBLE);
        mWidthScreenMenu.bringToFront();

        // The previous group label is cleared before the fields are pointed at the landscape
        // favorite views.
        if (mGroupText != null) {
            mGroupText.setText("");
        }
        mGroupText = (TextView) mHorFavorite.findViewById(R.id.group_name);
        mGroupWheel = (ImageView) mHorFavorite.findViewById(R.id.group_wheel);
        mGroupWheel.bringToFront();

        mGestureListener listener = new mGestureListener(118);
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

    private int mTalkDeviceId = -1;

    private void openTalkList() {
        if (!mIsOpenDialog) {
            Intent i = new Intent();
            i.putExtra("talkId", mTalkDeviceId);
            i.setClass(this, DeviceTalkActivity.class);
            // Request code 110 identifies the talk-device picker result. Rendering is paused in
            // every playing window while the picker is shown.
            startActivityForResult(i, 110);
            mIsOpenDialog = true;

            for (int j = 0; j < 4; j++) {
                if (mWindows[j].player != null) {
                    mWindows[j].surfaceView.enableRender(false);
                }
            }
        }
    }

    private void onAudioTalk(View view) {
        // Pressing talk either starts a talk on the chosen window, which needs a player, or stops
        // an active talk, which works even if that window's player is gone.
        if ((mWindows[mCurrentChooseId].player != null) || mIsTalking) {
            if (!mIsTalking) {

                mWindows[mCurrentChooseId].surfaceTalk.setVisibility(View.VISIBLE);

                mMenuHomeTalk.setImageResource(R.drawable.menu_home_talkon);
                menu_hor_talk.setImageResource(R.drawable.menu_hor_talk_on);

                // The talk timer (code 109) starts before the talk is attempted and is torn down
                // again if startTalk fails.
                mTalkTimer = new Timer();

                mTalkTimerTask = new FreshTimerTask(109, mCurrentChooseId);
                mTalkTimer.scheduleAtFixedRate(mTalkTimerTask, 0, 1000);

                // Local audio playback is closed before the talk opens.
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
                    // The talking device handle and id are remembered so stopTalk and the talk
                    // list can refer to them after the window changes.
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

    private boolean startTalk(AV_HANDLE device) {

        AV_IN_TalkFormat inParam = new AV_IN_TalkFormat();
        AV_OUT_TalkFormat outParam = new AV_OUT_TalkFormat();

        outParam.lstAudioFormat = new LinkedList<>();

        boolean bRet = AVNetSDK.AV_QueryTalkFormat(device, inParam, outParam);

        if (!bRet) {
            // startTalk may run off the UI thread, so these toasts are posted to it. The later
            // toasts are shown directly.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    showToast(R.string.talk_time_out);
                }
            });
            return false;
        }

        // An empty list means the query succeeded but the device offers no talk formats at all,
        // which is reported apart from a timeout.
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
        // Preference order: this list is walked first, so the first local format the device also
        // offers wins even if the device lists others earlier.
        localSupportedList.add(new AV_Audio_Format(2, 8000, 16));
        localSupportedList.add(new AV_Audio_Format(3, 8000, 16));
        localSupportedList.add(new AV_Audio_Format(1, 8000, 16));
        int nIndex = 0;

        boolean bFind = false;

        for (AV_Audio_Format ecodeFormat : localSupportedList) {

            // nIndex is reset for each local format so that, once a match is found, it holds the
            // match's position in the device list, not in the local list.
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
        // Encoding parameters come from the device's own entry at nIndex; nIndex is only
        // meaningful here because bFind is true.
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

    private void stopTalk() {
        // Calling this with no active talk does nothing. Timer fields are cleared together, since
        // they are only ever set as a pair.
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
                    for (int i = 0; i < 4; i++) {
                        mWindows[i].surfaceTalk.setImageResource(R.drawable.calling1);
                    }
                }
            });

            AVNetSDK.AV_StopTalk(mTalk);
            // Runs after the talk handle is released, while mTalkDevice still holds the device; it
            // is cleared only afterwards.
            checkForHasChannel(mTalkDevice);
            mTalk = null;
            mIsTalking = false;
            mTalkDeviceId = -1;

            mTalkDevice = null;
        }
    }
}
