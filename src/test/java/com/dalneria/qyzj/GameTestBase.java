/*
 * Gives each Robolectric test a fresh platform. Before a test it saves the default
 * uncaught-exception handler and starts a PlatformServer on the port taken from DOMAIN. After the
 * test it stops the server, restores the handler, clears Unity messages and the pay flag, and
 * nulls the SDK singletons and login statics by reflection. Helpers start the game, record
 * listener calls into heard, and pump the main looper while waiting on conditions that depend on
 * background HTTP. hearGame only works once startGame has let the SDK set its listener.
 */
package com.dalneria.qyzj;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbbtgo.supersdk.common.model.ChudianSDK;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.unity3d.player.UnityPlayer;
import com.valvobex.center.controller.ThirdLoginController;
import com.valvobex.center.widget.MainLoginDialog;
import com.valvobex.psdk.GameListener;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.plugin.PluginFactory;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.PlatformServer;

/**
 * Robolectric is the app's host: each test gets the real SSPApplication from the manifest, the
 * platform server's stand-in on the DOMAIN port, and clean SDK singletons afterwards (they live as
 * long as the sandbox, across tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    protected PlatformServer server;
    /** The controller of the game activity startGame() started last. */
    protected ActivityController<MainActivity> gameController;
    /** What the game's listener heard since hearGame(), e.g. "onPay[1000, cp1]". */
    protected final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * The default handler from before the test; restoring it keeps a crash handler installed
     * during one test from handling crashes in later tests.
     */
    private Thread.UncaughtExceptionHandler hostHandler;

    @Before
    public void startServer() throws Exception {
        hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        newServer();
    }

    /** DOMAIN of assets/ssp_config.properties, as the app has loaded it. */
    protected static String domain() {
        return PluginFactory.getInstance().getDevInfo().get("DOMAIN");
    }

    /** A new server stand-in on the DOMAIN port (a restarted platform has forgotten its sessions). */
    protected void newServer() throws IOException {
        // The port is the text after the last ':' in DOMAIN, so a DOMAIN ending in ":8080" gives
        // 8080. A DOMAIN with only the scheme's colon leaves "//host", and parseInt throws.
        server = new PlatformServer(Integer.parseInt(domain().substring(domain().lastIndexOf(':') + 1)));
        server.start();
    }

    @After
    public void resetProcess() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
        UnityPlayer.clearMessages();
        // The pay result goes back to refusal, which is what ChannelSdkTest expects at the start
        // of a test.
        ChudianSDK.setPayResultForTest(false);
        MainActivity.isPopupPermissionsUI = false;
        // Class name and static field of each singleton; nulling them keeps one test's SDK objects
        // out of the next. Loading the classes by name through the test's class loader lets
        // classes this file doesn't import be reset too.
        String[][] singletons = {
                {"com.valvobex.psdk.SSPSDK", "mInstance"}, {"com.valvobex.psdk.SSPUser", "instance"},
                {"com.valvobex.psdk.SSPPay", "instance"}, {"com.valvobex.psdk.SSPAdTracking", "instance"},
                {"com.valvobex.psdk.plugin.PluginFactory", "instance"}, {"com.valvobex.center.SSCenter", "mCenter"},
                {"com.valvobex.center.controller.LoginController", "mLogin"},
                {"com.valvobex.center.controller.DBHelper", "mHelper"},
                {"com.valvobex.center.controller.Floating", "sFloat"}, {"com.valvobex.utils.CrashHandler", "mInstance"},
                {"com.valvobex.center.controller.ThirdLoginController", "mAlicomAuthHelper"},
                {"com.mobile.auth.gatewayauth.PhoneNumberAuthHelper", "sInstance"}};
        for (String[] s : singletons) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(getClass().getClassLoader(), s[0]), s[1], null);
        }
        resetLoginStatics();
    }

    /** The login flows' static state, as a new process starts it. */
    protected static void resetLoginStatics() {
        ReflectionHelpers.setStaticField(ThirdLoginController.class, "checkRet", false);
        ReflectionHelpers.setStaticField(ThirdLoginController.class, "isShowedAuthPage", false);
        ReflectionHelpers.setStaticField(ThirdLoginController.class, "lastClick", 0L);
        ReflectionHelpers.setStaticField(ThirdLoginController.class, "loadingDialog", null);
        ReflectionHelpers.setStaticField(MainLoginDialog.class, "lastClick", 0L);
        PhoneNumberAuthHelper.setTestPhoneNumber("13800000000");
    }

    /** Starts the game as the launcher does and points Unity's callbacks at a game object. */
    protected MainActivity startGame() {
        // setup runs create, start and resume, as a launch does; idle then runs what those steps
        // posted to the main looper.
        gameController = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = gameController.get();
        activity.initCallBackGameObject("SDKManager", "OnSDKCallback");
        idle();
        return activity;
    }

    /** Puts a recorder in front of the game's listener. */
    protected void hearGame() {
        // The real listener is fetched and wrapped, so the game must have set one first; heard
        // fills only from this call on.
        SSPSDK.getInstance().setGameListener(recorder(GameListener.class, SSPSDK.getInstance().getListener()));
    }

    /** Records each call in heard and passes it on; onExit is not passed on (the game would end the JVM). */
    @SuppressWarnings("unchecked")
    protected <T> T recorder(Class<T> type, T real) {
        // Each call is logged as its name plus Arrays.toString(args), e.g. onPay(1000, "CP1")
        // becomes "onPay[1000, CP1]". A call without arguments has null args and is logged with
        // "null" after its name. Every call but onExit is then forwarded to the real listener.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            heard.add(m.getName() + Arrays.toString(args));
            return "onExit".equals(m.getName()) ? null : m.invoke(real, args);
        });
    }

    protected static void idle() {
        // Runs, on the test thread, all tasks that are due on the main looper now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; background HTTP answers take real time. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Polls for up to 15 s. Each round idles first so that callbacks posted by background HTTP
        // threads are delivered, then checks the condition, then sleeps 20 ms. After an interrupt
        // the flag stays set, so later sleeps return at once and the loop spins until the
        // deadline.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // The message names what was awaited, so a timeout shows which step hung.
        fail("timed out waiting for " + what);
    }

    protected static boolean unityGot(String message) {
        // UnityPlayer keeps messages until resetProcess clears them, so this sees every message
        // sent during the test.
        return UnityPlayer.getMessages().contains(message);
    }
}
