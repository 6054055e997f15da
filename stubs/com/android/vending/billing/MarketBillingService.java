package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for the store's billing service, which is not part of this source and not rebuilt.
 * It answers unpaid: a purchase request gets its buy page, then comes back user-cancelled, and no
 * purchase is reported. Only a test's own call to reportPurchase makes it report one.
 * Answers are posted to the main thread, as the real service's are.
 */
public class MarketBillingService {

	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int PURCHASED = 0;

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
	/** Purchases reported as made, which restoreTransactions reports again. */
	private final ArrayList<Object[]> owned = new ArrayList<Object[]>();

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

	public synchronized long restoreTransactions() {
		final long requestId = nextRequestId++;
		final ArrayList<Object[]> purchases = new ArrayList<Object[]>(owned);
		post(new Runnable() {
			public void run() {
				callback.onResponseCode(requestId, RESULT_OK);
				for (Object[] p : purchases)
					callback.onPurchaseStateChanged(PURCHASED, (String) p[0], (String) p[1], (Long) p[2], null);
			}
		});
		return requestId;
	}

	/** A test's own call: the store reports a purchase state change for the product. */
	public synchronized void reportPurchase(final int purchaseState, final String productId, final String orderId) {
		final long time = System.currentTimeMillis();
		if (purchaseState == PURCHASED)
			owned.add(new Object[] { productId, orderId, time });
		else
			owned.removeIf(p -> p[0].equals(productId));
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
