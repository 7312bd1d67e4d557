/*
 * Shows a draggable round button as a 54dp-square window in the activity's own window manager,
 * drawn by a WebView page loaded from the app's assets. Touch events move the window; on release
 * it snaps to the nearest screen edge, or opens a side panel if the finger barely moved. A shared
 * countdown timer slides the button half off its edge after three seconds without touch, and
 * `mHintLocation` records which edge so the animation, red dot and JavaScript callback all agree.
 * The constructor must run window setup before the view is added and build the timer before any
 * touch can cancel it; `removeAllWindow` tears everything down.
 */
package com.valvobex.center.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.valvobex.center.SSCenter;
import com.valvobex.center.bean.RoleBean;
import com.valvobex.utils.ResourceHelper;
import com.valvobex.utils.SDKLogger;
import com.valvobex.utils.SDKUtils;

public class FloatSideView {
    private static final String TAG = "FloatSideView";
    /**
     * Edge codes stored in `mHintLocation`; the same numbers are passed to the page's `callBack`,
     * while 0 is sent when a touch begins.
     */
    private static final int LEFT = 1;
    private static final int RIGHT = 2;
    private static final int TOP = 3;
    private static final int BOTTOM = 4;

    /**
     * The window manager of this instance's own activity.
     */
    private WindowManager wManager;
    /**
     * Current window position and size; x and y are offsets from the top-left corner because
     * gravity is START|TOP.
     */
    private WindowManager.LayoutParams wmParams;
    private Activity mActivity;
    private View mParentView;
    /**
     * Display size in pixels, read at construction and again in `onConfigurationChanged`, used for
     * edge snapping.
     */
    private int screenWidth;
    private int screenHeight;
    private Rect cutout;

    /**
     * Raw screen coordinates of the last touch event; the `Down` pair keeps the press point for
     * slop checks.
     */
    private float xInScreen;
    private float yInScreen;
    private float xDownInScreen;
    private float yDownInScreen;
    /**
     * During a move this holds the step since the previous event; on release it holds the total
     * offset from the press point.
     */
    private float movedX;
    private float movedY;

    /**
     * Starts as LEFT, matching the initial x of 0.
     */
    private int mHintLocation = LEFT;
    private WebView floatWV;
    private CountDownTimer mOutTimer;
    /**
     * True while `hideFloat` has made the view invisible; it keeps `showFloat` and `hideFloat`
     * from acting twice in a row.
     */
    private boolean isHided = false;
    /**
     * True once the idle animation has slid the button half off the edge; the next tap only brings
     * it back instead of opening the panel.
     */
    private boolean isHidedSide = false;
    /**
     * Stays null until `createRedPoint` runs, and is set to null again when the panel opens, so
     * `showRedPoint` does nothing until the dot is created again.
     */
    private View redPoint;
    private SideFragment sideFragment;
    /**
     * `sideUrl` is the base address of the panel page; `tempUrl` is the last address built from
     * it.
     */
    private String sideUrl;
    private String tempUrl;


    /**
     * The order matters: `wManager` must exist before `initFloat` adds the view, and `mOutTimer`
     * must exist before a touch reaches `floatEventDown`.
     */
    public FloatSideView(Activity activity, String accountUrl, String customerUrl, String side_url) {
        this.sideUrl = side_url;
        this.mActivity = activity;
        initFloatWindowManage();
        initFloat();
        initTimer();

        initPop(accountUrl, customerUrl);
    }

    private void initFloatWindowManage() {
        wManager = mActivity.getWindowManager();
        screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
        wmParams = new WindowManager.LayoutParams();
        wmParams.format = PixelFormat.RGBA_8888;
        // NOT_FOCUSABLE keeps key input going to the activity instead of this small window.
        wmParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.START | Gravity.TOP;
        wmParams.x = 0;
        // The button first sits on the left edge at half the screen height.
        wmParams.y = screenHeight / 2;
        wmParams.width = SDKUtils.dip2px(mActivity, 54);
        wmParams.height = SDKUtils.dip2px(mActivity, 54);
    }

