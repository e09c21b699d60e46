package org.braletia.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

/**
 * Click handler that toggles the FSR upscaling preference on an existing
 * button and keeps its label in step.
 */
public class FsrToggleListener implements View.OnClickListener {
    private final Button button;

    public FsrToggleListener(Button button) {
        this.button = button;
    }

    /** Attach a toggle to an already inflated button, showing its current state. */
    public static void attach(Button button) {
        button.setOnClickListener(new FsrToggleListener(button));
        refresh(button);
    }

    private static SharedPreferences prefs(Context context) {
        // Same preferences file and "fsr" key as FsrToggleButton; keep these literals in step with
        // its constants.
        return context.getSharedPreferences("braletia_launcher", Context.MODE_PRIVATE);
    }

    private static boolean enabled(Button button) {
        // Off until the key has been written once.
        return prefs(button.getContext()).getBoolean("fsr", false);
    }

    private static void refresh(Button button) {
        button.setText(enabled(button) ? "FSR 超分：开" : "FSR 超分：关");
    }

    @Override public void onClick(View view) {
        // Flips the stored value, not the label, so every control showing this setting agrees;
        // apply() updates memory at once for refresh().
        prefs(button.getContext()).edit().putBoolean("fsr", !enabled(button)).apply();
        refresh(button);
    }
}
