package com.chartboost.sdk;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ChartBoost interstitial SDK (an ad service, not rebuilt). Once installed with
 * an app id it caches one interstitial at a time and shows it, and shows the more-apps screen; the
 * delegate is told of each event. closeInterstitial and closeMoreApps are the player closing them.
 */
public class ChartBoost {

	private static ChartBoost shared;
	private Activity activity;
	private String appId;
	private String signature;
	private ChartBoostDelegate delegate;
	private boolean installed;
	private boolean cached;
	private View shown;
	private View moreApps;

	public static synchronized ChartBoost getSharedChartBoost(Activity activity) {
		if (shared == null)
			shared = new ChartBoost();
		shared.activity = activity;
		return shared;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppSignature(String signature) {
		this.signature = signature;
	}

	public void setDelegate(ChartBoostDelegate delegate) {
		this.delegate = delegate;
	}

	public ChartBoostDelegate getDelegate() {
		return delegate;
	}

	public void install() {
		installed = appId != null && signature != null;
	}

	public void cacheInterstitial() {
		if (installed)
			cached = true;
		else if (delegate != null)
			delegate.didFailToLoadInterstitial();
	}

	public boolean hasCachedInterstitial() {
		return cached;
	}

	public void showInterstitial() {
		if (!cached) {
			if (delegate != null)
				delegate.didFailToLoadInterstitial();
			return;
		}
		cached = false;
		shown = new View(activity);
	}

	public boolean isShowingInterstitial() {
		return shown != null;
	}

	public void closeInterstitial() {
		View view = shown;
		shown = null;
		if (delegate != null) {
			delegate.didCloseInterstitial(view);
			delegate.didDismissInterstitial(view);
		}
	}

	public void showMoreApps() {
		if (installed)
			moreApps = new View(activity);
		else if (delegate != null)
			delegate.didFailToLoadMoreApps();
	}

	public boolean isShowingMoreApps() {
		return moreApps != null;
	}

	public void closeMoreApps() {
		View view = moreApps;
		moreApps = null;
		if (delegate != null) {
			delegate.didCloseMoreApps(view);
			delegate.didDismissMoreApps(view);
		}
	}
}
