/*
 * Checks Hangul composition end to end: taps on each Korean soft layout, deleting inside an open
 * syllable, timed consonant doubling, the space-bar features, and a hardware keyboard with its
 * Shift+Space toggle. Every test writes only its own preferences through ime(), which clears the
 * rest, and then builds a fresh Ime. Timed gestures are sent as raw MotionEvents whose times come
 * from the test's own clock field. That field moves forward with each tap and swipe, so the view
 * sees exactly the gaps the test asks for. resetStatics clears Ime's flags and
 * HangulComposer.lastWasDouble, since both are static and would otherwise carry over from an
 * earlier test.
 */
package com.vellalix.woongyee.hangul;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Korean typing on the soft layouts, the space bar, and a hardware keyboard. */
@RunWith(RobolectricTestRunner.class)
public class KoreanTypingTest {
    /**
     * Event times are built from this value, which starts 100 000 ms past the uptime when the test
     * object is made; every tap and swipe moves it forward, so consecutive downs are exactly the
     * requested gap apart.
     */
    private long clock = SystemClock.uptimeMillis() + 100_000;

    @Before
    public void resetStatics() {
        Ime.resetFlags();
        // lastWasDouble is static on HangulComposer, so it is reset here rather than left as the
        // previous test set it.
        HangulComposer.lastWasDouble = false;
    }

    /** Stores only the given preferences (key, value pairs) and starts the service on an editor. */
    static Ime ime(String... prefs) {
        android.content.SharedPreferences.Editor edit =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear();
        for (int i = 0; i < prefs.length; i += 2) {
            // The literal string true is stored as a boolean and every other value as a string, so
            // a string preference can never be given the value true through this helper.
            if (prefs[i + 1].equals("true")) edit.putBoolean(prefs[i], true);
            else edit.putString(prefs[i], prefs[i + 1]);
        }
        edit.commit();
        return new Ime();
    }

