/*
 * Hosts the game and connects its Java side to the rest of the program. onCreate loads Storage,
 * wires the get-credits button, initializes the ad and offer wrappers, creates billing and
 * registers a purchase observer with StoreHandler, starts the offers fetch and, when a player id
 * is stored, logs in through BackendLink; onDestroy undoes the registration and shuts these down.
 * The other public methods are entry points for other code: they forward to GameEngine,
 * GameServices, BackendLink or the billing service, write analytics lines to the log, or show
 * toasts and alert dialogs. Storage.init must run before refreshGetCreditsButton and
 * Storage.isConnected, since both read the preferences it loads.
 */
package com.soltenia.speedx;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.gamelion.speedx3d.R;
import com.soltenia.speedx.dialogs.GetCreditsDialog;
import com.soltenia.speedx.engine.GameEngine;
import com.soltenia.speedx.gamedata.ChallengeModeConfig;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.services.GameServices;
import com.soltenia.speedx.store.BillingService;
import com.soltenia.speedx.store.Consts;
import com.soltenia.speedx.store.PurchaseObserver;
import com.soltenia.speedx.store.StoreHandler;
import com.soltenia.speedx.update.AppUpdater;
import com.tapjoy.TapjoyConnect;
import com.zeemote.zc.Controller;
import com.zeemote.zc.event.IButtonListener;

import org.json.JSONObject;

/**
 * The game's activity: starts the game's Java side and hosts its dialogs. The engine, the
 * analytics and the game services behind it are not in this source.
 */
public class GameActivity extends Activity {

	private static final String TAG = "GameActivity";
	private static final String ANALYTICS_TAG = "Analytics";
	private static final String PACKAGE_AMAZON = "com.gamelion.speedx3d.amazon";

	/**
	 * Set in onCreate and never cleared here, so it holds the most recently created instance for
	 * static code such as IsAmazon.
	 */
	public static Activity activity;

	private BillingService mBillingService;
	private SpeedxPurchaseObserver mPurchaseObserver;
	private IButtonListener zeemoteListener;

