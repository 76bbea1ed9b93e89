/*
 * Builds the settings tab of the help screen, whose one button opens SettingsActivity.
 */
package com.vellalix.woongyee.hangul;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

// 사용 도움말의 "키보드 설정" 탭: 설정 화면을 연다.
public class KeyboardSettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.keyboard_settings_tab, container, false);
        view.findViewById(R.id.keyboard_settings_tab_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The explicit intent targets this app's SettingsActivity; requireContext throws
                // if the fragment is no longer attached when clicked.
                startActivity(new Intent(requireContext(), SettingsActivity.class));
            }
        });
        return view;
    }
}
