/*
 * Runs real-name verification for the signed-in user: a Chinese-character name and an 18-character
 * ID number are checked locally, then sent to the server. On success it stores the returned age,
 * resets the logged-in time, saves the user and applies the returned anti-addiction mode. It
 * reports 1000 to the SSCenter listener when dismissed after success. The dialog cannot be
 * cancelled. It closes through the title buttons, success, or an anti-verify failure that logs the
 * user out. When two reward preferences are set, it also shows a reward text and a spinning icon
 * that is replaced by an image loaded from a URL.
 */
package com.valvobex.center.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.center.SSCenter;
import com.valvobex.center.controller.DBHelper;
import com.valvobex.center.controller.LoginController;
import com.valvobex.center.controller.ThirdLoginController;
import com.valvobex.center.controller.UserAction;
import com.valvobex.utils.IdcardNoValidateUtil;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKUtils;
import com.valvobex.utils.http.HttpListener;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证对话框。
 */
public class RealNameDialog extends BaseDialog {

  /**
   * Set before dismiss() on success, so the dismiss listener can read it.
   */
  private boolean isSuccess = false; // 认证是否成功
  /**
   * Tracks whether the ID field shows plain text. It starts hidden, so the first icon tap reveals
   * it.
   */
  private boolean showID = false;

