/*
 * Checks that layout preferences change the keyboard Ime builds: user symbol and number rows,
 * backspace width, bottom-row modes and the advanced XML row, split widths, key gap, user vowels,
 * long-press repeat keys and themes. Each test writes its preferences through ime(), which clears
 * every earlier one and stores booleans or strings, then builds a fresh Ime. The test then
 * inspects the keys' codes, labels, positions and widths. lastRow reads the bottom row from left
 * to right and fails if keys overlap or run past the screen width kept in width. Several tests
 * also tap a moved key to show it still types.
 */
package com.vellalix.woongyee.hangul;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The layout settings reach the keyboard; Keyboard's row modes and bottom-row options. */
@RunWith(RobolectricTestRunner.class)
public class LayoutSettingsTest {
    private int width;

    @Before
    public void setUp() {
        Ime.resetFlags();
        // Screen width in pixels; split widths and row bounds are checked as fractions of it.
        width = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
    }

    @Test
    public void userRowsAndBackspaceRowsFollowTheirOptions() {
        // With no preferences the first key is ㅂ, the baseline that the user rows push further
        // down the key list.
        assertEquals("ㅂ", ime().keyboard().getKeys().get(0).label);

        Ime ime = ime("user_symbol_row_on", true, "user_number_row_on", true,
                "set_user_symbol_row_string", "좌@#$%전자복붙한");
        // Each of the ten characters in the row string becomes one key, some shown with a
        // different label as the expected string lists. The ten digits of the number row follow,
        // and ㅂ becomes the 21st key.
        assertEquals("◁ @ # $ % 전체 자름 복사 붙임 漢字 1 2 3 4 5 6 7 8 9 0 ㅂ", labels(ime.keyboard().getKeys().subList(0, 21)));
        ime.tap("@", "1");
        assertEquals("@1", ime.text());

        // the 단모음 layout shows one of its two backspace rows
        assertEquals(Math.round(width * 0.25f), ime("korean_keyboard_types", "kbdArrangedOAeE").key(-67).width);
        assertEquals(Math.round(width * 0.13f), ime("korean_keyboard_types", "kbdArrangedOAeE",
                "shorten_backspace_width", true).key(-67).width);
    }

    @Test
    public void eachBottomRowOptionRearrangesTheLastRow() {
        // Each pair is a bottom-row mode and the expected codes from left to right. -231 or -94 is
        // added before the space bar, swap_spacebar_period exchanges 32 and 46,
        // change_period_to_questionmark puts 63 where 46 was, and the smartwatch mode keeps the
        // default order.
        String[][] options = {
                {"change_nothing", "-204 -63 32 46 10"},
                {"swap_spacebar_period", "-204 -63 46 32 10"},
                {"indent_for_circle_smartwatch", "-204 -63 32 46 10"},
                {"add_key_voice_input", "-204 -63 -231 32 46 10"},
                {"add_key_emoji", "-204 -63 -94 32 46 10"},
                {"change_period_to_questionmark", "-204 -63 32 63 10"}};
        for (String[] option : options) {
            Ime ime = ime("user_bottom_row_on", true, "user_bottom_row_mode_type", option[0]);
            assertEquals(option[0], option[1], lastRow(ime.keyboard()));
        }
        Ime ime = ime("user_bottom_row_on", true, "user_bottom_row_mode_type", "indent_for_circle_smartwatch");
        // In the smartwatch mode the first key starts one key width from the left edge, so the row
        // is indented by exactly the -204 key's width.
        assertEquals(ime.key(-204).width, ime.key(-204).keyX);
        ime = ime("user_bottom_row_on", true, "user_bottom_row_mode_type", "change_period_to_questionmark",
                "user_bottom_row_mode_swap_kor_sym", true);
        // swap_kor_sym exchanges the first two keys. The ? tapped on the Korean keyboard types,
        // and after -204 the English keyboard shows the same swapped row.
        assertEquals("-63 -204 32 63 10", lastRow(ime.keyboard()));
        ime.tap("?");
        ime.press(-204);
        assertEquals("-63 -204 32 63 10", lastRow(ime.keyboard())); // the English keyboard's too
        assertEquals("?", ime.text());
    }

