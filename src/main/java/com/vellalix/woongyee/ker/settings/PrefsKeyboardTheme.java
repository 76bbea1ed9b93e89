/*
 * Copies the user theme to the clipboard as a single text code and loads such a code back in.
 * Export joins KerKeyboardService's static color array with five extra values, then formats them
 * with Arrays.toString. Import validates the clipboard text with a regex and splits it into the
 * same positions. It then writes the colors and extras both to the static fields and to the
 * default preferences, and it raises recreateInputView.
 */
package com.vellalix.woongyee.ker.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.vellalix.woongyee.hangul.KerKeyboardService;
import com.vellalix.woongyee.hangul.R;
import com.vellalix.woongyee.hangul.SettingsActivity;

import java.util.Arrays;

public class PrefsKeyboardTheme extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs_keyboard_theme);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference.getKey().equals("export_user_theme")) exportUserTheme();
        if (preference.getKey().equals("import_user_theme")) importUserTheme();

        return super.onPreferenceTreeClick(preference);
    }

    private void exportUserTheme(){
        int size = KerKeyboardService.userThemeValues.length;
        // The layout is the colors first, then in order: spacebar height flag, stroke width,
        // corner radius, shadow flag and shadow type; importUserTheme reads the same indices.
        String[] colors = new String[size + 5]; // theme colors + 5 extra theme values
        System.arraycopy(KerKeyboardService.userThemeValues, 0, colors, 0, size);
        colors[size] = String.valueOf(KerKeyboardService.decreaseSpacebarHeight);

        // user theme preferences
        SharedPreferences preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stroke width and corner radius are copied as the stored strings, for example "2f"
        // and "4f", not as the pixel values the service holds.
        colors[size + 1] = preferences.getString("user_theme_stroke_width", "2f");
        colors[size + 2] = preferences.getString("user_theme_key_corner_radius", "4f");
        colors[size + 3] = String.valueOf(KerKeyboardService.userShadowOn);
        colors[size + 4] = KerKeyboardService.shadowType;

        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Arrays.toString gives the form "[a, b, c]", which is exactly the bracket and ", " layout
        // the import regex expects.
        ClipData clip = ClipData.newPlainText("userThemeString", Arrays.toString(colors));
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), "사용자 테마값이 클립보드에 복사되었습니다.", Toast.LENGTH_SHORT).show();
    }

    private void importUserTheme() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();
        if (clipData == null) {
            Toast.makeText(getActivity(), "클립보드에 복사된 값이 없습니다. 다른 사용자 테마 코드값을 선택하고 복사하세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        String pasteData;
        ClipData.Item item = clipData.getItemAt(0);
        if (TextUtils.isEmpty(item.getText())) {
            Toast.makeText(getActivity(), "클립보드 가장 최근 항목이 텍스트 형태가 아니거나 비어 있어 가져오기를 중단합니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        pasteData = item.getText().toString().trim();
        // The pattern requires 15 six-digit hex colors, then true or false, then a width such as
        // "2f" or "1.5f", then a radius of one or two digits such as "12f", then true or false,
        // then darkGray or black.
        if(!pasteData.matches("\\[(([a-fA-F0-9]{6}, ){15})((true|false), )(([0-9]\\.)?[0-9]f, )([0-9]{1,2}f, )((true|false), )(darkGray|black)\\]")) {
            Toast.makeText(getActivity(), "[]를 포함하여 코드를 제대로 가져왔는지 확인하세요. 가져오기를 중단합니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stripping the brackets and splitting on ", " turns a valid code into 20 strings.
        String[] pasteValues = pasteData.replaceAll("\\[|\\]", "").split(", ");

        // theme colors + 5 extra theme values
        int size = KerKeyboardService.userThemeValues.length;
        // Since the regex fixes 20 values, this passes only when userThemeValues has 15 entries;
        // otherwise the method returns with no toast.
        if (pasteValues.length != size + 5) return;

        for(int i = 0; i < size; i++) {
            // color table
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            // userThemeKeys[i] is expected to name the preference for the color at index i of
            // userThemeValues.
            editor.putString(SettingsActivity.userThemeKeys[i], pasteValues[i]);
            editor.apply();
        }
        // The colors are stored before the extras are parsed, so a failure in the try block below
        // leaves the new colors in place.
        System.arraycopy(pasteValues, 0, KerKeyboardService.userThemeValues, 0, size);

        try {
            KerKeyboardService.decreaseSpacebarHeight = Boolean.parseBoolean(pasteValues[size]);
            float density = getResources().getDisplayMetrics().density;
            // Float.parseFloat accepts the trailing "f". The dp value is converted to whole
            // pixels, rounding half up; for example, "2f" at density 2.75 gives 2 × 2.75 + 0.5 =
            // 6.0, which is 6 px.
            KerKeyboardService.strokeWidth = (int)(Float.parseFloat(pasteValues[size+1]) * density + 0.5f);
            KerKeyboardService.keyCornerRadius = (int)(Float.parseFloat(pasteValues[size+2]) * density + 0.5f);
            KerKeyboardService.userShadowOn = Boolean.parseBoolean(pasteValues[size+3]);
            KerKeyboardService.shadowType = pasteValues[size+4];
            KerKeyboardService.recreateInputView = true;

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            editor.putBoolean("user_theme_decrease_spacebar_key_height", KerKeyboardService.decreaseSpacebarHeight);
            editor.putString("user_theme_stroke_width", pasteValues[size+1]);
            editor.putString("user_theme_key_corner_radius", pasteValues[size+2]);
            editor.putBoolean("user_theme_key_shadow_on", KerKeyboardService.userShadowOn);
            editor.putString("user_theme_key_shadow_type", KerKeyboardService.shadowType);
            editor.apply();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "16번째부터 형식에 벗어나는 데이터가 있습니다. 가져오기를 중단합니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(getActivity(), "다른 사용자의 테마를 잘 가져왔습니다.", Toast.LENGTH_SHORT).show();
    }
}
