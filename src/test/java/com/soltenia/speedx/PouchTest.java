/*
 * Moves credits, the ad-free flag and a challenge prize between the local pouch and the server
 * through the backend link. Each change is checked on the server profile or on the local pouch
 * after a wait, because the link answers on its own thread.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;

import com.soltenia.speedx.gamedata.Pouch;
import com.soltenia.speedx.gamedata.Storage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Pouch and ad-free state with the server, and a finished challenge's prize. */
@RunWith(RobolectricTestRunner.class)
public class PouchTest {

    @Test
    public void pouchAdFreeAndPrizeGoThroughTheServer() throws Exception {
        // The server holds this player with 100 credits, seeded from another device.
        TestBackend.seed("saver", "other-device", 100);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        BackendLink link = BackendLink.getInstance();

        // The copy keeps the balance from before the change, because addCredits changes the stored
        // pouch in place.
        Pouch before = Storage.getPouch().clone();
        Storage.getPouch().addCredits(30, "test");
        link.updatePouch(game, "saver", before, Storage.getPouch());
        // The expected 130 is the seeded 100 plus the 30 added here, once the server has answered.
        TestBackend.await(() -> Storage.getPouch().getBalance() == 130);
        assertEquals(130, TestBackend.profile("saver").getJSONObject("pouch").getInt("balance"));

        link.updateAdFree(game, "saver", false);
        TestBackend.await(() -> !TestBackend.profile("saver").getJSONObject("unlockables").getBoolean("adFree"));
        // Set to true and then cleared; the server must end with adFree false.
        link.updateAdFree(game, "saver", true);
        link.clearAdFree(game, "saver");
        TestBackend.await(() -> !TestBackend.profile("saver").getJSONObject("unlockables").getBoolean("adFree"));

        TestBackend.seed("rival", "other-device", 100);
        // The rival stakes 25 and scores 10; this player accepts, paying 25, and scores 30, which
        // wins.
        TestBackend.race("rival", 25, 10, "saver", 30);
        link.checkChallengesStatus(game, "saver");
        // The accept took the 25 stake and the win pays out 50, twice the stake: 130 - 25 + 50 =
        // 155.
        TestBackend.await(() -> Storage.getPouch().getBalance() == 130 - 25 + 50);
    }
}
