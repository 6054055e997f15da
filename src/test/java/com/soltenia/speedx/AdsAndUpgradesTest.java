/*
 * Robolectric tests of the ad and offer wrappers and of the upgrade data. Each test builds a
 * GameActivity through start, drives a wrapper, advances the main looper so posted work runs, and
 * checks the state left on the SDK objects. The ChartBoost test first resets the wrapper's static
 * fields by reflection, the MoPub tests inflate a layout holding the banner, and the upgrade test
 * clears Upgrades before and after because its levels are shared static state.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.chartboost.sdk.ChartBoost;
import com.chartboost.sdk.ChartBoostDelegate;
import com.gamelion.speedx3d.R;
import com.mopub.mobileads.MoPubView;
import com.soltenia.speedx.gamedata.Upgrade;
import com.soltenia.speedx.gamedata.Upgrades;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The ad and offer wrappers on their stand-ins, and the upgrades. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndUpgradesTest {

    private GameActivity game;

    /**
     * setup runs the activity through create, start and resume, so every wrapper GameActivity
     * initializes is ready; the instance is kept in game.
     */
    private GameActivity start() {
        return game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    @Test
    public void chartboostReplaysAnEarlyCacheRequestAndHandsOnEachEvent() throws Exception {
        // As in a new process: no activity yet, not initialised.
        for (String name : new String[] {"appActivity", "isInitialized"}) {
            // Clears the activity and the initialized flag by reflection so the wrapper starts as
            // in a fresh process, whatever earlier tests left.
            Field field = GLChartBoost.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("isInitialized") ? Boolean.FALSE : null);
        }
        // Requested before any activity exists, so the check below shows the request is kept and
        // carried out after the activity initializes the wrapper.
        GLChartBoost.cacheInterstitial();
        start();
        // Runs the work posted to the main looper during start before the check.
        ShadowLooper.idleMainLooper();
        assertTrue(GLChartBoost.hasCachedInterstitial());

        ArrayList<Integer> actions = new ArrayList<>();
        // Records the what code of every message the wrapper sends, in order.
        GLChartBoost.SetHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                actions.add(message.what);
            }
        });
        GLChartBoost.ShowMoreApps();
        ShadowLooper.idleMainLooper();
        ChartBoost chartboost = ChartBoost.getSharedChartBoost(game);
        // More-apps must be showing and no interstitial, so ShowMoreApps did not also show the
        // cached ad.
        assertTrue(chartboost.isShowingMoreApps() && !chartboost.isShowingInterstitial());
        chartboost.closeMoreApps();
        // Calls the delegate's callbacks directly, one of each kind, to see the message codes the
        // wrapper sends for them.
        ChartBoostDelegate delegate = chartboost.getDelegate();
        delegate.didClickInterstitial(null);
        delegate.didFailToLoadInterstitial();
        delegate.didFailToLoadMoreApps();
        delegate.didCloseInterstitial(null);
        delegate.didClickMoreApps(null);
        delegate.didDismissInterstitial(null);
        // The expected list fixes both the codes and their order.
        assertEquals(Arrays.asList(1, 32, 16, 2, 8, 4), actions);
        // The cached interstitial is still reported after the close and dismiss callbacks.
        assertTrue(GLChartBoost.hasCachedInterstitial());
    }

    private MoPubView banner(GLMoPub ad) {
        // Replaces the activity's content with the dialog layout, which holds the adviewSmall
        // banner.
        start().setContentView(R.layout.dialog);
        MoPubView view = game.findViewById(R.id.adviewSmall);
        // Passes both unit ids; the tests check the first is used on a normal screen and the
        // second on a large one.
        ad.Initialize(game, view, "phone-unit", "tablet-unit");
        return view;
    }

    @Test
    public void mopubBannerLoadsShowsAnimatesAndIsDestroyed() {
        GLMoPub ad = new GLMoPub();
        MoPubView view = banner(ad);
        assertEquals("phone-unit", view.getAdUnitId());
        // The banner stays hidden until ShowAd.
        assertEquals(View.GONE, view.getVisibility());
        ad.LoadAd();
        assertTrue(view.isLoaded() && view.getAutorefreshEnabled());
        ad.ShowAd();
        assertEquals(View.VISIBLE, view.getVisibility());
        // HideAd both hides the view and stops autorefresh.
        ad.HideAd.run();
        assertEquals(View.GONE, view.getVisibility());
        assertFalse(view.getAutorefreshEnabled());

        // Each pair is checked the same way: the in runnable shows the view and resumes
        // autorefresh at once, while the out runnable stops autorefresh at once but leaves the
        // view visible until its animation ends.
        for (Runnable[] inOut : new Runnable[][] {{ad.FadeInAd, ad.FadeOutAd}, {ad.SlideInAd, ad.SlideOutAd}}) {
            inOut[0].run();
            assertEquals(View.VISIBLE, view.getVisibility());
            assertTrue(view.getAutorefreshEnabled());
            // Advances the clock 1100 ms so the in animation has ended before the out one starts.
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
            inOut[1].run();
            assertFalse(view.getAutorefreshEnabled());
            assertEquals(View.VISIBLE, view.getVisibility());
            ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
            assertEquals(View.GONE, view.getVisibility());
        }

        ad.Destroy();
        assertTrue(view.isDestroyed());
        // After Destroy the wrapper returns no view, and ShowAd leaves the old view hidden.
        assertNull(ad.GetView());
        ad.ShowAd();
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void mopubTakesTheTabletUnitOnALargeScreen() {
        assertEquals("tablet-unit", banner(new GLMoPub()).getAdUnitId());
    }

    @Test
    public void supersonicOfferWallAndBrandConnectWhenAdsAreAvailable() {
        start();
        SupersonicAdsPublisherAgent agent = SupersonicAdsPublisherAgent.getInstance();
        // Counts are read before the calls, so the checks compare increases rather than totals
        // left by other tests.
        int walls = agent.offerWallsShown;
        GLSupersonic.Initialize(game, "hash", "key");
        GLSupersonic.ShowOfferWall();
        assertEquals(walls + 1, agent.offerWallsShown);
        // The wrapper passes the app key as the key and the app hash as the user id.
        assertEquals("key/hash", agent.offerWallAppKey + "/" + agent.offerWallUserId);

        int shown = agent.brandConnectAdsShown;
        // With no ads available ShowBrandConnect shows nothing; with 3 available it shows one.
        agent.setAvailableAds(0);
        GLSupersonic.ShowBrandConnect();
        ShadowLooper.idleMainLooper();
        assertEquals(shown, agent.brandConnectAdsShown);
        agent.setAvailableAds(3);
        GLSupersonic.ShowBrandConnect();
        ShadowLooper.idleMainLooper();
        assertEquals(shown + 1, agent.brandConnectAdsShown);
    }

    @Test
    public void upgradesFindTheirResourcesAndPriceByLevel() {
        start();
        // Clears the shared levels so the engine starts locked at zero.
        Upgrades.clear();
        Upgrade engine = Upgrades.UPGRADES[0];
        assertEquals("Engine", engine.getName(game.getResources()));
        assertEquals("More top speed", engine.getDescription(game.getResources()));
        assertEquals(game.getString(R.string.engine_long_desc), engine.getLongDesc(game.getResources()));
        assertNotNull(engine.getIcon(game.getResources()));

        // At zero active levels the price is the first entry, 100 for the engine.
        assertEquals(100, engine.getPrice());
        assertTrue(engine.isLocked());
        engine.unlockedLevels = 3;
        engine.activeLevels = 2;
        // With 2 of 3 levels active the price is the third entry, 300.
        assertEquals(300, engine.getPrice());
        assertFalse(engine.isLocked() || engine.isMaxed());
        engine.activeLevels = 3;
        // With all three active there is no next price, so 0, and the engine counts as both maxed
        // and locked.
        assertEquals(0, engine.getPrice());
        assertTrue(engine.isMaxed() && engine.isLocked());
        // Clears again so the levels set here do not leak into other tests.
        Upgrades.clear();
    }
}
