/*
 * Runs as a manual check that asserts nothing. It types the keys from the keys system property, or
 * ㄱ ㅏ ㄴ ㅏ when the property is unset, and prints the editor's text. It then builds
 * SettingsActivity and prints each header's title and summary.
 */
package com.vellalix.woongyee.hangul;

import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import preference.support.compat.PreferenceHeader;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host here, Robolectric: the keyboard service on an editor, taps the keys
 * given by label in -Dkeys (space separated), prints the editor's text, then opens SettingsActivity
 * and prints its headers. See README.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() {
        Ime ime = new Ime();
        String keys = System.getProperty("keys", "ㄱ ㅏ ㄴ ㅏ");
        // trim and a whitespace split allow any run of spaces between labels, as well as leading
        // or trailing spaces.
        for (String label : keys.trim().split("\\s+")) ime.tap(label);
        System.out.println("editor: " + ime.text());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Idling the main looper lets work posted during setup finish before the header list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ListAdapter headers = ((ListView) settings.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < headers.getCount(); i++) {
            PreferenceHeader header = (PreferenceHeader) headers.getItem(i);
            System.out.println("settings: " + header.title + " - " + header.summary);
        }
    }
}
