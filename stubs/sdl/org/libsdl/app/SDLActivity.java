/*
 * Stand-in for SDL's Android Java layer (org.libsdl.app.SDLActivity), which no package registry
 * serves. It holds only what GameActivity calls: an Activity that loads the native libraries that
 * getLibraries() names, and SDL's native entry points for key presses. Its lifecycle methods are
 * Activity's own. It runs no SDL surface, audio or input thread.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** Names of the native libraries to load, in load order. */
    protected String[] getLibraries() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError | SecurityException failure) {
                // A library that can't be loaded leaves its natives unlinked; the activity goes on.
                Log.w(TAG, "cannot load library " + library + ": " + failure.getMessage());
            }
        }
    }

    /** Hands a key press to the game (SDL's native side). */
    public static native void onNativeKeyDown(int keycode);

    /** Hands a key release to the game (SDL's native side). */
    public static native void onNativeKeyUp(int keycode);
}
