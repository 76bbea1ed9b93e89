package com.vellalix.woongyee.ker.settings;

import android.os.Bundle;

import androidx.preference.g;

import com.vellalix.woongyee.hangul.R;

public class PrefsKeyFeedback extends g {

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        e(R.xml.prefs_key_feedback);
    }
}
