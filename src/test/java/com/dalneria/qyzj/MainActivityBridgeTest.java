/*
 * Exercises the Java methods MainActivity offers the game. Each test starts the game through
 * GameTestBase, changes one piece of Android state through Robolectric shadows, broadcasts or
 * reflection, and reads the result back through those methods. The checks cover device and network
 * details, wifi and battery levels driven by broadcasts, window cutouts and brightness, assets and
 * a copy out of the APK, reflective calls by class name, analytics properties, stored ids, and the
 * storage-permission dialog.
 */
package com.dalneria.qyzj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

import cn.thinkingdata.android.ThinkingAnalyticsSDK;

import com.valvobex.center.widget.NormalDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity's device, asset and bridge calls as the game makes them. */
public class MainActivityBridgeTest extends GameTestBase {

    @Test
    public void devicesInfoAndNetworkState() throws Exception {
        MainActivity game = startGame();
        // GetDevicesInfo answers a JSON string whose model and screenWidth must match Build and
        // the display metrics.
        JSONObject info = new JSONObject(game.GetDevicesInfo());
        assertEquals(Build.MODEL, info.getString("model"));
        assertEquals(game.getResources().getDisplayMetrics().widthPixels, info.getInt("screenWidth"));

        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi uses subtype 0; the mobile network's LTE subtype is expected to be reported as
        // "4G", and no active network as "NONE".
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
        assertEquals("WIFI", game.GetNetworkState());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertEquals("4G", game.GetNetworkState());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("NONE", game.GetNetworkState());
    }

    @Test
    public void wifiAndBatteryBroadcastsReachTheGame() {
        MainActivity game = startGame();
        WifiManager wifi = (WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        // With a BSSID the connection counts as joined; the bare WifiInfo set near the end has
        // none and gives 0.
        shadowOf(connection).setBSSID("02:00:00:00:00:01");
        shadowOf(connection).setRssi(-70);
        shadowOf(wifi).setConnectionInfo(connection);
        // The RSSI broadcast is what makes the activity read the level. The level must equal
        // calculateSignalLevel(-70, 5), on a 0 to 4 scale, and wifiChangeStrength must be sent to
        // Unity.
        game.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        idle();
        assertEquals(WifiManager.calculateSignalLevel(-70, 5), game.GetWifiStrength());
        assertTrue(unityGot("wifiChangeStrength"));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 41);
        // Status FULL doesn't count as charging, so PhoneElectricityIsCharged is false while the
        // level reads 41.
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
        game.sendBroadcast(battery);
        idle();
        assertEquals(41, game.GetElectricityStrength());
        assertFalse(game.PhoneElectricityIsCharged());
        assertTrue(unityGot("electricityChangeStrength"));

        // Not joined to a network: no signal level.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        game.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        idle();
        assertEquals(0, game.GetWifiStrength());
    }

    @Test
    public void aCutoutReportedByTheWindowMakesANotchScreen() {
        MainActivity game = startGame();
        assertFalse(game.isNotchScreen());
        // An 80 px cutout at the top edge whose bounding rect spans x 500 to 580.
        DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(500, 0, 580, 80), null, null);
        // The insets are placed where the view root keeps its last ones, so checkNotchScreen can
        // find the cutout without a real display.
        ReflectionHelpers.setField(game.getWindow().getDecorView().getViewRootImpl(), "mLastWindowInsets",
                new WindowInsets.Builder().setDisplayCutout(cutout).build());
        game.checkNotchScreen();
        idle();
        assertTrue(game.isNotchScreen());
        // A detected notch also makes the window lay out into the short-edge cutout area.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void assetsAndPlaceholderTextures() {
        MainActivity game = startGame();
        // A name with a trailing space still matches, and the folder lookup also ignores spaces
        // around the file name.
        assertTrue(game.isExistInAssets("ssp_config.properties "));
        assertFalse(game.isExistInAssets("none.txt"));
        assertTrue(game.isExistInAssetsFolder("jtyl", " loginbg.jpg "));
        assertFalse(game.isExistInAssetsFolder("jtyl", "none.jpg"));

