/*
 * Starts the game activity with the test server running, checks that the menu came up, and saves a
 * picture of the screen. The picture is the activity window's root view drawn into a bitmap at its
 * laid-out size and written out as a PNG.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;

import com.gamelion.speedx3d.R;
import com.tapjoy.TapjoyConnect;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: with the server stand-in up, GameActivity starts, shows its menu and leaves a picture of it. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    @Test
    public void startsAndShowsTheMenu() throws Exception {
        TestBackend.start();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        // The activity registers itself in the static field on creation.
        assertSame(game, GameActivity.activity);
        // A fresh start labels the credits button with the new-option text.
        assertEquals(game.getString(R.string.get_credits_new), ((Button) game.findViewById(R.id.get_credits)).getText().toString());
        assertNotNull(TapjoyConnect.getTapjoyConnectInstance());

        View screen = game.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path can be set with the speedx.screen system property; otherwise the picture goes
        // under target.
        File file = new File(System.getProperty("speedx.screen", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
