/*
 * Shows the key feedback settings screen, whose preferences are inflated entirely from the
 * prefs_key_feedback XML resource.
 */
package com.vellalix.woongyee.ker.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.vellalix.woongyee.hangul.R;

public class PrefsKeyFeedback extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs_key_feedback);
    }
}
