/*
 * Drives the keyboard service through Ime under Robolectric and checks which keyboard is on screen
 * after key taps, new fields and changes to the default_language preference. Each test builds an
 * Ime, then taps keys or starts a field with an input type. It reads the result through shown(),
 * which names the keyboard by a label found on it. reset() runs before every test and clears Ime's
 * flags and the service's static caps lock, because that static state outlives any one Ime.
 */
package com.vellalix.woongyee.hangul;

import android.preference.PreferenceManager;
import android.text.InputType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** English with shift and caps lock, 한/영 and the mode keyboards, the keyboard a field opens. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardModesTest {
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;

    @Before
    public void reset() {
        Ime.resetFlags();
        // capsLocked is static on KerKeyboardService, so a caps lock left on by the shift test
        // would otherwise carry into the next test.
        KerKeyboardService.capsLocked = false;
    }

    /**
     * Ime calls onInitializeInterface before the input binding calls it again, which leaves the
     * view's keyboards stale: the view is shown again after that, as Android does, and its window
     * marked visible (isInputViewShown), which Ime leaves unshown. The editor's window gets the
     * focus that key events sent to it need.
     */

    /** The keyboard shown, told by a label only it has. */
    private static String shown(Ime ime) {
        // The labels are tried in this order and the first one found on the current keyboard is
        // returned: ㄱ for Korean, q for English, 1/2 and 2/2 for the two symbol pages, a comma for
        // the number pad and Home for the keyboard that -15 opens.
        for (String label : new String[]{"ㄱ", "q", "1/2", "2/2", ",", "Home"})
            for (Keyboard.Key key : ime.keyboard().getKeys())
                if (key.label != null && label.contentEquals(key.label)) return label;
        // A question mark means no label matched, so any assertion that expects a known keyboard
        // fails.
        return "?";
    }

    private static void setLanguage(String value) {
        // commit() writes the value before returning, so the next Ime or start sees the new
        // setting.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("default_language", value).commit();
    }

    @Test
    public void englishTypingWithShiftAndCapsLock() {
        Ime ime = new Ime(TEXT);
        ime.tap("한영");
        assertEquals("q", shown(ime));
        // Shift is touched for 30 ms each time. One touch shifts only the next letter (Ab). Two
        // touches in a row lock caps (AB). A third touch releases the lock, so c comes out
        // lowercase, the text reads AbABc and the view is no longer shifted.
        Keyboard.Key shift = ime.key(-59);
        ime.touch(shift, 30);
        ime.tap("a", "b");
        assertEquals("Ab", ime.text());
        ime.touch(shift, 30);
        ime.touch(shift, 30);
        assertTrue(ime.keyboardView.isCapsLocked());
        ime.tap("a", "b");
        ime.touch(shift, 30);
        ime.tap("c");
        assertEquals("AbABc", ime.text());
        assertFalse(ime.keyboardView.isShifted());
    }

    @Test
    public void languageKeyAndModeKeyboards() {
        Ime ime = new Ime(TEXT);
        // 기호 opens the first symbols page, and 1/2 and 2/2 flip between the pages; the ★ typed on
        // page two is still in the text at the end as ★7.
        ime.tap("기호");
        assertEquals("1/2", shown(ime));
        ime.tap("1/2");
        assertEquals("2/2", shown(ime));
        ime.tap("★", "2/2");
        assertEquals("1/2", shown(ime));
        ime.tap("123");
        assertEquals(",", shown(ime));
        ime.tap("7", "한영");
        assertEquals("★7", ime.text());
        assertEquals("ㄱ", shown(ime));
        // -15 brings up the keyboard labelled Home, and 한영 from there returns to Korean rather
        // than to English.
        ime.press(-15);
        assertEquals("Home", shown(ime));
        ime.tap("한영");
        assertEquals("ㄱ", shown(ime));
        // 한영 on symbols goes back to the keyboard the symbols key left.
        ime.tap("한영", "기호", "한영");
        assertEquals("q", shown(ime));
        ime.tap("한영");
        assertEquals("ㄱ", shown(ime));
    }

    @Test
    public void fieldsOpenTheirKeyboard() {
        // Under language value 2 a plain text field opens Korean, as each ㄱ check after a TEXT
        // start shows.
        setLanguage("2");
        Ime ime = new Ime(InputType.TYPE_CLASS_NUMBER);
        assertEquals(",", shown(ime));
        // Each numeric class is started right after a text field, so the check sees a real switch
        // from Korean to the number pad and not a keyboard left from before.
        for (int type : new int[]{InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME}) {
            ime.start(TEXT, false);
            assertEquals("ㄱ", shown(ime));
            ime.start(type, false);
            assertEquals(",", shown(ime));
        }
        int[] english = {InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD};
        for (int variation : english) {
            ime.start(TEXT, false);
            assertEquals("ㄱ", shown(ime));
            ime.start(TEXT | variation, false);
            assertEquals("q", shown(ime));
            // Both email variations open English without password mode, the three password
            // variations set passwordMode, and all five set rawTextMode.
            boolean password = variation != InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    && variation != InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS;
            assertEquals(password, KerKeyboardService.passwordMode);
            assertTrue(KerKeyboardService.rawTextMode);
        }
        // A URI field keeps the Korean keyboard but still turns rawTextMode on, unlike the email
        // and password variations, which switch to English.
        ime.start(TEXT | InputType.TYPE_TEXT_VARIATION_URI, false);
        assertEquals("ㄱ", shown(ime));
        assertTrue(KerKeyboardService.rawTextMode);
    }

    @Test
    public void defaultLanguageOnANewField() {
        setLanguage("1");
        Ime ime = new Ime(TEXT);
        ime.tap("한영", "기호");
        // With true as start's second argument, the symbols page opened on the last field stays;
        // with false, the field falls back to English under language value 1.
        ime.start(TEXT, true);
        assertEquals("1/2", shown(ime));
        ime.start(TEXT, false);
        assertEquals("q", shown(ime));
        // Under value 3, and then under value 0, English comes back on the next field even after
        // 한영 switched to Korean; only value 3 also checks the first keyboard of a new Ime.
        setLanguage("3");
        ime = new Ime(TEXT);
        assertEquals("q", shown(ime));
        ime.tap("한영");
        ime.start(TEXT, false);
        assertEquals("q", shown(ime));
        setLanguage("0");
        ime = new Ime(TEXT);
        ime.tap("한영");
        ime.start(TEXT, false);
        assertEquals("q", shown(ime));
    }
}
