/*
 * Lets the user add a new device or edit an existing one in a local SQLite database, with the mode
 * picked by the intent's "type" extra. onCreate opens "devicechannel.db" and finds the form
 * fields. It then gives the title-right button a handler that calls validate() and, on success,
 * either inserts a device with its video and alarm channel rows in one transaction or updates the
 * device row by id. The mPre fields hold the values the form started with, and validate() compares
 * against them to decide whether the duplicate name and address/port queries run. The shared
 * database handle is closed in onDestroy.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.UUID;

public class DeviceDetailActivity extends Activity {
    private EditText mNameView;
    private EditText mAddressView;
    private EditText mPortView;
    private EditText mHTTPPortView;
    private EditText mUserNameView;
    private EditText mPassWordView;
    private EditText mChannelCountView;
    /**
     * Snapshot of the form's starting values, filled by getEdit in edit mode; in add mode they end
     * up null, so any typed name or address counts as changed.
     */
    private String mPreName;
    private String mPreAddress;
    private String mPrePort;
    private String mPreHTTPPort;
    private String mPreUserName;
    private String mPrePassWord;
    private String mPreCount;
    private Button title_left;
    private Button title_right;
    /**
     * Opened in onCreate and used by every handler; clearDataBase closes it and sets it to null.
     */
    private SQLiteDatabase mDB;
    /**
     * Upper bound for both port fields; validate also rejects zero and negatives, so the accepted
     * range is 1 to 65535.
     */
    private static final int PORT_MAX = 65535;
    /**
     * Maximum trimmed device-name length in characters: 80 passes, 81 is rejected.
     */
    private static final int NAME_LENGHT = 80;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_edit);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);// 键盘隐藏并且软键盘的弹出影响布局

        // Must run before anything writes to the EditText fields, because the add-mode prefill and
        // getEdit both use them.
        getViewElement();

        // Opened before the mode branch because getEdit reads from it immediately in edit mode.
        mDB = openOrCreateDatabase("devicechannel.db", Context.MODE_PRIVATE, null);

        title_left = (Button) findViewById(R.id.title_left);
        title_left.setText(R.string.back);
        title_left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Back always reports RESULT_CANCELED, so the caller can tell that nothing was
                // saved.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        TextView title_center = (TextView) findViewById(R.id.title_center);
        // The same "name" extra is the screen title and, in add mode, the prefilled address.
        String titleName = getIntent().getStringExtra("name");
        title_center.setText(titleName);

        title_right = (Button) findViewById(R.id.title_right);
        title_right.setVisibility(Button.VISIBLE);


        // Only "add" and "edit" set the button's text and click handler; any other value leaves it
        // visible without either.
        String type = getIntent().getStringExtra("type");
        if (type.equals("add")) {
        	
        	// -1 means the caller passed no index, in which case the result carries no extra.
        	final int index = getIntent().getIntExtra("index", -1);
            mPreName = getIntent().getStringExtra("deviceName");
        	mPrePort = getIntent().getStringExtra("port");
        	mPreAddress = getIntent().getStringExtra("name");
        	// The prefill only happens when a deviceName extra was supplied; focus then moves to
        	// the user name, since name, address and port are already filled.
        	if(mPreName != null){
        		 mNameView.setText(mPreName);
                 mAddressView.setText(mPreAddress);
                 mPortView.setText(mPrePort);
                 mUserNameView.requestFocus();
                 
                 // Clearing the values after prefilling makes validate() treat them as changed,
                 // so the duplicate name and address queries always run for a new device.
                 mPreName = null;
                 mPreAddress = null;
                 mPrePort = null;
        	}
        		
            title_right.setText(R.string.save);
            title_right.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (validate()) {
                        mDB.beginTransaction();
                        try {
                        	// Stays -1 if sqlite_sequence has no row for devices, and that skips
                        	// creating any channel rows.
                        	int did = -1;
                        	// Each new device gets a fresh random UUID, stored as text in the uid
                        	// column.
                        	UUID uid = UUID.randomUUID();
                        	String insertDeviceSql = "INSERT INTO devices(ip,port,httpport,username,password,devicename,channelcount,uid) VALUES(?,?,?,?,?,?,?,?)";
                        	String devicename = mNameView.getText().toString().trim();
                            // Values are bound in the same order as the column list, all as
                            // trimmed strings.
                            mDB.execSQL(insertDeviceSql, new Object[] { mAddressView.getText().toString().trim(),
                                    mPortView.getText().toString().trim(), mHTTPPortView.getText().toString().trim(),
                                    mUserNameView.getText().toString().trim(),
                                    mPassWordView.getText().toString().trim(), devicename,
                                    mChannelCountView.getText().toString().trim(),uid.toString() });
                            
                            // sqlite_sequence keeps the last AUTOINCREMENT value per table, so
                            // reading it right after the insert, inside the same transaction,
                            // gives the new device's id; the loop keeps the last row read.
                            String sql = "SELECT seq FROM  sqlite_sequence WHERE name = ?";
                            Cursor cursor = mDB.rawQuery(sql,new String[] { "devices" });
                            while(cursor.moveToNext()){
                            	did = cursor.getInt(0);
                            }
                            cursor.close();
                            
                            if(did!=-1){
                            	String insertSql = "INSERT INTO channels(did,num,name) VALUES(?,?,?)";
                            	// validate already limited this to 1..128, so the parse yields
                            	// that many channel rows.
                            	int count = Integer.valueOf(mChannelCountView.getText().toString().trim());
                            	for (int i = 0; i < count; ++i) {
                            		// Numbers are zero-based but labels are one-based: for i = 2
                            		// the row stores num 2 with the label "<channel_id> 03".
                            		String channelname = getString(R.string.channel_id)+" "+String.format("%02d", i+1);
                            		mDB.execSQL(insertSql, new Object[] { did, i ,channelname});
                            	}
                            	
                            	insertSql = "INSERT INTO alarmchannel(did,num,name,state) VALUES(?,?,?,?)";
                               // Compiled once and rebound on each pass; every new device gets 20
                               // alarm-output rows with state 0, whatever its channel count.
                               SQLiteStatement statement = mDB.compileStatement(insertSql);
                            	int alarmcount = 20;
                            	for (int i = 0; i < alarmcount; ++i) {
                            		String channelname = getString(R.string.alarm_out)+" "+String.format("%02d", i+1);
                            		statement.bindLong(1, did);
                            		statement.bindLong(2, i);
                            		statement.bindString(3, channelname);
                            		statement.bindLong(4, 0);
                            		statement.execute();
                            	}
                            	
                            }
                            
                            // Only reached if every insert succeeded; otherwise endTransaction in
                            // the finally block rolls back the device and any channel rows.
                            mDB.setTransactionSuccessful();
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Confirming the dialog cancels and closes the screen; the return
                            // skips the RESULT_OK path, while finally still ends the transaction.
                            AlertDialog mAlertDialog = new AlertDialog.Builder(DeviceDetailActivity.this)
                                    .setMessage(R.string.device_insert_databaseerror).setTitle(R.string.dahua)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            setResult(Activity.RESULT_CANCELED);
                                            finish();
                                        }
                                    }).show();
                            return;
                        } finally {
                            mDB.endTransaction();
                        }

                        // Echoes the incoming index back to the caller in the result intent when
                        // one was given.
                        if(-1 != index){
                        	Intent intent = new Intent();
                        	intent.putExtra("index", index);
                        	setResult(Activity.RESULT_OK,intent);
                        }
                        else{
                        	setResult(Activity.RESULT_OK);
                        }
                        finish();
                    }
                }
            });

        } else if (type.equals("edit")) {
            title_right.setText(R.string.save);
            // With the default -1, getEdit finds no row and the form stays empty.
            final int id = getIntent().getIntExtra("id", -1);
            getEdit(id);

            title_right.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (validate()) {
                        // channelcount is written back but cancelEdit disabled that field, so it
                        // keeps its loaded value; no channel rows are added or removed on edit.
                        String deviceUpdate = "UPDATE devices SET ip=?,port=?,httpport=?,username=?,password=?,devicename=?,channelcount=? WHERE id=?";
                        mDB.execSQL(deviceUpdate,new Object[] {mAddressView.getText().toString().trim(),
								mPortView.getText().toString().trim(),
								mHTTPPortView.getText().toString().trim(),
								mUserNameView.getText().toString().trim(),
								mPassWordView.getText().toString().trim(),
								mNameView.getText().toString().trim(),
								mChannelCountView.getText().toString().trim(),
								id });
                        
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
            });

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reassigning each listed field's current error to itself re-applies it after the
        // configuration change.
        resertError();
        super.onConfigurationChanged(newConfig);
    }

    private void resertError() {
        mNameView.setError(mNameView.getError());
        mAddressView.setError(mAddressView.getError());
        mPortView.setError(mPortView.getError());
        mUserNameView.setError(mUserNameView.getError());
        mPassWordView.setError(mPassWordView.getError());
        mChannelCountView.setError(mChannelCountView.getError());
    }

    private void getViewElement() {
        mNameView = (EditText) findViewById(R.id.device_edit_name);
        mAddressView = (EditText) findViewById(R.id.device_edit_address);
        mPortView = (EditText) findViewById(R.id.device_edit_port);
        mHTTPPortView = (EditText) findViewById(R.id.device_edit_http_port);
        mUserNameView = (EditText) findViewById(R.id.device_edit_user_name);
        mPassWordView = (EditText) findViewById(R.id.device_edit_password);
        mChannelCountView = (EditText) findViewById(R.id.device_edit_channel);

    }

    /**
     * Reads the device row into the mPre snapshot and copies it into the form through cancelEdit;
     * numeric columns are read as int and turned into strings such as "8080". Exceptions are only
     * logged, so the form may stay partly filled.
     */
    private void getEdit(int id) {
        try {
            String sql = "SELECT ip,port,httpport,username,password,devicename,channelcount FROM devices WHERE id = ?";
            Cursor cursor = mDB.rawQuery(sql, new String[] { String.valueOf(id) });
            while (cursor.moveToNext()) {
                mPreAddress = cursor.getString(0);
                mPrePort = String.valueOf(cursor.getInt(1));
                mPreHTTPPort = String.valueOf(cursor.getInt(2));
                mPreUserName = cursor.getString(3);
                mPrePassWord = cursor.getString(4);
                mPreName = cursor.getString(5);
                mPreCount = String.valueOf(cursor.getInt(6));

                cancelEdit();
            }
            cursor.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clears all errors, restores the snapshot into the form and disables the channel-count field.
     * getEdit is its only caller here.
     */
    private void cancelEdit() {
        mNameView.setError(null);
        mAddressView.setError(null);
        mPortView.setError(null);
        mHTTPPortView.setError(null);
        mUserNameView.setError(null);
        mPassWordView.setError(null);
        mChannelCountView.setError(null);

        mNameView.setText(mPreName);
        mAddressView.setText(mPreAddress);
        mPortView.setText(mPrePort);
        mHTTPPortView.setText(mPreHTTPPort);
        mUserNameView.setText(mPreUserName);
        mPassWordView.setText(mPrePassWord);
        mChannelCountView.setText(mPreCount);

        mChannelCountView.setEnabled(false);
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which puts the error and focus on
     * that field. The order is name (empty, characters, length, duplicate), port, HTTP port,
     * address, address/port duplicate, user name, and channel count; the password is not checked.
     */
    private boolean validate() {
        if (!(mNameView.getText().toString().trim().length() != 0)) {
            mNameView.setError(getString(R.string.device_name_null));
            mNameView.requestFocus();
            return false;
        }
        if(!UIUtility.stringFilter(mNameView.getText().toString().trim())){
        	mNameView.setError(getString(R.string.alarm_name_invalid));
            mNameView.requestFocus();
            return false;
        }
        if(mNameView.getText().toString().trim().length()>NAME_LENGHT){
        	mNameView.setError(getString(R.string.channel_config_name_long));
            mNameView.requestFocus();
            return false;
        }
        // An unchanged name skips the query so an edited device doesn't collide with itself;
        // renaming it to another device's name gives a count of 1 and is rejected.
        if (!mNameView.getText().toString().trim().equals(mPreName)) {
            String sql = "SELECT count(*) FROM devices WHERE devicename = ?";
            Cursor cursor = mDB.rawQuery(sql, new String[] { mNameView.getText().toString().trim() });
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) > 0) {
                    mNameView.setError(getString(R.string.device_exsit));
                    mNameView.requestFocus();

                    cursor.close();
                    return false;
                }
            }
            if (cursor != null)
                cursor.close();
        }
        if (mPortView.getText().toString().length() != 0) {
            try {
                // The untrimmed text is parsed here, so "80 " throws NumberFormatException and is
                // reported as an invalid port.
                int port = Integer.parseInt((mPortView.getText().toString()));
                // For example, 0 and 65536 fail while 1 and 65535 pass.
                if (port > PORT_MAX || port <= 0) {
                    mPortView.setError(getString(R.string.device_port_invalid));
                    mPortView.requestFocus();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mPortView.setError(getString(R.string.device_port_invalid));
                mPortView.requestFocus();
                return false;
            }
        } else {
            mPortView.setError(getString(R.string.device_port_null));
            mPortView.requestFocus();
            return false;
        }
        if (mHTTPPortView.getText().toString().length() != 0) {
            try {
                // Same rules as the device port: non-empty, parseable, and 1 to 65535.
                int port = Integer.parseInt((mHTTPPortView.getText().toString()));
                if (port > PORT_MAX || port <= 0) {
                    mHTTPPortView.setError(getString(R.string.device_port_invalid));
                    mHTTPPortView.requestFocus();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mHTTPPortView.setError(getString(R.string.device_port_invalid));
                mHTTPPortView.requestFocus();
                return false;
            }
        } else {
            mHTTPPortView.setError(getString(R.string.device_port_null));
            mHTTPPortView.requestFocus();
            return false;
        }
        if (mAddressView.getText().toString().trim().length() == 0) {
            mAddressView.setError(getString(R.string.device_ip_null));
            mAddressView.requestFocus();
            return false;
        }
        // Changing either the address or the port triggers the lookup; only an exact
        // address-and-port pair already stored is rejected, so the same address with another port
        // is allowed.
        if (!mAddressView.getText().toString().trim().equals(mPreAddress)
                || !mPortView.getText().toString().trim().equals(mPrePort)) {
            String sql = "SELECT count(*) FROM devices WHERE ip = ? and port = ?";
            Cursor cursor = mDB.rawQuery(sql, new String[] { mAddressView.getText().toString().trim(),
                    mPortView.getText().toString().trim() });
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) > 0) {
                    mAddressView.setError(getString(R.string.device_exsit));
                    mAddressView.requestFocus();

                    cursor.close();
                    return false;
                }
            }
            if (cursor != null)
                cursor.close();
        }
        if (mUserNameView.getText().toString().trim().length() == 0) {
            mUserNameView.setError(getString(R.string.device_username_null));
            mUserNameView.requestFocus();
            return false;
        }
        // Uses the same character filter and error message as the device name.
        if(!UIUtility.stringFilter(mUserNameView.getText().toString().trim())){
        	mUserNameView.setError(getString(R.string.alarm_name_invalid));
            mUserNameView.requestFocus();
            return false;
        }
        if (mChannelCountView.getText().toString().length() != 0) {
            try {
                int count = Integer.parseInt((mChannelCountView.getText().toString()));
                // Accepted range is 1 to 128 inclusive; 0 or 129 is rejected, and non-numeric text
                // falls into the catch below.
                if (count < 1 || count > 128) {
                    mChannelCountView.setError(getString(R.string.device_channelcount_failed));
                    mChannelCountView.requestFocus();
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                mChannelCountView.setError(getString(R.string.device_channelcount_failed));
                mChannelCountView.requestFocus();
                return false;
            }
        } else {
            mChannelCountView.setError(getString(R.string.device_channelcount_null));
            mChannelCountView.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        // The database is closed before the superclass teardown, so no handler can use it after
        // this point.
        clearDataBase();
        super.onDestroy();
    }

    private void clearDataBase() {
        // The null and isOpen checks make a second call do nothing, and setting null drops the
        // handle after closing.
        if (null != mDB && mDB.isOpen()) {
            mDB.close();
            mDB = null;
        }
    }
}
