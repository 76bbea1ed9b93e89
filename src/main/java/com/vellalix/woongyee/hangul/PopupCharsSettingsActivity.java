/*
 * Shows the Korean keyboard's keys that can carry popup characters, for the layout chosen in
 * settings, and saves every edit. It builds a KoreanKeyboard from the layout XML and hands a range
 * of its keys to PopupCharsAdapter. On each change, saveKeys writes the popup characters and
 * repeat keys to preferences and to KerKeyboardService's static fields, then sets reinitInputView.
 */
package com.vellalix.woongyee.hangul;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the keys of the Korean keyboard that take popup characters, for PopupCharsAdapter to edit.
 * Every change is saved at once and makes the keyboard rebuild.
 */
public class PopupCharsSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_chars_setting);
        RecyclerView list = findViewById(R.id.popup_chars_setting_list);
        list.setLayoutManager(new LinearLayoutManager(this));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String keyboardType = prefs.getString("korean_keyboard_types", "kbdKer");
        int layoutResId = R.xml.korean;
        // Any other type, including the default kbdKer, keeps R.xml.korean.
        if (keyboardType.equals("kbdArrangedOAeE")) {
            layoutResId = R.xml.korean_danmoum;
        } else if (keyboardType.equals("kbdDubeolsik")) {
            layoutResId = R.xml.korean_dubeolsik;
        }
        // KoreanKeyboard reads the user vowels from the service, which may not have run in this process.
        KerKeyboardService.userMoumSetting = prefs.getString("user_moum_setting", "ㅏㅓㅗㅜㅡㅣ");
        KoreanKeyboard keyboard = new KoreanKeyboard(this, layoutResId);
        // 사용자 확장 키 뒤부터 -67 키 앞까지, applyPopupLabels가 어깨글자를 붙이는 키들
        List<Keyboard.Key> keys = keyboard.getKeys().subList(
                keyboard.countUserExtensionKeys(), keyboard.countKeysBeforeDelete());

        PopupCharsAdapter adapter = new PopupCharsAdapter(keys);
        adapter.setListener(new PopupCharsAdapter.OnKeysChangedListener() {
            @Override
            public void onKeysChanged(List<Keyboard.Key> keys) {
                saveKeys(keys);
            }
        });
        list.setAdapter(adapter);
    }

    /**
     * Popup characters go in key order as a JSON list, an empty string for a key without one. The
     * repeat keys' labels are stored only while repeat keys are in use, since otherwise no key is
     * marked.
     */
    private void saveKeys(List<Keyboard.Key> keys) {
        List<String> popupCharacters = new ArrayList<>();
        StringBuilder repeatKeys = new StringBuilder();
        for (Keyboard.Key key : keys) {
            // Every key takes one slot; e.g. three keys where only the second has ㄲ give
            // ["","ㄲ",""].
            popupCharacters.add(key.popupCharacters == null ? "" : key.popupCharacters.toString());
            if (key.stickyFlag) {
                // Labels are joined with no separator; e.g. sticky keys labelled ㄱ and ㅏ are
                // stored as "ㄱㅏ".
                repeatKeys.append(key.label);
            }
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("popup_characters_list_korean", new Gson().toJson(popupCharacters));
        // The static field is set together with the stored value, so both hold the same list.
        KerKeyboardService.popupCharacters = popupCharacters;
        if (KerKeyboardService.useLongpressRepeat) {
            editor.putString("set_longpress_repeatable_key", repeatKeys.toString());
            KerKeyboardService.longpressRepeatKeys = repeatKeys.toString();
        }
        // apply writes in the background; the static fields already hold the new values.
        editor.apply();
        KerKeyboardService.reinitInputView = true;
    }
}
