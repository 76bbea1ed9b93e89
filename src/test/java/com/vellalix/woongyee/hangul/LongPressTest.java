/*
 * Checks long presses and the key preview on the main keyboard view. Popup keys are tapped
 * directly on the popup view, which is found by R.id.PopUpBaseView under the keyboard's root view.
 * Previews are found by walking that root view for KeyPreviewView instances. Previews depend on
 * animation frames, so event() advances the main looper after each touch, while send() leaves time
 * where it is. Using send() lets a test press a key again before a hide has run.
 */
package com.vellalix.woongyee.hangul;

import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Long press: popup characters, the popup keyboards, key repeat, and the key preview on press. */
@RunWith(RobolectricTestRunner.class)
public class LongPressTest {

    /** The popup keyboard now showing over the keyboard. */
    private static MiniKeyboardView popup(Ime ime) {
        View popup = ime.keyboardView.getRootView().findViewById(R.id.PopUpBaseView);
        // The popup view stays in the tree, so whether it is open is read from its parent's
        // visibility.
        assertTrue(popup != null && ((View) popup.getParent()).getVisibility() == View.VISIBLE);
        return (MiniKeyboardView) popup;
    }

    /** Taps the popup keyboard's key with the given code or output text. */
    private static void tapPopupKey(MiniKeyboardView popup, int code, String text) {
        for (Keyboard.Key key : popup.getKeyboard().getKeys()) {
            // With text null the key is matched by its first code; otherwise it is matched by its
            // outputText, which is how a domain key such as .com is found.
            if (text == null ? key.codes[0] == code : text.contentEquals(key.outputText)) {
                float x = key.keyX + key.width / 2f + popup.getPaddingLeft();
                float y = key.keyY + key.height / 2f + popup.getPaddingTop();
                long t = SystemClock.uptimeMillis();
                popup.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                popup.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0));
                Ime.idle();
                return;
            }
        }
        // Fails the test when no key matches, rather than passing without a tap.
        throw new AssertionError("no popup key " + code + " " + text);
    }

    private static void collect(View view, Class<?> type, List<View> found) {
        // Depth-first, adding a match before looking at its children.
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), type, found);
    }

    /** The key previews now visible, each marked if not fully opaque. */
    private static List<String> previews(Ime ime) {
        List<View> views = new ArrayList<>();
        collect(ime.keyboardView.getRootView(), KeyPreviewView.class, views);
        List<String> shown = new ArrayList<>();
        for (View v : views)
            if (v.getVisibility() == View.VISIBLE)
                shown.add(((KeyPreviewView) v).getText() + (v.getAlpha() < 1 ? " faded" : ""));
        return shown;
    }

    @Test
    public void longPressSendsThePopupCharacterOrTheKeysLongPressCode() {
        Ime ime = new Ime(InputType.TYPE_CLASS_TEXT);
        Keyboard korean = ime.keyboard();
        // Held for 1000 ms, ㅂ types its long-press character 1 instead of ㅂ.
        ime.touch(ime.key("ㅂ"), 1000);
        assertEquals("1", ime.text());

        // the symbols key held opens the numbers keyboard
        ime.touch(ime.key(-63), 1000);
        Keyboard shown = ime.keyboard();
        // -204 returns to the very same Korean keyboard object, and -14 brings back the same
        // keyboard object that the held -63 opened.
        ime.press(-204);

        assertSame(korean, ime.keyboard());
        ime.press(-14);
        assertSame(shown, ime.keyboard());
    }

    @Test
    public void languageKeyHeldOpensTheSubMenu() {
        Ime ime = new Ime(InputType.TYPE_CLASS_TEXT);
        Keyboard korean = ime.keyboard();
        // taken out of its window and put back, the keyboard view still shows its popups
        ViewGroup parent = (ViewGroup) ime.keyboardView.getParent();
        int index = parent.indexOfChild(ime.keyboardView);
        parent.removeView(ime.keyboardView);
        parent.addView(ime.keyboardView, index);
        ime.touch(ime.key(-204), 1000);
        // The long press on -204 opens the menu without switching language, and the menu's -94 key
        // hides the menu and shows the emoji layout.
        assertSame(korean, ime.keyboard());
        MiniKeyboardView menu = popup(ime);
        tapPopupKey(menu, -94, null);
        assertEquals(View.INVISIBLE, ((View) menu.getParent()).getVisibility());
        assertEquals(View.VISIBLE, ime.inputView.findViewById(R.id.emoji_layout).getVisibility());
    }

    @Test
    public void periodHeldOffersDomainsInAddressFieldsOnly() {
        Ime ime = new Ime(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        ime.touch(ime.key(46), 1000);
        // In a URI field the popup offers .com, which is typed whole; in a plain text field the
        // same hold types a comma after it.
        tapPopupKey(popup(ime), 0, ".com");
        assertEquals(".com", ime.text());

        ime.start(InputType.TYPE_CLASS_TEXT, false);
        ime.touch(ime.key(46), 1000);
        assertEquals(".com,", ime.text());
    }

    @Test
    public void heldDeleteRepeats() {
        Ime ime = new Ime(InputType.TYPE_CLASS_TEXT);
        // Delete is held 980 ms: one delete on press plus twelve repeats at 400, 450 and so on up
        // to 950 ms make 13 in all, leaving 13 of the 26 letters.
        ime.service.onText("abcdefghijklmnopqrstuvwxyz");
        // once on press, then every 50 ms from 400 ms to 950 ms, none on release
        ime.touch(ime.key(-67), 980);
        assertEquals("abcdefghijklm", ime.text());
    }

    /** Sends one touch event at the key's middle on the main keyboard view. */
    private static void send(Ime ime, Keyboard.Key key, int action) {
        float x = key.keyX + key.width / 2f + ime.keyboardView.getPaddingLeft();
        float y = key.keyY + key.height / 2f + ime.keyboardView.getPaddingTop();
        // Down and up use the same time; the delays that matter come from the looper advance in
        // event().
        long t = SystemClock.uptimeMillis();
        ime.keyboardView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Sends the event, then lets the next animation frames run. */
    private static void event(Ime ime, Keyboard.Key key, int action) {
        send(ime, key, action);
        // After an up the looper runs 1000 ms so the preview has time to hide; after any other
        // event it runs 30 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(action == MotionEvent.ACTION_UP ? 1000 : 30));
    }

    @Test
    public void pressShowsTheKeyPreviewButNotForModifiers() {
        Ime ime = new Ime(InputType.TYPE_CLASS_TEXT);
        event(ime, ime.key("ㄱ"), MotionEvent.ACTION_DOWN);
        assertEquals(List.of("ㄱ"), previews(ime));
        event(ime, ime.key("ㄱ"), MotionEvent.ACTION_UP);
        assertEquals(List.of(), previews(ime));

        // Key 10 shows no preview on press, unlike a letter key.
        event(ime, ime.key(10), MotionEvent.ACTION_DOWN);
        assertEquals(List.of(), previews(ime));
        event(ime, ime.key(10), MotionEvent.ACTION_UP);
    }

    @Test
    public void previewOutlivesTheAnimationsOfItsEarlierShow() {
        Ime ime = new Ime(InputType.TYPE_CLASS_TEXT);
        // typed again before its hide has run, the key keeps its new preview
        event(ime, ime.key("ㄱ"), MotionEvent.ACTION_DOWN);
        // The up is sent without advancing time, so the next down arrives before the hide has run.
        send(ime, ime.key("ㄱ"), MotionEvent.ACTION_UP);
        event(ime, ime.key("ㄱ"), MotionEvent.ACTION_DOWN);
        assertEquals(List.of("ㄱ"), previews(ime));
        event(ime, ime.key("ㄱ"), MotionEvent.ACTION_UP);

        // a keyboard swap takes the preview away at once, and its animations don't fade the next one
        send(ime, ime.key("ㄱ"), MotionEvent.ACTION_DOWN);
        send(ime, ime.key("ㄱ"), MotionEvent.ACTION_UP);
        // Calling onKey with -204 directly swaps to English while the ㄱ preview's hide is still
        // pending.
        ime.service.onKey(-204, new int[]{-204});
        assertEquals(List.of(), previews(ime));
        event(ime, ime.key("q"), MotionEvent.ACTION_DOWN);
        // q's preview is shown and not marked faded, so the earlier preview's animations did not
        // reach it.
        assertEquals(List.of("q"), previews(ime));
    }
}
