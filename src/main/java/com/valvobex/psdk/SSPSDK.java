/*
 * Central singleton that the host app drives through its Application and main Activity lifecycles,
 * and that sets up the channel plugins. onAppAttachBaseContext reads the manifest meta-data, loads
 * plugin info and creates the proxy Application classes, which onAppCreate and
 * onAppConfigurationChanged then notify. onCreate(Activity) stores the activity and listener,
 * resolves the game, channel and SDK ids, and initializes the user, pay and ad-tracking facades.
 * The other Activity callbacks are passed on to every IActivity added through setActivity, in the
 * order added.
 */
package com.valvobex.psdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valvobex.psdk.plugin.IActivity;
import com.valvobex.psdk.plugin.IApplication;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.CrashHandler;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.SignUtils;
import com.valvobex.utils.oaid.DeviceIdentifier;

import java.util.ArrayList;
import java.util.List;

public class SSPSDK {
    private static final String TAG = "SSPSDK";

    /**
     * Meta-data key holding a comma-separated list of IApplication class names; for example,
     * "a.AppOne,b.AppTwo" creates two proxy applications.
     */
    public static final String PLUGIN_PROXY_APP_NAME = "SSP_PLUGIN_PROXY_APP"; // 渠道application标识

    public static final String VERSION = "4.2.0";

    private Activity mActivity;

    // 提供给外部调用application接口回调的入口
    private Application mApplication;

    /**
     * Game callback, set through setGameListener or onCreate(activity, listener); SSPPay reads it
     * to report errors.
     */
    private GameListener mListener;

    // 游戏id，默认=20，后续从meta-data读取
    private int gameId = 20;

    // 渠道ID. 默认为973272，后续从meta-data或签名信息读取
    private int channelId = 973272;

    // 对外SDK类型，默认=1002
    private int sdkId = 1002;

    //创建主线程Handler用于异步执行
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private static SSPSDK mInstance;

    /**
     * Set only at the end of onAppCreate. After that, both onAppAttachBaseContext and onAppCreate
     * return at once, so plugin applications are created and notified only up to that point.
     */
    private boolean isAppCreated; // 是否已创建application

    // 暂存渠道插件application，调用其生命周期方法
    private List<IApplication> iApplications = new ArrayList<>();

    // 暂存渠道插件activity，调用其生命周期方法
    private List<IActivity> iActivities = new ArrayList<>();

    private SSPSDK() {

    }

    public static synchronized SSPSDK getInstance() {
        if (mInstance == null) {
            mInstance = new SSPSDK();
        }
        return mInstance;
    }

    // 在Application.attachBaseContext中调用
    public void onAppAttachBaseContext(Context base) {

        if (this.isAppCreated) {
            return;
        }

        // Must run before onAppCreate, because the proxy applications collected here are the ones
        // onAppCreate notifies.
        Bundle info = SDKUtils.getMetaData(base);
        // SS_DEBUG is read as a boolean meta-data value and switches SDKLogger debug output.
        if (info.containsKey("SS_DEBUG")) {
            SDKLogger.setDebug((Boolean) info.get("SS_DEBUG"));
        }

        // 读取插件信息
        PluginFactory.getInstance().loadPluginInfo(base);

        // 在onAppAttachBaseContext 获取渠道插件Application，并放入list中
        if (info.containsKey(PLUGIN_PROXY_APP_NAME)) {
            String value = info.getString(PLUGIN_PROXY_APP_NAME);
            // Each name is created by reflection. An empty entry, such as the middle one in
            // "a.X,,b.Y", gives null and is skipped, and so does any class that fails to load.
            String[] appNameArray = value.split(",");

            for (String appName : appNameArray) {
                IApplication application = newApplicationInstance(appName);
                if (application != null) {
                    SDKLogger.d(TAG, "add a plugin application: " + appName);
                    iApplications.add(application);
                }
            }
        }

        for (IApplication iApplication : iApplications) {
            iApplication.onProxyAttachBaseContext(base);
        }
    }

