/*
 * Helpers shared by the centre tests, on top of GameTestBase's game start, server, heard list and
 * waitFor. Views are looked up by resource name across every window on screen and driven by click,
 * tap and type. click and tap run the main looper afterwards, so the UI settles before the next
 * assert. The tests set server flags first, then call startMotherPackage or visitorLogin, then act
 * on views.
 */
package com.valvobex.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.dalneria.qyzj.GameTestBase;
import com.dalneria.qyzj.MainActivity;
import com.valvobex.center.widget.WebActivity;
import com.valvobex.psdk.plugin.PluginFactory;
import com.valvobex.utils.ResourceHelper;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The account centre's tests: views found on screen by id, the server's clock, real name, logout.
 * startMotherPackage runs it as the mother package: the config names no channel user or pay
 * plugin, so SSPUser and SSPPay build SSCUser(0) and SSCPay when the game starts.
 */
abstract class CentreTestBase extends GameTestBase {
    /**
     * Set by startMotherPackage and null until then, so webPage and the tests need that call
     * first.
     */
    protected MainActivity game;

    protected void startMotherPackage() {
        // The entries are removed before startGame because the plugins are built when the game
        // starts.
        ArrayMap<Integer, String> plugins = ReflectionHelpers.getField(PluginFactory.getInstance(), "pluginClasses");
        plugins.remove(1);
        plugins.remove(2);
        game = startGame();
        hearGame();
    }

    /** Mother package, then the visitor auto-login (no saved user, visitor login on). */
    protected void visitorLogin() {
        // Both flags must be set before the game starts, since the login that follows reads them
        // from the server.
        server.tourist = true;
        server.touristAutoLogin = true;
        startMotherPackage();
        game.login();
        waitFor("centre login", () -> unityGot("loginSuccess"));
    }

    /** Records the centre's SDKListener calls in heard too (onBandPhone reaches no game callback). */
    protected void hearCentre() {
        // The recorder wraps the listener already set, so calls still reach it as well as being
        // recorded.
        ReflectionHelpers.setField(SSCenter.getInstance(), "mListener",
                recorder(SDKListener.class, SSCenter.getInstance().getListener()));
    }

    /** Fills in the real-name dialog on screen and waits until the server's answer closes it. */
    protected void verify(String idNumber) {
        type("ssc_et_name", "张三");
        type("ssc_et_id_num", idNumber);
        click("ssc_btn_id_bind");
        // The dialog counts as closed once its name field is no longer shown.
        waitFor("id verified", () -> onScreen("ssc_et_name") == null);
    }

    protected void assertLoggedOut() {
        assertTrue(unityGot("onSwitchAccount"));
        assertTrue(heard.contains("onLogout[1000]"));
        assertEquals(SSCenter.Status.Logouted, SSCenter.getInstance().getStatus());
        assertNull(onScreen("game_float_iv"));
    }

    /** Server clock at that local hour of 2025-06-01 (ages and night refusals follow it). */
    protected void serverHour(int hour) {
        ZoneId zone = ZoneId.systemDefault();
        // With a zone of UTC+8, 00:00Z is 08:00 local on June 1; withHour(12) gives 12:00 local,
        // which is 04:00Z.
        server.clock = Clock.fixed(Instant.parse("2025-06-01T00:00:00Z").atZone(zone).withHour(hour).toInstant(), zone);
    }

    protected static String str(String name) {
        return ResourceHelper.getStringById(RuntimeEnvironment.getApplication(), name);
    }

    /** A view with that id in a window on screen (activity, dialog, popup or float), or null. */
    protected static View onScreen(String name) {
        int id = ResourceHelper.getIdByName(RuntimeEnvironment.getApplication(), "id", name);
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Walks the windows from the last added down, so a dialog or popup on top wins over the
        // activity beneath it. Hidden views are skipped, so a closed dialog's field reads as null.
        for (int i = roots.size() - 1; i >= 0; i--) {
            View v = roots.get(i).findViewById(id);
            if (v != null && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    protected static String text(String name) {
        View v = onScreen(name);
        // Gives null when the view is not on screen, and throws ClassCastException if it is not a
        // TextView.
        return v == null ? null : ((TextView) v).getText().toString();
    }

    /**
     * Does not idle the looper, and throws NullPointerException when the view is not on screen.
     */
    protected static void type(String name, String text) {
        ((TextView) onScreen(name)).setText(text);
    }

    protected static void click(String name) {
        // Throws NullPointerException when the view is not shown, which fails the test at the
        // click.
        onScreen(name).performClick();
        idle();
    }

    /**
     * Sends a down and an up at point (1,1) with the same timestamp, for views that react to touch
     * events rather than performClick, such as the float icon.
     */
    protected static void tap(String name) {
        View v = onScreen(name);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    protected static void minutes(int n) {
        // Advances the main looper's clock by n minutes, running the delayed tasks that fall due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(n));
    }

    /** The url of the WebActivity the game activity started last. */
    protected String webPage() {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // started activity, or null.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }
}
