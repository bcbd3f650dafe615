package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.mm.android.avnetsdk.param.ConnectStatusListener;
import com.mm.android.avnetsdk.param.IAV_NetWorkListener;
import com.mm.android.avnetsdk.param.IAV_PlayerEventListener;
import com.mm.android.avplaysdk.IViewListener;
import com.mm.android.ui.widget.ColorSeekBar;
import java.util.ArrayList;
import java.util.List;

public class LivePreviewActivity extends Activity implements IViewListener, // 视频播放窗口通知接口
		IAV_NetWorkListener, // AVNetSDK状态回调接口
		IAV_PlayerEventListener, // 流播放回调接口
		ConnectStatusListener // 网络连接异常回调接口

{
	// 第一菜单
	private RelativeLayout mFunctionLayout;
	private LinearLayout mMenuSecondSwitch;
	private View mMenuSecondHome;
	private View mMenuSecondPTZ;
	private View mMenuSecondCloud;
	private View mMenuSecondFavorite;
	private View mHorFavorite;
	private View mMenuSecondColor;
	private ImageView mColorBri;
	private ImageView mColorCon;
	private ImageView mColorSat;
	private ImageView mColorHue;
	private ImageView mColorCurrent;
	private Animation mAnimation;
	// 视频菜单
	private ImageView mMenuHomeSound;
	private ImageView mMenuHomeTalk;
	private ImageView menu_hor_talk;
	// 其它
	private Activity mActivity;
	private RelativeLayout mTitleLayout;
	private ViewPager mViewPager;
	private ViewPagerAdapter mViewAdapter;
	private List<View> mSwitchList = new ArrayList<>();
	private List<ImageView> mSwitchIconList = new ArrayList<>();
	private InputMethodManager mInputManager;
	private PopupWindow mTimeWindow;
	private TextView mCurrentTimeText;
	private ColorSeekBar mColorSeekBar;
	private Window_module[] mWindows = new Window_module[4];
	private boolean mIsTalking = false;
	private boolean mSoundOn = false;
	private int mCurrentChooseId = 0;
	private int mPTZStep = 5;
	private int mCaptureMode = 0;
	private Color_module[] mColors = new Color_module[4];
	private float mDensity = 1f;

	private void InitCloudAndFunctionPanel() {
		mAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.bottom_to_top);
		mFunctionLayout = (RelativeLayout) findViewById(R.id.function_layout);
		mMenuSecondSwitch = (LinearLayout) findViewById(R.id.realplay_switch);
		mSwitchIconList.add((ImageView) findViewById(R.id.realplay_switch_1));
		mSwitchIconList.add((ImageView) findViewById(R.id.realplay_switch_2));
		mSwitchIconList.add((ImageView) findViewById(R.id.realplay_switch_3));
		mViewPager = (ViewPager) findViewById(R.id.realplay_viewpager);
		mMenuSecondHome = View.inflate(mActivity, R.layout.menu_second_home,
				null);
		ImageView imgOpen = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_open);

		imgOpen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openOneMemoryChannel();
			}
		});

		ImageView imgOpenAll = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_openall);
		imgOpenAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAllMemoryChannel();
			}
		});

		ImageView imgClose = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_close);
		imgClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes only the chosen window; 0x6f is passed on to close unchanged.
				close(mCurrentChooseId, 0x6f);
			}
		});

		ImageView imgCloseAll = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_closeall);
		imgCloseAll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeAll();
			}
		});

		mMenuHomeSound = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_sound);
		mMenuHomeSound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Turning sound on while talking first resets both talk icons and stops the talk,
				// so audio playback and talk are never both started from here.
				if (mSoundOn) {
					closeAudio();
				} else {
					if (mIsTalking) {
						mMenuHomeTalk
								.setImageResource(R.drawable.menu_home_talk);
						menu_hor_talk
								.setImageResource(R.drawable.menu_hor_talk_off);
						stopTalk();
					}
					openAudio();
			}
		}
		});

		mMenuHomeTalk = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_talk);
		mMenuHomeTalk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onAudioTalk(v);
			}
		});
		mMenuHomeTalk.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				openTalkList();
				// Returning false lets the normal click still fire after a long press, so
				// onAudioTalk also runs after the talk list opens.
				return false;
			}
		});
		ImageView imgCapture = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_capture);
		imgCapture.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A positive capture mode takes several pictures of the chosen window; zero or
				// below takes one snapshot.
				if (mCaptureMode > 0) {
					multiCapture(mCaptureMode, mCurrentChooseId);
				} else {
					snapShot(mCurrentChooseId);
				}
			}
		});

		ImageView imgRecord = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_record);
		imgRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Recording toggles only when the chosen window has a player; otherwise the tap
				// does nothing.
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
		ImageView imgList = (ImageView) mMenuSecondHome
				.findViewById(R.id.home_list);
		imgList.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openDeviceList();
			}
		});

		mMenuSecondCloud = View.inflate(mActivity, R.layout.cloud_layout, null);
		{
			Button btnUp = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_up);
			Button btnDown = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_down);
			Button btnLeft = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_left);
			Button btnRight = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_right);
			// Direction codes 0 to 3 are up, down, left and right, each moving by mPTZStep. The
			// step is read once here, so later changes to mPTZStep do not reach these listeners.
			btnUp.setOnTouchListener(new CloudTouchListener(0, mPTZStep, false));
			btnDown.setOnTouchListener(new CloudTouchListener(1, mPTZStep, false));
			btnLeft.setOnTouchListener(new CloudTouchListener(2, mPTZStep, false));
			btnRight.setOnTouchListener(new CloudTouchListener(3, mPTZStep, false));

			Button btnZoomIn = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_zoom_in);
			Button btnZoomOut = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_zoom_out);
			Button btnFocusIn = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_focus_in);
			Button btnFocusOut = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_focus_out);
			Button btnApertureIn = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_aperture_in);
			Button btnApertureOut = (Button) mMenuSecondCloud
					.findViewById(R.id.cloud_ptz_aperture_out);

			// Codes 4, 5 and 7 to 10 are passed as they stand; 6 is not used by these buttons.
			btnZoomIn.setOnClickListener(new CloudClickListener(4));
			btnZoomOut.setOnClickListener(new CloudClickListener(5));
			btnFocusIn.setOnClickListener(new CloudClickListener(7));
			btnFocusOut.setOnClickListener(new CloudClickListener(8));
			btnApertureIn.setOnClickListener(new CloudClickListener(9));
			btnApertureOut.setOnClickListener(new CloudClickListener(10));

			mMenuSecondPTZ = View.inflate(mActivity,
					R.layout.cloud_layout_ptz, null);
			ImageView ptzView = (ImageView) mMenuSecondPTZ
					.findViewById(R.id.ptz_mode);
			ptzView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			ImageView pointView = (ImageView) mMenuSecondPTZ
					.findViewById(R.id.ptz_point);
			pointView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					openPoint();
				}
			});
		}

		mMenuSecondFavorite = findViewById(R.id.group_layout);
		// Clearing the wheel background with resource id 0 removes any background from the layout.
		mMenuSecondFavorite.findViewById(R.id.group__wheel_layout)
				.setBackgroundResource(0);

		mHorFavorite = findViewById(R.id.group_hor_layout);
		{
			mMenuSecondColor = findViewById(R.id.color_layout);
			mColorBri = (ImageView) findViewById(R.id.color_bri);
			mColorBri.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Reselecting the current colour icon does nothing, so the device colour
					// settings are not read again.
					if (mColorCurrent != mColorBri) {
						clearPreColorIcon();
						mColorBri.setImageResource(R.drawable.color_bri);
						mColorCurrent = mColorBri;
						// Without a player the bar shows the midpoint 50; with one, the colour
						// settings are read from the window's device and channel before the bar is
						// set.
						if (mWindows[mCurrentChooseId].player == null) {
							mColorSeekBar.setProgress(50.0f);
						} else {
							mColors[mCurrentChooseId].getColorConfig(
									mWindows[mCurrentChooseId].device,
									mWindows[mCurrentChooseId].num);
							mColorSeekBar
									.setProgress(mColors[mCurrentChooseId].mBrightness);
						}
					}
				}
			});
			// Brightness is the starting selection, so the first tap on brightness is ignored by
			// its own check.
			mColorCurrent = mColorBri;
			mColorCon = (ImageView) findViewById(R.id.color_con);
			mColorCon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (mColorCurrent != mColorCon) {
						clearPreColorIcon();
						mColorCon.setImageResource(R.drawable.color_con);
						mColorCurrent = mColorCon;
						if (mWindows[mCurrentChooseId].player == null) {
							mColorSeekBar.setProgress(50.0f);
						} else {
							mColors[mCurrentChooseId].getColorConfig(
									mWindows[mCurrentChooseId].device,
									mWindows[mCurrentChooseId].num);
							mColorSeekBar
									.setProgress(mColors[mCurrentChooseId].mContrast);
						}
					}
				}
			});
			mColorSat = (ImageView) findViewById(R.id.color_sat);
			mColorSat.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (mColorCurrent != mColorSat) {
						clearPreColorIcon();
						mColorSat.setImageResource(R.drawable.color_sat);
						mColorCurrent = mColorSat;
						if (mWindows[mCurrentChooseId].player == null) {
							mColorSeekBar.setProgress(50.0f);
						} else {
							mColors[mCurrentChooseId].getColorConfig(
									mWindows[mCurrentChooseId].device,
									mWindows[mCurrentChooseId].num);
							mColorSeekBar
									.setProgress(mColors[mCurrentChooseId].mSaturation);
						}
					}
				}
			});
			mColorHue = (ImageView) findViewById(R.id.color_hue);
			mColorHue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if (mColorCurrent != mColorHue) {
						clearPreColorIcon();
						mColorHue.setImageResource(R.drawable.color_hue);
						mColorCurrent = mColorHue;
						if (mWindows[mCurrentChooseId].player == null) {
							mColorSeekBar.setProgress(50.0f);
						} else {
							mColors[mCurrentChooseId].getColorConfig(
									mWindows[mCurrentChooseId].device,
									mWindows[mCurrentChooseId].num);
							mColorSeekBar
									.setProgress(mColors[mCurrentChooseId].mHue);
						}
					}
				}
			});
			ImageView colorResert = (ImageView) findViewById(R.id.color_resert);
			colorResert.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The bar always returns to 50, but the colour module is reset only when the
					// chosen window has a player.
					mColorSeekBar.setProgress(50.0f);
					if (mWindows[mCurrentChooseId].player != null) {
						mColors[mCurrentChooseId].resert();
					}
				}
			});

			// This label shows the live seek bar value in a popup; it starts at "00:00" and is
			// replaced by the progress number while dragging.
			mCurrentTimeText = new TextView(getApplicationContext());
			mCurrentTimeText.setBackgroundResource(R.drawable.playtime);
			mCurrentTimeText.setGravity(Gravity.CENTER);
			mCurrentTimeText.setPadding(0, 0, 0, 20);
			mCurrentTimeText.setText("00:00");
			mCurrentTimeText.setTextColor(Color.WHITE);
			mTimeWindow = new PopupWindow(mCurrentTimeText,
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// The popup can be touched outside, and it is always dismissed when tracking stops.
			mTimeWindow.setOutsideTouchable(true);
			mColorSeekBar = (ColorSeekBar) findViewById(R.id.colorSeekBar);
			mColorSeekBar
					.setOnColorSeekBarChangeListener(new ColorSeekBar.OnColorSeekBarChangeListener() {
						// Shared between the start and change callbacks so the popup keeps the
						// vertical position computed when the touch began.
						int y = 0;

						@Override
						public void onStopTrackingTouch(ColorSeekBar seekBar) {
							// Colour values are sent only when tracking stops, so each drag sends
							// one update; the progress callbacks only store values in the module.
							if (mWindows[mCurrentChooseId].player != null) {
								mColors[mCurrentChooseId].setColorConfig();
							}
							mTimeWindow.dismiss();
						}

						@Override
						public void onStartTrackingTouch(
								ColorSeekBar seekBar,
								float f,
								float radius) {
							int[] location = new int[2];
							seekBar.getLocationOnScreen(location);
							y = location[1];
							// The popup sits above the seek bar's thumb: y is lifted by half the
							// radius plus half the radius scaled by density. With radius 40 and
							// density 2, y drops by 20 + 10 = 30 pixels from the bar's screen top.
							y-=radius/2 + radius/2/mDensity;
							mTimeWindow.showAtLocation(
									mActivity.getWindow().getDecorView(),
									Gravity.LEFT | Gravity.TOP,
									(int) (f - radius/2/mDensity),
									y);
						}

						@Override
						public void onProgressChanged(
								ColorSeekBar seekBar,
								float f,
								float radius,
								int progress) {
							mCurrentTimeText.setText(String.valueOf(progress));
							// Only x follows the thumb while dragging; y keeps the value saved
							// when tracking started, and -1, -1 leave the popup size unchanged.
							mTimeWindow.update((int) (f - radius/2/mDensity), y, -1,-1);
							// The progress goes to whichever setting matches the selected icon;
							// without a player, only the popup text changes.
							if (mWindows[mCurrentChooseId].player != null) {
								if (mColorCurrent == mColorBri) {
									mColors[mCurrentChooseId]
											.setBrightness(progress);
								} else if (mColorCurrent == mColorCon) {
									mColors[mCurrentChooseId]
											.setContrast(progress);
								} else if (mColorCurrent == mColorSat) {
									mColors[mCurrentChooseId]
											.setSaturation(progress);
								} else if (mColorCurrent == mColorHue) {
									mColors[mCurrentChooseId].setHue(progress);
								}
							}
						}
					});
		}

		// One colour module per window slot, matching the four entries of mWindows; each must
		// exist before any colour listener runs, because every one indexes mColors by
		// mCurrentChooseId.
		for (int i = 0; i < 4; i++) {
			Color_module module = new Color_module();
			mColors[i] = module;
		}

		// Only the home menu is added as a page, so the pager starts with one page while three
		// switch icons exist.
		mSwitchList.add(mMenuSecondHome);
		mViewAdapter = new ViewPagerAdapter(mSwitchList);
		mViewPager.setAdapter(mViewAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int index) {
				// The soft keyboard is hidden on every page change, using the title layout's
				// window token.
				mInputManager.hideSoftInputFromWindow(
						mTitleLayout.getWindowToken(), 0);
				// The icon at the selected index gets switch_off and all others switch_on; indexes
				// beyond the icon list are never touched.
				for (int i = 0; i < mSwitchIconList.size(); i++) {
					if (i == index) {
						mSwitchIconList.get(i).setImageResource(
								R.drawable.switch_off);
				} else {
						mSwitchIconList.get(i).setImageResource(
								R.drawable.switch_on);
					}
			}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}
	
	private class ViewPagerAdapter extends PagerAdapter {

		// 界面列表
		private List<View> viewList;

		public ViewPagerAdapter(List<View> viewList) {
			this.viewList = viewList;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(viewList.get(position), 0);
			return viewList.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key.
			return view == object;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, so the current page is not restored on its own after
			// recreation.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

		// Forces the pager to rebuild its pages whenever the data set changes
		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE makes the pager drop and rebuild every page on
			// notifyDataSetChanged instead of keeping cached views.
			return POSITION_NONE;
		}
	}
}
