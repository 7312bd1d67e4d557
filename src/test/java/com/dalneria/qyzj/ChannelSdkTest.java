/*
 * Runs MainActivity against a local PlatformServer to check the SDK jobs the game hands to the
 * channel package: login, account switching, paying, age and exit queries, role reports with their
 * heartbeat, and crash reports. It also checks the route through the account centre that fusion
 * init can choose. Each test sets PlatformServer flags before the game starts, then waits on Unity
 * messages, recorded requests, listener calls in heard, or onRegister events collected by
 * AdTrackingStandIn. Those events are counted from a snapshot taken first, because resetProcess
 * doesn't clear that list between tests.
 */
package com.dalneria.qyzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;

import com.bbbtgo.supersdk.common.model.ChudianSDK;
import com.unity3d.player.UnityPlayer;
import com.valvobex.psdk.SSPSDK;
import com.valvobex.psdk.widget.CustomAlertDialog;
import com.valvobex.utils.CrashHandler;
import com.valvobex.utils.ResourceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.AdTrackingStandIn;

/** The game's SDK jobs through the channel package (ChuUser/ChuPay) and its switch to the account centre. */
public class ChannelSdkTest extends GameTestBase {
    /**
     * Request paths whose bodies PlatformServer records; tests read them with lastRequest and
     * count them with requests.
     */
    private static final String INIT = "/fusion-user/fusion/init";
    private static final String LOGIN = "/fusion-user/fusion/user/login";
    private static final String BEHAVIOR = "/user/report/behavior";

    /** Starts the game, agrees to the privacy terms and logs in through the channel. */
    private MainActivity loggedIn() {
        MainActivity game = startGame();
        // Waiting for the init request first makes the privacy agreement and the login below run
        // after the SDK has started initialising.
        waitFor("fusion init", () -> server.lastRequest(INIT) != null);
        game.AgreedPrivacy("1");
        game.login();
        waitFor("loginSuccess", () -> unityGot("loginSuccess"));
        return game;
    }

    @Test
    public void loginAskedBeforeInitIsReplayedAndAnsweredWithTheFtoken() throws Exception {
        server.adtType = 1;
        // A snapshot of the event count, so that only registrations caused by this test are read
        // later.
        int eventsBefore = AdTrackingStandIn.getEvents().size();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // buildActivity without setup gives an instance with no lifecycle run, so the login call
        // below reaches the SDK before anything has initialised it.
        MainActivity game = controller.get();
        game.login(); // the game asks before the SDK has initialised
        // Idling runs whatever the early login posted to the main looper while the SDK is still
        // uninitialised.
        idle();
        controller.setup();
        game.initCallBackGameObject("SDKManager", "OnSDKCallback");
        game.AgreedPrivacy("1");
        waitFor("loginSuccess", () -> unityGot("loginSuccess"));

        // One init request: the waiting login must be answered through the normal init, not by
        // starting an extra one.
        assertEquals(1, server.requests(INIT).size());
        // channelInfo is itself a JSON string inside the login body, so it is parsed a second
        // time.
        JSONObject channel = new JSONObject(server.lastRequest(LOGIN).getString("channelInfo"));
        assertFalse(channel.getString("uid").isEmpty());
        assertFalse(channel.getString("token").isEmpty());
        assertFalse(game.GetSDKToken().isEmpty());
        // adtType 1: the login is registered with ad tracking under the platform's user id
        assertEquals("1", registered(eventsBefore).get(0).get("type"));
    }

    /** Fusion init answers an odd version: the channel package logs in through the account centre (a visitor, no screens). */
    private MainActivity startSwitched() {
        // These flags are read when fusion init is answered, which happens during startGame, so
        // they must be set before it.
        server.switchVersion = 1;
        server.tourist = true;
        server.touristAutoLogin = true;
        MainActivity game = startGame();
        waitFor("centre init", () -> server.lastRequest(BEHAVIOR) != null); // reported once the centre is initialised
        return game;
    }

    /** What ad tracking was told to register since event number `from`. */
    private static List<Map<String, Object>> registered(int from) {
        // Keeps, in order, the payloads of the onRegister events at index from onward. For
        // example, from 3 over five events whose 4th and 5th are onRegister yields both payloads.
        // A from larger than the list size makes subList throw.
        List<Map<String, Object>> maps = new ArrayList<>();
        List<Map.Entry<String, Map<String, Object>>> events = AdTrackingStandIn.getEvents();
        for (Map.Entry<String, Map<String, Object>> event : events.subList(from, events.size())) {
            if (event.getKey().equals("onRegister")) maps.add(event.getValue());
        }
        return maps;
    }