	/**
	 * False while no activity has been created; otherwise true only when the installed package
	 * name equals PACKAGE_AMAZON.
	 */
	public static boolean IsAmazon() {
		return activity != null && PACKAGE_AMAZON.equals(activity.getPackageName());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		// Must come before refreshGetCreditsButton and Storage.isConnected below, which read the
		// preferences init loads.
		Storage.init(this);
		setContentView(R.layout.main);
		findViewById(R.id.get_credits).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new GetCreditsDialog(GameActivity.this).show();
			}
		});
		// Sets the label now, before any menu refresh, from whether the new-option key is stored.
		refreshGetCreditsButton();

		GLChartBoost.Initialize(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_SIGNATURE");
		GLSupersonic.Initialize(this, "YOUR_APP_HASH", "YOUR_APP_KEY");
		GLAdColony.Initialize(this, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
		TapjoyConnect.requestTapjoyConnect(this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");

		mBillingService = new BillingService(this);
		mPurchaseObserver = new SpeedxPurchaseObserver();
		// Registered before checkBillingSupported so the observer is in place when the answer is
		// handed on; onDestroy unregisters it.
		StoreHandler.register(mPurchaseObserver);
		mBillingService.checkBillingSupported();

		AppUpdater.Fetch();

		// Logs in only when a player id is stored under the same key getPlayerId reads.
		if (Storage.isConnected())
			BackendLink.getInstance().login(this, getPlayerId(), null, null, null, false);
	}

	@Override
	protected void onDestroy() {
		// Unregisters first so StoreHandler stops calling into this activity once it is destroyed.
		StoreHandler.unregister(mPurchaseObserver);
		GLSupersonic.Destroy();
		GLChartBoost.Destroy();
		BackendLink.getInstance().shutdown();
		super.onDestroy();
	}

	private String getPlayerId() {
		// Null when the player never connected; Storage.isConnected tests the same key.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("__of_player_id__", null);
	}

	public boolean isOnline() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline
		// here.
		return info != null && info.isConnected();
	}

	public void showGooglePlayConnectionMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	public void launchFacebookPage() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.facebook_page))));
	}

	public void requestPurchase(String productId) {
		// Sends no developer payload with the request.
		mBillingService.requestPurchase(productId, null);
	}

	/**
	 * Analytics events are only written to the log under ANALYTICS_TAG.
	 */
	public void trackPageView(String page) {
		Log.i(ANALYTICS_TAG, "page view " + page);
	}

	public void trackPurchase(String productId, String price) {
		Log.i(ANALYTICS_TAG, "purchase " + productId + " " + price);
	}

	public void trackPurchaseKontagent(String type, String subtype1, String subtype2, String productId, String price) {
		Log.i(ANALYTICS_TAG, type + "/" + subtype1 + "/" + subtype2 + " " + productId + " " + price);
	}

	/**
	 * Posts to the UI thread, so background callers can use it. A null message falls back to the
	 * generic error text; with a listener both OK and Refresh call it and the which argument tells
	 * them apart, without one only OK shows and it just closes the dialog.
	 */
	public void notifyError(final String msg, final DialogInterface.OnClickListener listener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this)
						.setMessage(msg != null ? msg : getString(R.string.error_generic))
						.setPositiveButton(R.string.ok, listener);
				if (listener != null)
					builder.setNegativeButton(R.string.refresh, listener);
				builder.show();
			}
		});
	}

	public void notifyConnectionError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(GameActivity.this)
						.setMessage(R.string.error_connection)
						.setPositiveButton(R.string.ok, null)
						.show();
			}
		});
	}

	/**
	 * Unlike notifyError this builds the dialog on the calling thread, so it has to be called on
	 * the UI thread; only Yes acts, handing the server response and the stored player id to
	 * BackendLink.synchronize.
	 */
	public void notifyProfileSync(final JSONObject response) {
		new AlertDialog.Builder(this)
				.setMessage(R.string.profile_sync)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BackendLink.getInstance().synchronize(GameActivity.this, getPlayerId(), response);
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	public void submitScore(String leaderboardId, int score) {
		GameServices.submitScore(leaderboardId, score);
	}

	public void pauseRendererForDialog() {
		GameEngine.pauseRenderer();
	}

	public void resumeRendererAfterDialog() {
		GameEngine.resumeRenderer();
	}

	public void resumeMenuAfterDialog() {
		GameEngine.resumeMenu();
	}

	/**
	 * Also refreshes the get-credits label, which may change once the new-option key is saved.
	 */
	public void refreshMainMenu() {
		GameEngine.refreshMainMenu();
		refreshGetCreditsButton();
	}

	private void refreshGetCreditsButton() {
		// A missing key picks get_credits_new; any stored value, even 0, picks the plain label.
		boolean isNew = Storage.load("__key_new_option_available__") == null;
		((Button) findViewById(R.id.get_credits)).setText(isNew ? R.string.get_credits_new : R.string.get_credits);
	}

	public void notifyLoggedIn() {
		GameEngine.loggedIn();
	}

	public void notifyRunChallenge(ChallengeModeConfig config) {
		GameEngine.runChallenge(config);
	}

	public void notifyAppLeadsActivated() {
		GameEngine.appLeadsActivated();
	}

	public void refreshOpenChallengesWindow() {
		GameEngine.refreshOpenChallengesWindow();
	}

	public void dissmisOpenChallengesWindow() {
		GameEngine.dismissOpenChallengesWindow();
	}

	/**
	 * Keeps at most one listener on controller 1: the previous one is removed before the new one
	 * is added, and null just detaches.
	 */
	public void setZeemoteButtonListener(IButtonListener listener) {
		Controller controller = Controller.getController(1);
		if (zeemoteListener != null)
			controller.removeButtonListener(zeemoteListener);
		zeemoteListener = listener;
		if (listener != null)
			controller.addButtonListener(listener);
	}

	/**
	 * Registered with StoreHandler in onCreate; as an inner class it can start the buy page and
	 * show toasts through this activity.
	 */
	private class SpeedxPurchaseObserver extends PurchaseObserver {

		@Override
		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "billing supported: " + supported);
		}

		@Override
		public void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
			try {
				// Starts the store's buy page with this activity as context; a cancelled intent is
				// only logged.
				pendingIntent.send(GameActivity.this, 0, intent);
			} catch (PendingIntent.CanceledException e) {
				Log.e(TAG, "buy page not started", e);
			}
		}

		@Override
		public void postPurchaseStateChange(Consts.PurchaseState purchaseState, String productId,
				long purchaseTime, String developerPayload) {
			Log.i(TAG, "purchase state " + purchaseState + " " + productId);
		}

		@Override
		public void onRequestPurchaseResponse(String productId, String developerPayload,
				Consts.ResponseCode responseCode) {
			Log.i(TAG, "purchase request " + productId + ": " + responseCode);
			// Success and a user cancel pass silently; every other response code shows the
			// purchase-failed toast.
			if (responseCode != Consts.ResponseCode.RESULT_OK
					&& responseCode != Consts.ResponseCode.RESULT_USER_CANCELED)
				showGooglePlayConnectionMessage(getString(R.string.purchase_failed));
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			Log.i(TAG, "restore transactions: " + responseCode);
		}
	}
}