    /**
     * The touch listener returns true for every event, so the page never scrolls or gets clicks;
     * all input goes to the drag handlers.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initFloat() {
        mParentView = LayoutInflater.from(mActivity).inflate(ResourceHelper.getIdByName(mActivity, "layout", "ssc_side_float_view"), null);
        floatWV = mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "game_float_wv"));
        floatWV.setVerticalScrollBarEnabled(false);
        floatWV.setHorizontalScrollBarEnabled(false);
        floatWV.setBackgroundColor(Color.TRANSPARENT);
        WebSettings webSettings = floatWV.getSettings();
        floatWV.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webSettings.setDisplayZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        floatWV.setWebViewClient(new WebViewClient());
        floatWV.loadUrl("file:///android_asset/ssc_side_float.html");
        wManager.addView(mParentView, wmParams);

        floatWV.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        floatEventDown(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        floatEventMove(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        floatEventUp(event);
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Cancels the idle timer and clears any fill-after slide, so the button is fully on screen
     * again as soon as it is pressed.
     */
    private void floatEventDown(MotionEvent event) {
        mOutTimer.cancel();
        floatWV.loadUrl("javascript:callBack(0)");
        floatWV.clearAnimation();
        if (null != redPoint) {
            redPoint.setVisibility(View.GONE);
        }
        xDownInScreen = event.getRawX();
        yDownInScreen = event.getRawY();
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();
    }

    /**
     * Movement only starts once the total drag from the press point reaches the window touch slop,
     * and only the step of each event is applied. The steps before that point are dropped, so the
     * window trails the finger by about the slop distance.
     */
    private void floatEventMove(MotionEvent event) {
        movedX = event.getRawX() - xInScreen;
        movedY = event.getRawY() - yInScreen;
        xInScreen = event.getRawX();
        yInScreen = event.getRawY();
        float touchSlop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        if ((Math.abs(xInScreen - xDownInScreen)) >= touchSlop || (Math.abs(yInScreen - yDownInScreen)) >= touchSlop) {
            wmParams.x += movedX;
            wmParams.y += movedY;
            wManager.updateViewLayout(mParentView, wmParams);
        }
    }

    /**
     * Picks the nearest edge from the release point. Example on a 1080x1920 screen, release at
     * (100, 900): left 100, right 980, top 900, bottom 1020, so the minimum is 100 and the button
     * snaps to x = 0 with LEFT. Ties go to left, then right, then top.
     */
    private void floatEventUp(MotionEvent event) {
        movedX = event.getRawX() - xDownInScreen;
        movedY = event.getRawY() - yDownInScreen;
        float touchSlop = ViewConfiguration.get(mActivity).getScaledWindowTouchSlop();
        if (Math.abs(movedX) < touchSlop && Math.abs(movedY) < touchSlop) {
            // When the button is half hidden, a tap only re-shows it, since the press already
            // cleared the animation, and restarts the timer.
            if (isHidedSide) {
                wManager.updateViewLayout(mParentView, wmParams);
                mOutTimer.start();
                isHidedSide = false;
            } else {
                // Hides the button while the panel is open; the panel's dismiss listener set in
                // `initPop` shows it again.
                hideFloat();
                showPop();
            }
        } else {
            mOutTimer.start();
            int toLeft = (int) event.getRawX();
            int toTop = (int) event.getRawY();
            int toRight = screenWidth - toLeft;
            int toBottom = screenHeight - toTop;
            int minSide = Math.min(toLeft, toRight);
            minSide = Math.min(minSide, toTop);
            minSide = Math.min(minSide, toBottom);
            if (minSide == toLeft) {
                wmParams.x = 0;
                mHintLocation = LEFT;
            } else if (minSide == toRight) {
                // Right and bottom snaps use a coordinate one pixel past the screen size rather
                // than the screen size minus the button size.
                wmParams.x = screenWidth + 1;
                mHintLocation = RIGHT;
            } else if (minSide == toTop) {
                wmParams.y = 0;
                mHintLocation = TOP;
            } else {
                wmParams.y = screenHeight + 1;
                mHintLocation = BOTTOM;
            }
            wManager.updateViewLayout(mParentView, wmParams);
        }
    }

