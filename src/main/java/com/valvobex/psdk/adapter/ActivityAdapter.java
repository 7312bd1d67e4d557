/*
 * No-op implementation of every IActivity lifecycle callback. Subclasses override only the
 * callbacks they need, and any callback they leave out does nothing when it is invoked, including
 * the activity-result, new-intent, configuration and permission callbacks.
 */
package com.valvobex.psdk.adapter;

import android.content.Intent;
import android.content.res.Configuration;

import com.valvobex.psdk.plugin.IActivity;

/**
 * IActivity的空实现，插件只重写需要的生命周期方法
 */
public class ActivityAdapter implements IActivity {
    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
