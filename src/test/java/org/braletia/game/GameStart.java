package org.braletia.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program: GameActivity under Robolectric with a second display and a game in the
 * native stand-in, so that the command deck comes up there and polls; the app's log and what the
 * deck draws go to standard output. Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        NativeGame.reset();
        int[] snap = ThorDeckTest.standardGame();
        ThorDeckTest.fields(snap, 2, 200, 3, 200, 4, 100, 5, 150, 6, 4, 7, 5, 32, 100);
        NativeGame.snapshot = snap;
        NativeGame.setText(0, 0, "Dark Age");
        NativeGame.setText(2, 0, "Town Center");
        ShadowDisplayManager.addDisplay("w1240dp-h1080dp");
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        ThorDeckTest.pass(1000);
        System.out.println("The deck draws: " + ThorDeckTest.drawn(ThorDeckTest.deck()));
        game.pause().stop().destroy();
        System.out.println("GameActivity destroyed");
    }
}
