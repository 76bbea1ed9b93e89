/*
 * Robolectric tests for the dialog that press(-212) opens for the character before the cursor, and
 * for press(-9), which writes the current date. A syllable gets a list of hanja entries, and a
 * click replaces that syllable. A lone consonant gets a grid of symbols that stays open for
 * repeated picks. A character with no entry gets a toast and no dialog. The date tests store
 * date_format before the Ime is built.
 */
package com.vellalix.woongyee.hangul;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hanja and symbols for the character before the cursor; the date key. */
@RunWith(RobolectricTestRunner.class)
public class HanjaDateTest {
    @Before
    public void reset() {
        Ime.resetFlags();
    }


    /**
     * Asserts that a dialog is showing, so a case that only toasts fails here rather than later on
     * a null dialog.
     */
    private static AlertDialog hanjaDialog(Ime ime) {
        ime.press(-212);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void syllableOffersItsHanja() {
        Ime ime = new Ime();
        ime.tap("ㄱ", "ㅏ");
        AlertDialog dialog = hanjaDialog(ime);
        ListAdapter items = dialog.getListView().getAdapter();
        assertEquals(4, items.getCount());
        assertEquals("家 집 가", items.getItem(0));
        // Clicking item 1 replaces the 가 before the cursor with its hanja, so the editor then
        // holds only that character.
        shadowOf(dialog).clickOnItem(1);
        assertEquals("歌", ime.text());
        // 아 and after are read from the second table.
        ime.tap("ㅎ", "ㅏ", "ㄴ");
        dialog = hanjaDialog(ime);
        assertEquals("韓 나라이름 한", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(1);
        // The earlier hanja stays; only the newly typed 한 is replaced.
        assertEquals("歌漢", ime.text());
    }

    @Test
    public void consonantOffersItsSymbols() {
        Ime ime = new Ime();
        ime.tap("ㅇ");
        ime.press(-212);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        GridView grid = (GridView) shadowOf(dialog).getView();
        assertEquals("ⓐ", grid.getAdapter().getItem(0));
        // Each grid click inserts a symbol without closing the dialog, and the ㅇ it came from is
        // gone after the first pick: position 1 then 0 gives ⓑⓐ.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);
        assertEquals("ⓑⓐ", ime.text());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void noMatchGivesItsMessage() {
        Ime ime = new Ime();
        ime.tap("ㄹ", "ㅏ");
        ime.press(-212);
        assertEquals("해당하는 한자가 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("라", ime.text());
        ime.editor.setText("ㄳ");
        // Setting the selection to 1 puts the cursor after the single character, so that character
        // is the one looked up.
        ime.editor.setSelection(1);
        ime.press(-212);
        assertEquals("해당하는 특수 문자가 없습니다.", ShadowToast.getTextOfLatestToast());
        ime.editor.setText("ㅏ");
        ime.editor.setSelection(1);
        ime.press(-212);
        assertEquals("앞글자가 한글인지 확인해 주세요. 변환이 안되는 자모입니다.", ShadowToast.getTextOfLatestToast());
        // None of the three refused cases may open a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void setDateFormat(String format) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("date_format", format).commit();
    }

    @Test
    public void dateKeyWritesTheSetFormat() {
        setDateFormat("yyyy.MM.dd");
        Ime ime = new Ime();
        ime.tap("ㄱ", "ㅏ");
        // The date is formatted both before and after the key, so the check still passes if the
        // day changes while the key runs.
        String before = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(new Date());
        ime.press(-9);
        String after = new SimpleDateFormat("yyyy.MM.dd", Locale.KOREA).format(new Date());
        String text = ime.text();
        assertTrue(text, text.equals("가" + before) || text.equals("가" + after));
    }

    @Test
    public void badDateFormatGivesItsMessage() {
        // q is not a SimpleDateFormat pattern letter, so this pattern cannot be used and the key
        // must insert nothing.
        setDateFormat("yyyy-qq");
        Ime ime = new Ime();
        ime.press(-9);
        assertEquals("날짜시간 출력 오류! 설정에서 날짜시간 형식을 잘못 설정했는지 확인하세요.", ShadowToast.getTextOfLatestToast());
        assertEquals("", ime.text());
    }
}
