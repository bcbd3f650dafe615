package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.AV_PlayPosInfo;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.ui.widget.Configure;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LivePreviewActivity extends Activity implements IViewListener,
        IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener {
    private static final int TEXTHEIGHT = (int) (16 * Configure.screenDensity);

    private Activity mActivity;

    private boolean mIsOpenDialog = false;

    private MsgHelper mHelper;

    private int mTalkDeviceId = -1;

    private Window_module[] mWindows = new Window_module[4];

    private TimerTask mTalkTimerTask;
    private Timer mTalkTimer;

    private PopupWindow mPopupWindow;
    private ImageView mFlingView;

    private RelativeLayout mTitleLayout;
    private RelativeLayout mFunctionLayout;
    private LinearLayout mHeightScreenMenu;
    private LinearLayout mWidthScreenMenu;
    private Gallery mGallery;

    private LinearLayout mMenuMoreLayout;
    private ImageView mMenuCloud;
    private LinearLayout mMenuSecondSwitch;
    private View mMenuSecondFavorite;

    private int mCurrentChooseId = 0;
    private ImageView mCurrentMenuView;

    private int mSurfaceRootWidth;
    private int mSurfaceRootHeight;

    private boolean mIsPortrait = true;
    private boolean mIsFullScreen = false;

    private ProgressDialog mProgressDialog = null;
    private int mThreadIndex = 0;

    private View mHorFavorite;
    private TextView mGroupText;
    private ImageView mGroupWheel;

    private ImageView mMenuHomeTalk;
    private ImageView menu_hor_talk;
    private boolean mIsTalking = false;
    private AV_HANDLE mTalkDevice;
    private AlarmPopWindow mAlarmPopwindow;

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
        mGestureListener listener = new mGestureListener(118);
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

    @Override
    public void onResolutionChange(AV_HANDLE hHandle, int nWidth, int nHeight) {
        // Streams wider than 1704 or taller than 1576 pixels are closed with code 116. Smaller
        // streams only mark their window as playing. This callback can arrive off the UI thread,
        // so the close is posted with runOnUiThread while the flag update happens in place.
        if (nWidth > 1704 || nHeight > 1576) {
            // The handle is copied into a final local so the Runnable can capture it.
            final AV_HANDLE hHandletmp = hHandle;
            runOnUiThread(new Runnable() {
                public void run() {
                    for (int i = 0; i < 4; i++) {
                        // A window whose player is null is skipped, so a null handle never matches
                        // an empty slot.
                        if (mWindows[i].player != null && hHandletmp == mWindows[i].player) {
                            close(i, 116);
                            break;
                        }
                    }
                }
            });
        } else {
            // At most one window is expected to own a given player handle, so the search stops at
            // the first match.
            for (int i = 0; i < 4; i++) {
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

    @Override
    public void onNotSupportedEncode(AV_HANDLE hHandle) {
        // The close runs on the UI thread because it changes views. Unlike onResolutionChange, the
        // match does not check for a null player, so a null handle would close the first empty
        // window.
        final AV_HANDLE hHandletmp = hHandle;
        runOnUiThread(new Runnable() {
            public void run() {
                for (int i = 0; i < 4; i++) {
                    if (hHandletmp == mWindows[i].player) {
                        close(i, 113);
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

    @Override
    public int onConnectStatus(AV_HANDLE hHandle, boolean bOnline, AV_HANDLE hLoginID, Object pUserParam) {
        // Only a transition to offline closes a window, with code 112. Coming back online is not
        // acted on here, and the callback always returns 0.
        if (!bOnline) {
            final AV_HANDLE hHandletmp = hHandle;
            runOnUiThread(new Runnable() {
                public void run() {
                    for (int i = 0; i < 4; i++) {
                        if (hHandletmp == mWindows[i].player) {
                            close(i, 112);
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
        // Only message type 1 is handled. The window is found by comparing its SurfaceView
        // identity, not its player handle, and is closed with code 114.
        if (nMsgType == 1) {
            final SurfaceView nSurfaceView = nParam1;
            runOnUiThread(new Runnable() {
                public void run() {
                    for (int i = 0; i < 4; i++) {
                        if (nSurfaceView == mWindows[i].surfaceView) {
                            close(i, 114);
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Direction selects the arrow image and its position: 0 to 3 are up, down, left and right, 4
     * to 7 are the diagonals, 8 is zoom in and 9 is zoom out. The icon width x falls back to 90
     * when the view is not yet measured or is wider than 90. In portrait, mSurfaceRootWidth
     * appears to be half the width of the two-by-two grid. For example, a root width of 360 and x
     * of 90 put the up arrow at 360 - 45 = 315, centred on the grid's vertical midline.
     */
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
                // In landscape the down arrow is anchored to the bottom gravity, offset by
                // TEXTHEIGHT. In portrait it is placed from the top at twice the root height,
                // minus the icon and the text strip.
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
                // Diagonal icons are centred at a quarter or three quarters of twice the root
                // size. For example, with a root width of 360, mSurfaceRootWidth * 2 * 3 / 4 gives
                // 540.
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
                // The zoom icons assume a 140dp image, so half of it, 70 times the density, is
                // subtracted to centre it.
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
        // The icon is auto-dismissed after 500 ms. The isFinishing check avoids dismissing a popup
        // whose window is already being torn down.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mActivity.isFinishing()) {
                    mPopupWindow.dismiss();
                }
            }
        }, 500);
    }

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

        // The alarm popup is dismissed and dropped on every configuration change, so it is never
        // left anchored to a layout that no longer exists.
        if (mAlarmPopwindow != null) {
            mAlarmPopwindow.dismiss();
            mAlarmPopwindow = null;
        }
        // The root surface size must be measured after the orientation menus are shown or hidden,
        // because every position computed from mSurfaceRootWidth and mSurfaceRootHeight assumes
        // the current layout.
        getSurfaceSize();

        // Resizing depends on mIsFullScreen, so the flag is cleared first to lay out all four
        // windows at split-screen size, then restored so only the chosen window is resized again
        // to full screen. Without the toggle, a full-screen rotation would leave the hidden
        // windows sized for the old orientation.
        if (mIsFullScreen) {
            mIsFullScreen = !mIsFullScreen;
            for (int i = 0; i < 4; i++) {
                resertSurfaceViewSize(i);
            }
            mIsFullScreen = !mIsFullScreen;
            resertSurfaceViewSize(mCurrentChooseId);
        } else {
            for (int i = 0; i < 4; i++) {
                resertSurfaceViewSize(i);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from any child activity re-enables rendering. In full screen only the chosen
        // window is re-enabled, otherwise every window that has a player.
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

        // Request 101: RESULT_OK plays a single channel, while result code 1 replaces all windows
        // with a group of channels on a background thread. A cancelled result does nothing.
        if (requestCode == 101 && resultCode != RESULT_CANCELED) {
            if (resultCode == RESULT_OK) {
                int localChannelId = data
                        .getIntExtra("channelId", -1);
                int channelNum = data
                        .getIntExtra("channelNum", 0);
                // String.valueOf turns a missing device name into the text "null" rather than
                // throwing.
                String textName = new StringBuilder(String.valueOf(data.getStringExtra(
                        "deviceName"))).append(" - ")
                        .append(data.getStringExtra("channelName"))
                        .toString();

                playChannel(localChannelId, textName, channelNum);
            } else if (resultCode == 1) {
                mProgressDialog = ProgressDialog.show(this,
                        this.getString(R.string.wait),
                        this.getString(R.string.connect));
                mProgressDialog.setCancelable(false);
                final int[] channelIds = data
                        .getIntArrayExtra("gIds");
                final String[] channelNames = data
                        .getStringArrayExtra("gNames");

                // Every window is closed on the UI thread before the worker starts, so
                // playChannels begins from empty windows starting at index 0.
                closeAll();

                // Each worker thread gets a numbered name from mThreadIndex. That number is only
                // used for the thread name.
                new Thread("LivePreviewThread_" + ++mThreadIndex) {
                    public void run() {
                        playChannels(channelIds, channelNames, 0);
                        dismissDialog();
                    }
                }.start();
            }
        } else if (requestCode == 108 && resultCode == RESULT_OK) {
            if (data != null) {
                String groupName = data.getStringExtra("groupName");
                if (groupName != null) {
                    saveGroup(groupName);
                }
            }
        } else if (requestCode == 119
                && resultCode == RESULT_OK) {
            // Request 119 sends a PTZ command of type 0x10 to the chosen window's device with the
            // returned point in nParam2. It is skipped when that window has no player.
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
            // Request 110 switches intercom: audio is closed first, then login and talk start run
            // off the UI thread while the undismissable progress dialog blocks input.
            mProgressDialog = ProgressDialog.show(this, this.getString(R.string.wait), this.getString(R.string.connect));
            mProgressDialog.setCancelable(false);
            closeAudio();
            final int deviceId = data.getIntExtra("talkId", -1);
            new Thread("LivePreviewThread_" + ++mThreadIndex) {
                public void run() {
                    AV_OUT_Login outLoginParam = new AV_OUT_Login();
                    AV_HANDLE device = loginDevice(getDeviceByLocalId(deviceId), outLoginParam);
                    // When login fails, the error text is sent through the handler as message 105,
                    // looked up from the SDK error code.
                    if (device == null) {
                        Message m = mHandler.obtainMessage();
                        Bundle b = new Bundle();
                        m.what = 105;
                        b.putInt("resId", mHelper.getMsg(outLoginParam.emErrorCode));
                        m.setData(b);
                        mHandler.sendMessage(m);
                        dismissDialog();
                    } else {
                        if (UIUtility.filtrateDevice(device)) {
                            showMyDialog(R.string.not_support_device);
                        } else {
                            // Any talk session still running is stopped before a new one starts,
                            // so only one device is talking at a time.
                            if (mIsTalking) {
                                stopTalk();
                            }
                            // When talk fails, its timer is torn down, the talk icons are reset,
                            // and audio is reopened on the UI thread. mTalkDevice and
                            // mTalkDeviceId are only updated on success.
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
}
