/*
 * Connects a Unity game to the Android platform and to a publisher SDK reached through SSPSDK,
 * SSPUser and SSPPay. onCreate forces immersive full screen and runs _Create once. _Create
 * registers the battery and Wi-Fi receivers and starts the SDK. The SDK's GameListener callbacks
 * store login, age and init state and report back to Unity through UnitySendMessage, using the
 * object and method set by initCallBackGameObject. The public Get and Set methods are entry points
 * for the Unity side, called directly or through callStringMethod, which blocks its caller until
 * doCallStringMethod has run on the UI thread. Two threads share a claim map to extract an assets
 * folder from the APK, and analytics super properties are set on request.
 */
package com.dalneria.qyzj;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.smarx.notchlib.INotchScreen;
import com.smarx.notchlib.NotchScreenManager;
import com.smarx.notchlib.utils.RomUtils;
import com.valvobex.center.widget.NormalDialog;
import com.valvobex.psdk.GameListener;
import com.valvobex.psdk.SSPPay;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.bean.Payment;
import com.valvobex.psdk.bean.RoleInfo;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity<T> extends UnityPlayerActivity {
    private static String TAG = "MainActivity";

    //unity message
    private String _callBackName = "";
    /**
     * Together with _callBackName this names the Unity target of every UnitySendMessage here; both
     * stay empty until initCallBackGameObject runs, so callbacks that arrive earlier are addressed
     * to an empty object name.
     */
    private String _gameObjectName = "";
    /**
     * Filled with the login message when onLogin reports code 1000, and returned unchanged by
     * GetSDKToken.
     */
    private String token = "";

    private int userId = 0;//用户ID
    private String userName = "";//玩家名称
    private String orderUrl = "http://serverapi.example/pay";

	private int _amount = 0;
    private String _orderId = "";
    private String openId = "";
    private String sign = "";
    private int tpUid = 0;
    private String areaId = "";


    /**
     * Stays 100 until the first RSSI broadcast; after that rssiReceiver stores the 0–4 level from
     * obtainWifiInfo, so 100 only ever means no reading has arrived yet.
     */
    private int wifiStrength = 100;
    /**
     * Holds the raw EXTRA_LEVEL from the last battery broadcast, or 4 before one arrives;
     * EXTRA_SCALE is read but not applied, so a device reporting scale 100 with a half-full
     * battery stores 50.
     */
    private int electricityStrength = 4;
    private boolean phoneElectricityIsCharged = false;


    /**
     * Set by login when the SDK has not yet reported a successful init; onInit then performs the
     * deferred login and clears the flag.
     */
    private boolean needShowLoginView = false;
    /**
     * Becomes true once onInit receives 1000; it gates login and switches GetDeviceId from its
     * fixed string to null.
     */
    private boolean sdkInit = false;
    private boolean sdkSwitch = false;
    private boolean needSwitch = false;
    /**
     * canRun and ret are the handshake between callStringMethod and its UI-thread task; volatile
     * makes the task's writes visible to the spinning caller.
     */
    private volatile boolean canRun = false;


    /**
     * Read by onDestroy to decide whether there are receivers to unregister, and by
     * onActivityResult to decide whether results go to the SDK.
     */
    private volatile boolean created = false;
    private BatteryReceiver batteryReceiver;
    /**
     * Written only by the notch callback, and only to true; it reads false until that callback has
     * run.
     */
    private volatile boolean is_notch_screen = false;

    private volatile String ret = "";


    /**
     * Set in onCreate; hasSystemFeature, GetNetworkState and the copy threads all read it, so they
     * need onCreate to have run.
     */
    private Context _Context;

    /**
     * Kept when reading the system brightness in StartInitSdk fails or never happens; only
     * getScreenBrightness reads it.
     */
    private int screenBrightness = 255;

    /**
     * checkPermissions tests only element 0, while askPermissions requests the whole array.
     */
    private String[] permissionList = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Latch that stops askPermissions from stacking dialogs; nothing in this class sets it back to
     * false, so the dialog appears at most once per process unless other code resets it.
     */
    public static boolean isPopupPermissionsUI = false;
    private static final int DENIED = 1;
    private static final int GRANTED = 0;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult forwards every result
     * to the SDK without checking the code.
     */
    private static final int REQUEST_PERMISSION_CODE = 2492;
    static final int REQUEST_PERMISSION_SETTING = 0x2;

    /**
     * Static, so the values outlive a single activity instance; they are filled from SSPSDK in
     * StartInitSdk, onInit, GetChannelId and GetTpUid.
     */
    public static int channelID = 0; // 当前应用渠道包ID
    public static int gameID = 0; // 当前应用游戏包ID

    /**
     * The RoleInfo types sent to the SDK by Pay and sendExtraData; SubmitExtraData translates the
     * game's own flag numbers into these.
     */
    public static final int TYPE_SELECT_SERVER = 1;//选择服务器数据提交类型
    public static final int TYPE_CREATE_ROLE = 2;//创建角色数据提交类型
    public static final int TYPE_ENTER_GAME = 3;//进入游戏数据提交类型
    public static final int TYPE_LEVEL_UP = 4;//等级提升数据提交类型
    public static final int TYPE_EXIT_GAME = 5;//退出游戏数据提交类型

    private boolean isSdkInit = false;

    /**
     * Last result of onAntiAddiction, returned by GetPlayerAge; it stays 0 until the query
     * completes.
     */
    private int age = 0;

    Window window;
    View main;

    private TextView log;

    private String _appName = null;
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState){
        Log.e(TAG,"onCreate() start!!");

        super.onCreate(savedInstanceState);

        Log.e(TAG,"onCreate() start ok !!");


        window = getWindow();

        // Must be set before _Create runs, because _Create passes it to AndroidDevicesInfo.Init.
        _Context = this;
        main = getWindow().getDecorView();

        window = getWindow();
        setHideVirtualKey(window);

        //虚拟按键栏显示回调
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Reapplies the full-screen flags whenever the system reports a visibility change,
                // so bars that were brought back are hidden again.
                setHideVirtualKey(window);
            }
        });
        Log.e(TAG,"onCreate() start  end!!");

        // _Create runs here directly, without waiting for checkPermissions; the created flag turns
        // a later call from checkPermissions into a no-op.
        _Create();

        Log.e(TAG,"onCreate() start all  done!!");
    }

    /**
     * Returns false only when RomUtils flags one of the two ROMs it checks; checkPermissions then
     * proves write access by creating a file instead of relying on checkSelfPermission alone.
     */
    public boolean permissionIsNormal(){
        if (RomUtils.isOppo() || RomUtils.isVivo()){
            Log.e(TAG,"permissionIsNormal() isOppo(),isVivo() ");
            return false;
        }
        Log.e(TAG,"permissionIsNormal() not isOppo(),isVivo() ");
        return true;
    }

    /**
     * Probes write access by creating and deleting permission.ymt at the external storage root. A
     * FileNotFoundException returns false at once; any other IOException is only logged, and the
     * answer then comes from checkSelfPermission.
     */
    public boolean checkWritePermission(String strPermission)
    {
        int result = -1;
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "permission.ymt";
        File file = new File(filename);
        FileOutputStream fos = null;
        boolean ret = false;
        try {
            fos = new FileOutputStream(file);
            fos.flush();
            fos.close();
            file.delete();
        } catch (FileNotFoundException e) {
            ret = false;
            return ret;
        } catch (IOException e) {
            e.printStackTrace();
        }

        result = ContextCompat.checkSelfPermission(this, strPermission);
        ret = (result == PackageManager.PERMISSION_GRANTED) ? true : false;

        return ret;
    }

    /**
     * Chooses between asking for storage permission and running _Create; which write check is used
     * depends on permissionIsNormal.
     */
    public void checkPermissions() {
        Log.e(TAG,"checkPermissions() 0");
        int permissionStatus  = GRANTED;
        if (permissionIsNormal()){
            Log.e(TAG,"checkPermissions() 1");
            if (ContextCompat.checkSelfPermission(this, permissionList[0]) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG,"checkPermissions() 2");
                permissionStatus = DENIED;
            }
        }else {
            Log.i(TAG,"checkPermissions() 3");
            if (!checkWritePermission(permissionList[0])){
                Log.i(TAG,"checkPermissions() 4");
                permissionStatus = DENIED;
            }
        }
        Log.i(TAG,"checkPermissions() permissionStatus:"+permissionStatus);
        Log.i(TAG,"checkPermissions() ReqCount:"+ReqCount);

        // When access is granted, _Create runs on the UI thread. The created guard makes this a
        // no-op if onCreate already ran it.
        if(permissionStatus == DENIED){
            Log.i(TAG,"checkPermissions() 5");
            askPermissions();
        }else {
            Log.i(TAG,"checkPermissions() 6");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _Create();
                }
            });
        }
    }

    public void askPermissions() {

        if (isPopupPermissionsUI) {
            return;
        }
        isPopupPermissionsUI = true;
        // The dialog can't be cancelled, so the only way out is its button, which dismisses it and
        // then issues the system permission request.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setIcon(getApplicationInfo().icon);
        builder.setMessage("游戏运行需要对应权限，否则游戏无法运行。"
                +"如果游戏一直黑屏请前往应用程序管理，设置开启权限。");
        builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ActivityCompat.requestPermissions(MainActivity.this, permissionList, REQUEST_PERMISSION_CODE);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results go to the SDK only; nothing here re-runs checkPermissions or _Create after a
        // grant.
        SSPSDK.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults); // 调用sdk处理ruquest permission之后的逻辑

        Log.i(TAG,"onRequestPermissionsResult() ");

    }

    /**
     * Runs at most once per instance because of created. It registers the battery and Wi-Fi
     * receivers before the SDK starts, so state is collected from startup; onDestroy unregisters
     * them.
     */
    private void _Create(){
        if(created){return;}
        created = true;

        checkNotchScreen();//检查刘海屏

        AndroidDevicesInfo.instance().Init(_Context);

        //启动接收电池电量广播
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryReceiver = new BatteryReceiver();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state to BatteryReceiver straight away.
        registerReceiver(batteryReceiver, intentFilter);


        // wifi广播
        registerReceiver(rssiReceiver,new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));

        // GetGameType always returns 1, so _Create takes the _InitSdk branch, and StartInitSdk,
        // with its voice engine start and brightness read, is not reached from here.
        int gameType = GetGameType();
        //1标识Sdk
        if(gameType == 1){
            _InitSdk();
        }else{
            StartInitSdk();
        }
    }

    /**
     * Asks the media scanner to index the file at filename; any exception, such as one from a bad
     * path, is swallowed.
     */
    public void notifyPicturePath(String filename) {
        try {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filename)));
            sendBroadcast(intent);
        } catch (Exception e) {
        }

    }

    /**
     * 通过反射从包名对应的R类中查找资源ID
     */
    public static int getResourseIdByName(String packageName, String className, String name) {
        // Nested R classes have binary names such as a.b.R$drawable, so the part after $ is
        // compared with className; for ("a.b", "drawable", "icon") the result is the value of
        // R.drawable.icon. Returns 0 when the class, nested class or field is missing, because
        // those exceptions are only logged.
        int id = 0;
        try {
            Class r = Class.forName(packageName + ".R");
            Class[] classes = r.getClasses();
            Class desireClass = null;

            for (int i = 0; i < classes.length; ++i) {
                if (classes[i].getName().split("\\$")[1].equals(className)) {
                    desireClass = classes[i];
                    break;
                }
            }

            if (desireClass != null)
                id = desireClass.getField(name).getInt(desireClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        return id;

    }

    /**
     * 隐藏虚拟按键，并且全屏
     */
    @SuppressLint("NewApi")
    public void setHideVirtualKey(Window window) {
        if (window == null){
            return;
        }

        int uiOptions;

        // uiOptions is applied on every API level; below API 19 it also holds LOW_PROFILE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }else {
            uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // lower api
            window.getDecorView().setSystemUiVisibility(uiOptions);
        } else {
            window.getDecorView().setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Reapplying on every focus gain restores full screen after anything that showed the bars
        // while the window lacked focus; the superclass handles the event afterwards.
        if (hasFocus)
        {
            setHideVirtualKey(window);
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Applies a smaller flag set than setHideVirtualKey: API 12–18 gets hide-navigation and
     * fullscreen, API 19 and up adds immersive sticky, and API 11 or lower is left untouched. Each
     * branch also refreshes main to the current decor view.
     */
    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            main = getWindow().getDecorView();
            main.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            main = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            main.setSystemUiVisibility(uiOptions);
        }
    }

    /**
     * _Create calls this only when GetGameType isn't 1; a failure to start the voice engine is
     * logged and does not stop the rest.
     */
    public void StartInitSdk(){
        Log.i("StartInitSdk()", "StartInitSdk init:=================20211109/11.30=========================");
        try{
            GCloudVoiceEngine mgr = GCloudVoiceEngine.getInstance();
            mgr.init(getApplicationContext(), this);
        } catch(Exception e){
            Log.d(TAG, "_Create() GCloudVoice" + e.toString());
        }

        try{
            // If the setting can't be read, screenBrightness keeps 255.
            screenBrightness = Settings.System.getInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS);
        } catch(Exception e){
        }

        // 读取渠道包和游戏包ID
        int gameType = GetGameType();
        //1标识Sdk
        if(gameType == 1){
            // With GetGameType fixed at 1, this branch reads the IDs from the SDK and skips
            // _InitSdk, so it relies on the SDK being set up already.
            gameID = SSPSDK.getInstance().getGameID();
            channelID = SSPSDK.getInstance().getChannelID();
        }else{
            _InitSdk();
        }
    }


    /**
     * Builds the listener through which the SDK reports init, login, age, logout, pay and exit
     * results, hands it to SSPSDK.onCreate, and then locks the activity to landscape.
     */
    public void _InitSdk(){
        isSdkInit = true;
        GameListener listener = new GameListener() {
            @Override
            public void onInit(int result) {
                // 1000 is treated as success in every callback here. Only a successful init sets
                // sdkInit and starts crash reporting and analytics; until then thinkingSDK stays
                // null and the analytics methods do nothing.
                if (result == 1000) {
                    sdkInit = true;
                    setLog("_InitSdk() onInit() result info:初始化成功 result:" + result);
                    // Replays a login requested before init finished; login() re-checks sdkInit on
                    // the main thread and this time calls SSPUser.login.
                    if (needShowLoginView){
                        int gameType = GetGameType();
                        //1标识Sdk
                        if(gameType != 1){
                            gameID = SSPSDK.getInstance().getGameID();
                            channelID = SSPSDK.getInstance().getChannelID();
                        }

                        login();
                        needShowLoginView = false;
                    }

                    // bugly初始化
                    CrashReport.initCrashReport(MainActivity.this._Context, "YOUR_BUGLY_APP_ID", false);
                    _InitThinkingAnalyticsSDK();
                } else {
                    setLog("_InitSdk() onInit() 初始化失败！");
                }
            }

            @Override
            public void onLogin(int result, String msg) {
                final String message = msg;
                final int msgCode = result;
                // Handling is posted through runOnMainThread, so token and the Unity message are
                // updated there; msg and result are copied into finals for the task.
                SSPSDK.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        setLog("onLogin() message:" + message);
                        Log.i(TAG,"onLogin() code:"+msgCode+",message:"+message);
                        if (msgCode == 1000) {
                            // On success the message itself is the token that GetSDKToken returns;
                            // on failure token keeps its earlier value.
                            token = message;
                            UnityPlayer.UnitySendMessage(_gameObjectName, _callBackName, "loginSuccess");
                        }else{
                            setLog("onLogin() result info: 其它:" + message);
                            UnityPlayer.UnitySendMessage(_gameObjectName, _callBackName, "loginFail");
                        }
                    }
                });
            }

            @Override
            public void onAntiAddiction(int result) {
                // The result is stored as the age and sent as "queryAgeSuccess::" plus the number,
                // so 18 becomes "queryAgeSuccess::18"; GetPlayerAge returns the same value.
                age = result;
                Log.i(TAG,"onAntiAddiction user age: "+age);

                UnityPlayer.UnitySendMessage(_gameObjectName, _callBackName, "queryAgeSuccess::" + age);
            }

            @Override
            public void onLogout(int result) {
                // Only a successful logout is reported; Unity receives onSwitchAccount, the same
                // string that logout() sends.
                if (result == 1000) {
                    setLog("onLogout() 登出成功");
                    UnityPlayer.UnitySendMessage(_gameObjectName,_callBackName,"onSwitchAccount");
                }
            }

            @Override
            public void onPay(int result, String msg) {
                // Pay results are only logged; Unity gets no message from this callback.
                if (result == 1000) {
                    setLog("onPay() 购买成功：orderId = " + msg);
                } else {
                    setLog("onPay() 购买失败：msg = " + msg);
                }
            }

            @Override
            public void onExit(int result) {
                // A successful SDK exit ends the process at once, without finishing the activity
                // first.
                if (result == 1000){
                    Log.i(TAG,"onExit(), SUCCESS");
                    System.exit(0);
                }
            }

            @Override
            public void onRealName(int result) {

            }


        };
        SSPSDK.getInstance().onCreate(this, listener);
        // Landscape is requested only after the SDK has been created.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 可根据具体的游戏需求进行横屏、竖屏的切换
    }

    // 检查lua日志启动
    public String GetLuaLogStatus(){
        // Returns the fixed string "true", not a boolean, so callers compare text.
        String status = "true";
        Log.i(TAG,"GetLuaLogStatus() status=" +status);
        return status;
    }

    public String GetDevicesInfo(){
        // Delegates to AndroidDevicesInfo, which _Create initialises; any exception yields an
        // empty string.
        try {
            return AndroidDevicesInfo.instance().GetDevicesInfo();
        }
        catch(Exception e){
            Log.d(TAG, "GetDevicesInfo() e:"+  e.toString());
        }

        return "";
    }

    public String GetNetworkState(){
        return IntenetUtil.GetNetworkState(_Context);
    }

    public void AgreedPrivacy(String params){
        setLog("AgreedPrivacy() state:"+params);
        // Only the exact string "0" counts as refusal; any other value, null included, passes true
        // to agreedPrivacy.
        SSPUser.getInstance().agreedPrivacy(!"0".equals(params)); //若用户同意服务协议，参数传true，其他传false
        if (!"0".equals(params)){
            setLog("AgreedPrivacy() state==============8888888888============:");
        }
    }

    /**
     * The query is asynchronous: the return value is always 0, and the age arrives later through
     * onAntiAddiction and the queryAgeSuccess message.
     */
    public int queryAntiAddiction(){
        SSPSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SSPUser.getInstance().queryAntiAddiction();//结果在onAntiAddiction中返回
            }
        });
        return 0;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle override forwards to the matching SSPSDK method; onStart, onPause,
        // onResume and onRestart call the superclass first, while onNewIntent, onStop and
        // onDestroy notify the SDK before it.
        SSPSDK.getInstance().onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        SSPSDK.getInstance().onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SSPSDK.getInstance().onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        SSPSDK.getInstance().onNewIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onStop() {
        SSPSDK.getInstance().onStop();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The receivers registered by _Create go with the activity.
        if (created) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered, which is why this depends on created.
            unregisterReceiver(batteryReceiver);
            unregisterReceiver(rssiReceiver);
        }
        SSPSDK.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        SSPSDK.getInstance().onRestart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The flags are reapplied before the superclass and the SDK see the new configuration.
        setHideVirtualKey(window);
        super.onConfigurationChanged(newConfig);
        SSPSDK.getInstance().onConfigurationChanged(newConfig);
    }

    public void setSceneBrightness(final int brightValue) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
                // A negative value hands brightness back to the system setting. Otherwise the
                // 0–255 value is scaled by about 1/255, so 255 gives about 1.0 and 128 about
                // 0.502. This runs on the UI thread because it changes window attributes.
                if (brightValue < 0) {
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                } else {
                    float value = brightValue;
                    lp.screenBrightness = (value * 0.003921569f);
                }
                getWindow().setAttributes(lp);
            }
        });
    }

    private int getScreenBrightness() {
        return screenBrightness;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult() eee requestCode:" + requestCode);
        // Before _Create has run, results are only logged rather than passed to the SDK; the
        // superclass receives them in both cases.
        if (!created) {
            Log.i(TAG, "onActivityResult() requestCode:" + requestCode);
        } else {
            SSPSDK.getInstance().onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public int GetPlayerAge() {
        return age;
    }


    public void login(){
        SSPSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Until init succeeds, the request is parked in needShowLoginView for onInit to
                // replay. While sdkSwitch is true, one call only clears it instead of logging in.
                if (!sdkInit) {
                    needShowLoginView = true;
                } else {
                    if (sdkSwitch)
                        sdkSwitch = false;
                    else
                        SSPUser.getInstance().login();
                }
            }
        });
    }

    public void switchLogin(){
        SSPSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Posted to the SDK's main-thread runner; the outcome comes back through the
                // listener, not through a return value.
                SSPUser.getInstance().switchLogin();
            }
        });
    }

    public void Pay(final String json){
        String cpOrderId = "";
        String itemId = "";
        String itemName = "";
        String itemDes = "";

        int ratio = 1;
        int price = 1;

        String extraText = "";

        String serverId = "";
        String serverName = "";
        String roleId = "";
        String roleName = "";
        int vip = 0;
        int serverTime = 0;
        String moneyNum = "";
        int roleLevel = 1;

        try {
            // optString and optInt give "" and 0 for missing keys, so an absent ratio or price
            // becomes 0 rather than the default of 1.
            JSONObject order = new JSONObject(json);
            cpOrderId = order.optString("cpOrderId");
            itemId = order.optString("itemId");
            itemName = order.optString("itemName");
            itemDes = order.optString("itemDes");
            ratio = order.optInt("ratio");
            price = order.optInt("price");


            // extraText joins roleID, itemId, cpOrderId and the SDK game ID with "|", e.g.
            // "r1|i9|o5|7". getString throws for a missing key, so a missing roleID, itemId or
            // cpOrderId ends the block there, and the server and role fields keep their empty
            // defaults.
            extraText = order.getString("roleID");
            extraText += "|";
            extraText += order.getString("itemId");
            extraText += "|";
            extraText += order.getString("cpOrderId");
            extraText += "|";
            extraText += "" + SSPSDK.getInstance().getGameID();

            serverId = order.optString("serverID");
            serverName = order.optString("serverName");
            roleName = order.optString("roleName");
            vip = order.optInt("vip");
            serverTime = order.optInt("serverTime");
            moneyNum = order.optString("moneyNum");
            roleLevel = order.optInt("roleLevel");
            roleId = order.optString("roleID");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Built outside the try, so the payment still goes ahead after a JSON error, using
        // whatever fields were read before it.
        RoleInfo userData = new RoleInfo(TYPE_SELECT_SERVER, serverId,serverName, roleId, roleName, roleLevel, "", moneyNum, vip, serverTime);//数据提交
        final Payment payData = new Payment(cpOrderId, itemId, itemName, itemDes, ratio, price, extraText);//支付
        SSPSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SSPPay.getInstance().pay(userData, payData);
            }
        });
    }

    public void InitSdk(){
    }


    public void InitSdkEx(){
    }
    public void bingRole(final String roleId, final String serverId, final String userId, final String roleName) {
    }
    public void PayUI(final String json) throws JSONException {
    }
    /**
     * Flags 2, 3, 4 and 5 are sent as types 1, 2, 3 and 4 respectively; flag 1 is only logged, and
     * any other flag is dropped without a log line.
     */
    public void SubmitExtraData(final String json,final int flag) throws JSONException {
        if (flag == 2){
            sendExtraData(TYPE_SELECT_SERVER,json);
        }else if(flag == 4){
            sendExtraData(TYPE_ENTER_GAME,json);
        }else if (flag == 3){
            sendExtraData(TYPE_CREATE_ROLE,json);
        }else if (flag == 5){
            sendExtraData(TYPE_LEVEL_UP,json);
        }else if (flag == 1){
            setLog("SubmitExtraData() 未提交data:type = " + flag+"\n数据："+json);
        }
    }

    protected void sendExtraData(int type, final String json) {
        int infoType = type;
        String serverId = "";
        String serverName = "";
        String roleId = "";
        String roleName = "";
        int vip = 0;
        int serverTime = 0;
        String moneyNum = "";
        int roleLevel = 1;

        switch (infoType){
            case 1: infoType = 1; break;
            case 2: infoType = 2; break;
            case 3: infoType = 3; break;
            case 4: infoType = 4; break;
        }
        try {
            // Uses the same field names as Pay; missing keys fall back to "" and 0, and invalid
            // JSON leaves every field at its default while the submission still goes out.
            JSONObject order = new JSONObject(json);
            serverId = order.optString("serverID");
            serverName = order.optString("serverName");
            roleName = order.optString("roleName");
            vip = order.optInt("vip");
            serverTime = order.optInt("serverTime");
            moneyNum = order.optString("moneyNum");
            roleLevel = order.optInt("roleLevel");
            roleId = order.optString("roleID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final RoleInfo userData = new RoleInfo(infoType, serverId,serverName, roleId, roleName, roleLevel, "", moneyNum, vip, serverTime);//数据提交
        setLog("sendExtraData() 提交data:" + type+"\n数据："+json);
        SSPSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                SSPUser.getInstance().submitExtraData(userData);//submit
            }
        });
    }

    /**
     * Doesn't call the SDK: it sets needSwitch and sends Unity onSwitchAccount, the same message a
     * successful SDK logout produces.
     */
    public void logout(){
        needSwitch = true;
        UnityPlayer.UnitySendMessage(_gameObjectName,_callBackName,"onSwitchAccount");
    }

    /**
     * The game shows its own exit panel only when the SDK reports no support for "exit".
     */
    public boolean IsGamePopExitPanel(){
        return !isUserSupport("exit");
    }

    public boolean isUserSupport(String methodName){
        return SSPUser.getInstance().isSupport(methodName);
    }

    public void exit(){
        Log.i(TAG,"exitexit():");
        // When the SDK has its own exit UI, the call hops onto the UI thread and then onto
        // SSPSDK's main-thread runner, and quitting happens in onExit; otherwise exitNow shows the
        // local confirmation dialog.
        if(SSPUser.getInstance().hasExitUI()) {
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SSPSDK.getInstance().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            SSPUser.getInstance().exit();// 退出，在onExit()回调中应该直接退出游戏
                        }
                    });
                }
            });
        }else{
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    exitNow();
                }
            });
        }
    }

    public void exitNow() {
        NormalDialog dialog = new NormalDialog(this,
                "退出游戏？",
                "否", null, "是的", new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // After finishing, the home screen is brought to the front before System.exit, so
                // the process ends behind it; on API 7 and lower restartPackage is used instead.
                MainActivity.this.finish();
                // 先切到桌面再结束进程
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                    Intent i = new Intent(Intent.ACTION_MAIN);

                    i.addCategory(Intent.CATEGORY_HOME);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    System.exit(0);

                } else {
                    ActivityManager am = (ActivityManager) MainActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
                    am.restartPackage(MainActivity.this.getPackageName());
                }
            }
        });
        dialog.show();
    }

    public int GetChannelId(){
        // The refresh is posted through runOnMainThread and channelID is returned right after;
        // whether the new value is in place by then depends on how runOnMainThread schedules the
        // task.
        SSPSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                channelID = SSPSDK.getInstance().getChannelID();
            }
        });
        return channelID;
    }

    public int GetTpUid(){
        // Returns gameID; the log line reads the game ID from the SDK directly, and the refresh is
        // posted the same way as in GetChannelId.
        Log.i("MainActivity:GetTpUid()", "curr_channale_id:"+ SSPSDK.getInstance().getGameID());
        SSPSDK.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                gameID = SSPSDK.getInstance().getGameID();
            }
        });
        return gameID;
    }

    public String GetLoginPos() {
        int status = 1;
        try {
            // Reads an integer from the manifest meta-data, where Bundle.getInt gives 0 for an
            // absent key. Only NameNotFoundException is caught, and it leaves status at 1. The
            // value is returned as text, so 2 becomes "2".
            ApplicationInfo appInfo = MainActivity.this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            status = appInfo.metaData.getInt("JTYLLoginPos");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return String.valueOf(status) ;
    }

    public String GetBtnView() {
        int status = 1;
        try {
            // Same lookup as GetLoginPos, with the key JTYLBtnView.
            ApplicationInfo appInfo = MainActivity.this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);

            status = appInfo.metaData.getInt("JTYLBtnView");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return String.valueOf(status) ;
    }

    public String GetSDKVersionCode(){
        return "";
    }

    public void initCallBackGameObject(String gameObjectName,String callBackName){
        _gameObjectName = gameObjectName;
        _callBackName = callBackName;
    }

    public void openUrl(String url) {
        // If no app can handle the URL, startActivity throws ActivityNotFoundException, and it
        // reaches the caller.
        Intent browserIntent = new Intent();
        browserIntent.setAction(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(url));
        startActivity(browserIntent);
    }

    public String GetSDKToken(){
        return token;
    }
    public String GetOpenId(){
        return openId;
    }
    public String GetSdkSign(){
        return sign;
    }
    public String GetUserName() {
        return "name";
    }
    public String GetLoadingImgList(){
        Log.i(TAG,"GetLoadingImgList");
        // A comma-separated list of five names with no spaces.
        return "loadingbg16,loadingbg19,loadingbg20,loadingbg21,loadingbg22";
    }

    public int GetLoadingImgTime(){
        Log.i(TAG,"GetLoadingImgTime");
        return 5;
    }


    public int IsSupportSwitchLogin(){
        return 1;
    }


    public int GetGameType(){
        Log.i(TAG,"GetGameType");
        // Fixed at 1; _Create, StartInitSdk and onInit all branch on this value.
        return 1;
    }


    private ThinkingAnalyticsSDK thinkingSDK;
    public String GetDistinctId() {
        // thinkingSDK is null until onInit succeeds; before that this returns "" and the other
        // analytics methods do nothing.
        if(thinkingSDK != null) {
            setLog("GetDistinctId() =============4444444444============:" + thinkingSDK.getDistinctId());
            return thinkingSDK.getDistinctId();
        }
        return "";
    }

    public void DeviceFirstActive() {
        if(thinkingSDK != null) {
            //创建json，表达式中作为入参
            JSONObject properties = new JSONObject();
            try {
                // 每次激活都更新时间
                properties.put("device_activate_time", new Date());
                setLog("DeviceFirstActive() =============55555555============:");
                // The Date is stored under device_activate_time as a super property, which the
                // analytics SDK attaches to events sent afterwards; each call replaces the earlier
                // time.
                thinkingSDK.setSuperProperties(properties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    public void ClientUpdate(String params) {
        if(thinkingSDK != null) {
            // params must contain at least one underscore: "1_10" gives update_status "1" and
            // use_time "10", while "1" on its own puts value[1] out of range and the exception
            // reaches the caller. Extra parts, as in "1_10_x", are ignored.
            String[] value = params.split("_");  // 1_10
            String update_status = value[0];
            String use_time = value[1];
            //创建json，表达式中作为入参
            JSONObject properties = new JSONObject();
            try {
                properties.put("update_status", update_status);
                properties.put("use_time", use_time);
                setLog("ClientUpdate() =============66666============:");
                thinkingSDK.setSuperProperties(properties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void _InitThinkingAnalyticsSDK() {
        // 网址
        String url = "http://ta-logger.example";
        // appid
        String appid = "debug-appid";
        // SDK实例
        thinkingSDK = ThinkingAnalyticsSDK.sharedInstance(this, appid, url);
        // sharedInstance returns the instance for this app ID and server URL; if it is null, no
        // auto tracking is set up.
        if(thinkingSDK != null) {

            List<ThinkingAnalyticsSDK.AutoTrackEventType> eventTypeList = new ArrayList<>();
            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_INSTALL);
            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_START);
            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_CRASH);
            eventTypeList.add(ThinkingAnalyticsSDK.AutoTrackEventType.APP_END);
            // Install, start, crash and end events are then recorded by the analytics SDK without
            // any further calls from this class.
            thinkingSDK.enableAutoTrack(eventTypeList);
            setLog("_InitThinkingAnalyticsSDK() =============8888888888============:");
        }
    }

    /**
     * Reading index 11 of a ten-element array throws ArrayIndexOutOfBoundsException on the first
     * pass, so every call ends by throwing. Called through doCallStringMethod, this surfaces as an
     * InvocationTargetException and an "exist":"false" reply.
     */
    public void TestError(){
        while (true){
            int[] array =new int[10];
            int i =array[11];
            setLog("TestError() =============00000000000============:");
        }
    }

    public String GetAreaId(){
        return areaId;
    }

    public int GetWifiStrength() {
        return wifiStrength;
    }

    public int GetElectricityStrength(){
        return electricityStrength;
    }

    public boolean PhoneElectricityIsCharged(){
        return phoneElectricityIsCharged;
    }

    public int GetUserId(){
        return userId;
    }




    /**
     * Updates charging state and level from each ACTION_BATTERY_CHANGED broadcast and sends Unity
     * "electricityChangeStrength"; the Unity side can then read the values through
     * GetElectricityStrength and PhoneElectricityIsCharged.
     */
    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            //判断它是否是为电量变化的Broadcast Action
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {

                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                // Only BATTERY_STATUS_CHARGING counts as charging; full, discharging, not charging
                // and unknown all give false.
                phoneElectricityIsCharged = (status == BatteryManager.BATTERY_STATUS_CHARGING);

                Log.i(TAG,"BatteryReceiver:onReceive() phoneElectricityIsCharged:"+phoneElectricityIsCharged);
                //获取当前电量
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                electricityStrength = level;
                Log.i(TAG,"BatteryReceiver:onReceive() level:"+level);
                Log.i(TAG,"BatteryReceiver:onReceive() scale:"+scale);

                UnityPlayer.UnitySendMessage(_gameObjectName, _callBackName, "electricityChangeStrength");

            }
        }
    }

    public boolean hasSystemFeature(String name) {
        return _Context.getPackageManager().hasSystemFeature(name);
    }

    //检测刘海屏
    public void checkNotchScreen() {

        // setDisplayInNotch lets the layout extend into the cutout; the result comes through the
        // callback, which sets is_notch_screen only when a notch is found.
        NotchScreenManager.getInstance().setDisplayInNotch(this);

        NotchScreenManager.getInstance().getNotchInfo(this, new INotchScreen.NotchScreenCallback() {
            @Override
            public void onResult(INotchScreen.NotchScreenInfo notchScreenInfo) {
                Log.i(TAG, "Is this screen notch? " + notchScreenInfo.hasNotch);
                if (notchScreenInfo.hasNotch) { //是刘海屏幕
                    is_notch_screen = true;
                    for (Rect rect : notchScreenInfo.notchRects) {
                        Log.i(TAG, "notch screen Rect =  " + rect.toShortString());
                    }
                }
            }
        });
    }


    public boolean isNotchScreen(){
        return is_notch_screen;
    }

    /**
     * Lists only the direct children of folder and compares each with the trimmed url, so " a.jpg
     * " matches a.jpg but "sub/a.jpg" never matches. An IOException is read as not found.
     */
    public boolean isExistInAssetsFolder(String folder,String url)
    {
        AssetManager assetManager = getAssets();

        try
        {
            String[] names = assetManager.list(folder);

            for (int i = 0; i < names.length; i++)
            {
                if (names[i].equals(url.trim()))
                {
                    Log.i(TAG, "isExistInAssetsFolder() folder:"+folder+",pt:"+url+"文件存在");
                    return true;
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Log.i(TAG, "isExistInAssetsFolder() folder:"+folder+",pt:"+url+"文件不存在");

        return false;
    }

    /**
     * Same check as isExistInAssetsFolder against the assets root, which is listed with "".
     */
    public boolean isExistInAssets(String url)
    {
        AssetManager assetManager = getAssets();

        try
        {
            String[] names = assetManager.list("");

            for (int i = 0; i < names.length; i++)
            {
                if (names[i].equals(url.trim()))
                {
                    Log.i(TAG, "isExistInAssets() pt:"+url+"文件存在");
                    return true;
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        Log.i(TAG, "isExistInAssets() pt:"+url+"文件不存在");

        return false;
    }

    /**
     * Returns null when the asset can't be opened; BitmapFactory.decodeStream also gives null for
     * data it can't decode.
     */
    private Bitmap getImageFromAssetFile(String fileName)
    {
        Bitmap image = null;
        AssetManager am = getResources().getAssets();
        try
        {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return image;
    }

    public byte[] GetTextureByStr(String str){
        Log.i(TAG,"GetTextureByStr() str:"+str);

        byte[] result;

        // "loginbg" builds the same path the else branch would build; both load jtyl/<str>.jpg and
        // re-encode it as JPEG at quality 100. The asset must exist and decode, because compress
        // is called on the returned bitmap.
        if(str.equals("loginbg")){
            Log.i(TAG,"GetTextureByStr() str:"+str);
            Bitmap bitmap = getImageFromAssetFile("jtyl/"+"loginbg"+".jpg");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            result = stream.toByteArray();
            Log.i(TAG,"GetTextureByStr() byteArray:"+result);
            return result;
        }else{
            Log.i(TAG,"GetTextureByStr() 2 str:"+str);
            Bitmap bitmap = getImageFromAssetFile("jtyl/"+str+".jpg");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            result = stream.toByteArray();
            Log.i(TAG,"GetTextureByStr() byteArray:"+result);
            return result;
        }

    }

    public String GetStringTest(String params){
        Log.i(TAG,"GetStringTest() json:"+params);
        String ret = "";

        try {
            // Returns the "str" value of the JSON, so {"str":"abc"} gives "abc"; malformed JSON or
            // a missing key gives "".
            JSONObject order = new JSONObject(params);
            try {
                Log.i(TAG,"GetStringTest() str:"+order.getString("str"));
                ret = order.getString("str");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public String GetViVO(String params){//获取手机各厂牌的SDK版本
        Log.i(TAG,"GetViVO() json:"+params);

        Class<?> cls = null;
        Method method = null;
        Object result = null;

        // Expects {"className", "methodName", "data" as an int}. It creates the class through its
        // public no-arg constructor, calls the public method taking one int, and returns
        // result.toString(); for example, data 3 calls the method with 3. Any JSON, lookup, access
        // or invocation failure returns "false".
        try {
            JSONObject order = new JSONObject(params);
            try {
                String className = order.getString("className");
                String methodName = order.getString("methodName");
                try {
                    cls = Class.forName(className);
                    try {
                        method = cls.getMethod(methodName,int.class);
                        try {
                            result = method.invoke(cls.newInstance(),order.getInt("data"));
                            Log.i(TAG,"GetViVO() json:"+params);
                            return result.toString();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                            return "false";
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            return "false";
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                            return "false";
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                            return "false";
                        }
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                        return "false";
                    }

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    return "false";
                }

            } catch (JSONException e) {
                e.printStackTrace();
                return "false";
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return "false";
        }


    }

    /**
     * Blocks the calling thread until doCallStringMethod has run on the UI thread. canRun is
     * cleared first; the task sets ret and then canRun, and the loop spins until it sees true.
     * When this is called on the UI thread itself, runOnUiThread runs the task at once, so the
     * loop exits immediately.
     */
    public String callStringMethod(final String className, final String methodName, final String json)
    {
        Log.i(TAG,"callStringMethod() className:"+className);
        Log.i(TAG,"callStringMethod() methodName:"+methodName);
        Log.i(TAG,"callStringMethod() json:"+json);

        canRun = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ret = doCallStringMethod(className,methodName,json);
                canRun = true;
                Log.i(TAG, "doCallStringMethod() canRun:" + canRun);
            }
        });
        while(!canRun){}
        Log.i(TAG,"doCallStringMethod ret:" + ret);
        return ret;
    }


    public String doCallStringMethod(String className,String methodName,String json)
    {
        Class<?> cls = null;
        Method method = null;
        Object result = null;

        // The reply starts as {"exist":"false"} and keeps that value on any lookup or invocation
        // failure.
        JSONObject reply = new JSONObject();
        try {
            reply.put("exist", "false");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {

            try
            {
                try {
                    // This exact class name maps to the running activity instead of a new
                    // instance, so its own methods can be reached by reflection; any other class
                    // needs a public no-arg constructor.
                    if (className.equals("com.askj.plugins.MainActivity"))
                    {
                        cls = this.getClass();
                        result = this;
                    }
                    else
                    {
                        cls = Class.forName(className);
                        result = cls.newInstance();
                    }

                    // An empty json selects the public no-argument overload, and any other string
                    // selects the one taking a String; ("GetAreaId", "") gives
                    // {"exist":"true","result":""} while areaId is empty.
                    if (json.equals("")) {
                        method = cls.getMethod(methodName);
                        result = method.invoke(result);
                    }
                    else
                    {
                        method = cls.getMethod(methodName,String.class);
                        result = method.invoke(result,json);
                    }


                    String returnTypeName = method.getReturnType().getCanonicalName();

                    Log.i(TAG,"doCallStringMethod() result:"+result);

                    // void methods yield only "exist":"true". JSONObject.put removes the key when
                    // the value is null, so a method that returns null also yields no "result".
                    if (returnTypeName.equals("void"))
                    {
                        try {
                            reply.put("exist", "true");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                    else
                    {
                        try {
                            reply.put("exist", "true");
                            reply.put("result", result);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }

            }
            catch (NoSuchMethodException e)
            {
                e.printStackTrace();
                Log.i(TAG,"doCallStringMethod() 2:");
            }

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Log.i(TAG,"doCallStringMethod() 3 obj:"+reply);
        return reply.toString();
    }

    /**
     * calculateSignalLevel with 5 levels returns 0–4; a null BSSID, meaning no network is
     * associated, gives 0.
     */
    private int obtainWifiInfo() {

        int num = 0;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getBSSID() != null) {

            // 信号强度,5个等级
            num = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
        }
        return num;
    }

    /**
     * Each thread runs unZip over the same assets/ prefix, and the two split the entries through
     * fileMap. An exception's message is stored in copyError; pass or fail, the thread then adds
     * one to threadOkNum, which GetCopyStatus waits to see reach 2.
     */
    private Thread GetCopyThread(String oldPath,String newPath)
    {
        Thread _Thread = new Thread(){
            @Override
            public void run() {

                Log.w(TAG, "GetCopyThread() start");
                try {
                    unZip(_Context, "assets"+File.separator+oldPath, newPath, true);
                    Log.w(TAG, "GetCopyThread() ok");
                } catch (Exception e) {
                    e.printStackTrace();
                    synchronized(lockMap){
                        copyError = e.getMessage();
                    }
                    Log.w(TAG, "GetCopyThread() error ");
                }

                synchronized (lockMap){
                    //线程OK
                    threadOkNum++;
                }

            }
        };
        _Thread.setPriority(Thread.MAX_PRIORITY);
        return _Thread;
    }

    /**
     * Clears the shared progress state, makes sure newPath exists, then starts the two copy
     * threads. Poll GetCopyNum for the number of files written so far and GetCopyStatus for
     * completion.
     */
    public void StartCopy(String oldPath,String newPath){
        Log.w(TAG, "StartCopy()");
        synchronized(lockMap){
            fileMap = new HashMap<String,Boolean>();
        }

        threadOkNum = 0;
        curCopyNum = 0;
        copyError = "";

        File file = new File(newPath);
        if(!file.exists())
        {
            file.mkdirs();
        }

        GetCopyThread(oldPath,newPath).start();
        GetCopyThread(oldPath,newPath).start();
    }

    public int GetCopyNum(){
        int rst;
        synchronized (lockMap){
            rst = curCopyNum;
        }
        return rst;
    }

    public String GetCopyStatus(){
        String status = "";

        synchronized (lockMap) {
            // Returns "" while fewer than two threads have finished; after that it returns the
            // recorded error, or "ok" after clearing fileMap.
            if(threadOkNum >= 2){
                //所有线程都完成了
                if(copyError != "")
                {//产生错误
                    status = copyError;
                }else {
                    status = "ok";
                    fileMap = new HashMap<String,Boolean>();
                }
            }
        }

        return status;
    }

    public void unZip(Context context, String srcPrefix, String destPrefix, boolean overwrite) throws IOException {

        ApplicationInfo appInfo = context.getApplicationInfo();
        String apkFilePath;
        // Prefers sourceDir and falls back to publicSourceDir for the APK path.
        if(appInfo.sourceDir != null && appInfo.sourceDir != ""){
            apkFilePath = appInfo.sourceDir;
        }else{
            apkFilePath = appInfo.publicSourceDir;
        }

        File apkFile = new File(apkFilePath);
        ZipFile apkZipFile;

        try {
            apkZipFile = new ZipFile(apkFile);
        } catch (IOException e) {
            throw e;
        }

        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;


        // Each call allocates its own 1 MiB buffer, so each copy thread holds one.
        byte[] bytes = new byte[1024 * 1024];
        destPrefix = destPrefix + File.separator;
        // Example: srcPrefix "assets/data" with destPrefix "/x" turns entry "assets/data/a/b.png"
        // into "/x/" plus "/a/b.png"; File collapses the doubled separator to /x/a/b.png.
        int prefixLength = srcPrefix.length();

        try {

            for (Enumeration<?> e = apkZipFile.entries(); e.hasMoreElements();) {

                ZipEntry zipEntry = (ZipEntry) e.nextElement();
                String entryName = zipEntry.getName();

                // Directories and entries outside the prefix are skipped; while skipping, an error
                // recorded by either thread stops this one.
                if (zipEntry.isDirectory() || entryName.length() < prefixLength || !entryName.substring(0, prefixLength).equals(srcPrefix)) {
                    synchronized (lockMap){
                        if(copyError != ""){
                            break;
                        }
                    }
                    continue;
                }

                // 多个线程共同解压，已被其他线程处理的文件跳过
                synchronized (lockMap){
                    // The check and the put happen under one lock, so two threads can never both
                    // claim the same entry.
                    if(fileMap.containsKey(entryName))
                    {
                        continue;
                    }else {
                        fileMap.put(entryName,true);
                    }
                }

                inputStream = apkZipFile.getInputStream(zipEntry);

                String outFileName = destPrefix + entryName.substring(prefixLength);
                File outputFile = new File(outFileName);

                if (overwrite || (!overwrite && !outputFile.exists())) {

                    File outParentFile = outputFile.getParentFile();
                    if (!outParentFile.exists()) {
                        outParentFile.mkdirs();
                    }

                    outputFile.createNewFile();

                }

                fileOutputStream = new FileOutputStream(outputFile);

                int m;

                // Copies in chunks of up to 1 MiB until read reports the end of the stream.
                while ((m = inputStream.read(bytes)) > 0) {
                    fileOutputStream.write(bytes, 0, m);

                }

                inputStream.close();
                inputStream = null;
                fileOutputStream.flush();
                fileOutputStream.close();

                // curCopyNum counts files written by both threads together; after each file, an
                // error recorded by either thread stops this one.
                synchronized (lockMap){
                    curCopyNum++;
                    //文件计数加一
                    if(copyError != ""){
                        break;
                    }
                }

            }

        } catch (IOException e) {
            // The exception reaches GetCopyThread, which records it in copyError; the finally
            // block closes the zip file either way.
            throw e;
        } finally {
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }


            apkZipFile.close();

        }
    }

   private void setLog(String content){
       Log.i(TAG,content);
   }

    private int curCopyNum = 0;
    private String copyError = "";
    private int threadOkNum = 0;
    /**
     * Only logged by checkPermissions.
     */
    private static volatile int ReqCount = 0;


    /**
     * Monitor guarding fileMap, curCopyNum, copyError and threadOkNum across the copy threads and
     * the polling methods.
     */
    private String lockMap = "";
    private Map<String,Boolean> fileMap= new HashMap<String,Boolean>();

    // wifi广播
    public BroadcastReceiver rssiReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each RSSI broadcast triggers a fresh read through obtainWifiInfo rather than using
            // the broadcast's extras; the level is stored and Unity is sent "wifiChangeStrength".
            int wifiLevel = obtainWifiInfo();
            Log.i(TAG,"BroadcastReceiver wifi:" + wifiLevel);
            wifiStrength = wifiLevel;
            UnityPlayer.UnitySendMessage(_gameObjectName, _callBackName, "wifiChangeStrength");
        }
    };

    public String getAppName() {
        return "天堂重生";
    }

    public String GetDeviceId() {
        String devId = null;
        // Returns null once init has succeeded and a fixed string before that.
        if (sdkInit) {
            devId = null;
        } else {
            devId = "acacacaca";
        }
        return devId;
    }

    public void SendGameDataToSDK(int sdkType, String jsonData) {
        // Type 4 is ignored outright; 5 reports loading success, 6, 12 and 13 report failure with
        // their own messages, and any other type is only logged.
        if (sdkType != 4) {
            Log.i(TAG,"SendGameDataToSDK():" + jsonData);
            switch (sdkType) {
                case 5: {
                    SSPUser.getInstance().submitLoadingResult(1,"");//加载完成
                    break;
                }
                case 6: {
                    SSPUser.getInstance().submitLoadingResult(0,"出现错误");//加载失败
                    break;
                }
                case 12: {
                    SSPUser.getInstance().submitLoadingResult(0,"网络异常");//加载失败
                    break;
                }
                case 13: {
                    SSPUser.getInstance().submitLoadingResult(0,"资源解压错误");//加载失败
                    break;
                }
            }
        }
    }


    public void CheckBingRole(String c, String d, String e, String f) {}

}
