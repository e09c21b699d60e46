/*
 * Checks that the FSR toggle keeps one stored flag, the boolean "fsr" in the private
 * "braletia_launcher" preferences, whether an FsrToggleButton or a plain Button with
 * FsrToggleListener attached flips it. Each test clicks, then reads both the preference and the
 * label; the second test also shows that what one kind writes is what the other kind reads.
 */
package org.braletia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FsrToggleTest {
    private static final String ON = "FSR 超分：开", OFF = "FSR 超分：关";

    private final Context context = RuntimeEnvironment.getApplication();

    private SharedPreferences prefs() {
        return context.getSharedPreferences("braletia_launcher", Context.MODE_PRIVATE);
    }

    @Test
    public void buttonClickFlipsStoredValueAndLabel() {
        FsrToggleButton button = new FsrToggleButton(context);
        assertEquals(OFF, button.getText().toString());

        button.performClick();
        // The default passed is the opposite of the expected value, so the assertion passes only
        // if the click really stored true.
        assertTrue(prefs().getBoolean("fsr", false));
        assertEquals(ON, button.getText().toString());

        button.performClick();
        assertFalse(prefs().getBoolean("fsr", true));
        assertEquals(OFF, button.getText().toString());
    }

    @Test
    public void listenerShowsStoredValueFlipsItAndAgreesWithButton() {
        // commit() writes synchronously, so the flag is stored before attach() reads it for the
        // first label.
        prefs().edit().putBoolean("fsr", true).commit();
        Button existing = new Button(context);
        FsrToggleListener.attach(existing);
        assertEquals(ON, existing.getText().toString());

        existing.performClick();
        assertFalse(prefs().getBoolean("fsr", true));
        assertEquals(OFF, existing.getText().toString());

        // What the listener wrote is what a button shows, and the other way round.
        FsrToggleButton button = new FsrToggleButton(context);
        assertEquals(OFF, button.getText().toString());
        button.performClick();
        Button other = new Button(context);
        FsrToggleListener.attach(other);
        assertEquals(ON, other.getText().toString());
    }
}