    public void onAppCreate(Application app) {

        if (this.isAppCreated) {
            return;
        }

        // The crash handler is installed before the plugin applications' onProxyCreate runs.
        this.mApplication = app;
        // 初始化异常捕获处理类
        CrashHandler.getInstance().init(app);

        for (IApplication iApplication : iApplications) {
            iApplication.onProxyCreate();
        }

        this.isAppCreated = true;
    }

    public void onAppConfigurationChanged(Configuration newConfig) {
        for (IApplication iApplication : iApplications) {
            iApplication.onProxyConfigurationChanged(newConfig);
        }
    }

    /**
     * Needs a public no-argument constructor; any exception, including a class that does not
     * implement IApplication, is logged and gives null.
     */
    private IApplication newApplicationInstance(String className) {
        if (TextUtils.isEmpty(className)) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className);
            return (IApplication) clazz.newInstance();
        } catch (Exception e) {
            SDKLogger.d(TAG, "newApplicationInstance exception: " + e.getLocalizedMessage());
        }
        return null;
    }

    public Application getApplication() {
        return mApplication;
    }

    public Activity getContext() {
        return mActivity;
    }


    // 兼容多渠道sdk生命周期，若插件要实现activity生命周期，需通过此入口设置入list中
    public void setActivity(IActivity iActivity) {
        // Ignores null and entries already present (by equals), so a plugin gets each callback
        // once.
        if (iActivity != null && !iActivities.contains(iActivity)) {
            SDKLogger.d(TAG, "setActivity: " + iActivity.toString());
            iActivities.add(iActivity);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<IActivity> getActivities() {
        return iActivities;
    }

    // 主线程中执行相关业务逻辑
    public void runOnMainThread(Runnable action) {
        // mainThreadHandler is set at construction, so the action is posted to the main looper's
        // queue and runs later, even when called from the main thread.
        if (mainThreadHandler != null) {
            mainThreadHandler.post(action);
        } else if (mActivity != null) {
            mActivity.runOnUiThread(action);
        }
    }

    /*
     * 获取游戏id
     */
    public int getGameID() {
        return gameId;
    }

    /*
     * 获取SDK id
     */
    public int getSDKType() {
        return sdkId;
    }

    /*
     * 获取渠道id
     */
    public int getChannelID() {
        return channelId;
    }

    /*
     * 设置渠道id
     */
    public void setChannelID(int channel) {
        this.channelId = channel;
    }

    /*
     * 设置回调监听
     */
    public void setGameListener(GameListener listener) {
        this.mListener = listener;
    }

    /*
     *  获取回调监听
     */
    public GameListener getListener() {
        return this.mListener;
    }

    /*
     * 第一个入口函数。onCreate()函数中初始化SDK
     */
    public void onCreate(Activity activity) {
        // Passing null keeps any listener already set through setGameListener.
        onCreate(activity, null);
    }

    /*
     * 第一个入口函数。onCreate()函数中初始化SDK
     */
    public void onCreate(Activity activity, GameListener listener) {
        SDKLogger.d(TAG, "onCreate");
        this.mActivity = activity;

        if (listener != null) {
            this.mListener = listener;
        }

        // 读取游戏ID
        if (!TextUtils.isEmpty(SDKUtils.getMetaData(mActivity, "SS_GAME_ID"))) {
            // SS_GAME_ID meta-data overrides the default 20; parseInt is not guarded here, so the
            // value must be numeric.
            this.gameId = Integer.parseInt(SDKUtils.getMetaData(mActivity, "SS_GAME_ID"));
        }

        // 读取渠道ID
        if (!TextUtils.isEmpty(SDKUtils.getMetaData(mActivity, "SS_CHANNEL_ID"))) {
            this.channelId = Integer.parseInt(SDKUtils.getMetaData(mActivity, "SS_CHANNEL_ID"));
        }

        // 读取SDK ID
        if (PluginFactory.getInstance().getDevInfo().containsKey("SDK_ID")
                && !TextUtils.isEmpty(PluginFactory.getInstance().getDevInfo().get("SDK_ID"))) {
            // SDK_ID comes from the developer info loaded by PluginFactory and replaces the
            // default 1002.
            this.sdkId = Integer.parseInt(PluginFactory.getInstance().getDevInfo().get("SDK_ID"));
        }

        // The channel id is taken from the default first, then the meta-data, then the signature
        // value. Example: with the default 973272, SS_CHANNEL_ID "100" gives 100 and a signature
        // value of "205" then gives 205. A non-numeric signature value is only logged, and 100
        // stays.
        String signChannelId = SignUtils.getSignatureInfo(mActivity);

        // 解析多包渠道信息，若正常配置，数字ID会覆盖接口channelId
        if (!TextUtils.isEmpty(signChannelId)) {
            try {
                this.channelId = Integer.parseInt(signChannelId);
            } catch (Exception e) {
                SDKLogger.d(TAG, "signChannelId is error!!! :" + signChannelId);
            }
        }
        SDKLogger.d(TAG, "signChannelId is " + signChannelId);

        // 已同意隐私协议且Android 10及以上时注册设备标识
        boolean isAgreedPrivacy = SDKUtils.getSP(mActivity, "isAgreedPrivacy", false);
        // The device identifier is registered only when the privacy flag saved in
        // SharedPreferences is true (false if never saved) and the device runs Android 10 or
        // later.
        if (isAgreedPrivacy && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            DeviceIdentifier.register(mActivity);
        }

        // The facades are initialized after the ids are resolved and after the plugin info loaded
        // in onAppAttachBaseContext.
        SSPUser.getInstance().init();
        SSPPay.getInstance().init();
        SSPAdTracking.getInstance().init();

        // Only IActivity plugins registered before this point get onCreate; plugins registered
        // later start with the next passed-on callback.
        for (IActivity iActivity : iActivities) {
            iActivity.onCreate();
        }
    }

    /*
     * onStart()
     */
    public void onStart() {
        // Each lifecycle relay logs the callback name and calls every registered IActivity in the
        // order added.
        SDKLogger.d(TAG, "onStart");
        for (IActivity iActivity : iActivities) {
            iActivity.onStart();
        }
    }

    /*
     * onPause()
     */
    public void onPause() {
        SDKLogger.d(TAG, "onPause");
        for (IActivity iActivity : iActivities) {
            iActivity.onPause();
        }
    }

    /*
     * onRestart()
     */
    public void onRestart() {
        SDKLogger.d(TAG, "onRestart");
        for (IActivity iActivity : iActivities) {
            iActivity.onRestart();
        }
    }

    /*
     * onResume()
     */
    public void onResume() {
        SDKLogger.d(TAG, "onResume");
        for (IActivity iActivity : iActivities) {
            iActivity.onResume();
        }
    }

    /*
     * onStop()
     */
    public void onStop() {
        SDKLogger.d(TAG, "onStop");
        for (IActivity iActivity : iActivities) {
            iActivity.onStop();
        }
    }

    /*
     * onDestroy()
     */
    public void onDestroy() {
        SDKLogger.d(TAG, "onDestroy");
        for (IActivity iActivity : iActivities) {
            iActivity.onDestroy();
        }
    }

    /*
     * onNewIntent()
     */
    public void onNewIntent(Intent intent) {
        SDKLogger.d(TAG, "onNewIntent");
        for (IActivity iActivity : iActivities) {
            iActivity.onNewIntent(intent);
        }
    }

    /**
     * Results go to all plugins without filtering, so each plugin must check its own request code.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKLogger.d(TAG, "onActivityResult");
        for (IActivity iActivity : iActivities) {
            iActivity.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        SDKLogger.d(TAG, "onConfigurationChanged");
        for (IActivity iActivity : iActivities) {
            iActivity.onConfigurationChanged(newConfig);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        SDKLogger.d(TAG, "onRequestPermissionsResult");
        for (IActivity iActivity : iActivities) {
            iActivity.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
