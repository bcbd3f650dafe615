/*
 * Shows the devices stored in the local SQLite table "devices" and, depending on the "mode" intent
 * extra, lets the user edit them or open channel, alarm-output or disk screens for them. In mode 0
 * the add button offers either a manual add or a DDNS login: the credentials are saved to
 * preferences, a SOAP request runs on a worker thread, and the returned entries appear in a dialog
 * list where rows already stored are starred. Deleting a device removes its rows from devices,
 * channels and pushs in one transaction; when push records exist, the device is first logged into
 * through AVNetSDK and told to stop pushing, and the rows are deleted only if that stop succeeds.
 * The shared devData list is rebuilt by setData after every change, and mProgressDialog is shared
 * between the UI and worker threads and cleared through dismissDialog.
 */
package com.mm.android.direct.boshilite;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.avnetsdk.param.AV_HANDLE;
import com.mm.android.avnetsdk.param.AV_IN_Login;
import com.mm.android.avnetsdk.param.AV_IN_PushAlarmStop;
import com.mm.android.avnetsdk.param.AV_OUT_Login;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class DeviceManagerActivity extends ListActivity {
	
	/**
	 * Preferences file and key under which the push registration ID is read when a device with
	 * push records is deleted.
	 */
	private static final String PREFERENCE = "com.google.android.c2dm";
	private String REGISITERID = null;
	private static final String PREKEY = "dm_registration";
	private static final String SQL = "select id,devicename from devices";
	private static final String NAMESPACE = "http://webservice.ddns.vendor.example/";
	private static final String URL = "http://www.ddnsvendor.example:8080/webservice/GetDeviceInterface?wsdl" ;
	private static final String METHOD_NAME = "getDeviceList" ;
	private static final String STRURL = "www.ddnsvendor.example";
	private static final String DAHUASTR = ".ddnsvendor.example";
	private static final String PARAM_1 = "email";
	private static final String PARAM_2 = "password";
	/**
	 * Request code for DeviceDetailActivity; its RESULT_OK reply reloads the list and may refresh
	 * one DDNS entry.
	 */
	private static final int ADDDEVICELOCAL = 100;
    /**
     * Not sent to any activity: the add menu calls onActivityResult directly with this code to
     * route the user's choice.
     */
    private static final int ADDDEVICEMODE = 101;
	private ProgressDialog mProgressDialog;
	private Toast mToast;
    
	/**
	 * Reuses one Toast so repeated calls replace the text instead of stacking; the LENGTH_LONG
	 * used at creation is overridden to LENGTH_SHORT on every show.
	 */
	private void showToast(final int resId) {
		if (!isFinishing()) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mToast == null) {
						mToast = Toast.makeText(DeviceManagerActivity.this,
								resId, Toast.LENGTH_LONG);
					}
					mToast.setText(resId);
					mToast.setDuration(Toast.LENGTH_SHORT);
					mToast.show();
				}
			});
		}
	}
	/**
	 * Backing list for myAdapter; each map holds "id" (Integer) and "name" from one devices row.
	 */
	private List<Map<String, Object>> devData;
	/**
	 * Opened in onCreate and closed in onDestroy; every query in this class goes through it.
	 */
	private SQLiteDatabase mDB;
	private myAdapter adapter;
	/**
	 * 0 = manage devices, 1 = channel config, 2 = alarm output, 3 = disk state; it picks the
	 * title, the row-click target and whether add/delete are shown.
	 */
	private int mDeviceMode = 0;
	private String mDDNSName;
	private String mDDNSPassword;
    DDNSAdapter mDDNSAdapter;
    /**
     * Created lazily with mDDNSList in openDDNSList and reused, cleared, on every later DDNS
     * login.
     */
    ArrayList<DDNSBean> mDDNSItemList;
    ListView mDDNSList;
    /**
     * Built once around mDDNSList and shown again on later logins, so it always displays the same
     * ListView.
     */
    AlertDialog mDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		UIUtility.parseConfigXml(this);
		UIUtility.checkInit(this);
	    super.onCreate(savedInstanceState);
	    final Intent intent = getIntent();
	    // A missing extra falls back to 0, the device-management mode.
	    mDeviceMode = intent.getIntExtra("mode", 0);
	    
	    setContentView(R.layout.device_manager);
		
	    Button leftBtn = (Button)findViewById(R.id.title_left);
	    leftBtn.setVisibility(View.INVISIBLE);
	    ImageView left = (ImageView)findViewById(R.id.title_left_image);
	    left.setVisibility(View.VISIBLE);
	    left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK, null);
				finish();
			}
		});
	    
	    TextView titleText = (TextView)findViewById(R.id.title_center); 
	    titleText.setText(R.string.device_manager);
	    switch (mDeviceMode) {
		case 1:
			titleText.setText(R.string.config_channel);
			break;
			
		case 2:
			titleText.setText(R.string.config_alarm);
			break;
		case 3:
			titleText.setText(R.string.config_disk);
			break;
		default:
			break;
		}
		Button rightBtn = (Button) findViewById(R.id.title_right);
	    rightBtn.setText(R.string.add);
	    rightBtn.setVisibility(View.VISIBLE);
	    rightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(DeviceManagerActivity.this).setItems(new CharSequence[] {
						getString(R.string.add), getString(R.string.login_ddns) }, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						onActivityResult(ADDDEVICEMODE, RESULT_OK, new Intent().putExtra("item", which));
					}
				}).show();
			}
		});
	    // Adding is only offered in management mode; the other modes just pick an existing device.
	    if (mDeviceMode != 0) {
	    	rightBtn.setVisibility(View.INVISIBLE);
		}
	    devData = new ArrayList<Map<String,Object>>();
	    mDB = openOrCreateDatabase("devicechannel.db", MODE_PRIVATE, null);
	    // Must fill devData before the adapter is created so the first layout already has the
	    // rows.
	    setData();
	    adapter = new myAdapter(this, R.layout.device_item, devData);
		setListAdapter(adapter);
	}
	/**
	 * Despite its name, port is an index into mDDNSItemList; the real port is read from that entry
	 * and the index is passed on so the result can refresh it. With a null domin no DDNS extras
	 * are added, so the -1 passed for a manual add is never used as an index.
	 */
	private void addLocalDevice(String domin, int port, String deviceName){
		Intent i = new Intent();
		i.putExtra("type", "add");
		if(domin != null){
			i.putExtra("deviceName", deviceName);
			i.putExtra("name", domin);
			i.putExtra("port", String.valueOf(mDDNSItemList.get(port).port));
			i.putExtra("index", port);
		}
		i.setClass(DeviceManagerActivity.this, DeviceDetailActivity.class);
		startActivityForResult(i, ADDDEVICELOCAL);
		overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
	}
	private void addDDNSDevice(){
		LayoutInflater factory = LayoutInflater.from(this); 
		final View textEntryView = factory.inflate(R.layout.alert_dialog_text_entry, null); 
		final EditText userName = (EditText)textEntryView.findViewById(R.id.username_edit);
		final EditText passWord = (EditText)textEntryView.findViewById(R.id.password_edit); 
		
		// Prefills only the user name from the last saved login; the saved password is loaded but
		// not shown.
		SharedPreferences settings = getSharedPreferences("dss_config", 0);
		mDDNSName = settings.getString("ddnsName", "");
		mDDNSPassword = settings.getString("ddnsPassword", "");
		userName.setText(mDDNSName);
		new AlertDialog.Builder(this)
	     .setIcon(R.drawable.mm_title_btn_contact_normal)
	     .setTitle(R.string.login_ddns)
	     .setView(textEntryView)
	     .setPositiveButton(
	      R.string.confirm,
	      new DialogInterface.OnClickListener() {
	       public void onClick(
	         DialogInterface dialog,
	         int whichButton) {
	    	   // An empty name keeps the dialog open: clearing the private mShowing flag of the
	    	   // Dialog superclass by reflection stops the button click from dismissing it, so the
	    	   // error can be corrected. Reflection failures are ignored, in which case the dialog
	    	   // simply closes.
	    	   if(userName.getText().toString().trim().length() == 0){
	    		   userName.setError(getString(R.string.device_username_null));
	    		   userName.requestFocus();
	    		   try{
	    				Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
	    				field.setAccessible(true);
	    				field.set(dialog, false);
	    			   }
	    			   catch(Exception e){}
	    	   }else{
	    		   // The flag is set back to true so this click closes the dialog normally.
	    		   try{
	    				Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
	    				field.setAccessible(true);
	    				field.set(dialog, true);
	    			   }
	    			   catch(Exception e){}
	    		   String name = userName.getText().toString();
	   	    		String password = passWord.getText().toString();
	   	    		loginDDNS(name, password);
	    	   }
	         }
	       })
	       .setNegativeButton(
	        R.string.cancel,
	        new DialogInterface.OnClickListener() {
	         public void onClick(
	           DialogInterface dialog,
	           int whichButton) {
	        	   try{
	   				Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
	   				field.setAccessible(true);
	   				field.set(dialog, true);
	   			   }
	   			   catch(Exception e){}
	         }
	        })
	     .show();
	}
	/**
	 * Runs on the worker thread started by loginDDNS, with a 5000 ms transport timeout. Any
	 * exception from the call or from parsing the reply, including a failed integer parse, ends in
	 * the exception_error dialog; a null body shows nothing.
	 */
	private void connectDDNS(String name, String password){

		SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);  
		request.addProperty(PARAM_1, name);
		request.addProperty(PARAM_2, password);

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);  
		envelope.bodyOut = request;

		HttpTransportSE se = new HttpTransportSE(URL, 5000); 

		try {
			se.call(null, envelope);
			SoapObject so = (SoapObject)envelope.bodyIn;

			if(so != null)
				openDDNSList(so);
		} catch (Exception e) {
			e.printStackTrace();
			showMyDialog(R.string.exception_error);
		} 
	}
	/**
	 * Stores the credentials under "dss_config" before connecting, so the next addDDNSDevice call
	 * prefills the name. The progress dialog cannot be cancelled and is closed by dismissDialog
	 * once connectDDNS returns, whatever the outcome.
	 */
	private void loginDDNS(final String userName, final String password){
		mDDNSName = userName;
		mDDNSPassword = password;
		SharedPreferences settings = getSharedPreferences("dss_config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("ddnsName", mDDNSName);
		editor.putString("ddnsPassword", mDDNSPassword);
		editor.commit();
		mProgressDialog = ProgressDialog.show(DeviceManagerActivity.this,
				getString(R.string.wait), getString(R.string.connect));
		mProgressDialog.setCancelable(false);
		new Thread() {
			public void run() {
				connectDDNS(userName, password);
				dismissDialog();
			}
		}.start();
	}
	/**
	 * Called from the worker thread: the list is rebuilt here, but all view work is posted to the
	 * UI thread. Nothing is shown when parseDDNSBack returns false.
	 */
	private void openDDNSList(SoapObject soapObject){
		if (mDDNSList == null) {
			mDDNSList = new ListView(this);
			mDDNSItemList = new ArrayList<DDNSBean>();
		}
		mDDNSItemList.clear();
		if(parseDDNSBack(soapObject)){
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mDDNSAdapter = new DDNSAdapter(DeviceManagerActivity.this);
					mDDNSList.setAdapter(mDDNSAdapter);
					mDDNSList.setCacheColorHint(0);
					mDDNSList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Entries already in the devices table (starred) ignore taps; others
							// open DeviceDetailActivity prefilled with the entry's name, domain
							// and port.
							if (!mDDNSItemList.get(position).isAdd) {
								addLocalDevice(mDDNSItemList.get(position).domainName, position
										, mDDNSItemList.get(position).deviceName);
							}
						}
					});
					
					if (mDialog == null) {
						mDialog = (new AlertDialog.Builder(DeviceManagerActivity.this)).setTitle(R.string.channelList)
						.setView(mDDNSList).create();
					} 
					mDialog.show();
				}
			});
			
		}
	}
	
	/**
	 * Reads errorCode from the first property of the reply. Code 1 and code 2 each show their own
	 * dialog and return false at once. Code 0 marks the reply as parsed. Any other code still
	 * fills the list but returns false, so no list is shown. Each further property, from index 1
	 * on, becomes one DDNSBean.
	 */
	private boolean parseDDNSBack(SoapObject soapObject){
		boolean parsed = false;
		SoapObject so = (SoapObject)soapObject.getProperty(0);
		String strRet;
		int ret;
		String deviceName;
		String domainName;
		String strPort;
		int port;
		DDNSBean bean;
		if(so != null){
			strRet = so.getPropertyAsString("errorCode");
			ret = Integer.parseInt(strRet);
			switch (ret) {
			case 1:
				showMyDialog(R.string.ddns_null);
				return false;

			case 2:
				showMyDialog(R.string.login_ddns_error);
				return false;
			case 0:
				parsed = true;
				break;
			default:
				break;
			}
			int len = so.getPropertyCount();
			// With the current URL and STRURL constants this check is true, so every domain gets
			// the suffix appended unless it already ends with it.
			boolean isDHUA = false;
			if(URL.contains(STRURL))
				isDHUA = true;
		    for(int i = 1; i < len; i++){
		    	SoapObject ddnsItem = (SoapObject)so.getProperty(i);
		    	deviceName = ddnsItem.getPropertyAsString("devname");
		       
		        domainName = ddnsItem.getPropertyAsString("domainName");

		        strPort = ddnsItem.getPropertyAsString("port");
		        port = Integer.parseInt(strPort);
		        // An empty devname arrives as the literal text "anyType{}" and is shown as an
		        // empty name.
		        if(deviceName.equals("anyType{}"))
		        	deviceName = "";
		        bean = new DDNSBean();
		        bean.deviceName = deviceName;
                bean.domainName = domainName;
                if(isDHUA){
                	if(!domainName.endsWith(DAHUASTR))
                	   bean.domainName = (new StringBuilder(String.valueOf(bean.domainName))).append(DAHUASTR).toString();	
                }
                bean.port = port;
		        // Marks entries whose domain and port already match a stored device; the adapter
		        // stars these and ignores taps on them.
		        bean.isAdd = validIP(bean.domainName, port);
		        mDDNSItemList.add(bean);
		    }
		}
	    return parsed;
	}
	
	/**
	 * Posts to the UI thread, so worker threads may call it; the confirm button only closes this
	 * dialog.
	 */
	private void showMyDialog(final int resId){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				new AlertDialog.Builder(DeviceManagerActivity.this)
				.setTitle(R.string.dahua)
				.setMessage(resId)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				}).show();
			}
		});
	}
	/**
	 * Safe to call more than once: the field is nulled after dismissal, so later calls do nothing.
	 */
	private void dismissDialog(){
		if(mProgressDialog != null && mProgressDialog.isShowing()){
		  mProgressDialog.dismiss();
		  mProgressDialog = null;
		}
	}
	
	/**
	 * Returns true when at least one devices row has this ip and port; the count query yields
	 * exactly one row, so the loop reads it once.
	 */
	private boolean validIP(String IP, int port){
		boolean isAdd = false;
		String selectSql = "SELECT count(*) FROM devices WHERE ip = ? and port = ?";
		Cursor cursor = mDB.rawQuery(selectSql, new String[]{IP, String.valueOf(port)});
		while(cursor.moveToNext()){
			if(cursor.getInt(0) > 0)
				isAdd = true;
		}
		cursor.close();
		return isAdd;
	}
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The device id is read back from the row's id TextView, which myAdapter filled from
		// devData.
		RelativeLayout r = (RelativeLayout) v;
		TextView idText = (TextView) r.findViewById(R.id.device_item_id);
		TextView nameText = (TextView) r.findViewById(R.id.device_item_desc);
		int deviceId = Integer.parseInt(idText.getText().toString());
		String name = nameText.getText().toString();
		
		// Mode 0 edits the device with request code ADDDEVICELOCAL, so a save reloads the list;
		// modes 1–3 use codes 2, 3 and 4, whose results only reach the superclass.
		switch (mDeviceMode) {
		case 0:
			Intent i = new Intent();
			i.putExtra("type", "edit");
			i.putExtra("id", deviceId);
			i.putExtra("name", name);
			i.setClass(DeviceManagerActivity.this, DeviceDetailActivity.class);
			startActivityForResult(i, ADDDEVICELOCAL);
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			break;
		case 1:
			Intent channelIntent = new Intent();
			channelIntent.putExtra("id", deviceId);
			channelIntent.putExtra("name", name);
			channelIntent.setClass(DeviceManagerActivity.this, ChannelConfigActivity.class);
			startActivityForResult(channelIntent, 2);
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			break;
			
		case 2:
			Intent AlarmIntent = new Intent();
			AlarmIntent.putExtra("id", deviceId);
			AlarmIntent.setClass(DeviceManagerActivity.this, AlarmOutActivity.class);
			startActivityForResult(AlarmIntent, 3);
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			break;
		case 3:
			Intent DiskIntent = new Intent();
			DiskIntent.putExtra("id", deviceId);
			DiskIntent.putExtra("name", name);
			DiskIntent.setClass(DeviceManagerActivity.this, DiskStateActivity.class);
			startActivityForResult(DiskIntent, 4);
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
			break;
		default:
			break;
		}
	}
	/**
	 * Clears and requeries the whole devices table; callers must call notifyDataSetChanged
	 * afterwards for the list to redraw.
	 */
	private void setData() {
		Cursor cursor = mDB.rawQuery(SQL, null);
		devData.clear();
		while(cursor.moveToNext()){
			Map<String, Object> devMap = new HashMap<String, Object>();
			devMap.put("id", cursor.getInt(0));
			devMap.put("name", cursor.getString(1));
			devData.add(devMap);
		}
		cursor.close();
		System.gc();
	}
	
	/**
	 * Runs on a worker thread. A failed login returns null after posting an alert and closing the
	 * progress dialog; on success the caller owns the handle and must log it out.
	 */
	private AV_HANDLE loginDevice(int deviceId){
		String sql = "select ip,port,username,password from devices where id = " + deviceId;
		Cursor c = mDB.rawQuery(sql, null);
		AV_HANDLE nDevice = null;
		while(c.moveToNext()){
			AV_IN_Login inLoginParm = new AV_IN_Login();
			AV_OUT_Login outLoginParam = new AV_OUT_Login();
			inLoginParm.strDevIP = c.getString(0);
			inLoginParm.nDevPort = c.getInt(1);

			inLoginParm.strUsername = c.getString(2);
			inLoginParm.strPassword = c.getString(3);
			inLoginParm.nSpecCap = 0; //登陆的时候带0

			nDevice  = AVNetSDK.AV_Login(inLoginParm, outLoginParam);
			if(nDevice == null){
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						new AlertDialog.Builder(DeviceManagerActivity.this)
						.setTitle(R.string.dahua)
						.setMessage(R.string.delete_device_with_push)
						.setCancelable(false)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).show();
						dismissDialog();
					}
				});
			}
		}
		c.close();
		return nDevice;
	}
	
	/**
	 * getCount is overridden to read devData directly; the same list is also handed to the
	 * superclass.
	 */
	private class myAdapter extends ArrayAdapter<Object> {
		private LayoutInflater mInflater;
		private int mResouce;

		public int getCount() {
			return devData.size();
		}

		public myAdapter(Context context, int textViewResourceId, List objects) {
			super(context, textViewResourceId, objects);
			mInflater = LayoutInflater.from(context);
			mResouce = textViewResourceId;
		}
		class ViewHolder {
			TextView deviceId;
			TextView deviceName;
			ImageView deviceIcon;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = mInflater.inflate(mResouce, null);
				holder.deviceId = (TextView) convertView
						.findViewById(R.id.device_item_id);
				holder.deviceName = (TextView) convertView
						.findViewById(R.id.device_item_desc);
				holder.deviceIcon = (ImageView) convertView
						.findViewById(R.id.device_delete_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final String deviceId = devData.get(position).get("id").toString();
			String name = String.valueOf(devData.get(position).get("name"));

			holder.deviceId.setText(deviceId);
			holder.deviceName.setText(name);
			
			// The delete icon is hidden in every mode except 0, so deletion only happens while
			// managing devices.
			switch (mDeviceMode) {
			case 0:
				break;
			default:
				holder.deviceIcon.setVisibility(View.INVISIBLE);
				break;
			}
			
			holder.deviceIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(DeviceManagerActivity.this).setMessage(R.string.device_delete)
					.setTitle(R.string.dahua)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
							final String tempId = deviceId;
							String pushSql = "select id from pushs where deviceId = ?";
							Cursor c = mDB.rawQuery(pushSql, new String[]{String.valueOf(tempId)});
							// Any push record means the device must first be told to stop pushing;
							// without one the rows are deleted at once on the UI thread.
							if(c.getCount() > 0){
								mProgressDialog = ProgressDialog.show(DeviceManagerActivity.this,
										getString(R.string.wait), getString(R.string.connect));
								mProgressDialog.setCancelable(false);
								SharedPreferences preference = getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);  
								// Read on the UI thread before the worker starts; the worker sends
								// this ID to the device's stop request.
								REGISITERID = preference.getString(PREKEY, null);
								new Thread() {
									public void run() {
										AV_HANDLE nDevice = loginDevice(Integer.parseInt(tempId));
										if(nDevice != null){
											// For a filtered device the thread returns before
											// dismissDialog, so the progress dialog stays up until
											// this adapter's showMyDialog confirm button closes
											// it.
											if(UIUtility.filtrateDevice(nDevice)){
												showMyDialog(R.string.not_support_device);
												return;
											}

											//通知设备stop push，同时删除数据库中的信息
											AV_IN_PushAlarmStop inParam = new AV_IN_PushAlarmStop();
											inParam.strRegisterID = REGISITERID;
											final boolean bStop = AVNetSDK.AV_StopPushAlarm(nDevice, inParam);
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													// Rows are deleted only if the device accepted the
													// stop request; otherwise the device stays and a
													// toast explains why.
													if(bStop){
														// All three deletes commit together; if one throws
														// before setTransactionSuccessful, endTransaction
														// rolls back the others.
														mDB.beginTransaction();
														try{
															mDB.delete("devices", "id=?", new String[]{String.valueOf(tempId)});
															mDB.delete("channels", "did=?", new String[]{String.valueOf(tempId)});
															mDB.delete("pushs", "deviceId=?", new String[]{String.valueOf(tempId)});
															mDB.setTransactionSuccessful();
														}finally{
															mDB.endTransaction();
														}
														setData();
														adapter.notifyDataSetChanged();
													}else{
														showToast(R.string.delete_device_with_push);
													}
												}
											});
											
											// Logs out on the worker thread right after posting
											// the UI work, whatever the stop result.
											AVNetSDK.AV_Logout(nDevice);
										}
										dismissDialog();
									}
								}.start();
							}else{
								//设备没有启动push信息，直接执行删除操作
								mDB.beginTransaction();
								try{
									mDB.delete("devices", "id=?", new String[]{String.valueOf(tempId)});
									mDB.delete("channels", "did=?", new String[]{String.valueOf(tempId)});
									mDB.delete("pushs", "deviceId=?", new String[]{String.valueOf(tempId)});
									mDB.setTransactionSuccessful();
								}finally{
									mDB.endTransaction();
								}
								setData();
								adapter.notifyDataSetChanged();
							}

							// Closed after both branches; the worker thread only uses tempId,
							// never this cursor.
							if(c != null && !c.isClosed()){
								c.close();
							}

						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).show();
				}
			});

			return convertView;
		}
		
		/**
		 * Unlike the outer showMyDialog, this one cannot be cancelled and closes the progress
		 * dialog on confirm, which ends the early return for filtered devices.
		 */
		private void showMyDialog(final int resId){
			DeviceManagerActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					new AlertDialog.Builder(DeviceManagerActivity.this)
					.setTitle(R.string.dahua)
					.setMessage(resId)
					.setCancelable(false)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dismissDialog();
						}
					}).show();
				}
			});
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the add menu: item 0 starts a manual add with no DDNS data, item 1 opens the
		// DDNS login dialog.
		if(requestCode == ADDDEVICEMODE && resultCode == RESULT_OK && data != null){
			int position = data.getIntExtra("item", -1);
			switch (position) {
			case 0:
				addLocalDevice(null, -1 , null);
				break;
			case 1:
				addDDNSDevice();
				break;

			default:
				break;
			}
		}
		if (requestCode == ADDDEVICELOCAL && resultCode == RESULT_OK){
			setData();
			adapter.notifyDataSetChanged();
			if(data != null){
				// A saved DDNS entry returns its list index; rechecking it against the database
				// switches its icon to the star. For example, after saving entry 2, validIP finds
				// the new row and entry 2 is no longer tappable.
				int index = data.getIntExtra("index", -1);
				if(index != -1){
					if(mDDNSItemList != null){
						mDDNSItemList.get(index).isAdd = validIP(mDDNSItemList.get(index).domainName, mDDNSItemList.get(index).port);
						mDDNSAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	    super.onActivityResult(requestCode, resultCode, data);
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		// Closing and nulling the database here ends all queries; the progress dialog is also
		// dismissed so it does not outlive the activity.
		if(mDB != null && mDB.isOpen()){
			mDB.close();
			mDB = null;
		}
		dismissDialog();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back reports RESULT_OK, like the title image, and then lets the default handling
			// finish the activity.
			setResult(RESULT_OK, null);
			break;

		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * One entry from the DDNS reply; isAdd is true when the devices table already holds its domain
	 * and port.
	 */
	class DDNSBean {
        public String deviceName;
        public String domainName;
        public int port;
        public boolean isAdd = false;
    }
	
	private class DDNSAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public DDNSAdapter(Context context) {

            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return (mDDNSItemList != null) ? mDDNSItemList.size() : 0;
        }

        /**
         * Returns the position itself; callers index mDDNSItemList directly.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_ddns_item, null);

                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.ddns_text);
                holder.imageView = (ImageView) convertView.findViewById(R.id.ddns_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(mDDNSItemList.get(position).deviceName);
            // Stored entries get the star icon, new ones the add icon.
            if(mDDNSItemList.get(position).isAdd){
            	holder.imageView.setImageResource(R.drawable.star_normal);
            }
            else
            	holder.imageView.setImageResource(R.drawable.dra_add);

            return convertView;
        }

        class ViewHolder {
            TextView textView;
            ImageView imageView;
        }
    }

}
