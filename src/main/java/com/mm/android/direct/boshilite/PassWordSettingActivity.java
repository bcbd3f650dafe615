/*
 * Lets the user turn password protection on or off and set or change the password. Both are kept
 * in the private "dss_password" preferences, as the string "password" and the int "isOpen" (0 off,
 * 1 on). onCreate reads both once into mPassword and mIsOpen, sets the toggle to match, then wires
 * the toggle, the edit button and the save button. The toggle and save listeners share mPassword,
 * which stays as read at start, so null selects the first-time path in both. A successful save
 * writes the password with isOpen 1 and closes the screen with RESULT_OK.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

public class PassWordSettingActivity extends Activity {
	/**
	 * Null when no password had been saved when the screen opened; it is not updated after a save,
	 * since the screen then closes.
	 */
	private String mPassword;
    private Button mSaveBtn;
    /**
     * Any nonzero stored value is treated as on.
     */
    private int mIsOpen = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	    setContentView(R.layout.setting_layout_password);
        Button mLeftBtn = (Button)findViewById(R.id.title_left);
        mLeftBtn.setText(R.string.back);
        mLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK, null);
                finish();
            }
        });
        TextView mTitle = (TextView)findViewById(R.id.title_center);
        mTitle.setText(R.string.password_protect);
        
        SharedPreferences password = this.getSharedPreferences("dss_password", Activity.MODE_PRIVATE);
        mPassword = password.getString("password", null);
        mIsOpen = password.getInt("isOpen", 0);
        final TableLayout mTableLayout = (TableLayout)this.findViewById(R.id.password_confirm_table);
        final TableRow tableRow = (TableRow)this.findViewById(R.id.old_password_row);
        final EditText oldText = (EditText)this.findViewById(R.id.old_password_edit);
        final EditText newText = (EditText)this.findViewById(R.id.new_password_edit);
        final EditText confirmText = (EditText)this.findViewById(R.id.password_confirm_edit);
        Button btn = (Button)this.findViewById(R.id.edit_password);
        btn.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                // Shows the old-password row along with the new and confirm fields and the save
                // button, so the save path that checks the old password can be used.
                tableRow.setVisibility(View.VISIBLE);
                mTableLayout.setVisibility(View.VISIBLE);
                mSaveBtn.setVisibility(View.VISIBLE);
            }
        });
        
        final Button passwordEditBtn = btn;
        final ToggleButton mToggleButton = (ToggleButton)this.findViewById(R.id.toggleButton1);
        // The toggle is set before its listener is attached, so restoring the saved state does not
        // fire onCheckedChanged, which would otherwise run before mSaveBtn is assigned.
        if(mIsOpen == 0) 
            mToggleButton.setChecked(false);
        else {
            mToggleButton.setChecked(true);
            passwordEditBtn.setVisibility(View.VISIBLE);
        }
        mToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    // With no stored password, turning on only shows the entry fields; isOpen is
                    // written later by a successful save, so leaving without saving keeps
                    // protection off.
                    if(mPassword == null) {
                        mTableLayout.setVisibility(View.VISIBLE);
                        mSaveBtn.setVisibility(View.VISIBLE);
                    }
                    else {
                        // A password already exists, so turning on just records isOpen 1 and
                        // offers the edit button.
                        passwordEditBtn.setVisibility(View.VISIBLE);
                        SharedPreferences settings = PassWordSettingActivity.this.getSharedPreferences("dss_password", MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putInt("isOpen", 1);
                        editor.commit();
                    }
                }
                else {
                    // Turning off hides every entry control and stores isOpen 0 but keeps the
                    // saved password, so turning on again needs no re-entry.
                    passwordEditBtn.setVisibility(View.GONE);
                    mTableLayout.setVisibility(View.GONE);
                    mSaveBtn.setVisibility(View.GONE);
                    SharedPreferences settings = PassWordSettingActivity.this.getSharedPreferences("dss_password", MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putInt("isOpen", 0);
                    editor.commit();
                }
            }
            
        });
        
        mSaveBtn = (Button)this.findViewById(R.id.password_save);
        mSaveBtn.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A first-time save only needs new and confirm to match; two empty fields also
                // match, so an empty string can be stored.
                if(mPassword == null) {
                    if(!newText.getText().toString().equals(confirmText.getText().toString())) {
                        confirmText.setError(getString(R.string.confirm_failed));
                        confirmText.requestFocus();
                        return;
                    }
                }
                else {
                    // When a password exists the old field must equal it before the new pair is
                    // compared; each failure marks the field, focuses it and stops without saving.
                    if(!oldText.getText().toString().equals(mPassword)) {
                        oldText.requestFocus();
                        oldText.setError(getString(R.string.old_password_error));
                        return;
                    }
                    if(!newText.getText().toString().equals(confirmText.getText().toString())) {
                        confirmText.requestFocus();
                        confirmText.setError(getString(R.string.confirm_failed));
                        return;
                    }
                }
                SharedPreferences settings = PassWordSettingActivity.this.getSharedPreferences("dss_password", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // The confirm text equals the new text once the checks above have passed.
                editor.putString("password", confirmText.getText().toString());
                editor.putInt("isOpen", 1);
                editor.commit();
                // The dialog cannot be cancelled, so the screen closes only through its button,
                // which returns RESULT_OK.
                new AlertDialog.Builder(PassWordSettingActivity.this)
                .setTitle(R.string.dahua)
                .setMessage(R.string.password_save_success)
                .setCancelable(false)
                .setNegativeButton(
                        R.string.confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                setResult(Activity.RESULT_OK, null);
                                finish();
                            }
                        }).show();
            }
        });
	}
}