        // GetLoadingImgList is a comma-separated list; its first name is loaded along with
        // loginbg.
        for (String name : new String[] {"loginbg", game.GetLoadingImgList().split(",")[0]}) {
            byte[] jpeg = game.GetTextureByStr(name);
            // FF D8 is the JPEG start-of-image marker; decoding then checks that the bytes form a
            // whole image.
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {jpeg[0], jpeg[1]});
            assertNotNull(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        }
    }

    @Test
    public void startCopyCopiesAnAssetsFolderOutOfTheApk() throws Exception {
        MainActivity game = startGame();
        File apk = new File(game.getCacheDir(), "game.apk");
        // A small APK: a directory entry, two files under assets/res (one of them nested), and one
        // file outside it. Each entry holds its own name, so a copied file shows where it came
        // from.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (String name : new String[] {"assets/res/", "assets/res/a.txt", "assets/res/sub/b.txt", "assets/other.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        // Pointing sourceDir at the zip makes it the archive that StartCopy reads.
        game.getApplicationInfo().sourceDir = apk.getPath();
        File dest = new File(game.getFilesDir(), "res");
        game.StartCopy("res", dest.getPath());
        // The copy runs in the background, and GetCopyStatus stays empty until it ends.
        waitFor("copy", () -> !game.GetCopyStatus().isEmpty());
        assertEquals("ok", game.GetCopyStatus());
        // The count is 2: only the two files under assets/res count, while the directory entry and
        // assets/other.txt are skipped.
        assertEquals(2, game.GetCopyNum());
        assertEquals("assets/res/a.txt", new String(Files.readAllBytes(new File(dest, "a.txt").toPath()), StandardCharsets.UTF_8));
        // The nested entry keeps its folder and lands in dest/sub/b.txt.
        assertEquals("assets/res/sub/b.txt", new String(Files.readAllBytes(new File(dest, "sub/b.txt").toPath()), StandardCharsets.UTF_8));

        // The APK file is gone: the status is the error, not "ok".
        game.getApplicationInfo().sourceDir = new File(game.getCacheDir(), "none.apk").getPath();
        game.StartCopy("res", dest.getPath());
        waitFor("copy error", () -> !game.GetCopyStatus().isEmpty());
        // The error status names the missing file, and the count goes back to 0.
        assertTrue(game.GetCopyStatus(), game.GetCopyStatus().contains("none.apk"));
        assertEquals(0, game.GetCopyNum());
    }

    @Test
    public void reflectionCallsFromTheGame() throws Exception {
        MainActivity game = startGame();
        assertEquals("abc", game.GetStringTest("{\"str\":\"abc\"}"));
        // A missing str gives "" rather than an error.
        assertEquals("", game.GetStringTest("{}"));
        // Given className, methodName and data, StringBuilder with append and 7 must give "7", and
        // a class that doesn't exist must give "false".
        assertEquals("7", game.GetViVO("{\"className\":\"java.lang.StringBuilder\",\"methodName\":\"append\",\"data\":7}"));
        assertEquals("false", game.GetViVO("{\"className\":\"no.Such\",\"methodName\":\"append\",\"data\":7}"));

        // Level 66 is broadcast so that the running activity's answer can be told apart from a new
        // instance's answer.
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 66);
        game.sendBroadcast(battery);
        idle();
        // The game's name for the activity reaches the running one; its real name makes a new instance.
        JSONObject self = new JSONObject(callFromGameThread(game, "com.askj.plugins.MainActivity", "GetElectricityStrength", ""));
        assertEquals("true", self.getString("exist"));
        // 66 shows that the call reached the running activity.
        assertEquals(66, self.getInt("result"));
        // logout through doCallStringMethod reaches the game as onSwitchAccount and returns no
        // result field.
        assertEquals("{\"exist\":\"true\"}", game.doCallStringMethod("com.askj.plugins.MainActivity", "logout", ""));
        assertTrue(unityGot("onSwitchAccount"));
        assertEquals("{\"exist\":\"true\",\"result\":\"x\"}",
                game.doCallStringMethod(MainActivity.class.getName(), "GetStringTest", "{\"str\":\"x\"}"));
        // The instance built from the real class name hasn't heard the 66 broadcast, and it
        // answers 4.
        assertEquals(4, new JSONObject(game.doCallStringMethod(MainActivity.class.getName(), "GetElectricityStrength", "")).getInt("result"));
        // An unknown class or an unknown method gives exist false and no result.
        assertEquals("{\"exist\":\"false\"}", game.doCallStringMethod("no.Such", "GetStringTest", ""));
        assertEquals("{\"exist\":\"false\"}", game.doCallStringMethod("com.askj.plugins.MainActivity", "NoSuchMethod", ""));
    }

    @Test
    public void analyticsAfterInit() throws Exception {
        MainActivity game = startGame();
        // A non-empty distinct id shows that analytics init has finished before the calls below.
        waitFor("analytics init", () -> !game.GetDistinctId().isEmpty());
        game.DeviceFirstActive();
        // "1_10" splits at the underscore into update_status "1" and use_time "10".
        game.ClientUpdate("1_10");
        // Reads the super properties kept by the analytics instance for app id debug-appid.
        JSONObject kept = ThinkingAnalyticsSDK.sharedInstance(game, "debug-appid", null).getSuperProperties();
        assertTrue(kept.has("device_activate_time"));
        assertEquals("1", kept.getString("update_status"));
        assertEquals("10", kept.getString("use_time"));
    }

    @Test
    public void sceneBrightness() {
        MainActivity game = startGame();
        // 255 must give full brightness 1.0, and -1 must hand brightness back to the system
        // through BRIGHTNESS_OVERRIDE_NONE.
        game.setSceneBrightness(255);
        idle();
        assertEquals(1.0f, game.getWindow().getAttributes().screenBrightness, 1e-6f);
        game.setSceneBrightness(-1);
        idle();
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, game.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void manifestAndSdkValues() {
        MainActivity game = startGame();
        assertEquals("2", game.GetLoginPos());
        assertEquals("1", game.GetBtnView());
        // With both statics zeroed, the getter calls start loading the ids and idle lets that
        // finish; only then do the getters return the ids.
        MainActivity.channelID = 0;
        MainActivity.gameID = 0;
        game.GetChannelId();
        game.GetTpUid();
        idle();
        assertEquals(973272, game.GetChannelId());
        assertEquals(20, game.GetTpUid());
    }

    @Test
    public void urlFeaturesAndResourceIds() {
        MainActivity game = startGame();
        // openUrl must start an ACTION_VIEW intent that carries the same URL.
        game.openUrl("http://127.0.0.1/page/help");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/page/help", view.getDataString());

        // hasSystemFeature follows the package manager: NFC is switched on here, and television
        // never is.
        shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        assertTrue(game.hasSystemFeature(PackageManager.FEATURE_NFC));
        assertFalse(game.hasSystemFeature(PackageManager.FEATURE_TELEVISION));

        assertEquals(R.string.app_name, MainActivity.getResourseIdByName("com.dalneria.qyzj", "string", "app_name"));
        // An unknown name and an unknown package both give 0, the value for no resource.
        assertEquals(0, MainActivity.getResourseIdByName("com.dalneria.qyzj", "string", "none"));
        assertEquals(0, MainActivity.getResourseIdByName("no.such", "string", "app_name"));
    }

    @Test
    public void deniedStorageShowsThePermissionDialogOnce() {
        MainActivity game = startGame();
        // Storage is denied before the check, so checkPermissions has to ask.
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int shown = ShadowDialog.getShownDialogs().size();
        game.checkPermissions();
        // Two checks but only one new dialog: a second check while the dialog is showing adds
        // none.
        game.checkPermissions();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("权限"));

        // The positive button closes the dialog and requests WRITE_EXTERNAL_STORAGE with request
        // code 2492.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(2492, shadowOf(game).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(game).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void grantedStorageRunsNothingNew() throws Exception {
        MainActivity game = startGame();
        // Waiting for fusion init first means startup itself can't raise the init count checked
        // below.
        waitFor("fusion init", () -> server.lastRequest("/fusion-user/fusion/init") != null);
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int shown = ShadowDialog.getShownDialogs().size();
        game.checkPermissions();
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Granted storage shows no dialog and starts no second init.
        assertEquals(1, server.requests("/fusion-user/fusion/init").size());

        // On an OPPO phone a storage that cannot be written counts as denied even when granted.
        ShadowBuild.setManufacturer("OPPO");
        // Storage is pointed at a missing directory, so it can't be written.
        ShadowEnvironment.setExternalStorageDirectory(game.getCacheDir().toPath().resolve("missing"));
        game.checkPermissions();
        // Exactly one new dialog, counted from before the granted check.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void exitNowShowsTheExitDialog() {
        MainActivity game = startGame();
        game.exitNow();
        // exitNow shows the NormalDialog at once, with no idle needed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof NormalDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void startInitSdkReadsTheBrightnessAndTheIds() {
        MainActivity game = startGame();
        // Brightness 120 in the system settings must be read into the screenBrightness field.
        Settings.System.putInt(game.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
        MainActivity.channelID = 0;
        MainActivity.gameID = 0;
        game.StartInitSdk();
        assertEquals(120, (int) ReflectionHelpers.getField(game, "screenBrightness"));
        // Unlike GetChannelId, StartInitSdk must set both ids without the looper being idled.
        assertEquals(20, MainActivity.gameID);
        assertEquals(973272, MainActivity.channelID);
    }

    private static NetworkInfo network(int type, int subtype) {
        // A connected, available network of the given type and subtype.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
    }

    /** callStringMethod waits for the UI thread, so the game calls it from its own thread. */
    private static String callFromGameThread(MainActivity game, String cls, String method, String json) {
        // A one-slot array lets the thread hand its result back to this method.
        String[] out = new String[1];
        Thread t = new Thread(() -> out[0] = game.callStringMethod(cls, method, json));
        t.start();
        // waitFor keeps idling the main looper while the thread runs, which lets
        // callStringMethod's wait for the UI thread end; a plain join would block the looper and
        // could hang.
        waitFor("callStringMethod", () -> !t.isAlive());
        return out[0];
    }
}
