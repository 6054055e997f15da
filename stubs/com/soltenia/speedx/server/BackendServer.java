/*
 * Each HTTP request is routed by its path: the offers path gets an XML list built from the offers
 * map, the Supersonic path gets a per-uid call count decoded from the msg query, and any other
 * path's last segment becomes the action for the synchronized handle(String, JSONObject), which
 * tests also call directly and which turns a Refused into the error object. Players, challenges
 * and counters live only in this instance's maps, so answers depend on earlier calls to the same
 * server. A challenge goes through create (stake taken from the creator), open (creator's result),
 * accept (stake taken from the acceptor) and finish, in that order. Finish adds prizes: on a draw
 * each player gets the stake back, otherwise the winner gets twice the stake and the stake added
 * to the multiplayer score. These prizes reach the pouch only at the next profile_login or
 * profile_check_challenges_status, and credit clamps a balance at zero.
 */
package com.soltenia.speedx.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's server, which is not part of this source and not rebuilt. An HTTP server
 * on loopback that answers each BackendLink action (POST /backend/<action>, JSON body) from what it
 * keeps in memory: players' profiles (uuid, pouch, unlockables), challenges and contest scores.
 * A request it can't meet gets {"error":{"code":N,"msg":...}}: 1 a stake above the balance, 2 an
 * unknown player, 3 a malformed request, 4 a challenge accepted twice, 5 any other refusal, named
 * in msg. It also answers the Supersonic
 * profile address (/ssonic/engine2.php?msg=...) and serves the offers document (/offers.xml).
 */
public class BackendServer implements HttpHandler {

	private static final int PAGE = 20;

	private final HttpServer http;
	private final Map<String, JSONObject> players = new HashMap<String, JSONObject>();
	private final TreeMap<Long, JSONObject> challenges = new TreeMap<Long, JSONObject>();
	private final Map<String, Integer> supersonicUpdates = new HashMap<String, Integer>();
	private final Map<String, Integer> offers = new LinkedHashMap<String, Integer>();
	private final Random random = new Random();
	private long nextChallengeId = 1;

	private static class Refused extends Exception {
		final int code;

