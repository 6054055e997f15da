/*
 * Sends a contest score twice, activates app leads and sends a profile update through the backend
 * link, then checks what reached the server and the log. The racer is seeded on another device
 * with no credits, and the activity's login runs before the link calls.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;

import com.soltenia.speedx.engine.GameEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Contest score, app-leads activation and the Supersonic profile update. */
@RunWith(RobolectricTestRunner.class)
public class ContestTest {

    @Test
    public void contestScoreAppLeadsAndSupersonicReachTheServer() throws Exception {
        TestBackend.seed("racer", "other-device", 0);
        TestBackend.savePlayer("racer");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        BackendLink link = BackendLink.getInstance();

        // Two uploads, 900 and then 500; the server must keep 900, so a lower later score does not
        // replace a higher one.
        link.uploadContestScore(game, "racer", 900);
        link.uploadContestScore(game, "racer", 500);
        // Cleared first so the wait below is met only by this activation.
        GameEngine.appLeadsActivated = false;
        link.activateAppLeads(game, "racer", true);
        TestBackend.await(() -> GameEngine.appLeadsActivated);
        assertEquals(900, TestBackend.profile("racer").getInt("contestScore"));

        link.updateSupersonic(game);
        // The update is seen only through the log under its tag, so the test waits for a line
        // carrying an updates count of 1.
        TestBackend.await(() -> ShadowLog.getLogsForTag("Supersonic").stream().anyMatch(l -> l.msg.contains("\"updates\":1")));
    }
}
