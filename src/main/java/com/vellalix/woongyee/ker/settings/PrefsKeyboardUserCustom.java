package com.vellalix.woongyee.ker.settings;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.g;

import com.vellalix.woongyee.hangul.R;

public class PrefsKeyboardUserCustom extends g {

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        e(R.xml.prefs_keyboard_user_custom);
    }

    @Override
    public void b(Preference preference) {
        if (q().a("androidx.preference.PreferenceFragment.DIALOG") != null)
            return;

        androidx.fragment.app.c f = null;

        if (preference.C().equals("my_favorite_emoji_setting")) {
            f = EmojiEditDialog.newInstance(preference.C());
        } else {
            super.b(preference);
        }

        if (f != null) {
            f.a(this, 0);
            f.a(q(), "androidx.preference.PreferenceFragment.DIALOG");
        }
    }

    public static class EmojiEditDialog extends androidx.preference.b {
        private EditText editText;

        public static EmojiEditDialog newInstance(String string){
            EmojiEditDialog f = new EmojiEditDialog();
            Bundle args = new Bundle(1);
            args.putString("key", string);
            f.g(args);
            return f;
        }

        @Override
        protected void b(View dialogView) {
            super.b(dialogView);
            editText = (EditText)dialogView.findViewById(android.R.id.edit);
            if(editText == null) return;

            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(150)});
        }
    }
}
