package com.tapjoy;

import android.content.Context;

/**
 * Stand-in for the Tapjoy offers SDK (an ad service, not rebuilt): connecting makes the instance,
 * and showOffers counts the offer walls shown.
 */
public class TapjoyConnect {

	private static TapjoyConnect instance;
	public int offersShown;

	public static synchronized void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect();
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void showOffers() {
		offersShown++;
	}
}
