/*
 * Shows the user customization settings, replacing the dialog for "my_favorite_emoji_setting" with
 * an edit-text dialog that limits its input. Every other dialog preference falls back to the
 * androidx default handling.
 */
package com.vellalix.woongyee.ker.settings;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.vellalix.woongyee.hangul.R;

public class PrefsKeyboardUserCustom extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs_keyboard_user_custom);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // This tag is the one androidx uses for its preference dialogs, so a dialog that is
        // already showing (for example after a double tap) blocks a second one.
        if (getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null)
            return;

        androidx.fragment.app.DialogFragment f = null;

        if (preference.getKey().equals("my_favorite_emoji_setting")) {
            f = EmojiEditDialog.newInstance(preference.getKey());
        } else {
            super.onDisplayPreferenceDialog(preference);
        }

        if (f != null) {
            // The androidx dialog finds its preference through the target fragment and the "key"
            // argument, so both must be set before show.
            f.setTargetFragment(this, 0);
            f.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
    }

    public static class EmojiEditDialog extends androidx.preference.EditTextPreferenceDialogFragmentCompat {
        private EditText editText;

        public static EmojiEditDialog newInstance(String key){
            EmojiEditDialog f = new EmojiEditDialog();
            Bundle args = new Bundle(1);
            args.putString("key", key);
            f.setArguments(args);
            return f;
        }

        @Override
        protected void onBindDialogView(View dialogView) {
            super.onBindDialogView(dialogView);
            editText = dialogView.findViewById(android.R.id.edit);
            if(editText == null) return;

            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            // Input is kept to plain single-class text of at most 150 characters.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
        }
    }
}
