/*
 * Tests auto-text against a stub user dictionary. setUp turns the feature on, registers the stub
 * under the user_dictionary authority and inserts three words with shortcuts 가, 가나 and 고. Each
 * test then types through Ime and reads the words the suggestion strip shows.
 */
package com.vellalix.woongyee.hangul;

import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.provider.UserDictionary.Words;
import android.view.View;
import android.widget.TextView;

import com.vellalix.woongyee.stubs.UserDictionaryProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * ".." then a shortcut offers the user dictionary's words, and the chosen one replaces the
 * shortcut. The host runs the AsyncQueryHandler's query at once; its answer reaches the main looper,
 * which each tap idles.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTextTest {
    private Ime ime;
    private View window;

    @Before
    public void setUp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("autotext_function_on", true).commit();
        Robolectric.setupContentProvider(UserDictionaryProvider.class, "user_dictionary");
        word("감사합니다", "가", 10);
        word("가나다라", "가나", 200);
        word("고맙습니다", "고", 250);
        ime = new Ime();
        window = ime.service.getWindow().getWindow().getDecorView();
    }

    @Test
    public void shortcutOffersTheDictionaryWordsAndTheChoiceReplacesIt() {
        // Two periods start a shortcut, and ㄱ then ㅏ compose 가. 감사합니다, frequency 10, comes before
        // 가나다라, frequency 200, because its shortcut is exactly 가. 고맙습니다 does not match at all.
        ime.tap(".", ".", "ㄱ", "ㅏ");
        // the typed word first, then the exact shortcut's word, then the other matches by frequency
        assertEquals("가 감사합니다 가나다라", words());
        assertEquals(View.VISIBLE, window.findViewById(android.R.id.candidatesArea).getVisibility());

        ((TextView) strip().getChildAt(1)).performClick();
        // Picking index 1 replaces both the periods and the shortcut, leaving only the chosen
        // word.
        assertEquals("감사합니다", ime.text());
    }

    @Test
    public void aThirdPeriodOrASpaceEndsTheShortcut() {
        // A third period ends the shortcut, so 가 brings up no words.
        ime.tap(".", ".", ".", "ㄱ", "ㅏ");
        assertEquals("", words());

        ime.tap(".", ".", "ㄱ", "ㅏ");
        ime.press(' ');
        // A space ends the shortcut and hides the candidates area.
        assertNotEquals(View.VISIBLE, window.findViewById(android.R.id.candidatesArea).getVisibility());
        ime.tap("ㄱ", "ㅗ"); // no longer a shortcut: no query for 고
        // The strip still holds the words of the earlier 가 query, since 고 started no new one.
        assertEquals("가 감사합니다 가나다라", words());
    }

    private void word(String word, String shortcut, int frequency) {
        ContentValues values = new ContentValues();
        values.put(Words.WORD, word);
        values.put(Words.SHORTCUT, shortcut);
        values.put(Words.FREQUENCY, frequency);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Words.CONTENT_URI, values);
    }

    private SuggestionStripView strip() {
        return (SuggestionStripView) window.findViewById(R.id.suggestion_strip_view);
    }

    private String words() {
        StringBuilder words = new StringBuilder();
        // Words are joined with single spaces, so an empty strip gives an empty string.
        for (int i = 0; i < strip().getChildCount(); i++)
            words.append(i > 0 ? " " : "").append(((TextView) strip().getChildAt(i)).getText());
        return words.toString();
    }
}
