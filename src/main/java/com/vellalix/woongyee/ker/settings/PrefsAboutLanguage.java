/*
 * Fills the "set_my_second_language" list with the names of the input methods currently enabled on
 * the device. onStart calls populateLanguageList, which in turn asks getEnabledInputMethodNames to
 * query the InputMethodManager.
 */
package com.vellalix.woongyee.ker.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.vellalix.woongyee.hangul.R;

import java.util.ArrayList;
import java.util.List;

public class PrefsAboutLanguage extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs_about_language);
    }

    protected void populateLanguageList(ListPreference preference){
        CharSequence[] my_lang_list = getEnabledInputMethodNames();
        // The labels serve as both entries and entry values, so the stored preference is the
        // display label itself.
        preference.setEntries(my_lang_list);
        preference.setEntryValues(my_lang_list);
    }

    public CharSequence[] getEnabledInputMethodNames() {
        ArrayList<CharSequence> items = new ArrayList<>();
        // get enabled list
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> enabledImis = mgr.getEnabledInputMethodList();
        for (InputMethodInfo imi : enabledImis) {
            // loadLabel resolves each method's user-visible name through the PackageManager.
            items.add(imi.loadLabel(getActivity().getPackageManager()).toString());
        }
        return items.toArray(new CharSequence[items.size()]);
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start rather than at creation, so methods enabled or disabled in the
        // meantime show up when the screen is reopened.
        populateLanguageList(findPreference("set_my_second_language"));
    }

}
