package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.module.device.CDevice;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.avplaysdk.PlayEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LivePreviewActivity extends Activity implements IViewListener , IAV_NetWorkListener , IAV_PlayerEventListener,ConnectStatusListener
{
	class Channel
	{
		private int channelNum; 	//真实通道号
		/**
		 * Channel numbers with no gaps, used to start playback; channelNum is the device's real
		 * channel.
		 */
		private int playNum; 		//起播算法的连号通道号
		private int localChannelId; //编掉号（不连续的）
		
		private String channelShowName; 
		/**
		 * 0 is a fixed channel, 1 a PTZ channel.
		 */
		private int isPTZ; 			//0 固定通道 1 云台通道

		public int getChannelNum()
		{
			return channelNum;
		}
		public int getPlayNum()
		{
			return playNum;
		}
		public int getLocalChannelId()
		{
			return localChannelId;
		}
		public String getChannelShowName()
		{
			return channelShowName;
		}
		public int getChannelType()
		{
			return isPTZ;
		}
		public Channel(int nChannelNum,int nPlayNum,int nLocalChannelId,String nChannelShowName,int isPTZ)
		{
			this.channelNum = nChannelNum;
			this.playNum = nPlayNum;
			this.localChannelId = nLocalChannelId;
			this.channelShowName = nChannelShowName;
			this.isPTZ = isPTZ;
		}

	}
	class Device
	{
		private String ip;
		private int port;		
		private int httpPort;
		private String userName;
		private String passWord;
		/**
		 * Set by hand to tell apart devices that report through the same callbacks.
		 */
		private int id;						//人工填写的，区分不同回调的设备
		private ArrayList<Channel> channelList ;
		
		public String getIp()
		{
			return ip;
		}
		public int getPort()
		{
			return port;
		}
		public int getHTTPPort()
		{
			return httpPort;
		}
		public String getUserName()
		{
			return userName;
		}
		public String getPassWord()
		{
			return passWord;
		}
		public int getId()
		{
			return id;
		}
		public ArrayList<Channel> getChannelList()
		{
			return channelList;
		}
		public Device(String nIp,int nPort,int nHTTPPort,String nUserName,String nPassWord,int nId)
		{
			this.ip = nIp;
			this.port = nPort;
			this.httpPort = nHTTPPort;
			this.userName = nUserName;
			this.passWord = nPassWord;
			this.id = nId;
			this.channelList = new ArrayList<Channel>();
		}
	}
	private class ViewPagerAdapter extends PagerAdapter{

		private List<View> viewList;

		public ViewPagerAdapter(List<View> viewList)
		{
			this.viewList = viewList;
		}

		public int getCount()
		{
			return viewList.size();
		}

		public void startUpdate(View container)
		{
		}

		public Object instantiateItem(View collection, int position)
		{
			((ViewPager)collection).addView(viewList.get(position), 0);
			return viewList.get(position);
		}

		public void destroyItem(View collection, int position, Object view)
		{
			((ViewPager) collection).removeView((View) view);
		}

		public boolean isViewFromObject(View view, Object object)
		{
			return view == object;
		}

		public void finishUpdate(View container)
		{
		}

		public void restoreState(Parcelable state, ClassLoader loader)
		{
		}

		public Parcelable saveState()
		{
			return null;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes the ViewPager drop and rebuild every page on
			// notifyDataSetChanged().
			return POSITION_NONE;
		}
	}
	private class ImageAdapter extends BaseAdapter 
	{
		private Context mContext;
		public ImageAdapter(Context c) 
		{
			mContext = c;
		}
		public int getCount() 
		{
			return cloudImage.length;
		}

		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ImageView i = new ImageView(mContext);
			i.setBackgroundResource(cloudImage[position]);
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
			// Only the first four images (positions 0 to 3) get press-and-hold PTZ control;
			// position is passed straight through as the PTZ command type.
			if(position < 4)
			{
				i.setOnTouchListener(new CloudTouchListener(position, mPTZStep, false));
			}
			return i;
		}
	}
	private class CloudTouchListener implements View.OnTouchListener
	{
		private int mCommand;
		private int mStep;
		private boolean bStop;
		private boolean isDown = false;
		private Thread mPTZThread;
		public CloudTouchListener(int command, int step, boolean stop)
		{
			this.mCommand = command;
			this.mStep = step;
			this.bStop = stop;
		}
		public boolean onTouch(View v, MotionEvent event) 
		{
			switch(event.getAction()&MotionEvent.ACTION_MASK) 
			{
				case MotionEvent.ACTION_DOWN:
				{
					isDown = true;
					if(!mIsPortrait)
					{
						mGallery.setSelection(mCommand, true);
					}

					mPTZThread = null;
					mPTZThread = new Thread()
					{
						public void run()
						{
							// Keeps sending the PTZ command every 100 ms while the finger stays
							// down; isDown is cleared by ACTION_UP/CANCEL/OUTSIDE, which ends the
							// loop within one sleep.
							while(isDown && mWindows[mCurrentChooseId].player != null)
							{
								AV_IN_PTZ pInParam  = new AV_IN_PTZ();
								pInParam.nChannelID = mWindows[mCurrentChooseId].num;
								pInParam.nType = (byte) mCommand;
								pInParam.nParam1 = 0;
								pInParam.nParam2 = mStep;
								pInParam.nParam3 = 0;
								pInParam.bStop = bStop;
								AV_OUT_PTZ pOutParam  = new AV_OUT_PTZ();
								
								AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
								try
								{
									Thread.sleep(100);
								}
								catch(InterruptedException e)
								{
									e.printStackTrace();
								}
							}
						}
					};
					mPTZThread.start();
					
					break;
				}
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
				{
					// Must be cleared before join(), or the repeat thread never leaves its loop
					// and join() blocks the UI thread.
					isDown = false;
					if(mWindows[mCurrentChooseId].player != null)
					{
						if(mPTZThread != null)
						{
							try
							{
								// Waits for the repeat loop to exit before sending the stop
								// command, so no start command can reach the device after the
								// stop.
								mPTZThread.join();
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
						AV_IN_PTZ pInParam  = new AV_IN_PTZ();
						pInParam.nChannelID = mWindows[mCurrentChooseId].num;
						pInParam.nType = (byte) mCommand;
						pInParam.nParam1 = 0;
						pInParam.nParam2 = mStep;
						pInParam.nParam3 = 0;
						pInParam.bStop = true;
						AV_OUT_PTZ pOutParam  = new AV_OUT_PTZ();
						AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
					}
					break;
				}
			}
			// In landscape the touch is consumed so the Gallery does not also scroll; in portrait
			// it falls through to other handlers.
			return mIsPortrait ? false : true;
		}
	}	
	private class CloudClickListener implements View.OnClickListener
	{
		private int mCommand;
		
		public CloudClickListener(int command)
		{
			this.mCommand = command;
		}
		public void onClick(View v)
		{
			if(mWindows[mCurrentChooseId].player != null)
			{
				AV_IN_PTZ pInParam  = new AV_IN_PTZ();
				pInParam.nChannelID = mWindows[mCurrentChooseId].num;
				pInParam.nType = (byte) mCommand;
				pInParam.nParam1 = 0;
				pInParam.nParam2 = mPTZStep;
				pInParam.nParam3 = 0;
				pInParam.bStop = false;
				AV_OUT_PTZ pOutParam  = new AV_OUT_PTZ();

				AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
				// A click moves the camera for 200 ms, then sends the same command with bStop set
				// so movement does not continue.
				mHandler.postDelayed(new Runnable()
				{
					public void run()
					{
						// Reads mCurrentChooseId again when the delayed stop runs, so if the
						// chosen window changed within 200 ms the stop goes to the new window's
						// device.
						AV_IN_PTZ pInParam  = new AV_IN_PTZ();
						pInParam.nChannelID = mWindows[mCurrentChooseId].num;
						pInParam.nType = (byte) mCommand;
						pInParam.nParam1 = 0;
						pInParam.nParam2 = mPTZStep;
						pInParam.nParam3 = 0;
						pInParam.bStop = true;
						AV_OUT_PTZ pOutParam  = new AV_OUT_PTZ();

						AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device, pInParam, pOutParam);
					}
				}, 200);
			}
		}
	}
	private class CaptureTimerTask extends TimerTask 
	{
		int index = 0;
		int count = 0;
		int current = 0;
		
		/**
		 * mode 1 takes 3 snapshots, mode 2 takes 5; any other mode leaves count at 0, so the first
		 * run just cancels the timer.
		 */
		public CaptureTimerTask(int mode , int index)
		{
			this.current = index;
			switch(mode)
			{
				case 1:
				{
					count = 3;
					break;
				}
				case 2:
				{
					count = 5;
					break;
				}
				default:
				{
					break;
				}
			}
		}
		
		@Override
		public void run() 
		{
			// After count snapshots (one per run) the next run cancels this task and its Timer and
			// clears both fields.
			if(index >= count)
			{
				index = 0;
				count = 0;
				
				if(mCaptureTimerTask != null)
				{
					mCaptureTimerTask.cancel();
					mCaptureTimerTask = null;
				}
				if(mCaptureTimer != null)
				{
					mCaptureTimer.cancel();
					mCaptureTimer = null;
				}
			}
			else 
			{
				snapShot(current);
				index ++;				
			}	
		}					
	}	
	public class FreshTimerTask extends TimerTask
    {
    	private int mNo = -1;
    	private int mIndex = -1;
    	
    	public FreshTimerTask(int no, int index)
    	{
    		this.mNo = no;
    		this.mIndex = index;
    	}
    	/**
    	 * Posts message code mNo with the index under key "num" to mHandler, so the UI work runs
    	 * on the handler's thread and not the Timer thread.
    	 */
    	public void run()
    	{
    		Message m = mHandler.obtainMessage();
    		Bundle b = new Bundle();
    		m.what = mNo;
    		b.putInt("num", mIndex);
    		m.setData(b);
    		mHandler.sendMessage(m);
    	}
    }
	

	private void freshWheel()
	{
		// Cancels any earlier wheel refresh first, so repeated calls never leave two timers
		// sending message 118.
		if(mWheelTimerTask != null)
		{
			mWheelTimerTask.cancel();
		}
		if(mWheelTimer != null)
		{
			mWheelTimer.cancel();
		}
		mWheelTimer = new Timer();
		//每100毫秒向mHandler发送消息118，1秒后停止
		mWheelTimerTask = new FreshTimerTask(118 , 0);
		mWheelTimer.scheduleAtFixedRate(mWheelTimerTask, 0, 100);
		
		// Ends the refresh after 1 second, about ten messages at the 100 ms rate.
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				if(mWheelTimerTask != null)
				{
					mWheelTimerTask.cancel();
				}
				if(mWheelTimer != null)
				{
					mWheelTimer.cancel();
				}
			}
		}, 1000);
	}
	private void exit(boolean appExit)
	{
		// Players are saved and talk stopped before closeAll() and the logouts, while the device
		// handles are still valid.
		saveAllPlayer();
		stopTalk();
		closeAll();
		
		// mDeviceList is also changed from onConnectStatus on an SDK thread, so every access locks
		// it.
		synchronized(mDeviceList)
		{
			for(int i = 0; i < mDeviceList.size(); i++)
			{
				AVNetSDK.AV_Logout(mDeviceList.get(i));
			}
			mDeviceList.clear();
		}
		
		setResult(RESULT_OK);
		// Exit waits for the threads in mUpdateList through UIUtility.
		UIUtility.waitUpdateExit(mUpdateList, this);
	}
	@Override
	protected void onResume()
	{
		//读取云台步长
		mPTZStep = getSharedPreferences("dss_config", MODE_PRIVATE).getInt("ptz", 5);
		
		getGroupData();
		
		// In full screen only the chosen window renders; otherwise all four windows with a player
		// do.
		if(!mIsFullScreen)
		{
			for(int i = 0; i < 4; i++)
			{
				if(mWindows[i].player != null)
				{
					mWindows[i].surfaceView.enableRender( true );
				}
			}
		}
		else
		{
			if(mWindows[mCurrentChooseId].player != null)
			{
				mWindows[mCurrentChooseId].surfaceView.enableRender( true );
			}
		}
		
		if(mSoundOn && mWindows[mCurrentChooseId].player != null)
		{
			AVNetSDK.AV_OpenAudio(mWindows[mCurrentChooseId].player);
		}
		
		//去除抖动,强制刷新一次
		mTitleLayout.setBackgroundResource(0);
		mTitleLayout.setBackgroundResource(R.drawable.title_back);
		
		mHandler.postDelayed(new Runnable()
		{
			public void run()
			{
				mTitleLayout.setBackgroundResource(0);
				mTitleLayout.setBackgroundResource(R.drawable.title_back);
			}
		}, 300);
		super.onResume();
	}
	@Override
	protected void onPause()
	{
		// Rendering and audio are stopped on pause and started again in onResume, which reopens
		// audio only for the chosen window.
		for(int i = 0; i < 4; i++)
		{
			if(mWindows[i].player != null)
			{
				mWindows[i].surfaceView.enableRender( false );
				
				if(mSoundOn)
				{
					AVNetSDK.AV_CloseAudio(mWindows[i].player);
				}
			}
		}
		super.onPause();
	}
	@Override
	protected void onDestroy()
	{
		try
		{
			// Capture timers are cancelled first so no snapShot() runs while players are being
			// closed.
			if(mCaptureTimerTask != null)
			{
				mCaptureTimerTask.cancel();
				mCaptureTimerTask = null;
			}
			if(mCaptureTimer != null)
			{
				mCaptureTimer.cancel();
				mCaptureTimer = null;
			}
			
			saveAllPlayer();
			stopTalk();
			closeAll();
			
			if((mDataBase != null) && mDataBase.isOpen())
			{
				mDataBase.close();
				mDataBase = null;
			}
			// Every one of the four windows is expected to have a surfaceView here; a null one
			// throws and skips the logout step, though the finally block still runs.
			for(int i = 0; i < 4; i++)
			{
				mWindows[i].surfaceView.uninit();
				mWindows[i].surfaceView = null;
			}			
			synchronized(mDeviceList)
			{
				for(int i = 0; i < mDeviceList.size(); i++)
				{
					AVNetSDK.AV_Logout(mDeviceList.get(i));
				}
				mDeviceList.clear();
			}		
	        System.gc();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// In finally, so the static instance is cleared and the dialog dismissed even when
			// cleanup throws.
			instance = null;
			dismissDialog();
		}
		super.onDestroy();
	}

	public int onConnectStatus(final AV_HANDLE hLoginID, boolean bOnline,String strDevIp, int  devPort, Object refUserParam)
	{
		// Only going offline is handled; the callback returns 0 in both cases.
		if(bOnline)
		{
			return 0;
		}
		// Runs on an SDK thread; UI changes go through runOnUiThread, and the list is changed
		// under its lock.
		final AV_HANDLE hLoginIDtmp = hLoginID;
		synchronized(mDeviceList)
		{
			if(mDeviceList.contains(hLoginID))
			{
				mDeviceList.remove(hLoginID);
			}
		}	
		//断线设备正在对讲时停止对讲
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(mIsTalking)
				{
					// Handles are compared by reference, so talk stops only when this exact handle
					// is the talk device.
					if(hLoginIDtmp == mTalkDevice)
					{
						mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
						menu_hor_talk.setImageResource(R.drawable.menu_hor_talk_off);
						stopTalk();
					}
				}

			}
		});

		return 0;
	}
	public void onPlayEvent(final AV_HANDLE hHandle, PlayEvent event)
	{
		//处理SD卡满、对讲不支持的回调通知
		if(event.SDCardFull)
		{
			final AV_HANDLE hHandletmp = hHandle;
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					for(int i = 0; i < 4; i++)
					{
						if(hHandletmp == mWindows[i].player)
						{
							stopRecord(i);
							break;
						}
					}
					showToast(R.string.playBack_sdcard_small);
				}
			});
			return;
		}
		// Talk is stopped only if it is still active when the UI thread runs this.
		if(event.NotSupportAudioFormat)
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					if(mIsTalking)
					{
						mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
						menu_hor_talk.setImageResource(R.drawable.menu_hor_talk_off);
						stopTalk();
						showToast(R.string.talk_format_not_support);
					}
				}
			});
			return;
		}
	}
	
	//数据成员
	private Window_module[] mWindows = new Window_module[4];
	
	private ArrayList<Thread> mUpdateList = new ArrayList<Thread>();
	private ArrayList<CDevice> mDeviceList = new ArrayList<CDevice>();
	
	private RelativeLayout mTitleLayout;
	private Gallery mGallery;
	private boolean mIsPortrait = true;	
	private boolean mIsFullScreen = false;
	private boolean mIsTalking = false;
	private ImageView mMenuHomeTalk;				
	private ImageView menu_hor_talk;				//横竖屏对讲
	private boolean mSoundOn = false;	

	private int mCurrentChooseId = 0;
	public static LivePreviewActivity instance = null;
	//Ptz
	private int mPTZStep = 5;

	private TimerTask mCaptureTimerTask;
	private Timer mCaptureTimer;
	
	private TimerTask mWheelTimerTask;
	private Timer mWheelTimer;

	private SQLiteDatabase mDataBase;

	private AV_HANDLE mTalkDevice;
}
