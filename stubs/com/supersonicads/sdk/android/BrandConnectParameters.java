package com.supersonicads.sdk.android;

/**
 * Stand-in for the Supersonic SDK's brand connect campaign summary.
 */
public class BrandConnectParameters {

	private final int availableAds;
	private final int creditsPerAd;

	BrandConnectParameters(int availableAds, int creditsPerAd) {
		this.availableAds = availableAds;
		this.creditsPerAd = creditsPerAd;
	}

	public int getAvailableAds() {
		return availableAds;
	}

	public int getFirstAdCredit() {
		return availableAds > 0 ? creditsPerAd : 0;
	}

	public int getTotalCredits() {
		return availableAds * creditsPerAd;
	}
}
