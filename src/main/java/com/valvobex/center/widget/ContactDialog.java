/*
 * Customer-service dialog that reads the QQ, phone, website and official-account values from SDK
 * shared preferences and shows one row per non-empty value. Rows for QQ, phone and website get tap
 * actions; the official-account row is only displayed. Values are read once, when the dialog is
 * built.
 */
package com.valvobex.center.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;

/**
 * 联系客服：显示初始化时保存的客服 QQ、电话、网址和公众号，没有的项不显示。
 * 点击 QQ 发起 QQ 会话，点击电话打开拨号，点击网址打开浏览器。context 须为 Activity。
 */
public class ContactDialog extends BaseDialog {

    public ContactDialog(Context context) {
        super(context);
        setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_contact"));
        setView(ResourceHelper.getStringById(mContext, "ssc_contact_us_title"), false, true);

        // Each value defaults to "", which hides its row in initItem.
        final String qq = SDKUtils.getSP(mContext, "customerQQ", "");
        final String tel = SDKUtils.getSP(mContext, "customerTEL", "");
        final String url = SDKUtils.getSP(mContext, "customerURL", "");
        initItem("tv_contact_qq", qq, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SDKUtils.qqChat((Activity) mContext, qq);
            }
        });
        initItem("tv_contact_tel", tel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the dialer with the number filled in, without placing the call.
                    mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
                } catch (Exception e) {
                    SSToast.showToast(mContext, tel, false, true);
                }
            }
        });
        initItem("tv_contact_url", url, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SDKUtils.openBrowser((Activity) mContext, url);
            }
        });
        // Passing a null listener leaves this row as text only.
        initItem("tv_contact_wx", SDKUtils.getSP(mContext, "wxOfficeNo", ""), null);
    }

    private void initItem(String id, String value, View.OnClickListener listener) {
        TextView tv = findViewById(ResourceHelper.getIdByName(mContext, "id", id));
        // GONE removes an empty row completely, so later rows move up.
        if (TextUtils.isEmpty(value)) {
            tv.setVisibility(View.GONE);
            return;
        }
        // append keeps whatever label text the layout already has and adds the value after it.
        tv.append(value);
        tv.setOnClickListener(listener);
    }
}
