package com.soltenia.speedx.store;

import android.app.PendingIntent;
import android.content.Intent;

/**
 * Receives what StoreHandler hands on from the store: billing support, the buy page, purchase
 * state changes and the responses to requests.
 */
public abstract class PurchaseObserver {

	public abstract void onBillingSupported(boolean supported);

	public abstract void startBuyPageActivity(PendingIntent pendingIntent, Intent intent);

	public abstract void postPurchaseStateChange(Consts.PurchaseState purchaseState,
			String productId, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(String productId, String developerPayload,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
