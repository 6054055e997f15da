/*
 * Loads the preferences, the pouch balance and the ad-free counter once per application context in
 * init and then serves them from static fields, so every other method needs init to have run.
 * Writes go straight to the preferences with commit, including Pouch changes, which arrive through
 * savePouch.
 */
package com.soltenia.speedx.gamedata;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Game state that survives a restart, kept in the default SharedPreferences and read once for
 * the running application.
 */
public class Storage
{
    private static final String KEY_PLAYER_ID = "__of_player_id__";
    private static final String KEY_BALANCE = "__pouch_balance__";
    private static final String KEY_AD_FREE = "__ad_free_counter__";

    private static Context appContext;
    private static SharedPreferences prefs;
    private static Pouch pouch;
    private static int adFreeCounter;

    public static synchronized void init(Context context)
    {
        // Returns early for the same application context, so repeated calls keep the existing
        // pouch and its listeners.
        if (appContext == context.getApplicationContext())
            return;
        appContext = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        pouch = new Pouch(prefs.getInt(KEY_BALANCE, 0));
        adFreeCounter = prefs.getInt(KEY_AD_FREE, 0);
    }

    public static synchronized Pouch getPouch()
    {
        return pouch;
    }

    /**
     * For callers that may run before GameActivity.onCreate; init does nothing once it has run for
     * this application.
     */
    public static Pouch getPouchSafe(Context context)
    {
        init(context);
        return getPouch();
    }

    public static synchronized boolean isConnected()
    {
        return prefs.getString(KEY_PLAYER_ID, null) != null;
    }

    public static synchronized boolean areAdsEnabled()
    {
        // Ads show while the counter is zero or below; for example after a delta of +1 from 0 they
        // stay off until a delta of -1.
        return adFreeCounter <= 0;
    }

    public static synchronized void updateAdFreeCounter(int delta)
    {
        adFreeCounter += delta;
        prefs.edit().putInt(KEY_AD_FREE, adFreeCounter).commit();
    }

    public static synchronized Integer load(String key)
    {
        // Null tells a missing key apart from a stored 0.
        return prefs.contains(key) ? Integer.valueOf(prefs.getInt(key, 0)) : null;
    }

    public static synchronized void save(String key, int value)
    {
        prefs.edit().putInt(key, value).commit();
    }

    static synchronized void savePouch()
    {
        prefs.edit().putInt(KEY_BALANCE, pouch.getBalance()).commit();
    }
}
