/*
 * Shows a small draggable icon as an extra window in the activity's own WindowManager, with a
 * popup menu that opens beside it. Touch events on the icon drive dragging. A tap toggles the
 * menu, and a release after a drag snaps the icon to the nearer side edge. A three-second
 * CountDownTimer, restarted after each interaction, fades the icon and slides it half out toward
 * that edge, then detaches the touch listener. The next tap reaches the icon's click listener,
 * which restores it and reattaches dragging. Menu items open WebActivity with one of the two URLs,
 * show a copy-and-open dialog, or open settings, and a long press on the settings item asks to log
 * out.
 */
package com.valvobex.center.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.valvobex.center.SSCenter;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

/**
 * The class itself is the click listener for the menu items wired in initFloatMenu.
 */
public class FloatView implements OnClickListener{

    private static final String TAG = "FloatView";
    /**
     * The window manager of this FloatView's own activity.
     */
    private WindowManager wManager;
    private ImageView floatIV;
    private View.OnTouchListener touchListener;
    private int screenWidth;
    /**
     * Side the icon last snapped to. It picks the slide direction in the timer and the side the
     * popup opens on. It starts as LEFT to match the initial x of 0.
     */
    private int mHintLocation = LEFT;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    /**
     * Raw screen coordinates. The Down values stay fixed for a gesture, the InScreen values track
     * the last event, and movedX and movedY hold whichever delta the current handler needs.
     */
    private float xInScreen, yInScreen, movedX, movedY, xDownInScreen, yDownInScreen;
    /**
     * Created and started by initTimer. Touch, click, show and hide handlers cancel or restart it,
     * so it must exist before any of them run.
     */
    private CountDownTimer mOutTimer;

    private WindowManager.LayoutParams wmParams;
    private String accountUrl;
    private String customerUrl;

    private View mParentView;
    private Activity mActivity;
    private Rect cutout;
    private boolean isHided = false;
    private PopupWindow mPopupWindow;
    private View popMainView;

    private String wxOfficeNo;

    /**
     * The init calls run in this order because addView in initFloat needs wmParams, and the popup
     * in initFloatMenu is only built once floatIV is set.
     */
    public FloatView(Activity activity, String accountUrl, String customerUrl) {
        this.mActivity = activity;
        this.accountUrl = accountUrl;
        this.customerUrl = customerUrl;
        // If SDKUtils.getSP yields an empty value, the menu entry for it is hidden in
        // initFloatMenu.
        wxOfficeNo = SDKUtils.getSP(activity, "wxOfficeNo", "示例公众号");
        initFloatWindowManage();
        initFloat();
        initFloatMenu();
        initTimer();
    }

    @SuppressLint("ResourceType")
    private void initFloatWindowManage() {
        wManager = mActivity.getWindowManager();
        Resources resources = mActivity.getResources();
        screenWidth = resources.getDisplayMetrics().widthPixels;
        int screenHeight = resources.getDisplayMetrics().heightPixels;
        wmParams = new WindowManager.LayoutParams();
        wmParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE keeps key input going to the activity window instead of this small
        // window.
        wmParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With START and TOP gravity, x and y are offsets from the top-left corner. For example, a
        // screen height of 1920 places the icon 960px down at the left edge.
        wmParams.gravity = Gravity.START | Gravity.TOP;
        wmParams.x = 0;
        wmParams.y = screenHeight / 2;
        // The window is a 54dp square, for example 162px at density 3. openMenu widens it, and the
        // popup's dismiss listener sets the width back to this value.
        wmParams.width = SDKUtils.dip2px(mActivity,54);
        wmParams.height = SDKUtils.dip2px(mActivity,54);
    }