		Refused(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private BackendServer(int port) throws IOException {
		offers.put("tapjoy", 1);
		offers.put("supersonic", 0);
		offers.put("supersonic_video", 0);
		offers.put("adcolony", 1);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static BackendServer start(int port) throws IOException {
		return new BackendServer(port);
	}

	public static void main(String[] args) throws IOException {
		BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		String base = "http://127.0.0.1:" + server.http.getAddress().getPort();
		System.out.println("Serving. Point the game at it with -Dspeedx.backend.uri=" + base + "/backend/ -Dspeedx.supersonic.uri="
				+ base + "/ssonic/engine2.php?msg= -Dspeedx.update.uri=" + base + "/offers.xml");
	}

	public void stop() {
		http.stop(0);
	}

	/** Sets the value the offers document gives an offer (tapjoy, supersonic, supersonic_video, adcolony). */
	public synchronized void setOffer(String id, int value) {
		offers.put(id, value);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		String type = "application/json;charset=utf-8";
		try {
			if (path.endsWith("/offers.xml")) {
				answer = offersDocument();
				type = "text/xml;charset=utf-8";
			} else if (path.endsWith("/ssonic/engine2.php")) {
				String query = exchange.getRequestURI().getRawQuery();
				answer = supersonic(new JSONObject(URLDecoder.decode(query.substring(query.indexOf("msg=") + 4), "UTF-8"))).toString();
			} else {
				answer = handle(path.substring(path.lastIndexOf('/') + 1), new JSONObject(body)).toString();
			}
		} catch (JSONException e) {
			answer = "{\"error\":{\"code\":3,\"msg\":\"Bad request\"}}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Answers one action of the game's link, as the HTTP endpoint does. */
	public synchronized JSONObject handle(String action, JSONObject data) throws JSONException {
		try {
			return answer(action, data);
		} catch (Refused e) {
			return new JSONObject().put("error", new JSONObject().put("code", e.code).put("msg", e.getMessage()));
		}
	}

	private JSONObject answer(String action, JSONObject data) throws JSONException, Refused {
		JSONObject response = new JSONObject();
		switch (action) {
			case "profile_login": {
				JSONObject player = login(data);
				response.put("player", player);
				payPrize(player, response);
				return response;
			}
			case "profile_get":
				return response.put("player", player(data.optString("playerId", data.optString("id"))));
			case "profile_update": {
				JSONObject player = player(data.getString("id"));
				mergeUnlockables(player.getJSONObject("unlockables"), data.getJSONObject("unlockables"));
				int recent = 0;
				for (JSONObject c : challenges.values()) {
					if (c.getString("creator").equals(player.getString("id"))
							&& c.getLong("created") > System.currentTimeMillis() - 3600 * 1000L)
						recent++;
				}
				return response.put("oneHourChallenges", recent).put("multiplayerScore", player.getInt("multiplayerScore"));
			}
			case "profile_update_pouch": {
				JSONObject player = player(data.getString("playerId"));
				credit(player, data.getJSONObject("pouch").getInt("balance") - data.getJSONObject("old").getInt("balance"));
				return response.put("pouch", player.getJSONObject("pouch"));
			}
			case "profile_clear_adfree":
				player(data.getString("playerId")).getJSONObject("unlockables").put("adFree", false);
				return response.put("adFree", false);
			case "profile_update_adfree":
				player(data.getString("playerId")).getJSONObject("unlockables").put("adFree", data.getBoolean("adFree"));
				return response.put("adFree", data.getBoolean("adFree"));
			case "profile_synchronize": {
				JSONObject player = player(data.getString("playerId"));
				player.put("uuid", data.getString("uuid"));
				return response.put("player", player);
			}
			case "profile_check_challenges_status": {
				JSONObject player = player(data.getString("playerId"));
				int direct = 0, rematch = 0;
				for (JSONObject c : challenges.values()) {
					if (player.getString("id").equals(c.optString("contestant")) && !c.has("acceptor")) {
						if (c.has("rematch"))
							rematch++;
						else
							direct++;
					}
				}
				response.put("directChallengesPending", direct).put("rematchChallengesPending", rematch);
				payPrize(player, response);
				return response;
			}
			case "profile_activate_appleads": {
				JSONObject player = player(data.getString("playerId"));
				boolean activate = !player.getBoolean("appLeads");
				player.put("appLeads", true);
				return response.put("activate", activate);
			}
			case "challenge_create":
				return response.put("challenge", createChallenge(data));
			case "challenge_open": {
				JSONObject c = challenge(data.getLong("id"));
				c.put("creatorResult", data.getInt("result"));
				return response.put("challenge", c);
			}
			case "challenge_info":
				return response.put("challenge", challenge(data.getLong("id")));
			case "challenge_accept":
				return response.put("challenge", acceptChallenge(data));
			case "challenge_finish":
				return finishChallenge(data);
			case "challenges_list": {
				String id = player(data.getString("playerId")).getString("id");
				int from = Integer.parseInt(data.optString("cursor", "0"));
				JSONArray list = new JSONArray();
				int index = 0;
				for (JSONObject c : challenges.values()) {
					if (c.has("creatorResult") && !c.has("acceptor") && !c.getString("creator").equals(id)
							&& id.equals(c.optString("contestant", id)) && index++ >= from && list.length() < PAGE)
						list.put(c);
				}
				response.put("challenges", list);
				if (index > from + PAGE)
					response.put("cursor", String.valueOf(from + PAGE));
				return response;
			}
			case "challenges_history": {
				String id = player(data.getString("playerId")).getString("id");
				JSONArray list = new JSONArray();
				for (JSONObject c : challenges.values()) {
					if (c.has("acceptorResult") && (c.getString("creator").equals(id) || c.getString("acceptor").equals(id)))
						list.put(c);
				}
				return response.put("challenges", list);
			}
			case "contest_score": {
				JSONObject player = player(data.getString("playerId"));
				player.put("contestScore", Math.max(player.getInt("contestScore"), data.getInt("score")));
				return response.put("score", player.getInt("contestScore"));
			}
			default:
				throw new Refused(5, "Unknown action " + action);
		}
	}

	private JSONObject login(JSONObject data) throws JSONException {
		String id = data.getString("id");
		JSONObject player = players.get(id);
		if (player == null && data.has("oldId") && players.containsKey(data.getString("oldId"))) {
			player = players.remove(data.getString("oldId"));
			players.put(id, player.put("id", id));
		}
		if (player == null) {
			player = new JSONObject().put("id", id).put("uuid", data.getString("uuid"))
					.put("pouch", data.getJSONObject("pouch")).put("unlockables", data.getJSONObject("unlockables"))
					.put("multiplayerScore", 0).put("contestScore", 0).put("prize", 0).put("appLeads", false);
			players.put(id, player);
		}
		if (data.has("alias"))
			player.put("alias", data.getString("alias"));
		return player;
	}

	private JSONObject createChallenge(JSONObject data) throws JSONException, Refused {
		JSONObject creator = player(data.getString("playerId"));
		int stake = data.getInt("stake");
		if (data.has("rematch"))
			challenge(data.getLong("rematch"));
		if (stake > creator.getJSONObject("pouch").getInt("balance"))
			throw new Refused(1, "Insufficient funds");
		credit(creator, -stake);
		JSONObject c = new JSONObject().put("id", nextChallengeId++).put("creator", creator.getString("id"))
				.put("difficulty", data.getInt("difficulty")).put("stake", stake)
				.put("rseed", random.nextInt(Integer.MAX_VALUE)).put("contenderResult", -1)
				.put("created", System.currentTimeMillis());
		if (data.has("contestant"))
			c.put("contestant", data.getString("contestant")).put("contestantAlias", data.optString("contestantAlias"));
		if (data.has("rematch"))
			c.put("rematch", data.getLong("rematch"));
		challenges.put(c.getLong("id"), c);
		return c;
	}

	private JSONObject acceptChallenge(JSONObject data) throws JSONException, Refused {
		JSONObject c = challenge(data.getLong("challengeId"));
		if (c.has("acceptor"))
			throw new Refused(4, "Challenge already accepted");
		JSONObject player = player(data.getString("playerId"));
		String id = player.getString("id");
		if (c.getString("creator").equals(id))
			throw new Refused(5, "This is your own challenge");
		if (!id.equals(c.optString("contestant", id)))
			throw new Refused(5, "This challenge is for another player");
		if (!c.has("creatorResult"))
			throw new Refused(5, "This challenge is not open yet");
		if (c.getInt("stake") > player.getJSONObject("pouch").getInt("balance"))
			throw new Refused(1, "Insufficient funds");
		credit(player, -c.getInt("stake"));
		return c.put("acceptor", id).put("contenderResult", c.getInt("creatorResult"));
	}

	private JSONObject finishChallenge(JSONObject data) throws JSONException, Refused {
		JSONObject c = challenge(data.getLong("id"));
		if (!c.has("acceptor"))
			throw new Refused(5, "This challenge was not accepted");
		if (c.has("acceptorResult"))
			throw new Refused(5, "This challenge is finished");
		int result = data.getInt("result");
		int stake = c.getInt("stake");
		c.put("acceptorResult", result);
		JSONObject creator = players.get(c.getString("creator"));
		JSONObject acceptor = players.get(c.getString("acceptor"));
		String status;
		if (result == c.getInt("creatorResult")) {
			status = "draw";
			creator.put("prize", creator.getInt("prize") + stake);
			acceptor.put("prize", acceptor.getInt("prize") + stake);
		} else {
			status = result > c.getInt("creatorResult") ? "won" : "lost";
			JSONObject winner = result > c.getInt("creatorResult") ? acceptor : creator;
			winner.put("prize", winner.getInt("prize") + 2 * stake);
			winner.put("multiplayerScore", winner.getInt("multiplayerScore") + stake);
		}
		return new JSONObject().put("status", status).put("challenge", c);
	}

	private synchronized JSONObject supersonic(JSONObject msg) throws JSONException {
		String uid = msg.getJSONObject("params").getString("uid");
		Integer updates = supersonicUpdates.get(uid);
		supersonicUpdates.put(uid, updates == null ? 1 : updates + 1);
		return new JSONObject().put("uid", uid).put("updates", supersonicUpdates.get(uid));
	}

	private synchronized String offersDocument() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Offers>");
		for (Map.Entry<String, Integer> offer : offers.entrySet())
			xml.append("<ShowItem><Id>").append(offer.getKey()).append("</Id><Value>").append(offer.getValue()).append("</Value></ShowItem>");
		return xml.append("</Offers>").toString();
	}

	private void payPrize(JSONObject player, JSONObject response) throws JSONException {
		int prize = player.getInt("prize");
		if (prize > 0) {
			credit(player, prize);
			player.put("prize", 0);
			response.put("finishedChallengesPrize", prize).put("pouch", player.getJSONObject("pouch"));
		}
	}

	private static void credit(JSONObject player, int amount) throws JSONException {
		JSONObject pouch = player.getJSONObject("pouch");
		pouch.put("balance", Math.max(0, pouch.getInt("balance") + amount));
	}

	private static void mergeUnlockables(JSONObject kept, JSONObject sent) throws JSONException {
		JSONArray stages = kept.getJSONArray("stages");
		JSONArray sentStages = sent.getJSONArray("stages");
		for (int i = 0; i < sentStages.length(); i++) {
			if (!contains(stages, sentStages.getInt(i)))
				stages.put(sentStages.getInt(i));
		}
		JSONArray upgrades = kept.getJSONArray("upgrades");
		JSONArray sentUpgrades = sent.getJSONArray("upgrades");
		for (int i = 0; i < sentUpgrades.length(); i++)
			upgrades.put(i, Math.max(upgrades.optInt(i), sentUpgrades.getInt(i)));
		kept.put("adFree", kept.optBoolean("adFree") || sent.optBoolean("adFree"));
	}

	private static boolean contains(JSONArray array, int value) throws JSONException {
		for (int i = 0; i < array.length(); i++) {
			if (array.getInt(i) == value)
				return true;
		}
		return false;
	}

	private JSONObject player(String id) throws Refused {
		JSONObject player = players.get(id);
		if (player == null)
			throw new Refused(2, "Unknown player");
		return player;
	}

	private JSONObject challenge(long id) throws Refused {
		JSONObject c = challenges.get(id);
		if (c == null)
			throw new Refused(5, "Unknown challenge");
		return c;
	}
}
