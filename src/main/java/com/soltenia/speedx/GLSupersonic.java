/*
 * Keeps one process-wide SupersonicAds agent together with the activity and credentials it needs,
 * set by Initialize and released by Destroy. ShowOfferWall and ShowBrandConnect use that state
 * without null checks, so they work only between those two calls. The brand-connect listener reads
 * the same static fields when its callbacks arrive.
 */
package com.soltenia.speedx;

import android.app.Activity;
import android.util.Log;

import com.supersonicads.sdk.android.BrandConnectParameters;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;
import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

import java.util.HashMap;
import java.util.Map;

public class GLSupersonic {

	public static SupersonicAdsPublisherAgent mSupersonicAdsAgent = null;

	private static Activity appActivity = null;
	private static String appHash = null;
	private static String appKey = null;

	public static void Initialize (Activity inActivity, String appHash, String appKey)
	{
		// Stores the activity and the credentials, and takes the shared agent instance.
		appActivity = inActivity;
		GLSupersonic.appHash = appHash;
		GLSupersonic.appKey = appKey;

		mSupersonicAdsAgent = SupersonicAdsPublisherAgent.getInstance();
	}

	public static void Destroy ()
	{
		if ( mSupersonicAdsAgent != null )
		{
			// release needs the activity stored by Initialize, so appActivity is cleared only
			// afterwards.
			mSupersonicAdsAgent.release( appActivity );
			mSupersonicAdsAgent = null;
		}
		appActivity = null;
	}

	public static void ShowOfferWall ()
	{
		// The key is passed before the hash, the reverse of Initialize's parameter order.
		mSupersonicAdsAgent.showOfferWall( appActivity, appKey, appHash, null);
	}

	public static void ShowBrandConnect ()
	{
		Map<String, String> extraParams = new HashMap<String, String>();
		extraParams.put("demoCampaigns", "1");

		// Each call creates a new listener and sends demoCampaigns set to 1; showBrandConnect then
		// runs without waiting for init.
		mSupersonicAdsAgent.initializeBrandConnnect(appActivity, appKey, appHash, new BrandConnectStateChangedListenerExample(), false, extraParams);
		mSupersonicAdsAgent.showBrandConnect( appActivity );

	}


	public static class BrandConnectStateChangedListenerExample implements OnBrandConnectStateChangedListener {

		@Override
		public void onInitSuccess(BrandConnectParameters campaigns) {
			Log.i("SupersonicAds", "onInitSuccess");
			Log.i("SupersonicAds", "campaigns.getTotalCredits(): " + campaigns.getTotalCredits());
			Log.i("SupersonicAds", "campaigns.getFirstAdCredit(): " + campaigns.getFirstAdCredit());

			// A zero count of available ads skips showing; any other value shows brand connect
			// with the stored activity.
			if (campaigns.getAvailableAds() != 0) {
				mSupersonicAdsAgent.showBrandConnect(appActivity);
			}
		}

		@Override
		public void onInitFail(int errorCode, String errorMessage) {
			Log.i("SupersonicAds", "onInitFail: "+errorMessage);
		}

		@Override
		public void onAdFinished(String campaignName, int receivedCredits) {
			Log.i("SupersonicAds", "onAdFinished, campaignName: "+campaignName+", receivedCredits: "+receivedCredits);
		}

		@Override
		public void noMoreOffers() {
			Log.i("SupersonicAds", "noMoreOffers");
		}

	}
}
