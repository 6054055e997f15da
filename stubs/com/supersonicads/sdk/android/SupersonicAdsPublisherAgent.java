package com.supersonicads.sdk.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

import java.util.Map;

/**
 * Stand-in for the Supersonic ads agent (an ad service, not rebuilt). It counts the offer walls
 * and brand connect ads shown, and keeps the app key and user id that the last offer wall took.
 * It holds no brand connect ads until setAvailableAds gives it some.
 * initializeBrandConnnect reports its success later, posted to the main thread, as the real agent
 * does; until then showBrandConnect has nothing to show. After that it shows one while any are
 * left, and otherwise tells the listener there are none.
 */
public class SupersonicAdsPublisherAgent {

	private static final int CREDITS_PER_AD = 5;
	private static SupersonicAdsPublisherAgent instance;
	private int availableAds;
	private OnBrandConnectStateChangedListener brandConnectListener;
	private boolean brandConnectInitialized;
	public int offerWallsShown;
	public String offerWallAppKey;
	public String offerWallUserId;
	public int brandConnectAdsShown;

	public static synchronized SupersonicAdsPublisherAgent getInstance() {
		if (instance == null)
			instance = new SupersonicAdsPublisherAgent();
		return instance;
	}

	public void setAvailableAds(int count) {
		availableAds = count;
	}

	public void showOfferWall(Activity activity, String appKey, String userId, Map<String, String> extraParams) {
		offerWallsShown++;
		offerWallAppKey = appKey;
		offerWallUserId = userId;
	}

	public void initializeBrandConnnect(Activity activity, String appKey, String userId,
			OnBrandConnectStateChangedListener listener, boolean debug, Map<String, String> extraParams) {
		brandConnectListener = listener;
		brandConnectInitialized = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// A later initialize or a release replaces this one, which then reports nothing.
				if (brandConnectListener != listener)
					return;
				brandConnectInitialized = true;
				listener.onInitSuccess(new BrandConnectParameters(availableAds, CREDITS_PER_AD));
			}
		});
	}

	public void showBrandConnect(Activity activity) {
		if (!brandConnectInitialized)
			return;
		if (availableAds == 0) {
			brandConnectListener.noMoreOffers();
			return;
		}
		availableAds--;
		brandConnectAdsShown++;
		brandConnectListener.onAdFinished("brand connect", CREDITS_PER_AD);
	}

	public void release(Activity activity) {
		brandConnectListener = null;
		brandConnectInitialized = false;
	}
}