  public RealNameDialog(Context context, View.OnClickListener listener) {
    super(context);
    setContentView(ResourceHelper.getIdByName(mContext, "layout", "ssc_id_verify"));
    // The two setView flags are swapped depending on whether a right-button listener was given.
    if (listener == null) {
      setView(ResourceHelper.getStringById(mContext, "ssc_real_name_title"), true, false);
    } else {
      setView(ResourceHelper.getStringById(mContext, "ssc_real_name_title"), false, true);
    }
    // Back presses and outside taps do not close the dialog, so the user must finish, use a title
    // button, or hit an anti-verify failure.
    setCancelable(false);
    
    setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        // Only a success reports 1000. Closing any other way reports nothing here.
        if (isSuccess) {
          if (SSCenter.getInstance().getListener() != null) {
            SSCenter.getInstance().getListener().onRealName(1000);
          } else if (SSCenter.getInstance().getListener() != null) {
            SSCenter.getInstance().getListener().onRealName(1001);
          }
        }
      }

    });

    String rewardsUrl = SDKUtils.getSP(mContext, "rewardsUrl", "");
    String rewardsDesc = SDKUtils.getSP(mContext, "rewardsDesc", "");
    // The reward row appears only when both the URL and the description preferences are non-empty.
    if (!TextUtils.isEmpty(rewardsUrl) && !TextUtils.isEmpty(rewardsDesc)) {
      findViewById(ResourceHelper.getIdByName(mContext, "id", "ll_idRewards")).setVisibility(View.VISIBLE);
      ((TextView) findViewById(ResourceHelper.getIdByName(mContext, "id", "tv_rewards_desc"))).setText(rewardsDesc);
      // 显示奖励图标
      final ImageView rewardsImg = findViewById(ResourceHelper.getIdByName(mContext, "id", "img_rewards"));
      // The icon spins around its own center, one full turn every 1500 ms, without end until the
      // image arrives and clearAnimation runs.
      RotateAnimation ra = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f); 
      ra.setInterpolator(new LinearInterpolator());  
      ra.setDuration(1500);// 设置动画时间
      ra.setRepeatCount(Animation.INFINITE);
      rewardsImg.startAnimation(ra);

      // 加载图片
      new ThirdLoginController.LoadThumbImgTask(
          mContext, 
          rewardsUrl, 
          1, 
          new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
              // A negative what leaves the spinner running and the icon unchanged.
              if (msg.what<0) {
                return false;
              }
      
              Bitmap bm=(Bitmap) msg.obj;
              rewardsImg.clearAnimation();
              rewardsImg.setImageBitmap(bm);
              return false;
            }

        }))
          .start();

    }

    findViewById(ResourceHelper.getIdByName(mContext, "id", "title_left")).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Closing through the left title button logs the user out. isSuccess is still false, so no
        // result is reported.
        dismiss();
        SSCenter.getInstance().logout();
      }

    });

    findViewById(ResourceHelper.getIdByName(mContext, "id", "title_right")).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The dialog closes first, then the click is passed on to the listener given to the
        // constructor.
        dismiss();
        listener.onClick(v);
      }

    });

    final EditText et_name = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_et_name"));
    final EditText et_id = findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_et_id_num"));
    findViewById(ResourceHelper.getIdByName(mContext, "id", "ssc_btn_id_bind")).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        String realName = et_name.getText().toString().trim();
        // Only characters from this class are allowed, so Latin letters, digits and spaces fail.
        // Because {0,} also matches an empty string, emptiness is checked separately.
        Pattern p = Pattern.compile("^[\u4E00-\u9FA5.·\u36C3\u4DAE]{0,}$");
        if (TextUtils.isEmpty(realName) || !p.matcher(realName).matches()) {
          SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_real_name_hint"), false, true);
          return;
        }
        
        String idCardNo = et_id.getText().toString().trim();
        // The trimmed ID must be non-empty and pass is18ByteIdCardComplex before any request is
        // sent.
        if (TextUtils.isEmpty(idCardNo) || !IdcardNoValidateUtil.is18ByteIdCardComplex(idCardNo)) {
          SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_id_card_hint"), false, true);
          return;
        }
        
        UserAction.idVerify(mContext, LoginController.getInstance().getCurrUser().getToken(), realName, idCardNo, new HttpListener(){

          @Override
          public void onResponse(JSONObject data) throws JSONException {
            // 提示实名认证成功。
            SSToast.showToast(mContext, ResourceHelper.getStringById(mContext, "ssc_real_name_success"), false, true);
      
            // Order matters: setting isSuccess before dismiss() makes the dismiss listener report
            // 1000.
            isSuccess = true;
            dismiss();

            // getInt throws a JSONException if "age" is missing, which stops the rest of this
            // handler. The two flags below use optInt and fall back to 0 instead.
            LoginController.getInstance().getCurrUser().setAge(data.getInt("age")); // 更新缓存年龄
            // A logged-in time of 0 is saved to the user, and the time record is updated in the
            // database as well.
            LoginController.getInstance().getCurrUser().setLoginedTime(0); // 清空防沉迷登录时长
            DBHelper.getInstance().saveUser(LoginController.getInstance().getCurrUser());
            DBHelper.getInstance().updateLoginedTime(LoginController.getInstance().getCurrUser());
            // 按返回的防沉迷模式处理。
            JSONObject antiParams = new JSONObject();
            antiParams.put("antiAddicationMode", data.optInt("antiAddicationMode"));
            antiParams.put("isHoliday", data.optInt("isHoliday"));
            // The cast needs the dialog's context to be an Activity.
            LoginController.getInstance().doAntiAddiction(((Activity) mContext), antiParams);

          }

          @Override
          public void onFailed(int code, String msg) {
            // CODE_ANTI_VERIFY closes the dialog and logs the user out. Any other failure only
            // shows the message and keeps the dialog open to retry.
            if (code == UserAction.CODE_ANTI_VERIFY) {
              // 退回到登录
              dismiss();
              SSToast.showToast(mContext, msg, true, true); 
              SSCenter.getInstance().logout();                    
            } else {
              SSToast.showToast(mContext, msg, false, true);
            }
          }
      
        });
      }

    });

    final ImageView iv_show_id = findViewById(ResourceHelper.getIdByName(mContext, "id", "iv_show_id"));
    iv_show_id.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (showID) {
          showID = false;
          // Password variation masks the ID, while visible-password shows it; both keep plain text
          // class input.
          et_id.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
          // Changing the input type can reset the cursor, so it is moved back to the end of the
          // text.
          et_id.setSelection(et_id.length());
          iv_show_id.setImageResource(ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_hide_pwd"));
        } else {
          showID = true;
          et_id.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
          et_id.setSelection(et_id.length());
          iv_show_id.setImageResource(ResourceHelper.getIdByName(mContext, "drawable", "ssc_ic_show_pwd"));
        }
      }

    });

  }
  
}
