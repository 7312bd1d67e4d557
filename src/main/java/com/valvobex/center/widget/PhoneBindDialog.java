/*
 * Lets the signed-in user bind a phone number to their account in one dialog. The user picks an
 * area code from a popup list built from the JSON array saved under the "areas" preference, enters
 * a phone number, requests a verification code, and then submits the bind. Both buttons go through
 * the shared onClick. It first checks the phone, then branches on the clicked view's id. The
 * shared field areaCode is set by the popup and read by both server calls. On a successful bind,
 * the user's cached phone is updated and saved, and the SSCenter listener is told.
 */
package com.valvobex.center.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvobex.center.SSCenter;
import com.valvobex.center.adapter.AreaListAdapter;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 手机绑定对话框。
 */
public class PhoneBindDialog extends BaseDialog implements View.OnClickListener {

  private EditText et_phone;
  private ImageView iv_clear_phone;
  private LinearLayout ll_edit;
  private EditText et_code;
  private TextView tv_acode, tv_vcode;
  private PopupWindow popupWindow; // 区号选择窗口

  /**
   * Defaults to 86 and changes only when a popup entry is picked. The strict phone pattern in
   * onClick applies only while it is 86.
   */
  private int areaCode = 86;

  public PhoneBindDialog(Context context, String desc, DialogInterface.OnDismissListener listener) {
    super(context);
    setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_phone_bind"));
    setView(ResourceHelper.getStringById(mContext, "ssc_bind_title"), false, true);
    // The description is optional; when desc is null or empty, the layout's own text stays.
    if (!TextUtils.isEmpty(desc)) {
      ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_bind_desc"))).setText(desc);
    }

    ll_edit = findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_edit"));
    et_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_phone"));
    iv_clear_phone = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_clear_phone"));
    et_code = findViewById(ResourceHelper.getIdByName(mContext, "id", "et_code"));
    tv_acode = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_area_code"));
    tv_vcode = findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_vcode"));

    tv_vcode.setOnClickListener(this);
    findViewById(ResourceHelper.getIdByName(mContext, "id", "btn_bind")).setOnClickListener(this);
    findViewById(ResourceHelper.getIdByName(mContext, "id", "rl_area_code")).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        selectAreaCode();
      }

    });
    et_phone.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      // Shows the clear icon only while there is text. Clearing through the icon fires this
      // watcher again, so the icon hides itself.
      @Override
      public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(et_phone.getText())) {
          iv_clear_phone.setVisibility(View.GONE);
        } else {
          iv_clear_phone.setVisibility(View.VISIBLE);
        }
      }

    });
    iv_clear_phone.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        et_phone.setText("");
      }

    });

    // With no listener, no dismiss listener is set here at all.
    if (listener != null) {
      setOnDismissListener(listener);
    }
  }

  public PhoneBindDialog(Context context, String desc) {
    this(context, desc, null);
  }

  public PhoneBindDialog(Context context, DialogInterface.OnDismissListener listener) {
    this(context, null, listener);
  }

  // 选择区号
  private void selectAreaCode() {
    // The popup is built once and kept in popupWindow, so later taps only hide the keyboard and
    // show the same list again.
    if (popupWindow != null) {
      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }
      // showAsDropDown places the popup below ll_edit. The negative offset of ll_edit's measured
      // height lifts it so its top lines up with ll_edit's top and it covers the input row.
      popupWindow.showAsDropDown(ll_edit, 0, -ll_edit.getMeasuredHeight());
    } else {
      final List<String> areas = new ArrayList<String>();
      try {
        // The preference holds a JSON array of strings. The empty default is not a valid array, so
        // parsing throws, the catch swallows it, and the list stays empty.
        JSONArray jsonArray = new JSONArray(SDKUtils.getSP(mContext, "areas", ""));
        if (jsonArray.length() > 0) {
          for (int i = 0; i < jsonArray.length(); i++) {
            areas.add(jsonArray.getString(i));
          }
        }
      } catch (Exception e) {
      }
      // 如果此数组为空
      if (areas.size() == 0) {
        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_area_select_tip"), false, true);
        return;
      }
      AreaListAdapter adapter = new AreaListAdapter(mContext, areas);
      ListView listView = new ListView(mContext);
      listView.setDivider(new ColorDrawable(Color.parseColor("#EEEEEE")));
      listView.setDividerHeight(1);
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // popupWindow is assigned further down, before the popup is ever shown, so it is set by
          // the time an item can be clicked.
          popupWindow.dismiss();
          // Each entry must hold a "+" followed by digits. For example, an entry "X+852" splits
          // into ["X", "852"], so areaCode becomes 852 and the label shows "+852".
          String[] parts = areas.get(position).split("\\+");
          areaCode = Integer.parseInt(parts[1]);
          tv_acode.setText("+" + areaCode);
        }

      });

      // The popup is 280 by 150 dp. Being focusable and outside-touchable, it closes when the user
      // taps outside it.
      popupWindow = new PopupWindow(listView, SDKUtils.dip2px(mContext, 280), SDKUtils.dip2px(mContext, 150));
      popupWindow.setFocusable(true);
      popupWindow.setOutsideTouchable(true);
      popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
      popupWindow.setClippingEnabled(false);

      InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
      }

      popupWindow.showAsDropDown(ll_edit, 0, -ll_edit.getMeasuredHeight());
    }
  }

  @Override
  public void onClick(View v) {
    // Requires exactly 11 digits starting with 1. For example, "12345678901" matches, while a
    // 10-digit "1234567890" fails.
    Pattern pattern = Pattern.compile("^[1][0123456789]\\d{9}$");
    String phone = et_phone.getText().toString().trim();
    if (TextUtils.isEmpty(phone)) {
      SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_phone"), false, true);
      return;
    }
    // For any area code other than 86, a non-empty trimmed number is enough.
    if (areaCode == 86 && !pattern.matcher(phone).matches()) {
      SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_phone_error"), false, true);
      return;
    }
    if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "tv_vcode")) {
      // The button stays disabled so the code cannot be requested twice at once. It is enabled
      // again on failure, or when the 60-second countdown ends.
      tv_vcode.setEnabled(false);
      UserAction.sendVCode(mContext, 2, areaCode, phone, new HttpListener() {

        @Override
        public void onResponse(JSONObject data) {
          SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_send_success"), false, true);
          //开始倒计时
          new CountDownTimer(1000 * 60, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
              // Shows whole seconds left using integer division. For example, 45500 ms left shows
              // "45s".
              tv_vcode.setText(millisUntilFinished / 1000 + "s");
            }

            @Override
            public void onFinish() {
              tv_vcode.setEnabled(true);
              tv_vcode.setText(ResourceHelper.getStringById(mContext, "ssc_send_again"));
            }
          }.start();
        }

        @Override
        public void onFailed(int code, String msg) {
          SSToast.showToast(mContext, msg, false, true);
          tv_vcode.setEnabled(true);
        }

      });
    }
    // This is a separate check rather than an else, because the code-request branch does not
    // return. A click on tv_vcode simply fails this id test.
    if (v.getId() == ResourceHelper.getIdByName(mContext, "id", "btn_bind")) {
      String code = et_code.getText().toString().trim();
      if (TextUtils.isEmpty(code)) {
        SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_hint_num"), false, true);
        return;
      }
      // Needs a current user from LoginController, since its token goes with the area code, phone
      // and code.
      UserAction.bind(mContext, LoginController.getInstance().getCurrUser().getToken(), areaCode, phone, code, new HttpListener() {

        @Override
        public void onResponse(JSONObject data) {
          // The dialog closes first, then the cached user is updated and saved before the listener
          // is called.
          dismiss();
          SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_bind_success"), false, true);
          // The phone is stored as area code, "+", then number. For example, 86 with "12345678901"
          // becomes "86+12345678901".
          LoginController.getInstance().getCurrUser().setPhone(areaCode + "+" + phone);
          DBHelper.getInstance().saveUser(LoginController.getInstance().getCurrUser());
          SSCenter.getInstance().getListener().onBandPhone(areaCode);
        }

        @Override
        public void onFailed(int code, String msg) {
          SSToast.showToast(mContext, msg, false, true);
        }

      });
    }
  }

}
