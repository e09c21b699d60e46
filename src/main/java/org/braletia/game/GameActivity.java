package org.braletia.game;

import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;

import org.libsdl.app.SDLActivity;

/**
 * The SDL activity that runs the game, with the command deck on a second
 * screen when one is available.
 */
public class GameActivity extends SDLActivity implements InputManager.InputDeviceListener {

    /** Intent extra: run on a single screen, without the deck. */
    public static final String EXTRA_SINGLE = "single";

    private ThorScreens screens;

    @Override
    protected String[] getLibraries() {
        return new String[]{"SDL2", "main"};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra forces a single screen; otherwise dual mode needs another display to exist
        // when the activity starts.
        boolean dual = !getIntent().getBooleanExtra(EXTRA_SINGLE, false)
                && ThorScreens.hasSecondScreen(this);
        // Without the native library there is no dual-screen mode.
        try {
            ThorBridge.setDualScreen(dual);
        } catch (UnsatisfiedLinkError ignored) {
            // The deck is not created either, so the game runs on one screen.
            dual = false;
        }
        if (dual) {
            screens = new ThorScreens(this);
            screens.start();
        }
        // Forward the system back gesture to the game as a back key press.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only on API 33 and later. A down followed by an up, so the game sees one complete
            // back press.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    () -> { onNativeKeyDown(KeyEvent.KEYCODE_BACK); onNativeKeyUp(KeyEvent.KEYCODE_BACK); });
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the deck's presentation before the activity itself is torn down.
        if (screens != null) {
            screens.stop();
            screens = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (screens != null) screens.resume();
        // Paired with the unregister in onPause. The mouse state is re-sent because devices may
        // have changed while paused.
        inputs().registerInputDeviceListener(this, null);
        reportMouse();
    }

    @Override
    protected void onPause() {
        // Reverse order of onResume: listener, then deck, then super.
        inputs().unregisterInputDeviceListener(this);
        if (screens != null) screens.pause();
        super.onPause();
    }

    @Override public void onInputDeviceAdded(int id) { reportMouse(); }
    @Override public void onInputDeviceRemoved(int id) { reportMouse(); }
    @Override public void onInputDeviceChanged(int id) { reportMouse(); }

    private InputManager inputs() {
        return (InputManager) getSystemService(INPUT_SERVICE);
    }

    /** Tells the native side whether a physical mouse is connected. */
    private void reportMouse() {
        boolean attached = false;
        // Any non-virtual device with a mouse source counts. getDevice can return null for an id
        // removed since getDeviceIds.
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) continue;
            if (device.supportsSource(InputDevice.SOURCE_MOUSE))
                attached = true;
        }
        try {
            nativeMouseAttached(attached);
        } catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * Fails with UnsatisfiedLinkError when the native library is not loaded, which reportMouse
     * ignores.
     */
    private static native void nativeMouseAttached(boolean attached);

}
