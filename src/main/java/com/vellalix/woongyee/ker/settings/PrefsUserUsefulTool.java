/*
 * Shows the user tools settings screen, whose preferences are inflated entirely from the
 * prefs_user_useful_tool XML resource.
 */
package com.vellalix.woongyee.ker.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.vellalix.woongyee.hangul.R;

public class PrefsUserUsefulTool extends PreferenceFragmentCompat {
    private String tag = PrefsUserUsefulTool.class.getSimpleName();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs_user_useful_tool);
    }
}
