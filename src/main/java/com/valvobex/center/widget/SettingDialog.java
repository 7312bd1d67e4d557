/*
 * Shows a settings dialog with two switches: one for auto-login, read from and saved to shared
 * preferences under "isAutoLogin", and one for showing the floating window. Switch changes are
 * only recorded in fields. The dismiss listener applies them when the dialog closes, whatever way
 * it is closed.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.valvobex.center.controller.Floating;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

public class SettingDialog extends BaseDialog {

    private Switch sw_auto, sw_float;
    /**
     * isShowFloat starts true, so leaving sw_float untouched keeps the floating window.
     */
    private boolean isAutoLogin, isShowFloat = true, autoLoginChecked;

    public SettingDialog(Context context) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_float_setting"));
        setView(ResourceHelper.getStringById(context, "ssc_float_menu_setting"), false, true);
        initView();
    }

    private void initView() {
        sw_auto = findViewById(ResourceHelper.getIdByName(mContext, "id", "sw_auto"));
        sw_float = findViewById(ResourceHelper.getIdByName(mContext, "id", "sw_float"));
        isAutoLogin = SDKUtils.getSP(mContext, "isAutoLogin", true);
        sw_auto.setChecked(isAutoLogin);
        // autoLoginChecked tracks the pending switch value, while isAutoLogin keeps the stored
        // value until dismissal.
        autoLoginChecked = isAutoLogin;

        sw_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                autoLoginChecked = isChecked;
            }
        });

        sw_float.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isShowFloat = isChecked;
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Preferences are written only when the value differs from what was loaded, so
                // toggling the switch off and back on writes nothing.
                if (autoLoginChecked != isAutoLogin) {
                    isAutoLogin = autoLoginChecked;
                    SDKUtils.saveSP(mContext, "isAutoLogin", isAutoLogin);
                }

                // Turning the float switch off destroys the floating window on close; turning it
                // on does nothing here.
                if (!isShowFloat) {
                    Floating.getInstance().destroyFloat();
                }
            }
        });
    }

}