    @Test
    public void refusedFusionLoginShowsTheAlertAndFailsTheLogin() throws Exception {
        MainActivity game = startSwitched();
        // The centre's visitor login is answered, then the platform restarts and forgets the centre's token.
        hearGame();
        List<Runnable> held = new ArrayList<>();
        // overrideExecutor makes AsyncTasks land in held instead of running, so the login's task
        // can be run by hand at a chosen moment.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        game.login();
        idle();
        // Passing null restores the normal executor before anything else is queued; login must
        // have queued exactly one task.
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(1, held.size());
        // The held task runs on the test thread against the first server. Only after it returns is
        // that server replaced, so the fusion login that follows meets a PlatformServer that never
        // saw the centre's session.
        held.get(0).run();
        server.stop();
        newServer();
        waitFor("loginFail", () -> unityGot("loginFail"));

        assertTrue(ShadowDialog.getLatestDialog() instanceof CustomAlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The game hears code 1001 with exactly the text the alert shows, so both report the same
        // reason; the positive button carries the ssc_over string.
        assertEquals("onLogin[1001, " + shadowOf(dialog).getMessage() + "]", heard.get(0));
        assertEquals(ResourceHelper.getStringById(game, "ssc_over"), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertFalse(unityGot("loginSuccess"));
    }

    @Test
    public void switchLoginLogsOutOfTheChannel() {
        MainActivity game = loggedIn();
        game.switchLogin();
        waitFor("onSwitchAccount", () -> unityGot("onSwitchAccount"));
        game.login(); // the game logs in again after the switch
        // Passes only when a loginSuccess comes after the first onSwitchAccount. For example,
        // messages [loginSuccess, onSwitchAccount, loginSuccess] give lastIndexOf 2 > indexOf 1.
        waitFor("second login", () -> UnityPlayer.getMessages().lastIndexOf("loginSuccess") > UnityPlayer.getMessages().indexOf("onSwitchAccount"));
        // The second login must reach the server again, which gives two login requests.
        assertEquals(2, server.requests(LOGIN).size());
    }

    @Test
    public void loginAnsweredWithoutTheCentreAccountSucceedsOnceAndIsTracked() {
        // With centreAccount false, the login must still end in loginSuccess with no loginFail,
        // and still be registered with ad tracking as type "1".
        server.centreAccount = false;
        server.adtType = 1;
        int eventsBefore = AdTrackingStandIn.getEvents().size();
        loggedIn();
        assertFalse(unityGot("loginFail"));
        assertEquals("1", registered(eventsBefore).get(0).get("type"));
    }

    @Test
    public void payGoesToTheChannelAndRefusalsGive1001() {
        MainActivity game = loggedIn();
        hearGame();
        // One valid order; the invalid orders below are made from it by string replacement.
        String order = "{\"cpOrderId\":\"CP1\",\"itemId\":\"gem60\",\"itemName\":\"60钻石\",\"itemDes\":\"钻石\",\"ratio\":10,"
                + "\"price\":600,\"roleID\":\"r1\",\"serverID\":\"s1\",\"serverName\":\"一区\",\"roleName\":\"勇者\",\"roleLevel\":3}";
        // The pay result is false here because resetProcess sets it back after every test, so the
        // channel refuses and the game hears 1001.
        game.Pay(order);
        waitFor("unpaid", () -> heard.size() == 1);
        assertTrue(heard.get(0).startsWith("onPay[1001, "));
        // true makes the channel report success; the game then hears 1000 with the cpOrderId CP1.
        ChudianSDK.setPayResultForTest(true);
        game.Pay(order);
        waitFor("paid", () -> heard.size() == 2);
        assertEquals("onPay[1000, CP1]", heard.get(1));

        // Three invalid orders: an empty roleID, an empty cpOrderId, and price 0. Replacing "600"
        // turns "price":600 into "price":0, while the item id and name hold only "60" and stay as
        // they are. Each order is rejected with its own message, heard in call order after one
        // idle.
        game.Pay(order.replace("\"r1\"", "\"\""));
        game.Pay(order.replace("CP1", ""));
        game.Pay(order.replace("600", "0"));
        idle();
        assertEquals(Arrays.asList("onPay[1001, player's server id or role id is empty]",
                "onPay[1001, order id or product name is empty]", "onPay[1001, order amount error!]"), heard.subList(2, 5));
    }

    @Test
    public void antiAddictionAndExitGoThroughTheChannel() {
        MainActivity game = loggedIn();
        // queryAntiAddiction answers 0 at once. The age arrives later as the Unity message
        // queryAgeSuccess::20, delivered by idle, and GetPlayerAge then returns 20.
        assertEquals(0, game.queryAntiAddiction());
        idle();
        assertTrue(unityGot("queryAgeSuccess::20"));
        assertEquals(20, game.GetPlayerAge());
        // Exit is supported by the channel but logout is not, and the game is told not to pop its
        // own exit panel.
        assertTrue(game.isUserSupport("exit"));
        assertFalse(game.isUserSupport("logout"));
        assertFalse(game.IsGamePopExitPanel());
        // exit is expected to finish the activity once the looper has run.
        game.exit();
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void oddVersionSwitchesTheLoginToTheAccountCentre() throws Exception {
        MainActivity game = startSwitched();
        // Data type 13 with an empty object is what leads to the second behaviour report checked
        // below: dataType 2, status 0 and a fixed message.
        game.SendGameDataToSDK(13, "{}");
        idle();
        game.login();
        waitFor("loginSuccess", () -> unityGot("loginSuccess"));

        // The centre made one visitor login, and its userId and token went into channelInfo of the
        // fusion login.
        assertEquals(1, server.requests("/user/s/u/touristLogin").size());
        JSONObject login = server.lastRequest(LOGIN);
        JSONObject centre = new JSONObject(login.getString("channelInfo"));
        assertTrue(centre.getLong("userId") > 0);
        assertFalse(centre.getString("token").isEmpty());
        // sversion echoes the switch version that fusion init answered.
        assertEquals(1, login.getInt("sversion"));
        // the centre reports the game's loading result
        waitFor("loading report", () -> server.requests(BEHAVIOR).size() == 2);
        JSONObject loading = server.lastRequest(BEHAVIOR);
        assertEquals(2, loading.getInt("dataType"));
        assertEquals(0, loading.getInt("status"));
        assertEquals("资源解压错误", loading.getString("message"));
    }

    @Test
    public void serverDownOrNonJsonAnswerFailsTheLogin() throws Exception {
        MainActivity game = startGame();
        waitFor("fusion init", () -> server.lastRequest(INIT) != null);
        hearGame();
        String failed = "onLogin[1001, " + ResourceHelper.getStringById(game, "ssc_http_error") + "]";
        // nonJsonPath makes PlatformServer answer the login path with a body that is not JSON.
        server.nonJsonPath = LOGIN;
        game.login();
        waitFor("non-JSON answer", () -> heard.contains(failed));
        assertTrue(unityGot("loginFail"));

        // With the server stopped the connection fails, and the game must hear the same failure
        // text.
        server.stop();
        game.login();
        waitFor("server down", () -> heard.size() == 2);
        // Both failures give code 1001 with ssc_http_error, so a non-JSON body and an unreachable
        // server look alike to the game.
        assertEquals(Arrays.asList(failed, failed), heard);
    }

    /**
     * Role fields that every report must echo; the empty-id cases blank roleID 1001 or serverID s1
     * with replace.
     */
    private static final String ROLE = "{\"serverID\":\"s1\",\"serverName\":\"一区\",\"roleID\":\"1001\",\"roleName\":\"勇者\",\"roleLevel\":5,\"vip\":2}";
    /**
     * Path used for heartbeats (dataType 1) and for crash reports (dataType 2).
     */
    private static final String HEARTBEAT = "/report/heartbeat";

    @Test
    public void roleReportsCarryTheMappedTypeAndRoleAndStopTheHeartbeat() throws Exception {
        server.report = 1;
        server.adtType = 1;
        MainActivity game = loggedIn();
        // The snapshot is taken after login, so the login's own registration isn't counted among
        // the four below.
        int eventsBefore = AdTrackingStandIn.getEvents().size();
        game.SubmitExtraData(ROLE.replace("1001", ""), 3); // no role id or no server id: nothing is sent
        game.SubmitExtraData(ROLE.replace("s1", ""), 3);
        idle();
        // Flags 2 to 5 become report types 1 to 4, one less each: flag 3 is create role (type 2)
        // and flag 5 is the stay time (type 4).
        for (int flag = 2; flag <= 5; flag++) {
            game.SubmitExtraData(ROLE, flag);
        }
        idle();
        // create role (type 2) started the heartbeat and the stay time (type 4) stopped it, long before its first beat
        assertTrue(ShadowLog.getLogsForTag("PeriodicThread").stream().anyMatch(log -> log.msg.equals("PeriodicThread interrupted")));
        // the server accepted each report's ftoken: ad tracking registers the role (adtType 1)
        waitFor("role reports accepted", () -> registered(eventsBefore).size() == 4);

        List<Integer> types = new ArrayList<>();
        for (JSONObject report : server.requests("/report/role")) {
            int type = report.getInt("dataType");
            types.add(type);
            assertEquals("1001", report.getString("roleId"));
            assertEquals("s1", report.getString("serverId"));
            assertEquals(5, report.getInt("roleLevel"));
            assertEquals(2, report.getInt("vipLevel"));
            assertEquals(game.GetSDKToken(), report.getString("ftoken"));
            // Only the stay-time report (type 4) carries a time field.
            assertEquals(type == 4, report.has("time"));
        }
        // The reports may arrive in any order, so the types are sorted before comparing.
        Collections.sort(types);
        assertEquals(Arrays.asList(1, 2, 3, 4), types);
        // The last registration is type "2" with the role id as the Long 1001, not the string
        // "1001".
        assertEquals("2", registered(eventsBefore).get(3).get("type"));
        assertEquals(1001L, registered(eventsBefore).get(3).get("id"));
    }

    @Test
    public void heartbeatStartsWithARoleStopsWithTheStayTimeAndLogsOutWhenOffline() throws Exception {
        server.report = 1;
        // forceOffline makes the server answer a heartbeat by forcing the player offline, which
        // shows up below as a toast and onSwitchAccount.
        server.forceOffline = true;
        MainActivity game = loggedIn();
        game.SubmitExtraData(ROLE, 3); // create role (type 2): the heartbeat starts, init's report being odd
        game.SubmitExtraData(ROLE, 5); // the stay time (type 4) stops it
        // A different role id starts a new heartbeat, the only one left running.
        game.SubmitExtraData(ROLE.replace("1001", "1002"), 3); // a new role's heartbeat
        idle();
        // a heartbeat sleeps 60 to 69 s before each beat: by 72 s one left running would have beaten too
        long end = System.currentTimeMillis() + 72000;
        // The heartbeat sleeps on its own thread, so real time must pass. Idling every 200 ms
        // meanwhile delivers its results to the main looper.
        while (System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(200);
        }
        waitFor("forced offline", () -> unityGot("onSwitchAccount"));
        assertEquals("您已被强制下线", ShadowToast.getTextOfLatestToast());
        // Exactly one beat, and it comes from role 1002: the stopped heartbeat of role 1001 never
        // sent one.
        assertEquals(1, server.requests(HEARTBEAT).size());
        JSONObject beat = server.lastRequest(HEARTBEAT);
        assertEquals(1, beat.getInt("dataType"));
        assertEquals("1002", beat.getString("roleId"));
        assertEquals(game.GetSDKToken(), beat.getString("ftoken"));
    }

    private static String savedCrash(Context context) {
        // "" means no crash is saved; the tests expect the crash to stay under this key until its
        // report is answered.
        return context.getSharedPreferences("ssp_sdk", Context.MODE_PRIVATE).getString("ssp_game_crash", "");
    }

    private static void crash(MainActivity game) throws InterruptedException {
        // TestError runs on its own thread so that its uncaught exception reaches the default
        // handlers instead of JUnit; join waits at most 20 s.
        Thread thread = new Thread(game::TestError);
        thread.start();
        thread.join(20000);
    }

    @Test
    public void crashIsReportedAndOneSavedEarlierIsSentAtTheNextStart() throws Exception {
        MainActivity game = startGame(); // Bugly's handler is in front of the SDK's after init
        crash(game);
        waitFor("crash report", () -> server.lastRequest(HEARTBEAT) != null);
        JSONObject report = server.lastRequest(HEARTBEAT);
        assertEquals(2, report.getInt("dataType"));
        // exCause holds the exception type and the method that threw it.
        assertTrue(report.getString("exCause").contains("ArrayIndexOutOfBoundsException"));
        assertTrue(report.getString("exCause").contains("MainActivity.TestError"));
        // The saved copy is cleared once the server has answered the report.
        waitFor("saved crash cleared", () -> savedCrash(game).isEmpty());

        server.stop(); // no answer: the crash stays saved
        crash(game);
        // Read straight after join: with no answer, the crash must already be saved.
        String saved = savedCrash(game);
        assertTrue(saved.contains("ArrayIndexOutOfBoundsException"));

        newServer(); // the next start
        // Nulling both singletons and running the application's onCreate again acts as the next
        // process start, which is expected to send the saved crash.
        ReflectionHelpers.setStaticField(SSPSDK.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CrashHandler.class, "mInstance", null);
        RuntimeEnvironment.getApplication().onCreate();
        waitFor("saved crash sent", () -> server.lastRequest(HEARTBEAT) != null);
        // The saved text is sent unchanged as exCause.
        assertEquals(saved, server.lastRequest(HEARTBEAT).getString("exCause"));
        waitFor("saved crash cleared", () -> savedCrash(game).isEmpty());
    }
}
