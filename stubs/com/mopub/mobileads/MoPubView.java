package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the MoPub banner view (an ad service, not rebuilt): a View that layouts can hold,
 * which keeps its ad unit, load, autorefresh and destroyed states and draws nothing.
 */
public class MoPubView extends View {

	public interface OnAdClickedListener {
		void OnAdClicked(MoPubView moPubView);
	}

	private String adUnitId;
	private boolean loaded;
	private boolean autorefresh;
	private boolean destroyed;

	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMainActivity(Activity activity) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public String getAdUnitId() {
		return adUnitId;
	}

	public void loadAd() {
		loaded = adUnitId != null && !destroyed;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setAutorefreshEnabled(boolean enabled) {
		autorefresh = enabled;
	}

	public boolean getAutorefreshEnabled() {
		return autorefresh;
	}

	/** The stand-in shows no ad, so there is never a click to report. */
	public void setOnAdClickedListener(OnAdClickedListener listener) {
	}

	public void destroy() {
		destroyed = true;
		loaded = false;
		autorefresh = false;
	}

	public boolean isDestroyed() {
		return destroyed;
	}
}
