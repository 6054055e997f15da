package com.supersonicads.sdk.android.listeners;

import com.supersonicads.sdk.android.BrandConnectParameters;

/**
 * Stand-in for the Supersonic SDK's brand connect listener.
 */
public interface OnBrandConnectStateChangedListener {
	void onInitSuccess(BrandConnectParameters campaigns);
	void onInitFail(int errorCode, String errorMessage);
	void onAdFinished(String campaignName, int receivedCredits);
	void noMoreOffers();
}
