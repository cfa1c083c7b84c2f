package com.cyrotor.secretary.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyrotor.secretary.R;

/**
 * Switches a composer between typing and hold-to-talk. Open shows the text field (and its send
 * actions) and hides the voice button; closed shows only the voice button. The switch button
 * shows the mode it leads to: the microphone while typing, the keyboard while talking.
 */
public final class VoiceComposerBar {
    private VoiceComposerBar() {
    }

    public static boolean isOpen(EditText input) {
        return input != null && input.getVisibility() == View.VISIBLE;
    }

    public static void toggle(EditText input, View voice, View sendActions, View toggle) {
        boolean open = !isOpen(input);
        // Opening by hand also brings up the keyboard.
        setOpen(input, voice, sendActions, toggle, open, open);
    }

    /** sendActions may be null. With ime, opening focuses the field and shows the keyboard. */
    public static void setOpen(EditText input, View voice, View sendActions, View toggle,
                               boolean open, boolean ime) {
        if (input == null) return;
        input.setVisibility(open ? View.VISIBLE : View.GONE);
        if (voice != null) voice.setVisibility(open ? View.GONE : View.VISIBLE);
        if (sendActions != null) sendActions.setVisibility(open ? View.VISIBLE : View.GONE);
        if (toggle instanceof ImageView icon) {
            icon.setImageResource(open ? R.drawable.ic_mic : R.drawable.ic_keyboard);
        }
        if (toggle != null) {
            toggle.setContentDescription(toggle.getContext().getString(open ? R.string.voice_input : R.string.keyboard_input));
        }
        InputMethodManager keyboard = input.getContext().getSystemService(InputMethodManager.class);
        if (open && ime) {
            input.requestFocus();
            // Posted so the field is laid out and focused before the keyboard is asked for.
            input.post(() -> {
                if (keyboard != null && input.hasFocus()) keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            });
        } else if (!open) {
            if (keyboard != null) keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
            input.clearFocus();
        }
    }
}
