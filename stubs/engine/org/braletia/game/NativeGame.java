/*
 * Stand-in for the native game (library "main", with SDL's native side) under Robolectric. It is
 * no engine and holds no game logic: it serves exactly what its caller set (the snapshot ints,
 * texts by kind and index, minimap pixels, icons by frame and slot) and records what the app tells
 * the game (the dual-screen flag, every pushed command in order, the mouse state, the key presses
 * and releases). By default there is no game: the snapshot is empty. Its shadows, listed in
 * robolectric.properties, give every Robolectric start of the app these natives. Robolectric keeps
 * static state from test to test, so a test begins with reset().
 */
package org.braletia.game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDLActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public final class NativeGame {
    private NativeGame() {}

    /** What the game reports: the ints that snapshot(out) copies. */
    public static int[] snapshot;
    /** The minimap pixels that minimap(out) copies; their count is the length. */
    public static int[] minimap;
    private static final Map<List<Integer>, String> texts = new HashMap<>();
    private static final Map<List<Integer>, int[]> icons = new HashMap<>();

    /** What the game was told: the last dual-screen flag and mouse state, null before any. */
    public static Boolean dualScreen, mouseAttached;
    /** Every pushed command as (command, a, b), in order. */
    public static final List<List<Integer>> commands = new ArrayList<>();
    /** Key presses and releases, in order, as "down CODE" and "up CODE". */
    public static final List<String> keys = new ArrayList<>();

    static { reset(); }

    /** No game, and nothing told. */
    public static void reset() {
        snapshot = new int[0];
        minimap = new int[0];
        texts.clear();
        icons.clear();
        dualScreen = mouseAttached = null;
        commands.clear();
        keys.clear();
    }

    /** Sets the text of the given kind and index. */
    public static void setText(int kind, int index, String text) {
        texts.put(List.of(kind, index), text);
    }

    /** Sets the icon of the given frame and slot: width times height pixels. */
    public static void setIcon(int frame, int slot, int width, int height, int[] pixels) {
        int[] icon = new int[2 + pixels.length];
        icon[0] = width;
        icon[1] = height;
        System.arraycopy(pixels, 0, icon, 2, pixels.length);
        icons.put(List.of(frame, slot), icon);
    }

    private static int copy(int[] from, int[] to) {
        int count = Math.min(from.length, to.length);
        System.arraycopy(from, 0, to, 0, count);
        return count;
    }

    @Implements(ThorBridge.class)
    public static class ShadowThorBridge {
        @Implementation
        protected static int snapshot(int[] out) {
            return copy(snapshot, out);
        }

        @Implementation
        protected static String text(int kind, int index) {
            return texts.getOrDefault(List.of(kind, index), "");
        }

        @Implementation
        protected static int minimap(int[] out) {
            return copy(minimap, out);
        }

        /** Copies the icon's pixels, and its width and height into size; 0 without an icon. */
        @Implementation
        protected static int icon(int frame, int slot, int[] pixels, int[] size) {
            int[] icon = icons.get(List.of(frame, slot));
            if (icon == null || icon.length - 2 > pixels.length) return 0;
            size[0] = icon[0];
            size[1] = icon[1];
            System.arraycopy(icon, 2, pixels, 0, icon.length - 2);
            return icon.length - 2;
        }

        @Implementation
        protected static void pushCommand(int command, int a, int b) {
            commands.add(List.of(command, a, b));
        }

        @Implementation
        protected static void setDualScreen(boolean dual) {
            dualScreen = dual;
        }
    }

    /** SDL's native key entry points; Robolectric wants an Activity's shadow to extend ShadowActivity. */
    @Implements(SDLActivity.class)
    public static class ShadowSDLActivity extends ShadowActivity {
        @Implementation
        protected static void onNativeKeyDown(int keycode) {
            keys.add("down " + keycode);
        }

        @Implementation
        protected static void onNativeKeyUp(int keycode) {
            keys.add("up " + keycode);
        }
    }

    @Implements(GameActivity.class)
    public static class ShadowGameActivity extends ShadowSDLActivity {
        @Implementation
        protected static void nativeMouseAttached(boolean attached) {
            mouseAttached = attached;
        }
    }
}
