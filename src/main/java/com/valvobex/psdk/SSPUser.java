/*
 * Routes a game's account actions to a user plugin and to the SDK server. init picks the plugin:
 * the base SSCUser when plugin type 1 is not supported, otherwise the channel plugin. It then
 * posts initParams, and the reply sets the switch mode and the heartbeat and crash flags, may swap
 * in SSCUser(1) and may activate ad monitoring. login makes sure privacy is agreed, lets the
 * plugin sign in, and trades the plugin's auth code for the ftoken. That token goes to the SSPSDK
 * listener and is reused by role reports, heartbeats and order polls. Role reports of data type 2
 * and 4 start and stop the heartbeat thread.
 */
package com.valvobex.psdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.widget.Toast;

import com.valvobex.center.bean.UserBean;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.psdk.bean.RoleInfo;
import com.valvobex.psdk.plugin.IUser;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.psdk.plugin.SSCUser;
import com.valvobex.psdk.task.PeriodicThread;
import com.valvobex.psdk.widget.CustomAlertDialog;
import com.valvobex.utils.CrashHandler;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;
import com.valvobex.utils.http.HttpTask;
import com.valvobex.utils.oaid.DeviceIdentifier;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SSPUser {
    private static final String TAG = SSPUser.class.getSimpleName();

    private static SSPUser instance;

    private IUser userPlugin;
    private String token; // 登录后获取的ftoken
    private double isSwitch; // 切换模式，奇数表示渠道包切换为母包登录，偶数表示使用渠道登录
    /**
     * Heartbeat switch from the init reply: odd lets startPThread run a PeriodicThread, while
     * even, or the 0 it holds before init answers, leaves heartbeats off.
     */
    private double report;
    private PeriodicThread pThread;
    /**
     * Millisecond timestamp of the last dataType 2 role report, which a dataType 4 report
     * subtracts to get seconds spent.
     */
    private long time;
    /**
     * Ad-monitoring flag from the init reply; an odd value means activation is wanted, and login
     * and init both test it.
     */
    private double adtActive;
    private boolean adtActivated = false;//广告监测是否已激活

    /**
     * Lazily creates the single shared instance; synchronized so that two threads calling it first
     * at the same moment still get one object.
     */
    public static synchronized SSPUser getInstance() {
        if (instance == null){
            instance = new SSPUser();
        }

        return instance;
    }

    /**
     * Request body for the init post; setInitParams must be called before init, because init reads
     * this field when it runs.
     */
    private Map<String, Object> initParams;
    public void init(){

        // This first choice is kept until the init reply arrives, so a login before then uses this
        // plugin with isSwitch still 0.
        if (!PluginFactory.getInstance().isSupportedPlugin(1)) {
            SDKLogger.d(TAG, "母包: new SSCUser()");
            userPlugin = new SSCUser(0);
        } else {
            SDKLogger.d(TAG, "渠道包: (IUser)PluginFactory.getInstance().initPlugin(IUser.PLUGIN_TYPE)");
            userPlugin = (IUser)PluginFactory.getInstance().initPlugin(1);
        }

        new HttpTask(SSPSDK.getInstance().getContext()).doPost("/fusion-user/fusion/init", initParams, new HttpListener() {
            @Override
            public void onResponse(JSONObject json) throws JSONException {
                // version 用于奇数/偶数判断操作模式，渠道包下为奇数时切换为母包登录，偶数时使用渠道登录
                isSwitch = json.optDouble("version", 0);
                report = json.optDouble("report", 0); // 游戏心跳开关
                double crash = json.optDouble("crash", 0); // 闪退上报
                // The cast binds before %, so 3.0 becomes 3 and 3 % 2 == 1 turns crash reporting
                // on; 2.0 or the default 0 turns it off, and a negative odd value gives -1, which
                // is also off.
                CrashHandler.getInstance().setOpen((int) crash % 2 == 1);

                if (PluginFactory.getInstance().isSupportedPlugin(1)){
                    // Example: version 5 in a channel build gives 5 % 2 == 1, so login switches to
                    // SSCUser(1) unless dev info has NO_SWITCH, in which case isSwitch is reset to
                    // 0 and later parity checks treat it as channel login.
                    if ((int)isSwitch % 2 == 1){
                        if (PluginFactory.getInstance().getDevInfo().containsKey("NO_SWITCH")){
                            isSwitch = 0;
                        } else {
                            SDKLogger.d(TAG, "渠道包switch: new SSCUser()");
                            userPlugin = new SSCUser(1); // switch login
                        }
                    }
                }
                adtActive = json.optDouble("adtActive", 0); // 广告监测激活
                // Activates here only if the phone-state permission is already granted; otherwise
                // adtActivated stays false and login activates later.
                if ((int) adtActive % 2 == 1 && SDKUtils.checkPermission(SSPSDK.getInstance().getContext(), Manifest.permission.READ_PHONE_STATE)) {//未激活，尝试激活
                    SSPAdTracking.getInstance().onActive(null);
                    adtActivated = true;
                }
            }
        });
    }

    /**
     * Returns false until init has set a plugin.
     */
    public boolean isSupport(String method){
        if (userPlugin == null){
            return false;
        }
        return userPlugin.isSupportMethod(method);
    }

    /**
     * 保存隐私选项
     * @param isAgreed
     */
    public void agreedPrivacy(boolean isAgreed){
        SDKLogger.d(TAG, "agreedPrivacy : " + isAgreed);
        // Only agreement is saved; a refusal is only passed on to the plugin and does not clear a
        // flag saved earlier.
        if (isAgreed){
            SDKUtils.saveSP(SSPSDK.getInstance().getContext(), "isAgreedPrivacy", true);
            DeviceIdentifier.register(SSPSDK.getInstance().getContext());
        }
        if (userPlugin != null){
            userPlugin.agreedPrivacy(isAgreed);
        }
    }

    /**
     * 登录统一入口
     */
    public void login(){
        // 登录前须确保隐私政策勾选
        boolean privacy = SDKUtils.getSP(SSPSDK.getInstance().getContext(), "isAgreedPrivacy", false);
        // agreedPrivacy(true) saves the flag and registers DeviceIdentifier, so calling login
        // counts as agreeing.
        if (!privacy){
            agreedPrivacy(true);
        }

        // 广告监测尚未激活时先激活
        if ((int)adtActive % 2 == 1 && !adtActivated){//激活
            // The adtActivated flag makes this run at most once per instance, and unlike init it
            // does not check the phone-state permission.
            SSPAdTracking.getInstance().onActive(null);
            adtActivated = true;
        }

        // Before init there is no plugin, so login returns without ever calling the listener.
        if (userPlugin == null){
            return;
        }
        userPlugin.login(new IUser.LoginCallBack(){
            @Override
            public void doLoginVerify(String authCode) {
                // 将渠道登录信息上传服务器换取ftoken
                Map<String, Object> params = new ArrayMap<>();
                params.put("channelInfo", authCode);
                // A channel-supplied SDK_VERSION takes precedence over SSPSDK.VERSION.
                if (PluginFactory.getInstance().getDevInfo().containsKey("SDK_VERSION")){
                    params.put("sdkVersion", PluginFactory.getInstance().getDevInfo().get("SDK_VERSION"));
                } else {
                    params.put("sdkVersion", SSPSDK.VERSION);
                }
                // Sends the double from the init reply, which is 0 if init has not answered yet.
                params.put("sversion", isSwitch); // switch version
                new HttpTask(SSPSDK.getInstance().getContext()).doPost("/fusion-user/fusion/user/login",
                        params, new HttpListener() {
                    @Override
                    public void onResponse(JSONObject json) throws JSONException {
                        // getString throws JSONException when ftoken is absent, so the listener
                        // call, the account saving and the ad tracking below are all skipped.
                        token = json.getString("ftoken");
                        if (!TextUtils.isEmpty(token)) {
                            SSPSDK.getInstance().getListener().onLogin(1000, token);
                        } else {
                            SSPSDK.getInstance().getListener().onLogin(1001, "getToken is null!");
                        }

                        if (PluginFactory.getInstance().isSupportedPlugin(1)){
                            // In a channel build with even switch mode, the reply may carry an SSC
                            // account; all three of suserId, stoken and sname must be present, and
                            // the account is stored with its login time in seconds after DBHelper
                            // is initialised.
                            if ((int)isSwitch % 2 == 0){
                                if (json.has("suserId") && json.has("stoken") && json.has("sname")) {
                                    // 保存SSC登录信息
                                    UserBean user = new UserBean();
                                    user.setUId(json.getLong("suserId"));
                                    user.setToken(json.getString("stoken"));
                                    user.setUName(json.getString("sname"));
                                    user.setThird(true);
                                    user.setLastLoginTime(System.currentTimeMillis()/1000);
                                    user.setUserType(0);
                                    DBHelper.getInstance().init(SSPSDK.getInstance().getContext());
                                    DBHelper.getInstance().saveUser(user);
                                }
                            }
                        }
                        // 广告跟踪
                        adTracking(json.optInt("adtType"), "1", json.optLong("suserId"));
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        // Code 1054 shows the server message in a dialog whose ssc_over button
                        // does nothing; for every failure code, including 1054, the listener still
                        // gets 1001.
                        if (code == 1054){
                            // 直接显示提示框
                            CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(SSPSDK.getInstance().getContext());
                            builder.setMsg(msg);
                            builder.setPositiveButton(ResourceHelper.getStringById(SSPSDK.getInstance().getContext(),"ssc_over"), null);
                            builder.create().show();
                        }
                        SSPSDK.getInstance().getListener().onLogin(1001, msg);
                    }
                });
            }
        });
    }

    /**
     * 广告跟踪
     * @param adType
     * @param type  登录：1，角色上报：2；
     * @param userId
     */
    private void adTracking(int adType, String type, long userId){
        // adType 1 forwards a registration event carrying the type and the user id, adType 2
        // triggers activation, and any other value, including the default 0, is ignored.
        switch (adType){
            case 1: {
                //登录上报
                Map<String, Object> adTrackingInfo = new ArrayMap<>();
                adTrackingInfo.put("type", type);
                adTrackingInfo.put("id", userId);
                SSPAdTracking.getInstance().onRegister(adTrackingInfo);
                break;
            }
            case 2: //激活
                SSPAdTracking.getInstance().onActive(null);
                break;
        }
    }

    public String getFToken() {
        return token;
    }

    /**
     * Replaces the token that later role reports, newly started heartbeats and order polls send.
     */
    public void setFToken(String token) {
        this.token = token;
    }

    public void switchLogin(){
        if (userPlugin == null){
            return;
        }
        userPlugin.switchLogin();
    }

    @Deprecated
    public void showAccountCenter(String showData) {
        if (userPlugin == null){
            return;
        }
        userPlugin.showAccountCenter(showData);
    }

    public void logout() {
        if (userPlugin == null){
            return;
        }
        userPlugin.logout();
    }

    public void submitLoadingResult(int type, String param) {
        if (userPlugin == null){
            return;
        }
        userPlugin.submitLoadingResult(type, param);
    }

    public void submitExtraData(RoleInfo roleInfo) {
        // Both ids are required; without them nothing is posted, the heartbeat is left as it is
        // and the plugin is not told.
        if (TextUtils.isEmpty(roleInfo.getServerId()) || TextUtils.isEmpty(roleInfo.getRoleId())){
            SDKLogger.d(TAG, "submitExtraData serverId or roleId is empty!");
            return;
        }
        SDKLogger.d(TAG, "submitExtraData roleInfo: " + roleInfo.toString());

        Map<String, Object> params = new ArrayMap<>();
        params.put("ftoken", token == null ? "" : token);
        // Negative numbers are clamped to 0 (roleLevel -1 is sent as 0) and null strings are sent
        // as "".
        params.put("dataType", Math.max(roleInfo.getDataType(), 0));
        params.put("serverId", roleInfo.getServerId() == null ? "" : roleInfo.getServerId());
        params.put("serverName", roleInfo.getServerName() == null ? "" : roleInfo.getServerName());
        params.put("roleId", roleInfo.getRoleId() == null ? "" : roleInfo.getRoleId());
        params.put("roleName", roleInfo.getRoleName() == null ? "" : roleInfo.getRoleName());
        params.put("roleLevel", Math.max(roleInfo.getRoleLevel(), 0));
        params.put("vipLevel", Math.max(roleInfo.getVipLevel(), 0));
        // Example: a type 2 report at 1,000,000 ms followed by a type 4 report at 1,125,000 ms
        // sends time 125. The heartbeat starts before the post, so it runs whatever the report's
        // outcome.
        if (roleInfo.getDataType() == 2){
            time = System.currentTimeMillis();
            startPThread(roleInfo);
        } else if (roleInfo.getDataType() == 4){
            long blank = (System.currentTimeMillis() - time)/1000; // 停留时间
            params.put("time", blank);
            stopPThread();
        }
        new HttpTask(SSPSDK.getInstance().getContext()).doPost("/report/role", params, new HttpListener() {
            @Override
            public void onResponse(JSONObject json) {
                if (json != null && json.has("adtType")){
                    long roleId = 0;
                    try{
                        // A role id that is not a number is tracked as 0 and the parse error is
                        // ignored.
                        roleId = Long.parseLong(roleInfo.getRoleId());
                    }catch (Exception e){
                    }
                    // 广告跟踪
                    adTracking(json.optInt("adtType"), "2", roleId);
                }
            }
        }, 2, null);

        // The plugin gets the role info right after the post is started and does not wait for its
        // result.
        if (userPlugin != null){
            userPlugin.submitExtraData(roleInfo);
        }

        //自定义上报
        SSPAdTracking.getInstance().onCustomEvent(params);
    }

    @SuppressLint("HandlerLeak")
    private void startPThread(RoleInfo roleInfo){
        // An even report flag, including the 0 held before init answers, means no heartbeat.
        if ((int) report % 2 == 0){
            return;
        }
        // Only one heartbeat runs at a time, so an earlier one is stopped before a new one starts.
        if (pThread != null && pThread.isAlive()){
            pThread.interrupt();
            pThread = null;
        }

        // Each thread gets its own new map, because PeriodicThread keeps writing into the map it
        // is given.
        Map<String, Object> params = new ArrayMap<>();
        params.put("dataType", 1);
        params.put("ftoken", token == null ? "" : token);
        params.put("serverId", roleInfo.getServerId());
        params.put("roleId", roleInfo.getRoleId());

        // The handler is bound to the main looper, so the forced logout and the Toast of the
        // server message in msg.obj run on the UI thread.
        pThread = new PeriodicThread(params, new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                // 强制下线
                logout();
                Toast.makeText(SSPSDK.getInstance().getContext(), (String) msg.obj, Toast.LENGTH_LONG).show();
            }
        });
        pThread.start();
    }

    private void stopPThread(){
        // The reference is cleared only while the thread is running; a thread that has ended after
        // a forced offline stays referenced until the next start replaces it.
        if (pThread != null && pThread.isAlive()){
            pThread.interrupt();
            pThread = null;
        }
    }

    @Deprecated
    public void realNameRegister() {
        if (userPlugin == null){
            return;
        }
        userPlugin.realNameRegister();
    }

    public void queryAntiAddiction() {
        if (userPlugin == null){
            return;
        }
        userPlugin.queryAntiAddiction();
    }

    @Deprecated
    public void showFloatIcon(boolean isShow) {
        if (userPlugin == null){
            return;
        }
        userPlugin.showFloatIcon(isShow);
    }

    /**
     * True only when the plugin reports support for "exit", and false before init.
     */
    public boolean hasExitUI() {
        return isSupport("exit");
    }

    public void exit() {
        // Without a plugin the exit result 1000 goes straight to the listener, so the listener
        // still gets an answer.
        if (userPlugin == null){
            SSPSDK.getInstance().getListener().onExit(1000);
            return;
        }
        userPlugin.exit();
    }

    public void setInitParams(Map<String, Object> initParams) {
        this.initParams = initParams;
    }

}