    @Test
    public void advancedBottomRowTakesTheUsersKeysOrSaysTheXmlIsBad() {
        // The widths 20, 50 and 30 %p fill the whole row, and the key marked app:isLongSpacebarKey
        // still types a space after @.
        Ime ime = ime("user_bottom_row_on", true, "user_bottom_row_advanced_mode_on", true, "user_bottom_row_xml_string",
                "<Row><Key android:codes=\"-204\" android:keyLabel=\"한영\" android:keyWidth=\"20%p\"/>"
                        + "<Key android:codes=\"32\" android:keyWidth=\"50%p\" app:isLongSpacebarKey=\"true\"/>"
                        + "<Key android:codes=\"64\" android:keyLabel=\"@\" android:keyWidth=\"30%p\"/></Row>");
        assertEquals("-204 32 64", lastRow(ime.keyboard()));
        ime.tap("@");
        ime.touch(ime.key(32), 30);
        assertEquals("@ ", ime.text());

        ime = ime("user_bottom_row_on", true, "user_bottom_row_advanced_mode_on", true,
                "user_bottom_row_xml_string", "<Row><Key android:codes=\"-204\"");
        assertEquals("코드가 잘못되었습니다. 카페에 있는 설명서를 잘 읽고 다시 하세요.", ShadowToast.getTextOfLatestToast());
        assertEquals("-204 -63 32 46 10", lastRow(ime.keyboard()));

        // a key without codes sends its label; a key naming no drawable is reported, not a crash
        ime = ime("user_bottom_row_on", true, "user_bottom_row_advanced_mode_on", true, "user_bottom_row_xml_string",
                "<Row><Key android:keyLabel=\"@\" android:keyWidth=\"100%p\"/></Row>");
        ime.tap("@");
        assertEquals("@", ime.text());
        // Resetting the toasts makes the next check see a toast from this build only, not the one
        // left by the cut-off XML.
        ShadowToast.reset();
        ime("user_bottom_row_on", true, "user_bottom_row_advanced_mode_on", true, "user_bottom_row_xml_string",
                "<Row><Key android:codes=\"10\" android:keyIcon=\"@drawable/none\"/></Row>");
        assertEquals("코드가 잘못되었습니다. 카페에 있는 설명서를 잘 읽고 다시 하세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splitWidthPutsTheRightBlockAtTheEdge() {
        Ime ime = ime("keyboard_split_on_portrait_mode", true, "split_keyboard_setting_portrait_mode", "9");
        // Value 9 makes each key 9 % of the width; with a width of 1080 that is 97 px, and ㅗ then
        // starts two such units from the right edge.
        int unit = Math.round(width * 0.09f);
        assertEquals(unit, ime.key("ㅂ").width);
        assertEquals(width - 2 * unit, ime.key("ㅗ").keyX);
        ime.tap("ㄱ", "ㅗ");
        assertEquals("고", ime.text());

        // the English row between a shift and a delete key, each one and a half keys wide, keeps
        // both widths: the left block follows the shift key, the right block ends at the edge
        ime = ime("english_keyboard_split_on_portrait_mode", true);
        ime.press(-204);
        Keyboard.Key shift = ime.key(-59);
        assertEquals(Math.round(width * 0.09f * 1.5f), shift.width);
        assertEquals(shift.keyX + shift.width, ime.key("z").keyX);
        Keyboard.Key delete = ime.key(-67);
        // Delete is one unit plus a separately rounded half unit, so its width is checked by that
        // sum, which can differ by a pixel from the shift's rounded 1.5 units.
        assertEquals(unit + Math.round(width * 0.09f * 0.5f), delete.width);
        assertEquals(width, delete.keyX + delete.width);
    }

    @Test
    public void keyGapNarrowsTheKeysAndSpreadsThem() {
        Ime plain = ime();
        Ime ime = ime("key_gap", "3");
        // keyGap is static on the service and set from key_gap. Each key loses that many pixels of
        // width, and ㅓ moves right by the same amount.
        assertTrue(KerKeyboardService.keyGap > 0);
        assertEquals(plain.key("ㅂ").width - KerKeyboardService.keyGap, ime.key("ㅂ").width);
        assertEquals(plain.key("ㅓ").keyX + KerKeyboardService.keyGap, ime.key("ㅓ").keyX);
    }

    @Test
    public void userVowelsTakeTheVowelKeys() {
        // The six characters fill, in keyboard order, the keys whose first code lies in the ㅏ to ㅣ
        // jamo range, and they type through the composer as usual.
        Ime ime = ime("user_moum_on", true, "user_moum_setting", "ㅏㅓㅗㅜㅡㅣ");
        List<Keyboard.Key> vowels = new ArrayList<>();
        for (Keyboard.Key key : ime.keyboard().getKeys())
            if ('ㅏ' <= key.codes[0] && key.codes[0] <= 'ㅣ') vowels.add(key);
        assertEquals("ㅏ ㅓ ㅗ ㅜ ㅡ ㅣ", labels(vowels));
        ime.tap("ㄱ", "ㅜ");
        assertEquals("구", ime.text());

        // a seventh character has no vowel key to take
        ime = ime("user_moum_on", true, "user_moum_setting", "ㅏㅓㅗㅜㅡㅣㅏ");
        ime.tap("ㄱ", "ㅜ");
        assertEquals("구", ime.text());
    }

    @Test
    public void longPressRepeatKeysRepeatInsteadOfTheirPopup() {
        Ime ime = ime("use_longpress_repeatable_key", true, "set_longpress_repeatable_key", "ㅋㅎ");
        // A key in the repeat list has no popup characters, so a long press repeats the key
        // instead of opening a popup.
        assertNull(ime.key("ㅎ").popupCharacters);
        ime.touch(ime.key("ㅋ"), 1000);
        // The count after a 1000 ms hold depends on the repeat timing, so only a lower bound of
        // three ㅋ is checked.
        assertTrue(ime.text(), ime.text().matches("ㅋ{3,}"));
    }

    @Test
    public void eachThemeColoursTheKeyboard() {
        // The black theme uses the app's keyboard_background colour, and the white theme uses a
        // fixed grey.
        assertEquals(ContextCompat.getColor(RuntimeEnvironment.getApplication(), R.color.keyboard_background),
                background(ime("keyboard_theme", "blackTheme")));
        Ime white = ime("keyboard_theme", "whiteTheme");
        assertEquals(0xFFD4D4D4, background(white));
        // the shadow is drawn below each key, the key itself where it is
        white.keyboardView.draw(new Canvas(Bitmap.createBitmap(width, white.keyboardView.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals(0, white.keyboardView.getKeybackground().getBounds().top);
        // A six-digit hex string without # or alpha becomes an opaque colour.
        assertEquals(0xFF123456, background(ime("keyboard_theme", "userTheme", "user_theme_background_color", "123456")));
    }

    /** Stores the preferences (name, value pairs) and starts the service on an editor. */
    private static Ime ime(Object... prefs) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear();
        for (int i = 0; i < prefs.length; i += 2) {
            // Boolean values go to putBoolean and every other value is cast to String, so a value
            // of another type throws ClassCastException.
            if (prefs[i + 1] instanceof Boolean) editor.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
            else editor.putString((String) prefs[i], (String) prefs[i + 1]);
        }
        editor.commit();
        return new Ime();
    }

    private static String labels(List<Keyboard.Key> keys) {
        StringBuilder labels = new StringBuilder();
        // Labels are joined by single spaces; a key without a label adds the text null.
        for (Keyboard.Key key : keys) labels.append(labels.length() > 0 ? " " : "").append(key.label);
        return labels.toString();
    }

    /** The codes of the last row from left to right; its keys must not overlap. */
    private String lastRow(Keyboard keyboard) {
        List<Keyboard.Key> keys = keyboard.getKeys();
        // The last key in the list sets y, so only keys sharing its top edge are counted as the
        // last row.
        int y = keys.get(keys.size() - 1).keyY, end = 0;
        StringBuilder codes = new StringBuilder();
        for (Keyboard.Key key : keys) {
            if (key.keyY != y) continue;
            // Keys are read in list order, so this check also requires the row to be listed from
            // left to right.
            assertTrue(key.keyX >= end);
            end = key.keyX + key.width;
            codes.append(codes.length() > 0 ? " " : "").append(key.codes[0]);
        }
        assertTrue(end <= width);
        return codes.toString();
    }

    private static int background(Ime ime) {
        // Throws ClassCastException if the theme's background is not a ColorDrawable.
        return ((ColorDrawable) ime.keyboardView.getBackground()).getColor();
    }
}
