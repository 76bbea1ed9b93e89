/*
 * Robolectric tests of the settings activity. Each test launches SettingsActivity, opens a
 * preference screen by clicking its entry in the header list, and writes or picks preference
 * values. The tests then check the stored value, any toast, and the static fields of
 * KerKeyboardService that the activity keeps in step with the preferences. Those static fields
 * outlive a single test, so Ime.resetFlags runs before and after each one. Ime.idle runs after
 * each click or write, before anything is checked.
 */
package com.vellalix.woongyee.hangul;

import android.view.View;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import preference.support.compat.PreferenceHeader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;

    @Before
    public void setUp() {
        Ime.resetFlags();
        // Set before the activity is built so the screens start from known values;
        // chosenThemeReachesService needs a theme other than "whiteTheme" to prove a change.
        KerKeyboardService.keyboardTheme = "blackTheme";
        KerKeyboardService.userMoumOn = false;
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The flags no preference restores: leave them as the service starts. */
    @After
    public void tearDown() {
        Ime.resetFlags();
    }


    /**
     * Clicks the header at position, with a null view and an id equal to the position, then
     * returns whatever fragment sits in the android.R.id.tabcontent container. The result is null
     * if the click placed no fragment there.
     */
    private PreferenceFragmentCompat open(int position) {
        ((ListView) activity.findViewById(android.R.id.list)).performItemClick(null, position, position);
        Ime.idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent);
    }

    private void set(String key, String value) {
        // The write goes to the default SharedPreferences that the activity listens to. Its
        // listener may rewrite the value, so read it only after the Ime.idle below.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, value).apply();
        Ime.idle();
    }

    private String stored(String key) {
        // Null means the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null);
    }

    /**
     * The keys must line up with the headers one for one, so adding a header fails the count check
     * until a key for its screen is added here.
     */
    @Test
    public void everyHeaderOpensItsScreen() {
        // One preference of each screen, in header order.
        String[] keys = {"sound_on", "korean_keyboard_types", "set_my_second_language", "key_height",
                "select_left_right_hand", "user_symbol_row_on", "keyboard_theme", "user_theme_background_color",
                "my_favorite_emoji_setting", "date_format", "backup_preferences"};
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(keys.length, list.getAdapter().getCount());
        for (int i = 0; i < keys.length; i++) {
            PreferenceFragmentCompat screen = open(i);
            // The fragment shown must be exactly the class that the header names.
            assertEquals(((PreferenceHeader) list.getAdapter().getItem(i)).fragment, screen.getClass().getName());
            assertNotNull(keys[i], screen.findPreference(keys[i]));
            assertTrue(screen.getListView().getAdapter().getItemCount() > 0);
            // In one pane the screen replaces the list. Popping the back stack at once brings the
            // list back, so the next pass can click it again.
            assertEquals(View.GONE, list.getVisibility());
            activity.getSupportFragmentManager().popBackStackImmediate();
            assertEquals(View.VISIBLE, list.getVisibility());
        }
    }

    @Test
    public void chosenThemeReachesService() {
        // Position 6 is the header whose screen holds keyboard_theme, the seventh key above.
        ListPreference theme = open(6).findPreference("keyboard_theme");
        theme.setValue("whiteTheme");
        Ime.idle();
        assertEquals("whiteTheme", KerKeyboardService.keyboardTheme);
        assertTrue(KerKeyboardService.recreateInputView);
    }

    @Test
    public void badValuesAreResetWithTheirMessage() {
        // Shared by the first two cases: a symbol row of 9 characters and Korean popup numbers of
        // 11 both miss the required 10.
        String tenChars = "10자를 입력해야 합니다. 초기화됩니다. 다시 입력하세요.";
        String[][] cases = {
                // key, bad value, default it is reset to, message
                {"set_user_symbol_row_string", "좌?!~^전자복붙", "좌?!~^전자복붙우", tenChars},
                {"set_popup_numbers_korean", "12345678901", "\"'+-=:;()/", tenChars},
                {"set_popup_numbers_english", "", ":;_+=<>[]\\", "10자를 입력해야 합니다. 다시 입력하세요."},
                {"set_longpress_repeatable_key", "ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊㅋ", "ㅋㅎ", "10자 이하로 입력하세요."},
                {"user_moum_setting", "ㅏㅓㅗㅜㅡㅢ", "ㅏㅓㅗㅜㅡㅣ", "기본 단모음 6개이어야 합니다. 다시 입력하세요."},
                {"user_theme_key_hint_color", "#a9a9a", "a9a9a9", "색상값은 a~f인 6자리 영문이나 숫자이어야 합니다. 다시 입력하세요."},
        };
        // The toast is reset for each case so the latest toast belongs to this write. For example,
        // "좌?!~^전자복붙" has 9 characters, so it is replaced by the 10-character default ending in 우.
        // "ㅏㅓㅗㅜㅡㅢ" fails because ㅢ is not one of the six basic vowels.
        for (String[] c : cases) {
            ShadowToast.reset();
            set(c[0], c[1]);
            // The key is the assertion message, so a failure names its case.
            assertEquals(c[0], c[2], stored(c[0]));
            assertEquals(c[0], c[3], ShadowToast.getTextOfLatestToast());
        }
        // The reset value passes the check on its second pass and reaches the service.
        assertEquals("좌?!~^전자복붙우", KerKeyboardService.symbolRowString);
        assertEquals("ㅏㅓㅗㅜㅡㅣ", KerKeyboardService.userMoumSetting);
        // Index 1 of userThemeValues holds the key hint colour reset above.
        assertEquals("a9a9a9", KerKeyboardService.userThemeValues[1]);
    }

    @Test
    public void goodValuesReachService() {
        // Every value below is valid: 10 characters where 10 are required, a reordering of the six
        // basic vowels, and a 6-digit hex colour in mixed case.
        ShadowToast.reset();
        set("set_user_symbol_row_string", "1234567890");
        set("set_popup_numbers_korean", "abcdefghij");
        set("set_popup_numbers_english", "ABCDEFGHIJ");
        set("set_longpress_repeatable_key", "ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊ");
        set("user_moum_setting", "ㅣㅡㅜㅗㅓㅏ");
        set("user_theme_spacebar_key_color", "00FF7f");
        // Null means no toast appeared since the reset, so no value was rejected.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("1234567890", KerKeyboardService.symbolRowString);
        assertEquals("abcdefghij", KerKeyboardService.popupNumbersKorean);
        assertEquals("ABCDEFGHIJ", KerKeyboardService.popupNumbersEnglish);
        assertEquals("ㄱㄴㄷㄹㅁㅂㅅㅇㅈㅊ", KerKeyboardService.longpressRepeatKeys);
        assertEquals("ㅣㅡㅜㅗㅓㅏ", KerKeyboardService.userMoumSetting);
        // Index 11 holds the spacebar key colour, kept with its mixed case both in the service and
        // in storage.
        assertEquals("00FF7f", KerKeyboardService.userThemeValues[11]);
        assertEquals("00FF7f", stored("user_theme_spacebar_key_color"));
        assertTrue(KerKeyboardService.reinitInputView && KerKeyboardService.recreateInputView);
    }
}
