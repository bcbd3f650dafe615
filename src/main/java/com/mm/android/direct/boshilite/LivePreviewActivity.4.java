package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_IN_PTZ;
import com.mm.android.avnetsdk.param.AV_OUT_PTZ;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import java.util.ArrayList;
import java.util.List;

public class LivePreviewActivity extends Activity implements IViewListener, IAV_NetWorkListener, IAV_PlayerEventListener,
        ConnectStatusListener {

	private ImageView mMenuHome;
	private ImageView mMenuCloud;
	private ImageView mMenuFavorite;
	private ImageView mMenuColor;
	private ImageView mMenuAlarm;
	private View mMenuSecondHome;
	private View mMenuSecondCloud;
	private View mMenuSecondPTZ;
	private View mMenuSecondFavorite;
	private View mMenuSecondColor;
	private LinearLayout mMenuSecondSwitch;
	private ImageView mMenuHomeSound;
	private ImageView mMenuHomeTalk;
    private boolean mIsTalking = false;
    private boolean mSoundOn = false;
    private Window_module[] mWindows = new Window_module[4];
    private int mCurrentChooseId = 0;
    private int mPTZStep = 5;
	private ImageView mCurrentMenuView;
	private ViewPagerAdapter mViewAdapter;
	private ViewPager mViewPager;
	private List<View> mSwitchList = new ArrayList<View>();
	private LinearLayout mWidthScreenMenu;
	private LinearLayout mHeightScreenMenu;

	private Gallery mGallery;
	private LinearLayout mMenuMoreLayout;
	private View mHorFavorite;
	
	private Animation mAnimation;
	private ImageView menu_hor_talk;
    private ImageView menu_hor_sound;
    
    private int mCaptureMode = 0;
    private int mSdkVersion = 0;
    
    private ImageView mColorHue;
    private ImageView mColorCon;
    private ImageView mColorBri;
    private ImageView mColorSat;
    private ImageView mColorCurrent;	
    private int mSurfaceRootWidth;

	private class ImageAdapter extends BaseAdapter {
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return cloudImage.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);
			i.setBackgroundResource(cloudImage[position]);
			i.setAdjustViewBounds(true);
			i.setLayoutParams(new Gallery.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// the first four items are direction buttons driven by touch
			if (position < 4) {
				// Direction buttons use touch instead of item clicks so that movement can last
				// while the finger is down; the adapter binds mPTZStep when each view is created,
				// so later changes to the step reach only views built afterwards.
				i.setOnTouchListener(new CloudTouchListener(position, mPTZStep, false));
			}

			return i;
		}
	}

    private void openAudio(){
        mMenuHomeSound.setImageResource(R.drawable.menu_home_soundon);
        menu_hor_sound.setImageResource(R.drawable.menu_hor_sound_on);
        mSoundOn = true;
        // The sound flag and icons change even when the chosen window has no player, so the state
        // is recorded before a stream exists.
        if (mWindows[mCurrentChooseId].player != null) {
            AVNetSDK.AV_OpenAudio(mWindows[mCurrentChooseId].player);
        }
    }

    /**
     * Audio is closed on all four windows, not only the chosen one, so no window keeps playing
     * after sound is switched off.
     */
    private void closeAudio() {
        mMenuHomeSound.setImageResource(R.drawable.menu_home_soundoff);
        menu_hor_sound.setImageResource(R.drawable.menu_hor_sound_off);
        mSoundOn = false;
        // Windows can be null as well as player-less, so both are checked.
        for (int i = 0; i < 4; i++) {
            if (mWindows[i] != null && mWindows[i].player != null) {
                AVNetSDK.AV_CloseAudio(mWindows[i].player);
            }
        }
    }

    /**
     * clear the current menu background icon.
     * this is used after the user clicks another menu.
     */
    private void clearPreMenuIcon() {
        // All second-level panels are hidden here, so each menu handler only needs to show its
        // own.
        mMenuSecondSwitch.setVisibility(View.GONE);
        mMenuSecondFavorite.setVisibility(View.GONE);
        mMenuSecondColor.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        // Only the previous selection's icon is reset, by identity comparison; a view outside
        // these five is left unchanged.
        if (mCurrentMenuView == mMenuHome) {
            mCurrentMenuView.setImageResource(R.drawable.menu_home);
        } else if (mCurrentMenuView == mMenuCloud) {
            mCurrentMenuView.setImageResource(R.drawable.menu_cloud);
        } else if (mCurrentMenuView == mMenuFavorite) {
            mCurrentMenuView.setImageResource(R.drawable.menu_favorite);
        } else if (mCurrentMenuView == mMenuColor) {
            mCurrentMenuView.setImageResource(R.drawable.menu_color);
        } else if (mCurrentMenuView == mMenuAlarm) {
            mCurrentMenuView.setImageResource(R.drawable.menu_alarm);
        }
    }
    
    /**
     * clear the current color menu background icon.
     * this is used after the user clicks another color menu.
     */
    private void clearPreColorIcon() {
        if (mColorCurrent == mColorBri) {
            mColorCurrent.setImageResource(R.drawable.menu_color_bri);
        } else if (mColorCurrent == mColorCon) {
            mColorCurrent.setImageResource(R.drawable.menu_color_con);
        } else if (mColorCurrent == mColorHue) {
            mColorCurrent.setImageResource(R.drawable.menu_color_hue);
        } else if (mColorCurrent == mColorSat) {
            mColorCurrent.setImageResource(R.drawable.menu_color_sat);
        }
    }

    private void InitMenu() {
		mHeightScreenMenu = (LinearLayout) findViewById(R.id.menu_layout);
		mHeightScreenMenu.bringToFront();
		
		mMenuHome = (ImageView) findViewById(R.id.menu_home);
		mMenuHome.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the menu that is already selected does nothing, so the pager is not
				// refilled or animated again.
				if (mCurrentMenuView != v) {
					clearPreMenuIcon();
					mMenuHome.setImageResource(R.drawable.menu_home_pressed);
					mCurrentMenuView = (ImageView) v;

					// The pager lists only the second-level panes of the active menu; the list is
					// rebuilt before notifyDataSetChanged so the adapter sees the new pages.
					mSwitchList.clear();
					mSwitchList.add(mMenuSecondHome);
					mViewPager.setVisibility(View.VISIBLE);
					mViewAdapter.notifyDataSetChanged();
					mViewPager.startAnimation(mAnimation);
				}
			}
		});

		// Home is marked current from the start, so its first tap is ignored until another menu
		// has been chosen.
		mCurrentMenuView = mMenuHome;

		mMenuCloud = (ImageView) findViewById(R.id.menu_cloud);
		mMenuCloud.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentMenuView != v) {
					clearPreMenuIcon();
					mMenuCloud
							.setImageResource(R.drawable.menu_cloud_pressed);
					mCurrentMenuView = (ImageView) v;

					mSwitchList.clear();
					mSwitchList.add(mMenuSecondCloud);
					mSwitchList.add(mMenuSecondPTZ);
					mViewAdapter.notifyDataSetChanged();
					mViewPager.setVisibility(View.VISIBLE);
					mMenuSecondSwitch.setVisibility(View.VISIBLE);
					mViewPager.startAnimation(mAnimation);
				}
			}
		});

		mMenuFavorite = (ImageView) findViewById(R.id.menu_favorite);
		mMenuFavorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentMenuView != v) {
					clearPreMenuIcon();
					mMenuFavorite
							.setImageResource(R.drawable.menu_favorite_pressed);
					mCurrentMenuView = (ImageView) v;

					// Favourite and colour use their own panels rather than the pager, so the
					// pager list is emptied and the pager hidden.
					mSwitchList.clear();
					mViewPager.setVisibility(View.GONE);
					mMenuSecondFavorite.setVisibility(View.VISIBLE);
					mMenuSecondFavorite.startAnimation(mAnimation);
				}
			}
		});

		mMenuColor = (ImageView) findViewById(R.id.menu_color);
		mMenuColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mCurrentMenuView != v) {
					clearPreMenuIcon();
					mMenuColor.setImageResource(R.drawable.menu_color_pressed);
					mCurrentMenuView = (ImageView) v;

					mSwitchList.clear();
					mViewPager.setVisibility(View.GONE);
					mMenuSecondColor.setVisibility(View.VISIBLE);
					mMenuSecondColor.startAnimation(mAnimation);
					// The colour state is fetched each time the colour menu opens, so the controls
					// show the device's current values.
					getColorState();
				}
			}
		});

		mMenuAlarm = (ImageView) findViewById(R.id.menu_alarm);
		mMenuAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Alarm output is only opened for a window with a live player; in the other case
				// the tap does nothing.
				if ( mWindows[mCurrentChooseId].player != null) {
					openAlarmOut(v);
				} 
			}
		});


		mWidthScreenMenu = (LinearLayout) findViewById(R.id.menu_hor_layout);
		ImageView menuHorMore = (ImageView) findViewById(R.id.menu_hor_more);
		menuHorMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The panel slides in from, and out to, twice the surface root width to the right;
				// while mSurfaceRootWidth is still 0 the translation is zero and the panel just
				// appears or disappears.
				Animation animLeft = new TranslateAnimation(mSurfaceRootWidth* 2, 0, 0, 0);
				animLeft.setDuration(500);

				Animation animRight = new TranslateAnimation(0, mSurfaceRootWidth * 2 , 0, 0);
				animRight.setDuration(500);

				if (mMenuMoreLayout.getVisibility() == View.GONE) {
					mMenuMoreLayout.setVisibility(View.VISIBLE);
					mMenuMoreLayout.startAnimation(animLeft);
				} else {
					// The slide-out animation starts before the view is hidden, so a GONE view
					// does not cancel it from view.
					mMenuMoreLayout.startAnimation(animRight);
					mMenuMoreLayout.setVisibility(View.GONE);
				}
			}
		});

		ImageView menuHorAlarm = (ImageView) findViewById(R.id.menu_hor_alarm);
		menuHorAlarm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ( mWindows[mCurrentChooseId].player != null) {
					openAlarmOut(v);
				}
			}
		});

		ImageView menuHorCapture = (ImageView) findViewById(R.id.menu_hor_capture);
		menuHorCapture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A positive mCaptureMode takes several pictures; zero or less takes a single
				// snapshot of the chosen window.
				if (mCaptureMode > 0) {
					multiCapture(mCaptureMode,mCurrentChooseId);
				} else {
					snapShot(mCurrentChooseId);
				}
			}
		});

		ImageView menuHorFavorite = (ImageView) findViewById(R.id.menu_hor_favorite);
		menuHorFavorite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mGallery.getVisibility() == View.VISIBLE) {
					mGallery.setVisibility(View.GONE);
				}
				if (mHorFavorite.getVisibility() == View.GONE) {
					mHorFavorite.setVisibility(View.VISIBLE);
				} else {

					mHorFavorite.setVisibility(View.GONE);
				}
			}
		});

		ImageView menuHorClose = (ImageView) findViewById(R.id.menu_hor_close);
		menuHorClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				close(mCurrentChooseId, 111);
			}
		});

		ImageView menuHorCloud = (ImageView) findViewById(R.id.menu_hor_cloud);
		menuHorCloud.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Animation animLeft = new TranslateAnimation(mSurfaceRootWidth * 2,  0, 0, 0);
				animLeft.setDuration(500);

				Animation animRight = new TranslateAnimation(0, mSurfaceRootWidth * 2, 0, 0);
				animRight.setDuration(500);

				// The favourite panel and the PTZ gallery share the same area, so opening one
				// first hides the other.
				if (mHorFavorite.getVisibility() == View.VISIBLE) {
					mHorFavorite.setVisibility(View.GONE);
				}

				if (mGallery.getVisibility() == View.GONE) {
					mGallery.setVisibility(View.VISIBLE);
					mGallery.startAnimation(animLeft);
				} else {
					mGallery.startAnimation(animRight);
					mGallery.setVisibility(View.GONE);
				}
			}
		});

		// mGallery and mMenuMoreLayout are assigned here, after the listeners that use them are
		// registered; this works only because those listeners run on later clicks, not during
		// InitMenu.
		mGallery = (Gallery) findViewById(R.id.menu_hor_cloud_gallery);
		mGallery.setAdapter(new ImageAdapter(this));

		// Position 3 is the last of the four direction buttons, so the strip starts scrolled
		// toward the single-step items.
		mGallery.setSelection(3, true);
        // The high-background drawable is used only when mSdkVersion is above 14.
        if (mSdkVersion > 14) {
            mGallery.setBackgroundResource(R.drawable.hor_pop_back_high);
        }
		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Every PTZ action needs both an allocated window and a live player in the chosen
				// slot; taps on an empty window are ignored.
				if (mWindows[mCurrentChooseId] != null
						&& mWindows[mCurrentChooseId].player != null) {

					// items after the four direction buttons send a single PTZ step
					if (arg2 > 3) {
						AV_IN_PTZ pInParam = new AV_IN_PTZ();
						pInParam.nChannelID=mWindows[mCurrentChooseId].num;
						// Gallery positions 4 to 10 map to PTZ types in order, skipping type 6:
						// position 6 sends 7, and position 9 sends 10. Position 10 opens the point
						// dialog and returns before any command is sent.
						switch (arg2) {
						case 4:
							pInParam.nType = 4;
							break;
						case 5:
							pInParam.nType = 5;
							break;
						case 6:
							pInParam.nType = 7;
							break;
						case 7:
							pInParam.nType = 8;
							break;
						case 8:
							pInParam.nType = 9;
							break;
						case 9:
							pInParam.nType = 10;
							break;
						case 10:
							openPoint();
							return;

						}
						// Only nParam2 carries the speed, taken from mPTZStep (5 by default); the
						// other parameters stay zero.
						pInParam.nParam1 = 0;
						pInParam.nParam2 = mPTZStep;
						pInParam.nParam3 = 0;
						pInParam.bStop = false;
						
						AV_OUT_PTZ outParam=new AV_OUT_PTZ();
						AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device,pInParam,outParam);
						// Captured as a final local because the delayed Runnable must send the
						// same PTZ type that the start command used.
						final byte type=pInParam.nType;
						// stop the movement shortly after it was started
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								// The stop command repeats the start command's type, channel and
								// step with bStop set, so the movement started 200 ms earlier is
								// halted; it reads mCurrentChooseId at run time, so switching
								// windows within that delay stops the newly chosen window's
								// channel.
								AV_IN_PTZ pInParam = new AV_IN_PTZ();
								pInParam.nChannelID=mWindows[mCurrentChooseId].num;
								pInParam.nType = type;
								pInParam.nParam1 = 0;
								pInParam.nParam2 = mPTZStep;
								pInParam.nParam3 = 0;
								pInParam.bStop = true;
								
								AV_OUT_PTZ outParam=new AV_OUT_PTZ();
								AVNetSDK.AV_ControlPTZ(mWindows[mCurrentChooseId].device,pInParam,outParam);
								
							}
						
						}, 200);
					}
				}
			}

		});

		mMenuMoreLayout = (LinearLayout) findViewById(R.id.menu_hor_more_gallery);
        if (mSdkVersion > 14) {
            mMenuMoreLayout.setBackgroundResource(R.drawable.hor_pop_back_high);
        }

        ImageView menu_hor_record = (ImageView) findViewById(R.id.menu_hor_more_record);
        menu_hor_record.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mWindows[mCurrentChooseId].player != null) {
                    // Recording toggles on the window's own bRecording flag, so each window keeps
                    // its own recording state.
                    boolean beReady = mWindows[mCurrentChooseId].bRecording;
                if (beReady == true) {
                    stopRecord(mCurrentChooseId);
                } else {
                    startRecord(mCurrentChooseId);
                }

                }
            }
        });

        menu_hor_talk = (ImageView) findViewById(R.id.menu_hor_more_talk);
		menu_hor_talk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAudioTalk(v);
			}
		});

        menu_hor_sound = (ImageView) findViewById(R.id.menu_hor_more_sound);
        menu_hor_sound.setImageResource(R.drawable.menu_hor_sound_off);
        menu_hor_sound.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mSoundOn) {
                    closeAudio();
                } else {
                    // Sound and talk are exclusive: turning sound on ends an active talk session
                    // and resets both talk icons first.
                    if (mIsTalking) {
                        mMenuHomeTalk.setImageResource(R.drawable.menu_home_talk);
                        menu_hor_talk.setImageResource(R.drawable.menu_hor_talk_off);
                        stopTalk();
                    }
                    openAudio();
                }
            
            }

        });
        
        ImageView menu_hor_list = (ImageView) findViewById(R.id.menu_hor_more_list);
        menu_hor_list.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openDeviceList();
            }

        });
	}
}
