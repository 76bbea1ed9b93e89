/*
 * Robolectric tests of single settings screens: backup and restore, theme export and import
 * through the clipboard, the colour code helper, the favourite-emoji length cap and the
 * second-language list. Each test opens a screen by its fragment class through the header list and
 * clicks its preferences. Results are read from the latest toast, the default SharedPreferences
 * and the static fields of KerKeyboardService. Ime.resetFlags runs before and after each test
 * because those static fields outlive a test. Ime.idle follows every click or write before
 * anything is checked.
 */
package com.vellalix.woongyee.ker.settings;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.vellalix.woongyee.hangul.Ime;
import com.vellalix.woongyee.hangul.KerKeyboardService;
import com.vellalix.woongyee.hangul.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import preference.support.compat.PreferenceHeader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private SettingsActivity activity;
    /**
     * The same default SharedPreferences the screens write, used both to seed values and to read
     * results.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Ime.resetFlags();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /** The flags no preference restores: leave them as the service starts. */
    @After
    public void tearDown() {
        Ime.resetFlags();
    }


    /** Opens the header whose fragment is the given class, as a tap on the list does. */
    private <T extends PreferenceFragmentCompat> T open(Class<T> screen) {
        // Every header is scanned. If none names the class, the container may hold nothing and the
        // cast then returns null. If several match, each is clicked and the last one stays shown.
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (screen.getName().equals(((PreferenceHeader) list.getAdapter().getItem(i)).fragment)) {
                list.performItemClick(null, i, i);
                Ime.idle();
            }
        }
        // Class.cast throws ClassCastException if the container holds another screen.
        return screen.cast(activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent));
    }

    private static void click(PreferenceFragmentCompat screen, String key) {
        // An unknown key gives a null preference here, and the call then fails the test with a
        // NullPointerException.
        screen.findPreference(key).performClick();
        Ime.idle();
    }

    private static Dialog dialogOf(PreferenceFragmentCompat screen) {
        // A preference dialog is shown as a DialogFragment under this tag in the screen's parent
        // fragment manager. getDialog is null when no dialog is showing.
        return ((DialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
    }

    @Test
    public void backupThenRestoreBringsThePreferencesBack() {
        PrefsAboutApp screen = open(PrefsAboutApp.class);
        // Restore runs once before this test makes any backup, and only the opening words of its
        // message are checked.
        click(screen, "restore_preferences");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("설정 백업 파일 preferences.xml이"));

        // One boolean, one string and one int, so the backup is shown to keep each type.
        prefs.edit().putBoolean("sound_on", true).putString("date_format", "yyyy.M.d").putInt("count", 3).apply();
        Ime.idle();
        click(screen, "backup_preferences");
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("preferences.xml이란 이름으로 설정 파일이 저장되었습니다."));

        // After the backup, one key is changed, two are removed and one is added. Restore must
        // bring all of them back to the backed-up set, dropping vibrate_on rather than merging it
        // in.
        prefs.edit().remove("sound_on").remove("count").putString("date_format", "d/M").putBoolean("vibrate_on", true).apply();
        Ime.idle();
        click(screen, "restore_preferences");
        assertEquals("설정값 복원 성공", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("sound_on", false));
        assertEquals(3, prefs.getInt("count", 0));
        assertEquals("yyyy.M.d", prefs.getString("date_format", null));
        assertTrue(!prefs.contains("vibrate_on"));
        // The restored values reach the service through SettingsActivity.
        assertEquals("yyyy.M.d", KerKeyboardService.dateFormat);
    }

    @Test
    public void userThemeGoesToTheClipboardAndComesBack() {
        // The service is created first so userThemeValues holds its starting theme. The clone
        // below keeps those values to compare with after the import.
        Robolectric.buildService(KerKeyboardService.class).create();
        PrefsKeyboardTheme screen = open(PrefsKeyboardTheme.class);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String[] colors = KerKeyboardService.userThemeValues.clone();

        click(screen, "export_user_theme");
        assertEquals("사용자 테마값이 클립보드에 복사되었습니다.", ShadowToast.getTextOfLatestToast());
        String exported = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The export is a bracketed, comma-separated list: colours first, then five other values,
        // starting here with "eceff1, a9a9a9".
        assertTrue(exported, exported.startsWith("[eceff1, a9a9a9, ") && exported.endsWith(", false, 2f, 4f, false, darkGray]"));

        // Another user's theme: every colour changed, the last five values too.
        String other = exported.replace("eceff1", "102030").replace("false, 2f, 4f, false, darkGray", "true, 1.5f, 12f, true, black");
        // Surrounding spaces and a newline are added, so the import must pass with them trimmed
        // away.
        clipboard.setPrimaryClip(ClipData.newPlainText("theme", "  " + other + "\n"));
        click(screen, "import_user_theme");
        assertEquals("다른 사용자의 테마를 잘 가져왔습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("102030", KerKeyboardService.userThemeValues[0]);
        assertEquals("102030", prefs.getString("user_theme_background_color", null));
        // Only "eceff1" entries were replaced, so index 1 still holds its exported colour.
        assertEquals(colors[1], KerKeyboardService.userThemeValues[1]);
        // "12f", the third of the five trailing values, is stored as a string under the corner
        // radius key.
        assertEquals("12f", prefs.getString("user_theme_key_corner_radius", null));
        // The two "true" values land in these two flags, and "black" lands in shadowType.
        assertTrue(KerKeyboardService.decreaseSpacebarHeight && KerKeyboardService.userShadowOn);
        assertEquals("black", KerKeyboardService.shadowType);
        assertTrue(KerKeyboardService.recreateInputView);
    }

    @Test
    public void themeImportStopsOnEmptyOrMalformedClipboard() {
        PrefsKeyboardTheme screen = open(PrefsKeyboardTheme.class);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Three failure paths each give their own message: no clip at all, an empty text clip, and
        // a list that does not import.
        clipboard.clearPrimaryClip();
        click(screen, "import_user_theme");
        assertEquals("클립보드에 복사된 값이 없습니다. 다른 사용자 테마 코드값을 선택하고 복사하세요.", ShadowToast.getTextOfLatestToast());

        clipboard.setPrimaryClip(ClipData.newPlainText("theme", ""));
        click(screen, "import_user_theme");
        assertEquals("클립보드 가장 최근 항목이 텍스트 형태가 아니거나 비어 있어 가져오기를 중단합니다.", ShadowToast.getTextOfLatestToast());

        // Twenty values, 15 colours and then five others, printed by Arrays.toString in the same
        // bracketed form as an export. The import still refuses it, and the last check shows
        // nothing was stored.
        String[] theme = new String[20];
        Arrays.fill(theme, 0, 15, "123abc");
        theme[15] = "true"; theme[16] = "2f"; theme[17] = "4f"; theme[18] = "false"; theme[19] = "gray";
        clipboard.setPrimaryClip(ClipData.newPlainText("theme", Arrays.toString(theme)));
        click(screen, "import_user_theme");
        assertEquals("[]를 포함하여 코드를 제대로 가져왔는지 확인하세요. 가져오기를 중단합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(!prefs.contains("user_theme_background_color"));
    }

    @Test
    public void colourDialogHelperFillsTheCode() {
        // Stored before the screen opens so the preference icon is drawn from it. "ff0000" with
        // full alpha added is the pixel 0xffff0000.
        prefs.edit().putString("user_theme_key_preview_color", "ff0000").apply();
        PrefsKeyboardUserThemeSetting screen = open(PrefsKeyboardUserThemeSetting.class);
        BitmapDrawable icon = (BitmapDrawable) screen.findPreference("user_theme_key_preview_color").getIcon();
        assertEquals(0xffff0000, icon.getBitmap().getPixel(0, 0));

        click(screen, "user_theme_key_preview_color");
        AlertDialog dialog = (AlertDialog) dialogOf(screen);
        EditText edit = dialog.findViewById(android.R.id.edit);
        // The helper button is looked up among the views around the dialog's EditText.
        Button helper = Ime.find((View) edit.getParent(), Button.class);
        assertEquals("색상 코드 도우미", helper.getText().toString());
        helper.performClick();
        Ime.idle();
        GridView grid = Ime.find(dialog.getWindow().getDecorView(), GridView.class);
        // 216 is 6 × 6 × 6 levels per channel, in steps of 51 from 0 to 255.
        assertEquals(216, grid.getAdapter().getCount());
        // Palette entry 7 is r 0, g 51, b 51.
        grid.performItemClick(null, 7, 7);
        // 51 is 0x33, so entry 7 fills in 003333.
        assertEquals("003333", edit.getText().toString());
        // After a choice, the palette grid has been removed from the dialog.
        assertTrue(grid.getParent() == null);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ime.idle();
        assertEquals("003333", prefs.getString("user_theme_key_preview_color", null));
        // Index 13 of userThemeValues holds the key preview colour.
        assertEquals("003333", KerKeyboardService.userThemeValues[13]);
    }

    @Test
    public void favouriteEmojiDialogStoresUpTo150Characters() {
        PrefsKeyboardUserCustom screen = open(PrefsKeyboardUserCustom.class);
        click(screen, "my_favorite_emoji_setting");
        AlertDialog dialog = (AlertDialog) dialogOf(screen);
        EditText edit = dialog.findViewById(android.R.id.edit);
        StringBuilder emoji = new StringBuilder();
        // 80 copies of one emoji, stored as a surrogate pair each, give 160 chars. The stored text
        // is cut to the first 150 chars, which is 75 whole emoji, so no pair is split.
        for (int i = 0; i < 80; i++) emoji.append("\uD83D\uDE00");
        edit.setText(emoji);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ime.idle();
        String stored = prefs.getString("my_favorite_emoji_setting", null);
        assertEquals(emoji.substring(0, 150), stored);
        assertEquals(stored, KerKeyboardService.favoriteEmojiSetting);
        assertTrue(SettingsActivity.favoriteEmojiChanged);
    }

    @Test
    public void secondLanguageListHoldsTheEnabledInputMethods() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Set before the screen opens because the list entries come from the enabled input methods
        // when the screen is built.
        shadowOf(imm).setEnabledInputMethodInfoList(Arrays.asList(
                new InputMethodInfo("com.example.en", "com.example.en.Ime", "영어 자판", null),
                new InputMethodInfo("com.example.voice", "com.example.voice.Ime", "음성 입력", null)));
        ListPreference list = open(PrefsAboutLanguage.class).findPreference("set_my_second_language");
        CharSequence[] names = {"영어 자판", "음성 입력"};
        assertArrayEquals(names, list.getEntries());
        // Entries and entry values are both the labels, so the chosen label is what gets stored
        // and passed to the service.
        assertArrayEquals(names, list.getEntryValues());
        list.setValue("음성 입력");
        Ime.idle();
        assertEquals("음성 입력", KerKeyboardService.secondLanguageName);
    }
}
