/*
 * Checks against the TestBackend server how BackendLink turns each server error, and an
 * unreachable server, into an alert dialog on GameActivity. errorOf resets the recorded dialogs,
 * runs a request and waits until a dialog appears, since the answer arrives asynchronously. The
 * server is restarted at the end so later tests still have one.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.gamelion.speedx3d.R;
import com.soltenia.speedx.engine.GameEngine;
import com.soltenia.speedx.server.BackendServer;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The server's error answers, and no server at all, as the player is told of them. */
@RunWith(RobolectricTestRunner.class)
public class BackendErrorsTest {

    private GameActivity game;

    private AlertDialog errorOf(Runnable request) throws Exception {
        ShadowAlertDialog.reset();
        request.run();
        // Waits because the request answers asynchronously; returning earlier would find no
        // dialog.
        TestBackend.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void eachErrorCodeAndNoServer() throws Exception {
        // Seeds the players the requests below act as, before the activity is built and logs in.
        TestBackend.seed("poor", "other-device", 10);
        TestBackend.seed("quick", "other-device", 100);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        BackendLink link = BackendLink.getInstance();

        assertEquals(game.getString(R.string.error_insufficient_funds),
                message(errorOf(() -> link.createChallenge(game, "poor", null, 1, 50))));

        long taken = TestBackend.race("poor", 5, 100, null, 0);
        // Accepts the challenge for the quick player on the server first, so the app's own accept
        // below gets the already-accepted error.
        TestBackend.start().handle("challenge_accept", new JSONObject().put("playerId", "quick").put("challengeId", taken));
        AlertDialog accepted = errorOf(() -> link.acceptChallenge(game, "quick", taken));
        assertEquals(game.getString(R.string.error_already_accepted), message(accepted));
        int refreshes = GameEngine.openChallengesRefreshes;
        // Refresh is the negative button notifyError adds when a listener is given; pressing it
        // makes the engine refresh the open challenges once.
        accepted.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(refreshes + 1, GameEngine.openChallengesRefreshes);

        // An unknown challenge id brings the server's own message text rather than a resource
        // string.
        assertEquals("Unknown challenge", message(errorOf(() -> link.acceptChallenge(game, "quick", 999999))));
        // An unknown player gets the generic error text.
        assertEquals(game.getString(R.string.error_generic), message(errorOf(() -> link.createChallenge(game, "nobody", null, 1, 1))));

        AtomicBoolean failed = new AtomicBoolean();
        // finishChallenge reports failure through its callback rather than a dialog, so the test
        // waits for onError.
        link.finishChallenge(game, 999999, 1, new BackendLink.ChallengeFinishCallback() {
            public void onError() { failed.set(true); }
            public void onChallengeStatusReceived(JSONObject response) { }
        });
        TestBackend.await(failed::get);

        // With the server stopped the request cannot connect, and the connection error dialog
        // appears.
        TestBackend.server.stop();
        try {
            assertEquals(game.getString(R.string.error_connection),
                    message(errorOf(() -> link.createChallenge(game, "quick", null, 1, 1))));
        } finally {
            // Restarts on the port from the system property, in finally so it happens even when
            // the assertion fails.
            TestBackend.server = BackendServer.start(Integer.getInteger("speedx.backend.port"));
        }
    }
}
