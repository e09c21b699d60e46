package org.braletia.game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the program: GameActivity under Robolectric, run through its lifecycle, with the app's
 * log on standard output. Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() {
        ShadowLog.stream = System.out;
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        System.out.println("GameActivity resumed; deck presentations shown: "
                + ShadowDialog.getShownDialogs().size());
        game.pause().stop().destroy();
        System.out.println("GameActivity destroyed");
    }
}
