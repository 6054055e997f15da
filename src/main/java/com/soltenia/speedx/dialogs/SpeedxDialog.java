/*
 * Base for the game's dialogs: inflates one shared layout with a title, icon, close button,
 * content slot and small ad view, and lets subclasses fill the slot through setContent. While a
 * fullscreen dialog is up, the game's renderer is paused, either at once or after a short delay,
 * and onStop resumes it, or resumes the menu for windowed dialogs. Controller button callbacks are
 * posted through a Handler built in onCreate, then turned into D-pad key events or focus moves on
 * the dialog's views. The content, title and icon setters look up views in the inflated layout, so
 * they work only once onCreate has run.
 */
package com.soltenia.speedx.dialogs;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltenia.speedx.GLMoPub;
import com.soltenia.speedx.GameActivity;
import com.gamelion.speedx3d.R;
import com.mopub.mobileads.MoPubView;
import com.zeemote.zc.event.ButtonEvent;
import com.zeemote.zc.event.IButtonListener;

public abstract class SpeedxDialog extends Dialog implements IButtonListener
{

    /**
     * Chooses the theme, the layout size in onCreate, and whether onStart and onStop pause and
     * resume the renderer.
     */
    protected boolean fullscreen;
    protected GameActivity gameActivity;
    protected Typeface tf;
    /**
     * Read in onCreate, so ShowAd must be called before the dialog is first shown to decide
     * whether an ad is created; false unless the three-argument constructor or ShowAd sets it.
     */
    protected boolean showAd;
    protected GLMoPub glMoPub;
    protected boolean dialogActive;
    /**
     * Inflated layout root, assigned in onCreate; used for focus searches and as the default
     * fallback focus target.
     */
    private ViewGroup root;
    /**
     * Created in onCreate on the thread that builds the dialog; it carries controller events to
     * that thread and runs the delayed pause.
     */
    Handler handler;
    /**
     * True when the renderer should be paused as soon as a fullscreen dialog starts; otherwise the
     * pause waits 300 ms.
     */
    private boolean pauseOnStart = false;
    /**
     * Pauses only if the dialog is still showing when it runs, so a dialog dismissed within the
     * delay leaves the renderer running.
     */
    private Runnable pauseDelayedAct = new Runnable()
    {
        @Override
        public void run()
        {
            if (SpeedxDialog.this.isShowing())
                gameActivity.pauseRendererForDialog();
        }
    };

    /**
     * Mirrors the value given to setCancelable, since onStart needs it to decide whether the close
     * button is shown.
     */
    private boolean cancelable = true;
    private boolean closeButtonVisible = true;

    public SpeedxDialog(GameActivity context, boolean fullscreen)
    {
        super(context, fullscreen ? R.style.Theme_Dialog_Fullscreen : R.style.Theme_Dialog);
        this.fullscreen = fullscreen;
        gameActivity = context;
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/quer.ttf");

        // Pause the renderer immediately on older CPUs or small screens
        Display disp = context.getWindowManager().getDefaultDisplay();
        // CPU family decides first: armv5 and armv6 pause at once, armv7 and x86 never do, and any
        // other or unknown architecture falls back to the screen-size test.
        String arch = System.getProperty("os.arch");
        pauseOnStart = false;
        if (arch != null) {
            arch = arch.toLowerCase();
            if (arch.contains("armv6") || arch.contains("armv5")) {
                pauseOnStart = true;
            } else if (arch.contains("armv7") || arch.contains("x86")) {
                pauseOnStart = false;
            } else {
                // A screen area of at most 480*320 = 153600 pixels counts as small: a 480x320
                // display pauses at once, while an 800x480 one (384000) does not.
                pauseOnStart = (disp.getWidth() * disp.getHeight() <= 480*320);
            }
        } else {
            pauseOnStart = (disp.getWidth() * disp.getHeight() <= 480*320);
        }
    }
    
    public SpeedxDialog(GameActivity context, boolean fullscreen, boolean showAd) {
        this(context, fullscreen);
        this.showAd = showAd;
        dialogActive = false;
    }
    
