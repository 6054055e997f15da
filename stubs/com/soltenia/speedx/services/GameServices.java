package com.soltenia.speedx.services;

import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the game services' leaderboards (a sign-in service, not rebuilt): keeps the best
 * score submitted per leaderboard id.
 */
public class GameServices {

	private static final String TAG = "GameServices";
	private static final HashMap<String, Integer> best = new HashMap<String, Integer>();

	public static synchronized void submitScore(String leaderboardId, int score) {
		Log.i(TAG, "submitScore " + leaderboardId + " " + score);
		Integer previous = best.get(leaderboardId);
		if (previous == null || score > previous)
			best.put(leaderboardId, score);
	}

	public static synchronized Integer getBestScore(String leaderboardId) {
		return best.get(leaderboardId);
	}
}
