/*
 * Tests the emoji panel inside Ime's input view. setUp resets EmojiView.currentCategory and
 * SettingsActivity.favoriteEmojiChanged, which are static and outlive a single test, and stores
 * two favourites and the emoji shortcut before the service starts. The static helpers touch a view
 * while holding it for a set time on the paused main looper, and show or hide the input window.
 * shownGrid finds the visible page's grid by its left edge.
 */
package com.vellalix.woongyee.hangul;

import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The emoji panel: opening, tabs and pager, emoji cells, the favourites tab and its own keys. */
@RunWith(RobolectricTestRunner.class)
public class EmojiPanelTest {
    private Ime ime;
    private EmojiView panel;

    @Before
    public void setUp() {
        EmojiView.currentCategory = 0;
        SettingsActivity.favoriteEmojiChanged = false;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("my_favorite_emoji_setting", "🐱 🐶")
                .putBoolean("shortcut_emoji_keyboard", true).commit();
        ime = new Ime(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        panel = ime.inputView.findViewById(R.id.emoji_layout);
    }


    /** The system showing or hiding the input window. */
    static void windowShown(Ime ime, boolean shown) {
        // Calls the view root as the system would, then idles so the show and hide callbacks run.
        ime.service.getWindow().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(shown);
        Ime.idle();
    }

    /** Touches the middle of a view: down, held holdMillis on the paused looper, up. */
    static void touch(View view, long holdMillis) {
        long down = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the paused looper's clock lets long-press and repeat timers fire while the
        // finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Ime.idle();
    }

    private ViewPager pager() {
        return panel.findViewById(R.id.pager);
    }

    /** The grid of the page the pager shows. */
    private GridView shownGrid() {
        ViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages sit side by side, so page n starts at n times the pager width.
            if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) return (GridView) page;
        }
        throw new AssertionError("no page shown");
    }

    private View tab(int i) {
        return ((ViewGroup) panel.findViewById(R.id.tabs)).getChildAt(i);
    }

    @Test
    public void panelOpensSwitchesTabsAndTypesEmoji() {
        // with shortcut_emoji_keyboard, the symbols key held opens the panel
        ime.touch(ime.key(-63), 1000);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, ime.keyboardView.getVisibility());

        touch(tab(2), 30);
        // Tapping a tab moves the pager to that page.
        assertEquals(2, pager().getCurrentItem());
        // false skips the scroll animation; idling then delivers the page change, which re-marks
        // the tabs and sets currentCategory.
        pager().setCurrentItem(4, false);
        Ime.idle();
        assertTrue(tab(4).isSelected());
        assertFalse(tab(2).isSelected());
        assertEquals(4, EmojiView.currentCategory);

        TextView cell = (TextView) shownGrid().getChildAt(0);
        touch(cell, 30);
        // Tapping a cell types its emoji.
        assertEquals(cell.getText().toString(), ime.text());

        // the favourites tab holds my_favorite_emoji_setting, one emoji a cell
        touch(tab(0), 30);
        GridView favourites = shownGrid();
        assertEquals(2, favourites.getCount());
        touch(favourites.getChildAt(1), 30);
        // The second favourite is typed after the emoji from earlier.
        assertEquals(cell.getText() + "🐶", ime.text());
    }

    @Test
    public void ownKeysTypeAndLanguageKeyReturnsToTheKeyboardItCameFrom() {
        ime.press(-204);
        // The English keyboard is kept so it can be compared once the panel closes; the panel is
        // then opened from the symbols keyboard.
        Keyboard english = ime.keyboard();
        ime.press(-63);
        ime.press(-94);
        ime.service.onText("abcdefghijkl");
        touch(panel.findViewById(R.id.emoji_keyboard_spacebar_key), 30);
        touch(panel.findViewById(R.id.emoji_keyboard_enter_key), 30);
        // The panel's space and enter keys add a space and a newline after the 12 letters.
        assertEquals("abcdefghijkl \n", ime.text());

        // held 1 s: a delete every 70 ms from 400 ms (9) and one on release
        touch(panel.findViewById(R.id.emoji_keyboard_backspace_key), 1000);
        // 14 characters, less 9 repeated deletes at 400, 470, ..., 960 ms and one more on release,
        // leave the first 4.
        assertEquals("abcd", ime.text());

        // the language key closes the panel onto English, not the symbols keyboard
        touch(panel.findViewById(R.id.emoji_keyboard_language_switch_key), 30);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, ime.keyboardView.getVisibility());
        // The very same Keyboard object comes back, not a newly built one.
        assertSame(english, ime.keyboard());
        ime.key("q");
    }

    @Test
    public void favouritesChangedInSettingsShowWhenThePanelComesBack() {
        ime.press(-94);
        // The window is hidden first, so the favourites are changed in SettingsActivity while the
        // panel is away.
        windowShown(ime, false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(settings).edit()
                .putString("my_favorite_emoji_setting", "🍎").commit();
        windowShown(ime, true);
        GridView favourites = shownGrid();
        // Once the window is shown again, the single new favourite replaces the two set in setUp.
        assertEquals(1, favourites.getCount());
        assertEquals("🍎", ((TextView) favourites.getChildAt(0)).getText().toString());
    }
}
