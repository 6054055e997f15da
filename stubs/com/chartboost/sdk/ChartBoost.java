package com.chartboost.sdk;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the ChartBoost interstitial SDK (an ad service, not rebuilt). Once installed with
 * an app id it caches one interstitial at a time and shows it; the delegate is told of each
 * event. closeInterstitial is the player closing the shown interstitial.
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
}
