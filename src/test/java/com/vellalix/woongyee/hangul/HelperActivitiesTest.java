/*
 * Robolectric tests for the popup-character settings screen and the user-help screen, and for how
 * their changes reach the keyboard. setUp turns on popup editing and the long-press repeat key
 * with ㅋ, then creates a KerKeyboardService so its static settings are loaded before any activity
 * reads them. The popup tests open the screen, click or long-click a row and answer the dialog
 * through press. They then check the stored preference together with the service's statics or a
 * new Ime's keys. The help tests check that the tab host and the pager stay in step, and that each
 * guide button opens what it names.
 */
package com.vellalix.woongyee.hangul;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTabHost;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelperActivitiesTest {
    private SharedPreferences prefs;

    /** Records the IME picker the host would show. */
    @Implements(InputMethodManager.class)
    public static class PickerShadow extends ShadowInputMethodManager {
        /**
         * Static so the test can read it from outside the shadow instance that set it; the test
         * clears it just before the click it checks.
         */
        static boolean shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown = true;
        }
    }

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit makes these values readable before the service is created on the next line.
        prefs.edit().putBoolean("enable_popup_characters_editing", true)
                .putBoolean("use_longpress_repeatable_key", true)
                .putString("set_longpress_repeatable_key", "ㅋ").commit();
        // The keyboard's settings as the running service holds them.
        Robolectric.buildService(KerKeyboardService.class).create();
    }

    /** The flags no preference restores: leave them as the service starts. */
    @After
    public void tearDown() {
        // setUp rewrites the preferences each time; only these static flags need clearing
        // afterwards.
        Ime.resetFlags();
    }


    /** The popup-character screen's list: ㅂ ㅈ ㄷ ㄱ ㅅ ㅗ ㅓ ㅁ ㄴ ㅇ ㄹ ㅎ ㅏ ㅣ ㅋ ㅌ ㅊ ㅍ ㅜ ㅡ. */
    private static RecyclerView openList() {
        PopupCharsSettingsActivity activity = Robolectric.buildActivity(PopupCharsSettingsActivity.class).setup().get();
        // Draining the looper lets the list lay out its first rows before the test looks them up.
        Ime.idle();
        return activity.findViewById(R.id.popup_chars_setting_list);
    }

    private static View item(RecyclerView list, int position) {
        // Scrolling first makes the row bind, since findViewHolderForAdapterPosition gives null
        // for a row with no holder on screen.
        list.scrollToPosition(position);
        Ime.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks the given button of the last shown dialog, then drains the looper so the save it
     * triggers has run.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Ime.idle();
    }

    @Test
    public void editedPopupCharacterAndRepeatKeyAreStoredAndReachTheKeyboard() {
        RecyclerView list = openList();
        // In the list order, row 3 is ㄱ, and its popup becomes @, so the fourth stored entry
        // changes from 4 to @. Long-clicking row 8, ㄴ, and confirming adds ㄴ ahead of ㅋ in the
        // repeat keys. Its stored popup is then empty, like ㅋ's at index 14.
        item(list, 3).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) Ime.find(dialog.getWindow().getDecorView(), EditText.class)).setText("@");
        press(DialogInterface.BUTTON_POSITIVE);
        item(list, 8).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);

        List<?> popups = new Gson().fromJson(prefs.getString("popup_characters_list_korean", null), List.class);
        assertEquals("[1, 2, 3, @, 5, 6, 7, 8, , 0, -, (, ), /, , ?, ~, :, ^, *]", popups.toString());
        assertEquals("ㄴㅋ", prefs.getString("set_longpress_repeatable_key", null));
        assertEquals("ㄴㅋ", KerKeyboardService.longpressRepeatKeys);

        // A new Ime picks up the stored settings: ㄱ shows @ as its popup, and ㄴ, now a repeat key,
        // is sticky with no popup.
        Ime ime = new Ime();
        assertEquals("@", ime.key("ㄱ").popupCharacters.toString());
        assertTrue(ime.key("ㄴ").stickyFlag && ime.key("ㄴ").popupCharacters == null);
    }

    @Test
    public void repeatKeysNeedTheSwitchAndStopAtFive() {
        // With the switch off, a long click only shows a toast; the dialog count taken first
        // proves that neither refused case opened a dialog.
        KerKeyboardService.useLongpressRepeat = false;
        int dialogs = ShadowDialog.getShownDialogs().size();
        item(openList(), 3).performLongClick();
        assertEquals("반복키를 사용하려면 반복키 기능을 먼저 켜세요.", ShadowToast.getTextOfLatestToast());

        KerKeyboardService.useLongpressRepeat = true;
        // Five keys is the limit, so long-clicking row 7, ㅁ, which is not among them, is refused.
        KerKeyboardService.longpressRepeatKeys = "ㅂㅈㄷㄱㅅ";
        RecyclerView list = openList();
        item(list, 7).performLongClick();
        assertEquals("반복키 추가는 5개까지만 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Long-clicking row 3, ㄱ, which is already a repeat key, opens a dialog whose neutral
        // button removes it: ㅂㅈㄷㄱㅅ becomes ㅂㅈㄷㅅ.
        item(list, 3).performLongClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("ㅂㅈㄷㅅ", prefs.getString("set_longpress_repeatable_key", null));
    }

    /** Rows scrolled past are reused for 두벌식's shift key, a modifier that takes neither dialog. */
    @Test
    public void aRecycledRowOnTheShiftKeyOpensNoDialog() {
        // With kbdDubeolsik, position 19 is the shift key. Scrolling 2000 pixels first makes that
        // row reuse a holder that was bound to an earlier key.
        prefs.edit().putString("korean_keyboard_types", "kbdDubeolsik").commit();
        int dialogs = ShadowDialog.getShownDialogs().size();
        RecyclerView list = openList();
        list.scrollBy(0, 2000);
        View shift = item(list, 19);
        shift.performClick();
        shift.performLongClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void helpTabsAndPagerFollowEachOther() {
        UserHelpActivity activity = Robolectric.buildActivity(UserHelpActivity.class).setup().get();
        FragmentTabHost tabs = activity.findViewById(android.R.id.tabhost);
        ViewPager pager = activity.findViewById(R.id.pager);
        // Each side is changed, and the looper drained, before the other side is read, in both
        // directions.
        tabs.setCurrentTab(1);
        Ime.idle();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        Ime.idle();
        assertEquals(0, tabs.getCurrentTab());
    }

    @Test
    @Config(shadows = PickerShadow.class)
    public void helpButtonsOpenWhatTheyName() {
        UserHelpActivity activity = Robolectric.buildActivity(UserHelpActivity.class).setup().get();
        Ime.idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        pager.findViewById(R.id.install_guide_enable).performClick();
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Cleared first so only this click can set it.
        PickerShadow.shown = false;
        pager.findViewById(R.id.install_guide_choose).performClick();
        assertTrue(PickerShadow.shown);

        pager.findViewById(R.id.keyboard_settings_tab_open).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
    }
}
