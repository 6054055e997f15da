/*
 * Sends purchase and restore requests through MarketBillingService and remembers each under the
 * request id the service returns, so a later response code can be matched to its request.
 * Callbacks from the service are turned into Consts enums and forwarded to StoreHandler; the
 * constructor binds the service with this object as its callback.
 */
package com.soltenia.speedx.store;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.MarketBillingService;

import java.util.HashMap;

/**
 * The game's side of the store's billing: sends each request to the store and hands each answer
 * to StoreHandler.
 */
public class BillingService implements MarketBillingService.Callback {
	private static final String TAG = "BillingService";

	private final Context mContext;
	private final MarketBillingService mService;
	/** The requests sent and not yet answered, by the store's request id. */
	private final HashMap<Long, Object> mSentRequests = new HashMap<Long, Object>();

	public static class RequestPurchase {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}
	}

	public static class RestoreTransactions {
	}

	public BillingService(Context context) {
		mContext = context;
		mService = MarketBillingService.getInstance();
		mService.bind(this);
	}

	public boolean checkBillingSupported() {
		return mService.checkBillingSupported();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		Log.d(TAG, "requestPurchase " + productId);
		RequestPurchase request = new RequestPurchase(productId, developerPayload);
		// Stored under the id the service returns so onResponseCode can find it; the method
		// returns true whatever happens.
		mSentRequests.put(mService.requestPurchase(mContext, productId, developerPayload), request);
		return true;
	}

	public boolean restoreTransactions() {
		// A marker object, so the response is routed to the restore overload of
		// responseCodeReceived.
		mSentRequests.put(mService.restoreTransactions(), new RestoreTransactions());
		return true;
	}

	@Override
	public void onBillingSupported(boolean supported) {
		StoreHandler.checkBillingSupportedResponse(supported);
	}

	@Override
	public void onBuyPage(PendingIntent buyPage, Intent intent) {
		StoreHandler.buyPageIntentResponse(buyPage, intent);
	}

	@Override
	public void onResponseCode(long requestId, int responseCode) {
		// remove drops the entry once it is answered; an unknown id gives null, which passes
		// neither instanceof test, so that response is ignored.
		Object request = mSentRequests.remove(requestId);
		// Converts by declared order, so 1 becomes RESULT_USER_CANCELED and a number outside 0 to
		// 6 throws.
		Consts.ResponseCode code = Consts.ResponseCode.valueOf(responseCode);
		if (request instanceof RequestPurchase)
			StoreHandler.responseCodeReceived(mContext, (RequestPurchase) request, code);
		else if (request instanceof RestoreTransactions)
			StoreHandler.responseCodeReceived(mContext, (RestoreTransactions) request, code);
	}

	@Override
	public void onPurchaseStateChanged(int purchaseState, String productId, String orderId,
			long purchaseTime, String developerPayload) {
		StoreHandler.purchaseResponse(mContext, Consts.PurchaseState.valueOf(purchaseState),
				productId, orderId, purchaseTime, developerPayload);
	}
}
