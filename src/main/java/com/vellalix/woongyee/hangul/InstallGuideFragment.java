/*
 * Builds the install-guide tab of the help screen, whose two buttons lead through the two steps
 * needed before the keyboard can be used. The first opens the system list of input methods, where
 * this keyboard is switched on. The second opens the system input method picker, where it is
 * chosen as the current one.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

// 사용 도움말의 "설치 마무리" 탭: 키보드를 켜고 입력 방법으로 선택하게 안내한다.
public class InstallGuideFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.install_guide, container, false);
        view.findViewById(R.id.install_guide_enable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the platform settings action, so the screen shown is the system's own, not
                // one of this app's.
                startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
            }
        });
        view.findViewById(R.id.install_guide_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)
                        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The picker lists only enabled input methods, so this step only helps after the
                // other button's step is done.
                imm.showInputMethodPicker();
            }
        });
        return view;
    }
}
