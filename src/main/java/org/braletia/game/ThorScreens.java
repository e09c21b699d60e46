package org.braletia.game;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/** Finds a second display and shows the command deck on it as a
    {@code Presentation}, following displays as they come and go. */
final class ThorScreens implements DisplayManager.DisplayListener {
    private static final String TAG = "ThorAoK";

    private final Activity activity;
    private final DisplayManager displays;

    private Presentation presentation;
    private ThorDeck deck;
    /**
     * Display callbacks arrive on the main looper, the thread start() is called from, so attach()
     * never runs concurrently with itself.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    ThorScreens(Activity activity) {
        this.activity = activity;
        this.displays = (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    /** Whether a display other than the activity's own is available. */
    static boolean hasSecondScreen(Activity activity) {
        return findSecondary(activity, (DisplayManager) activity.getSystemService(
                Context.DISPLAY_SERVICE)) != null;
    }

    private static Display findSecondary(Activity activity, DisplayManager displays) {
        /* Never the display the activity sits on; presentation displays are
           preferred over any other. */
        int own;
        // Catching Throwable also covers platforms without this method; the fallback treats the
        // default display as the activity's own.
        try { own = activity.getDisplay().getDisplayId(); }
        catch (Throwable failure) { own = Display.DEFAULT_DISPLAY; }
        for (Display display : displays.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            if (display.getDisplayId() != own) return display;
        }
        // Fallback: any other display, even one not listed as a presentation display.
        for (Display display : displays.getDisplays()) {
            if (display.getDisplayId() != own) return display;
        }
        return null;
    }

    void start() {
        // Registered before the first attach, so a display added right after is not missed.
        displays.registerDisplayListener(this, handler);
        attach();
    }

    void stop() {
        displays.unregisterDisplayListener(this);
        // The deck is stopped before its window is dismissed.
        if (deck != null) deck.stop();
        if (presentation != null) presentation.dismiss();
        presentation = null;
        deck = null;
    }

    ThorDeck deck() { return deck; }

    /** Stop and start the deck with the activity's lifecycle. */
    void pause() { if (deck != null) deck.stop(); }
    /**
     * The display listener stays registered while paused, so attach() can still create and start a
     * deck then.
     */
    void resume() { if (deck != null) deck.start(); }

    private void attach() {
        Display found = findSecondary(activity, displays);
        // Drops the current deck when its display is gone or another display is now preferred. A
        // deck already on the found display is kept by the return below.
        if (presentation != null && (found == null
                || presentation.getDisplay().getDisplayId() != found.getDisplayId())) {
            // deck is non-null here because it is always set and cleared together with
            // presentation.
            deck.stop();
            presentation.dismiss();
            presentation = null;
            deck = null;
        }
        if (found == null || presentation != null) return;

        presentation = new Presentation(activity, found);
        /* A Presentation context takes its configuration from the display; the
           locales come from the activity instead. */
        Configuration config = new Configuration(presentation.getContext().getResources()
                .getConfiguration());
        config.setLocales(activity.getResources().getConfiguration().getLocales());
        Context context = presentation.getContext().createConfigurationContext(config);
        deck = new ThorDeck(context);
        presentation.setContentView(deck);
        // Not focusable, so key input stays with the game window on the main display.
        presentation.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        presentation.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        try {
            presentation.show();
            deck.start();
            Log.i(TAG, "command deck on display " + found.getDisplayId());
        } catch (WindowManager.InvalidDisplayException gone) {
            /* The display went away between finding it and showing on it. */
            Log.w(TAG, "presentation failed", gone);
            // Nothing is kept after a failure, so the next display event retries from scratch.
            presentation = null;
            deck = null;
        }
    }

    @Override public void onDisplayAdded(int id) { attach(); }
    @Override public void onDisplayRemoved(int id) { attach(); }
    /**
     * Changes to a display leave the deck where it is. Only additions and removals re-run the
     * search.
     */
    @Override public void onDisplayChanged(int id) {}
}
