/*
 * Checks how login and the update call bring the player's profile from the server into the game
 * and back. A profile made on another device needs a yes in a dialog before its credits, stages,
 * upgrades and ad state replace the local ones; a profile on this device is used at once. Stages
 * and Upgrades are cleared before each test so the array checks see only what the profile brought.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.gamelion.speedx3d.R;
import com.soltenia.speedx.engine.GameEngine;
import com.soltenia.speedx.gamedata.Stages;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.gamedata.Upgrades;
import com.soltenia.speedx.services.GameServices;
import com.tapjoy.TapjoyUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The player's profile with the server: login, the other device's profile, update. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * This device's id, compared with the uuid the server stores for a profile.
     */
    private String device;

    @Before
    public void startServer() throws Exception {
        TestBackend.start();
        device = TapjoyUtil.getDeviceId(RuntimeEnvironment.getApplication());
        Stages.clear();
        Upgrades.clear();
    }

    @Test
    public void loginFromANewDeviceMakesTheServerHoldTheProfile() throws Exception {
        TestBackend.savePlayer("new-player");
        // Reset so the wait below is met by this login and not by an earlier one.
        GameEngine.loggedIn = false;
        Robolectric.buildActivity(GameActivity.class).setup();
        // The wait needs both the local flag and the server's profile, since login may create the
        // profile on the server after it sets the flag.
        TestBackend.await(() -> GameEngine.loggedIn
                && TestBackend.start().handle("profile_get", new JSONObject().put("playerId", "new-player")).has("player"));

        JSONObject profile = TestBackend.profile("new-player");
        assertEquals(device, profile.getString("uuid"));
        assertEquals(0, profile.getJSONObject("pouch").getInt("balance"));
    }

    @Test
    public void anotherDevicesProfileIsTakenWhenThePlayerSaysYes() throws Exception {
        TestBackend.seed("moved-player", "other-device", 300);
        TestBackend.savePlayer("moved-player");
        Robolectric.buildActivity(GameActivity.class).setup();
        TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Until the player answers, the local pouch keeps its own 0 credits.
        assertEquals(0, Storage.getPouch().getBalance());

        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(300, Storage.getPouch().getBalance());
        // Upgrades, stages and the ad-free flag come from the unlockables seed() stores: upgrades
        // [1,2,0], stages [1,2], adFree true.
        assertArrayEquals(new int[] {1, 2, 0}, Upgrades.getData());
        assertArrayEquals(new int[] {1, 2}, Stages.getData());
        assertFalse(Storage.areAdsEnabled());
        // After the yes, the server profile is moved to this device.
        TestBackend.await(() -> device.equals(TestBackend.profile("moved-player").getString("uuid")));
    }

    @Test
    public void updateReadsRecentChallengesAndSubmitsAHigherMultiplayerScore() throws Exception {
        TestBackend.seed("winner", device, 100);
        TestBackend.seed("loser", device, 100);
        // The loser stakes 40 and scores 10; the winner accepts and scores 20, so the winner wins.
        TestBackend.race("loser", 40, 10, "winner", 20);
        // A second challenge by the winner, opened but not accepted.
        TestBackend.race("winner", 5, 10, null, 0);
        TestBackend.savePlayer("winner");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        BackendLink.getInstance().update(game, "winner", "Winner");
        String board = game.getString(R.string.leaderboard_multiplayer);
        // The expected score of 40 matches the stake of the challenge won.
        TestBackend.await(() -> BackendLink.getInstance().GetMultiplayerScore() == 40);
        assertEquals(Integer.valueOf(40), GameServices.getBestScore(board));
        // Of the two challenges made above, the count in the last hour is expected to be 1.
        assertEquals(1, BackendLink.getInstance().GetOneHourChallenges());
    }
}
