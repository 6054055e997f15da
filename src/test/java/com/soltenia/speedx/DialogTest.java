/*
 * Exercises the shared dialog base through a two-button subclass and through the game's credits
 * dialog. The tests cover the title and icon, the banner view, the close button, pausing and
 * resuming the renderer through GameEngine flags, and moving focus, clicking and closing with the
 * controller. Controller input and delayed work are handled on the main looper, so the tests idle
 * it before they check anything.
 */
package com.soltenia.speedx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gamelion.speedx3d.R;
import com.mopub.mobileads.MoPubView;
import com.soltenia.speedx.dialogs.GetCreditsDialog;
import com.soltenia.speedx.dialogs.SpeedxDialog;
import com.soltenia.speedx.engine.GameEngine;
import com.zeemote.zc.Controller;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The dialog base as the game's dialogs use it, and the controller in a dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogTest {

    /** A dialog with two buttons, made as the game makes its dialogs. */
    static class MenuDialog extends SpeedxDialog {
        /**
         * Buttons are kept in fields so the controller test can ask for focus and compare the
         * focused view.
         */
        Button first, second;
        /**
         * Counts clicks on the first button only, which shows whether a controller press reached
         * it.
         */
        int clicks;

        MenuDialog(GameActivity game, boolean fullscreen, boolean showAd) {
            super(game, fullscreen, showAd);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The base onCreate runs first so its layout exists before setContent puts the buttons
            // into it.
            super.onCreate(savedInstanceState);
            LinearLayout buttons = new LinearLayout(getContext());
            buttons.setOrientation(LinearLayout.VERTICAL);
            buttons.addView(first = new Button(getContext()));
            buttons.addView(second = new Button(getContext()));
            first.setOnClickListener(v -> clicks++);
            // The controller works where touch mode would keep buttons from focus.
            first.setFocusableInTouchMode(true);
            second.setFocusableInTouchMode(true);
            setContent(buttons);
        }

        @Override
        protected View getFirstView() {
            // Returned as the dialog's first view; here that is the top button.
            return first;
        }
    }

    private GameActivity game;

    @Before
    public void startGame() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Reset so each test sees only the pause state its own dialog causes.
        GameEngine.rendererPaused = false;
    }

    @Test
    public void fullscreenDialogWithBannerPausesTheRendererUntilClosed() {
        MenuDialog dialog = new MenuDialog(game, true, true);
        dialog.show();
        // Title and icon are set after show so the views they fill already exist.
        dialog.setTitle("Race");
        dialog.setIcon(R.drawable.ic_market);
        assertEquals("Race", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.icon).getVisibility());
        MoPubView banner = dialog.findViewById(R.id.adviewSmall);
        assertEquals("YOUR_BANNER_STANDARD_AD_UNIT_ID", banner.getAdUnitId());
        // The banner has its ad unit set but stays hidden.
        assertEquals(View.GONE, banner.getVisibility());
        // A small screen pauses the renderer at once.
        assertTrue(GameEngine.rendererPaused);

        // Closing through the close button both dismisses the dialog and lets the renderer run
        // again.
        dialog.findViewById(R.id.close_button).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(GameEngine.rendererPaused);
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-mdpi")
    public void aLargerScreenPausesAfterTheDelay() {
        // On an 800x480 dp screen the pause does not happen on show.
        new MenuDialog(game, true, false).show();
        assertFalse(GameEngine.rendererPaused);
        // Within 300 ms of main-looper time the delayed pause has run.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(GameEngine.rendererPaused);
    }

    @Test
    public void dialogWithoutBannerResumesTheMenuAndHidesCloseWhenNotCancelable() {
        GetCreditsDialog shop = new GetCreditsDialog(game);
        // Made non-cancelable before show so the close button is hidden when the layout is built.
        shop.setCancelable(false);
        shop.show();
        // This dialog has no banner, so its banner view is destroyed and the renderer keeps
        // running.
        assertTrue(((MoPubView) shop.findViewById(R.id.adviewSmall)).isDestroyed());
        assertEquals(View.GONE, shop.findViewById(R.id.close_button).getVisibility());
        assertFalse(GameEngine.rendererPaused);

        // Compared before and after dismiss to prove that closing resumes the menu exactly once.
        int resumes = GameEngine.menuResumes;
        shop.dismiss();
        assertEquals(resumes + 1, GameEngine.menuResumes);
    }

    @Test
    public void controllerMovesFocusFiresAndCancels() {
        MenuDialog dialog = new MenuDialog(game, false, false);
        dialog.show();
        Controller controller = Controller.getController(1);
        // Focus starts on the top button so each controller step has a known origin.
        dialog.first.requestFocus();

        // Code 2, pressed and released, moves focus from the top button to the lower one.
        controller.press(2);
        controller.release(2);
        ShadowLooper.idleMainLooper();
        assertSame(dialog.second, dialog.getCurrentFocus());
        // Code 1 moves focus back up on the press alone, without a release.
        controller.press(1);
        ShadowLooper.idleMainLooper();
        assertSame(dialog.first, dialog.getCurrentFocus());

        // Code 5 clicks the focused top button, bringing the count to 1.
        controller.press(5);
        controller.release(5);
        ShadowLooper.idleMainLooper();
        assertEquals(1, dialog.clicks);

        // Code 8 closes the dialog.
        controller.press(8);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // Once the dialog is closed, the controller no longer reaches it.
        controller.press(5);
        controller.release(5);
        ShadowLooper.idleMainLooper();
        assertEquals(1, dialog.clicks);
    }
}
