/*
 * Saves the app's default SharedPreferences to a file and loads them back from it. Clicks on the
 * "backup_preferences" and "restore_preferences" entries lead to the two private methods. Both use
 * one file, preferences.xml, in the first app-specific external files directory. The file holds a
 * Java-serialized map, not XML text, and each outcome is shown in a toast.
 */
package com.vellalix.woongyee.ker.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.vellalix.woongyee.hangul.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

public class PrefsAboutApp extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs_about_app);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Both keys are checked on every click, and the click still goes on to the superclass
        // afterward.
        if (preference.getKey().equals("backup_preferences"))   backupPreferences();
        if (preference.getKey().equals("restore_preferences"))  restorePreferences();

        return super.onPreferenceTreeClick(preference);
    }

    private void backupPreferences() {
        try {
            // Index 0 of getExternalFilesDirs is the primary external location; restorePreferences
            // builds the same path, so the two must stay in step.
            String path = getActivity().getExternalFilesDirs(null)[0].getAbsolutePath();
            File file = new File(path + File.separator + "preferences.xml");
            file.createNewFile();
            try (ObjectOutputStream output = new ObjectOutputStream(new FileOutputStream(file))) {
                Map<String, ?> prefEntries = PreferenceManager.getDefaultSharedPreferences(getActivity()).getAll();
                // The whole getAll map, with every value type, is written in one writeObject call,
                // and it overwrites any earlier backup.
                output.writeObject(prefEntries);
            }
            Toast.makeText(getActivity(), path + "에 " + file.getName() + "이란 이름으로 설정 파일이 저장되었습니다.", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(getActivity(), "백업 파일 만들기 실패", Toast.LENGTH_SHORT).show();
        }
    }

    private void restorePreferences() {
        try {
            String path = getActivity().getExternalFilesDirs(null)[0].getAbsolutePath();
            File file = new File(path + File.separator + "preferences.xml");
            if(!file.exists()){
                Toast.makeText(getActivity(), "설정 백업 파일 preferences.xml이" + path + "에 없습니다. 파일을 넣고 다시 누르세요.", Toast.LENGTH_LONG).show();
                return;
            }
            SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            // clear is only staged; if reading the file throws below, apply is never reached and
            // the current settings stay as they were.
            prefEdit.clear();
            Map<String, ?> entries;
            try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file))) {
                entries = (Map<String, ?>) input.readObject();
            }
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object val = entry.getValue();
                String key = entry.getKey();

                // Only these five scalar types are written back; an entry of any other type, such
                // as a string set, is dropped, because the editor was already cleared.
                if (val instanceof Boolean)
                    prefEdit.putBoolean(key, (Boolean) val);
                else if (val instanceof Float)
                    prefEdit.putFloat(key, (Float) val);
                else if (val instanceof Integer)
                    prefEdit.putInt(key, (Integer) val);
                else if (val instanceof Long)
                    prefEdit.putLong(key, (Long) val);
                else if (val instanceof String)
                    prefEdit.putString(key, ((String) val));
            }
            prefEdit.apply();
            Toast.makeText(getActivity(), "설정값 복원 성공", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(getActivity(), "설정값 복원 실패", Toast.LENGTH_SHORT).show();
        }
    }
}
