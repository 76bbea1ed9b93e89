package com.vellalix.woongyee.ker.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.preference.ListPreference;
import androidx.preference.g;

import com.vellalix.woongyee.hangul.R;

import java.util.ArrayList;
import java.util.List;

public class PrefsAboutLanguage extends g {

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        e(R.xml.prefs_about_language);
    }

    protected void populateLanguageList(ListPreference preference){
        CharSequence[] my_lang_list = getEnabledInputMethodNames();
        preference.a(my_lang_list);
        preference.b(my_lang_list);
    }

    public CharSequence[] getEnabledInputMethodNames() {
        ArrayList<CharSequence> items = new ArrayList<>();
        // get enabled list
        InputMethodManager mgr = (InputMethodManager) o().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledImis = mgr.getEnabledInputMethodList();
        for (InputMethodInfo imi : enabledImis) {
            items.add(imi.loadLabel(o().getPackageManager()).toString());
        }
        return items.toArray(new CharSequence[items.size()]);
    }

    @Override
    public void d() {
        super.d();
        populateLanguageList((ListPreference)a("set_my_second_language"));
    }

}
