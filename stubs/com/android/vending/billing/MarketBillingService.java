package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the store's billing service, which is not part of this source and not rebuilt.
 * It answers unpaid: a purchase request gets its buy page, then comes back user-cancelled, and no
 * purchase is reported; a request without a product is a developer error. Only a test's own call
 * to reportPurchase makes it report one. Answers are posted to the main thread, as the real
 * service's are.
 */
public class MarketBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_DEVELOPER_ERROR = 5;

	public interface Callback {
		void onBillingSupported(boolean supported);
		void onBuyPage(PendingIntent buyPage, Intent intent);
		void onResponseCode(long requestId, int responseCode);
		void onPurchaseStateChanged(int purchaseState, String productId, String orderId,
				long purchaseTime, String developerPayload);
	}

	private static MarketBillingService instance;
	private Callback callback;
	private long nextRequestId = 1;

	public static synchronized MarketBillingService getInstance() {
		if (instance == null)
			instance = new MarketBillingService();
		return instance;
	}

	public synchronized void bind(Callback callback) {
		this.callback = callback;
	}

	public boolean checkBillingSupported() {
		post(new Runnable() {
			public void run() {
				callback.onBillingSupported(true);
			}
		});
		return true;
	}

	public synchronized long requestPurchase(Context context, final String productId, String developerPayload) {
		final long requestId = nextRequestId++;
		if (productId == null || productId.isEmpty()) {
			answer(requestId, RESULT_DEVELOPER_ERROR);
			return requestId;
		}
		final Intent buy = new Intent("com.android.vending.billing.BUY").putExtra("productId", productId);
		final PendingIntent buyPage = PendingIntent.getActivity(context, (int) requestId, buy,
				PendingIntent.FLAG_IMMUTABLE);
		post(new Runnable() {
			public void run() {
				callback.onBuyPage(buyPage, new Intent());
				// The player leaves the buy page without paying.
				callback.onResponseCode(requestId, RESULT_USER_CANCELED);
			}
		});
		return requestId;
	}

	/** The credit packs are used up when bought, so there is nothing to restore. */
	public synchronized long restoreTransactions() {
		long requestId = nextRequestId++;
		answer(requestId, RESULT_OK);
		return requestId;
	}

	private void answer(final long requestId, final int responseCode) {
		post(new Runnable() {
			public void run() {
				callback.onResponseCode(requestId, responseCode);
			}
		});
	}

	/** A test's own call: the store reports a purchase state change for the product. */
	public synchronized void reportPurchase(final int purchaseState, final String productId, final String orderId) {
		final long time = System.currentTimeMillis();
		post(new Runnable() {
			public void run() {
				callback.onPurchaseStateChanged(purchaseState, productId, orderId, time, null);
			}
		});
	}

	private void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