    /** Taps the keys gapMillis apart on the keyboard view's clock (the double-tap rule reads it). */
    private void tapEvery(Ime ime, long gapMillis, String... labels) {
        for (String label : labels) {
            // down is the clock after the gap has been added, and the up follows 30 ms later; with
            // a 50 ms gap, the next down therefore comes 20 ms after the previous up.
            long down = clock += gapMillis;
            float[] at = centre(ime, ime.key(label));
            ime.keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
            ime.keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, at[0], at[1], 0));
            // Idles after each key so the tap has been handled before the next one is sent.
            Ime.idle();
        }
    }

    /** Presses the space bar, holds it holdMillis, moves by each dx in turn, and lets go. */
    private void swipeSpace(Ime ime, long holdMillis, int... dxs) {
        float[] at = centre(ime, ime.key(32));
        // A 1000 ms jump keeps the swipe's down well apart from the previous tap's time.
        long down = clock += 1000;
        ime.keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // The main looper runs holdMillis ahead before the first move. The cursor test holds 500
        // ms, which its own comment calls past the long-press time, while the language swipe holds
        // only 30 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        float x = at[0];
        for (int dx : dxs) {
            // Each dx is an offset from the key's centre, not from the previous move, so the moves
            // trace absolute positions; x keeps the last one for the up event.
            x = at[0] + dx;
            ime.keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMillis, MotionEvent.ACTION_MOVE, x, at[1], 0));
        }
        ime.keyboardView.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMillis + 50, MotionEvent.ACTION_UP, x, at[1], 0));
        Ime.idle();
    }

    private static float[] centre(Ime ime, Keyboard.Key key) {
        // Key coordinates are relative to the keyboard's content area, so the view's left and top
        // padding are added to get view coordinates.
        return new float[]{key.keyX + key.width / 2f + ime.keyboardView.getPaddingLeft(),
                key.keyY + key.height / 2f + ime.keyboardView.getPaddingTop()};
    }

    private static boolean hardKey(Ime ime, int keyCode, int meta) {
        // Sends only a key-down with the given meta state, never a key-up, and returns whether the
        // service consumed it.
        return ime.service.onKeyDown(keyCode, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
    }

    @Test
    public void typesHangulOnEachKoreanLayout() {
        // ㄱ ㄱ doubles, ㄴ moves on before ㅏ, ㅗ ㅏ combine; the last key is the layout's own.
        String[][] layouts = {{"kbdKer", "ㅣ", "와이"}, {"kbdArrangedOAeE", "ㅐ", "와애"}, {"kbdDubeolsik", "ㅕ", "와여"}};
        for (String[] layout : layouts) {
            Ime ime = ime("korean_keyboard_types", layout[0]);
            // ㄱ ㄱ ㅏ makes 까, ㄴ ㅏ makes 나, ㅇ ㅗ ㅏ makes 와, and the final ㅇ plus the layout's own
            // vowel makes the last syllable.
            ime.tap("ㄱ", "ㄱ", "ㅏ", "ㄴ", "ㅏ", "ㅇ", "ㅗ", "ㅏ", "ㅇ", layout[1]);
            assertEquals(layout[0], "까나" + layout[2], ime.text());
        }
    }

    @Test
    public void deleteTakesTheOpenSyllableApart() {
        Ime ime = ime();
        // ㄴ ㅏ ㅇ leaves 낭 open with ㅇ as its final consonant, and each delete then removes one
        // jamo: 낭 becomes 나, then ㄴ.
        ime.tap("ㄱ", "ㅏ", "ㄴ", "ㅏ", "ㅇ");
        assertEquals("가낭", ime.text());
        Keyboard.Key delete = ime.key(-67);
        ime.touch(delete, 30);
        assertEquals("가나", ime.text());
        ime.touch(delete, 30);
        assertEquals("가ㄴ", ime.text());
        ime.tap("ㅗ");
        assertEquals("가노", ime.text());
        ime.touch(delete, 30);
        ime.touch(delete, 30);
        assertEquals("가", ime.text());
        // 가 goes whole in a single delete; it is not taken apart the way the open syllable was.
        ime.touch(delete, 30);
        assertEquals("", ime.text());
    }

    @Test
    public void repeatDoublesOnlyWithinTheSsangjaumTimeout() {
        Ime ime = ime("apply_time_out_to_choseong_ssangjaum", "true");
        // Two ㄱ taps 1000 ms apart stay as two ㄱ, and a third ㄱ 50 ms later doubles the second
        // into ㄲ. ㅏ then makes 까, ㄱ adds a final 깍, and ㄱ again within 50 ms doubles that into 깎.
        // The last ㄱ, 1000 ms later, starts a new ㄱ.
        tapEvery(ime, 1000, "ㄱ", "ㄱ");
        tapEvery(ime, 50, "ㄱ");
        tapEvery(ime, 1000, "ㅏ", "ㄱ");
        tapEvery(ime, 50, "ㄱ");
        assertEquals("ㄱ깎", ime.text());
        tapEvery(ime, 1000, "ㄱ");
        assertEquals("ㄱ깎ㄱ", ime.text());
    }

    @Test
    public void doubleSpaceBecomesPeriod() {
        Ime ime = ime("double_space_to_period", "true");
        ime.tap("ㄱ", "ㅏ");
        Keyboard.Key space = ime.key(32);
        // After 가, the second space turns the pair into a period and a space; the third space is
        // added as a plain space, so the swap happens only once.
        ime.touch(space, 30);
        ime.touch(space, 30);
        assertEquals("가. ", ime.text());
        ime.touch(space, 30);
        assertEquals("가.  ", ime.text());
    }

    @Test
    public void swipeOnHeldSpaceBarMovesTheCursor() {
        Ime ime = ime("action_type_longpress_on_spacebar", "2");
        // The host's text layout doesn't move a cursor on arrow keys, so the arrows reaching the
        // editor are recorded.
        final List<Integer> arrows = new ArrayList<>();
        ime.editor.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) arrows.add(keyCode);
                return false;
            }
        });
        ime.tap("ㄱ", "ㅏ", "ㄴ", "ㅏ");
        // This is 8 dp in pixels, rounded. The half-step offsets put each move midway between step
        // boundaries: 1.5 steps left moves one character, 2.5 steps moves one more, and 1.5 steps
        // right moves one back.
        int step = (int) (8 * ime.service.getResources().getDisplayMetrics().density + 0.5f);
        // Held past the long-press time, each step of 8 dp moves one character.
        swipeSpace(ime, 500, -step - step / 2, -2 * step - step / 2);
        swipeSpace(ime, 500, step + step / 2);
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT), arrows);
        // The text is unchanged, because the held space bar moves the cursor and types no space.
        assertEquals("가나", ime.text());
    }

    @Test
    public void swipeOnSpaceBarSwitchesLanguage() {
        Ime ime = ime("swipe_spacebar_to_change_language", "true");
        // This is 30 dp in pixels. The move to half that distance stays under the threshold, and
        // the move to 2 px past it switches to English, so q is typed. A swipe back past the
        // threshold the other way returns to Korean for ㅁ.
        int sensitivity = (int) (30 * ime.service.getResources().getDisplayMetrics().density + 0.5f);
        swipeSpace(ime, 30, sensitivity / 2, sensitivity + 2);
        ime.tap("q");
        swipeSpace(ime, 30, -sensitivity - 2);
        ime.tap("ㅁ");
        assertEquals("qㅁ", ime.text());
    }

    /**
     * The +qwerty qualifier runs this test with a configuration that has a hardware QWERTY
     * keyboard.
     */
    @Test
    @Config(qualifiers = "+qwerty")
    public void hardwareKeyboardComposesHangulAndSwitchesLanguage() {
        Ime ime = ime();
        // These four key codes compose to 가나 on the hardware keyboard, and every one of them is
        // consumed by the service.
        int[] keys = {KeyEvent.KEYCODE_R, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_K};
        for (int key : keys) assertTrue(hardKey(ime, key, 0));
        assertEquals("가나", ime.text());
        // Shift+Space: keys pass through to the editor's own handling, uncomposed.
        assertTrue(hardKey(ime, KeyEvent.KEYCODE_SPACE, KeyEvent.META_SHIFT_ON));
        // After one Shift+Space the service returns false for R, so the key goes to the editor
        // unhandled, and the text stays 가나.
        assertFalse(hardKey(ime, KeyEvent.KEYCODE_R, 0));
        assertEquals("가나", ime.text());
        assertTrue(hardKey(ime, KeyEvent.KEYCODE_SPACE, KeyEvent.META_SHIFT_ON));
        // A second Shift+Space turns composition back on. Shift+R gives ㄲ, K and D build 깡, and
        // delete removes the final ㅇ from the open syllable.
        hardKey(ime, KeyEvent.KEYCODE_R, KeyEvent.META_SHIFT_ON);
        hardKey(ime, KeyEvent.KEYCODE_K, 0);
        hardKey(ime, KeyEvent.KEYCODE_D, 0);
        assertEquals("가나깡", ime.text());
        hardKey(ime, KeyEvent.KEYCODE_DEL, 0);
        assertEquals("가나까", ime.text());
    }
}
