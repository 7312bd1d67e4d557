/*
 * Captures uncaught exceptions for the whole process, stores their stack text in shared
 * preferences, uploads it as JSON on a background thread, and then passes the crash on to the
 * previously installed handler. getInstance supplies the one instance, and init must run first
 * because it stores the Context that saving and reporting use; init also resends any crash text
 * left from an earlier run. The saved text is cleared only after an upload gets a non-empty
 * response, so a failed upload is retried at the next init.
 */
package com.valvobex.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.SSPUser;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.oaid.DeviceIdentifier;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class CrashHandler  implements Thread.UncaughtExceptionHandler {
    private Context mContext;

    private static final String TAG = "CrashHandler";

    private static CrashHandler mInstance;

    private Thread.UncaughtExceptionHandler mDefaultHandler;

    public synchronized static CrashHandler getInstance() {
        if (mInstance == null) {
            mInstance = new CrashHandler();
        }
        return mInstance;
    }

    /**
     * Guards init so that a second call neither records this instance as the previous handler nor
     * resends the stored crash.
     */
    private boolean inited = false;
    public void init(Context context) {
        if (inited) return;
        mContext = context;
        // The prior default handler is captured before being replaced, so uncaughtException can
        // chain to it instead of only killing the process.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        inited = true;
        reportCrash(SDKUtils.getSP(mContext, "ssp_game_crash", ""));
    }


    /**
     * When false, crashes are neither saved nor reported, but they are still passed to the
     * previous handler.
     */
    private boolean isOpen = true;
    public void setOpen(boolean open) {
        isOpen = open;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        if (isOpen) {
            // 异常之前，保存时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            // The text starts with a local timestamp, followed by the exception chain built by
            // printStackTrace.
            StringBuilder sb = new StringBuilder(sdf.format(new Date()));
            printStackTrace(sb, e);

            // Saved before the upload starts, so the text survives if the process dies before the
            // network call completes.
            SDKUtils.saveSP(mContext, "ssp_game_crash", sb.toString());
            reportCrash(sb.toString());
            try {
                // The 3-second sleep gives the background upload time to run before the crash goes
                // to the default handler or the process is killed.
                Thread.sleep(3 * 1000);
            } catch (InterruptedException ee) {

            }
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(t, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    private void reportCrash(String crash) {
        if (TextUtils.isEmpty(crash)) return;
        SDKLogger.d(TAG, "uncaughtException: " + crash);
        // A new single-thread executor is created for each report, and shut down once it has
        // taken the upload, so its thread ends when the upload does.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    String url;
                    ArrayMap<String, String> dev = PluginFactory.getInstance().getDevInfo();
                    if (dev.containsKey("DOMAIN") && !TextUtils.isEmpty(dev.get("DOMAIN"))) {
                        url = dev.get("DOMAIN");
                    } else {
                        // 默认配置
                        url = "https://rhs.gamesdk.example";
                    }
                    // Only the first occurrence of rhs in the domain is replaced with xtsb, then
                    // the report path is appended; the default host and a configured domain go
                    // through the same rewrite.
                    url = url.replaceFirst("rhs", "xtsb") + "/report/heartbeat";
                    Map<String, Object> paramMap = new ArrayMap<>();
                    paramMap.put("gameId", SSPSDK.getInstance().getGameID());
                    paramMap.put("subChannelId", SSPSDK.getInstance().getChannelID());
                    paramMap.put("version", SSPSDK.VERSION);
                    paramMap.put("dataType", 2);
                    paramMap.put("ftoken", SSPUser.getInstance().getFToken() == null ? "" : SSPUser.getInstance().getFToken());
                    String imeiCode = SDKUtils.getIMEI(mContext);
                    if (TextUtils.isEmpty(imeiCode)) {
                        imeiCode = DeviceIdentifier.getOAID();
                    }
                    // The device id falls back from the IMEI to the OAID, then to
                    // SDKUtils.getPsuedoID2 when both are empty.
                    paramMap.put("deviceId", TextUtils.isEmpty(imeiCode) ? SDKUtils.getPsuedoID2(mContext) : imeiCode);
                    paramMap.put("model", SDKUtils.getModel());
                    paramMap.put("release", "AND" + SDKUtils.getRelease());
                    paramMap.put("appVersion", SDKUtils.getVersionName(mContext));
                    paramMap.put("activeTime", SDKUtils.getSP(mContext, "activeTime", ""));
                    paramMap.put("time", System.currentTimeMillis());
                    paramMap.put("exCause", crash);
                    paramMap.put("extMap", SDKUtils.getSP(mContext, "ssp_extra", ""));
                    SDKLogger.d(TAG, "URL: " + url);
                    String body = new JSONObject(paramMap).toString();
                    SDKLogger.d(TAG, "Request: " + body);
                    String response = SDKUtils.httpConnect(url, "POST", "application/json", body);
                    // Only a non-empty response clears the stored crash; otherwise it stays for
                    // the next init to resend.
                    if (!TextUtils.isEmpty(response)) {
                        SDKUtils.saveSP(mContext, "ssp_game_crash", "");
                    }
                } catch (Exception e) {
                    SDKLogger.d(TAG, "reportCrash exception: " + e.getLocalizedMessage());
                }
            }

        });
        executor.shutdown();
    }

    /**
     * Appends the exception line and one tab-indented at line per frame, then recurses into
     * getCause, so nested causes follow in order; suppressed exceptions are not included.
     */
    private static void printStackTrace(StringBuilder sb, Throwable e) {
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        sb.append("\n");
        sb.append(e.toString());
        for (StackTraceElement element : stackTraceElements) {
            sb.append("\n");
            sb.append("\tat ");
            sb.append(element.toString());
        }

        Throwable cause = e.getCause();
        if (cause != null) {
            printStackTrace(sb, cause);
        }
    }

}
