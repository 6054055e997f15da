package com.jirbo.adcolony;

import android.app.Activity;

/**
 * Stand-in for the AdColony video ad SDK (an ad service, not rebuilt). It holds no videos until
 * setAvailableAds gives it some; playing one uses it up.
 */
public class AdColony {

	private static String configuredZone;
	private static int availableAds;
	public static int videosShown;

	public static synchronized void configure(Activity activity, String appId, String zoneId) {
		configuredZone = zoneId;
	}

	public static synchronized void setAvailableAds(int count) {
		availableAds = count;
	}

	public static synchronized boolean isReady(String zoneId) {
		return zoneId != null && zoneId.equals(configuredZone) && availableAds > 0;
	}

	public static void play(String zoneId, AdColonyAdListener listener) {
		boolean shown;
		synchronized (AdColony.class) {
			shown = isReady(zoneId);
			if (shown) {
				availableAds--;
				videosShown++;
			}
		}
		if (listener != null)
			listener.onAdColonyAdAttemptFinished(shown);
	}
}
