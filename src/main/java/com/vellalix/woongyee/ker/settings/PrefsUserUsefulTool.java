package com.vellalix.woongyee.ker.settings;

import android.os.Bundle;

import androidx.preference.g;

import com.vellalix.woongyee.hangul.R;

public class PrefsUserUsefulTool extends g {
    private String tag = PrefsUserUsefulTool.class.getSimpleName();

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        e(R.xml.prefs_user_useful_tool);
    }
}
