package org.braletia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Before
    public void noGame() { NativeGame.reset(); }

    @Test
    public void startsOnOneScreenWithoutSecondDisplay() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class)
                .create().start().resume();
        GameActivity activity = controller.get();
        // The app's own manifest and resources are loaded.
        assertEquals("BraleTiaHD", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        assertEquals("Wood", activity.getString(R.string.deck_wood));
        assertEquals(false, NativeGame.dualScreen);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }

    @Test
    public void showsTheDeckOnTheSecondDisplayAndFollowsDisplaysAndLifecycle() {
        int first = ShadowDisplayManager.addDisplay("w1240dp-h1080dp");
        // setup() runs create, start, postCreate and resume and makes the activity visible, so the
        // Presentation is already showing on the added display.
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
        assertEquals(true, NativeGame.dualScreen);
        Presentation shown = (Presentation) ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals(first, shown.getDisplay().getDisplayId());
        ThorDeck deck = ThorDeckTest.deck();

        // Paused, the deck polls no more: a game that starts then reaches it only after resume.
        controller.pause();
        NativeGame.snapshot = ThorDeckTest.standardGame();
        ThorDeckTest.pass(200);
        ThorDeckTest.tapTile(deck, 0);
        // While paused, the deck still holds the no-game state it polled before, so 200 ms later
        // tile 0 is not pressable and nothing is pushed.
        assertEquals(List.of(), NativeGame.commands);
        controller.resume();
        ThorDeckTest.poll();
        ThorDeckTest.tapTile(deck, 0);
        // After resume and one poll the deck has the standard game, whose first tile is action 1,
        // so the tap pushes (1, 1, 0).
        assertEquals(List.of(List.of(1, 1, 0)), NativeGame.commands);

        ShadowDisplayManager.removeDisplay(first);
        ThorDeckTest.poll();
        assertFalse(shown.isShowing());
        // A display added after the removal gets a fresh Presentation rather than the old one
        // shown again, as assertNotSame requires.
        int second = ShadowDisplayManager.addDisplay("w1240dp-h1080dp");
        ThorDeckTest.poll();
        Dialog moved = ShadowDialog.getLatestDialog();
        assertNotSame(shown, moved);
        assertTrue(moved.isShowing());
        assertEquals(second, ((Presentation) moved).getDisplay().getDisplayId());

        controller.pause().stop().destroy();
        assertFalse(moved.isShowing());
    }

    @Test
    public void theSingleExtraKeepsTheGameOnOneScreen() {
        ShadowDisplayManager.addDisplay("w1240dp-h1080dp");
        Intent single = new Intent().putExtra(GameActivity.EXTRA_SINGLE, true);
        Robolectric.buildActivity(GameActivity.class, single).setup();
        assertEquals(false, NativeGame.dualScreen);
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void theBackGestureSendsABackPressToTheGame() {
        // As android:enableOnBackInvokedCallback would, which Debian's aapt can't compile.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Invokes the top registered back callback directly, as a back gesture would, so the
        // activity's callback must turn it into a press and a release of KEYCODE_BACK.
        activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher()
                .getTopCallback().onBackInvoked();
        assertEquals(List.of("down " + KeyEvent.KEYCODE_BACK, "up " + KeyEvent.KEYCODE_BACK),
                NativeGame.keys);
    }

    @Test
    public void tellsTheGameWhetherAMouseIsConnected() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals(false, NativeGame.mouseAttached);
        InputManager inputs = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        shadowOf(inputs).addInputDevice(new InputDevice.Builder().setId(7).setName("mouse")
                .setSources(InputDevice.SOURCE_MOUSE).build());
        // The shadow's device list is changed first and the test then calls the listener method
        // itself, so the activity's check reads the updated list.
        activity.onInputDeviceAdded(7);
        assertEquals(true, NativeGame.mouseAttached);
        shadowOf(inputs).removeInputDevice(7);
        activity.onInputDeviceRemoved(7);
        assertEquals(false, NativeGame.mouseAttached);
        // A virtual device with a mouse source doesn't count.
        shadowOf(inputs).addInputDevice(new InputDevice.Builder().setId(-2).setName("virtual")
                .setSources(InputDevice.SOURCE_MOUSE).build());
        activity.onInputDeviceChanged(-2);
        assertEquals(false, NativeGame.mouseAttached);
    }
}
