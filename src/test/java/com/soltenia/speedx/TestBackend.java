package com.soltenia.speedx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.soltenia.speedx.server.BackendServer;

import java.util.concurrent.Callable;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;

/** The game's server stand-in on the port the build reserved, started once, and a wait for the link. */
class TestBackend {

    static BackendServer server;

    static synchronized BackendServer start() throws Exception {
        if (server == null)
            server = BackendServer.start(Integer.getInteger("speedx.backend.port"));
        return server;
    }

    /** Makes the server hold a profile, as a login from the given device would. */
    static void seed(String playerId, String uuid, int balance) throws Exception {
        start().handle("profile_login", new JSONObject().put("id", playerId).put("uuid", uuid)
                .put("pouch", new JSONObject().put("balance", balance))
                .put("unlockables", new JSONObject("{\"stages\":[1,2],\"upgrades\":[1,2,0],\"adFree\":true}")));
    }

    /** A challenge on the server, created and raced by one player; then accepted and raced by another, when given. */
    static long race(String creator, int stake, int result, String acceptor, int acceptorResult) throws Exception {
        long id = start().handle("challenge_create", new JSONObject().put("playerId", creator).put("difficulty", 3)
                .put("stake", stake)).getJSONObject("challenge").getLong("id");
        server.handle("challenge_open", new JSONObject().put("id", id).put("result", result));
        if (acceptor != null) {
            server.handle("challenge_accept", new JSONObject().put("playerId", acceptor).put("challengeId", id));
            server.handle("challenge_finish", new JSONObject().put("id", id).put("result", acceptorResult));
        }
        return id;
    }

    static JSONObject profile(String playerId) throws Exception {
        return start().handle("profile_get", new JSONObject().put("playerId", playerId)).getJSONObject("player");
    }

    static void savePlayer(String playerId) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("__of_player_id__", playerId).commit();
    }

    /** Runs the main looper until the condition holds (the link answers from its own thread). */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
