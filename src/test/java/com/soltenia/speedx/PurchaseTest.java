/*
 * Feeds purchase results into the store service and checks how the game applies them to credits,
 * ads and the server profile. A report is handled on the main looper, so report() idles it before
 * returning. Other store answers, such as the billing check, a bad request and a restore, are read
 * back from the activity's log and toasts.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.MarketBillingService;
import com.soltenia.speedx.engine.GameEngine;
import com.soltenia.speedx.gamedata.Pouch;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.store.BillingService;
import com.tapjoy.TapjoyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Purchase results reported by the store, and its other answers, as the game handles them. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Looks for an exact match, so the message must be written out in full.
     */
    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("GameActivity").stream().anyMatch(l -> l.msg.equals(msg));
    }

    private static void report(int state, String productId) {
        // The order id is made from the product id, so each product gets its own order.
        MarketBillingService.getInstance().reportPurchase(state, productId, "order-" + productId);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void purchaseAndRefundChangeCreditsAdsAndTheServer() throws Exception {
        // A new id keeps this buyer's profile apart from other tests on the shared server.
        String player = "buyer" + System.nanoTime();
        TestBackend.seed(player, TapjoyUtil.getDeviceId(RuntimeEnvironment.getApplication()), 0);
        TestBackend.savePlayer(player);
        // Cleared so the wait below is met only once this login has finished, before any purchase
        // is reported.
        GameEngine.loggedIn = false;
        Robolectric.buildActivity(GameActivity.class).setup();
        TestBackend.await(() -> GameEngine.loggedIn);

        // State 0 is logged as PURCHASED; the 500 pack adds 500 credits and turns the ads off.
        report(0, "credits_500");
        assertEquals(500, Storage.getPouch().getBalance());
        assertFalse(Storage.areAdsEnabled());
        assertTrue(logged("purchase state PURCHASED credits_500"));
        TestBackend.await(() -> TestBackend.profile(player).getJSONObject("pouch").getInt("balance") == 500
                && TestBackend.profile(player).getJSONObject("unlockables").getBoolean("adFree"));

        // A pouch with listeners leaves the server alone; the server's pouch then comes back.
        Pouch.BalanceListener listener = balance -> { };
        Storage.getPouch().addListener(listener);
        report(0, "credits_25");
        // With a listener on the pouch the 25 credits count locally only: 500 + 25 = 525.
        assertEquals(525, Storage.getPouch().getBalance());
        Storage.getPouch().removeListener(listener);
        // State 2 for the 500 pack: the server's 500 - 500 = 0 comes back and replaces the local
        // 525 - 500 = 25.
        report(2, "credits_500");
        TestBackend.await(() -> Storage.getPouch().getBalance() == 0);
        assertEquals(0, TestBackend.profile(player).getJSONObject("pouch").getInt("balance"));
        // A refund never takes the balance below zero.
        report(1, "credits_200");
        assertEquals(0, Storage.getPouch().getBalance());
        assertTrue(logged("purchase state CANCELED credits_200"));
    }

    @Test
    public void storeAnswersReachTheObserver() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(logged("billing supported: true"));

        // An empty product id makes the store answer with a developer error, which shows the
        // failure toast.
        game.requestPurchase("");
        ShadowLooper.idleMainLooper();
        assertTrue(logged("purchase request : RESULT_DEVELOPER_ERROR"));
        assertEquals(game.getString(com.gamelion.speedx3d.R.string.purchase_failed), ShadowToast.getTextOfLatestToast());

        // A new service on the same activity; its restore answer reaches the observer as well.
        new BillingService(game).restoreTransactions();
        ShadowLooper.idleMainLooper();
        assertTrue(logged("restore transactions: RESULT_OK"));
    }
}
