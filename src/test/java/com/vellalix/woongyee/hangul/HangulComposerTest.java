/*
 * Robolectric tests that type jamo sequences into the real service and compare the editor text.
 * They cover vowel joins, double final consonants, double taps and the tear-off preferences. Every
 * character, including spaces and punctuation, is sent as its own key code through Ime.press, and
 * a space or a period closes the current syllable.
 */
package com.vellalix.woongyee.hangul;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** HangulComposer's combinations and splits, as the service types them on the Korean keyboard. */
@RunWith(RobolectricTestRunner.class)
public class HangulComposerTest {

    @Before
    public void resetStatics() {
        Ime.resetFlags();
        // lastWasDouble is static and survives from one test to the next, so it is cleared along
        // with the service flags.
        HangulComposer.lastWasDouble = false;
    }

    /** Sends each character's code as a key; '+' makes the next key a double tap. */
    private static String type(Ime ime, String keys) {
        // A '+' marks only the key right after it. MainKeyboardView.isDoubleTap is a static read
        // while the key is handled, so it is set before each key and cleared at the end, and no
        // later test inherits a double tap.
        boolean doubleTap = false;
        for (char c : keys.toCharArray()) {
            if (c == '+') {
                doubleTap = true;
                continue;
            }
            MainKeyboardView.isDoubleTap = doubleTap;
            ime.press(c);
            doubleTap = false;
        }
        MainKeyboardView.isDoubleTap = false;
        return ime.text();
    }

    @Test
    public void vowelsCombine() {
        Ime ime = KoreanTypingTest.ime();
        // The last three groups show jamo that stay apart: ㅗㅏ with no initial still joins into ㅘ,
        // ㅏ then ㅗ after 아 does not combine, and a consonant after a lone vowel does not attach to
        // it.
        assertEquals("괘 웨 의 얘 야 요 예 ㅘ 아ㅗ ㅏㄱ",
                type(ime, "ㄱㅗㅏㅣ ㅇㅜㅓㅣ ㅇㅡㅣ ㅇㅑㅣ ㅇㅏㅏ ㅇㅗㅗ ㅇㅔㅔ ㅗㅏ ㅇㅏㅗ ㅏㄱ"));
    }

    @Test
    public void doubleFinalsFormAndSplitBeforeAVowel() {
        Ime ime = KoreanTypingTest.ime();
        String clusters = "갃 앉 않 닭 삶 엷 곬 핥 읊 앓 값 ";
        assertEquals(clusters, type(ime,
                "ㄱㅏㄱㅅ ㅇㅏㄴㅈ ㅇㅏㄴㅎ ㄷㅏㄹㄱ ㅅㅏㄹㅁ ㅇㅕㄹㅂ ㄱㅗㄹㅅ ㅎㅏㄹㅌ ㅇㅡㄹㅍ ㅇㅏㄹㅎ ㄱㅏㅂㅅ "));
        // The same ime keeps its text, so this expectation starts with the first run's output. A
        // vowel typed after each cluster moves the cluster's second consonant into a new syllable;
        // for example, ㄱㅏㄱㅅㅏ gives 각사.
        assertEquals(clusters + "각사 안자 안하 달가 살마 열바 골사 할타 을파 알하 갑사", type(ime,
                "ㄱㅏㄱㅅㅏ ㅇㅏㄴㅈㅏ ㅇㅏㄴㅎㅏ ㄷㅏㄹㄱㅏ ㅅㅏㄹㅁㅏ ㅇㅕㄹㅂㅏ ㄱㅗㄹㅅㅏ ㅎㅏㄹㅌㅏ ㅇㅡㄹㅍㅏ ㅇㅏㄹㅎㅏ ㄱㅏㅂㅅㅏ"));
    }

    @Test
    public void consonantsThatCannotJoinStartTheNextSyllable() {
        Ime ime = KoreanTypingTest.ime();
        // ㄸ never becomes a final; ㄱㄴ and ㅄㅇ don't combine; other characters close the syllable.
        assertEquals("가ㄸ 각ㄴ 값ㅇ 가.", type(ime, "ㄱㅏㄸ ㄱㅏㄱㄴ ㄱㅏㅂㅅㅇ ㄱㅏ."));
    }

    @Test
    public void doubleTapDoublesTheFinalOrOpensADoubledInitial() {
        Ime ime = KoreanTypingTest.ime();
        // ㄲ made by a double tap moves whole; ㄷ, and a cluster's second half, have no double
        // final, so the double tap closes the syllable and opens ㄸ / ㅆ.
        assertEquals("가까 각가 가따 갇다 각싸",
                type(ime, "ㄱㅏㄱ+ㄱㅏ ㄱㅏㄱㄱㅏ ㄱㅏㄷ+ㄷㅏ ㄱㅏㄷㄷㅏ ㄱㅏㄱㅅ+ㅅㅏ"));
    }

    @Test
    public void tearOffSettingsDecideHowADoubleFinalMeetsAVowel() {
        String[][] cases = {
                // ㄱㄱ joins as a final without a double tap and tears off before a vowel, but a
                // ㄲ typed as one key moves whole.
                {"intelectual_tear_off_ssangjaum", "ㄱㅏㄱㄱㅏ ㄱㅏㄲㅏ ㄱㅏㄷ+ㄷ", "각가 가까 갇ㄷ"},
                // Tears off only when the final's first ㄱ came fast too.
                {"tear_off_ssangjaum_when_fast_typing", "ㄱㅏ+ㄱ+ㄱㅏ ㄱㅏㄱ+ㄱㅏ", "각가 가까"},
                // Swiping makes the double consonants, so a repeated initial stays two.
                {"swipe_input_ssangjaum_on", "ㄱㄱㅏ", "ㄱ가"}};
        // A fresh Ime is built for each case with only that preference set to true; c[0] doubles
        // as the assertion message, so a failure names the setting.
        for (String[] c : cases) {
            Ime ime = KoreanTypingTest.ime(c[0], "true");
            assertEquals(c[0], c[2], type(ime, c[1]));
        }
    }
}
