/*
 * Robolectric tests for the favourite-phrase feature: the panel that a one-second hold on a key
 * opens above the keyboard, and the settings screen that edits the stored list. Each test first
 * seeds the default SharedPreferences with a JSON list under favorite_text, then builds the Ime
 * helper or the activity. The settings tests answer dialogs through confirm and move rows through
 * dragDown. They then pause the activity and check the list in three places: the preference,
 * KerKeyboardService's static copy, and its recreate flag. The service's static flags are reset
 * before and after every test, so a save in one test cannot leak a recreate request into the next.
 */
package com.vellalix.woongyee.hangul;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The favourite-text panel on a long press of enter, and FavoriteTextSettingsActivity. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteTextTest {
    /**
     * Assigned in setUp before each test; every helper writes through it with commit, so the value
     * is stored before the code under test reads it.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Saving the list asks the service for a new input view; no other test should get one. */
    @Before
    @After
    public void clearRecreateFlag() {
        // Runs both before and after each test because the flags are statics on
        // KerKeyboardService, so a true recreateInputView left by a save would otherwise be seen
        // by the next test.
        Ime.resetFlags();
    }

    /**
     * Stores phrases named 문구0 up to 문구(count-1) as a Gson JSON array; count 3 gives
     * ["문구0","문구1","문구2"]. commit rather than apply finishes the write before the activity or
     * service is built.
     */
    private void storePhrases(int count) {
        List<String> phrases = new ArrayList<>();
        for (int i = 0; i < count; i++) phrases.add("문구" + i);
        prefs.edit().putString("favorite_text", new Gson().toJson(phrases)).commit();
    }

    /** Long-presses enter and returns the panel it opens. */
    private static View openPanel(Ime ime) {
        // A 1000 ms hold counts as a long press; touch advances the main looper by that much
        // between the down and up events.
        ime.touch(ime.key(10), 1000);
        // The panel is not inside the keyboard view, so the lookup starts from the root of its
        // tree, and the list's parent is taken as the whole panel.
        View list = ime.keyboardView.getRootView().findViewById(R.id.favorite_text_recycler_view);
        View panel = (View) list.getParent();
        assertEquals(View.VISIBLE, panel.getVisibility());
        return panel;
    }

    /**
     * Returns a child of the row at that adapter position; the holder is null, and this throws, if
     * the row has not been laid out.
     */
    private static View row(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void enterHeldOpensThePanelOfPhrases() {
        // Two phrases and a year-only date format keep the expected strings short and predictable.
        storePhrases(2);
        prefs.edit().putString("date_format", "yyyy").commit();
        Ime ime = new Ime(InputType.TYPE_CLASS_TEXT);

        View panel = openPanel(ime);
        RecyclerView list = panel.findViewById(R.id.favorite_text_recycler_view);
        // Tapping the second row must insert its phrase and hide the panel again.
        row(list, 1, R.id.cardview_item).performClick();
        Ime.idle();
        assertEquals("문구1", ime.text());
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // The time-stamp button appends the date in the stored format after the text already
        // there; the expected value is built here with the same pattern and Locale.KOREA.
        openPanel(ime).findViewById(R.id.favorite_text_time_stamp).performClick();
        Ime.idle();
        assertEquals("문구1" + new SimpleDateFormat("yyyy", Locale.KOREA).format(new Date()), ime.text());
        assertEquals(View.INVISIBLE, panel.getVisibility());

        // The edit button must start the settings activity; FLAG_ACTIVITY_NEW_TASK is required
        // because an activity started from a non-activity context needs a task of its own.
        openPanel(ime).findViewById(R.id.favorite_text_edit).performClick();
        Ime.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FavoriteTextSettingsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    /** Types text (if any) into the dialog now open and presses OK. */
    private static void confirm(String text) {
        // Takes whichever dialog was shown last, so it must be called right after the click that
        // opens it; a null text leaves the fields alone, as for a delete confirmation.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) Ime.find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ime.idle();
    }

    /** Holds a row until the drag starts and moves it down by the given rows in that many steps. */
    private static void dragDown(RecyclerView list, int position, float rows, int steps) {
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        // The touch point is a quarter of the row's width in from the left, at its vertical
        // middle, in the list's coordinates.
        float x = item.getWidth() / 4f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling one second with the finger down lets the long-press timeout fire, so the drag has
        // started before the first move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // There are steps + 1 moves, from offset 0 up to rows row-heights. With rows 1.5 and steps
        // 6, each move adds a quarter of a row; with steps 1 the finger jumps the whole distance
        // in a single event.
        for (int step = 0; step <= steps; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x, y + item.getHeight() * rows * step / steps, 0));
            // A 20 ms idle between moves lets the list's posted work run, as it would between real
            // touch events.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x, y + item.getHeight() * rows, 0));
        // The final idle lets the drop settle, so later row lookups see the new order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void settingsAddEditDeleteAndMovePhrasesAndSaveThem() {
        storePhrases(3);
        ActivityController<FavoriteTextSettingsActivity> controller =
                Robolectric.buildActivity(FavoriteTextSettingsActivity.class).setup();
        FavoriteTextSettingsActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.favorite_text_setting_list);

        // Trace from 문구0 문구1 문구2: the add appends 새 문구, editing row 0 turns 문구0 into 첫 문구, and
        // deleting row 1 drops 문구1. Dragging row 0 one and a half rows then puts it below 문구2,
        // which gives the saved list.
        shadowOf(activity).clickMenuItem(R.id.toolbar_add_favorite_text);
        confirm("새 문구");
        row(list, 0, R.id.favorite_text_setting_card_item_text).performClick();
        confirm("첫 문구");
        row(list, 1, R.id.favorite_text_setting_delete_button).performClick();
        confirm(null);
        dragDown(list, 0, 1.5f, 6);

        // The assertions rely on the pause to write the list: the JSON preference, the service's
        // static copy and the recreate flag must all be set after it.
        controller.pause();
        List<String> saved = Arrays.asList("문구2", "첫 문구", "새 문구");
        assertEquals(new Gson().toJson(saved), prefs.getString("favorite_text", null));
        assertEquals(saved, KerKeyboardService.favoriteTexts);
        assertTrue(KerKeyboardService.recreateInputView);
    }

    @Test
    public void aDraggedRowEditsAndDeletesItsOwnPhrase() {
        storePhrases(3);
        ActivityController<FavoriteTextSettingsActivity> controller =
                Robolectric.buildActivity(FavoriteTextSettingsActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.favorite_text_setting_list);

        // After a drag, each row's buttons must act on the phrase that row shows. From 문구0 1 2,
        // the drag gives 1 0 2 and deleting row 1 removes 문구0. The next drag gives 2 1, and
        // editing row 0 replaces 문구2 with 끝.
        dragDown(list, 0, 1.5f, 6);
        row(list, 1, R.id.favorite_text_setting_delete_button).performClick();
        confirm(null);
        dragDown(list, 0, 1.5f, 6);
        row(list, 0, R.id.favorite_text_setting_card_item_text).performClick();
        confirm("끝");

        controller.pause();
        assertEquals(Arrays.asList("끝", "문구1"), KerKeyboardService.favoriteTexts);
    }

    @Test
    public void aFastDragOverTwoRowsSavesTheOrderShown() {
        storePhrases(4);
        ActivityController<FavoriteTextSettingsActivity> controller =
                Robolectric.buildActivity(FavoriteTextSettingsActivity.class).setup();
        // A single move of 2.3 row heights passes two rows at once, so 문구0 must land third, after
        // 문구1 and 문구2, and that shown order is what must be saved.
        dragDown(controller.get().findViewById(R.id.favorite_text_setting_list), 0, 2.3f, 1);
        controller.pause();
        assertEquals(Arrays.asList("문구1", "문구2", "문구0", "문구3"), KerKeyboardService.favoriteTexts);
    }

    @Test
    public void addingStopsAtThirtyPhrases() {
        // 29 stored phrases leave room for exactly one add. The thirtieth must disable the toolbar
        // button, and one delete must enable it again.
        storePhrases(29);
        FavoriteTextSettingsActivity activity =
                Robolectric.buildActivity(FavoriteTextSettingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.favorite_text_setting_list);
        View add = activity.findViewById(R.id.toolbar_add_favorite_text);
        assertTrue(add.isEnabled());

        shadowOf(activity).clickMenuItem(R.id.toolbar_add_favorite_text);
        confirm("서른");
        assertFalse(add.isEnabled());
        row(list, 0, R.id.favorite_text_setting_delete_button).performClick();
        confirm(null);
        assertTrue(add.isEnabled());
    }

    @Test
    public void unreadableStoredListGivesTheDefaultPhrases() {
        // An unterminated JSON array that Gson cannot parse; the screen must fall back to the
        // default resource array instead of failing.
        prefs.edit().putString("favorite_text", "[\"문구").commit();
        FavoriteTextSettingsActivity activity =
                Robolectric.buildActivity(FavoriteTextSettingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.favorite_text_setting_list);
        String[] defaults = activity.getResources().getStringArray(R.array.list_entries_default_favorite_text);
        assertEquals(defaults.length, list.getAdapter().getItemCount());
        assertEquals(defaults[0], ((TextView) row(list, 0, R.id.favorite_text_setting_card_item_text)).getText().toString());
    }
}
