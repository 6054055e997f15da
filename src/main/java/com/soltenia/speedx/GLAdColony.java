package com.soltenia.speedx;

import android.app.Activity;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdListener;

/**
 * Static wrapper of AdColony's video ads in one zone. Initialize must precede the others.
 */
public class GLAdColony {

	private static String zoneId = null;

	public static void Initialize (Activity inActivity, String appId, String inZoneId)
	{
		zoneId = inZoneId;
		AdColony.configure( inActivity, appId, zoneId );
	}

	public static void PlayVideoAd (AdColonyAdListener listener)
	{
		AdColony.play( zoneId, listener );
	}

	public static boolean AreAdsAvailable ()
	{
		return AdColony.isReady( zoneId );
	}
}