    /**
     * Builds a single 3000 ms countdown with no useful ticks, so only `onFinish` matters, and
     * starts it right away. `start()` elsewhere restarts it from the full three seconds.
     */
    private void initTimer() {
        mOutTimer = new CountDownTimer(3000, 3000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // No animation is started once the activity is finishing or after
                // `removeAllWindow` has set the WebView to null.
                if (!mActivity.isFinishing()) {
                    if (floatWV != null) {
                        isHidedSide = true;
                        int w = floatWV.getWidth();
                        TranslateAnimation tr;
                        if (mHintLocation == LEFT) {
                            // Each edge slides half the button's width outward. The width is also
                            // used for TOP and BOTTOM, which matches the square window.
                            tr = new TranslateAnimation(0, -w / 2, 0, 0);
                        } else if (mHintLocation == RIGHT) {
                            tr = new TranslateAnimation(0, w / 2, 0, 0);
                        } else if (mHintLocation == TOP) {
                            tr = new TranslateAnimation(0, 0, 0, -w / 2);
                        } else {
                            tr = new TranslateAnimation(0, 0, 0, w / 2);
                        }
                        tr.setInterpolator(new LinearInterpolator());
                        tr.setDuration(500);
                        // Fill-after keeps the half-hidden offset after the 500 ms animation ends,
                        // until `floatEventDown` clears it.
                        tr.setFillAfter(true);
                        tr.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // Tells the page which edge the button is tucked into (1–4), then
                                // redraws the dot for that edge.
                                floatWV.loadUrl("javascript:callBack(" + mHintLocation + ")");
                                showRedPoint();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        floatWV.startAnimation(tr);
                    }
                }
            }
        };
        mOutTimer.start();
    }

    /**
     * Returns the height of the first cutout bounding rectangle in portrait orientation on Android
     * P and later. In landscape, on older versions or with no cutout it returns 0.
     */
    private int getCutoutArea() {
        Rect currentArea = new Rect(0, 0, 0, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = mActivity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
            if (null != cutout) {
                currentArea = cutout.getBoundingRects().get(0);
                SDKLogger.d(TAG, "cutoutArea=" + currentArea.flattenToString());
            }

        }
        int area = 0;
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            area = currentArea.height();
        }
        return area;
    }

    /**
     * Re-reads the display size after rotation and re-pins the button to the right or bottom edge
     * with the new size. Left and top positions are already 0; the other coordinate is kept as it
     * was.
     */
    public void onConfigurationChanged() {
        screenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        screenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
        if (mHintLocation == RIGHT) {
            wmParams.x = screenWidth + 1;
        }
        if (mHintLocation == BOTTOM) {
            wmParams.y = screenHeight + 1;
        }
        wManager.updateViewLayout(mParentView, wmParams);
    }

    /**
     * 显示
     */
    public void showFloat() {
        // Also restarts the idle timer, so a re-shown button tucks away again after three seconds.
        if (mParentView != null && isHided) {
            mOutTimer.start();
            mParentView.setVisibility(View.VISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }

    /**
     * 隐藏
     */
    public void hideFloat() {
        // Cancels the timer so the slide animation cannot run while the button is invisible.
        if (mParentView != null && !isHided) {
            mOutTimer.cancel();
            mParentView.setVisibility(View.INVISIBLE);
            wManager.updateViewLayout(mParentView, wmParams);
            isHided = !isHided;
        }
    }

    /**
     * 创建小红点
     */
    public void createRedPoint() {
        if (mParentView == null) {
            return;
        }
        redPoint = mParentView.findViewById(ResourceHelper.getIdByName(mActivity, "id", "float_red_point"));
        showRedPoint();
    }

    /**
     * Places a 12dp dot near the inner corner for the current edge, using 10dp and 20dp margins,
     * then makes it visible.
     */
    private void showRedPoint() {
        if (redPoint == null) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SDKUtils.dip2px(mActivity, 12), SDKUtils.dip2px(mActivity, 12));
        switch (mHintLocation) {
            case LEFT:
                layoutParams.topMargin = SDKUtils.dip2px(mActivity, 10);
                layoutParams.leftMargin = SDKUtils.dip2px(mActivity, 20);
                break;
            case RIGHT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                layoutParams.topMargin = SDKUtils.dip2px(mActivity, 10);
                layoutParams.rightMargin = SDKUtils.dip2px(mActivity, 20);
                break;
            case TOP:
                layoutParams.topMargin = SDKUtils.dip2px(mActivity, 20);
                layoutParams.leftMargin = SDKUtils.dip2px(mActivity, 10);
                break;
            case BOTTOM:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.bottomMargin = SDKUtils.dip2px(mActivity, 20);
                layoutParams.leftMargin = SDKUtils.dip2px(mActivity, 10);
                break;
        }
        redPoint.setLayoutParams(layoutParams);
        redPoint.setBackgroundResource(ResourceHelper.getIdByName(mActivity, "drawable", "ssc_red_point"));
        redPoint.setVisibility(View.VISIBLE);
    }

    public void removeAllWindow() {
        // Nothing is removed once the view has left the window manager; a finishing or destroyed
        // activity's view still in it is removed.
        if (mActivity == null || mParentView.getParent() == null) {
            return;
        }
        // Teardown runs on the UI thread: it closes the panel, stops the timer and empties the
        // WebView before destroying it. The window is removed last, with `removeViewImmediate`.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (sideFragment != null && sideFragment.isShow()) {
                    sideFragment.dismissAllowingStateLoss();
                }
                mOutTimer.cancel();

                if (floatWV != null) {
                    floatWV.loadUrl("about:blank");
                    floatWV.stopLoading();
                    floatWV.setWebChromeClient(null);
                    floatWV.setWebViewClient(null);
                    floatWV.removeAllViews();
                    if (floatWV.getParent() != null) {
                        ((ViewGroup) floatWV.getParent()).removeView(floatWV);
                    }
                    floatWV.setTag(null);
                    floatWV.clearHistory();
                    floatWV.clearFormData();
                    floatWV.clearCache(true);
                    floatWV.destroy();
                    floatWV = null;
                }

                wManager.removeViewImmediate(mParentView);
                mParentView = null;
            }
        });
    }

    /**
     * The panel is built once and reused; its arguments carry the account and customer addresses.
     */
    private void initPop(String accountUrl, String customerUrl) {
        sideFragment = new SideFragment();
        Bundle bundle = new Bundle();
        bundle.putString("accountUrl", accountUrl);
        bundle.putString("customerUrl", customerUrl);
        sideFragment.setArguments(bundle);
        sideFragment.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                showFloat();
            }
        });
    }

    private void showPop() {
        RoleBean roleBean = SSCenter.getInstance().getRoleBean();
        tempUrl = sideUrl;
        if (roleBean != null) {
            // Role details are appended starting with "&", with no "?" added; without a role, the
            // base `sideUrl` is used as it is.
            tempUrl = tempUrl + "&happy=" + "1" + "&roleId=" + roleBean.getRoleId() + "&serverId=" + roleBean.getServerId();
        }
        SDKLogger.d(TAG,"webUrl: " + tempUrl);
        // The built address is passed to the panel's `show`, and the activity's fragment manager
        // hosts it.
        sideFragment.show(mActivity.getFragmentManager(), tempUrl);

        // Only drops the reference; the dot was already hidden by `floatEventDown`.
        if (mParentView != null && redPoint != null) {
            redPoint = null;
        }
    }

    /**
     * Opens the panel from code rather than from a tap. Unlike `showPop`, it leaves the button
     * visible and the timer running.
     */
    public void showPopByWin(String winID) {
        RoleBean roleBean = SSCenter.getInstance().getRoleBean();
        tempUrl = sideUrl;
        if (roleBean != null) {
            tempUrl = tempUrl + "&happy=" + "1" + "&roleId=" + roleBean.getRoleId() + "&serverId=" + roleBean.getServerId();
        }
        // winID is appended with no separator, with or without a role.
        tempUrl = tempUrl + winID;
        SDKLogger.d(TAG,"webUrl: " + tempUrl);
        sideFragment.show(mActivity.getFragmentManager(), tempUrl);

        // The dot is hidden here because no touch has hidden it before this call.
        if (mParentView != null && redPoint != null) {
            redPoint.setVisibility(View.GONE);
            redPoint = null;
        }
    }


}
