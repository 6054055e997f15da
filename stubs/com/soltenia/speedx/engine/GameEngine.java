package com.soltenia.speedx.engine;

import android.util.Log;

import com.soltenia.speedx.gamedata.ChallengeModeConfig;

/**
 * Stand-in for the game engine, which is native code not in this source and not rebuilt. It keeps
 * the state the Java side drives (renderer paused or running, menu refreshes, the challenge run it
 * was handed, the open-challenges window) and logs each call.
 */
public class GameEngine {

	private static final String TAG = "GameEngine";

	public static boolean rendererPaused;
	public static int menuResumes;
	public static int menuRefreshes;
	public static boolean loggedIn;
	public static boolean appLeadsActivated;
	public static ChallengeModeConfig challengeRun;
	public static boolean openChallengesWindowShown;
	public static int openChallengesRefreshes;

	public static synchronized void pauseRenderer() {
		Log.i(TAG, "pauseRenderer");
		rendererPaused = true;
	}

	public static synchronized void resumeRenderer() {
		Log.i(TAG, "resumeRenderer");
		rendererPaused = false;
	}

	public static synchronized void resumeMenu() {
		Log.i(TAG, "resumeMenu");
		menuResumes++;
	}

	public static synchronized void refreshMainMenu() {
		Log.i(TAG, "refreshMainMenu");
		menuRefreshes++;
	}

	public static synchronized void loggedIn() {
		Log.i(TAG, "loggedIn");
		loggedIn = true;
	}

	public static synchronized void runChallenge(ChallengeModeConfig config) {
		Log.i(TAG, "runChallenge " + config.challengeId);
		challengeRun = config;
	}

	public static synchronized void appLeadsActivated() {
		Log.i(TAG, "appLeadsActivated");
		appLeadsActivated = true;
	}

	public static synchronized void refreshOpenChallengesWindow() {
		Log.i(TAG, "refreshOpenChallengesWindow");
		openChallengesRefreshes++;
	}

	public static synchronized void dismissOpenChallengesWindow() {
		Log.i(TAG, "dismissOpenChallengesWindow");
		openChallengesWindowShown = false;
	}
}
