/*
 * Wraps one MoPubView banner: Initialize picks the phone or tablet ad unit, hides the view and
 * builds the animations, and LoadAd then starts loading with autorefresh. The Runnable fields show
 * or hide the banner with a fade or slide, switching autorefresh with visibility, and each checks
 * the current visibility first so a repeated post does nothing. Apart from LoadAd, calls that use
 * the view check it for null, so after Destroy they do nothing.
 */
package com.soltenia.speedx;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.soltenia.speedx.utils.HideAfterAnimation;
import com.mopub.mobileads.MoPubView;

public class GLMoPub {

	/**
	 * Null until Initialize and again after Destroy; the null checks below rely on this.
	 */
	private MoPubView mAdView = null;

	private Animation.AnimationListener hideListener = null;
	private Animation fadeInAdAnim	= null;
	private Animation fadeOutAdAnim = null;
	private Animation slideInAdAnim	= null;
	private Animation slideOutAdAnim	= null;


	/**
	 * activityView must be a MoPubView or the cast throws ClassCastException; the two branches
	 * differ only in the ad unit ID.
	 */
	public void Initialize(Activity appActivity, View activityView, String phoneAdId, String tabletAdId) {

		// Detect Target Device Screen Type (phone/tablet)
		if ( !isTablet(appActivity) )
		{
			mAdView = (MoPubView) activityView;
			mAdView.setMainActivity(appActivity);
			mAdView.setAdUnitId(phoneAdId);
		}
		else
		{
			mAdView = (MoPubView) activityView;
			mAdView.setMainActivity(appActivity);
			mAdView.setAdUnitId(tabletAdId);
		}

		// Creates Advertising HideListener to hide Ads after fading out animation ends.
		hideListener = new HideAfterAnimation(mAdView);

		// Starting hidden lets the first FadeInAd or SlideInAd pass its visibility check.
		mAdView.setVisibility(View.GONE);

		// Create animations.
		fadeInAdAnim	= new AlphaAnimation( 0.0f , 1.0f );
		fadeInAdAnim.setDuration( 1000L );

		fadeOutAdAnim	= new AlphaAnimation( 1.0f , 0.0f );
		fadeOutAdAnim.setDuration( 1000L );

		// Only the outgoing animations get the listener; the incoming Runnables set VISIBLE
		// themselves before starting.
		fadeOutAdAnim.setAnimationListener(hideListener);

		//float fromXDelta, float toXDelta, float fromYDelta, float toYDelta
		slideInAdAnim	= new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		// Y runs from 1.0 to 0.0 of the view's own height: a 50-pixel banner starts 50 pixels
		// below its place and rises into it over 500 ms.
		slideInAdAnim.setDuration( 500L );

		slideOutAdAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 1.0f);
		slideOutAdAnim.setDuration( 500L );
		slideOutAdAnim.setAnimationListener(hideListener);


		// Set Events Handlers...
		mAdView.setOnAdClickedListener(new MoPubView.OnAdClickedListener() {

			@Override
			public void OnAdClicked(MoPubView moPubView) {
			}
		});

		mAdView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

	}

	/**
	 * No null check: call only between Initialize and Destroy.
	 */
	public void LoadAd() {
		mAdView.loadAd();
		mAdView.setAutorefreshEnabled(true);
	}

	public void ShowAd() {
		if ( mAdView != null )
			mAdView.setVisibility(View.VISIBLE);
	}

	/**
	 * Unlike the HideAd Runnable, this leaves autorefresh as it is.
	 */
	public void HideAd() {
		if ( mAdView != null )
			mAdView.setVisibility(View.GONE);
	}

	public void Destroy() {
		if ( mAdView != null )
		{
			mAdView.destroy();
			mAdView = null;
		}
	}

	public final Runnable FadeInAd = new Runnable() {
		@Override
		public void run() {
			if ( mAdView != null && mAdView.getVisibility() != View.VISIBLE )
			{
				mAdView.setVisibility(View.VISIBLE);
				mAdView.startAnimation(fadeInAdAnim);
				mAdView.setAutorefreshEnabled(true);
			}
		}
	};

	public final Runnable FadeOutAd = new Runnable() {
		@Override
		public void run() {
			if ( mAdView != null && mAdView.getVisibility() == View.VISIBLE )
			{
				// Visibility is not changed here; that is left to the listener set on
				// fadeOutAdAnim, while refresh stops at once.
				mAdView.startAnimation(fadeOutAdAnim);
				mAdView.setAutorefreshEnabled(false);
			}
		}
	};

	public final Runnable SlideInAd = new Runnable() {
		@Override
		public void run() {
			if ( mAdView != null && mAdView.getVisibility() != View.VISIBLE )
			{
				mAdView.setVisibility(View.VISIBLE);
				mAdView.startAnimation(slideInAdAnim);
				mAdView.setAutorefreshEnabled(true);
			}
		}
	};

	public final Runnable SlideOutAd = new Runnable() {
		@Override
		public void run() {
			if ( mAdView != null && mAdView.getVisibility() == View.VISIBLE )
			{
				mAdView.startAnimation(slideOutAdAnim);
				mAdView.setAutorefreshEnabled(false);
			}
		}
	};

	/**
	 * Hides at once, with no animation, and stops autorefresh.
	 */
	public final Runnable HideAd = new Runnable() {
		@Override
		public void run() {
			if ( mAdView != null )
			{
				mAdView.setVisibility(View.GONE);
				mAdView.setAutorefreshEnabled(false);
			}
		}
	};

	public MoPubView GetView() {
		return mAdView;
	}

	private static boolean isTablet(Context context) {
		// Masking keeps only the size bits of screenLayout; large or xlarge selects the tablet ad
		// unit, small or normal the phone one.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

}
