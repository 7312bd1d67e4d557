/*
 * Drives the game's launch end to end under Robolectric. startGame() opens MainActivity, and the
 * channel SDK must bind to that activity while the application class must be the SDK's own. The
 * test then waits for the fusion init request to reach the server that GameTestBase runs. Once the
 * plugin's init result has set sdkInit, a login goes through to Unity. A battery broadcast then
 * checks that the activity's receiver reports the level and the charging state. The printed lines
 * record the SDK ids, Unity messages, token and the dialog on top.
 */
package com.dalneria.qyzj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.unity3d.player.UnityPlayer;
import com.valvobex.psdk.SSPSDK;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: the launcher opens MainActivity under Robolectric with the platform server's
 * stand-in running. `mvn -q test -Dtest=StartGame` prints what happened.
 */
public class StartGame extends GameTestBase {

    @Test
    public void gameStartsAndTheChannelSdkInitialises() {
        MainActivity game = startGame();
        assertSame(game, SSPSDK.getInstance().getContext());
        assertTrue(RuntimeEnvironment.getApplication() instanceof com.valvobex.psdk.SSPApplication);
        // The init request goes out asynchronously, so the test polls the server's record of it
        // instead of asserting at once; the sdkInit check below depends on it having been
        // answered.
        waitFor("fusion init", () -> server.lastRequest("/fusion-user/fusion/init") != null);

        // The channel plugin reported init 1000 to the game's listener: a login now goes straight on.
        assertTrue(ReflectionHelpers.<Boolean>getField(game, "sdkInit"));
        game.login();
        waitFor("login", () -> unityGot("loginSuccess"));

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 73);
        battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
        game.sendBroadcast(battery);
        // The broadcast is only queued by sendBroadcast; idling the main looper delivers it to the
        // activity's receiver before the two getters read the stored level and status.
        idle();
        assertEquals(73, game.GetElectricityStrength());
        assertTrue(game.PhoneElectricityIsCharged());

        System.out.println("== SDK init: 1000 from the channel plugin, game " + SSPSDK.getInstance().getGameID()
                + ", channel " + SSPSDK.getInstance().getChannelID() + ", fusion init sent "
                + server.lastRequest("/fusion-user/fusion/init"));
        System.out.println("== Unity messages: " + UnityPlayer.getMessages() + ", token " + game.GetSDKToken());
        System.out.println("== showing: " + game.getClass().getSimpleName() + (game.isFinishing() ? " (finishing)" : "")
                + ", dialog " + ShadowDialog.getLatestDialog());
    }
}
