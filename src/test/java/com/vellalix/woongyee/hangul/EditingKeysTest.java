/*
 * Tests the editing keys on a plain text field through Ime. setUp stores a search pattern
 * containing %s and presses key -15 to bring up the keyboard with these keys. Each test sets the
 * editor's text and selection directly and reports them to the service through onUpdateSelection.
 * It then taps keys by label or code and checks the editor, the clipboard, toasts and started
 * activities.
 */
package com.vellalix.woongyee.hangul;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The editing keys of the arrows keyboard, share and search of a selection, the clipboard key. */
@RunWith(RobolectricTestRunner.class)
public class EditingKeysTest {
    private Ime ime;

    @Before
    public void setUp() {
        Ime.resetFlags();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("set_my_default_search_engine", "https://example.org/find?q=%s").commit();
        ime = new Ime(InputType.TYPE_CLASS_TEXT);
        ime.press(-15);
    }

    /** Sets the editor's text and selection and tells the service, as the framework does. */
    private void edit(String text, int start, int end) {
        if (text != null) ime.editor.setText(text);
        ime.editor.setSelection(start, end);
        sync();
    }

    private void sync() {
        // The -1 candidate bounds mean there is no composing text; the old selection is given as
        // 0, 0.
        ime.service.onUpdateSelection(0, 0, ime.editor.getSelectionStart(), ime.editor.getSelectionEnd(), -1, -1);
    }

    private void assertSelection(int start, int end) {
        assertEquals(start, ime.editor.getSelectionStart());
        assertEquals(end, ime.editor.getSelectionEnd());
    }

    private String clip() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * The key events the editor receives are recorded and kept from it: the host's text layout
     * can't move a cursor by them.
     */
    @Test
    public void cursorAndSelectionKeys() {
        List<Integer> received = new ArrayList<>();
        ime.editor.setOnKeyListener((v, code, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) received.add(code);
            // Returning true consumes each event, so the editor's text and cursor stay where
            // edit() put them.
            return true;
        });
        edit("abcd", 0, 0);
        ime.touch(ime.key(-21), 30);
        // With the cursor at offset 0, the left arrow sends no event.
        assertEquals(Arrays.asList(), received);
        edit(null, 2, 2);
        for (int code : new int[]{-21, -22, -19, -20}) ime.touch(ime.key(code), 30);
        ime.tap("Home", "End", "PgUp", "PgDn", "Tab", "Del");
        // The service's own codes arrive as platform key codes: left, right, up and down as 21,
        // 22, 19 and 20, then Home 122, End 123, PgUp 92, PgDn 93, Tab 61 and forward delete 112.
        assertEquals(Arrays.asList(21, 22, 19, 20, 122, 123, 92, 93, 61, 112), received);

        edit(null, 2, 2);
        ime.tap("◀선택");
        // Selecting left from a cursor at 2 moves the start back by one, giving 1 to 2.
        assertSelection(1, 2);
        // The service learns of the new selection before the next key, as the framework would tell
        // it.
        sync();
        ime.tap("선택▶");
        // Selecting right then grows the end, giving 1 to 3.
        assertSelection(1, 3);
        edit(null, 0, 0);
        ime.tap("◀선택");
        // At the start of the text there is nothing to select, so the cursor stays at 0.
        assertSelection(0, 0);
    }

    @Test
    public void selectAllCopyCutPaste() {
        edit("hello world", 5, 5);
        ime.tap("복사");
        // Copy and cut with an empty selection only show a toast.
        assertEquals("먼저 복사할 내용을 영역으로 선택하세요.", ShadowToast.getTextOfLatestToast());
        ime.tap("자름");
        assertEquals("먼저 잘라낼 내용을 영역으로 선택하세요.", ShadowToast.getTextOfLatestToast());
        ime.tap("전체");
        // Select all covers all 11 characters.
        assertSelection(0, 11);
        ime.tap("복사");
        assertEquals("hello world", clip());
        assertEquals("복사되었습니다.", ShadowToast.getTextOfLatestToast());
        edit(null, 0, 6);
        ime.tap("자름");
        assertEquals("world", ime.text());
        // Cutting 0 to 6 removes "hello " and puts it on the clipboard.
        assertEquals("hello ", clip());
        edit(null, 5, 5);
        ime.tap("붙임");
        // Paste inserts the clipboard at the cursor, here the end of "world".
        assertEquals("worldhello ", ime.text());
    }

    @Test
    public void shareAndSearchOfTheSelection() {
        edit("hello world", 6, 11);
        ime.tap("공유");
        Intent chooser = shadowOf(ime.service).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Share wraps an ACTION_SEND of the selected text, here 6 to 11, in a chooser.
        assertEquals("world", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        ime.tap("검색");
        Intent view = shadowOf(ime.service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Search puts the selected word in place of %s in the stored pattern.
        assertEquals("https://example.org/find?q=world", view.getDataString());

        edit(null, 3, 3);
        ime.tap("공유");
        assertEquals("먼저 공유할 내용을 영역으로 선택하세요.", ShadowToast.getTextOfLatestToast());
        ime.tap("검색");
        assertEquals("먼저 검색할 내용을 영역으로 선택하세요.", ShadowToast.getTextOfLatestToast());
        // With only a cursor, neither key starts an activity.
        assertNull(shadowOf(ime.service).getNextStartedActivity());
    }

    @Test
    public void clipboardKeyElsewhere() {
        // Holding the paste key for 1000 ms reaches the clipboard function, which on this host
        // only shows the toast for phones without a maker's clipboard.
        ime.touch(ime.key("붙임"), 1000);
        assertEquals("이 기능은 제조사 클립보드가 있는 삼성과 엘지폰만 지원합니다.", ShadowToast.getTextOfLatestToast());
    }
}
