package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.gamelion.speedx3d.R;
import com.tapjoy.TapjoyConnect;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Job 1, and the README's start: with the server stand-in up, GameActivity starts, shows its menu and leaves a picture of it. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void startsAndShowsTheMenu() throws Exception {
        TestBackend.start();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertSame(game, GameActivity.activity);
        assertEquals(game.getString(R.string.get_credits_new), ((Button) game.findViewById(R.id.get_credits)).getText().toString());
        assertTrue(TapjoyConnect.getTapjoyConnectInstance() != null);
        assertTrue(ShadowLog.getLogsForTag("GameActivity").stream().anyMatch(l -> l.msg.equals("billing supported: true")));

        File file = new File(System.getProperty("speedx.screen", "target/screen.png"));
        assertTrue(Screens.save(game.getWindow().getDecorView(), file).length() > 0);
    }
}
