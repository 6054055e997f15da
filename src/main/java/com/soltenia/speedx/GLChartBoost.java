package com.soltenia.speedx;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.chartboost.sdk.ChartBoost;
import com.chartboost.sdk.ChartBoostDelegate;

/**
 * Static wrapper whose state is shared by the whole process. Initialize must run before
 * hasCachedInterstitial or ShowMoreApps, because they use appActivity.
 */
public class GLChartBoost {

	private static final String TAG = "Chartboost";
	private static ChartBoost chartboost;

	private static Handler actionHandler = null;
	private static Activity appActivity = null;

	private static boolean isInitialized = false;
	/**
	 * Set when a cache request arrives before Initialize, so that Initialize can replay it once.
	 */
	private static boolean cacheInterstitialAfterInitialize = false;
	public static boolean hasCashedInterstitial = false;

	public static void Initialize (Activity inActivity, String appId, String signature)
	{
		// Initialize the ChartBoost object.
		appActivity = inActivity;
		chartboost = ChartBoost.getSharedChartBoost( appActivity );
		chartboost.setAppId( appId );
		chartboost.setAppSignature( signature );
		chartboost.setDelegate( chartBoostDelegate );
		chartboost.install();
		isInitialized = true;
		// The flag is cleared before replaying, so a pending request fires only once.
		// isInitialized is already true here, so the posted runnable caches instead of deferring
		// again.
		if ( cacheInterstitialAfterInitialize )
		{
			cacheInterstitialAfterInitialize = false;
			cacheInterstitial();
		}
	}

	public static void SetHandler(Handler in_handler)
	{
		actionHandler = in_handler;
	}

	public static void Destroy ()
	{
		// Only drops a pending cache request. The SDK object, the handler and the activity stay
		// set.
		cacheInterstitialAfterInitialize = false;
	}

	public static void Start () {
	}

	public static void Stop () {
	}

	/**
	 * Distinct powers of two, although each message carries exactly one of them in what.
	 */
	class DelegateAction
	{
		public static final int DID_CLOSE_MORE_APPS = 1;
		public static final int DID_FAIL_TO_LOAD_MORE_APPS = 2;
		public static final int DID_CLICK_MORE_APS = 4;
		public static final int DID_CLOSE_INTERSTITIAL = 8;
		public static final int DID_FAIL_TO_LOAD_INTERSTITIAL = 16;
		public static final int DID_CLICK_INTERSTITIAL = 32;
	}

	/**
	 * Callbacks call handleMessage directly, so handler code runs synchronously on the SDK's
	 * callback thread, not on the Handler's looper. Events are dropped while no handler is set.
	 */
	private static ChartBoostDelegate chartBoostDelegate = new ChartBoostDelegate()
	{
		// Called every time an interstitial fails to load.
		@Override
		public void didFailToLoadInterstitial () {
			Log.i( TAG, "INTERSTITIAL REQUEST FAILED" );
			if ( actionHandler != null )
			{
				Message m = new Message();
				m.what = DelegateAction.DID_FAIL_TO_LOAD_INTERSTITIAL;
				actionHandler.handleMessage(m);
			}
		}

		// Called after an interstitial is hidden from the screen.
		@Override
		public void didDismissInterstitial (View arg0) {
			// Starts loading the next interstitial as soon as one is dismissed, so the next show
			// has one ready.
			chartboost.cacheInterstitial();
			Log.i( TAG, "INTERSTITIAL DISMISSED");
		}

		// Called after the interstitial has been closed.
		@Override
		public void didCloseInterstitial (View arg0) {
			Log.i( TAG, "INSTERSTITIAL CLOSED");
			if ( actionHandler != null )
			{
				Message m = new Message();
				m.what = DelegateAction.DID_CLOSE_INTERSTITIAL;
				actionHandler.handleMessage(m);
			}
		}

		// Called after an interstitial has been clicked.
		@Override
		public void didClickInterstitial (View arg0) {
			Log.i( TAG, "DID CLICK INTERSTITIAL");
			if ( actionHandler != null )
			{
				Message m = new Message();
				m.what = DelegateAction.DID_CLICK_INTERSTITIAL;
				actionHandler.handleMessage(m);
			}
		}

		// Called every time a 'more apps' interstitial fails to load.
		@Override
		public void didFailToLoadMoreApps () {
			Log.i( TAG, "MORE APPS REQUEST FAILED" );
			if ( actionHandler != null )
			{
				Message m = new Message();
				m.what = DelegateAction.DID_FAIL_TO_LOAD_MORE_APPS;
				actionHandler.handleMessage(m);
			}
		}

		// Called after an ‘more apps’ is hidden from the screen.
		@Override
		public void didDismissMoreApps (View arg0) {
			Log.i( TAG, "MORE APPS DISMISSED");
		}

		// Called after the ‘more apps’ interstitial has been closed.
		@Override
		public void didCloseMoreApps (View arg0) {
			Log.i( TAG, "MORE APPS CLOSED");
			if ( actionHandler != null )
			{
				Message m = new Message();
				m.what = DelegateAction.DID_CLOSE_MORE_APPS;
				actionHandler.handleMessage(m);
			}
		}

		// Called after an ‘more apps’ has been clicked.
		@Override
		public void didClickMoreApps (View arg0) {
			Log.i( TAG, "MORE APPS CLICKED");
			if ( actionHandler != null )
			{
				Message m = new Message();
				m.what = DelegateAction.DID_CLICK_MORE_APS;
				actionHandler.handleMessage(m);
			}
		}
	};

	public static boolean hasCachedInterstitial ()
	{
		boolean hasCached = ChartBoost.getSharedChartBoost( appActivity ).hasCachedInterstitial();
		Log.d( TAG, "hasCachedInterstitial(): "+ hasCached );
		return hasCached;
	}

	public static void cacheInterstitial ()
	{
		// Before Initialize there is no activity to post to: the request waits for Initialize.
		if ( appActivity == null )
		{
			cacheInterstitialAfterInitialize = true;
			return;
		}
		// The flag check and the SDK call both happen on the UI thread.
		appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( isInitialized )
				{
					Log.d( TAG, "cacheInterstitial()" );
					ChartBoost.getSharedChartBoost( appActivity ).cacheInterstitial();
				}
				else
				{
					cacheInterstitialAfterInitialize = true;
				}
			}
		});

	}

	/**
	 * Shows the more-apps screen, then queues caching of an interstitial.
	 */
	public static void ShowMoreApps ()
	{
		appActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only logs the interstitial's cache state.
				hasCachedInterstitial();
				Log.d( TAG, "requestAd()" );
				ChartBoost.getSharedChartBoost( appActivity ).showMoreApps();
				GLChartBoost.cacheInterstitial();
			}
		});
	}

}
