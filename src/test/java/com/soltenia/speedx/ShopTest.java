/*
 * Opens the credits shop from the menu button and checks its rows and where each row leads:
 * free-credit offers, credit packs and a page link. The server's offers document chooses which
 * offer rows appear, so the test that changes it puts the defaults back for later tests. The other
 * tests run on the defaults, with two offer rows at positions 0 and 1 and packs after them,
 * largest first.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gamelion.speedx3d.R;
import com.soltenia.speedx.dialogs.GetCreditsDialog;
import com.soltenia.speedx.gamedata.Storage;
import com.soltenia.speedx.server.BackendServer;
import com.soltenia.speedx.update.AppUpdater;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;
import com.tapjoy.TapjoyConnect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The menu's get_credits opens the shop, and its rows reach the store and the SDKs. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    private GameActivity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /**
     * The shop is the dialog the button opens, taken as the latest one shown.
     */
    private GetCreditsDialog openShop() {
        game.findViewById(R.id.get_credits).performClick();
        return (GetCreditsDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsBalanceOffersAndPacks() {
        // Credits are added before the shop opens so the balance line shows 42.
        Storage.getPouch().addCredits(42, "test");
        GetCreditsDialog shop = openShop();
        ListView list = shop.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();

        assertEquals(game.getString(R.string.item_select_title), text(shop.getWindow().getDecorView(), R.id.title));
        assertEquals("Balance: 42 credits", text(shop.getWindow().getDecorView(), R.id.balance));
        // No offers document: Tapjoy and AdColony by default, then the four packs, largest first.
        assertEquals(6, adapter.getCount());
        assertEquals(game.getString(R.string.item_free_credits), text(adapter.getView(0, null, list), R.id.textView1));
        assertEquals(game.getString(R.string.item_free_credits_adcolony), text(adapter.getView(1, null, list), R.id.textView1));
        View pack = adapter.getView(2, null, list);
        assertEquals("500 credits", text(pack, R.id.textView1));
        assertEquals("Also removes the ads", text(pack, R.id.textView2));
        assertEquals("$19.99", text(pack, R.id.price));
        // The smallest pack, in the last row, has no second line.
        assertEquals(View.GONE, adapter.getView(5, null, list).findViewById(R.id.textView2).getVisibility());
    }

    @Test
    public void offersDocumentChoosesTheRows() throws Exception {
        BackendServer server = TestBackend.start();
        // Turns the Supersonic row on and the AdColony row off on the shared server.
        server.setOffer("supersonic", 1);
        server.setOffer("adcolony", 0);
        try {
            AppUpdater.Fetch();
            // Waits until the fetched document's second Value reads 1, showing the new settings
            // have arrived before the shop is opened.
            TestBackend.await(() -> AppUpdater.GetXmlDoc() != null
                    && AppUpdater.GetXmlDoc().getElementsByTagName("Value").item(1).getTextContent().equals("1"));
        } finally {
            // Puts the defaults back, even on failure, so later tests see the default rows.
            server.setOffer("supersonic", 0);
            server.setOffer("adcolony", 1);
        }
        ListView list = list(openShop());
        // Still six rows, with the Supersonic offer taking the place AdColony had.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(game.getString(R.string.item_free_credits_supersonic), text(list.getAdapter().getView(1, null, list), R.id.textView1));
        int shown = SupersonicAdsPublisherAgent.getInstance().offerWallsShown;
        // The clicked row must open the offer wall once.
        list.performItemClick(null, 1, 1);
        assertEquals(shown + 1, SupersonicAdsPublisherAgent.getInstance().offerWallsShown);
    }

    @Test
    public void packClickComesBackUnpaidAndClosesTheShop() {
        GetCreditsDialog shop = openShop();
        ListView list = shop.findViewById(R.id.list);
        // With the default rows, row 3 is the 200-credit pack.
        list.performItemClick(null, 3, 3);
        ShadowLooper.idleMainLooper();

        // The click sends the player to a buy page carrying the product id.
        Intent buyPage = shadowOf(game).getNextStartedActivity();
        assertEquals("credits_200", buyPage.getStringExtra("productId"));
        // The purchase comes back as canceled by the user, so the balance stays 0.
        assertTrue(ShadowLog.getLogsForTag("GameActivity").stream().anyMatch(l -> l.msg.equals("purchase request credits_200: RESULT_USER_CANCELED")));
        assertEquals(0, Storage.getPouch().getBalance());
        assertFalse(shop.isShowing());
        // The click also stores 1 under the new-option key and changes the menu button from the
        // new-option label to the plain one.
        assertEquals(Integer.valueOf(1), Storage.load("__key_new_option_available__"));
        assertEquals(game.getString(R.string.get_credits), ((Button) game.findViewById(R.id.get_credits)).getText().toString());
    }

    @Test
    public void offerRowsReachTheirSdksAndOfflineIsTold() {
        // Row 0 shows the Tapjoy offers once.
        list(openShop()).performItemClick(null, 0, 0);
        assertEquals(1, TapjoyConnect.getTapjoyConnectInstance().offersShown);

        // Row 1 is the video offer; it answers with an error toast.
        list(openShop()).performItemClick(null, 1, 1);
        assertEquals("Video ad error", ShadowToast.getTextOfLatestToast());

        // With this key stored as 0, row 2 opens the page from the string resource instead of a
        // pack.
        Storage.save("__key_add_credits_facebook__", 0);
        list(openShop()).performItemClick(null, 2, 2);
        assertEquals(game.getString(R.string.facebook_page), shadowOf(game).getNextStartedActivity().getDataString());

        // With no active network, the same row shows an Offline toast and starts nothing.
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        list(openShop()).performItemClick(null, 2, 2);
        assertEquals("Offline", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /**
     * Finds the row list in the shop so each click can open a new shop in a single line.
     */
    private static ListView list(Dialog shop) {
        return shop.findViewById(R.id.list);
    }
}