    // 创建悬浮窗
    @SuppressLint("ClickableViewAccessibility")
    private void initFloat() {
        mParentView = LayoutInflater.from(mActivity).inflate(ResourceHelper.getIdByName(mActivity, "layout", "ssc_float_view"), null);
        floatIV = mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "game_float_iv"));
        wManager.addView(mParentView, wmParams);
        touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // 手机屏幕触摸事件
                        floatEventDown(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        // 手机屏幕触摸事件
                        floatEventUp(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // 手机屏幕触摸事件
                        floatEventMove(event);
                        break;
                }
                // Returning true consumes every event, so the click listener below only fires
                // while the timer's onFinish has detached this touch listener.
                return true;
            }
        };

        // 对悬浮窗设置触摸监听事件
        floatIV.setOnTouchListener(touchListener);
        floatIV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a zero-distance translate replaces the faded, half-slid animation left
                // by onFinish. The icon is drawn again at its full position and opacity.
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 0);
                animation.setDuration(1000);
                animation.setFillAfter(true);
                floatIV.startAnimation(animation);
                // Restores the two backgrounds that onFinish cleared.
                mParentView.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ssc_bg_float"));
                mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "ssc_float_layout")).setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ssc_bg_float_menu"));
                wManager.updateViewLayout(mParentView, wmParams);
                floatIV.setOnTouchListener(touchListener);
                mOutTimer.start();
            }
        });
    }

    private void floatEventDown(MotionEvent event) {
        // Cancelling here keeps the collapse animation from firing in the middle of a gesture.
        mOutTimer.cancel();
        xInScreen = xDownInScreen = event.getRawX();
        yInScreen = yDownInScreen = event.getRawY();
    }

    // 当手指拖动悬浮窗时，悬浮窗的位置也会跟着变化
    private void floatEventMove(MotionEvent event) {
        // 手机屏幕触摸点的位置坐标
        movedX = event.getRawX() - xInScreen;
        // This is the delta since the previous move event, not since the down event.
        movedY = event.getRawY() - yInScreen;

        xInScreen = event.getRawX();
        yInScreen = event.getRawY();
        // 计算系统认为是拖动操作的最小距离
        int touchSlop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        // Slop is measured from the down point, but once it is passed only the latest delta is
        // applied. With a slop of 8, a down at x=100 and moves to 105 and then 110, the window
        // shifts by 5, not 10.
        if (Math.abs(xInScreen - xDownInScreen) >= touchSlop || Math.abs(yInScreen - yDownInScreen) >= touchSlop) {
            // 当前手指移动的距离大于最小距离

            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }

            // Compound assignment truncates the float delta to int, so a delta of 2.7 moves the
            // window 2px.
            wmParams.x += movedX;
            wmParams.y += movedY;
            // 刷新显示悬浮窗
            wManager.updateViewLayout(mParentView, wmParams);
        }
    }

    // 当手指抬起时，悬浮窗紧靠较近一侧的屏幕边缘
    private void floatEventUp(MotionEvent event) {
        // Unlike in floatEventMove, this is the total distance from the down point, used to tell a
        // tap from a drag.
        movedX = event.getRawX() - xDownInScreen;
        movedY = event.getRawY() - yDownInScreen;
        int touchSlop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        if (Math.abs(movedX) < touchSlop && Math.abs(movedY) < touchSlop) {
            // 当前手指移动的距离小于最小距离，认为是点击事件，打开弹窗
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            } else {
                openMenu();
            }
        } else {
            // 当前手指移动的距离大于最小距离，拉动悬浮窗的位置变化

            // 拉动完成后自动复位
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            } else {
                // When a popup was open, its dismiss listener restarts the timer instead, so it is
                // only started here otherwise.
                mOutTimer.start();
            }
            // 抬起手指时，悬浮窗的位置
            if ((int) event.getRawX() < screenWidth / 2) {
                // 处于手机屏幕左侧
                wmParams.x = 0;
                mHintLocation = LEFT;
            } else {
                // 处于手机屏幕右侧
                wmParams.x = screenWidth + 1;
                mHintLocation = RIGHT;
            }

            wManager.updateViewLayout(mParentView, wmParams);
        }
    }

    /**
     * Inflates the menu, routes item clicks to onClick, and builds the PopupWindow once. It needs
     * initFloat to have run first, because the popup is skipped while floatIV is null.
     */
    private void initFloatMenu() {
        popMainView = LayoutInflater.from(mActivity).inflate(ResourceHelper.getIdByName(mActivity, "layout", "ssc_float_menu"), null);
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll1")).setOnClickListener(this);
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll2")).setOnClickListener(this);
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_rl")).setOnClickListener(this);
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll4")).setOnClickListener(this);
        // The long press dismisses the menu before showing the confirm dialog. Only the confirm
        // button triggers logout.
        popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll4")).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mPopupWindow != null && mPopupWindow.isShowing()) {
                    mPopupWindow.dismiss();
                }
                NormalDialog normalDialog = new NormalDialog(mActivity, ResourceHelper.getStringById(mActivity, "ssc_logout_tips"),
                        ResourceHelper.getStringById(mActivity, "ssc_left_no"), null,
                        ResourceHelper.getStringById(mActivity, "ssc_right_ok"), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SSCenter.getInstance().logout();
                    }
                });
                normalDialog.show();
                // Returning true consumes the long press, so the normal click on this item does not
                // also run on release.
                return true;
            }
        });
        if (TextUtils.isEmpty(wxOfficeNo)) {
            popMainView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_menu_rl")).setVisibility(View.GONE);
        }

        if (mPopupWindow == null && floatIV != null) {
            mPopupWindow = new PopupWindow(popMainView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable plus outside-touchable with a background drawable lets a touch outside the
            // popup dismiss it.
            mPopupWindow.setFocusable(true);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Clipping is disabled so the popup may extend past the screen bounds when the icon
            // sits near an edge.
            mPopupWindow.setClippingEnabled(false);
            // Every dismissal, whether from a tap, a drag, a menu click or a configuration change,
            // lands here. It undoes openMenu by restoring the 54dp width, rotating the icon back,
            // and restarting the collapse timer.
            mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    wmParams.width = SDKUtils.dip2px(mActivity,54);
                    wManager.updateViewLayout(mParentView, wmParams);

                    RotateAnimation ra = new RotateAnimation(0, -270, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                    ra.setInterpolator(new LinearInterpolator());
                    ra.setDuration(300);
                    ra.setFillAfter(true);
                    floatIV.startAnimation(ra);
                    mOutTimer.start();
                }
            });
        }
    }

    /**
     * Rotates the icon and widens the window to hold both the icon and the menu. It then pins the
     * icon to the window side matching mHintLocation and shows the popup next to it.
     */
    private void openMenu() {
        RotateAnimation ra = new RotateAnimation(0, 270, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        ra.setInterpolator(new LinearInterpolator());
        ra.setDuration(300);
        ra.setFillAfter(true);
        floatIV.startAnimation(ra);

        // Measuring with UNSPECIFIED gives the natural sizes even before the popup has been shown.
        floatIV.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popMainView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        //告诉windowmanager整个布局的宽度
        wmParams.width = floatIV.getMeasuredWidth() + popMainView.getMeasuredWidth() + SDKUtils.dip2px(mActivity, 10);
        wManager.updateViewLayout(mParentView, wmParams);

        int x = 0;
        // showAsDropDown places the popup below its anchor, so shifting it up by the icon height
        // aligns its top with the icon's top.
        int y = -floatIV.getMeasuredHeight();
        // On the left, the icon stays at the window start and the popup is offset right by the
        // icon width. On the right, the icon moves to the window end and the popup is shifted left
        // by its own width.
        if (mHintLocation == LEFT) {
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) floatIV.getLayoutParams();
            iconParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            x = floatIV.getMeasuredWidth();
        } else {
            RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) floatIV.getLayoutParams();
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            iconParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            x = -popMainView.getMeasuredWidth();
        }
        mPopupWindow.showAsDropDown(floatIV, x, y);
    }

    // 悬浮窗一段时间后自动复位，靠近屏幕边界一部分位置
    private void initTimer() {
        // Total time and interval are both 3000ms, so onTick does nothing and only onFinish
        // matters.
        mOutTimer = new CountDownTimer(3 * 1000, 3 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The isFinishing check stops the collapse from running on a closing activity.
                if (!mActivity.isFinishing() && floatIV != null) {
                    mParentView.setBackground(null);
                    mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "ssc_float_layout")).setBackground(null);

                    int width = floatIV.getWidth();
                    //平移动画
                    TranslateAnimation translate;
                    if (mHintLocation == LEFT) {
                        // The slide is half the icon width toward the snapped edge, for example
                        // -81px for a 162px icon. Only the drawing moves, not wmParams.
                        translate = new TranslateAnimation(0, -width / 2, 0, 0);
                    } else {
                        translate = new TranslateAnimation(0, width / 2, 0, 0);
                    }
                    //alpha动画
                    AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.5f);
                    //动画集合
                    AnimationSet set = new AnimationSet(true);
                    set.addAnimation(translate);
                    set.addAnimation(alpha);
                    set.setInterpolator(new LinearInterpolator());
                    set.setDuration(500);
                    set.setFillAfter(true);

                    floatIV.startAnimation(set);
                    // Detaching the touch listener lets the next tap reach the click listener set
                    // in initFloat.
                    floatIV.setOnTouchListener(null);
                }
            }
        };

        mOutTimer.start();
    }

    @Override
    public void onClick(View v) {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }

        // One Intent is prepared up front. The branches compare against ids resolved by name, and
        // only the branch for the clicked item starts an activity or dialog.
        Intent intent = new Intent(mActivity, WebActivity.class);
        if (v.getId() == ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll1")) {
            intent.putExtra("url", accountUrl);
            mActivity.startActivity(intent);
        }
        if (v.getId() == ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll2")) {
            intent.putExtra("url", customerUrl);
            mActivity.startActivity(intent);
        }
        if (v.getId() == ResourceHelper.getIdByName(mActivity, "id", "float_menu_rl")) {
            String tips;
            try {
                // If this block throws, for example because the clipboard service is null and
                // setPrimaryClip fails, the tips1 text is shown instead and nothing is copied.
                tips = ResourceHelper.getStringById(mActivity, "ssc_start_wx_tips2").replace("示例公众号", wxOfficeNo );
                ClipboardManager manager = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText(null, wxOfficeNo);
                manager.setPrimaryClip(clipData);
            } catch (Exception e) {
                tips = ResourceHelper.getStringById(mActivity, "ssc_start_wx_tips1").replace("示例公众号", wxOfficeNo);
            }
            NormalDialog normalDialog = new NormalDialog(mActivity, tips, ResourceHelper.getStringById(mActivity, "ssc_cancel"), null, ResourceHelper.getStringById(mActivity, "ssc_open"), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog's confirm button hands off to SDKUtils.startWXClient.
                    SDKUtils.startWXClient(mActivity);
                }
            });
            normalDialog.show();
        }
        if (v.getId() == ResourceHelper.getIdByName(mActivity, "id", "float_menu_ll4")) {
            SettingDialog dialog = new SettingDialog(mActivity);
            dialog.show();
        }
    }

    /**
     * Returns the height of the first cutout bounding rect in portrait. It returns 0 in other
     * orientations, below API 28, or when the display reports no cutout.
     */
    private int getCutoutArea() {
        Rect cutoutArea = new Rect(0, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout displayCutout = mActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (displayCutout != null) {
                cutoutArea = displayCutout.getBoundingRects().get(0);
                SDKLogger.d(TAG, "cutoutArea=" + cutoutArea.flattenToString());
            }
        }
        int orientation = mActivity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return cutoutArea.height();
        }
        return 0;
    }

    /**
     * Must be called by the host on configuration changes. It closes the menu, re-reads the screen
     * width, and re-snaps a right-side icon. Left-side icons keep x=0, and y is left unchanged.
     */
    public void onConfigurationChanged() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }

        screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        if (mHintLocation == RIGHT) {
            wmParams.x = screenWidth + 1;
        }

        wManager.updateViewLayout(mParentView, wmParams);
    }

    public void showFloat() {
        // The isHided flag makes repeated show or hide calls do nothing. Show restarts the
        // collapse timer, and hide cancels it so the animation never runs on an invisible icon.
        if (isHided) {
            mOutTimer.start();
            mParentView.setVisibility(View.VISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }

    public void hideFloat() {
        if (!isHided) {
            mOutTimer.cancel();
            mParentView.setVisibility(View.INVISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }

    public void removeAllWindow() {
        // The timer is cancelled first so onFinish cannot touch the view after it is removed. The
        // view is removed while it is still in the window manager, also when the activity is
        // finishing or being destroyed.
        mOutTimer.cancel();
        // Returns early when the view is no longer attached to a window.
        if (mActivity == null || mParentView.getParent() == null) {
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wManager.removeViewImmediate(mParentView);
            }
        });
    }
}
