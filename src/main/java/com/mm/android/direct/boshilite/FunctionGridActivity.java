/*
 * Hosts the app's home screen: a draggable grid of function tiles whose order and membership
 * persist as a comma-separated id list in the "dss_config" preferences. At creation the list is
 * read, matched against items parsed from the raw XML resource, and wrapped by a DateAdapter, with
 * an "add" tile (id "0") always appended last. Tapping a tile maps its numeric id to an activity
 * launch, while deleting or reordering tiles rewrites the stored list. Push notifications arrive
 * through launch extras or the static mMsg, pass an optional password check in DialogActivity, and
 * are routed by openPush to disk, playback or image screens.
 */
package com.mm.android.direct.boshilite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.mm.android.avnetsdk.AVNetSDK;
import com.mm.android.ui.widget.Configure;
import com.mm.android.ui.widget.DateAdapter;
import com.mm.android.ui.widget.DragGrid;
import com.mm.android.ui.widget.ViewSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FunctionGridActivity extends Activity {
    /**
     * Static handle to the live grid activity, set in initData and cleared in exit; the exit
     * dialog's confirm button calls exit through it only while it is non-null and not finishing.
     */
    public static FunctionGridActivity   instance = null;
    /**
     * Request codes for the function picker and the password dialog; they sit outside the 1 to 10
     * range that the per-function launches use, so onActivityResult can tell them apart.
     */
    private static final int             OPENFUNCTION = 111;
    private static final int             CHECKPASSWORD = 112;
    private List<ViewSource>             mGridData = new ArrayList<ViewSource>();
    private DragGrid                     mGridView;
    private DateAdapter                  mGridAdapter;
    private View                         mRootView;
    private Toast                        mToast;
    /**
     * Pending push text read by onNewIntent, in the form "message>type", where the part after the
     * first '>' must parse as an int.
     */
    public static String                 mMsg;

    private void showToast(final int resid)
          {
              if (!isFinishing()) {
                  runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          // One Toast is kept and reused, so repeated calls change the text of the
                          // same toast instead of stacking new ones; the duration is reset to
                          // short on every call.
                          if (mToast == null) {
                              mToast = Toast.makeText(FunctionGridActivity.this, resid, Toast.LENGTH_LONG);
                          }
                          mToast.setText(resid);
                          mToast.setDuration(Toast.LENGTH_SHORT);
                          mToast.show();
                      }
                  });
              }
          }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The grid view must be found before initData runs, and initData must fill mGridData
        // before initDragGrid hands that same list object to the adapter.
        setContentView(R.layout.drag_function);
        mGridView = (DragGrid) findViewById(R.id.gridview);
        initData();
        initDragGrid();

        // A true "type" extra marks a launch from a push notification: the notification posted
        // under the app_name id is dismissed and its message and pushType go through the password
        // check.
        boolean bPush = getIntent().getBooleanExtra("type", false);
        if (bPush) {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.app_name);
            String msg = getIntent().getStringExtra("msg");
            int type = getIntent().getIntExtra("pushType", 0);
            checkOrPlay(msg, type);
        }
        // Removing the flag keeps this intent from being treated as a push again; pushPlayBack and
        // pushImage later reuse this same intent object.
        getIntent().removeExtra("type");
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if(mMsg != null) {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(R.string.app_name);
            // For "cam::...>1" the split gives the message in slot 0 and "1" in slot 1; mMsg is
            // cleared afterwards so the same push is not handled twice.
            String[] pushMsg = mMsg.split(">");
            checkOrPlay(pushMsg[0], Integer.parseInt(pushMsg[1]));
            mMsg = null;
        }
    }

    /**
     * Loads the app configuration and records this activity in instance before the grid data is
     * built.
     */
    private void initData() {
        UIUtility.parseConfigXml(this);
        UIUtility.checkInit(this);
        mRootView = findViewById(R.id.drag_main);
        instance = this;
        Configure.init(this);
        initDragDridData();
    }

    /**
     * Rebuilds mGridData in place, so the adapter, which holds this same list, only needs
     * notifyDataSetChanged afterwards.
     */
    private void initDragDridData() {
        mGridData.clear();

        SharedPreferences settings = getSharedPreferences("dss_config", 0);
        String strFun = settings.getString("functions", null);
        // On first run the default list "1,3,6,7,8" is stored; through the click switch these ids
        // open live preview, device manager, local files, local settings and help.
        if(strFun == null) {
            strFun = "1,3,6,7,8";
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("functions", strFun);
            editor.commit();
        }

        String[] funs = strFun.split(",");
        Map<String, Map<String, Object>> funcMap = parseDemosXml(this);
        // Stored ids with no matching XML item are skipped. Stored order is kept, so "3,1" shows
        // device manager before live preview.
        for(int i=0; i<funs.length; i++) {
            Map<String, Object> map =  funcMap.get(funs[i]);
            if(map != null) {
                ViewSource source = new ViewSource();
                source.id = funs[i];
                source.name = (String) map.get("title");
                source.resId = (Integer) map.get("background");
                mGridData.add(source);
            }
        }

        // The add tile is always appended last and flagged bDefault; its id "0" opens the function
        // picker.
        ViewSource source = new ViewSource();
        source.name = getString(R.string.main_add);
        source.resId = R.drawable.main_add;
        source.id = "0";
        source.bDefault = true;
        mGridData.add(source);
    }

    private void initDragGrid() {
        mGridAdapter = new DateAdapter(this, mGridData);
        mGridView.setAdapter(mGridAdapter);
        mGridView.setDragGridListener(new DragGrid.DragGridListener() {
            @Override
            public void moveToPager(int pageIndex) {}
            @Override
            public void OnItemLongClick(View v, int pos) {}
            @Override
            public void OnItemChannge(int from, int to, int is) {}

            @Override
            public void onItemDelete(int position, int target) {
                // After deleting, the new order is saved right away; once only the add tile
                // remains, edit mode is switched off because nothing is left to edit.
                mGridData.remove(position);
                saveFunsItem();
                mGridAdapter.notifyDataSetChanged();
                if(mGridData.size() == 1) {
                    Configure.isEditMode = false;
                    if (mGridAdapter != null)
                    {
                        mGridAdapter.notifyDataSetChanged(); 
                        mGridAdapter.clearEditMode();
                    }
                }
            }
        });
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The tile id string is parsed to an int and dispatched by the switch; ids outside
                // 0 to 14 do nothing, and every tap is ignored while Configure.isEditMode is set.
                ViewSource viewSource = mGridData.get(position);

                int index = Integer.parseInt(viewSource.id);
                if (!Configure.isEditMode) {
                    switch (index) {
                        case 0:
                            openFunctionList();
                            break;
                        case 1:
                            openLivePreview();
                            break;
                        case 2:
                            openPlayBack();
                            break;
                        case 3:
                            openDeviceManager();
                            break;
                        case 4:
                            openDevicePush();
                            break;
                        case 5:
                            openFavorite();
                            break;
                        case 6:
                            openLocalFile();
                            break;
                        case 7:
                            openLocalSetting();
                            break;
                        case 8:
                            openHelp();
                            break;
                        case 9:
                            openEmap();
                            break;
                        case 10:
                        	openEventList();
                        	break;
                        case 11:
                        	openChannelManager();
                        	break;
                        case 12:
                        	openAlarmManager();
                        	break;
                        case 13:
                        	openDiskManager();
                        	break;
                        case 14:
                        	openPicturePlayBack();
                        	break;
                    }
                }
            }
        });
    }

    /**
     * Joins the current tile ids in grid order, add tile included, so tiles 1, 3 and the add tile
     * are stored as "1,3,0". On reload "0" becomes a tile only if the XML defines that id, and a
     * new add tile is appended regardless. An empty list leaves the stored value unchanged.
     */
    private void saveFunsItem() {
        if(mGridData != null) {
            String strFun = "";
            int len = mGridData.size();
            for (int i=0; i<len; i++) {
                strFun += mGridData.get(i).id;
                if(i != len-1)
                    strFun += ",";
            }

            if(!strFun.equals("")) {
                SharedPreferences settings=getSharedPreferences("dss_config", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("functions", strFun);
                editor.commit();
            }
        }
    }

    /**
     * Parses the raw listitems XML with SAX into a map from item id to a map holding "title" (a
     * resolved string) and "background" (a resource id).
     */
    static Map<String, Map<String, Object>> parseDemosXml(final Context context) {
        final Map<String, Map<String, Object>> items = new HashMap<String, Map<String, Object>>();
        // One scratch map collects the children of the current item; each item end copies it into
        // the result, so an item lacking a child keeps the value left by the previous item,
        // because the scratch map is never cleared.
        final Map<String, Object> currentItem = new HashMap<String, Object>();

        // Root element
        RootElement root = new RootElement("items");

        // Item element
        Element item = root.getChild("item");
        item.setEndElementListener(new EndElementListener() {
            public void end() {
                // Items sharing an id overwrite each other, so the last one in the file wins.
                items.put((String) currentItem.get("id"), new HashMap<String, Object>(currentItem));
            }
        });

        // Background element
        Element background = item.getChild("background");
        background.setEndTextElementListener(new EndTextElementListener() {
            public void end(String value) {
                 // getIdentifier is called with a null type, so the text must carry the full
                 // "type/name" form; it returns 0 when no resource matches.
                 int resId = context.getResources().getIdentifier(value, null, context.getPackageName());
                 currentItem.put("background", resId);
            }
        });

        // Title element
        Element title = item.getChild("title");
        title.setEndTextElementListener(new EndTextElementListener() {
            public void end(String value) {
                 int resId = context.getResources().getIdentifier(value, null, context.getPackageName());
                 String  title = context.getString(resId);
                 currentItem.put("title", title);
            }
        });
        
        // Id element
        Element idElement = item.getChild("id");
        idElement.setEndTextElementListener(new EndTextElementListener() {
            public void end(String value) {
                currentItem.put("id", value);
            }
        });

        // Any parse or resource error is rethrown unchecked, so a broken resource stops the caller
        // instead of yielding a partial map.
        try {
            Xml.parse(context.getResources().openRawResource(R.raw.listitems),
                Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return items;
    }

    /**
     * Back is consumed in both branches: in edit mode it leaves edit mode and saves the tile
     * order; otherwise it opens a confirm dialog whose positive button calls exit. Other keys go
     * to the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean b = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (Configure.isEditMode) {
                Configure.isEditMode = false;
                if (mGridAdapter != null)
                {
                    mGridAdapter.notifyDataSetChanged();  
                    mGridAdapter.clearEditMode();
                }
                saveFunsItem();
                return true;
            }
            else
                new AlertDialog.Builder(FunctionGridActivity.this)
                               .setMessage(R.string.main_dialog_mess)
                               .setTitle(R.string.dahua)
                               .setCancelable(false)
                               .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
         	                    	public void onClick(DialogInterface dialog, int id) {
         	                    		 if (instance != null && !instance.isFinishing())
         	                    		 {
         	                    			 instance.exit();
         	                    		 }
         	                    	}
         	                    })
                               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                          dialog.dismiss();
                                    }
                                })
                               .show();
        }
        else
            b = super.onKeyDown(keyCode, event);                  
        return b;
    }

    /**
     * Reads the password preferences: when protection is on (isOpen is 1) and this session has not
     * logged in, DialogActivity is launched with the password and the push details, and the push
     * resumes in onActivityResult; otherwise the push opens at once.
     */
    private void checkOrPlay(String msg, int type) {
            SharedPreferences passwordSet = getSharedPreferences("dss_password", 0);  
            String password = passwordSet.getString("password", null);
            int isOpen = passwordSet.getInt("isOpen", 0);
            boolean isLogin =  passwordSet.getBoolean("IsLogin", false);
            if(isOpen == 1  && !isLogin) {
                    Intent intent = new Intent();
                    intent.putExtra("type", 1);
                    intent.putExtra("password", password);
                    intent.putExtra("pushMsg", msg);
                    intent.putExtra("pushType", type);
                    intent.setClass(getApplicationContext(), DialogActivity.class);
                    startActivityForResult(intent, CHECKPASSWORD);    
            } else {
                    openPush(msg, type);
            }
    }

    private void openLivePreview() {
    	// Opens live preview only when no LivePreviewActivity instance exists, so repeated taps do
    	// not stack previews.
    	if (LivePreviewActivity.instance == null) {
	        Intent intent = new Intent();
	        Rect rect = new Rect();
	        mRootView.getWindowVisibleDisplayFrame(rect);
	        // Passes the height below the root view: for a screen height of 800, a root view 700
	        // tall and a status bar top of 38, bottom_height is 62.
	        intent.putExtra("bottom_height", Configure.screenHeight - mRootView.getHeight() - rect.top);
	        intent.setClass(this, LivePreviewActivity.class);
	        startActivityForResult(intent, 1);
	        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    	}
    }

    private void openPlayBack() {
        // Playback needs mounted external storage and enough free space as judged by
        // UIUtility.checkSDCard; each failure shows its own toast.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            if (UIUtility.checkSDCard())
            {
                Intent playBackIntent = new Intent();
                playBackIntent.setClass(this, PlayBackActivity.class);
                startActivityForResult(playBackIntent, 2);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
            else
                showToast(R.string.playBack_sdcard_small);
        }
        else
            showToast(R.string.playBack_noSDCard);
    }

    private void openDeviceManager() {
        Intent deviceIntent = new Intent();
        // Mode 0 opens the plain device manager; the channel, alarm and disk entries reuse
        // DeviceManagerActivity with modes 1, 2 and 3.
        deviceIntent.putExtra("mode", 0);
        deviceIntent.setClass(this, DeviceManagerActivity.class);
        startActivityForResult(deviceIntent, 3);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    private void openDevicePush() {
        Intent pushIntent = new Intent();
        pushIntent.setClass(this, DevicePushActivity.class);
        startActivityForResult(pushIntent, 4);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    /**
     * The push message is a "::"-separated record read by index: 0 device name, 1 device id, 3
     * alarm type, 7 push id. Its last field is rewritten to 1 and stored under the push id in
     * "pushMessage".
     */
    private void openPush(String msg, int type) {
        try
        {
            SharedPreferences prefs = getSharedPreferences("pushMessage", 0);
            String[] pushMsg = msg.split("::");
            
            String strPushId = pushMsg[7];
            // For "a::2::b::c::d::e::f::p9::0" this stores "a::2::b::c::d::e::f::p9::1" under key
            // "p9".
            String newMsg = msg.substring(0, msg.lastIndexOf("::")) + "::" + 1;
            
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(strPushId, newMsg);
            editor.commit();
            
        	String alarmType = pushMsg[3];
        	
        	// The three storage alarm types go straight to the disk screen and skip the type
        	// switch.
        	if (alarmType.equals("StorageNotExist") || alarmType.equals("StorageLowSpace") ||
        			alarmType.equals("StorageFailure"))
        	{
        		int deviceId = Integer.parseInt(pushMsg[1]);
        		String deviceName = pushMsg[0];
        		
        		pushDisk(deviceId, deviceName);
        		return;
        	}
        }
        catch (Exception e)
        {
            // A malformed message, such as one with fewer than eight fields or a non-numeric
            // device id, lands here and still falls through to the type switch below.
            e.printStackTrace();
        }

        // Type 0 opens the pushed video playback and type 1 the pushed image; other types do
        // nothing.
        switch (type) {
            case 0:
                pushPlayBack(msg);
                break;
            case 1:
                pushImage(msg);
                break;
        }
    }
   
    private void openFavorite() {
        Intent favoriteIntent = new Intent();
        favoriteIntent.setClass(this, FavoriteListActivity.class);
        startActivityForResult(favoriteIntent, 5);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    private void openFunctionList() {   
        Intent intent = new Intent();
        intent.setClass(this, FunctionListActivity.class);
        startActivityForResult(intent, OPENFUNCTION);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    private void openLocalFile() {
        Intent localFileIntent = new Intent();
        localFileIntent.setClass(this, LocalFileTabActivity.class);
        startActivityForResult(localFileIntent, 6);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    private void openLocalSetting() {
        Intent settingIntent = new Intent();
        settingIntent.setClass(this, LocalSettingActivity.class);
        startActivityForResult(settingIntent, 7);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    private void openHelp() {
        Intent helpIntent = new Intent();
        // The help page is a bundled asset shown by the shared WebViewActivity with the help
        // title.
        helpIntent.putExtra("URL", "file:///android_asset/htmls/help_en.html");
        helpIntent.putExtra("title_center", R.string.help);
        helpIntent.setClass(this, WebViewActivity.class);
        startActivityForResult(helpIntent, 8);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    private void openEmap() {
        Intent emapIntent = new Intent();
        emapIntent.setClass(this, EMapGridtActivity.class);
        startActivityForResult(emapIntent, 9);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }
    
    /**
     * The event list opens PushMessageActivity with "full" set, while pushDisk opens the same
     * activity with a device id and name instead.
     */
    private void openEventList()
    {
    	Intent eventIntent = new Intent();
    	eventIntent.putExtra("full", true);
    	eventIntent.setClass(this, PushMessageActivity.class);
    	startActivityForResult(eventIntent, 10);
    	overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }
    
    private void openChannelManager() //11
    {
    	 Intent intent = new Intent();
     	 intent.putExtra("mode", 1);
     	 intent.setClass(this, DeviceManagerActivity.class);
     	 // These four launches use startActivity, so no result comes back to onActivityResult for
     	 // them.
     	 startActivity(intent);
         overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }
    
    private void openAlarmManager() //12
    {
    	Intent intent = new Intent();
    	intent.putExtra("mode", 2);
    	intent.setClass(this, DeviceManagerActivity.class);
    	startActivity(intent);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }
    
    private void openDiskManager() //13
    {
    	Intent intent = new Intent();
    	intent.putExtra("mode", 3);
    	intent.setClass(this, DeviceManagerActivity.class);
    	startActivity(intent);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }
    
    private void openPicturePlayBack() //14
    {
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            if (UIUtility.checkSDCard())
            {
                 Intent intent = new Intent();
                 intent.setClass(this, PlaybackPicture.class);
                 startActivity(intent);
                 overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
            else
                showToast(R.string.playBack_sdcard_small);
        }
        else
            showToast(R.string.playBack_noSDCard);
    }

    private void pushPlayBack(String msg) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            if (UIUtility.checkSDCard())
            {
                // Reuses this activity's own launch intent, so every extra it already carries
                // travels with it, and "msg" is overwritten on that shared object.
                Intent intent = getIntent();
                intent.putExtra("msg", msg);
                intent.setClass(this, PushPlayBackActivity.class);

                startActivity(intent);
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            }
            else
                showToast(R.string.playBack_sdcard_small);
        }
        else
            showToast(R.string.playBack_noSDCard);
    }
    private void pushImage(String msg) {
        // Unlike pushPlayBack, only the mount state is checked here, with no free-space check.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
        	Intent intent = getIntent();
            intent.putExtra("msg", msg);
            intent.setClass(this, PushImageActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
        }
        else
            showToast(R.string.playBack_noSDCard);
    }
    
    private void pushDisk(int deviceId, String name)
    {
    	Intent DiskIntent = new Intent();
    	DiskIntent.putExtra("id", deviceId);
    	DiskIntent.putExtra("name", name);
    	DiskIntent.setClass(this, PushMessageActivity.class);
    	startActivity(DiskIntent);
        overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful password check marks the session logged in, so later pushes skip the
        // dialog, and then opens the push saved in the dialog's result; any other result closes
        // this activity.
        if(requestCode == CHECKPASSWORD) {
                        if (resultCode == RESULT_OK){
                                 SharedPreferences settings=getSharedPreferences("dss_password", 0);
                                 SharedPreferences.Editor editor = settings.edit();
                                 editor.putBoolean("IsLogin", true);
                                 editor.commit();
                                 String msg = data.getStringExtra("pushMsg");
                                 int type = data.getIntExtra("pushType", 0);
                                 openPush(msg, type);
                        }else {
                                 this.finish();
                        }
        } else if(requestCode == OPENFUNCTION) {
            // The picker returns the chosen ids in order; they are joined and saved, then the grid
            // is rebuilt from preferences. An empty list is not saved, so the rebuild shows the
            // previous list.
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<String> funcList = data.getStringArrayListExtra("funclist");
                if(funcList != null) {
                    String strFun = "";
                    int len = funcList.size();
                    for (int i=0; i<len; i++) {
                        strFun += funcList.get(i);
                        if(i != len-1)
                            strFun += ",";
                    }

                    if(!strFun.equals("")) {
                        SharedPreferences settings=getSharedPreferences("dss_config", 0);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("functions", strFun);
                        editor.commit();
                    }

                    // The rebuild appends a new add tile, so the picker's list need not include id
                    // "0".
                    initDragDridData();
                    mGridAdapter.notifyDataSetChanged();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        System.gc();
    }

    protected void onResume() {
        super.onResume();
        System.gc();
    }

    protected void onPause() {
        super.onPause();
        System.gc();
    }

    /**
     * Shuts the SDK down, clears the login flag so the next launch asks for the password again
     * when protection is on, and saves the tile order before finishing.
     */
    public void exit() {
        AVNetSDK.AV_Cleanup();

        SharedPreferences settings = getSharedPreferences("dss_password", 0);
        // The pid is read before the editor commits; -1 means no child process was recorded.
        int childPid = settings.getInt("pid", -1);
        SharedPreferences.Editor editor = settings.edit(); 
        editor.putBoolean("IsLogin", false);
        editor.commit();

        saveFunsItem();
        instance = null;
        finish();
        // A recorded child process is killed first, then this process, so nothing runs after this
        // point.
        if (childPid != -1)
            android.os.Process.killProcess(childPid);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
