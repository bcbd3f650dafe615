package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_QueryUserInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_QueryUserInfo;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avnetsdk.protocolstack.AuthType;
import com.mm.android.avplaysdk.IViewListener;
import java.util.ArrayList;

public class LivePreviewActivity extends Activity implements IViewListener,
        IAV_NetWorkListener, IAV_PlayerEventListener, ConnectStatusListener {
    private Activity mActivity;

    private Window_module[] mWindows = new Window_module[4];

    private SQLiteDatabase mDataBase;

    private int mCurrentChooseId = 0;// 当前选中的window

    private ProgressDialog mProgressDialog = null;

    private MsgHelper mHelper;

    /**
     * Holds one channel to open: the device channel number, the target window index (playNum), the
     * local table id, the display name and the PTZ flag.
     */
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

        /**
         * Returns the stored isPTZ value.
         */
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

    /**
     * Login data of one device row plus the channels chosen to open on it; channelList starts
     * empty and is filled by playChannels.
     */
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

    public static LivePreviewActivity instance = null;

    private int mThreadIndex = 0;

    private boolean mCanClick = true;

    private void playChannels(int[] Ids, final String[] names, int type) {
        // Each row of the outer query becomes one Device, whichever of the ids in Ids point at it,
        // so devices with several selected channels are logged in only once.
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
            // With type 1 the channel list comes from the channels of this device marked isplay =
            // 1, and each one keeps the playNum stored in the table.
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
                    // The display name is taken from names at the index where Ids holds this
                    // channel's local id, so Ids and names must be parallel arrays of the same
                    // length.
                    for (int i = 0; i < Ids.length; i++) {
                        if (Ids[i] == localId) {
                            textName = names[i];
                            // A name carrying a bracketed suffix is cut before the first "[", so
                            // "Cam1[ip]" is shown as "Cam1"; the cut happens only when both "["
                            // and "]" occur.
                            if ((textName.indexOf("[") != -1)
                                    && (textName.indexOf("]") != -1)) {
                                textName = textName.substring(0,
                                        textName.indexOf("["));
                            }
                            break;
                        }
                    }
                    // Channels not named in Ids, or whose name is blank after the cut, are left
                    // out, so such a device may end up with an empty channel list and still be
                    // logged in.
                    if ((textName == null) || (textName.trim().equals("")))
                        continue;
                    Channel channel = new Channel(channelId, playNum, localId,
                            textName, isPTZ);
                    device.getChannelList().add(channel);
                }
                cCursor.close();
            } else if (type == 0) {
                String gSql = "SELECT id,num,isPTZ FROM channels WHERE did = ? AND id IN (?,?,?,?)";
                Cursor gCursor = mDataBase.rawQuery(gSql, new String[] {
                        String.valueOf(deviceId), String.valueOf(Ids[0]),
                        String.valueOf(Ids[1]), String.valueOf(Ids[2]),
                        String.valueOf(Ids[3]) });
                while (gCursor.moveToNext()) {
                    int channelId = gCursor.getInt(0);
                    // Stays -1 and the name stays null when no entry of Ids matches the row.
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
        // One thread per device; each logs in and then starts one thread per permitted channel.
        Thread[] OpenDeviceThread = new Thread[devLength];
        for (int i = 0; i < OpenDeviceThread.length; i++) {
            final Device openDevice = deviceList.get(i);
            Log.d("test", "openDevice " + openDevice.getIp() + " channel size: "
                    + openDevice.getChannelList().size());
            // mThreadIndex only numbers thread names; it is raised from more than one thread.
            OpenDeviceThread[i] = new Thread("LivePreviewThread_" + (++mThreadIndex)) {
                public void run() {

                    AV_OUT_Login outLoginParam = new AV_OUT_Login();
                    // Message 117 goes out for every window of this device before login starts, so
                    // each window gets it even when the login later fails.
                    for (int j = 0; j < openDevice.getChannelList().size(); j++) {
                        Message startMsg = mHandler.obtainMessage();
                        startMsg.what = 117;
                        startMsg.arg1 = openDevice.getChannelList().get(j)
                                .getPlayNum();
                        mHandler.sendMessage(startMsg);
                    }
                    final AV_HANDLE dvrDevice = loginDevice(openDevice,
                            outLoginParam);
                    // A failed login reports the same login error text on every window of this
                    // device, followed by that window's channel name.
                    if (dvrDevice == null) {
                        for (int j = 0; j < openDevice.getChannelList().size(); j++) {
                            Message msg = mHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            msg.what = 106;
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
                    // A filtered device returns after only showing a dialog, with no per-window
                    // message sent here.
                    if (UIUtility.filtrateDevice(dvrDevice)) {
                        showMyDialog(R.string.not_support_device);
                        return;
                    }

                    // Slots stay null for channels whose query fails or lacks permission; the join
                    // loop below skips them.
                    Thread[] OpenChannelThread = new Thread[openDevice
                            .getChannelList().size()];
                    for (int j = 0; j < openDevice.getChannelList().size(); j++) {
                        final Channel channel = openDevice.getChannelList().get(j);
                        AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
                        // The rights query is for live view (MONITOR) on the device channel
                        // number, not the local table id.
                        inParam.nChanneID = channel.getChannelNum();
                        inParam.authTpe = AuthType.MONITOR;
                        AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
                        boolean operate = AVNetSDK.AV_QuerryUserInfo(
                                dvrDevice, inParam, outParam);
                        if (!operate) {
                            Message msg = mHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            msg.what = 106;
                            bundle.putInt("num", openDevice.getChannelList()
                                    .get(j).getPlayNum());
                            String error = mActivity
                                    .getString(R.string.device_login_failed);
                            bundle.putString("textName", error + " - "
                                    + channel.getChannelShowName());
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                            checkForHasChannel(dvrDevice);
                        } else {
                            // operate is always true in this branch, so only bHasPermission
                            // decides it.
                            if (operate && outParam.bHasPermission) {
                                final Device device = openDevice;
                                OpenChannelThread[j] = new Thread(
                                        "LivePreviewThread_"
                                                + (++mThreadIndex)) {
                                    public void run() {

                                        // The PTZ flag is read again from the table at open time
                                        // rather than taken from the Channel built above;
                                        // openChannel runs once per matching row, so no row means
                                        // nothing is opened.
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
                                m.what = 106;
                                bundle.putString(
                                        "textName",
                                        getString(R.string.no_operate)
                                                + " - "
                                                + channel
                                                        .getChannelShowName());
                                bundle.putInt("num", channel.getPlayNum());
                                m.setData(bundle);
                                mHandler.sendMessage(m);
                                checkForHasChannel(dvrDevice);
                            }
                        }
                    }
                    // The device thread waits for all of its channel threads, so it ends only
                    // after every channel of the device has been opened or has failed.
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
                }
            };
            OpenDeviceThread[i].start();
        }
        // The caller blocks here until every device thread has finished, so the progress dialog is
        // dismissed only after all devices are done.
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

    /**
     * Opens one channel in the currently selected window, replacing whatever that window was
     * playing; all work after the dialog runs off the UI thread.
     */
    private void playChannel(final int localChannelId, final String textName,
            final int channelNum) {
        // Not cancelable, so the user cannot leave the wait until one of the paths below dismisses
        // it.
        mProgressDialog = ProgressDialog.show(this, getString(R.string.wait),
                getString(R.string.connect));
        mProgressDialog.setCancelable(false);
        new Thread("LivePreviewThread_" + (++mThreadIndex)) {
            public void run() {
                // mCurrentChooseId is read when the thread runs, not when playChannel is called,
                // so a selection changed in between is the one that gets cleared and filled.
                if (mWindows[mCurrentChooseId].player != null) {
                    // Recording is stopped on the UI thread, posted without waiting, while closing
                    // audio and stopping live play continue on this thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (mWindows[mCurrentChooseId].bRecording) {
                                stopRecord(mCurrentChooseId);
                            }
                        }
                    });
                    AVNetSDK.AV_CloseAudio(mWindows[mCurrentChooseId].player);
                    AVNetSDK.AV_StopRealPlay(mWindows[mCurrentChooseId].player);
                    // The old device is checked only after its stream has stopped, and the player
                    // is cleared last so the window reads as empty from then on.
                    checkForHasChannel(mWindows[mCurrentChooseId].device);
                    mWindows[mCurrentChooseId].player = null;
                }
                AV_OUT_Login outLoginParam = new AV_OUT_Login();
                // Message 117 for the chosen window goes out before login, as in the multi-window
                // path.
                Message startMsg = mHandler.obtainMessage();
                startMsg.what = 117;
                startMsg.arg1 = mCurrentChooseId;
                mHandler.sendMessage(startMsg);
                // The device is looked up from the local channel id, so the login uses the stored
                // address and account of that channel's device.
                Device d = getDeviceByLocalChannel(localChannelId);
                AV_HANDLE device = loginDevice(d, outLoginParam);
                if (device == null) {
                    Message msg = mHandler.obtainMessage();
                    Bundle bundle = new Bundle();
                    msg.what = 106;
                    bundle.putInt("num", mCurrentChooseId);
                    int nMsgID = MsgHelper.instance().getMsg(
                            outLoginParam.emErrorCode);
                    String error = mActivity.getString(nMsgID);
                    bundle.putString("textName", error + " - " + textName);
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                    dismissDialog();
                    // Every path that ends the attempt sets mCanClick back to true so the user can
                    // choose another channel.
                    mCanClick = true;
                } else if (UIUtility.filtrateDevice(device)) {
                    mCanClick = true;
                    showMyDialog(R.string.not_support_device);
                } else {
                    // Channel numbers are zero-based against the device's reported count: with
                    // channelcount 4 only 0 to 3 are accepted, and 4 is rejected with
                    // out_of_channelCount.
                    int nChannelCount = ((CDevice) device).getDevInfo().channelcount;
                    if (channelNum >= nChannelCount) {
                        Message msg = mHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        msg.what = 106;
                        bundle.putInt("num", mCurrentChooseId);
                        String error = mActivity
                                .getString(R.string.out_of_channelCount);
                        bundle.putString("textName", error + " - " + textName);
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                        // checkForHasChannel is called on each failure after a successful login,
                        // with the device handle, before the dialog is dismissed.
                        checkForHasChannel(device);
                        dismissDialog();
                        mCanClick = true;
                    } else {
                        AV_IN_QueryUserInfo inParam = new AV_IN_QueryUserInfo();
                        inParam.nChanneID = channelNum;
                        inParam.authTpe = AuthType.MONITOR;
                        AV_OUT_QueryUserInfo outParam = new AV_OUT_QueryUserInfo();
                        boolean operate = AVNetSDK.AV_QuerryUserInfo(device,
                                inParam, outParam);
                        if (!operate) {
                            Message msg = mHandler.obtainMessage();
                            Bundle bundle = new Bundle();
                            msg.what = 106;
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
                            // operate is always true here; only bHasPermission decides between
                            // opening the channel and the no_operate message.
                            if (operate && outParam.bHasPermission) {
                                // 启动渠道
                                String gSql = "SELECT isPTZ FROM channels WHERE did = ? AND id = ?";
                                Cursor gCursor = mDataBase
                                        .rawQuery(
                                                gSql,
                                                new String[] {
                                                        String.valueOf(d.getId()),
                                                        String.valueOf(localChannelId) });
                                // The channel is opened in the current window once per row
                                // matching both device id and local id; with no row nothing is
                                // opened, yet the dialog is still dismissed.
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
                                msg.what = 106;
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

}
