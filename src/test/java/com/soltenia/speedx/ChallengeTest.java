/*
 * Tests challenge play from start to finish, from the login in setUp through the game's backend
 * link and the server shared across tests. Each call through the link reports back on another
 * thread, so every step waits on a condition before asserting. It checks the run data left in
 * GameEngine.challengeRun, the credit balance after each stake is taken, and the server's own
 * record of each challenge. The server is read directly only to compare against what the link
 * produced.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltenia.speedx.engine.GameEngine;
import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.Storage;
import com.tapjoy.TapjoyUtil;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Challenges through the link, the server stand-in and the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    /**
     * The activity built in setUp is passed as the context to every link call.
     */
    private GameActivity game;
    /**
     * A new id on each run keeps this player's profile and challenge history apart from those of
     * earlier tests on the shared server.
     */
    private final String player = "guest" + System.nanoTime();
    /**
     * Callbacks write here from the link's thread and the test reads it from the test thread; it
     * is set back to null before each new call so the next wait catches only the new answer.
     */
    private final AtomicReference<JSONObject> received = new AtomicReference<>();

    @Before
    public void logInWithSixtyCredits() throws Exception {
        // The host is seeded on another device with 100 credits; the player is seeded on this
        // device's id, so login takes the server profile without asking.
        TestBackend.seed("host", "other-device", 100);
        TestBackend.seed(player, TapjoyUtil.getDeviceId(RuntimeEnvironment.getApplication()), 60);
        TestBackend.savePlayer(player);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Waiting for the 60 credits makes sure login has finished before any challenge moves
        // credits.
        TestBackend.await(() -> Storage.getPouch().getBalance() == 60);
        // Cleared so that each test's wait for a non-null run sees only the run it started.
        GameEngine.challengeRun = null;
    }

    /**
     * Reads the challenge straight from the server to check fields the link does not expose, such
     * as the seed and the rematch link.
     */
    private static JSONObject info(long id) throws Exception {
        return TestBackend.start().handle("challenge_info", new JSONObject().put("id", id)).getJSONObject("challenge");
    }

    @Test
    public void acceptFinishAndHistory() throws Exception {
        // An open challenge from the host with a stake of 20 and a host result of 500, not yet
        // accepted by anyone.
        long id = TestBackend.race("host", 20, 500, null, 0);
        // Set first so the assertion further down proves that accepting clears it.
        GameEngine.openChallengesWindowShown = true;
        BackendLink.getInstance().acceptChallenge(game, player, id);
        TestBackend.await(() -> GameEngine.challengeRun != null);

        ChallengeModeConfig run = GameEngine.challengeRun;
        assertEquals(id, run.challengeId);
        // Difficulty 3 is the value race() always creates challenges with.
        assertEquals(3, run.difficulty);
        assertEquals(info(id).getLong("rseed"), run.randomSeed);
        assertEquals(20, run.stake);
        assertEquals(500, run.contenderResult);
        // The run starts with a result of -1 until the player races.
        assertEquals(-1, run.result);
        assertFalse(run.direct);
        // Accepting takes the 20-credit stake from the 60 seeded: 60 - 20 = 40.
        assertEquals(40, Storage.getPouch().getBalance());
        assertFalse(GameEngine.openChallengesWindowShown);

        // Finishing with 600 against the host's 500 should come back as a win.
        BackendLink.getInstance().finishChallenge(game, id, 600, new BackendLink.ChallengeFinishCallback() {
            public void onError() { }
            public void onChallengeStatusReceived(JSONObject response) { received.set(response); }
        });
        TestBackend.await(() -> received.get() != null);
        assertEquals("won", received.get().getString("status"));

        received.set(null);
        // History is listed for the accepting player; the challenge just finished is expected
        // first.
        BackendLink.getInstance().challengesHistory(game, player, new BackendLink.ChallengesHistoryCallback() {
            public void onError() { }
            public void onChallengesListReceived(JSONObject response) { received.set(response); }
        });
        TestBackend.await(() -> received.get() != null);
        assertEquals(id, received.get().getJSONArray("challenges").getJSONObject(0).getLong("id"));
    }

    @Test
    public void createOpenListAndRematch() throws Exception {
        User host = new User("host", "Host");
        // A direct challenge to the host with difficulty 2 and a stake of 10.
        BackendLink.getInstance().createChallenge(game, player, host, 2, 10);
        TestBackend.await(() -> GameEngine.challengeRun != null);
        long id = GameEngine.challengeRun.challengeId;
        assertTrue(GameEngine.challengeRun.direct);
        // The stake comes off at creation: 60 - 10 = 50.
        assertEquals(50, Storage.getPouch().getBalance());

        // Records the creator's result of 700, which the host's listing must then show as
        // creatorResult.
        BackendLink.getInstance().openChallenge(game, id, 700);
        BackendLink.getInstance().listChallenges(game, "host", null, new BackendLink.ChallengesListCallback() {
            public void onError() { }
            public void onChallengesListReceived(JSONObject response) { received.set(response); }
        });
        TestBackend.await(() -> received.get() != null);
        JSONObject listed = received.get().getJSONArray("challenges").getJSONObject(0);
        assertEquals(id, listed.getLong("id"));
        assertEquals(700, listed.getInt("creatorResult"));

        // Cleared so the next wait sees only the rematch's run.
        GameEngine.challengeRun = null;
        BackendLink.getInstance().createRematch(game, player, host, id, 2, 5);
        TestBackend.await(() -> GameEngine.challengeRun != null);
        // The rematch is a new challenge whose rematch field points back to the first one.
        assertEquals(id, info(GameEngine.challengeRun.challengeId).getLong("rematch"));
        // The rematch stake of 5 comes off the 50 left: 50 - 5 = 45.
        assertEquals(45, Storage.getPouch().getBalance());
    }
}
