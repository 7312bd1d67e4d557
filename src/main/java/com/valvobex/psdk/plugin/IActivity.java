/*
 * Callbacks mirroring the Android Activity lifecycle and result hooks, implemented by plugins to
 * receive the host Activity's events; SSCUser registers one through SSPSDK.setActivity that reacts
 * only to configuration changes.
 */
package com.valvobex.psdk.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * 插件的Activity生命周期接口，由SSPSDK转发
 */
public interface IActivity {
    void onCreate();

    void onStart();

    void onPause();

    void onRestart();

    void onResume();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
