package com.chartboost.sdk;

import android.view.View;

/**
 * Stand-in for the ChartBoost SDK's delegate: told of each interstitial and 'more apps' event.
 */
public abstract class ChartBoostDelegate {

	public void didFailToLoadInterstitial() {
	}

	public void didDismissInterstitial(View view) {
	}

	public void didCloseInterstitial(View view) {
	}

	public void didClickInterstitial(View view) {
	}

	public void didFailToLoadMoreApps() {
	}

	public void didDismissMoreApps(View view) {
	}

	public void didCloseMoreApps(View view) {
	}

	public void didClickMoreApps(View view) {
	}
}
