package com.soltenia.speedx.store;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soltenia.speedx.BackendLink;
import com.soltenia.speedx.GameActivity;
import com.soltenia.speedx.gamedata.Pouch;
import com.soltenia.speedx.gamedata.Storage;

/**
 * This class contains logic that handles in-app requests and responses.
 */
public class StoreHandler {
	private static final String TAG = "StoreHandler";

	/**
	 * The registered observer. Whenever a change in the purchase state is
	 * received, it is posted to this observer.
	 */
	private static PurchaseObserver sPurchaseObserver;

	/**
	 * Registers the given purchase observer with this service.
	 * 
	 * @param observer
	 *            an observer of the purchase state
	 */
	public static synchronized void register(PurchaseObserver observer) {
		// Only one observer is held; registering replaces the previous one.
		sPurchaseObserver = observer;
	}

	/**
	 * Unregisters the current purchase observer.
	 * 
	 * @param observer
	 *            an observer of the purchase state
	 */
	public static synchronized void unregister(PurchaseObserver observer) {
		// Clears the slot whichever observer is passed.
		sPurchaseObserver = null;
	}

	/**
	 * Reports whether in-app billing is supported.
	 */
	public static void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported);
		}
	}

	/**
	 * Reports the response of a buy page intent request. This method sends
	 * the buy page intent to the SpeedX UI so that it can launch the checkout
	 * flow.
	 * 
	 * @param pendingIntent
	 *            the buy page intent for launching the checkout flow
	 * @param intent
	 *            the intent passed along with it
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent,
			Intent intent) {
		if (sPurchaseObserver == null) {
			Log.d(TAG, "UI is not running");
			return;
		}
		sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
	}

	/**
	 * Updates Storage with the given state of the given product and then
	 * notifies the registered purchase observer.
	 * 
	 * @param context
	 *            Android context
	 * @param purchaseState
	 *            the current purchase state of the item
	 * @param productId
	 *            product id of the item, as given in the product list
	 * @param orderId
	 *            the current order id of the item
	 * @param purchaseTime
	 *            the current purchase time of the item (in
	 *            System.currentTimeMillis() units)
	 */
	public static void purchaseResponse(Context context,
			Consts.PurchaseState purchaseState, String productId, String orderId,
			long purchaseTime, String developerPayload) {
		// Storage must be initialised before reading ad state; adsBefore is compared after the
		// change.
		Storage.init(context);
		boolean adsBefore = Storage.areAdsEnabled();
		
		Log.d(TAG, "Received product state change " + purchaseState + " " + productId);

		String pid = getPlayerId(context);
		// Snapshot of the pouch, used both to detect a balance change and as the previous state
		// sent to the backend.
		Pouch prevPouch = Storage.getPouch().clone();
		if (Consts.PurchaseState.PURCHASED == purchaseState) {
			((GameActivity) GameActivity.activity)
					.trackPurchaseKontagent(
							"monetization",
							"iap_purchase",
							"completed",
							productId,
							StoreItems.PACK_PRICE.get(productId).substring(1));
			((GameActivity) GameActivity.activity).trackPurchase(productId,
					StoreItems.PACK_PRICE.get(productId).substring(1));
			// A purchase adds the pack's credits; ad-free packs also bump the ad-free counter.
			// substring(1) drops the first character of the pack price string.
			Storage.getPouch().addCredits(
					StoreItems.CREDITS_IN_PACK.get(productId),
					"credits shop");
			if (StoreItems.isAdFreeItem(productId))
				Storage.updateAdFreeCounter(1);
		} else if (Consts.PurchaseState.REFUNDED == purchaseState
				|| Consts.PurchaseState.CANCELED == purchaseState) {

			((GameActivity) GameActivity.activity)
					.trackPurchaseKontagent(
							"monetization",
							"iap_purchase",
							"canceled",
							productId,
							StoreItems.PACK_PRICE.get(productId).substring(1));

			// A refund or cancel takes back the pack's credits, capped at the balance so it never
			// goes negative: pack 500, balance 200 spends 200.
			int creditsTakenBack = StoreItems.CREDITS_IN_PACK.get(productId);
			creditsTakenBack = Math.min(creditsTakenBack, Storage.getPouch().getBalance());
			Storage.getPouch().spendCredits(creditsTakenBack);

			StoreItems.isAdFreeItem(productId);
		}

		// The backend gets the pouch only when the balance changed and the pouch has no listeners.
		if (prevPouch.getBalance() != Storage.getPouch().getBalance()
				&& !Storage.getPouch().hasListeners())
			BackendLink.getInstance().updatePouch(context, pid, prevPouch,
					Storage.getPouch());

		boolean adsAfter = Storage.areAdsEnabled();
		// Ad-free state is reported only when it flipped.
		if (adsBefore != adsAfter) {
			BackendLink.getInstance().updateAdFree(context, pid,
					!Storage.areAdsEnabled());
		}

		// Read under the same class lock as register and unregister.
		synchronized (StoreHandler.class) {
			if (sPurchaseObserver != null) {
				sPurchaseObserver.postPurchaseStateChange(purchaseState,
						productId, purchaseTime, developerPayload);
			}
		}
	}

	public static StoreItems.Item[] getItemList() {
		return StoreItems.ITEMS;
	}
	
	public static StoreItems.Item[] getRemoveAdsItemList() {
		return StoreItems.ITEMS_REMOVE_ADS;
	}

	public static void responseCodeReceived(Context context,
			BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request.mProductId,
					request.mDeveloperPayload, responseCode);
		}
	}

	public static void responseCodeReceived(Context context,
			BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request,
					responseCode);
		}
	}

	/**
	 * Returns null when no player id is saved.
	 */
	private synchronized static String getPlayerId(Context ctx) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(ctx);
		return sp.getString("__of_player_id__", null);
	}

}
