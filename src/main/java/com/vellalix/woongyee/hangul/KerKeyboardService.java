/*
 * Runs a soft keyboard input method that composes Korean syllables from jamo and switches among
 * Korean, English, symbol, number and arrow layouts. It also composes Korean from a hardware
 * keyboard. Most preferences are read once, in onCreate and loadSettings, into public static
 * fields. onInitializeInterface then builds the keyboards from those values, and onCreateInputView
 * inflates the view and picks the starting layout. Touch keys arrive through onPress, onKey and
 * onRelease: onKey either handles a function code or routes a character by the current layout, and
 * Korean jamo go through commitComposed, which drives the composer and the editor's composing text
 * together. When autotext is on, typing '..' starts capturing a word that is looked up as a
 * shortcut in the user dictionary and shown in the suggestion strip.
 */
package com.vellalix.woongyee.hangul;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.UserDictionary;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the input method and as the key listener for the main keyboard view, the emoji view
 * and the one-handed side view. onCreateInputView wires all three to call onPress, onKey, onText,
 * onRelease and onMoveEvent on this object.
 */
public class KerKeyboardService extends InputMethodService
        implements KeyboardBaseView.OnKeyboardActionListener {

    private static String TAG = "KerKeyboardService";

    private InputViewFrame inputViewFrame;
    private SuggestionStripView suggestionStrip;

    /**
     * Placeholder for the one-handed side panel. It is inflated only in portrait one-handed mode
     * and hidden again by the -6 and -7 keys.
     */
    private ViewStub sideViewStub;
    private MainKeyboardView keyboardView;
    /**
     * The layout now shown. onKey compares it by identity with the fields below to decide how to
     * treat a code. It is refreshed from keyboardView.getKeyboard() after most switches so that
     * both agree.
     */
    private Keyboard currentKeyboard;
    /**
     * All six keyboards are rebuilt on every onInitializeInterface, so identity checks only hold
     * against the set built most recently.
     */
    private KoreanKeyboard koreanKeyboard;
    private KoreanKeyboard englishKeyboard;
    private KoreanKeyboard symbolsKeyboard;
    private KoreanKeyboard symbolsShiftKeyboard;
    private KoreanKeyboard numbersKeyboard;
    private KoreanKeyboard arrowsKeyboard;
    /**
     * The Korean or English layout to return to after leaving symbols, numbers, arrows or the
     * emoji panel. The -204 key goes back to it from any other layout.
     */
    private Keyboard previousKeyboard;

    /**
     * Function keys use negative codes. These six are final fields set from constants, so they can
     * serve as case labels in the switch statements below.
     */
    private final int codeInputPicker = -3;
    private final int codeSettings = -4;
    private final int codeLanguageSwitch = -12;
    private final int codeNumbersMode = -14;
    private final int codeArrowsMode = -15;
    private final int codeHanjaConvert = -212;

    /**
     * Captured in onStartInput and reused by most handlers. It can be null, which onKey checks
     * before doing anything else.
     */
    private InputConnection inputConnection;
    private CompatJamoMapper koreanMapper;
    private VoiceInputHelper voiceHelper;
    private DictionaryQuery dictQuery;

    /**
     * Holds the syllable being composed. The delete handler reads its parts through getBuffer and
     * rewinds it with restore.
     */
    private HangulComposer composer = new HangulComposer();

    private Vibrator vibrator;
    private AudioManager audioManager;

    /**
     * For hardware input, modeOff means letter keys are mapped to jamo and composed, and modeOn
     * lets them pass through to default handling. The hardware language shortcut in onKeyDown
     * toggles between the two.
     */
    private final int modeOff = 0, modeOn = 1;
    /**
     * prevStep is the last swipe step reached since the key press, and onPress resets it to 0.
     * swipeStepPx is the drag length of one step, set in onCreate.
     */
    private int inputMode = modeOff, prevStep, swipeStepPx;
    /**
     * Selection bounds last reported by onUpdateSelection. The -421 and -422 keys use them to
     * extend the selection by one character.
     */
    private int cursorStart, cursorEnd;

    /**
     * Settings are kept as public statics so other classes can read them without a reference to
     * the service. Most are filled from preferences in onCreate and loadSettings.
     */
    public static boolean splitLandscape = true, englishSplitLandscape = true;
    public static boolean splitPortrait, englishSplitPortrait;
    public static boolean secondLanguageOn, autotextOn, recreateInputView, reinitInputView,
            oneHandedMode, doubleSpacePeriod, swipeLanguageChange, swipeSsangjaumOn,
            tearOffIntelligent, widenKeyboardEdge, widenKeyBorder, shortcutEmojiKeyboard,
            keyPreviewOn, keyPreviewAnimationOn, fixPreviewPosition, passwordMode, rawTextMode;
    /**
     * Feature switches read once in onCreate. hardwareKeyboardPresent is recomputed in every
     * onInitializeInterface.
     */
    public static boolean swipeDownSymbol, swipeUpCaps, bottomRowOn, bottomRowSwapKorSym,
            bottomRowAdvanced, tearOffFastTyping, timeoutChoseongSsangjaum,
            hangulLabelOnEnglish, vibrateOn, hapticOn, shortenBackspace, oneHandedSpecialized,
            disableFullscreenLandscape, englishLabelAlways, soundOn, userMoumOn,
            userSymbolRow, userNumberRow, arrangeMoumRight, decreaseSpacebarHeight,
            useLongpressRepeat, popupEditingEnabled, hardwareKeyboardPresent;

    /**
     * Pixel sizes derived from dp preferences in loadSettings. While one-handed mode is on in
     * portrait, applyLayout replaces keyHeight, verticalGap, the side paddings, paddingBottom and
     * labelSizePercent with scaled values.
     */
    public static int oneHandedPaddingBottom, keyHeight, keyHeightLandscape, userExtensionRowHeight;
    public static int strokeWidth = 2, paddingLeft, labelSizePercent = 100, paddingLeftLandscape, paddingRightLandscape,
            paddingRight, keyCornerRadius, paddingTop, paddingBottom, paddingBottomLandscape,
            verticalGap, keyGap, soundType, keyDelay, hintOffset, serviceFlags;
    /**
     * The timeouts and swipe thresholds are parsed in onCreate. The thresholds are converted from
     * dp to pixels with the screen density.
     */
    public static int defaultLanguage, halfVerticalGap, halfKeyGap,
                      timeoutSsangjaum = 200, timeoutLongpress = 400, swipeSpacebarSensitivityPx,
                      popupSwipeThreshold, tapSlopPx, spacebarLongpressAction, oneHandedScale;
    public static float splitPortraitWidth = 9, splitLandscapeWidth = 9,
                 englishSplitPortraitWidth = 9, englishSplitLandscapeWidth = 9, keySoundVolume = 0.6f;
    /**
     * vibrateDuration is the millisecond length passed to the vibrator.
     */
    public static long keyPreviewAnimationTimeout, vibrateDuration;
    /**
     * String settings read in onCreate. secondLanguageName is matched against input method labels,
     * dateFormat is a SimpleDateFormat pattern, and searchUrlFormat is a String.format pattern for
     * the search key.
     */
    public static String secondLanguageName, dateFormat, searchUrlFormat, userMoumSetting,
            handSide, longpressRepeatKeys, shadowType = "darkGray", koreanKeyboardType, keyboardTheme,
            popupNumbersKorean, popupNumbersEnglish, favoriteEmojiSetting, symbolRowString,
            bottomRowXml, bottomRowModeType;

    /**
     * composing is true while the editor holds composing text built by the composer. It is cleared
     * once that text is finished.
     */
    public static boolean landscape = false, composing = false, userShadowOn = false, capsLocked;
    /**
     * Fixed lengths. onCreate reads one preference per slot, with defaults taken from
     * SettingsActivity arrays at the same index.
     */
    public static String[] templateWords = new String[11], userThemeValues = new String[15];
    /**
     * favoriteTexts and popupCharacters are loaded through PreferenceHelper in onCreate.
     * popupCharacters keeps its empty list if that load throws.
     */
    public static List<String> favoriteTexts, popupCharacters = new ArrayList<>();

    public static int vibrationAmplitude;

    private int lastInputType;
    /**
     * Candidate list for the strip. queryDictionary puts the typed word at index 0, an exact
     * shortcut hit is inserted at index 1, and other prefix matches follow.
     */
    private ArrayList<String> suggestions = new ArrayList<>();
    /**
     * True from the '..' trigger until a key that ends capture. While it is set, typed characters
     * are mirrored into wordBuffer.
     */
    private boolean wordCaptureActive;
    /**
     * Mirror of the word typed after '..'. commitSuggestion relies on its length to know how much
     * text to delete.
     */
    private StringBuilder wordBuffer = new StringBuilder();
    private boolean inputBound;
    /**
     * Package of the focused app, set in onStartInput and used for the per-app workarounds below.
     */
    private String packageName;

    /**
     * Returns the editor's current selection; flag 0 asks for the text without styles.
     */
    public CharSequence getSelectedText() {
        return inputConnection.getSelectedText(0);
    }

    /**
     * The flag is set before the rebuild so that onInitializeInterface, which runs inside
     * rebuildInputView, applies the scaled layout, and so that onCreateInputView inflates the side
     * panel.
     */
    public void enableOneHanded() {
        oneHandedMode = true;
        applyLayout(PreferenceManager.getDefaultSharedPreferences(this), getResources(), oneHandedScale);

        rebuildInputView();
    }

    /**
     * Reloads the normal sizes from preferences, undoing what applyLayout changed. This includes
     * the portrait split flags that applyLayout had switched off.
     */
    public void disableOneHanded() {
        oneHandedMode = false;
        loadSettings(PreferenceManager.getDefaultSharedPreferences(this), getResources());
        rebuildInputView();
    }

    /**
     * Shrinks the keyboard for one-handed use in portrait by scaling heights and padding the side
     * away from the hand. In landscape it only reloads the normal settings, so one-handed scaling
     * never applies there. Example: scale 85 on a 1080 px wide screen with a right hand gives
     * paddingLeft = round(1080 * 0.15) = 162, paddingRight equal to the side padding dimension,
     * and keyHeight at 85% of the key_height dimension.
     */
    private void applyLayout(SharedPreferences prefs, Resources res, int scalePercent) {
        if (landscape) {
            loadSettings(prefs, res);
        } else {
            float scale = (float) scalePercent / 100f;
            int screenWidth = res.getDisplayMetrics().widthPixels;
            int fullKeyH = res.getDimensionPixelOffset(R.dimen.key_height);
            int fullVGap = res.getDimensionPixelOffset(R.dimen.keyboard_vertical_gap);
            int sideW = res.getDimensionPixelOffset(R.dimen.one_handed_mode_keyboard_side_padding);

            // Scaled from the resource dimension, not from the user's key height preference.
            keyHeight = Math.round(fullKeyH * scale);

            // 한손 강제 적용 시 사용자 확장 키 줄 높이도 기본값(80px)으로 고정
            userExtensionRowHeight = 80;
            verticalGap = Math.round(fullVGap * scale);

            // The one-handed bottom padding comes from its own preference, which loadSettings has
            // already loaded.
            paddingBottom = oneHandedPaddingBottom;
            // Any handSide other than "left" is laid out as a right hand here.
            if (handSide.equals("left")) {
                paddingLeft = sideW;
                paddingRight = Math.round(screenWidth * (1.0f - scale));
            } else {
                paddingLeft = Math.round(screenWidth * (1.0f - scale));
                paddingRight = sideW;
            }

            labelSizePercent = scalePercent; // 키 글자 크기도 스케일에 맞게 조절

            // Split layouts are switched off while one-handed in portrait. disableOneHanded
            // restores them through loadSettings.
            if (splitPortrait) splitPortrait = false;
            if (englishSplitPortrait) englishSplitPortrait = false;
        }
    }

    /**
     * Reads size and split settings, which are stored as strings, and converts dp values to
     * pixels. Float.parseFloat accepts the trailing f in defaults such as "50f". A stored value
     * that is not a number throws NumberFormatException to the caller. userExtensionRowHeight and
     * labelSizePercent are used as read, with no dp conversion.
     */
    private void loadSettings(SharedPreferences prefs, Resources res) {
        keyHeight = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("key_height", "50f")));
        keyHeightLandscape = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("key_height_landscape_mode", "35f")));
        userExtensionRowHeight = Integer.parseInt(prefs.getString("key_height_user_extension_row", "80"));
        labelSizePercent = Integer.parseInt(prefs.getString("key_label_size_percent", "100"));
        strokeWidth = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("user_theme_stroke_width", "2f")));
        keyCornerRadius = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("user_theme_key_corner_radius", "4f")));
        paddingLeft = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("keyboard_padding_left", "0f")));
        paddingLeftLandscape = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("keyboard_padding_left_landscape_mode", "0f")));
        paddingRight = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("keyboard_padding_right", "0f")));
        paddingRightLandscape = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("keyboard_padding_right_landscape_mode", "0f")));
        paddingTop = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("keyboard_padding_top", "2f")));
        paddingBottom = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("keyboard_padding_bottom", "6f")));
        paddingBottomLandscape = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("keyboard_padding_bottom_landscape_mode", "6f")));
        oneHandedPaddingBottom = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("one_handed_kbd_padding_bottom", "50f")));
        verticalGap = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("vertical_gap", "7f")));
        keyGap = DimensionUtils.dpToPx(res, Float.parseFloat(prefs.getString("key_gap", "0f")));
        // Integer division, so an odd gap loses a pixel: a 7 px gap gives 3.
        halfKeyGap = keyGap / 2;
        halfVerticalGap = verticalGap / 2;

        splitPortrait = prefs.getBoolean("keyboard_split_on_portrait_mode", false);
        splitLandscape = prefs.getBoolean("keyboard_split_on_landscape_mode", true);
        splitPortraitWidth = Float.parseFloat(prefs.getString("split_keyboard_setting_portrait_mode", "9f"));
        splitLandscapeWidth = Float.parseFloat(prefs.getString("split_keyboard_setting_landscape_mode", "9f"));

        englishSplitPortrait = prefs.getBoolean("english_keyboard_split_on_portrait_mode", false);
        englishSplitLandscape = prefs.getBoolean("english_keyboard_split_on_landscape_mode", true);
        englishSplitPortraitWidth = Float.parseFloat(prefs.getString("split_english_keyboard_setting_portrait_mode", "9f"));
        englishSplitLandscapeWidth = Float.parseFloat(prefs.getString("split_english_keyboard_setting_landscape_mode", "9f"));

        // Any stored value is accepted. Only "left" gets special treatment in applyLayout and
        // onCreateInputView.
        handSide = prefs.getString("select_left_right_hand", "right");
        // A percentage: 85 means the one-handed board uses 85% of the normal size.
        oneHandedScale = Integer.parseInt(prefs.getString("one_handed_mode_keyboard_scale", "85"));

    }

    /**
     * Feeds one jamo to the composer and applies its answer to the editor. next holds {code,
     * action, ch}. Action -1 deletes the character before the cursor and composes code in its
     * place, and 0 replaces the composing text with code. Action 1 finishes and commits code
     * outright, and 2 finishes the current syllable and starts composing code. Action 3 rewrites
     * the current syllable as ch, finishes it, then starts composing code. Any other action only
     * shows an error toast.
     */
    private void commitComposed(InputConnection ic, int key) {
        int[] next = composer.feed(key);
        int code = next[0], action = next[1], ch = next[2];
        // Set before dispatching. Action 1 is the only one that leaves nothing composing, so it
        // alone clears the flag.
        composing = true;
        if (action == -1) {
            ic.deleteSurroundingText(1, 0);
            ic.setComposingText(String.valueOf((char) code), 1);
        } else if (action == 0) {
            ic.setComposingText(String.valueOf((char) code), 1);
        } else if (action == 1) {
            ic.finishComposingText();
            ic.commitText(String.valueOf((char) code), 1);
            composing = false;
        } else if (action == 2) {
            ic.finishComposingText();
            ic.setComposingText(String.valueOf((char) code), 1);
        } else if (action == 3) {
            ic.setComposingText(String.valueOf((char) ch), 1);
            ic.finishComposingText();
            ic.setComposingText(String.valueOf((char) code), 1);
        } else {
            Toast.makeText(this, "화면 출력 조합 중 error!", Toast.LENGTH_SHORT).show();
        }
        // wordBuffer follows the same actions so it matches the text after '..'. Action 0 replaces
        // its last character, 1 and 2 append, and 3 rewrites the last character as ch before
        // appending code. Action -1 leaves the buffer as it is.
        if (wordCaptureActive) {
            if (action == 0) {
                if (wordBuffer.length() > 0) {
                    wordBuffer.replace(wordBuffer.length() - 1, wordBuffer.length(), String.valueOf((char) code));
                } else if (wordBuffer.length() == 0) {
                    wordBuffer.append(String.valueOf((char) code));
                }
            } else if (action == 1 || action == 2) {
                wordBuffer.append(String.valueOf((char) code));
            } else if (action == 3) {
                if (wordBuffer.length() > 0) {
                    wordBuffer.replace(wordBuffer.length() - 1, wordBuffer.length(), String.valueOf((char) ch));
                }
                wordBuffer.append(String.valueOf((char) code));
            }
        }
    }

    private int[] getComposerBuffer() {
        return composer.getBuffer();
    }

    /**
     * Decides whether a key must end the current Korean composition before onKey handles it. This
     * applies only on the Korean layout while composing. Delete and compatibility jamo (12593 to
     * 12643) keep the composition open, the listed function keys, Enter and space close it, and
     * any other code keeps it open.
     */
    private boolean isComposeBreaker(int primaryCode) {
        if ((currentKeyboard != koreanKeyboard) || (!composing))
            return false;
        if (primaryCode == -67)
            return false;
        // compatibility jamo keep composing
        if (12593 <= primaryCode && primaryCode <= 12643)
            return false;
        switch (primaryCode) {
            case -1009:// Clipboard
            case -510:
            case -504:// Select All
            case -279:// Paste
            case -278:// Copy
            case -277:// Cut
            case -231:// Voice Input
            case codeHanjaConvert:// Hanja
            case -204:// Korean / English
            case -112:// Forward Delete
            case -94:// EmojiView
            case -63:// Symbol Keyboard
            case -22://	▷
            case -21://	◁
            case codeArrowsMode:// Arrow Keyboard
            case codeNumbersMode:// Numeric Keyboard
            case codeLanguageSwitch:// Language ChangeKey
            case -9:// Print Date
            case codeSettings:// Settings
            case codeInputPicker:// InputPicker
            case '\n':// Enter
            case ' ':
                return true;
        }
        return false;
    }

    /**
     * Created on first use and kept for later voice requests.
     */
    private VoiceInputHelper getVoiceHelper() {
        if (voiceHelper == null) {
            voiceHelper = new VoiceInputHelper(this);
        }
        return voiceHelper;
    }

    /**
     * Keys that move the cursor or insert whitespace. In hardware Korean mode these end the
     * composition before the key gets default handling.
     */
    private boolean isNavigationKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_TAB:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_PAGE_UP:
            case KeyEvent.KEYCODE_PAGE_DOWN:
            case KeyEvent.KEYCODE_MOVE_HOME:
            case KeyEvent.KEYCODE_MOVE_END:
                return true;
        }
        return false;
    }

    /**
     * Uses an amplitude one-shot on API 26 and up, and the duration-only call below that.
     * createOneShot rejects a non-positive duration, or an amplitude outside 1 to 255 other than
     * the default value. Any such exception ends in a toast instead of a vibration.
     */
    private void vibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // since API 26
            try {
                // O 이상에서만 제공되는 기능이므로 조건부 호출
                vibrator.vibrate(VibrationEffect.createOneShot(vibrateDuration, vibrationAmplitude));
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "이 폰은 오레오의 진동 기능을 제공하지 않습니다. 시스템 기본값을 사용하세요.", Toast.LENGTH_LONG).show();
            }
        } else { // below API 26
            vibrator.vibrate(vibrateDuration);
        }
    }

    /**
     * Code 0 gives no feedback. With haptics on, the view's keyboard-tap feedback is used even
     * past the global setting, and the vibrator is skipped. Otherwise the vibrator runs for
     * vibrateDuration.
     */
    public void hapticFeedback(int primaryCode) {
        if (vibrateOn) {
            if (primaryCode == 0)
                return;
            if (hapticOn) {
                if (keyboardView != null)
                    keyboardView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP,
                            HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
                return;
            }
            vibrate();
        }
    }

    /**
     * Ends word capture on space, Enter, the four arrow codes, the language key or the symbol key.
     * It also ends capture once the buffer holds more than four characters, so a fifth character
     * stops it.
     */
    private boolean shouldClearWordBuffer(int primaryCode) {
        if (primaryCode == 32 || primaryCode == -21 || primaryCode == -22 || primaryCode == 10
                || primaryCode == -204 || primaryCode == -63 || primaryCode == -19 || primaryCode == -20) {
            return true;
        }
        return wordBuffer.length() > 4;
    }

    /**
     * A service is not an activity, so starting an activity from it needs FLAG_ACTIVITY_NEW_TASK.
     */
    private void openSettings() {
        Intent intent = new Intent();
        intent.setClass(this, SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Rebuilds the keyboards from the current statics, then creates a fresh view that
     * onCreateInputView sets up with those new keyboards, then refreshes whether the view is
     * shown.
     */
    private void rebuildInputView() {
        onInitializeInterface();
        setInputView(onCreateInputView());
        updateInputViewShown();
    }

    private CompatJamoMapper getKoreanMapper() {
        if (koreanMapper == null) koreanMapper = new CompatJamoMapper();
        return koreanMapper;
    }

    /**
     * Hardware language toggle: Shift+Space, Meta+Space, or any of the listed raw key codes.
     */
    private boolean isLanguageShortcut(int keyCode, KeyEvent event) {
        if (event.isShiftPressed() && keyCode == KeyEvent.KEYCODE_SPACE)
            return true;
        if (event.isMetaPressed() && keyCode == KeyEvent.KEYCODE_SPACE)
            return true;
        if (keyCode == 218 || keyCode == 58)
            return true;
        if (keyCode == 1005) return true;
        if (keyCode == 227) return true;
        if (keyCode == 265) return true;
        return false;
    }

    /**
     * Starts a user-dictionary lookup for shortcuts that begin with the captured word. It does
     * nothing unless capture is active and the buffer is non-empty. The typed word goes first in
     * suggestions right away, and matches are added by the callback built in
     * onCreateCandidatesView. Example: the buffer "ab" gives the pattern "ab%", which matches the
     * shortcuts "ab" and "abc", with the most frequent first.
     */
    private void queryDictionary() {
        if (!wordCaptureActive || wordBuffer.length() <= 0)
            return;
        suggestions.clear();
        suggestions.add(wordBuffer.toString());
        String[] cols = {UserDictionary.Words.WORD,
                UserDictionary.Words.SHORTCUT};
        String[] args = {wordBuffer.toString() + "%"};
        dictQuery.startQuery(
                0, null,
                UserDictionary.Words.CONTENT_URI, cols,
                UserDictionary.Words.SHORTCUT + " LIKE ?", args,
                UserDictionary.Words.FREQUENCY + " DESC");
    }

    /**
     * Returns the id of the enabled input method whose display label equals keyword exactly, or
     * null when none matches.
     */
    private String findInputMethodId(String keyword) {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> methodInfos = imm.getEnabledInputMethodList();
        for (InputMethodInfo el : methodInfos) {
            String label = el.loadLabel(getPackageManager()).toString();
            if (label.equals(keyword)) {
                return el.getId();
            }
        }
        return null; // 해당하는 입력기가 없다면 null 반환
    }

    /**
     * Performs editing actions for negative function codes by sending key events or context-menu
     * actions to ic. A case that fails a precondition sets msg and breaks to the single toast at
     * the end, while a case that succeeds returns. Codes not listed do nothing.
     */
    private void handleSpecialKey(InputConnection ic, int primaryCode) {
        if (ic == null) {
            Toast.makeText(this, "입력화면을 터치해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        // The selection is read once up front. Search, share, copy and cut need it to be
        // non-empty.
        CharSequence sel = ic.getSelectedText(0);
        // The down and up events below use this time both as down time and as event time.
        long eventTime = SystemClock.uptimeMillis();
        String msg;
        KeyEvent keyEvent;

        switch (primaryCode) {
            case -1009: // open the manufacturer's clipboard
                // Opens a manufacturer clipboard. One brand gets a raw key event whose code
                // depends on the API level, and another is reached by reflection on a system
                // class. On other devices only the toast is shown.
                if ("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        msg = "이 기능은 킷캣 이상에서 지원합니다.";
                        break;
                    }
                    int keyCode;
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
                        keyCode = 232;
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
                        keyCode = 269;
                    } else {
                        // On later API levels the key code is the negated code, 1009.
                        keyCode = -primaryCode;
                    }
                    inputConnection.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN,
                            keyCode, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD));
                    return;
                }
                if ("LGE".equalsIgnoreCase(Build.MANUFACTURER)) {
                    // The class is loaded by name, so any failure in loading, constructing or
                    // invoking it ends in the toast.
                    try {
                        Class<?> clipClass = getClassLoader().loadClass("com.lge.systemservice.core.CliptrayManager");
                        Constructor<?> constructor = clipClass.getConstructor(Context.class);
                        Object cliptray = constructor.newInstance(this);
                        Method showCliptray = clipClass.getMethod("showCliptray");
                        showCliptray.invoke(cliptray);
                        return;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        msg = "이 엘지폰에서는 클립보드 불러오기 기능을 사용할 수 없습니다.";
                        break;
                    }
                }
                msg = "이 기능은 제조사 클립보드가 있는 삼성과 엘지폰만 지원합니다.";
                break;

            case -721:
            case -722:
                // Sends Ctrl+Shift with key code (-code) - 700 as a down and an up event: -721
                // gives 21 and -722 gives 22.
                ic.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN,
                        (-primaryCode) - 700, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON));
                ic.sendKeyEvent(new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP,
                        (-primaryCode) - 700, 0, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON));
                return;

            case -506: // search the selected text
                if (TextUtils.isEmpty(sel)) {
                    msg = "먼저 검색할 내용을 영역으로 선택하세요.";
                    break;
                }
                String keyword = sel.toString();
                // The setting must hold a format containing %s, which receives the selected text, encoded.
                String url = String.format(searchUrlFormat, Uri.encode(keyword));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Opens the filled-in address with whatever app handles ACTION_VIEW for it.
                intent.setData(Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;

            case -505: // share the selected text
                if (TextUtils.isEmpty(sel)) {
                    msg = "먼저 공유할 내용을 영역으로 선택하세요.";
                    break;
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // The selection is passed as the shared text, and the chooser lets the user pick
                // the receiving app.
                shareIntent.putExtra(Intent.EXTRA_TEXT, sel);
                shareIntent.setType("text/plain");
                Intent chooser = Intent.createChooser(shareIntent, "공유하기"); // 대화 상자의 타이틀
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooser);
                return;

            case -504: // select all
            case -279: // paste
            case -278: // copy
            case -277: // cut
                // The package check picks Ctrl+key events for some packages and context-menu
                // actions for the rest. Copy is the one action that does not return in either
                // branch, so it reaches the "copied" toast below, while the others return right
                // after their action.
                if (!TextUtils.isEmpty(packageName) && packageName.contains(".microsoft")) {
                    // Microsoft apps get Ctrl shortcuts instead of context menu actions
                    if (primaryCode == -504) {
                        sendSystemKey(ic, KeyEvent.KEYCODE_A);
                        return;
                    } else if (primaryCode == -279) {
                        sendSystemKey(ic, KeyEvent.KEYCODE_V);
                        return;
                    } else if (primaryCode == -278) {
                        sendSystemKey(ic, KeyEvent.KEYCODE_C);
                    } else {
                        sendSystemKey(ic, KeyEvent.KEYCODE_X);
                        return;
                    }
                } else {
                    if (primaryCode == -504) {
                        ic.performContextMenuAction(android.R.id.selectAll);
                        return;
                    } else if (primaryCode == -279) {
                        ic.performContextMenuAction(android.R.id.paste);
                        return;
                    } else if (primaryCode == -278) {
                        if (TextUtils.isEmpty(sel)) {
                            msg = "먼저 복사할 내용을 영역으로 선택하세요.";
                            break;
                        }
                        ic.performContextMenuAction(android.R.id.copy);
                    } else {
                        if (TextUtils.isEmpty(sel)) {
                            msg = "먼저 잘라낼 내용을 영역으로 선택하세요.";
                            break;
                        }
                        ic.performContextMenuAction(android.R.id.cut);
                        return;
                    }
                }
                msg = "복사되었습니다.";
                break;

            case -422: // extend the selection to the right
            case -421: // extend the selection to the left
                // Extends the selection by one character. For the packages matched above it sends
                // Shift with key code (-code) - 400, that is 21 for -421 and 22 for -422.
                // Otherwise it moves the start left or the end right, using the bounds saved by
                // onUpdateSelection, and never moves the start below 0.
                if (!TextUtils.isEmpty(packageName) && packageName.contains(".microsoft")) {
                    keyEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN,
                            (-primaryCode) - 400, 0, KeyEvent.META_SHIFT_ON);
                    ic.sendKeyEvent(keyEvent);
                    keyEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP,
                            (-primaryCode) - 400, 0, KeyEvent.META_SHIFT_ON);
                    ic.sendKeyEvent(keyEvent);
                    return;
                }
                if (primaryCode == -421) {
                    if (cursorStart - 1 < 0)
                        return;
                    ic.setSelection(cursorStart - 1, cursorEnd);
                }
                if (primaryCode == -422) {
                    ic.setSelection(cursorStart, cursorEnd + 1);
                }
                return;

            case -123: // END
            case -122: // HOME
            case -112: // Forward_Delete
            case -93: // PageDown
            case -92: // PageUp
            case -61: // TAB
            case -22: // ▷
            case -20: // ▼
            case -19: // ▲
                // The key code is the negated code, so -61 sends 61 and -19 sends 19.
                sendDownUpKeyEvents(-primaryCode);
                return;

            case -21: // ◁
                // Left moves only when there is text before the cursor, so at the start of the
                // field nothing is sent.
                if (!TextUtils.isEmpty(ic.getTextBeforeCursor(1, 0)))
                    sendDownUpKeyEvents(-primaryCode);
                return;

            // Ctrl shortcuts
            case -521:
            case -522:
            case -523:
            case -524:
            case -525:
            case -526:
            case -527:
            case -528:
            case -529:
            case -530:
            case -531:
            case -532:
            case -533:
            case -534:
            case -535:
            case -536:
            case -537:
            case -538:
            case -539:
            case -540:
            case -541:
            case -542:
            case -543:
            case -544:
            case -545:
            case -546:
            case -547:
            case -548:
            case -549:
            case -550:
            case -551:
            case -552:
            case -553:
            case -554:
            case -622:
            case -623:
                // Ctrl shortcuts use key code (-code) - 500: -529 gives 29, -554 gives 54 and -622
                // gives 122.
                keyEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN,
                        (-primaryCode) - 500, 0, KeyEvent.META_CTRL_ON);
                ic.sendKeyEvent(keyEvent);
                keyEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP,
                        (-primaryCode) - 500, 0, KeyEvent.META_CTRL_ON);
                ic.sendKeyEvent(keyEvent);
                return;

            default:
                return;
        }
        // Reached only through break, after msg has been set.
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lists hanja candidates in a dialog attached to the keyboard's window. Each entry is built by
     * findHanja with its first field first, so charAt(0) is the character committed on click.
     * onKey deleted the syllable before opening the dialog, so the pick takes its place. The
     * dialog is shown only when the keyboard view exists, because its window token is needed to
     * attach it.
     */
    private void showCandidateDialog(final String[] candidates) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.AlertDialogCustom));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.simple_list_item_2, candidates);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (which >= 0) {
                    // candidate click
                    final InputConnection ic = getCurrentInputConnection();
                    if (ic == null)
                        return;
                    final char selectedHanja = candidates[which].charAt(0);
                    ic.commitText(String.valueOf(selectedHanja), 1);
                    // The composer is cleared because the committed hanja ends any syllable it was
                    // tracking.
                    composer.reset();
                }
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (keyboardView != null && lp != null) {
            // The dialog borrows the keyboard view's window token and is typed as an attached
            // dialog, since the service has no activity window to host it.
            lp.token = keyboardView.getWindowToken();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.setAttributes(lp);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            alertDialog.show();
        }
    }

    /**
     * Shows items in a grid dialog at the bottom of the screen. A tap commits the item and leaves
     * the grid open. A long press commits it, leaves the symbol layout through -204, and closes
     * the dialog. The size is set after show(): as tall as the keyboard, or wrapped to its content
     * when there are fewer than 30 items.
     */
    private void showEmojiGrid(final String[] data) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        GridView gridView = (GridView) getLayoutInflater().inflate(R.layout.emoji_gridview, null);
        gridView.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_2, data));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                KerKeyboardService.this.playKeySound(49);
                inputConnection.commitText(data[position], 1);
            }
        });
        builder.setView(gridView);
        final AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (keyboardView != null && lp != null) {
            lp.token = keyboardView.getWindowToken();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.show();
            // These attributes are changed after show() and take effect when setAttributes writes
            // them back below.
            lp.gravity = Gravity.BOTTOM;
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = keyboardView.getHeight();
            if (data.length < 30) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            window.setAttributes(lp);

            // The long-press handler is set only when the dialog is actually shown.
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                    KerKeyboardService.this.playKeySound(49);
                    inputConnection.commitText(data[position], 1);
                    // pop back from the symbol keyboard
                    if (currentKeyboard == symbolsKeyboard)
                        onKey(-204, null);
                    dialog.dismiss();
                    return true;
                }
            });
        }
    }

    /**
     * Looks up hanja for one syllable in resource arrays of comma-separated entries. The array is
     * chosen by whether the syllable's code point is below that of '아'. Every entry whose third
     * field equals keyword is returned as its first three fields joined by spaces. Any exception,
     * such as an entry with fewer than three fields, shows a toast and returns the matches found
     * so far.
     */
    private ArrayList<String> findHanja(String keyword) {
        ArrayList<String> candidates = new ArrayList<>();
        try {
            String[] hanjaSet;
            // the hanja table is split in two halves at '아'
            if (Character.codePointAt(keyword, 0) < Character.codePointAt("아", 0)) {
                hanjaSet = getResources().getStringArray(R.array.hanja_set_1st);
            } else {
                hanjaSet = getResources().getStringArray(R.array.hanja_set_2nd);
            }
            for (String entry : hanjaSet) {
                String[] fields = entry.split(",");
                if (fields[2].equals(keyword)) {
                    candidates.add(fields[0] + " " + fields[1] + " " + fields[2]);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "한자 변환시 오류", Toast.LENGTH_SHORT).show();
        }
        return candidates;
    }

    /**
     * Only the listed consonants have symbols. Any other jamo, including compound finals
     * within ㄱ..ㅎ, returns null.
     */
    private String[] getJamoSymbols(Character c) {
        // Each case reads one resource string of symbols for that consonant. The hex case labels
        // are compatibility jamo code points.
        String symbols = null;

        // symbols
        switch (c) {
            case 0x3131:// ㄱ
                symbols = getResources().getString(R.string.ks_symbol_kiyeok);
                break;
            case 0x3132:// ㄲ
                symbols = getResources().getString(R.string.ks_symbol_ssangkiyeok);
                break;
            case 0x3134:// ㄴ
                symbols = getResources().getString(R.string.ks_symbol_nieun);
                break;
            case 0x3137:// ㄷ
                symbols = getResources().getString(R.string.ks_symbol_tikeut);
                break;
            case 0x3138:// ㄸ
                symbols = getResources().getString(R.string.ks_symbol_ssangtikeut);
                break;
            case 0x3139:// ㄹ
                symbols = getResources().getString(R.string.ks_symbol_rieul);
                break;
            case 0x3141:// ㅁ
                symbols = getResources().getString(R.string.ks_symbol_mieum);
                break;
            case 0x3142:// ㅂ
                symbols = getResources().getString(R.string.ks_symbol_pieup);
                break;
            case 0x3143:// ㅃ
                symbols = getResources().getString(R.string.ks_symbol_ssangpieup);
                break;
            case 0x3145:// ㅅ
                symbols = getResources().getString(R.string.ks_symbol_sios);
                break;
            case 0x3146:// ㅆ
                symbols = getResources().getString(R.string.ks_symbol_ssangsios);
                break;
            case 0x3147:// ㅇ
                symbols = getResources().getString(R.string.ks_symbol_ieung);
                break;
            case 0x3148:// ㅈ
                symbols = getResources().getString(R.string.ks_symbol_cieuc);
                break;
            case 0x314A:// ㅊ
                symbols = getResources().getString(R.string.ks_symbol_chieuch);
                break;
            case 0x314B:// ㅋ
                symbols = getResources().getString(R.string.ks_symbol_khieukh);
                break;
            case 0x314C:// ㅌ
                symbols = getResources().getString(R.string.ks_symbol_thieuth);
                break;
            case 0x314D:// ㅍ
                symbols = getResources().getString(R.string.ks_symbol_phieuph);
                break;
            case 0x314E:// ㅎ
                symbols = getResources().getString(R.string.ks_symbol_hieuh);
                break;
        }
        // Symbols are space-separated, and each piece becomes one grid item.
        if (symbols != null)
            return symbols.split(" ");
        else
            return null;
    }

    /**
     * Replaces the '..' trigger and the captured word with the chosen suggestion. Any composing
     * syllable is finished first so that it is deleted as plain text. The delete count adds 2 for
     * the two dots: after "..ab" it removes 4 characters, then commits the suggestion. Capture
     * ends and the strip hides even when the buffer is empty.
     */
    public void commitSuggestion(int position) {
        if (wordBuffer.length() > 0) {
            if (composing) {
                inputConnection.finishComposingText();
                composer.reset();
            }
            inputConnection.deleteSurroundingText(wordBuffer.length() + 2, 0);
            inputConnection.commitText(suggestions.get(position), 1);
        }
        wordBuffer.setLength(0);
        wordCaptureActive = false;
        setCandidatesViewShown(false);
    }

    /**
     * Sends Ctrl+keyCode as a down and an up event with the same time.
     */
    private void sendSystemKey(InputConnection ic, int keyCode) {
        long eventTime = SystemClock.uptimeMillis();
        ic.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                KeyEvent.ACTION_DOWN, keyCode, 0, KeyEvent.META_CTRL_ON));
        ic.sendKeyEvent(new KeyEvent(eventTime, eventTime,
                KeyEvent.ACTION_UP, keyCode, 0, KeyEvent.META_CTRL_ON));
    }

    /**
     * Enter, space and delete get their own platform sound effects, and every other key uses the
     * configured soundType. Code 0 is silent.
     */
    public void playKeySound(int keyCode) {
        if (soundOn) {
            if (keyCode == 0)
                return;
            int code = soundType;
            switch (keyCode) {
                case 10: // Enter
                    code = AudioManager.FX_KEYPRESS_RETURN;
                    break;
                case 32: // Spacebar
                    code = AudioManager.FX_KEYPRESS_SPACEBAR;
                    break;
                case -67: // Delete
                    code = AudioManager.FX_KEYPRESS_DELETE;
                    break;
            }
            audioManager.playSoundEffect(code, keySoundVolume);
        }
    }

    /**
     * Lets the input method window take the full screen height. It then sizes the input area's
     * parent to fill the screen in fullscreen mode, or to wrap the keyboard otherwise, and pins it
     * to the bottom. It runs whenever the view or the fullscreen mode changes.
     */
    private void updateWindowLayout() {
        Window window = getWindow().getWindow();
        KeyboardLayoutUtils.setWindowLayoutHeight(window, ViewGroup.LayoutParams.MATCH_PARENT);
        if (keyboardView != null) {
            int height = isFullscreenMode() ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            View inputArea = (View) window.findViewById(android.R.id.inputArea).getParent();
            KeyboardLayoutUtils.setLayoutHeight(inputArea, height);
            KeyboardLayoutUtils.setLayoutGravity(inputArea, Gravity.BOTTOM);
        }
    }

    /**
     * Emoji panel inside the input frame. While it is visible, the main keyboard view is hidden.
     */
    private EmojiView emojiView;

    @Override
    public void onCancel() {

    }

    /**
     * Central handler for keys from the views. It first closes any composition the key breaks.
     * Function codes are handled in the switch, and each of them returns. Codes that get past the
     * switch are characters, routed by the current layout.
     */
    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (inputConnection == null) {
            Toast.makeText(this, "입력창과 연결이 끊겼습니다. 입력창을 한두번 터치해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Clear composing buffer.
        if (isComposeBreaker(primaryCode)) {
            inputConnection.finishComposingText();
            composer.reset();
        }

        switch (primaryCode) {
            case -279: // paste
            case -278: // copy
            case -277: // cut
            case -22: // ▷
            case -21: // ◁
            case -20: // ▼
            case -19: // ▲
                handleSpecialKey(inputConnection, primaryCode);
                return;
            case codeArrowsMode:
                // Only a Korean or English layout is remembered, so leaving the arrows layout
                // returns to the last text layout.
                if (currentKeyboard == koreanKeyboard || currentKeyboard == englishKeyboard)
                    previousKeyboard = currentKeyboard;
                keyboardView.setKeyboard(arrowsKeyboard);
                currentKeyboard = arrowsKeyboard;
                return;
            case codeNumbersMode:
                if (currentKeyboard == koreanKeyboard || currentKeyboard == englishKeyboard)
                    previousKeyboard = currentKeyboard;
                keyboardView.setKeyboard(numbersKeyboard);
                currentKeyboard = numbersKeyboard;
                return;
            case -9: { // Current Date
                try {
                    // An invalid pattern in dateFormat throws, and the catch turns that into a
                    // toast.
                    String date = new SimpleDateFormat(dateFormat, Locale.KOREA).format(new Date());
                    inputConnection.commitText(date, 1);
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(),
                            "날짜시간 출력 오류! 설정에서 날짜시간 형식을 잘못 설정했는지 확인하세요.",
                            Toast.LENGTH_SHORT).show();
                }
                return;
            }
            case -8:
                requestHideSelf(0);
                return;
            case -7: // swap the hand of the one-handed keyboard
                // handSide values other than "left" and "right" stay as they are.
                if (handSide.equals("left")) {
                    handSide = "right";
                } else if (handSide.equals("right")) {
                    handSide = "left";
                }
                if (sideViewStub != null)
                    sideViewStub.setVisibility(View.GONE);
                // Re-enters onKey with -5, which rebuilds the one-handed board on the new side.
                onKey(-5, null);
                return;
            case -6:
                disableOneHanded();
                if (sideViewStub != null)
                    sideViewStub.setVisibility(View.GONE);
                return;
            case -5:
                enableOneHanded();
                return;
            case codeSettings:
                openSettings();
                return;
            case codeInputPicker: {
                InputMethodManager imeMgr =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imeMgr.showInputMethodPicker(); // Call inputPicker
                return;
            }
            // Only shows a notice about changed function key codes.
            case -2:
                Toast.makeText(this,
                        "한영키등 몇몇 기능키의 코드가 바뀌었습니다. 하단배열 고급모드 사용자는 공지를 확인하세요. 바뀐 코드를 넣어야 정상 동작합니다.  ",
                        Toast.LENGTH_LONG).show();
                return;
            case -10002:
                keyboardView.hideFavoriteView();
                return;
            case -1009: // Clipboard
            case -554:
            case -504: // Select All
            case -421:
            case -112: // Delete (forward)
            case -61: // TAB
                handleSpecialKey(inputConnection, primaryCode);
                return;
            // Does the same as rebuildInputView.
            case -511:
                onInitializeInterface();
                setInputView(onCreateInputView());
                updateInputViewShown();
                return;
            case -231: { // Voice Input
                if (VoiceInputHelper.isAvailable(this)) {
                    getVoiceHelper().startVoiceInput(); // voice input
                    return;
                }
                String msg =
                        "구글 음성 입력을 사용하려면 먼저 Google 앱이 설치되어 있어야 합니다.\n"
                                + " ① 플레이스토어에서 [Google 앱]을 설치하고 ② 구글 음성 입력을 활성화한 후에 실행해 보세요. ";
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                return;
            }
            case codeHanjaConvert: {
                // Only the one character before the cursor is examined. A full syllable from 가 to
                // 힣 offers hanja, a compatibility consonant from ㄱ to ㅎ offers symbols, and
                // anything else shows a toast.
                String keyword = (String) inputConnection.getTextBeforeCursor(1, 0);
                if (TextUtils.isEmpty(keyword))
                    return;
                Character firstChar = keyword.charAt(0);
                if ('가' <= firstChar && firstChar <= '힣') {
                    // Korean parsed
                    ArrayList<String> candidates = findHanja(keyword);
                    if (candidates.isEmpty()) {
                        Toast.makeText(this, "해당하는 한자가 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The syllable is deleted now, and the dialog commits the chosen hanja in its
                    // place.
                    inputConnection.deleteSurroundingText(1, 0);
                    showCandidateDialog(candidates.toArray(new String[candidates.size()]));
                    return;
                }
                if ('ㄱ' <= firstChar && firstChar <= 'ㅎ') {
                    // try to parse jamo symbols
                    String[] symbols = getJamoSymbols(firstChar);
                    if (symbols == null) {
                        Toast.makeText(this, "해당하는 특수 문자가 없습니다.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The consonant is deleted now, and a tap in the grid commits the chosen
                    // symbol in its place.
                    inputConnection.deleteSurroundingText(1, 0);
                    showEmojiGrid(symbols);
                    return;
                }
                Toast.makeText(this, "앞글자가 한글인지 확인해 주세요. 변환이 안되는 자모입니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            case -204: // Korean / English
                // If the emoji panel is open, it is closed and previousKeyboard is restored.
                // Otherwise Korean and English are swapped, and any other layout goes back to
                // previousKeyboard.
                if (emojiView != null && emojiView.getVisibility() == View.VISIBLE) {
                    emojiView.setVisibility(View.GONE);
                    keyboardView.setVisibility(View.VISIBLE);
                    keyboardView.setKeyboard(previousKeyboard);
                } else if (currentKeyboard == koreanKeyboard)
                    keyboardView.setKeyboard(englishKeyboard);
                else if (currentKeyboard == englishKeyboard)
                    keyboardView.setKeyboard(koreanKeyboard);
                else
                    keyboardView.setKeyboard(previousKeyboard);
                currentKeyboard = keyboardView.getKeyboard();
                return;
            case -94: // EmojiView
                // The emoji panel replaces the keyboard view until -204 reverses it.
                if (currentKeyboard == koreanKeyboard || currentKeyboard == englishKeyboard)
                    previousKeyboard = currentKeyboard;
                keyboardView.setVisibility(View.GONE);
                emojiView.setVisibility(View.VISIBLE);
                return;
            case -67: { // Delete
                // A selection, or one specific package, forces a plain delete by clearing
                // composing first.
                if (!TextUtils.isEmpty(inputConnection.getSelectedText(0)) ||
                        "com.google.chromeremotedesktop".equals(packageName))
                    composing = false;
                if (composing) {// Compose a character
                    if (currentKeyboard == koreanKeyboard || (hardwareKeyboardPresent && inputMode == modeOff)) {
                        // The buffer is read as {lead, vowel, tail}. Delete removes one part at a
                        // time instead of erasing the whole syllable.
                        int[] composerBuffer = getComposerBuffer();
                        int lead = composerBuffer[0];
                        int vowel = composerBuffer[1];
                        int tail = composerBuffer[2];

                        // Without both a lead and a vowel there is nothing to step back through.
                        // The composition is closed and a real delete is sent, and control then
                        // falls to the buffer trim below.
                        if (lead == 0 || vowel == 0) {
                            inputConnection.finishComposingText();
                            composer.reset();
                            sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
                        } else {// auto compose for Korean
                            // Lead and vowel only: the vowel is dropped and the lead alone becomes
                            // the composing text, so 가 becomes ㄱ. wordBuffer's last character is
                            // rewritten to match.
                            if (tail == 0) {
                                inputConnection.setComposingText(String.valueOf((char) lead), 1);
                                composer.restore(lead, 0, 0);
                                composing = true;
                                if (wordBuffer.length() - 1 >= 0)
                                    wordBuffer.replace(wordBuffer.length() - 1, wordBuffer.length(), String.valueOf((char) lead));
                                else
                                    wordBuffer.setLength(0);

                            } else {
                                // With three parts, the third is dropped. The first two are
                                // recombined through compose and the composer is restored to
                                // (lead, vowel, 0).
                                int leadIndex = composer.toInitialIndex(lead);
                                int vowelIndex = composer.toMedialIndex(vowel);
                                // Example: for 각 the tail is dropped and 가 is composed again from
                                // the lead and vowel indexes.
                                int syllable = composer.compose(leadIndex, vowelIndex, 0);
                                inputConnection.setComposingText(String.valueOf((char) syllable), 1);
                                composer.restore(lead, vowel, 0);
                                composing = true;
                                if (wordBuffer.length() - 1 >= 0)
                                    wordBuffer.replace(wordBuffer.length() - 1, wordBuffer.length(), String.valueOf((char) syllable));
                                else
                                    wordBuffer.setLength(0);
                            }
                            // Returns early so the buffer trim below does not also remove a
                            // character.
                            return;
                        }
                    }
                } else {
                    sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
                }
                // After a plain delete the captured word loses its last character. An empty buffer
                // stays empty.
                if (wordBuffer.length() - 1 >= 0) {
                    wordBuffer.deleteCharAt(wordBuffer.length() - 1);
                } else
                    wordBuffer.setLength(0);
                return;
            }
            case -63: // Symbol Keyboard
                // Unlike the other layout keys, this one saves whatever layout is current, so
                // symbols opened from numbers return to numbers through -204.
                previousKeyboard = currentKeyboard;
                keyboardView.setKeyboard(symbolsKeyboard);
                currentKeyboard = symbolsKeyboard;
                return;
            case -59: // Shift
                // English cycles from unshifted to shifted, then to caps lock, then back off.
                // Korean toggles shift for one character, and the two symbol pages swap with each
                // other. Any other layout resets to Korean with a toast.
                if (currentKeyboard == englishKeyboard) {
                    if (keyboardView.isCapsLocked()) {
                        keyboardView.setShiftLocked(false);
                    } else if (keyboardView.isShifted()) {
                        keyboardView.setShiftLocked(true);
                    } else {
                        keyboardView.setShifted(true);
                    }
                } else if (currentKeyboard == koreanKeyboard) {
                    if (keyboardView.isShifted()) {
                        if (keyboardView.isShifted())
                            keyboardView.setShifted(false);
                    } else {
                        keyboardView.setShifted(true);
                    }
                } else if (currentKeyboard == symbolsKeyboard) {// symbol keyboard
                    keyboardView.setKeyboard(symbolsShiftKeyboard);
                } else if (currentKeyboard == symbolsShiftKeyboard) {// symbol shift keyboard
                    keyboardView.setKeyboard(symbolsKeyboard);
                } else {
                    Toast.makeText(this, "shift 전환 error!", Toast.LENGTH_SHORT).show();
                    keyboardView.setKeyboard(koreanKeyboard);
                    currentKeyboard = koreanKeyboard;
                }
                currentKeyboard = keyboardView.getKeyboard();
                return;
            case codeLanguageSwitch: {
                // If no enabled input method has the configured label, the id is null. Any
                // exception from switching is caught and reported.
                String iId = findInputMethodId(secondLanguageName);
                try {
                    switchInputMethod(iId);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(KerKeyboardService.this, "오류! 설정에서 내 제2외국어를 제대로 지정했는지 확인하세요.", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 10:
                // sendKeyChar turns '\n' into the editor's action when it has one, and into an
                // Enter key event otherwise.
                sendKeyChar((char) primaryCode);
                return;
            case 32: { // Space
                inputConnection.commitText(" ", 1);
                // a letter followed by two spaces becomes a period
                if (doubleSpacePeriod) {
                    // Three characters are read because the space just committed is the last of
                    // them. "a  " (a letter, a space and a space) becomes "a. ", and the batch
                    // makes the delete and the commit a single edit.
                    CharSequence lastTwoChars = inputConnection.getTextBeforeCursor(3, 0);
                    if (lastTwoChars != null && lastTwoChars.length() == 3
                            && Character.isLetterOrDigit(lastTwoChars.charAt(0))
                            && lastTwoChars.charAt(1) == ' '
                            && lastTwoChars.charAt(2) == ' ') {
                        inputConnection.beginBatchEdit();
                        inputConnection.deleteSurroundingText(2, 0);
                        inputConnection.commitText(". ", 1);
                        inputConnection.endBatchEdit();
                        return;
                    }
                }
                return;
            }
        }

        // Character codes reach this point and are handled by the current layout.
        if (currentKeyboard == koreanKeyboard) { // if *Korean* Keyboard
            if (isInputViewShown() && keyboardView.isShifted()) {
                // ㄱ ㄷ ㅂ ㅅ ㅈ turn into their double consonants, ㅐ ㅔ into ㅒ ㅖ
                if (primaryCode == 12593 || primaryCode == 12599 || primaryCode == 12610
                        || primaryCode == 12613 || primaryCode == 12616) {
                    // Example: 12593 becomes 12594, and 12624 becomes 12626. Shift is released
                    // after one character.
                    primaryCode++;
                } else if (primaryCode == 12624 || primaryCode == 12628) {
                    primaryCode += 2;
                }
                keyboardView.setShifted(false);
            }
            commitComposed(inputConnection, primaryCode);
        } else if (currentKeyboard == englishKeyboard) { // if *English* Keyboard
            if (isInputViewShown() && keyboardView.isShifted()) {
                // Caps lock keeps shift on, while a single shift is released after one letter.
                primaryCode = Character.toUpperCase(primaryCode);
                if (!keyboardView.isCapsLocked()) {
                    keyboardView.setShifted(false);
                }
            }
            inputConnection.commitText(String.valueOf((char) primaryCode), 1);
            // English letters are appended to the captured word directly, with no composer
            // involved.
            if (wordCaptureActive) {
                wordBuffer.append(String.valueOf((char) primaryCode));
            }
        } else if (currentKeyboard == symbolsKeyboard || currentKeyboard == symbolsShiftKeyboard
                || currentKeyboard == numbersKeyboard) {// if symbol keyboard, commit text easily
            inputConnection.commitText(String.valueOf((char) primaryCode), 1);
        } else if (currentKeyboard == arrowsKeyboard) {
            // Keys on the arrows layout are function codes, so handleSpecialKey handles them.
            handleSpecialKey(inputConnection, primaryCode);
        } else {// unknown keyboard: fall back to the Korean keyboard
            // A compatibility jamo still goes through the composer, and anything else is committed
            // as it is. The Korean layout is restored afterwards.
            if (12593 <= primaryCode && primaryCode <= 12643) {
                commitComposed(inputConnection, primaryCode);
            } else {
                inputConnection.commitText(String.valueOf((char) primaryCode), 1);
            }
            keyboardView.setKeyboard(koreanKeyboard);
            currentKeyboard = koreanKeyboard;
            Toast.makeText(this, "OS에서 메모리 정리 중 자판 종류를 삭제하여 한글 자판으로 복귀.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles multi-character key output. Any composing syllable is finished first so that the
     * text lands after it.
     */
    @Override
    public void onText(CharSequence text) {
        if (composing) {
            inputConnection.finishComposingText();
            composer.reset();
        }
        inputConnection.commitText(text, 1);
    }

    /**
     * Turns a drag on a key into repeated cursor moves. Code -512 moves in all four directions,
     * the arrow keys and space move only left or right, and the select-all key extends the
     * selection. Each block compares the new step with prevStep and then stores it.
     */
    @Override
    public void onMoveEvent(int keyIndex, int keyCode, int direction, int distance) {

        if (keyCode == -512) {
            // distance is divided into steps of swipeStepPx. With density 2, swipeStepPx is
            // 16, so 50 gives step 3. One arrow key is sent per change of step, not per step
            // crossed, so a jump from 1 to 4 still moves only once.
            int newStep = distance / swipeStepPx;
            if (prevStep == newStep)
                return;

            // direction picks the axis and the sense of movement. Cases 0 and 2 mirror each
            // other, as do 1 and 3.
            switch (direction) {
                // For direction 0 a growing step sends ▷ (-22) and a shrinking one sends ◁ (-21).
                // For direction 1 it sends ▲ (-19) or ▼ (-20).
                case 0:
                    if (newStep > prevStep)
                        onKey(-22, null);
                    else
                        onKey(-21, null);
                    break;
                case 1:
                    if (newStep > prevStep)
                        onKey(-19, null);
                    else
                        onKey(-20, null);
                    break;
                case 2:
                    if (newStep > prevStep)
                        onKey(-21, null);
                    else
                        onKey(-22, null);
                    break;
                case 3:
                    if (newStep > prevStep)
                        onKey(-20, null);
                    else
                        onKey(-19, null);
                    break;
            }
            prevStep = newStep;
        }

        // For these keys only the horizontal arrows respond; direction 1 and 3 are ignored.
        if (keyCode == -21 || keyCode == -22 || keyCode == 32 || keyCode == -504) {
            int newStep = distance / swipeStepPx;
            if (prevStep == newStep)
                return;

            switch (keyCode) {
                case -22: // Right_Arrow
                case -21: // Left_Arrow
                case 32: // Spacebar
                    switch (direction) {
                        case 0:
                            if (newStep > prevStep)
                                onKey(-22, null);
                            else
                                onKey(-21, null);
                            break;
                        case 2:
                            if (newStep > prevStep)
                                onKey(-21, null);
                            else
                                onKey(-22, null);
                            break;
                    }
                    break;

                // Dragging from the select-all key extends the selection by one character per step
                // change, through -422 and -421.
                case -504: // Select All
                    switch (direction) {
                        case 0:
                            if (newStep > prevStep)
                                handleSpecialKey(inputConnection, -422);
                            else
                                handleSpecialKey(inputConnection, -421);
                            break;
                        case 2:
                            if (newStep > prevStep)
                                handleSpecialKey(inputConnection, -421);
                            else
                                handleSpecialKey(inputConnection, -422);
                            break;
                    }
                    break;
            }
            prevStep = newStep;
        }
    }

    /**
     * Runs after a key is released and drives autotext capture. It does nothing while autotext is
     * off.
     */
    @Override
    public void onRelease(int primaryCode) {
        if (autotextOn) {
            if (primaryCode == '.') { // 46
                // ".." starts capturing a shortcut word
                if ("..".equals(inputConnection.getTextBeforeCursor(2, 0))
                        && !"...".equals(inputConnection.getTextBeforeCursor(3, 0))) {
                    wordCaptureActive = true;
                    wordBuffer.setLength(0);
                }
            } else if (wordCaptureActive) {

                // On delete, a new length of -1 means the buffer was already empty. The strip
                // hides, and capture ends unless ".." is still right before the cursor. A
                // non-empty buffer falls through to a new query.
                if (primaryCode == -67) {
                    int newLength = wordBuffer.length() - 1;
                    if (newLength < 0) {
                        if (newLength == -1) {
                            setCandidatesViewShown(false);
                            // 2번째 "."의 backspace는 후보단어 합성이 아님.
                            if (!"..".equals(inputConnection.getTextBeforeCursor(2, 0))) {
                                wordCaptureActive = false;
                            }
                        }
                        return;
                    }
                } else if (shouldClearWordBuffer(primaryCode)) {
                    wordCaptureActive = false;
                    wordBuffer.setLength(0);
                    setCandidatesViewShown(false);
                    return;
                }

                // Every other key, including a delete that leaves text in the buffer, refreshes
                // the suggestions.
                queryDictionary();
            }
        }
    }

    /**
     * Shows the candidates view when there is something to show or the extract view is up, then
     * hands the list to the strip if it exists. It never hides the view; callers do that with
     * setCandidatesViewShown(false).
     */
    public void showSuggestions(List<String> suggest, boolean isCompletion, boolean typedWordValid) {
        if ((suggest != null && suggest.size() > 0) || isExtractViewShown())
            setCandidatesViewShown(true);
        if (suggestionStrip != null)
            suggestionStrip.setSuggestions(suggest, isCompletion, typedWordValid);
    }

    @Override
    public void onBindInput() {
        super.onBindInput();
        inputBound = true;
    }

    /**
     * For one specific package in fullscreen, the content inset is set equal to the visible inset.
     */
    @Override
    public void onComputeInsets(Insets outInsets) {
        super.onComputeInsets(outInsets);
        if (isFullscreenMode() && "com.google.android.youtube".equalsIgnoreCase(packageName)) {
            outInsets.contentTopInsets = outInsets.visibleTopInsets;
        }
    }

    /**
     * When a hardware keyboard is exposed, input returns to Korean composing mode (modeOff) with
     * the Korean status icon. When it is hidden, the icon is removed.
     */
    @Override
    public void onConfigurationChanged(Configuration conf) {
        super.onConfigurationChanged(conf);
        switch (conf.hardKeyboardHidden) {
            case Configuration.HARDKEYBOARDHIDDEN_NO: // physical keyboard exposed
                inputMode = modeOff;
                showStatusIcon(R.drawable.ic_notificationbar_ko);
                break;
            case Configuration.HARDKEYBOARDHIDDEN_YES: // physical keyboard hidden
                hideStatusIcon();
                break;
        }
    }

    /**
     * Loads preferences into the shared statics and gets the audio and vibrator services. Numeric
     * preferences are parsed here, so a malformed stored value throws from onCreate. Pixel
     * thresholds are rounded from dp: with density 2, a swipe sensitivity of 30 gives (int)(60 +
     * 0.5) = 60 px, and the tap slop is 20 px.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        soundOn = sPrefs.getBoolean("sound_on", false);
        soundType = Integer.parseInt(sPrefs.getString("sound_types", "5"));
        keySoundVolume = Float.parseFloat(sPrefs.getString("key_sound_volume", "0.6f"));
        vibrateOn = sPrefs.getBoolean("vibrate_on", false);
        String duration = sPrefs.getString("key_vibrate_duration", "10");
        hapticOn = sPrefs.getBoolean("haptic_feedback_on", false);

        vibrateDuration = Long.parseLong(duration);
        // 255 is the highest amplitude VibrationEffect accepts.
        vibrationAmplitude = Integer.parseInt(sPrefs.getString("vibration_amplitude", "255"));
        keyPreviewOn = sPrefs.getBoolean("key_preview_on", true);
        keyPreviewAnimationOn = sPrefs.getBoolean("key_preview_animation_on", false);
        keyPreviewAnimationTimeout = Long.parseLong(sPrefs.getString("keypreview_animation_timeout", "300"));
        fixPreviewPosition = sPrefs.getBoolean("fix_key_preview_wrong_position", false);

        hangulLabelOnEnglish = sPrefs.getBoolean("hangul_label_on_english", false);
        keyboardTheme = sPrefs.getString("keyboard_theme", "blackTheme");
        koreanKeyboardType = sPrefs.getString("korean_keyboard_types", "kbdKer");
        defaultLanguage = Integer.parseInt(sPrefs.getString("default_language", "0"));
        popupEditingEnabled = sPrefs.getBoolean("enable_popup_characters_editing", false);

        userNumberRow = sPrefs.getBoolean("user_number_row_on", false);
        userSymbolRow = sPrefs.getBoolean("user_symbol_row_on", false);
        symbolRowString = sPrefs.getString("set_user_symbol_row_string", "좌?!~^전자복붙우");
        popupNumbersKorean = sPrefs.getString("set_popup_numbers_korean", "\"'+-=:;()/");
        popupNumbersEnglish = sPrefs.getString("set_popup_numbers_english", ":;_+=<>[]\\");
        arrangeMoumRight = sPrefs.getBoolean("arrange_moum_right_on", false);
        userMoumOn = sPrefs.getBoolean("user_moum_on", false);
        userMoumSetting = sPrefs.getString("user_moum_setting", "ㅏㅓㅗㅜㅡㅣ");

        timeoutSsangjaum = Integer.parseInt(sPrefs.getString("timeout_ssangjaum", "200"));
        timeoutLongpress = Integer.parseInt(sPrefs.getString("timeout_longpress", "400"));
        secondLanguageOn = sPrefs.getBoolean("my_second_language_on", false);
        secondLanguageName = sPrefs.getString("set_my_second_language", "커키 키보드");
        disableFullscreenLandscape = sPrefs.getBoolean("disable_fullscreen_editing_view_in_landscape", false);

        timeoutChoseongSsangjaum = sPrefs.getBoolean("apply_time_out_to_choseong_ssangjaum", false);
        dateFormat = sPrefs.getString("date_format", "yyyy년 M월 d일 E요일 ");
        searchUrlFormat = sPrefs.getString("set_my_default_search_engine", "https://m.search.naver.com/search.naver?query=%s");

        // Only the value "always" sets the flag; the default "only_password" leaves it false.
        englishLabelAlways = TextUtils.equals(sPrefs.getString("hangul_label_on_english_option", "only_password"), "always");

        shortenBackspace = sPrefs.getBoolean("shorten_backspace_width", false);

        for (int i = 0; i < templateWords.length; i++) {
            templateWords[i] = sPrefs.getString("template_word_list_edit" + i, SettingsActivity.templateWords[i]);
        }

        for (int i = 0; i < userThemeValues.length; i++) {
            userThemeValues[i] = sPrefs.getString(SettingsActivity.userThemeKeys[i], SettingsActivity.userThemeDefaultColors[i]);
        }

        userShadowOn = sPrefs.getBoolean("user_theme_key_shadow_on", false);
        shadowType = sPrefs.getString("user_theme_key_shadow_type", "darkGray");
        decreaseSpacebarHeight = sPrefs.getBoolean("user_theme_decrease_spacebar_key_height", false);

        useLongpressRepeat = sPrefs.getBoolean("use_longpress_repeatable_key", false);
        longpressRepeatKeys = sPrefs.getString("set_longpress_repeatable_key", "ㅋㅎ");
        shortcutEmojiKeyboard = sPrefs.getBoolean("shortcut_emoji_keyboard", false);
        favoriteEmojiSetting = sPrefs.getString("my_favorite_emoji_setting",
                getResources().getString(R.string.default_value_my_favorite_emoji_setting));
        widenKeyboardEdge = sPrefs.getBoolean("widen_keyboard_edge", false);
        widenKeyBorder = sPrefs.getBoolean("widen_key_border", true);
        doubleSpacePeriod = sPrefs.getBoolean("double_space_to_period", false);
        swipeLanguageChange = sPrefs.getBoolean("swipe_spacebar_to_change_language", false);
        spacebarLongpressAction = Integer.parseInt(sPrefs.getString("action_type_longpress_on_spacebar", "1"));
        bottomRowOn = sPrefs.getBoolean("user_bottom_row_on", false);
        bottomRowSwapKorSym = sPrefs.getBoolean("user_bottom_row_mode_swap_kor_sym", false);
        bottomRowModeType = sPrefs.getString("user_bottom_row_mode_type", "change_nothing");
        bottomRowAdvanced = sPrefs.getBoolean("user_bottom_row_advanced_mode_on", false);
        bottomRowXml = sPrefs.getString("user_bottom_row_xml_string",
                getResources().getString(R.string.default_value_user_bottom_row_xml_string));
        oneHandedSpecialized = sPrefs.getBoolean("use_one_handed_specialized_keyboard", false);
        float density = getResources().getDisplayMetrics().density;
        // Sizes and split settings come from loadSettings, which disableOneHanded also uses.
        loadSettings(sPrefs, getResources());
        swipeSpacebarSensitivityPx = (int) (
                Float.parseFloat(sPrefs.getString("swipe_spacebar_sensitivity", "30f"))
                        * density + 0.5f);
        autotextOn = sPrefs.getBoolean("autotext_function_on", false);
        swipeSsangjaumOn = sPrefs.getBoolean("swipe_input_ssangjaum_on", false);
        popupSwipeThreshold = (int) (
                Float.parseFloat(sPrefs.getString("swipe_input_popup_character_sensitivity", "20f"))
                        * density + 0.5f);
        tapSlopPx = (int) (10f * density + 0.5f);
        swipeStepPx = (int) (density * 8f + 0.5f);
        tearOffIntelligent = sPrefs.getBoolean("intelectual_tear_off_ssangjaum", false);
        tearOffFastTyping = sPrefs.getBoolean("tear_off_ssangjaum_when_fast_typing", false);

        swipeDownSymbol = sPrefs.getBoolean("swipe_down_on_to_make_symbol", false);
        swipeUpCaps = sPrefs.getBoolean("swipe_up_on_to_make_caps", false);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        favoriteTexts = PreferenceHelper.getFavoriteTexts(getApplicationContext());
        try {
            popupCharacters = PreferenceHelper.getPopupCharacters(getApplicationContext());
        } catch (Exception e) {
        }
        // English Popup Characters Setting
        String popupCharactersJsonEnglish = sPrefs.getString("popup_characters_list_english",
                getResources().getString(R.string.default_value_popup_characters_english_json));
        // The English list is stored as a JSON array of strings and parsed with Gson. On a parse
        // error the previous list is kept.
        try {
            englishPopupCharacters = new com.google.gson.Gson().fromJson(popupCharactersJsonEnglish,
                    new com.google.gson.reflect.TypeToken<ArrayList<String>>() {
                    }.getType());
        } catch (Exception e) {
        }
    }

    /**
     * Builds the suggestion strip and the dictionary query. The query's callback adds matches to
     * suggestions after the typed word.
     */
    @Override
    public View onCreateCandidatesView() {
        LinearLayout container = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.candidates, null);
        suggestionStrip = container.findViewById(R.id.suggestion_strip_view);
        suggestionStrip.setService(this);
        dictQuery = new DictionaryQuery(this,
                new DictionaryQuery.QueryCallback() {
                    @Override
                    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                        String word;
                        String shortCut;
                        if (cursor != null) {
                            int wordColumn = cursor.getColumnIndex(UserDictionary.Words.WORD);
                            int shortCutColumn = cursor.getColumnIndex(UserDictionary.Words.SHORTCUT);
                            // No rows hides the strip. Otherwise words are appended after index 0,
                            // and an exact shortcut match is held back to be inserted at index 1.
                            if (cursor.getCount() < 1)
                                setCandidatesViewShown(false);
                            else {
                                String shortcutWord = null;
                                while (cursor.moveToNext()) {
                                    word = cursor.getString(wordColumn);
                                    shortCut = cursor.getString(shortCutColumn);

                                    // If several rows match the shortcut exactly, the last one
                                    // read is kept.
                                    if (shortCut.equals(wordBuffer.toString()))
                                        shortcutWord = word;
                                    else
                                        suggestions.add(word);
                                }
                                if (shortcutWord != null) {
                                    // the exact shortcut match goes right after the typed word
                                    suggestions.add(1, shortcutWord);
                                }
                                showSuggestions(suggestions, true, true);
                            }
                            cursor.close();
                        }
                    }
                });
        return container;
    }

    /**
     * Filled from JSON in onCreate; it starts empty.
     */
    public static List<String> englishPopupCharacters = new ArrayList<>();

    /**
     * Inflates a fresh input frame and wires every view's key listener to this service. The
     * starting layout is English only when defaultLanguage is 3. previousKeyboard starts equal to
     * the starting layout, so -204 from other layouts has a target. In portrait one-handed mode
     * the side panel goes on the side away from the hand: END for a left hand, START otherwise.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateInputView() {
        inputViewFrame = (InputViewFrame)
                getLayoutInflater().inflate(R.layout.input_view_frame, null);
        keyboardView =
                inputViewFrame.findViewById(R.id.main_keyboard_view);
        emojiView = inputViewFrame.findViewById(R.id.emoji_layout);
        sideViewStub = inputViewFrame.findViewById(R.id.keyboard_side_view);
        keyboardView.setVisibility(View.VISIBLE);
        emojiView.setVisibility(View.GONE);
        keyboardView.setOnKeyboardActionListener(this);
        emojiView.setOnKeyboardActionListener(this);
        keyboardView.setService(this);

        if (defaultLanguage == 3) {
            // english default
            keyboardView.setKeyboard(englishKeyboard);
            currentKeyboard = englishKeyboard;
            previousKeyboard = englishKeyboard;
        } else {
            // korean default
            keyboardView.setKeyboard(koreanKeyboard);
            currentKeyboard = koreanKeyboard;
            previousKeyboard = koreanKeyboard;
        }

        if (oneHandedMode && !landscape) {
            KeyboardSideView sideView = (KeyboardSideView) sideViewStub.inflate();
            sideView.setOnKeyboardActionListener(this);
            int sideViewGravity = handSide.equals("left") ? Gravity.END : Gravity.START;
            KeyboardLayoutUtils.setLayoutGravity(sideView, sideViewGravity);
        }
        return inputViewFrame;
    }

    @Override
    public boolean onEvaluateFullscreenMode() {
        return super.onEvaluateFullscreenMode();
    }

    /**
     * Rebuilds all six keyboards from the statics. Orientation and hardware keyboard state are
     * read first, because applyLayout and the split choice below depend on landscape. Changes are
     * then applied in this order: the bottom row, removal of the language key, split widths, key
     * gaps, and the user symbol row.
     */
    @Override
    public void onInitializeInterface() {

        // state check
        final Configuration config = getResources().getConfiguration();
        if (config != null) {

            // A hardware keyboard counts as present if it is not hidden, or if the device reports
            // any keyboard type other than none.
            hardwareKeyboardPresent =
                    config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO
                            || config.keyboard != Configuration.KEYBOARD_NOKEYS;
            landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        if (oneHandedMode) {
            SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            applyLayout(sPrefs, getResources(), oneHandedScale);
        }

        englishKeyboard = new KoreanKeyboard(this, R.xml.english);
        symbolsKeyboard = new KoreanKeyboard(this, R.xml.symbols);
        symbolsShiftKeyboard = new KoreanKeyboard(this, R.xml.symbols_shift);
        numbersKeyboard = new KoreanKeyboard(this, R.xml.numbers);
        arrowsKeyboard = new KoreanKeyboard(this, R.xml.arrows);
        // Unknown type names fall back to the default Korean layout.
        if (koreanKeyboardType.equals("kbdKer")) {
            koreanKeyboard = new KoreanKeyboard(this, R.xml.korean);
        } else if (koreanKeyboardType.equals("kbdArrangedOAeE")) {
            koreanKeyboard = new KoreanKeyboard(this, R.xml.korean_danmoum);
        } else if (koreanKeyboardType.equals("kbdDubeolsik")) {
            koreanKeyboard = new KoreanKeyboard(this, R.xml.korean_dubeolsik);
        } else {
            koreanKeyboard = new KoreanKeyboard(this, R.xml.korean);
        }

        if (bottomRowOn) {
            if (bottomRowAdvanced == true) {
                // Advanced scenario
                koreanKeyboard.appendKeysFromXml(this);
                englishKeyboard.appendKeysFromXml(this);
            } else {
                // Under Simple scenario
                koreanKeyboard.applyLayoutOption(this, bottomRowModeType);
                englishKeyboard.applyLayoutOption(this, bottomRowModeType);
            }
        }

        // When a spacebar swipe switches languages, the language key is removed, unless the
        // advanced bottom row defines its own keys.
        if (swipeLanguageChange && !bottomRowAdvanced) {
            koreanKeyboard.applyLayoutOption(this, "remove_koreng_key");
            englishKeyboard.applyLayoutOption(this, "remove_koreng_key");
        }

        if (landscape) {
            if (splitLandscape)
                koreanKeyboard.applyKeyWidthScale(splitLandscapeWidth, koreanKeyboardType);
            if (englishSplitLandscape)
                englishKeyboard.applyKeyWidthScale(englishSplitLandscapeWidth, "english");
        } else {
            if (splitPortrait)
                koreanKeyboard.applyKeyWidthScale(splitPortraitWidth, koreanKeyboardType);
            if (englishSplitPortrait)
                englishKeyboard.applyKeyWidthScale(englishSplitPortraitWidth, "english");
        }

        // Key gaps are not spread in one-handed mode.
        if (keyGap != 0 && !oneHandedMode) {
            koreanKeyboard.spreadKeys(keyGap);
            englishKeyboard.spreadKeys(keyGap);
            symbolsKeyboard.spreadKeys(keyGap);
            symbolsShiftKeyboard.spreadKeys(keyGap);
            numbersKeyboard.spreadKeys(keyGap);
            arrowsKeyboard.spreadKeys(keyGap);
        }

        // The user row applies only when it has exactly 10 characters, one per key.
        if (userSymbolRow && !TextUtils.isEmpty(symbolRowString) && symbolRowString.length() == 10) {
            applyUserRow(koreanKeyboard, symbolRowString);
            applyUserRow(englishKeyboard, symbolRowString);
            applyUserRow(numbersKeyboard, symbolRowString);
            applyUserRow(symbolsKeyboard, symbolRowString);
        }

    }

    /**
     * Overwrites the first symbolRow.length() keys of the layout. Each character becomes a key's
     * code and label, and certain Korean letters become function keys with new labels. Example
     * with the default row "좌?!~^전자복붙우": key 0 becomes ◁ (-21), key 1 types '?' (63), and key 9
     * becomes ▷ (-22). Of these keys only ◁ and ▷ repeat when held, and repeat is switched off on
     * the rest.
     */
    private void applyUserRow(KoreanKeyboard keyboard, String symbolRow) {
        List<Keyboard.Key> keys = keyboard.getKeys();
        int length = symbolRow.length();
        for (int i = 0; i < length; i++) {
            int codes = symbolRow.charAt(i);
            String labels = symbolRow.substring(i, i + 1);
            // some Korean letters stand for function keys
            if (labels.equals("전")) { // select all
                codes = -504;
                labels = "전체";
            } else if (labels.equals("자")) { // cut
                codes = -277;
                labels = "자름";
            } else if (labels.equals("복")) { // copy
                codes = -278;
                labels = "복사";
            } else if (labels.equals("붙")) { // paste
                codes = -279;
                labels = "붙임";
            } else if (labels.equals("탭")) { // tab
                codes = -61;
                labels = "Tab";
            } else if (labels.equals("상")) { // ▲
                codes = -19;
                labels = "△";
            } else if (labels.equals("하")) { // ▼
                codes = -20;
                labels = "▽";
            } else if (labels.equals("좌")) { // ◀
                labels = "◁";
                codes = -21;
            } else if (labels.equals("우")) { // ▶
                labels = "▷";
                codes = -22;
            } else if (labels.equals("한")) { // Hanja
                codes = codeHanjaConvert;
                labels = "漢字";
            }
            keys.get(i).codes[0] = codes;
            keys.get(i).label = labels;
            if (codes == -21 || codes == -22) { // ◀ ▶
                keys.get(i).repeatable = true;
            } else {
                if (keys.get(i).repeatable)
                    keys.get(i).repeatable = false;
            }
        }
    }

    /**
     * Runs each time the keyboard is shown for an editor. Two static flags set outside this method
     * ask for a rebuild: reinitInputView rebuilds the keyboards and the view, while
     * recreateInputView only makes a new view after detaching the old keyboard view. After that,
     * the editor's input type picks the layout.
     */
    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting) {
        super.onStartInputView(attribute, restarting);
        if (keyboardView == null) {
            return;
        }
        if (reinitInputView) {
            reinitInputView = false;
            onInitializeInterface();
            setInputView(onCreateInputView());
            updateInputViewShown();
        }

        if (recreateInputView) {
            recreateInputView = false;
            // recreateInputView after changing settings
            if (keyboardView != null) {
                ViewParent p = keyboardView.getParent();
                // The old keyboard view is detached from its parent before the new view is
                // created.
                if (p instanceof ViewGroup) {
                    ((ViewGroup) p).removeView(keyboardView);
                }
                setInputView(onCreateInputView());
                updateInputViewShown();
            }
        }

        int inputType = attribute.inputType;
        switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_TEXT:
                passwordMode = false;
                rawTextMode = false;
                int variation = inputType & InputType.TYPE_MASK_VARIATION;
                // URL fields only set raw mode and keep the default-language choice. Email and
                // password fields force English and skip that choice.
                if (variation == InputType.TYPE_TEXT_VARIATION_URI) { // Browser Address
                    rawTextMode = true;
                } else if (variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS) {
                    rawTextMode = true;
                    keyboardView.setKeyboard(englishKeyboard);
                    break;
                } else if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                        || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    passwordMode = true;
                    rawTextMode = true;
                    keyboardView.setKeyboard(englishKeyboard);
                    break;
                } else if (variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                    rawTextMode = true;
                    keyboardView.setKeyboard(englishKeyboard);
                    break;
                } else if (variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD) {
                    passwordMode = true;
                    rawTextMode = true;
                    keyboardView.setKeyboard(englishKeyboard);
                    break;
                }
                // A restart in the same editor keeps the current layout.
                if (restarting)
                    break;

                // 0 leaves the layout alone, and 1 returns from a non-text layout to the last
                // Korean or English one. 2 forces Korean and 3 forces English.
                switch (defaultLanguage) {
                    case 1: // previousKeyboard
                        if ((currentKeyboard != koreanKeyboard)
                                && (currentKeyboard != englishKeyboard))
                            keyboardView.setKeyboard(previousKeyboard);
                        break;
                    case 2: // korean always
                        if (currentKeyboard != koreanKeyboard) {
                            keyboardView.setKeyboard(koreanKeyboard);
                        }
                        break;
                    case 3: //english always
                        if (currentKeyboard != englishKeyboard) {
                            keyboardView.setKeyboard(englishKeyboard);
                        }
                        break;
                }
                break;
            case InputType.TYPE_CLASS_NUMBER:
            case InputType.TYPE_CLASS_PHONE:
            case InputType.TYPE_CLASS_DATETIME:
                keyboardView.setKeyboard(numbersKeyboard);
                break;
            default:
                break;
        }
        // Synced from the view because several cases above change the view without updating
        // currentKeyboard.
        currentKeyboard = keyboardView.getKeyboard();
        lastInputType = inputType;
    }

    // called when changing EditView
    @Override
    public void onStartInput(EditorInfo attribute, boolean restarting) {
        // Caches the connection and package for the new editor. All composition and capture state
        // is cleared, so nothing carries over between fields.
        super.onStartInput(attribute, restarting);
        inputConnection = getCurrentInputConnection();
        packageName = attribute.packageName;

        composer.reset();
        composing = false;
        wordBuffer.setLength(0);
        wordCaptureActive = false;
        MainKeyboardView.isDoubleTap = false;
    }

    @Override
    public void onFinishInput() {
        super.onFinishInput();
        // The keyboard view frees what it holds once input ends.
        if (keyboardView != null)
            keyboardView.releaseResources();
    }

    /**
     * When a default-language rule is set, leaving the input view closes the emoji panel so the
     * next start shows the keyboard.
     */
    @Override
    public void onFinishInputView(boolean finishingInput) {
        super.onFinishInputView(finishingInput);
        if (defaultLanguage > 0) {
            if (emojiView != null) {
                if (emojiView.getVisibility() == View.VISIBLE) {
                    emojiView.setVisibility(View.GONE);
                    keyboardView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onPress(int primaryCode) {
        // Resetting the step makes each new drag count from zero.
        prevStep = 0;
        playKeySound(primaryCode);
        hapticFeedback(primaryCode);
    }

    /**
     * Handles hardware keys. Back closes popups and the strip, then is passed on. The language
     * shortcut toggles between modeOff and modeOn and is consumed. With Ctrl, Alt or Fn held, the
     * key goes to default handling, after closing the composition for navigation keys. In Korean
     * mode (modeOff), printing keys are composed, delete takes the soft delete path, and
     * navigation keys close the composition first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboardView != null)
                keyboardView.dismissPopupIfShowing();
            if (wordCaptureActive) {
                setCandidatesViewShown(false);
            }
            return super.onKeyDown(keyCode, event);
        }

        // Fills in the connection if none has been cached yet.
        if (inputConnection == null)
            inputConnection = getCurrentInputConnection();

        if (hardwareKeyboardPresent && isLanguageShortcut(keyCode, event)) {
            if (inputMode == modeOff) {
                inputMode = modeOn;
                showStatusIcon(R.drawable.ic_notificationbar_en);
                // english mode
                if (inputConnection != null) {
                    inputConnection.finishComposingText();
                    composer.reset();
                }
            } else {
                inputMode = modeOff;
                showStatusIcon(R.drawable.ic_notificationbar_ko);
            }
            return true;
        }

        if (event.isCtrlPressed() || event.isAltPressed() || event.isFunctionPressed()) {

            if (hardwareKeyboardPresent && isNavigationKey(keyCode) && inputMode == modeOff) {
                if (inputConnection != null) {
                    inputConnection.finishComposingText();
                    composer.reset();
                }
            }
            return super.onKeyDown(keyCode, event);
        }
        if (hardwareKeyboardPresent && inputMode == modeOff) {
            if (event.isPrintingKey()) {
                int rawCharacter;
                // Letter keys A to Z are mapped to compatibility jamo, using a separate table when
                // Shift is held. Other printing keys pass their Unicode character to the composer.
                if (KeyEvent.KEYCODE_A <= keyCode && keyCode <= KeyEvent.KEYCODE_Z) {
                    CompatJamoMapper koreanMapper = getKoreanMapper();
                    if (event.isShiftPressed()) {
                        rawCharacter = koreanMapper.toCompatJamoAlt(keyCode);
                    } else {
                        rawCharacter = koreanMapper.toCompatJamo(keyCode);
                    }

                    commitComposed(inputConnection, rawCharacter);
                } else {
                    rawCharacter = event.getUnicodeChar();
                    commitComposed(inputConnection, rawCharacter);
                }
                return true;

            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                onKey(-67, null);
                return true;

            } else if (isNavigationKey(keyCode)) {

                inputConnection.finishComposingText();
                composer.reset();

                // For packages whose names contain these fragments, Enter and Space are sent as
                // characters and consumed instead of going to default handling.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (packageName != null && packageName.contains("evernote")) {
                        sendKeyChar('\n');
                        return true;
                    }
                }
                if (keyCode == KeyEvent.KEYCODE_SPACE) {

                    if (packageName != null && packageName.contains("android.keep")) {
                        sendKeyChar(' ');
                        return true;
                    }
                }
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onUpdateExtractingVisibility(EditorInfo ei) {
        // The flag is added before the superclass decides on fullscreen, so the setting suppresses
        // the extract view.
        if (disableFullscreenLandscape)
            ei.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
        super.onUpdateExtractingVisibility(ei);
    }

    /**
     * Records the selection for the extend-selection keys, and ends composition and word capture
     * when the cursor leaves the end of the composing region. Example: composing spans 5 to 6 and
     * the user taps at 2, so newSelEnd 2 differs from candidatesEnd 6. A candidatesEnd of -1 means
     * there is no composing region, and nothing is reset.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                candidatesStart, candidatesEnd);

        this.cursorStart = newSelStart;
        this.cursorEnd = newSelEnd;

        if (candidatesEnd != -1) {
            if (((newSelEnd != candidatesEnd))) {
                // Composition aborted!
                if (currentKeyboard == koreanKeyboard && composing) {
                    inputConnection.finishComposingText();
                    composer.reset();
                }
                wordBuffer.setLength(0);
                wordCaptureActive = false;
            }
        }
    }

    /**
     * Every new input view triggers a relayout of the window.
     */
    @Override
    public void setInputView(View view) {
        super.setInputView(view);
        updateWindowLayout();
    }

    /**
     * Switching fullscreen changes the height of the input area, so the window is laid out again.
     */
    @Override
    public void updateFullscreenMode() {
        super.updateFullscreenMode();
        updateWindowLayout();
    }

    /**
     * inputBound is true between onBindInput and onUnbindInput.
     */
    @Override
    public void onUnbindInput() {
        super.onUnbindInput();
        inputBound = false;
    }
}
