package org.braletia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    @Test
    public void startsOnOneScreenWithoutSecondDisplay() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class)
                .create().start().resume();
        GameActivity activity = controller.get();
        // The app's own manifest and resources are loaded.
        assertEquals("BraleTiaHD", activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
        assertEquals("Wood", activity.getString(R.string.deck_wood));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertTrue(!activity.isFinishing());
        controller.pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
