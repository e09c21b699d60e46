/*
 * Shows and flips the boolean "fsr" entry in the private "braletia_launcher" preferences, the same
 * file and key that FsrToggleListener uses. The value is read again on each refresh instead of
 * being cached, so the label always matches what is stored.
 */
package org.braletia.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

/** A button that toggles the FSR upscaling preference. */
public class FsrToggleButton extends Button implements View.OnClickListener {
    private static final String KEY = "fsr";
    private static final String PREFS = "braletia_launcher";

    public FsrToggleButton(Context context) {
        super(context);
        setAllCaps(false);
        setTextSize(22);
        setTextColor(0xFFEBDCBE);
        setBackgroundColor(0xB419140F);
        setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        setPadding(48, 0, 48, 0);
        setOnClickListener(this);
        refresh();
    }

    private boolean enabled() {
        // A missing key reads as false, so the button shows FSR as off until it is first clicked.
        return prefs().getBoolean(KEY, false);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private void refresh() {
        setText(enabled() ? "FSR 超分：开" : "FSR 超分：关");
    }

    @Override public void onClick(View view) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so the refresh that follows already reads the flipped value.
        prefs().edit().putBoolean(KEY, !enabled()).apply();
        refresh();
    }
}
