/*
 * Reads list settings that are stored as JSON arrays of strings in the default SharedPreferences
 * and turns them into Java lists with Gson. When a key has never been written, a JSON default from
 * the app resources is parsed instead. For the popup characters, that default depends on the
 * selected Korean keyboard type.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

//preference 속성을 반환하는 유틸 클래스

public class PreferenceHelper {
    private static final String TAG = "PreferenceHelper";
    public static List<String> getFavoriteTexts(Context context) { // 빠른 상용구 list를 얻기위한 메소드
        Resources res = context.getResources();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);//preference를 얻기 위한 SharedPreferences 선언
        Gson gson = new Gson();
        List<String> favoriteTextList = null;
        // Any exception while reading or parsing, such as malformed stored JSON, falls back to a
        // fresh list built from the resource array instead of reaching the caller.
        try {
            String json = sharedPreferences.getString(
                    "favorite_text",
                    res.getString(R.string.default_value_favorite_text_json)
            );
            // The anonymous TypeToken subclass captures the generic ArrayList<String> type so Gson
            // can build the list with that element type.
            Type type = new TypeToken<ArrayList<String>>(){}.getType();
            favoriteTextList = gson.fromJson(json, type);
        }
        catch (Exception ex) {
            favoriteTextList = new ArrayList<String>(Arrays.asList( // 기본값으로 빠른 상용구를 생성
                    res.getStringArray(R.array.list_entries_default_favorite_text)
            ));
        }
        return favoriteTextList;
    }

    public static String getKeyboardCharacters(Context context) { // 현재 설정된 키보드 타입에 따라 기본값 글자판의 preference를 반환하는 메소드
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Resources res = context.getResources();
        // An unset type counts as kbdKer, and any name not matched below also gets the kbdKer
        // default.
        String keyboardTypes = sharedPreferences.getString(
                "korean_keyboard_types",
                "kbdKer"
                );
        if (keyboardTypes.equals("kbdKer")) {
            return res.getString(R.string.default_value_popup_characters_korean_ker_json);
        }
        else if (keyboardTypes.equals("kbdArrangedOAeE")) {
            return res.getString(R.string.default_value_popup_characters_korean_danmoum_json);
        }
        else if (keyboardTypes.equals("kbdDubeolsik")) {
            return res.getString(R.string.default_value_popup_characters_korean_dubeolsik_json);
        }
        return res.getString(R.string.default_value_popup_characters_korean_ker_json);
    }

    public static List<String> getPopupCharacters(Context context) { // 한글 글자판의 preference를 반환하는 메소드
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        Gson gson = new Gson();
        // Unlike getFavoriteTexts, no fallback wraps this parse, so a malformed stored value
        // reaches the caller as a Gson exception.
        String json = sharedPreferences.getString(
                "popup_characters_list_korean",
                getKeyboardCharacters(context)
        );
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        return gson.fromJson(json, type);
    }

}
