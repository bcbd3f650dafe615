/*
 * Tests the AVNetSDK facade against a local DVR server with four channels. Each test logs in with
 * the helper, drives device calls through the facade, and checks the error code each failure
 * leaves behind along with its message from MsgHelper; the helpers get and set wrap the config
 * calls. tearDown stops the server and cleans up the SDK between tests.
 */
package com.mm.android.avnetsdk;

import static org.junit.Assert.*;

import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PlayBackByTime;
import com.mm.android.avnetsdk.param.AV_Login_ErrorCode;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_Time;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.param.IAV_DownFileListener;
import com.mm.android.avnetsdk.param.RecordFileInfo;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.classstruct.CONFIG_COLOR;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassEncodeOption;
import com.mm.android.direct.boshilite.MsgHelper;
import com.mm.android.direct.boshilite.R;
import com.mm.android.stub.dvr.DvrServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The facade's login, its error paths and the config round trips, against the DVR stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AVNetSDKTest {
	private DvrServer mDvr;

	@Before
	public void setUp() throws Exception {
		// Four channels, as the login test's channel count shows.
		mDvr = DvrServer.start(0, 4);
	}

	@After
	public void tearDown() {
		mDvr.stop();
		// Releases SDK state so each test starts without logins left from the last.
		AVNetSDK.AV_Cleanup();
	}

	private AV_HANDLE login(int port, String user, String pwd, AV_OUT_Login out, ConnectStatusListener l) {
		AV_IN_Login in = new AV_IN_Login();
		in.strDevIP = "127.0.0.1";
		in.nDevPort = port;
		in.strUsername = user;
		in.strPassword = pwd;
		in.nHTTPPort = mDvr.getHttpPort();
		in.connStatusListener = l;
		// Returns null on failure, and the reason is left in out.emErrorCode.
		return AVNetSDK.AV_Login(in, out);
	}

	private static AV_OUT_Config get(AV_HANDLE h, E_ConfigType type, int nCfgType) {
		AV_IN_Config in = new AV_IN_Config();
		in.type = type;
		in.nNormalCfgType = nCfgType;
		AV_OUT_Config out = new AV_OUT_Config();
		// A failed read gives null, and the reason is then in AV_GetLastError.
		return AVNetSDK.AV_GetDeviceConfig(h, in, out) ? out : null;
	}

	private static boolean set(AV_HANDLE h, E_ConfigType type, int nCfgType, byte[] buf, Object value) {
		AV_IN_Config in = new AV_IN_Config();
		in.type = type;
		in.nNormalCfgType = nCfgType;
		in.setBuffer = buf;
		in.value = value;
		return AVNetSDK.AV_SetDeviceConfig(h, in, new AV_OUT_Config());
	}

	@Test
	public void loginReportsEachFailureWithItsMessage() throws Exception {
		MsgHelper msg = MsgHelper.instance();
		AV_OUT_Login out = new AV_OUT_Login();
		// A wrong password and an unknown user give different codes.
		assertNull(login(mDvr.getPort(), "admin", "wrong", out, null));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Password, out.emErrorCode);
		assertEquals(R.string.login_PASSWORD_INVALID, msg.getMsg(out.emErrorCode));
		assertNull(login(mDvr.getPort(), "nobody", "admin", out, null));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_UserName, out.emErrorCode);

		// Binding and closing a socket yields a local port that nothing listens on, so the login
		// fails to connect.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		assertNull(login(closed.getLocalPort(), "admin", "admin", out, null));
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Connect, out.emErrorCode);
		assertEquals(R.string.login_connect_failed, msg.getMsg(out.emErrorCode));

		// a peer that takes the connection but never answers
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		CManager.instance().getNetWorkParam().nWaitTime = 500;
		try {
			assertNull(login(silent.getLocalPort(), "admin", "admin", out, null));
		} finally {
			silent.close();
			CManager.instance().getNetWorkParam().nWaitTime = 5000;
		}
		assertEquals(AV_Login_ErrorCode.AV_Login_Error_Timeout, out.emErrorCode);
		assertEquals(R.string.time_out, msg.getMsg(out.emErrorCode));
		// None of the failed attempts counts as a login on the server.
		assertEquals(0, mDvr.state.logins);

		AV_HANDLE h = login(mDvr.getPort(), "admin", "admin", out, null);
		assertNotNull(h);
		assertEquals(4, out.nChannelCount);
		assertEquals(0, out.nVideoStandard);
		assertEquals(1, mDvr.state.logins);
		AVNetSDK.AV_Logout(h);
		// A second logout of the same handle fails with AV_DEV_HAVE_LOGOUT, and that code shows
		// the same message as a disconnect.
		AVNetSDK.AV_Logout(h);
		assertEquals(AVNetSDK.AV_DEV_HAVE_LOGOUT, AVNetSDK.AV_GetLastError());
		assertEquals(R.string.device_disconnect, msg.getMsg(AVNetSDK.AV_GetLastError()));
	}

	@Test
	public void droppedConnectionIsReportedAndLaterCallsFail() throws Exception {
		final AV_HANDLE[] offline = new AV_HANDLE[1];
		AV_HANDLE h = login(mDvr.getPort(), "admin", "admin", new AV_OUT_Login(), new ConnectStatusListener() {
			public int onConnectStatus(AV_HANDLE hLoginID, boolean bOnline, String strDevIp, int devPort, Object p) {
				if (!bOnline) {
					offline[0] = hLoginID;
				}
				return 0;
			}
		});
		assertNotNull(h);
		mDvr.disconnectAll();
		// Polls up to 5 seconds for the offline report from the SDK's thread.
		for (int i = 0; i < 100 && offline[0] == null; i++) {
			Thread.sleep(50);
		}
		assertSame(h, offline[0]);
		assertTrue(((CDevice) h).isDisConnect());
		// A call on the dropped handle fails with the disconnect code instead of reaching the
		// network.
		assertNull(get(h, E_ConfigType.CHANNEL_NAME, 0));
		assertEquals(AVNetSDK.AV_DEV_DISCONNECT, AVNetSDK.AV_GetLastError());
		assertEquals(R.string.device_disconnect, MsgHelper.instance().getMsg(AVNetSDK.AV_GetLastError()));
	}

	@Test
	public void configsSetComeBackOnGetAndLeaveOtherChannelsAlone() throws Exception {
		AV_HANDLE h = login(mDvr.getPort(), "admin", "admin", new AV_OUT_Login(), null);
		String[] names = (String[]) get(h, E_ConfigType.CHANNEL_NAME, 0).value;
		assertArrayEquals(new String[] {"CAM 1", "CAM 2", "CAM 3", "CAM 4"}, names);
		names[2] = "Yard";
		assertTrue(set(h, E_ConfigType.CHANNEL_NAME, 0, null, names));
		assertEquals("Yard", ((String[]) get(h, E_ConfigType.CHANNEL_NAME, 0).value)[2]);
		assertEquals("Yard", mDvr.state.channelNames[2]);
		// An array with fewer names than the four channels is refused as an illegal parameter.
		assertFalse(set(h, E_ConfigType.CHANNEL_NAME, 0, null, new String[] {"one"}));
		assertEquals(AVNetSDK.AV_Illegal_Param, AVNetSDK.AV_GetLastError());

		// extra stream options, as ChannelConfigActivity reads, patches and writes them
		byte[] video = (byte[]) get(h, E_ConfigType.NORMAL_CFG, 0x7f).value;
		// Reads the extra stream options of all four channels from the 0x7f config; only channel 1
		// is changed and written back.
		ClassEncodeOption[] opts = NativeProtocolHelper.getAssiOption(video, 0, 4);
		assertEquals(4, opts.length);
		byte oldSize = opts[0].ImageSize;
		opts[1].ImageSize = 4;
		opts[1].Frames = 12;
		opts[1].usBitRate = 40000;
		opts[1].IFrameInterval = 200;
		NativeProtocolHelper.setAssiOption(video, opts, 1);
		assertTrue(set(h, E_ConfigType.NORMAL_CFG, 0x7f, video, null));
		ClassEncodeOption[] back = NativeProtocolHelper.getAssiOption((byte[]) get(h, E_ConfigType.NORMAL_CFG, 0x7f).value, 0, 4);
		assertEquals(4, back[1].ImageSize);
		assertEquals(12, back[1].Frames);
		assertEquals(40000, back[1].usBitRate);
		assertEquals(200, back[1].IFrameInterval);
		// Channel 0 keeps its old value, so the write touched only the patched channel.
		assertEquals(oldSize, back[0].ImageSize);

		// colours, as Color_module does
		byte[] color = (byte[]) get(h, E_ConfigType.SYS_CFG, 126).value;
		// Only channel 3's brightness and hue change; its contrast and channel 2's brightness keep
		// the value 50.
		CONFIG_COLOR[] colors = NativeProtocolHelper.getConfigColor(color, 0, 4);
		colors[3].Color[0].Brightness = 90;
		colors[3].Color[0].Hue = 10;
		NativeProtocolHelper.setConfigColor(color, colors, 3);
		assertTrue(set(h, E_ConfigType.SYS_CFG, 126, color, null));
		CONFIG_COLOR[] colorsBack = NativeProtocolHelper.getConfigColor((byte[]) get(h, E_ConfigType.SYS_CFG, 126).value, 0, 4);
		assertEquals(90, colorsBack[3].Color[0].Brightness);
		assertEquals(10, colorsBack[3].Color[0].Hue);
		assertEquals(50, colorsBack[3].Color[0].Contrast);
		assertEquals(50, colorsBack[2].Color[0].Brightness);
		AVNetSDK.AV_Logout(h);
	}

	@Test
	public void pictureSessionStopsWhileAPictureIsDownloading() throws Exception {
		AV_HANDLE h = login(mDvr.getPort(), "admin", "admin", new AV_OUT_Login(), null);
		final List<RecordFileInfo> files = new ArrayList<RecordFileInfo>();
		AV_IN_PlayBackByTime in = new AV_IN_PlayBackByTime();
		// Picture record type 9, searched over the whole of yesterday; Calendar months count from
		// 0, hence the +1.
		in.nRecordType = 0x09;
		in.FilePath = new File(System.getProperty("java.io.tmpdir"), "pictures").getPath() + "/";
		in.downLoadListener = new IAV_DownFileListener() {
			public int onDownPos(int count, int index) {
				return 0;
			}

			// CPlayBack reports the record list before AV_PlayBackByTime returns, so files is
			// filled by the next line.
			public void onRecordInfo(Object userdata, AV_Time startTime, AV_Time endTime, List<RecordFileInfo> list) {
				files.addAll(list);
			}
		};
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		in.stuStartTime = new AV_Time(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 0, 0, 0, 0);
		in.stuEndTime = new AV_Time(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), 23, 59, 0, 0);
		AV_HANDLE player = AVNetSDK.AV_PlayBackByTime(h, in, null);
		assertTrue(AVNetSDK.AV_StartDownloadFile(player, files.get(0)));
		// The session is stopped while the first picture is still downloading; the test passes
		// when this returns without error.
		AVNetSDK.AV_StopPlayBack(player);
		AVNetSDK.AV_Logout(h);
		// Removes the pictures written into the temporary folder.
		for (File f : new File(in.FilePath).listFiles()) {
			f.delete();
		}
	}
}
