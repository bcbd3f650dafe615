/*
 * Reads one device's login details from a local SQLite database, logs in through AVNetSDK and lets
 * the user view and edit each channel's name and secondary-stream encoding. onCreate builds the
 * views and starts initData on a worker thread, which queries names, version, capabilities and
 * encode settings, then posts the first insertView to the UI thread through mHandler. High-version
 * devices keep the Encode config as JSON in mJson, mirrored in mClassEncodeOption[0] and refetched
 * on each channel switch. Other devices keep one decoded option per channel, backed by the raw
 * buffer mVideoData. Saving validates the input, then writes names and encoding back on a worker
 * thread.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Config;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_NewConfig;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Config;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_NewConfig;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.param.CFG_MediaAbility;
import com.mm.android.avnetsdk.param.E_ConfigType;
import com.mm.android.avnetsdk.protocolstack.NativeProtocolHelper;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevDspCap;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevInfo;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassEncodeOption;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassPrevideoCapture;
import com.mm.android.avnetsdk.utilty.ResolutionTransform;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelConfigActivity extends Activity {
	/**
	 * Login handle; stays null until AV_Login succeeds in initData, and onDestroy logs out only
	 * when it is non-null.
	 */
	private AV_HANDLE mDevice;
	/**
	 * Filled by AV_Login and read later for video standard, protocol version, device type and
	 * channel count.
	 */
	private AV_OUT_Login mOutLoginParam;
	/**
	 * Backing list of the channel spinner's adapter; it is changed in place and then announced
	 * with notifyDataSetChanged.
	 */
	private ArrayList<String> mChannelList = new ArrayList<String>();
	/**
	 * Resolution index (position in RSNAME) mapped to the highest frame rate, parsed from
	 * "ExtraResolution_1" capability lines; null when that capability is absent or failed to
	 * parse.
	 */
	private HashMap<Integer, Integer> mN51Map;
	/**
	 * Added to the I-frame interval in both bit-rate bounds computed by GetImageBitRate.
	 */
	private static final int IFRAME_PFRAME_QUOTIENT = 3;
	private Spinner mSpinnerChannel;
	private EditText mNameText;
	private CheckBox mVideo;
	private CheckBox mAudio;
	
	/**
	 * Adapters wrap the lists above directly, so each list must be changed before its adapter is
	 * notified.
	 */
	private ArrayAdapter<?> mChannelAdapter;
	private Spinner mSpinnerResolution;
	private ArrayList<String> mResolutionList = new ArrayList<String>();
	private ArrayAdapter<?> mResolutionAdapter;
	private Spinner mSpinnerFrameRate;
	/**
	 * Frame-rate values offered by the frame spinner; the saved value is the entry at the selected
	 * position, not the position.
	 */
	private ArrayList<Integer> mFrameList = new ArrayList<Integer>();
	private ArrayAdapter<?> mFrameRateAdapter;
	private EditText mBitRateText;
	private Spinner mSpinnerBitRateType;
	private Spinner mSpinnerImgQuality;
	private View mImgQualityRow;
	/**
	 * Opened in onCreate and closed in onDestroy.
	 */
	private SQLiteDatabase mDataBase;	
	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	private int mDeviceId;
	/**
	 * Names read from the device; its length is the channel count used by the loops below, and the
	 * edited entry is written back as a whole array on save.
	 */
	private String[] mChannelNames;
	/**
	 * Android fires onItemSelected once when an adapter is attached; this flag and
	 * mResolutionFirst swallow that first call.
	 */
	private boolean mIsFirst = true;
	private boolean mResolutionFirst = true;
	/**
	 * Set from a system-info query in initData; true selects the JSON config path everywhere.
	 */
	private boolean mIsHighVersion = false;
	/**
	 * Encode document of the currently shown channel; the save handler edits it in place and sends
	 * it back.
	 */
	private JSONObject mJson;
	/**
	 * Built when the activity is constructed on the main thread, so runnables posted from worker
	 * threads run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Position in this array is the resolution code stored in ImageSize bytes and the bit number
	 * in the resolution masks, so the order must not change.
	 */
	private static final String[] RSNAME = new String[]{"D1","HD1","BCIF","CIF","QCIF",
		"VGA","QVGA","SVCD","QQVGA","SVGA",
		"XVGA","WXGA","SXGA","WSXGA","UXGA","WUXGA",
		"LFT","720","1080","1_3M","2M","5M",
		"3M","5_0M","1_2M","1408_1024","8M",
		"2560_1920","960H","960_720"};
	 
	
	/**
	 * Per-frame size factors for the lower (MIN) and upper (MAX) bounds in GetImageBitRate.
	 */
	private static final int MIN_CIF_PFRAME_SIZE		=7;
	/**
	 * Raw secondary-stream config buffer of non-high-version devices; setAssiOption patches it in
	 * place before it is sent back.
	 */
	private byte[] mVideoData;
	private static final int MAX_CIF_PFRAME_SIZE		=40;
	private InputMethodManager mInputManager;
	private MsgHelper mHelper;
	/**
	 * One entry per channel on the binary path; on the JSON path a single entry reused for
	 * whichever channel is shown.
	 */
	private ClassEncodeOption[] mClassEncodeOption;
	/**
	 * Per-resolution frame-rate caps from query type 32; used for IPC devices and encode mode 4.
	 */
	private ClassPrevideoCapture[] mPreCapture;
	/**
	 * Holds the stream-capability flags, one secondary resolution mask per main resolution, and
	 * the DSP encode-power figures.
	 */
	private ClassDevInfo devInfo = new ClassDevInfo();
	private String mDeviceType;
	/**
	 * Video standard from login; 0 and 1 select different frame tables and a frame cap of 25 or
	 * 30.
	 */
	private int m_nVideoStandard;
	/**
	 * Encode-allocation mode from query type 4; getFrame and ValidForInput branch on 0/1, 2, 3 and
	 * 4.
	 */
	private int mbEncodeCap;
	/**
	 * Index of the channel currently shown; save, getFrame and ValidForInput all read it.
	 */
	private int mPosition = 0;
	/**
	 * Compared against the device type string reported at login.
	 */
	private static final String N5 = "DH_DVR_N5";
	private static final String N51 = "DH_DVR_N51";
	private static final String IPC = "DHIPC";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		UIUtility.parseConfigXml(ChannelConfigActivity.this);
		UIUtility.checkInit(ChannelConfigActivity.this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.channel_config);
		mInputManager=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		mActivity = this;
		mHelper = MsgHelper.instance();
		// Defaults to -1 when the extra is missing; the device query then matches no row.
		mDeviceId = getIntent().getIntExtra("id", -1);// 设备ID-唯一ID

		mDataBase = ChannelConfigActivity.this.openOrCreateDatabase("devicechannel.db", MODE_PRIVATE, null);

		getViewElement();// 获取控件
		// Non-cancelable; initData dismisses it on success, and the confirm button of showMyDialog
		// dismisses it on failure.
		mProgressDialog = ProgressDialog.show(ChannelConfigActivity.this, getString(R.string.wait), getString(R.string.channel_config_get));
		mProgressDialog.setCancelable(false);
		// Database and network calls run off the UI thread; initData touches views only through
		// mHandler.
		Thread t = new Thread() {
			public void run() {
				initData();
			}
		};
		t.start();

	}

	/**
	 * Called from both worker and UI threads; nulling the field makes repeated calls do nothing.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Every failure path in initData ends here and returns at once, so the screen closes when the
	 * user confirms.
	 */
	private void showMyDialog(final int resId) {
		mHandler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(mActivity).setTitle(R.string.dahua).setMessage(resId).setCancelable(false).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dismissDialog();
						mActivity.finish();
					}
				}).show();
			}
		});
	}

	/**
	 * Each step runs only if the one before succeeded: login, channel names, version, optional
	 * JSON encode config, capture caps, encode mode, frame table, capability queries, DSP power
	 * and secondary options; the UI is then filled on the main thread.
	 */
	private void initData() {
		// mDeviceId is an int, so the concatenation can only produce a numeric literal.
		final String sql = "SELECT ip,port,username,password FROM devices WHERE id = " + mDeviceId;
		Cursor c = mDataBase.rawQuery(sql, null);
		AV_IN_Login inLoginParm = null;
		mOutLoginParam = null;
		// 获取网络参数
		while (c.moveToNext()) {
			inLoginParm = new AV_IN_Login();
			mOutLoginParam = new AV_OUT_Login();
			inLoginParm.strDevIP = c.getString(0);
			inLoginParm.nDevPort = c.getInt(1);
			inLoginParm.strUsername = c.getString(2);
			inLoginParm.strPassword = c.getString(3);
			inLoginParm.nSpecCap = 0;
		}
		c.close();

		//登陆
		mDevice = AVNetSDK.AV_Login(inLoginParm, mOutLoginParam);
		if (mDevice == null) {
			// The message resource is looked up from the SDK's error code through MsgHelper.
			showMyDialog(mHelper.getMsg(mOutLoginParam.emErrorCode));
			return;
		} else {
			// A device that filtrateDevice flags closes the screen with a not-supported message.
			if(UIUtility.filtrateDevice(mDevice))
			{
			    showMyDialog(R.string.not_support_device);
			    return;
			}
		}

		//获取通道名称
		AV_IN_Config inParam = new AV_IN_Config();
		AV_OUT_Config outParam = new AV_OUT_Config();
		inParam.type = E_ConfigType.CHANNEL_NAME;
		boolean bGet = AVNetSDK.AV_GetDeviceConfig(mDevice, inParam, outParam);
		if (!bGet) {
			showMyDialog(R.string.channel_config_getfailed);
			return;
		}
		// The array length fixes the channel count used by every later loop; updateLocalName
		// mirrors it into the local database.
		mChannelNames = (String[]) outParam.value;
		updateLocalName(mChannelNames, mDeviceId);
		
		//判断版本号
		AV_IN_SysInfo vInParam = new AV_IN_SysInfo();
		AV_OUT_SysInfo vOutParam = new AV_OUT_SysInfo();
		vInParam.nType = 26;// 设备系统信息----版本号
		boolean bVersion = AVNetSDK.AV_QuerrySystemInfo(mDevice, vInParam, vOutParam);
		if(!bVersion|| !vOutParam.success)
		{
		    showMyDialog(R.string.channel_config_getfailed);
		    return;
		}
		
		// The reply value is a Boolean here; true switches to the JSON path.
		mIsHighVersion = (Boolean) ((vOutParam.val));
		
		ClassEncodeOption encodeOption = null;
		if(mIsHighVersion)
		{
		    //高版本获取通道参数
		    AV_IN_NewConfig jsonInParam = new AV_IN_NewConfig();
		    AV_OUT_NewConfig jsonOutParam = new AV_OUT_NewConfig();
		    jsonInParam.strCfgName = "Encode";
		    // Channel 0 is fetched first because the channel spinner starts on its first entry.
		    jsonInParam.nChannelID = 0;
		    boolean jsonGet = AVNetSDK.AV_GetNewDeviceConfig(mDevice, jsonInParam, jsonOutParam);
		    if(!jsonGet)
		    {
		        showMyDialog(R.string.channel_config_getfailed);
                return;  
		    }
			try {
				// The reply is decoded as UTF-8 text and parsed; any missing key below falls into
				// the inner catch and closes the screen.
				String jsonData = new String(jsonOutParam.retBuffer,"utf-8");
				mJson = new JSONObject(jsonData);
				if(mJson == null)
				{
				    showMyDialog(R.string.channel_config_getfailed);
				    return;
				}
				encodeOption = new ClassEncodeOption();
				try {
					JSONObject encode = mJson.getJSONObject("Encode");
					
					
					//主码流
					JSONArray mainEncodeList = encode.getJSONArray("MainFormat");
					// Main-stream FPS and resolution are kept only as limits for the secondary
					// stream, read by insertView, getFrame and ValidForInput.
					JSONObject mainEncode = (JSONObject)mainEncodeList.opt(0);
					JSONObject mainVideo = mainEncode.getJSONObject("Video");
					encodeOption.mainFrames = (byte)mainVideo.getInt("FPS");
					encodeOption.mainImageSize = (byte)ResolutionTransform.getImageSize(mainVideo.getInt("Width"), mainVideo.getInt("Height"));
					
					//辅码流
					JSONArray ExtraEncodeList = encode.getJSONArray("ExtraFormat");
					// Only the first ExtraFormat entry is read, and it is the only one the save
					// handler writes.
					JSONObject extraEncode = (JSONObject)ExtraEncodeList.opt(0);
					encodeOption.AudioEnable = (byte)extraEncode.getInt("AudioEn");
					encodeOption.VideoEnable = (byte)extraEncode.getInt("VideoEn");
					
					JSONObject extraEncodeVideo = extraEncode.getJSONObject("Video");
					encodeOption.ImageSize = (byte)ResolutionTransform.getImageSize(extraEncodeVideo.getInt("Width"), extraEncodeVideo.getInt("Height"));
					// Maps the string to the bit-rate type spinner position: CBR to 0, VBR to 1;
					// any other string leaves the field unset.
					if(extraEncodeVideo.getString("BitRateControl").equals("CBR"))
					{
					    encodeOption.BitRateControl = 0;
					}else if(extraEncodeVideo.getString("BitRateControl").equals("VBR"))
					{
					    encodeOption.BitRateControl = 1;
					}
					encodeOption.usBitRate = extraEncodeVideo.getInt("BitRate");
					
					encodeOption.Frames = (byte)extraEncodeVideo.getInt("FPS");
					encodeOption.ImgQlty = (byte)extraEncodeVideo.getInt("Quality");
					// GOP becomes IFrameInterval; a value of 255 stops the save paths from
					// overwriting the interval.
					encodeOption.IFrameInterval = (byte)extraEncodeVideo.getInt("GOP");
				} catch (Exception e) {
					e.printStackTrace();
					showMyDialog(R.string.channel_config_getfailed);
                    return;	
				}

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				showMyDialog(R.string.channel_config_getfailed);
                return;
			}catch(JSONException e)
			{
			    e.printStackTrace();
			    showMyDialog(R.string.channel_config_getfailed);
                return;
			}
		}
	
		//码流设置能力分配
		AV_IN_SysInfo CaptureInParam = new AV_IN_SysInfo();
		AV_OUT_SysInfo CaptureOutParam = new AV_OUT_SysInfo();
		CaptureInParam.nType = 32;// 编码能力分配
		boolean bGetCapture = AVNetSDK.AV_QuerrySystemInfo(mDevice, CaptureInParam, CaptureOutParam);
		if(!bGetCapture)
		{
		    showMyDialog(R.string.channel_config_getfailed);
		    return;
		}
		// Kept for IPC devices and mode 4, where each entry pairs a resolution code (iCifCaps)
		// with a frame cap (iFrameCaps).
		mPreCapture = (ClassPrevideoCapture[]) CaptureOutParam.val;
		// 获取编码能力
		AV_IN_SysInfo encodeInParam = new AV_IN_SysInfo();
		AV_OUT_SysInfo encodeOutParam = new AV_OUT_SysInfo();
		encodeInParam.nType = 4;// 系统能力----编码能力
		boolean bGetEncode = AVNetSDK.AV_QuerrySystemInfo(mDevice, encodeInParam, encodeOutParam);
		if(!bGetEncode)
		{
		    showMyDialog(R.string.channel_config_getfailed);
		    return;
		}
		mbEncodeCap = (Integer) (encodeOutParam.val);
		m_nVideoStandard = mOutLoginParam.nVideoStandard;
		// Protocol 5 and up with standard 1 offers 1..30; with standard 0 the 1..25 list from
		// getViewElement stays. Older protocols use fixed steps that match GetFramePerSec, e.g.
		// standard 0 gives 1,2,3,6,12,25.
		if (mOutLoginParam.nProtocolVersion >= 5) {
			if (1 == m_nVideoStandard)
			{
				mFrameList.clear();
				for (int i = 0; i < 30; i++) {
					mFrameList.add(i+1);
				}
			}
		} else {
			if (m_nVideoStandard == 0) {
				mFrameList.clear();
				mFrameList.add(0, 1);
				mFrameList.add(1, 2);
				mFrameList.add(2, 3);
				mFrameList.add(3, 6);
				mFrameList.add(4, 12);
				mFrameList.add(5, 25);
			} else {
				if (1 == m_nVideoStandard) {
					mFrameList.clear();
					mFrameList.add(0, 1);
					mFrameList.add(1, 2);
					mFrameList.add(2, 4);
					mFrameList.add(3, 7);
					mFrameList.add(4, 15);
					mFrameList.add(5, 20);
					mFrameList.add(6, 30);
				}
			}
		}
		// The list was changed on this worker thread; the adapter is told on the UI thread.
		mHandler.post(new Runnable() {
			public void run() {
				mFrameRateAdapter.notifyDataSetChanged();
			}
		});

		AV_IN_Config supportInParam = new AV_IN_Config();
		AV_OUT_Config supportOutParam = new AV_OUT_Config();
		mDeviceType = mOutLoginParam.strDeviceType;
		supportInParam.type = E_ConfigType.MEDIA_CAPABILITY;
		CFG_MediaAbility meidaAblity1 = new CFG_MediaAbility();
		meidaAblity1.nInfoType = 0xD2;//主码流编码能力
		// Channel number in the high byte, 2 in the low byte: 1<<8|2 is 258; the channel-switch
		// handler uses position+1 for the high byte.
		meidaAblity1.nChannelID = 1 << 8 | 2;
		supportInParam.value = meidaAblity1;
		boolean bSupport = AVNetSDK.AV_GetDeviceConfig(mDevice, supportInParam, supportOutParam);
		if(!bSupport)
		{
		    // A failed query aborts only for N5 and N51; other types go on with mN51Map still
		    // null.
		    if(mDeviceType.equals(N51) || mDeviceType.equals(N5))
		    {
		        showMyDialog(R.string.channel_config_getfailed);
		        return;
		    }
		}else
		{
		    mN51Map = null;
		    byte[] encodeAbility = (byte[])supportOutParam.value;
		   
		    String str;
		    try {
		        mN51Map = new HashMap<Integer, Integer>();
		        str = new String(encodeAbility,"utf-8");
		        // Each CRLF-separated line holding "ExtraResolution_1" is split after its first
		        // colon on '&'; for example "ExtraResolution_1:3&25" stores key 3 with 25 frames.
		        String[] ss=str.split("\r\n");  
		        for(int i=0;i<ss.length;i++)  
		        {  
		            if(ss[i].indexOf("ExtraResolution_1") != -1)
		            {
		                int imageSize = Integer.parseInt(ss[i].split(":")[1].split("&")[0]);
		                int frame = Integer.parseInt(ss[i].split(":")[1].split("&")[1]);
		                mN51Map.put(imageSize, frame);
		            }
		        } 
		    } catch (Exception e) {
		        e.printStackTrace();
		        if(mDeviceType.equals(N51) || mDeviceType.equals(N5))
		        {
		            showMyDialog(R.string.channel_config_getfailed);
		            return;
		        }
		        mN51Map = null;
		    }
		}
		
		
		supportInParam.type = E_ConfigType.MEDIA_CAPABILITY;
		supportInParam.type = E_ConfigType.MEDIA_CAPABILITY;
		CFG_MediaAbility meidaAblity = new CFG_MediaAbility();
		meidaAblity.nInfoType = 0xffffffd2;
		meidaAblity.nChannelID = 1;
		supportInParam.value = meidaAblity;
	    // The query reuses supportOutParam; getExtStream then fills one mask per main resolution
	    // and returns the stream-capability flags.
	    boolean bfinal = AVNetSDK.AV_GetDeviceConfig(mDevice, supportInParam, supportOutParam);
	    
	    if(!bfinal)
	    {
	    	showMyDialog(R.string.channel_config_getfailed);
            return;
	    }
	    	
    	    byte[] buffer  =  (byte[]) supportOutParam.value;
            int[] dwImageSizeMask_Assi = new int[64];
            int main = NativeProtocolHelper.getExtStream(buffer, dwImageSizeMask_Assi);
            // Bit value 2 of the flags gates all secondary-stream setup; when it is clear, the
            // else branch logs that the stream is unsupported and closes.
            if((main & (0x00000002)) != 0)
            {
                // At least one mask entry must be nonzero, or no secondary resolution could ever
                // be offered.
                boolean nMask = false;
                for(int i = 0;i<dwImageSizeMask_Assi.length;i++)
                {
                    if(dwImageSizeMask_Assi[i]>0)
                    {
                        nMask = true;
                        break;
                    }
                }
                if(!nMask)
                {
                    showMyDialog(R.string.channel_config_getfailed);
                    return;
                }
                
                devInfo.StreamCap = main;
                // insertView indexes this array with the channel's main resolution code.
                devInfo.ImageSizeMask_Assi = dwImageSizeMask_Assi;
                // 获取DSP编码能力
                final AV_IN_Config dspInParam = new AV_IN_Config();
                final AV_OUT_Config dspOutParam = new AV_OUT_Config();
                dspInParam.type = E_ConfigType.NORMAL_CFG;
                dspInParam.nNormalCfgType = 0x10;// 0x10：设备分配能力信息
                dspInParam.nNormalCfgSubType = 0x01; //0x01：编码分配信息
                boolean bSet = AVNetSDK.AV_GetDeviceConfig(mDevice, dspInParam, dspOutParam);
                if(!bSet)
                {
                    showMyDialog(R.string.channel_config_getfailed);
                    return;
                }
                // The DSP capability record is read from offset 0 of the reply; its power figures
                // feed the budget sums in getFrame and ValidForInput.
                ClassDevDspCap dspCap = NativeProtocolHelper.getDevDspCap((byte[])dspOutParam.value, 0);
                devInfo.MaxEncodePower = dspCap.MaxEncodePower;
                devInfo.MaxSupportChannel = dspCap.MaxSupportChannel;
                devInfo.ChannelMaxSetSync = dspCap.ChannelMaxSetSync;
                
                //获取辅助码流参数
                if(mIsHighVersion)
                {
                    if (encodeOption != null) {
						// The JSON path wraps its single parsed option in a one-element array,
						// which is why index 0 is used whenever mIsHighVersion is set.
						mClassEncodeOption = new ClassEncodeOption[1];
						mClassEncodeOption[0] = encodeOption;
					}
                }else
                {
                    final AV_IN_Config videoInParam = new AV_IN_Config();
                    final AV_OUT_Config videOutParam = new AV_OUT_Config();
                    videoInParam.type = E_ConfigType.NORMAL_CFG;
                    videoInParam.nNormalCfgType = 0x7F;// 获取辅助码流编码信息
                    videoInParam.nNormalCfgSubType = 0x00;
                    boolean bGetAssi = AVNetSDK.AV_GetDeviceConfig(mDevice, videoInParam, videOutParam);
                    
                    if (!bGetAssi) {
                        showMyDialog(R.string.channel_config_getfailed);
                        return;
                    }
                    
                    mVideoData = (byte[]) videOutParam.value;
                    // Decodes one option per reported channel from the buffer; mVideoData is kept
                    // so the save path can patch and resend it.
                    mClassEncodeOption = NativeProtocolHelper.getAssiOption(mVideoData, 0,mChannelNames.length);
                }
                
            }else
            {
                Log.d("sql", "do not support assi");
                showMyDialog(R.string.channel_config_getfailed);
                return;
            }
	    
		
		// The channel list and the view are filled on the UI thread, which measures the spinner that
		// shows the list. This must come after mClassEncodeOption and devInfo are set, because
		// insertView reads both.
		mHandler.post(new Runnable() {
			public void run() {
				mChannelList.clear();
				for (int i = 0; i < mChannelNames.length; i++) {
					String s = getString(R.string.channel_id);
					String channel = s + " " + String.format("%02d", i + 1);
					// Without the high-version path the list stops after 16 channels, since i > 15
					// breaks.
					if(!mIsHighVersion && i > 15)
					{
						break;
					}
					mChannelList.add(i,channel);
	       
				}
				mChannelAdapter.notifyDataSetChanged();
				// Shows channel 0; insertView reads mClassEncodeOption and devInfo set above.
				insertView(0);
				
				if (mOutLoginParam.nProtocolVersion >= 5) {
					// For protocol 5 and up on plain devices, the frame list is rebuilt from the
					// encode-power budget for channel 0's secondary resolution.
					if(!mIsHighVersion&&!mDeviceType.equals(N51)&&!mDeviceType.equals(N5)&&!mDeviceType.equals(IPC))
					{	
						getFrame((int)mClassEncodeOption[0].ImageSize);
					}
				}
			}
		});

		// Runs on this worker thread right after the post, not inside the posted runnable.
		dismissDialog();

	}

	/**
	 * Brings the channels table in line with the device: drops rows numbered at or above the new
	 * count, updates rows below the old count and inserts the rest. For example, 2 stored rows and
	 * 4 names update 0 and 1 and insert 2 and 3. Null names leave both tables unchanged.
	 */
	private void updateLocalName(String[] channelNames, int deviceId) {
		if (channelNames != null) {
			final int len = channelNames.length;
			
			mDataBase.delete("channels", "did=? and num >=?", new String[] { String.valueOf(deviceId), String.valueOf(len) });

			final String insertChannelSql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
			final String sql = "UPDATE channels SET name =?  WHERE did = ? and num = ?";
			// The update loop relies on the remaining rows being numbered 0..preCount-1.
			final String maxSql = "SELECT count(*) FROM channels WHERE did = " + deviceId;
			Cursor c = mDataBase.rawQuery(maxSql, null);
			int preCount = 0;
			while (c.moveToNext()) {
				preCount = c.getInt(0);
			}
			c.close();
			for (int i = 0; i < len; i++) {
				if (i < preCount) {
					mDataBase.execSQL(sql, new Object[] { channelNames[i], deviceId, i });
				} else {
					mDataBase.execSQL(insertChannelSql, new Object[] { deviceId, i, channelNames[i] });
				}
			}
			// len is an int, so only digits enter the statement; the device row's channelcount is
			// set to the name count.
			String sqlUpdate = "UPDATE devices SET channelcount = " + len + " WHERE id= " + deviceId;

			mDataBase.execSQL(sqlUpdate);
		}
	}

	/**
	 * Fills every control from the option at index, derives the allowed resolutions and frame
	 * rates, and clamps the shown bit rate. The name uses the caller's index before the
	 * high-version remap to 0.
	 */
	@SuppressWarnings("deprecation")
	private void insertView(int index) {
		mNameText.setText(mChannelNames[index].toString());
		
		if(mIsHighVersion)
		{
		    index = 0;
		}
		// Audio is shown only when video is on; otherwise the audio box is disabled and its check
		// state is left alone.
		boolean checked = (mClassEncodeOption[index].VideoEnable!=0) ? true : false;

		mVideo.setChecked(checked);

		if (checked) {
			checked = (mClassEncodeOption[index].AudioEnable!=0) ? true : false;
			mAudio.setChecked(checked);
		} else {
			mAudio.setEnabled(false);
		}
		
		mResolutionList.clear();
		byte bImageSize = mClassEncodeOption[index].mainImageSize;

		// Bit i of the mask allows RSNAME[i] for the secondary stream; for example, mask 0b1000
		// allows only index 3, "CIF".
		final int dwImageSizeMask = devInfo.ImageSizeMask_Assi[bImageSize];
		for (int i = 0; i < RSNAME.length; i++) {

			if ((0x00000001 << i & dwImageSizeMask) != 0) {
				
				// 能力表中不存在或帧率为0的分辨率不可选
				if(mbEncodeCap == 2 && mN51Map != null && (!mN51Map.containsKey(i) || mN51Map.get(i) == 0))
				{
					continue;
				}
				// In mode 3 or on IPC devices, a secondary resolution whose GetFenbianLv exceeds
				// the main resolution's is skipped.
				if((mbEncodeCap == 3 || mDeviceType.equals(IPC)) && bImageSize < RSNAME.length){
					int caps1 = ResolutionTransform.GetFenbianLv(i, m_nVideoStandard);
					int caps2 = ResolutionTransform.GetFenbianLv(mClassEncodeOption[index].mainImageSize, m_nVideoStandard);
					if(caps1>caps2)
					{
						continue;
					}
				}
				mResolutionList.add(RSNAME[i]);
				
			}
		}
		// Keeps the spinner from being empty by falling back to the channel's current resolution.
		if(mResolutionList.isEmpty())
		{
		    mResolutionList.add(RSNAME[mClassEncodeOption[index].ImageSize]);
		}
		mResolutionAdapter.notifyDataSetChanged();
		// Selects the entry matching the channel's current secondary resolution.
		for (int i = 0; i < mResolutionList.size(); i++) 
		{
			if (RSNAME[mClassEncodeOption[index].ImageSize] == mResolutionList.get(i))
				mSpinnerResolution.setSelection(i);
		}
		// N5 and N51 replace the mask-filtered list with every key of mN51Map in RSNAME order.
		if(mDeviceType.equals(N51)||mDeviceType.equals(N5))
		{
			mResolutionList.clear();
			for (int i = 0; i < RSNAME.length; i++) 
			{
				if(mN51Map.containsKey(i))
				{
					mResolutionList.add(RSNAME[i]);
				}
			}
			mResolutionAdapter.notifyDataSetChanged();
			
			for (int i = 0; i < mResolutionList.size(); i++) 
			{
				if (RSNAME[mClassEncodeOption[index].ImageSize] == mResolutionList.get(i))
					mSpinnerResolution.setSelection(i);
			}
			
			// 处理帧率List
			if((mDeviceType.equals(N51))&&(mOutLoginParam.nChannelCount == 8 ||
			   mOutLoginParam.nChannelCount == 16) && mClassEncodeOption[index].mainImageSize >=0 && mClassEncodeOption[index].mainImageSize <= 2)
			{
				mFrameList.clear();
				int imageSize = mClassEncodeOption[index].ImageSize;
				// Requires the current resolution to be a key of mN51Map, since the value is
				// unboxed into an int.
				int frames = mN51Map.get(imageSize);
				if(frames > mClassEncodeOption[index].mainFrames)
				{
					frames = mClassEncodeOption[index].mainFrames;
				}
				for(int j= 0;j<frames;j++)
				{
					mFrameList.add(j+1);
				}
			}else{
				mFrameList.clear();
				int imageSize = mClassEncodeOption[index].ImageSize;
				int frames = mN51Map.get(imageSize);
				for(int j= 0;j<frames;j++)
				{
					mFrameList.add(j+1);
				}
			}
		}else{
			// IPC uses the last mPreCapture entry matching the current resolution; with no match
			// frames stays 0 and the list ends up empty. Standard 0 is capped at 25.
			if(mDeviceType.equals(IPC)){
				if(mPreCapture!=null && mPreCapture.length>0){
					int frames = 0;
					for(int i=0;i<mPreCapture.length;i++){
						if(mPreCapture[i].iCifCaps==mClassEncodeOption[index].ImageSize){
							frames= mPreCapture[i].iFrameCaps;
						}
					}
					mFrameList.clear();
					if(m_nVideoStandard == 0 && frames > 25) {
						frames = 25;
					}
					for(int j= 0; j < frames; j++)
					{
						mFrameList.add(j+1);
					}
				}
			}else{
				if(!mIsHighVersion)
				{
					getFrame((int)mClassEncodeOption[index].ImageSize);
				}
			}
		}
	
		// 设置比特率类型
		mSpinnerBitRateType.setSelection(mClassEncodeOption[index].BitRateControl);

		// 设置画面质量
		mSpinnerImgQuality.setSelection(mClassEncodeOption[index].ImgQlty - 1);

		// Position is Frames-1, which assumes a 1..n list; beyond the end it clamps, so Frames 30
		// with a 1..25 list selects 25.
		int frames = mClassEncodeOption[index].Frames - 1;
		if(frames >= mFrameList.size() && mFrameList.size()>0)
		{
			frames = mFrameList.size()-1;
		}
		mFrameRateAdapter.notifyDataSetChanged();
		mSpinnerFrameRate.setSelection(frames);

		// A stored bit rate above the computed maximum is shown as that maximum.
		int maxRate = GetImageBitRate(mClassEncodeOption[index].ImageSize, mClassEncodeOption[index].Frames, mClassEncodeOption[index].IFrameInterval, m_nVideoStandard)[1];
		if (mClassEncodeOption[index].usBitRate > maxRate) {
			mBitRateText.setText(String.valueOf(maxRate));
		} else {
			mBitRateText.setText(String.valueOf(mClassEncodeOption[index].usBitRate));
		}

	}
	
	/**
	 * Placeholder entries (one channel, "CIF", 1..25 fps) fill the spinners until initData posts
	 * real data; the listeners below assume that data is loaded.
	 */
	private void getViewElement() {
		mChannelList.add(0, getString(R.string.channel_id) + " 01");
		mResolutionList.add(0, "CIF");
		mFrameList.clear();
		for (int number = 0; number < 25; number++) {
			mFrameList.add(number+1);
		}


		mImgQualityRow = findViewById(R.id.channel_img_quality_row);

		// title
		Button title_left = (Button) findViewById(R.id.title_left);
		title_left.setText(R.string.back);
		title_left.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
			    ChannelConfigActivity.this.setResult(RESULT_CANCELED);
			    mActivity.finish();
			}
		});

		TextView title_center = (TextView) findViewById(R.id.title_center);
		String titleName = getIntent().getStringExtra("name");
		title_center.setText(titleName);

		final Button title_right = (Button) this.findViewById(R.id.title_right);
		title_right.setText(R.string.save);
		title_right.setVisibility(View.VISIBLE);

		Button button = (Button) findViewById(R.id.channel_config_save);
		button.setVisibility(View.INVISIBLE);

		title_right.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// High-version save: validate name and bit rate, write the values into mJson, then
				// send names and the Encode JSON on a worker thread.
				if(mIsHighVersion)
				{
	                    //处理name是否合法
	                    if(mNameText.getText().toString() != null && mNameText.getText().toString().trim().length() > 0 )
	                    {
	                        try {
	                            if(!UIUtility.stringFilter(mNameText.getText().toString())){
	                                 mNameText.setError(mActivity.getString(R.string.alarm_name_invalid));
	                                 return;
	                            }
	                            byte[] name = mNameText.getText().toString().trim().getBytes("gbk");
	                            if(name.length > 32)
	                            {
	                                mNameText.setError(mActivity.getString(R.string.channel_config_name_long));
	                                mNameText.requestFocus();
	                                return;
	                            }
	                        } catch (UnsupportedEncodingException e) {
	                            e.printStackTrace();
	                        }
	                      
	                    }else
	                    {
	                        mNameText.setError(mActivity.getString(R.string.channel_config_name_null));
	                        mNameText.requestFocus();
	                        return;
	                    }
	                    
	                    //判断比特率是否合法
	                    if(mBitRateText.getText().toString() != null && mBitRateText.getText().toString().trim().length() > 0)
	                    {
	                        // Maps the selected label back to its RSNAME index, the resolution
	                        // code.
	                        int imageSize = -1;
	                    	int a = mSpinnerResolution.getSelectedItemPosition();
	                    	for (int i = 0; i < RSNAME.length; i++) {
	                    		if (mResolutionList.get(a).equals(RSNAME[i])) {
	                    			imageSize = i;
	                    			break;
	                    		}
	                    	}
	                    	int IFrameInterval = 0;
	                    	// The interval used for bounds is twice the selected fps unless the
	                    	// stored one is 255; then 0 is passed, which GetImageBitRate raises to
	                    	// 1.
	                    	if(mClassEncodeOption[0].IFrameInterval != 255)
	                    	{
	                    	    IFrameInterval = mFrameList.get(mSpinnerFrameRate.getSelectedItemPosition())*2;
	                    	}
	                    	int[] minMax = GetImageBitRate(imageSize,
	                    			mFrameList.get(mSpinnerFrameRate.getSelectedItemPosition()), 
	                    			IFrameInterval,
	                    			m_nVideoStandard);
	                    	// The lower bound is never below 1.
	                    	int minRate = minMax[0] > 0 ? minMax[0] : 1;
	                    	int maxRate = minMax[1];
	                    	final String s2 = mActivity.getString(R.string.channel_bit_rate_area) + " " + minRate + "~" + maxRate;
	                    	try{
	                    		// A non-numeric entry shows the same range alert as an
	                    		// out-of-range one.
	                    		int rate = Integer.parseInt(mBitRateText.getText().toString());
	                    		if(rate < minRate || rate > maxRate){
	                    			new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
		                    		.setMessage(s2).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
			                    	return;
	                    		}
	                    	}catch(Exception e){
	                    		new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
	                    		.setMessage(s2).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
	                    		e.printStackTrace();
	                    		return;
	                    	}
	                    	
	                    }else
	                    {
	                        mBitRateText.setError(mActivity.getString(R.string.channel_bit_rate_not_null));
	                        mBitRateText.requestFocus();
	                        return;
	                    }
	                    
	                    //修改json结构中数值
	                    try {
                            // mJson is edited in place, so the sent document keeps every field
                            // this screen does not touch.
                            JSONObject encode = mJson.getJSONObject("Encode");
                            encode.put("Name", mNameText.getText().toString());
                            JSONArray ExtraEncodeList = encode.getJSONArray("ExtraFormat");
                            JSONObject extraEncode = (JSONObject)ExtraEncodeList.opt(0);
                            extraEncode.put("AudioEn", (mAudio.isChecked())?1:0);
                            extraEncode.put("VideoEn", (mVideo.isChecked())?1:0);
                            JSONObject extraEncodeVideo = extraEncode.getJSONObject("Video");
                            //分辨率
                            int a = mSpinnerResolution.getSelectedItemPosition();
                            for (int i = 0; i < RSNAME.length; i++) {
                                if (!mResolutionList.get(a).equals(RSNAME[i])) 
                                {
                                	continue;
                                }
                                // Width and height come from the resolution code and the video
                                // standard.
                                int[] s = ResolutionTransform.GetWidthHeight(i, m_nVideoStandard);
                                int width = s[0];
                                int height = s[1];
                                extraEncodeVideo.put("Width", width);
                                extraEncodeVideo.put("Height", height);
                                break;
                            }
                            
                            //帧率
                            extraEncodeVideo.put("FPS",mFrameList.get(mSpinnerFrameRate.getSelectedItemPosition()));
                            
                            //码流类型
                            extraEncodeVideo.put("BitRateControl", mSpinnerBitRateType.getSelectedItemPosition() == 0 ? "CBR" : "VBR");
                            
                            //画质
                            extraEncodeVideo.put("Quality",mSpinnerImgQuality.getSelectedItemPosition()+1);
                            
                            //码率
                            extraEncodeVideo.put("BitRate",Integer.parseInt(mBitRateText.getText().toString()));
                            
                            //GOP
                            if(extraEncodeVideo.getInt("GOP") != 255)
                            {
                                extraEncodeVideo.put("GOP", mFrameList.get(mSpinnerFrameRate.getSelectedItemPosition())*2);
                            }
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                            showMyDialog(R.string.channel_config_getfailed);
                            return;
                        }
	                    
	                    final String s = mJson.toString();
	                    try {
                            // The document is sent as UTF-8 bytes, matching how it was decoded
                            // when fetched.
                            final byte[] data = s.getBytes("utf-8");
                            mProgressDialog = ProgressDialog.show(ChannelConfigActivity.this,
                                    mActivity.getString(R.string.wait),
                                    mActivity.getString(R.string.channel_config_connection));
                            mProgressDialog.setCancelable(false);
                            new Thread() {
                                public void run() {
                                    // The edited name replaces the mPosition entry and the whole
                                    // array is sent; success needs both the name and the encode
                                    // call to return true.
                                    mChannelNames[mPosition] = mNameText.getText().toString();
                                    final AV_IN_Config inParam = new AV_IN_Config();
                                    final AV_OUT_Config outParam = new AV_OUT_Config();
                                    inParam.type = E_ConfigType.CHANNEL_NAME;
                                    inParam.value = mChannelNames;
                                    boolean setName = AVNetSDK.AV_SetDeviceConfig(mDevice, inParam, outParam);
                                    
                                    final AV_IN_NewConfig videoInParam = new AV_IN_NewConfig();
                                    final AV_OUT_NewConfig videoOutParam = new AV_OUT_NewConfig();
                                    videoInParam.nChannelID = mPosition;
                                    videoInParam.strCfgName = "Encode";
                                    videoInParam.setBuffer = data;
                                    boolean setVideo = AVNetSDK.AV_SetNewDeviceConfig(mDevice, videoInParam, videoOutParam);
                                    
                                    boolean config = false;
                                    if(setName && setVideo)
                                    {
                                        config = true;
                                    }
                                    // The progress dialog is closed on the worker thread before
                                    // the result alert is posted.
                                    dismissDialog();
                                    final boolean fConfig = config;
                                    mHandler.post(new Runnable() {
                                        public void run() {
                                            if(fConfig)
                                            {
                                                new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
                                                    .setMessage(R.string.channel_config_success).setCancelable(false).setPositiveButton(R.string.confirm, null)
                                                    .show();
                                            }
                                            else
                                            {
                                                new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
                                                    .setMessage(R.string.channel_config_failed).setCancelable(false).setPositiveButton(R.string.confirm, null)
                                                    .show();
                                            }
                                        }
                                    });

                                };
                            }.start();
                            
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
				    
				}
				else if (ValidForInput()) {

					if(mNameText.getText().toString() != null && mNameText.getText().toString().trim().length() > 0)
					{
						try
						{
							if(!UIUtility.stringFilter(mNameText.getText().toString())){
								mNameText.setError(mActivity.getString(R.string.alarm_name_invalid));
								return;
							}
							byte[] name = mNameText.getText().toString().trim().getBytes("gbk");
							if(name.length > 32)
							{
								mNameText.setError(mActivity.getString(R.string.channel_config_name_long));
								mNameText.requestFocus();
								return;
							}
						}catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}else{
                        mNameText.setError(mActivity.getString(R.string.channel_config_name_null));
                        mNameText.requestFocus();
                        return;
                    }
					// Chosen values are copied into mClassEncodeOption[mPosition] first, then the
					// bit rate is checked against bounds computed from them.
					if(mBitRateText.getText().toString() != null && mBitRateText.getText().toString().trim().length() > 0)
					{
						mClassEncodeOption[mPosition].AudioEnable = (byte) ((mAudio.isChecked()) ? 1 : 0);

						mClassEncodeOption[mPosition].VideoEnable = (byte) ((mVideo.isChecked()) ? 1 : 0);

						int a = mSpinnerResolution.getSelectedItemPosition();
						for (int i = 0; i < RSNAME.length; i++) {

							if (mResolutionList.get(a).equals(RSNAME[i])) {
								mClassEncodeOption[mPosition].ImageSize = (byte) i;
								break;
							}
						}

						mClassEncodeOption[mPosition].Frames = mFrameList.get(mSpinnerFrameRate.getSelectedItemPosition()).byteValue();
						
						mClassEncodeOption[mPosition].BitRateControl = (byte) mSpinnerBitRateType.getSelectedItemPosition();

						mClassEncodeOption[mPosition].ImgQlty = (byte) (mSpinnerImgQuality.getSelectedItemPosition() + 1);
						
						// Interval follows the frame rate, e.g. 15 fps gives 30, unless the device
						// reported 255.
						if(mClassEncodeOption[mPosition].IFrameInterval != 255)
						{
						    mClassEncodeOption[mPosition].IFrameInterval = mClassEncodeOption[mPosition].Frames*2;
						}
						
						int[] minMax = GetImageBitRate(mClassEncodeOption[mPosition].ImageSize,
		                    			mClassEncodeOption[mPosition].Frames, 
		                    			mClassEncodeOption[mPosition].IFrameInterval,
		                    			m_nVideoStandard);
	                	int minRate = minMax[0] > 0 ? minMax[0] : 1;
	                	int maxRate = minMax[1];
	                	final String s = mActivity.getString(R.string.channel_bit_rate_area) + " " + minRate + "~" + maxRate;
	                	try{
	                		int rate = Integer.parseInt(mBitRateText.getText().toString());
	                		if(rate < minRate || rate > maxRate){
	                			new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
		                		.setMessage(s).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
			                	return;
	                		}
	                	}catch(Exception e){
	                		new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
	                		.setMessage(s).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
	                		e.printStackTrace();
	                		return;
	                	}

						mClassEncodeOption[mPosition].usBitRate = Integer.parseInt(mBitRateText.getText().toString());
						mProgressDialog = ProgressDialog.show(ChannelConfigActivity.this, mActivity.getString(R.string.wait), mActivity.getString(R.string.channel_config_connection));
						mProgressDialog.setCancelable(false);
						new Thread() {
							public void run() {
								boolean config = false;
								mChannelNames[mPosition] = mNameText.getText().toString();
								final AV_IN_Config inParam = new AV_IN_Config();
								final AV_OUT_Config outParam = new AV_OUT_Config();
								inParam.type = E_ConfigType.CHANNEL_NAME;
								inParam.value = mChannelNames;
								boolean bSend = AVNetSDK.AV_SetDeviceConfig(mDevice, inParam, outParam);
								
								final AV_IN_Config VideoInParam = new AV_IN_Config();
								final AV_OUT_Config VideoOutParam = new AV_OUT_Config();
								VideoInParam.type = E_ConfigType.NORMAL_CFG;
								VideoInParam.nNormalCfgType = 0x7F;// 设置辅助码流编码信息
								VideoInParam.nNormalCfgSubType = 0x00;
								// Writes the edited mPosition option into mVideoData in place, and
								// the whole buffer is sent.
								NativeProtocolHelper.setAssiOption(mVideoData, mClassEncodeOption, mPosition);
								VideoInParam.setBuffer = mVideoData;
								boolean bVideoSend = AVNetSDK.AV_SetDeviceConfig(mDevice, VideoInParam, VideoOutParam);
								if (bSend && bVideoSend) {
									config = true;
								}
								dismissDialog();
								final boolean fConfig = config;
								mHandler.post(new Runnable() {
									public void run() {
										if(fConfig)
										{
											new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
												.setMessage(R.string.channel_config_success).setCancelable(false).setPositiveButton(R.string.confirm, null)
												.show();	
										}
										else
										{
											new AlertDialog.Builder(mActivity).setTitle(R.string.dahua)
												.setMessage(R.string.channel_config_failed).setCancelable(false).setPositiveButton(R.string.confirm, null)
												.show();
										}
									}
								});
							};
						}.start();
					}else{
						mBitRateText.setError(mActivity.getString(R.string.channel_bit_rate_not_null));
						mBitRateText.requestFocus();
						return;
					}
				} else {
					new AlertDialog.Builder(mActivity).setTitle(R.string.dahua).setMessage(R.string.channel_config_failed).setCancelable(false).setPositiveButton(R.string.confirm, null).show();
				}
			}
		});

		mNameText = (EditText) findViewById(R.id.channel_config_name);
		mVideo =(CheckBox)findViewById(R.id.channel_video);
		// Unchecking video clears and disables audio; checking it re-enables audio and restores
		// the stored flag for the shown channel.
		mVideo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(!isChecked)
				{
					mAudio.setChecked(false);
					mAudio.setEnabled(false);
				}else{
					mAudio.setEnabled(true);
					boolean checked = false;
					// Options may still be null if the box changes before initData finishes.
					if(mClassEncodeOption != null)
					{
					    if(mIsHighVersion)
					    {
					        if(mClassEncodeOption[0]!=null)
					        {
					            checked = (mClassEncodeOption[0].AudioEnable!=0) ? true : false;
					        }
					    }else
					    {
					        if(mClassEncodeOption[mPosition]!=null)
					        {
					            checked = (mClassEncodeOption[mPosition].AudioEnable!=0) ? true : false;
					        }
					    }
					    mAudio.setChecked(checked);
					}
					
				}
			}
			
		});

		mAudio = (CheckBox)findViewById(R.id.channel_audio);

		mSpinnerChannel = (Spinner) findViewById(R.id.spinner_channel);
		mChannelAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, mChannelList);
		mChannelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerChannel.setAdapter(mChannelAdapter);
		mSpinnerChannel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Reloads the chosen channel's capability and encode data from the device, then
			// redraws through insertView. High-version devices overwrite mClassEncodeOption[0]
			// from that channel's JSON.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    				if (mIsFirst) {
    					mIsFirst = false;
    				} else {
    					if(mIsHighVersion)
    					{
    					    if(mbEncodeCap == 2)
    					    {
    					        int channelId = position;
    					        AV_IN_Config supportInParam = new AV_IN_Config();
        					    AV_OUT_Config supportOutParam = new AV_OUT_Config();
        					    supportInParam.type = E_ConfigType.MEDIA_CAPABILITY;
        						CFG_MediaAbility meidaAblity = new CFG_MediaAbility();
        						meidaAblity.nInfoType = 0xD2;//主码流编码能力
        						// Same packing as in initData: position 3 gives (4<<8)|2, which is
        						// 1026.
        						meidaAblity.nChannelID = ((channelId + 1) << 8) | 2;
        						supportInParam.value = meidaAblity;
        					    boolean bN5 = AVNetSDK.AV_GetDeviceConfig(mDevice, supportInParam, supportOutParam);
        					    if(bN5)
                                {
    					            
    					            mN51Map = null;
        					        
        					        String str;
        	                        try {
        	                            mN51Map = new HashMap<Integer, Integer>();
        	                            str = new String((byte[])supportOutParam.value,"utf-8");
        	                            String[] ss=str.split("\r\n");  
        	                            for(int i=0;i<ss.length;i++)  
        	                            {  
        	                                if(ss[i].indexOf("ExtraResolution_1") != -1)
        	                                {
        	                                    int imageSize = Integer.parseInt(ss[i].split(":")[1].split("&")[0]);
        	                                    int frame = Integer.parseInt(ss[i].split(":")[1].split("&")[1]);
        	                                    mN51Map.put(imageSize, frame);
        	                                }
        	                            } 
        	                        } catch (Exception e) {
        	                            // A failed parse leaves the map null, so insertView skips
        	                            // the mode 2 filter.
        	                            mN51Map = null;
        	                            e.printStackTrace();
        	                        }
        					        		       
    					        }
    					    }
    						
    					    AV_IN_NewConfig jsonInParam = new AV_IN_NewConfig();
           					AV_OUT_NewConfig jsonOutParam = new AV_OUT_NewConfig();
           					jsonInParam.strCfgName = "Encode";
           					jsonInParam.nChannelID = position;
           					boolean jsonGet = AVNetSDK.AV_GetNewDeviceConfig(mDevice, jsonInParam, jsonOutParam);
           					if(!jsonGet)
           					{
           						showMyDialog(R.string.channel_config_getfailed);
           						return;
           					}
           					// A decode or parse failure is only logged, and mJson keeps the
           					// document it held before.
           					try {
           						String jsonData = new String(jsonOutParam.retBuffer,"utf-8");
           						mJson = new JSONObject(jsonData);
           					} catch (UnsupportedEncodingException e) {
           						e.printStackTrace();
           					}catch(JSONException e)
           					{
           						e.printStackTrace();
           					}
           					if(mJson != null)
           					{
           						try {
           							JSONObject encode = mJson.getJSONObject("Encode");
           							
           							
           							//主码流
           							JSONArray mainEncodeList = encode.getJSONArray("MainFormat");
           							JSONObject mainEncode = (JSONObject)mainEncodeList.opt(0);
           							JSONObject mainVideo = mainEncode.getJSONObject("Video");
           							mClassEncodeOption[0].mainFrames = (byte)mainVideo.getInt("FPS");
           							mClassEncodeOption[0].mainImageSize = (byte)ResolutionTransform.getImageSize(mainVideo.getInt("Width"), mainVideo.getInt("Height"));
           							
           							//辅码流
           							JSONArray ExtraEncodeList = encode.getJSONArray("ExtraFormat");
           							JSONObject extraEncode = (JSONObject)ExtraEncodeList.opt(0);
           							mClassEncodeOption[0].AudioEnable = (byte)extraEncode.getInt("AudioEn");
           							mClassEncodeOption[0].VideoEnable = (byte)extraEncode.getInt("VideoEn");
           							
           							JSONObject extraEncodeVideo = extraEncode.getJSONObject("Video");
           							mClassEncodeOption[0].ImageSize = (byte)ResolutionTransform.getImageSize(extraEncodeVideo.getInt("Width"), extraEncodeVideo.getInt("Height"));
           							if(extraEncodeVideo.getString("BitRateControl").equals("CBR"))
           							{
           								mClassEncodeOption[0].BitRateControl = 0;
           							}else if(extraEncodeVideo.getString("BitRateControl").equals("VBR"))
           							{
           								mClassEncodeOption[0].BitRateControl = 1;
           							}
           							mClassEncodeOption[0].usBitRate = extraEncodeVideo.getInt("BitRate");
           							mClassEncodeOption[0].Frames = (byte)extraEncodeVideo.getInt("FPS");
           							mClassEncodeOption[0].ImgQlty = (byte)extraEncodeVideo.getInt("Quality");
           						} catch (Exception e) {
           							e.printStackTrace();
           							showMyDialog(R.string.channel_config_getfailed);
           							return;
           						}
           					}
    					}else
    					{
    					    // Without the high-version path only N5 and N51 refetch the map; a
    					    // failed query closes the screen, while a parse error keeps whatever
    					    // lines were read before it.
    					    if(mDeviceType.equals(N51) || mDeviceType.equals(N5))
    		                 {
    		                     int channelId = position;
                                 AV_IN_Config supportInParam = new AV_IN_Config();
            					    AV_OUT_Config supportOutParam = new AV_OUT_Config();
            					    supportInParam.type = E_ConfigType.MEDIA_CAPABILITY;
            						CFG_MediaAbility meidaAblity = new CFG_MediaAbility();
            						meidaAblity.nInfoType = 0xD2;//主码流编码能力
            						meidaAblity.nChannelID = ((channelId + 1) << 8) | 2;
            						supportInParam.value = meidaAblity;
            					    boolean bSupport = AVNetSDK.AV_GetDeviceConfig(mDevice, supportInParam, supportOutParam);
            					    if(!bSupport)
            					    {
            					            
        					            showMyDialog(R.string.channel_config_getfailed);
        		                           return;
            					    }else
            					    {
            					        mN51Map = null;
            					        
            					        String str;
            	                        try {
            	                            mN51Map = new HashMap<Integer, Integer>();
            	                            str = new String((byte[])supportOutParam.value,"utf-8");
            	                            String[] ss=str.split("\r\n");  
            	                            for(int i=0;i<ss.length;i++)  
            	                            {  
            	                                if(ss[i].indexOf("ExtraResolution_1") != -1)
            	                                {
            	                                    int imageSize = Integer.parseInt(ss[i].split(":")[1].split("&")[0]);
            	                                    int frame = Integer.parseInt(ss[i].split(":")[1].split("&")[1]);
            	                                    mN51Map.put(imageSize, frame);
            	                                }
            	                            } 
            	                        } catch (Exception e) {
            	                            e.printStackTrace();
            	                        }
            					        		       
            					    }
    		                 }
    					}
    				    
    					// mPosition must change before insertView, since insertView, getFrame and
    					// save all read it.
    					mPosition = position;
    					insertView(position);
    					// Hides the soft keyboard after a channel change.
    					mInputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);//隐藏键盘
    					
    				}
				
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		mSpinnerResolution = (Spinner) findViewById(R.id.spinner_resolution);
		mResolutionAdapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_spinner_item, mResolutionList);
		mResolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerResolution.setAdapter(mResolutionAdapter);
		mSpinnerResolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// After the first callback, a new resolution rebuilds the frame list; mDevice is null
			// until login succeeds.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mResolutionFirst) {
					mResolutionFirst = false;
				} else {
					if (mDevice != null) {

						if(mDeviceType.equals(N51)||mDeviceType.equals(N5))
						{
							for (int i = 0; i < RSNAME.length; i++) 
							{
								// Finds the RSNAME code of the chosen label and applies the same
								// frame caps as insertView, here for that new code.
								if (mResolutionList.get(position).equals(RSNAME[i])) 
								{
									//處理幀率
									if((mDeviceType.equals(N51))&&(mOutLoginParam.nChannelCount == 8 ||
									   mOutLoginParam.nChannelCount == 16) &&mClassEncodeOption[mIsHighVersion ? 0 : mPosition].mainImageSize >=0 && mClassEncodeOption[mIsHighVersion ? 0 : mPosition].mainImageSize <= 2)
									{
										mFrameList.clear();
										int imageSize = i;
										int frames = mN51Map.get(imageSize);
										if(frames > mClassEncodeOption[mIsHighVersion ? 0 : mPosition].mainFrames)
										{
											frames = mClassEncodeOption[mIsHighVersion ? 0 : mPosition].mainFrames;
										}
										for(int j= 0;j<frames;j++)
										{
											mFrameList.add(j+1);
										}
									}else{
										mFrameList.clear();
										
										int imageSize = i;
										int frames = mN51Map.get(imageSize);
										for(int j= 0;j<frames;j++)
										{
											mFrameList.add(j+1);
										}
									}
									mFrameRateAdapter.notifyDataSetChanged();
									break;
								}
							}
						}else{
							// IPC reads the frame cap for the channel's stored ImageSize from
							// mPreCapture, capping at 25 for standard 0.
							if(mDeviceType.equals(IPC)){
								if(mPreCapture!=null && mPreCapture.length>0)
								{
									int frames = 0;
									for(int i=0;i<mPreCapture.length;i++){
										if(mPreCapture[i].iCifCaps==mClassEncodeOption[mPosition].ImageSize){
											frames= mPreCapture[i].iFrameCaps;
										}
									}
									mFrameList.clear();	
									if(m_nVideoStandard == 0 && frames > 25) {
										frames = 25;
									}
									for(int j= 0;j < frames; j++)
									{
										mFrameList.add(j+1);
									}
									mFrameRateAdapter.notifyDataSetChanged();
								}
								else
								{
									if(mOutLoginParam.nProtocolVersion >= 5)
									{
										if(!mIsHighVersion)
										{
											// A null argument makes getFrame read the resolution
											// from the spinner.
											getFrame(null);
										}
									}
								}
							}
							else
							{
								if(mOutLoginParam.nProtocolVersion >= 5)
								{
									if(!mIsHighVersion)
									{
										getFrame(null);
									}
								}
							}
						}

					}

				}

			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		
		mSpinnerFrameRate = (Spinner) findViewById(R.id.spinner_frame_rate);
		mFrameRateAdapter = new ArrayAdapter<Integer>(mActivity, android.R.layout.simple_spinner_item, mFrameList);
		mFrameRateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerFrameRate.setAdapter(mFrameRateAdapter);

		mBitRateText = (EditText) findViewById(R.id.channel_bit_rate);

		mSpinnerBitRateType = (Spinner) findViewById(R.id.spinner_bit_rate_type);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.channel_bit_rate_type, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerBitRateType.setAdapter(adapter);
		mSpinnerBitRateType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Position 0 is the first bit-rate type; for it the image-quality row is hidden.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					mImgQualityRow.setVisibility(View.GONE);
				} else {
					mImgQualityRow.setVisibility(View.VISIBLE);
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});

		mSpinnerImgQuality = (Spinner) findViewById(R.id.spinner_ime_quality);
		ArrayAdapter<CharSequence> adapterQuality = ArrayAdapter.createFromResource(this, R.array.channel_img_quality, android.R.layout.simple_spinner_item);
		adapterQuality.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerImgQuality.setAdapter(adapterQuality);

	}

	/**
	 * Rebuilds mFrameList as 1..n, with n taken from the encode budget or the capture table for
	 * the chosen resolution code. A null argument means the spinner's current resolution.
	 * MaxSupportChannel must be nonzero.
	 */
	private void getFrame(Integer imageSize) {
		int temp = -1;
		int dwMaxEncodePower = devInfo.MaxEncodePower;
		int wMaxSupportChannel = devInfo.MaxSupportChannel;
		if(imageSize == null)
		{
			int a = mSpinnerResolution.getSelectedItemPosition();
			for (int i = 0; i < RSNAME.length; i++) {
				if (mResolutionList.get(a).equals(RSNAME[i])) {
					temp = i;
					break;
				}
			}
		}else{
			temp = imageSize;
		}
		
		switch (mbEncodeCap) {
		case 0:
		case 1:
			{
				// Only the block of MaxSupportChannel channels containing mPosition is summed;
				// with 4 per block, mPosition 6 gives block 1, channels 4..7. A position in a
				// partial last block matches nothing, leaving the list unchanged.
				int nIn = mPosition/wMaxSupportChannel;
				for (int i = 0; i < (mChannelNames.length) / wMaxSupportChannel; ++i)
				{
					if (i != nIn)
						continue;
					int dwCurEncodePower = 0;
					for (int j = 0; j < wMaxSupportChannel; ++j) {
						

						byte byImageSize = mClassEncodeOption[i * wMaxSupportChannel
								+ j].mainImageSize;
						byte byFramesPerSec = mClassEncodeOption[i * wMaxSupportChannel
								+ j].mainFrames;
				
						// Every channel's main stream and every other enabled secondary stream use
						// up power as fps times GetFenbianLv.
						dwCurEncodePower += GetFramePerSec(byFramesPerSec)
								* ResolutionTransform.GetFenbianLv(byImageSize, m_nVideoStandard);
					
				
						byImageSize = mClassEncodeOption[i * wMaxSupportChannel
						        + j].ImageSize;
						byFramesPerSec = mClassEncodeOption[i * wMaxSupportChannel
						                                 + j].Frames;
				       if ((mClassEncodeOption[i * wMaxSupportChannel + j].VideoEnable )== 1 &&i * wMaxSupportChannel + j != mPosition)
				       {
				    	   dwCurEncodePower += GetFramePerSec(byFramesPerSec)
									* ResolutionTransform.GetFenbianLv(byImageSize, m_nVideoStandard);

				       }

					}
					// Spare power divided by the resolution's weight gives the frame count; for
					// example, 300 spare and weight 10 gives 30, capped to 25 under standard 0. A
					// negative spare leaves the list empty.
					int freePower = dwMaxEncodePower - dwCurEncodePower;
					int frame = freePower / ResolutionTransform.GetFenbianLv(temp, m_nVideoStandard);
					int max = 25;
					if (1 == m_nVideoStandard)
					{
						max = 30;
					}
					if (frame > max)
						frame = max;
					mFrameList.clear();
					for (int j = 0; j < frame; j++) {
						mFrameList.add(j+1);
					}
					mFrameRateAdapter.notifyDataSetChanged();
				}
			}
			break;
		case 2:
		{
			// Mode 2 budgets the secondary stream against the block's main streams.
			int nIndex = mPosition/wMaxSupportChannel;
			int mainEncodePower = 0;
			int assisEncodePower = 0;
			for (int i = 0; i < (mChannelNames.length) / wMaxSupportChannel; ++i)
			{
				if (i != nIndex)
					continue;
				for (int j = 0; j < wMaxSupportChannel; ++j) {
					
					byte byImageSize = mClassEncodeOption[i * wMaxSupportChannel
							+ j].mainImageSize;
					byte byFramesPerSec = mClassEncodeOption[i * wMaxSupportChannel
							+ j].mainFrames;
			
					mainEncodePower += GetFramePerSec(byFramesPerSec)
							* ResolutionTransform.GetFenbianLv(byImageSize, m_nVideoStandard);

					
					if(i * wMaxSupportChannel + j != mPosition)
					{
    					byImageSize = mClassEncodeOption[i * wMaxSupportChannel
    					        + j].ImageSize;
    					byFramesPerSec = mClassEncodeOption[i * wMaxSupportChannel
    					                                 + j].Frames;
				    	assisEncodePower += GetFramePerSec(byFramesPerSec)
								* ResolutionTransform.GetFenbianLv(byImageSize, m_nVideoStandard);
					}

				}
				
				// Secondary budget is the block's main power minus the other channels' secondary
				// power, whether or not their video is enabled.
				int assisfreePower = mainEncodePower - assisEncodePower;
				int assisframe = assisfreePower / ResolutionTransform.GetFenbianLv(temp, m_nVideoStandard);
				int assismax = 25;
				if (1 == m_nVideoStandard)
				{
					assismax = 30;
				}
				if (assisframe > assismax)
					assisframe = assismax;
				mFrameList.clear();
				for (int j = 0; j < assisframe; j++) {
					mFrameList.add(j+1);
				}
				mFrameRateAdapter.notifyDataSetChanged();
			}
			break;
		}
		// Mode 3 leaves the frame list unchanged.
		case 3:
			break;
		case 4:
			{
				if(mPreCapture!=null && mPreCapture.length>0){
					int frames = 0;
					for(int i=0;i<mPreCapture.length;i++){
						// Looks up the resolution code given or chosen, or the channel's stored
						// one when temp is -1.
						if(temp!=-1){
							if(mPreCapture[i].iCifCaps==temp){
								frames= mPreCapture[i].iFrameCaps;
							}
						}else{
							if(mPreCapture[i].iCifCaps==mClassEncodeOption[mPosition].ImageSize){
								frames= mPreCapture[i].iFrameCaps;
							}
						}
					}
					
					mFrameList.clear();	
					// The list is cleared and refilled here without notifying the adapter.
					if(m_nVideoStandard == 0 && frames > 25) {
						frames = 25;
					}
					for(int j= 0;j  <frames; j++)
					{
						mFrameList.add(j+1);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks whether the chosen resolution and frame rate fit the encode budget, with mPosition's
	 * proposed values in place of its stored ones. N5, N51 and IPC devices always pass.
	 */
	private boolean ValidForInput() {
		if(mDeviceType.equals(N51) || mDeviceType.equals(N5) || mDeviceType.equals(IPC))
		{
			return true;
		}
		int dwMaxEncodePower = devInfo.MaxEncodePower;
		int wMaxSupportChannel = devInfo.MaxSupportChannel;
		int a = mSpinnerResolution.getSelectedItemPosition();
		int temp = -1;
		for (int i = 0; i < RSNAME.length; i++) {
			if (mResolutionList.get(a).equals(RSNAME[i])) {
				temp = i;
				break;
			}
		}
		switch (mbEncodeCap) {
		case 0:
		case 1:
		{
			int dwCurEncodePower = 0;
				// The block of MaxSupportChannel channels that mPosition falls in is summed here.
				int nBase = (mPosition / wMaxSupportChannel) * wMaxSupportChannel;
				for (int j = 0; j < wMaxSupportChannel; ++j) {
					int k = nBase + j;
					if (k >= mClassEncodeOption.length)
						break;
					
					byte byImageSize = mClassEncodeOption[k].mainImageSize;
					byte byFramesPerSec = mClassEncodeOption[k].mainFrames;
			
					dwCurEncodePower += GetFramePerSec(byFramesPerSec)
							* ResolutionTransform.GetFenbianLv(byImageSize, m_nVideoStandard);

					if(k != mPosition)
					{
						byImageSize = mClassEncodeOption[k].ImageSize;
						byFramesPerSec = mClassEncodeOption[k].Frames;
					}
					else
					{
						byImageSize = (byte)temp; 
						byFramesPerSec = mFrameList.get(mSpinnerFrameRate.getSelectedItemPosition()).byteValue();
					}
					if(mClassEncodeOption[k].VideoEnable == 1)
					{
				    	dwCurEncodePower += GetFramePerSec(byFramesPerSec)
								* ResolutionTransform.GetFenbianLv(byImageSize, m_nVideoStandard);
					}
				}
				
			// Fails when main streams plus enabled secondary streams in the block exceed
			// MaxEncodePower.
			if (dwCurEncodePower > dwMaxEncodePower)
				return false;
		}
			break;
		case 2:
		{
			int mainEncodePower = 0;
			int assisEncodePower = 0;
			int nIndex = mPosition/wMaxSupportChannel;
			for (int i = 0; i < (mChannelNames.length) / wMaxSupportChannel; ++i)
			{
				if (i != nIndex)
					continue;
				for (int j = 0; j < wMaxSupportChannel; ++j) {
					
					byte byImageSize = mClassEncodeOption[i * wMaxSupportChannel
							+ j].mainImageSize;
					byte byFramesPerSec = mClassEncodeOption[i * wMaxSupportChannel
							+ j].mainFrames;
			
					mainEncodePower += GetFramePerSec(byFramesPerSec)
							* ResolutionTransform.GetFenbianLv(byImageSize, m_nVideoStandard);
			
					if(i * wMaxSupportChannel + j != mPosition)
					{
						byImageSize = mClassEncodeOption[i * wMaxSupportChannel
						                                 + j].ImageSize;
						byFramesPerSec = mClassEncodeOption[i * wMaxSupportChannel
						                                    + j].Frames;
					}
					else
					{
						byImageSize = (byte)temp; 
						byFramesPerSec = mFrameList.get(mSpinnerFrameRate.getSelectedItemPosition()).byteValue();
					}
			    	assisEncodePower += GetFramePerSec(byFramesPerSec)
							* ResolutionTransform.GetFenbianLv(byImageSize, m_nVideoStandard);
					
				}
			}
			// Mode 2 fails when the block's secondary streams, including the proposed one,
			// outweigh its main streams.
			if (assisEncodePower > mainEncodePower)
				return false;
			
			break;
		}
			
		case 3:
			// Mode 3 requires a resolution code no smaller than the main stream's code.
			if (temp < mClassEncodeOption[mPosition].mainImageSize)
				return false;
			break;
		// Mode 4 sets no limit here; it only logs and then returns true.
		case 4:
			Log.d("aa", "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0378\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u05a1\ufffd\ufffd <= \u01f0\ufffd\ufffd\ufffd\ufffd\u01b5\ufffd\u027c\ufffd\u05a1\ufffd\ufffd");
			break;
		default:
			break;
		}
		return true;
	}

	
    /**
     * Returns the index of the highest set bit by halving the search range; for example, 1000
     * gives 9. For 0 it returns 0.
     */
    private int log2i(int x) {
		int r = 31;
		if ((x & 0xFFFF0000) == 0) {
			x <<= 16;
			r -= 16;
		}
		if ((x & 0xFF000000) == 0) {
			x <<= 8;
			r -= 8;
		}
		if ((x & 0xF0000000) == 0) {
			x <<= 4;
			r -= 4;
		}
		if ((x & 0xC0000000) == 0) {
			x <<= 2;
			r -= 2;
		}
		if ((x & 0x80000000) == 0) {
			x <<= 1;
			r -= 1;
		}
		return r;
	}
    
	/**
	 * Rounds to the nearest multiple of divisor, halves going up; for example, 1000 with divisor
	 * 128 becomes 1024. Divisor must be nonzero.
	 */
	private int Round_x(int value, int divisor) {
		int modulus = value % divisor; 
		return modulus < divisor / 2 ? value - modulus : value + divisor - modulus;
	}

	/**
	 * Returns {min, max} bit rate, each equal to (interval + 2) times fps times 7 or 40, times the
	 * weight, divided by interval and by 352*288. With interval 50, 25 fps and weight 352*288, min
	 * is 9100/50 = 182, rounding to 192; max is 1040, rounding to 1024.
	 */
	private int[] GetImageBitRate(int imageSize, int frames, int Iframes, int m_nVideoStandard) {
		if (Iframes < 1) {
			Iframes = 1;
		}
		int[] minMax = new int[2];
		// Intervals above 149 are replaced by 50.
		int llDown = Iframes > 149 ? 50 : Iframes;
		int FPS=frames;
		/****下限****/
		int llUP = ((llDown + IFRAME_PFRAME_QUOTIENT - 1) * FPS) * MIN_CIF_PFRAME_SIZE;
			// The weight is a long, so the products below are computed in 64 bits.
			long fenBianlv =ResolutionTransform.GetFenbianLv(imageSize, m_nVideoStandard);
			long llMin = (llUP * fenBianlv) / llDown / (352 * 288);
			minMax[0] = (int) llMin;
			// Values under 4 stay unrounded because (1 << log2i) / 4 would be 0 there, and Round_x
			// would divide by zero.
			if (llMin < 4) {
				
			} else {
				int temp = (int) llMin;
				minMax[0] = Round_x(temp, (1 << log2i(temp)) / 4);
			}
		/****上限****/
		llUP = ((llDown + IFRAME_PFRAME_QUOTIENT - 1) * FPS) * MAX_CIF_PFRAME_SIZE;
		long llMax = (llUP * fenBianlv) / llDown / (352 * 288);
		minMax[1] = (int) llMax;
		if (llMax < 4) {

		} else {
			int temp = (int) llMax;
			minMax[1] = Round_x(temp, (1 << log2i(temp)) / 4);
		}
		return minMax;
	}
	/**
	 * Protocol 5 and up store real fps. Older ones store a table index: under standard 0, index 3
	 * means 6 fps, and under standard 1 it means 7. Unknown indexes and other standards give 1.
	 */
	private int GetFramePerSec(int wFramePerSec) 
    {
        int dwRet = 1;
        if(mOutLoginParam.nProtocolVersion >= 5)
        {
            dwRet = wFramePerSec;
        }
        else if (m_nVideoStandard == 0)
        {
            switch(wFramePerSec)
            {
            case 0:
            case 1:
            case 2:
            	dwRet = wFramePerSec + 1;
                break;
            case 3:
                dwRet = 6;
                break;
            case 4:
                dwRet = 12;
                break;
            case 5:
                dwRet = 25;
                break;
            default:
                break;
            }
        } 
        else if (1 == m_nVideoStandard)
        {
            switch(wFramePerSec)
            {
            case 0:
            case 1:
            	dwRet = wFramePerSec + 1;
                break;
            case 2:
                dwRet = 4;
                break;
            case 3:
                dwRet = 7;
                break;
            case 4:
                dwRet = 15;
                break;
            case 5:
                dwRet = 20;
                break;
            case 6:
                dwRet = 30;
                break;
            default:
                break;
            }
        }
        return dwRet;
    }

	@Override
	protected void onDestroy() {
		// Closes the database, logs the device out and drops any progress dialog before the
		// activity goes away.
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}
		if (mDevice != null) {
			AVNetSDK.AV_Logout(mDevice);
		}
		dismissDialog();
		super.onDestroy();
		
	}

}
