/*
 * Shows the disk status of one stored device. The device id arrives as the "id" extra, and its
 * address and credentials are read from devicechannel.db. A background thread logs in through
 * AVNetSDK and queries system info of type 2. mHandler then builds one inflated row per disk on
 * the main thread, logs out and dismisses the progress dialog. Each loading failure goes through
 * showMyDialog, whose alert finishes the screen, and database use is synchronized on the activity
 * so clear cannot close it mid-query.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_SysInfo;
import com.mm.android.avnetsdk.param.AV_OUT_Login;
import com.mm.android.avnetsdk.param.AV_OUT_SysInfo;
import com.mm.android.avnetsdk.protocolstack.classstruct.ClassDevDiskState;

public class DiskStateActivity extends Activity {
	private Activity mActivity;
	private SQLiteDatabase mDataBase;
	private Handler mHandler;
	private LayoutInflater mInflater;
	private MsgHelper mHelper;
	private ProgressDialog mProgressDialog;

	private LinearLayout mParentLayout;

	private ClassDevDiskState[] mStates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disk_state);
		mHandler = new Handler();
		mDataBase = openOrCreateDatabase("devicechannel.db",
				MODE_PRIVATE, null);
		mHelper = MsgHelper.instance();
		mActivity = this;
		mInflater = LayoutInflater.from(mActivity);
		initUI();
		mProgressDialog = ProgressDialog.show(mActivity,
				getString(R.string.wait), getString(R.string.connect));
		// Not cancellable, so the screen stays blocked until the rows are built or an error alert
		// replaces it.
		mProgressDialog.setCancelable(false);
		// Login and query block, so they run off the main thread, and every view change is posted
		// back through mHandler.
		new Thread() {
			@Override
			public void run() {
				initData();
			}
		}.start();
	}

	private void initData() {
		// 根据id获取该设备信息
		final int did = getIntent().getIntExtra("id", -1);
		final String sql = "SELECT ip,port,username,password FROM devices WHERE id = "
				+ did;
		AV_IN_Login inLoginParm = null;
		AV_OUT_Login outLoginParm = null;
		// Takes the same lock as clear, so the database cannot be closed between the null check
		// and reading the cursor.
		synchronized (this) {
		if (mDataBase != null) {
		final Cursor cursor = mDataBase.rawQuery(sql, null);
		// If several rows match, the last one wins; if none match, both login parameters stay
		// null and the screen reports the failure below.
		while (cursor.moveToNext()) {
			inLoginParm = new AV_IN_Login();
			outLoginParm = new AV_OUT_Login();
			inLoginParm.strDevIP = cursor.getString(0);
			inLoginParm.nDevPort = cursor.getInt(1);
			inLoginParm.strUsername = cursor.getString(2);
			inLoginParm.strPassword = cursor.getString(3);
			inLoginParm.nSpecCap = 0;
		}
		cursor.close();
		}
		}
		if (inLoginParm == null) {
			showMyDialog(R.string.get_disk_failed);
			return;
		}
		final AV_HANDLE device = AVNetSDK
				.AV_Login(inLoginParm, outLoginParm);
		if (device == null) {
			showMyDialog(MsgHelper.instance().getMsg(outLoginParm.emErrorCode));
			return;
		} else {
			// Devices rejected by UIUtility.filtrateDevice are logged out at once and reported as
			// unsupported.
			if (UIUtility.filtrateDevice(device)) {
				AVNetSDK.AV_Logout(device);
				showMyDialog(R.string.not_support_device);
				return;
			}
		}
		// 查询硬盘状况信息
		final AV_IN_SysInfo vInParam = new AV_IN_SysInfo();
		final AV_OUT_SysInfo vOutParam = new AV_OUT_SysInfo();
		// 查询类型：硬盘状态
		vInParam.nType = 2;
		boolean diskState = AVNetSDK
				.AV_QuerrySystemInfo(device, vInParam, vOutParam);
		// From here on, each early return logs out the session before showing its message.
		if (!diskState) {
			AVNetSDK.AV_Logout(device);
			showMyDialog(R.string.get_disk_failed);
			return;
		}
		// A null or empty array is reported as no disk rather than as a failed query.
		mStates = (ClassDevDiskState[]) vOutParam.val;
		if (mStates == null || mStates.length == 0) {
			AVNetSDK.AV_Logout(device);
			showMyDialog(R.string.no_disk);
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				// clear and onDestroy null these fields, so if the screen closed meanwhile no rows
				// are built and only the session is released.
				if (mActivity == null || mInflater == null) {
					AVNetSDK.AV_Logout(device);
					return;
				}
				final String[] diskStatus = mActivity.getResources()
						.getStringArray(R.array.disk_status);
				for (int i = 0; i < mStates.length; i++) {
					final View itemView = mInflater.inflate(
							R.layout.disk_state_item, null);
					final TextView nameText = (TextView) itemView
							.findViewById(R.id.disk_item_name_value);
					// Disks are numbered from 1 with two digits: bDiskNum 0 shows as " 01" after
					// the disk label.
					String text = String.format(getString(R.string.disk)
							+ " %02d", mStates[i].bDiskNum + 1);
					nameText.setText(text);

					final TextView statusView = (TextView) itemView
							.findViewById(R.id.disk_item_status_value);
					// dwStatus is used directly as an index into the disk_status string array.
					statusView.setText(diskStatus[mStates[i].dwStatus]);

					final TextView freeView = (TextView) itemView
							.findViewById(R.id.disk_item_free_value);
					String diskText;
					// Integer division by 1024 picks the unit: 2048 shows "2.00 G", while 512
					// gives 0 and shows "512 M".
					if (mStates[i].dwFreeSpace / 1024 > 0) {
						diskText = String.format("%.2f", mStates[i].dwFreeSpace / 1024f)+" G";
					}else {
						diskText = mStates[i].dwFreeSpace + " M";
					}
					freeView.setText(diskText);

					final TextView totalView = (TextView) itemView
							.findViewById(R.id.disk_item_total_value);
					// Total volume follows the same unit rule as free space.
					if (mStates[i].dwVolume / 1024 > 0) {
						diskText = String.format("%.2f", mStates[i].dwVolume / 1024f)+" G";
					}else {
						diskText = mStates[i].dwVolume + " M";
					}
					totalView.setText(diskText);
					mParentLayout.addView(itemView);
				}
				AVNetSDK.AV_Logout(device);
				dismissDialog();
			}
		});
	}

	private void dismissDialog() {
		// Nulling the dialog means later calls from showMyDialog or onDestroy do nothing.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void initUI() {
		// 设置左边按键
		final Button backButton = (Button) findViewById(R.id.title_left);
		backButton.setVisibility(View.INVISIBLE);
		final ImageView back = (ImageView) findViewById(R.id.title_left_image);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new OnClickListener() {

			public void onClick(final View v) {
				exit();
			}
		});
		// 设置标题名称
		final TextView title_center = (TextView) findViewById(R.id.title_center);
		String titleName = mActivity.getIntent().getStringExtra("name");
		title_center.setText(titleName);
		mParentLayout = (LinearLayout) findViewById(R.id.disk_layout_parent);
	}

	private void showMyDialog(final int resId) {
		// Posts to the main thread because initData calls this from its background thread; a null
		// mActivity means onDestroy has run, so no alert is shown.
		mHandler.post(new Runnable() {
			public void run() {
				dismissDialog();
				if (mActivity == null) {
					return;
				}
				new AlertDialog.Builder(mActivity)
						.setTitle(R.string.dahua)
						.setMessage(resId)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {

									public void onClick(
											final DialogInterface dialog,
											final int which) {
										dialog.dismiss();
										// Confirming the alert closes the screen, so every
										// reported error ends it.
										mActivity.finish();
									}
								}).show();
			}
		});
	}

	// 退出UI
	private void exit() {
		clear();
		mActivity.finish();
	}

	private void clear() {
		// Closes the database under initData's lock and drops references; exit and onDestroy both
		// call this, and the null checks make a second run harmless.
		synchronized (this) {
		if (mDataBase != null && mDataBase.isOpen()) {
			mDataBase.close();
			mDataBase = null;
		}
		}
		
		if (mStates != null) {
			mStates = null;
		}
		
		if (mInflater != null) {
			mInflater = null;
		}
		if (mHelper != null) {
			mHelper = null;
		}
		System.gc();
	}

	@Override
	protected void onDestroy() {
		clear();
		dismissDialog();
		// The posted runnables check this field to skip their work after destruction.
		if (mActivity != null) {
			mActivity = null;
		}
		if (mParentLayout != null) {
			mParentLayout = null;
		}
		System.gc();
		super.onDestroy();
	}

}
