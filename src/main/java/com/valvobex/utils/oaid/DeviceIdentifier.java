/*
 * Keeps one OAID per process. register loads it from shared preferences and, only when none is
 * saved, starts a thread that asks two vendor content providers in turn and saves the first
 * non-empty answer. Until that thread stores a value, getOAID returns "".
 */
package com.valvobex.utils.oaid;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

/**
 * OAID：在子线程中从厂商的标识ContentProvider读取一次，保存在内存和SP中
 */
public class DeviceIdentifier {

    private static final String TAG = "DeviceIdentifier";
    private static final String SP_KEY = "ssp_oaid";

    /**
     * volatile because the worker thread writes it while other threads read it through getOAID.
     */
    private static volatile String oaid = "";
    private static boolean registered = false;

    public static synchronized void register(Context context) {
        if (registered) {
            return;
        }
        // The flag is set before any work, so later calls return at once even when this call finds
        // nothing.
        registered = true;
        final Context appContext = context.getApplicationContext();
        oaid = SDKUtils.getSP(appContext, SP_KEY, "");
        if (!TextUtils.isEmpty(oaid)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver resolver = appContext.getContentResolver();
                // vivo，其次魅族
                String id = query(resolver, "content://com.vivo.vms.IdProvider/IdentifierId/OAID", null);
                if (TextUtils.isEmpty(id)) {
                    id = query(resolver, "content://com.meizu.flyme.openidsdk/", new String[]{"oaid"});
                }
                SDKLogger.d(TAG, "oaid: " + id);
                // If both providers answer null or empty, nothing is saved and the next process
                // start queries again.
                if (!TextUtils.isEmpty(id)) {
                    oaid = id;
                    SDKUtils.saveSP(appContext, SP_KEY, id);
                }
            }
        }).start();
    }

    private static String query(ContentResolver resolver, String uri, String[] args) {
        Cursor cursor = null;
        try {
            // args go in as selection arguments with no selection. The answer is the "value"
            // column of the first row, or null when the cursor is empty or lacks that column.
            cursor = resolver.query(Uri.parse(uri), null, null, args, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("value");
                return index < 0 ? null : cursor.getString(index);
            }
        } catch (Exception e) {
            SDKLogger.d(TAG, "query " + uri + " failed: " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static String getOAID() {
        return oaid;
    }
}