    public void ShowAd(boolean showAd) {
        this.showAd = showAd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ViewGroup.LayoutParams params;
        // Pausing before super.onCreate stops the renderer before the layout is built on devices
        // flagged for an immediate pause.
        if (fullscreen && pauseOnStart)
            gameActivity.pauseRendererForDialog();
        super.onCreate(savedInstanceState);
        // Fullscreen dialogs fill the window; windowed ones size to their content.
        if (fullscreen)
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                ViewGroup.LayoutParams.MATCH_PARENT);
        else
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                ViewGroup.LayoutParams.WRAP_CONTENT);

        setContentView(root = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog, null),
                       params);

        ((TextView) findViewById(R.id.title)).setTypeface(tf);
        if(showAd) {
            glMoPub = new GLMoPub();
            // IsAmazon picks which pair of ad unit ids is passed.
            if (GameActivity.IsAmazon()) {
                glMoPub.Initialize(
                	gameActivity,
            		findViewById(R.id.adviewSmall), 
            		"YOUR_AMAZON_BANNER_STANDARD_AD_UNIT_ID",
            		"YOUR_AMAZON_BANNER_SMALL_AD_UNIT_ID"
            		);
            } else {
                glMoPub.Initialize(
                    	gameActivity,
                		findViewById(R.id.adviewSmall), 
                		"YOUR_BANNER_STANDARD_AD_UNIT_ID",
                		"YOUR_BANNER_SMALL_AD_UNIT_ID"
                		);
            }
        } else {	
        	// With ads off, the layout's ad view is destroyed and no GLMoPub is created here.
        	MoPubView bv = (MoPubView) findViewById(R.id.adviewSmall);
        	bv.destroy();
        }
        
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A what of 0 marks a release and 1 a press, matching buttonReleased and
                // buttonPressed; the event travels in obj.
                if (msg.what == 0)
                    buttonReleasedImpl((ButtonEvent) msg.obj);
                else
                    buttonPressedImpl((ButtonEvent) msg.obj);
            }
        };

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                cancel();
            }


        });
    }

    @Override
    public void setCancelable(boolean flag)
    {
        super.setCancelable(flag);
        cancelable = flag;
    }

    @Override
    protected void onStart()
    {
        if (fullscreen)
        {
            if (pauseOnStart)
                gameActivity.pauseRendererForDialog();
            else
                handler.postDelayed(pauseDelayedAct, 300);
        }
        super.onStart();
        // The controller listener is registered only while the dialog is started, so button events
        // reach the dialog only after onCreate has built the handler.
        gameActivity.setZeemoteButtonListener(this);

        // Visibility is decided on each start, so setCancelable and setCloseButtonVisible calls
        // made while the dialog is showing take effect on its next show.
        if (cancelable && closeButtonVisible)
            findViewById(R.id.close_button).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.close_button).setVisibility(View.GONE);
    }


    @Override
    protected void onStop()
    {
        super.onStop();
        gameActivity.setZeemoteButtonListener(null);

        // Drops a pending delayed pause so it cannot stop the renderer after the dialog has
        // stopped.
        handler.removeCallbacks(pauseDelayedAct);

        // The resume path mirrors the pause path: fullscreen dialogs resume the renderer, windowed
        // ones resume the menu.
        if (fullscreen) {
            gameActivity.resumeRendererAfterDialog();
        }
        else
            gameActivity.resumeMenuAfterDialog();
    }

    @Override
    public void buttonPressed(ButtonEvent event)
    {
        // Controller callbacks only enqueue; the handling runs on the handler's thread through
        // handleMessage.
        handler.sendMessage(handler.obtainMessage(1, event));
    }

    @Override
    public void buttonReleased(ButtonEvent event)
    {
        handler.sendMessage(handler.obtainMessage(0, event));
    }

    public void ClearAd() {
        // glMoPub is null when onCreate ran with ads off, so the call is skipped.
        if(glMoPub != null)
            glMoPub.Destroy();
    }
    
    // Game actions: 5/6 fire buttons, 8 start, 1-4 up/down/left/right
    public void buttonPressedImpl(ButtonEvent event)
    {
        // Fire buttons press D-pad center on the dialog, and start cancels it. For directions, the
        // activity gets the key first, and only if it does not consume it does focus move inside
        // root from the currently focused view. A null search result leaves focus unchanged, while
        // a found view that refuses focus sends focus to getFirstView, which subclasses may
        // override.
        if (5 == event.getButtonGameAction() ||
            6 == event.getButtonGameAction())
        {
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        }
        else if (8 == event.getButtonGameAction())
        {
            cancel();
        }
        else if (1 == event.getButtonGameAction())
        {
            if (!gameActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)))
            {
                View v = root.focusSearch(root.findFocus(), View.FOCUS_UP);

                if (v != null && !v.requestFocus())
                    getFirstView().requestFocus();
            }
        }
        else if (2 == event.getButtonGameAction())
        {
            if (!gameActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                                                     KeyEvent.KEYCODE_DPAD_DOWN)))
            {
                View v = root.focusSearch(root.findFocus(), View.FOCUS_DOWN);

                if (v != null && !v.requestFocus())
                    getFirstView().requestFocus();
            }
        }
        else if (3 == event.getButtonGameAction())
        {
            if (!gameActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                                                     KeyEvent.KEYCODE_DPAD_LEFT)))
            {
                View v = root.focusSearch(root.findFocus(), View.FOCUS_LEFT);

                if (v != null && !v.requestFocus())
                    getFirstView().requestFocus();
            }
        }
        else if (4 == event.getButtonGameAction())
        {
            if (!gameActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
                                                     KeyEvent.KEYCODE_DPAD_RIGHT)))
            {
                View v = root.focusSearch(root.findFocus(), View.FOCUS_RIGHT);

                if (v != null && !v.requestFocus())
                    getFirstView().requestFocus();
            }
        }
    }

    public void buttonReleasedImpl(ButtonEvent event)
    {
        // Releases are dispatched to the dialog only, not offered to the activity first; the start
        // button (8) has no release action.
        if (5 == event.getButtonGameAction() ||
            6 == event.getButtonGameAction())
        {
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        }
        else if (1 == event.getButtonGameAction())
        {
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        }
        else if (2 == event.getButtonGameAction())
        {
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        else if (3 == event.getButtonGameAction())
        {
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        }
        else if (4 == event.getButtonGameAction())
        {
            dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
    }

    protected View getFirstView()
    {
        // Default fallback focus target for controller navigation; subclasses can return a
        // specific child instead.
        return root;
    }

    protected void setContent(View view)
    {
        // All three overloads append to the content LinearLayout, so repeated calls stack views in
        // it; width and height default to MATCH_PARENT.
        LinearLayout contentTag = (LinearLayout) findViewById(R.id.content);
        contentTag.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                           ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected void setContent(View view, int width)
    {
        LinearLayout contentTag = (LinearLayout) findViewById(R.id.content);
        contentTag.addView(view, width,
                           ViewGroup.LayoutParams.MATCH_PARENT);
    }

    protected void setContent(View view, int width, int height)
    {
        LinearLayout contentTag = (LinearLayout) findViewById(R.id.content);
        contentTag.addView(view, width, height);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    @Override
    public void setTitle(int resId)
    {
        // Resolves the string and routes it through the CharSequence override, so the layout's
        // title view is set rather than the window title.
        setTitle(getContext().getString(resId));
    }


    public void setIconVisible(boolean b)
    {
        // GONE rather than INVISIBLE also frees the space the icon took.
        findViewById(R.id.icon).setVisibility(b ? View.VISIBLE : View.GONE);
    }

    public void setIcon(int resId)
    {
        ((ImageView) findViewById(R.id.icon)).setImageResource(resId);
    }

    public void setCloseButtonVisible(boolean b)
    {
        // Only stored here; it is applied to the close button in the next onStart.
        closeButtonVisible = b;
    }
}
