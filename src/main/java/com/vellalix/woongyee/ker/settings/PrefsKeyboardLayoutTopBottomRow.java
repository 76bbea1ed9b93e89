package com.vellalix.woongyee.ker.settings;

import android.os.Bundle;

import androidx.preference.g;

import com.vellalix.woongyee.hangul.R;

public class PrefsKeyboardLayoutTopBottomRow extends g {

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        e(R.xml.prefs_keyboard_layout_top_bottom_row);
    }
}
