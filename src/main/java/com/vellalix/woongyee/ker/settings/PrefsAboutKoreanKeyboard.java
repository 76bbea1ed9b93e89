/*
 * Shows the Korean keyboard settings screen, whose preferences are inflated entirely from the
 * prefs_about_korean_keyboard XML resource.
 */
package com.vellalix.woongyee.ker.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.vellalix.woongyee.hangul.R;

public class PrefsAboutKoreanKeyboard extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs_about_korean_keyboard);
    }
}
