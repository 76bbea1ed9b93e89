/*
 * Settings screen for the keyboard that copies each changed preference into the matching static
 * field of KerKeyboardService, so the service sees new values without rereading storage. onResume
 * registers the activity as a shared-preference listener and onPause removes it, so changes are
 * mirrored only while this screen is in the foreground. onSharedPreferenceChanged checks the
 * changed key against each setting and parses the stored string or boolean. Invalid text entries
 * are reset to a default, and some changes mark the input view for rebuilding. When a rebuild is
 * marked, it hides the soft keyboard. The public static arrays give the default values and key
 * names that the change handler and the service index by position.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import preference.support.compat.PreferenceActivityCompat;
import preference.support.compat.PreferenceHeader;

/**
 * A {@link PreferenceActivityCompat} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */

public class SettingsActivity extends PreferenceActivityCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Set to true when the favourite-emoji setting changes. This class only ever sets it and never
	 * clears it.
	 */
	public static boolean favoriteEmojiChanged = false;
	
	/**
	 * Parallel to userThemeDefaultColors. Index i of each array describes the same colour, and
	 * both hold 15 entries. The loop that reads them is bounded by
	 * KerKeyboardService.userThemeValues.length, so neither array may be shorter than that one.
	 */
	public static final String[] userThemeKeys = {
			"user_theme_background_color", "user_theme_key_hint_color",
			"user_theme_nomal_key_color", "user_theme_normal_key_stroke_color", "user_theme_normal_key_label_color",
			"user_theme_function_key_color", "user_theme_function_key_stroke_color", "user_theme_function_key_label_color",
			"user_theme_user_extension_key_color", "user_theme_user_extension_key_stroke_color", "user_theme_user_extension_key_label_color",
			"user_theme_spacebar_key_color", "user_theme_spacebar_key_stroke_color", "user_theme_key_preview_color" , "user_theme_key_preview_label_color"
	};
	
	/**
	 * Holds six-digit hex RGB strings with no leading '#', which is the exact form the colour
	 * check in onSharedPreferenceChanged accepts. A value reset to one of these defaults therefore
	 * passes that check when the listener runs again.
	 */
	public static final String[] userThemeDefaultColors = {
			"eceff1" , "a9a9a9",
			"eceff1", "eceff1", "2a3d46",
			"eceff1", "eceff1", "4db6ac",
			"eceff1", "eceff1", "7f8b8f",
			"d5d9dc", "d5d9dc", "4db6ac", "ffffff"
	};
	
	/**
	 * Entry i is the fallback for "template_word_list_edit" + i. The template loop runs up to
	 * KerKeyboardService.templateWords.length, so this array needs at least that many entries.
	 * It holds 11.
	 */
	public static final String[] templateWords = {
			"감사합니다.", "네 알겠습니다.", "잠시후 연락드릴게요.", "안녕하세요.", "반갑습니다.",
			"회의중입니다.", "연락바랍니다.", "ㄷㄷㄷㄷㄷㄷㄷㄷㄷㄷ", "ㅋㅋㅋㅋㅋㅋㅋㅋㅋㅋ", "ㅠ.ㅠ", "^^"
	};

	private String tag = SettingsActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Inflates the action-bar menu and uses the action view of its show-keyboard item as a
	 * SearchView. Only a hint is set on it, so tapping it gives the user a text field for trying
	 * the keyboard. Returning true makes the menu visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.prefs_actionbar, menu);
	    
	    SearchView searchView = (SearchView) menu.findItem(R.id.prefs_actionbar_menu_show_keyboard).getActionView();
        
        searchView.setQueryHint("입력..");
        return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume. Preferences changed while the activity is
		// paused are not copied into KerKeyboardService by this class.
		PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).unregisterOnSharedPreferenceChangeListener(SettingsActivity.this);			
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).registerOnSharedPreferenceChangeListener(SettingsActivity.this);			
	}
	
	/**
	 * Runs once per changed key on the thread that wrote the preference, and tests the key against
	 * every setting in turn. It writes the parsed value into KerKeyboardService, and malformed
	 * numeric strings throw NumberFormatException out of the listener. Keys set one of two flags:
	 * recreateInputView (previews, label size, long-press timeout, sound type, theme, colours,
	 * shadow, stroke, corners) or reinitInputView (splits, rows, heights, padding, gaps, layout).
	 * Some keys set neither. This method only ever sets these flags to true and never clears them.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Apps targeting API 30+ are also called with a null key when the preferences are cleared
		// (restoring a backup clears them first); each key put afterwards is reported on its own.
		if (key == null) return;
		if (key.equals("sound_on")) KerKeyboardService.soundOn =  sharedPreferences.getBoolean("sound_on", false);
		
		if (key.equals("key_sound_volume")) {
			// Float.parseFloat accepts a trailing 'f' or 'd' type suffix, so defaults written as
			// "0.6f", "9f" or "50f" parse normally (for example "0.6f" gives 0.6).
			String volume = sharedPreferences.getString("key_sound_volume", "0.6f");
			KerKeyboardService.keySoundVolume = Float.parseFloat(volume);
			AudioManager audioManager = 	(AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Plays a standard key click at the new volume so the user hears the setting at once.
			audioManager.playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, Float.parseFloat(volume));
		}
		
		if (key.equals("vibrate_on")) KerKeyboardService.vibrateOn =  sharedPreferences.getBoolean("vibrate_on", false);
		if (key.equals("haptic_feedback_on")) KerKeyboardService.hapticOn =  sharedPreferences.getBoolean("haptic_feedback_on", false);
		
		// Both vibration values are reread whichever of the two keys changed, so the test
		// vibration always combines the current duration and amplitude.
		if ((key.equals("key_vibrate_duration")) || (key.equals("vibration_amplitude"))) {
			String duration = sharedPreferences.getString("key_vibrate_duration", "10");
			KerKeyboardService.vibrateDuration = Long.parseLong(duration);
			String vibrationAmplitude = sharedPreferences.getString("vibration_amplitude", "255");
			KerKeyboardService.vibrationAmplitude = Integer.parseInt(vibrationAmplitude);
			
			vibrate(duration, vibrationAmplitude); // 테스트 진동
		}
		
		if (key.equals("key_preview_on")) {
			KerKeyboardService.keyPreviewOn =  sharedPreferences.getBoolean("key_preview_on", true);
			KerKeyboardService.recreateInputView = true;
		}
		
		if (key.equals("key_preview_animation_on")) {
			KerKeyboardService.keyPreviewAnimationOn =  sharedPreferences.getBoolean("key_preview_animation_on", false);
			KerKeyboardService.recreateInputView = true;
		}
		
		if (key.equals("keypreview_animation_timeout")) {
			KerKeyboardService.keyPreviewAnimationTimeout =  Long.parseLong(sharedPreferences.getString("keypreview_animation_timeout", "300"));
			KerKeyboardService.recreateInputView = true;
		}
		
		if (key.equals("fix_key_preview_wrong_position")) KerKeyboardService.fixPreviewPosition =  sharedPreferences.getBoolean("fix_key_preview_wrong_position", false);
		
		if (key.equals("hangul_label_on_english")) {
			KerKeyboardService.hangulLabelOnEnglish =  sharedPreferences.getBoolean("hangul_label_on_english", false);
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("korean_keyboard_types")) {
			KerKeyboardService.koreanKeyboardType = sharedPreferences.getString("korean_keyboard_types", "kbdKer");
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("default_language")) {
			// Stored as a string by the list preference, so it is parsed to an int here. No
			// rebuild flag is set.
			KerKeyboardService.defaultLanguage = Integer.parseInt(sharedPreferences.getString("default_language", "0"));
		}
		
		if (key.equals("keyboard_split_on_portrait_mode")) {
			KerKeyboardService.splitPortrait = sharedPreferences.getBoolean("keyboard_split_on_portrait_mode", false);
			KerKeyboardService.reinitInputView = true;
		}

		if (key.equals("keyboard_split_on_landscape_mode")) {
			KerKeyboardService.splitLandscape = sharedPreferences.getBoolean("keyboard_split_on_landscape_mode", true);
			KerKeyboardService.reinitInputView = true;
		}		
		
		if (key.equals("split_keyboard_setting_portrait_mode")) {
			KerKeyboardService.splitPortraitWidth =  Float.parseFloat(sharedPreferences.getString("split_keyboard_setting_portrait_mode", "9f"));
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("split_keyboard_setting_landscape_mode")) {
			KerKeyboardService.splitLandscapeWidth =  Float.parseFloat(sharedPreferences.getString("split_keyboard_setting_landscape_mode", "9f"));
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("english_keyboard_split_on_portrait_mode")) {
			KerKeyboardService.englishSplitPortrait = sharedPreferences.getBoolean("english_keyboard_split_on_portrait_mode", false);
			KerKeyboardService.reinitInputView = true;
		}

		if (key.equals("english_keyboard_split_on_landscape_mode")) {
			KerKeyboardService.englishSplitLandscape = sharedPreferences.getBoolean("english_keyboard_split_on_landscape_mode", true);
			KerKeyboardService.reinitInputView = true;
		}	

		if (key.equals("split_english_keyboard_setting_portrait_mode")) {
			KerKeyboardService.englishSplitPortraitWidth =  Float.parseFloat(sharedPreferences.getString("split_english_keyboard_setting_portrait_mode", "9f"));
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("split_english_keyboard_setting_landscape_mode")) {
			KerKeyboardService.englishSplitLandscapeWidth =  Float.parseFloat(sharedPreferences.getString("split_english_keyboard_setting_landscape_mode", "9f"));
			KerKeyboardService.reinitInputView = true;
		}

		if (key.equals("select_left_right_hand")) {
			KerKeyboardService.handSide =  sharedPreferences.getString("select_left_right_hand", "right");
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("user_number_row_on")) {
			KerKeyboardService.userNumberRow = sharedPreferences.getBoolean("user_number_row_on", false);
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("user_symbol_row_on")) {
			KerKeyboardService.userSymbolRow = sharedPreferences.getBoolean("user_symbol_row_on", false);
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("set_user_symbol_row_string")) {
			String setSymbols = sharedPreferences.getString("set_user_symbol_row_string", "좌?!~^전자복붙우");			
			// The row needs exactly 10 characters. String.length counts UTF-16 units, so each
			// Hangul syllable counts as one but a character outside the basic plane counts as two.
			// apply() notifies registered listeners, so this method runs again for the same key
			// with the default. The default is 10 characters long, so on that second run it
			// reaches the else branch and is copied to the service.
			if (TextUtils.isEmpty(setSymbols) || (setSymbols.length() != 10)) {
				// 초기화.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putString("set_user_symbol_row_string", "좌?!~^전자복붙우");
				editor.apply();
				Toast.makeText(getApplicationContext(), "10자를 입력해야 합니다. 초기화됩니다. 다시 입력하세요.", Toast.LENGTH_SHORT).show();
			} else {
				KerKeyboardService.symbolRowString = setSymbols;
				KerKeyboardService.reinitInputView = true;
			}
		}
		
		if (key.equals("enable_popup_characters_editing")) {
			KerKeyboardService.popupEditingEnabled =  sharedPreferences.getBoolean("enable_popup_characters_editing", false);
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("set_popup_numbers_korean")) {
			String setSymbols = sharedPreferences.getString("set_popup_numbers_korean", "\"'+-=:;()/");
			// Same exact-10-character rule as the symbol row. The default, ", ', +, -, =, :, ;, (,
			// ), /, is ten characters, so the reset value passes on the listener's second run.
			if (TextUtils.isEmpty(setSymbols) || (setSymbols.length() != 10)) {
				// 초기화.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putString("set_popup_numbers_korean", "\"'+-=:;()/");
				editor.apply();
				Toast.makeText(getApplicationContext(), "10자를 입력해야 합니다. 초기화됩니다. 다시 입력하세요.", Toast.LENGTH_SHORT).show();
			} else {
				KerKeyboardService.popupNumbersKorean = setSymbols;
				KerKeyboardService.reinitInputView = true;
			}
		}
		
		if (key.equals("set_popup_numbers_english")) {
			String setSymbols = sharedPreferences.getString("set_popup_numbers_english", ":;_+=<>[]\\");
			// The default here, after Java unescaping, is the ten characters : ; _ + = < > [ ] \,
			// so a reset value passes the length check when the listener runs again.
			if (TextUtils.isEmpty(setSymbols) || (setSymbols.length() != 10)) {
				// 초기화.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putString("set_popup_numbers_english", ":;_+=<>[]\\");
				editor.apply();
				Toast.makeText(getApplicationContext(), "10자를 입력해야 합니다. 다시 입력하세요.", Toast.LENGTH_SHORT).show();
			} else {
				KerKeyboardService.popupNumbersEnglish = setSymbols;
				KerKeyboardService.reinitInputView = true;
			}
		}
		
		if (key.equals("arrange_moum_right_on")) {
			KerKeyboardService.arrangeMoumRight = sharedPreferences.getBoolean("arrange_moum_right_on", false);
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("user_moum_on")) {
			KerKeyboardService.userMoumOn = sharedPreferences.getBoolean("user_moum_on", false);
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("key_height")) {
			String sheight = sharedPreferences.getString("key_height", "50f");
			// The stored value is in dp and is converted to pixels before it is stored. Landscape
			// height below follows the same path with a default of "35f".
			KerKeyboardService.keyHeight =  DimensionUtils.dpToPx(getResources(), Float.parseFloat(sheight));
			KerKeyboardService.reinitInputView = true;
		}

		if (key.equals("key_label_size_percent")) {
			KerKeyboardService.labelSizePercent = Integer.parseInt(sharedPreferences.getString("key_label_size_percent", "100"));
			KerKeyboardService.recreateInputView = true;
		}
		
		if (key.equals("key_height_landscape_mode")) {
			String sheight = sharedPreferences.getString("key_height_landscape_mode", "35f");
			KerKeyboardService.keyHeightLandscape = DimensionUtils.dpToPx(getResources(), Float.parseFloat(sheight));
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("key_height_user_extension_row")) {			
			KerKeyboardService.userExtensionRowHeight = Integer.parseInt(sharedPreferences.getString("key_height_user_extension_row", "80")); 
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("timeout_ssangjaum")) {
			// Only updates the timeout. No rebuild flag is set, so the change applies without
			// hiding the keyboard.
			KerKeyboardService.timeoutSsangjaum = Integer.parseInt(sharedPreferences.getString("timeout_ssangjaum", "200"));
		}
		
		if (key.equals("timeout_longpress")) {
			KerKeyboardService.timeoutLongpress = Integer.parseInt(sharedPreferences.getString("timeout_longpress", "400"));
			KerKeyboardService.recreateInputView = true;
		}

		if (key.equals("sound_types")) {
			KerKeyboardService.soundType = Integer.parseInt(sharedPreferences.getString("sound_types", "5"));
			KerKeyboardService.recreateInputView = true;
		}
		
		if (key.equals("keyboard_theme")) {
			KerKeyboardService.keyboardTheme = sharedPreferences.getString("keyboard_theme", "blackTheme");
			KerKeyboardService.recreateInputView = true;
		}
		
		if (key.equals("my_second_language_on")) KerKeyboardService.secondLanguageOn = sharedPreferences.getBoolean("my_second_language_on", false);		
		if (key.equals("set_my_second_language")) KerKeyboardService.secondLanguageName = sharedPreferences.getString("set_my_second_language", "커키 키보드");
		
		if (key.equals("disable_fullscreen_editing_view_in_landscape")) {
			KerKeyboardService.disableFullscreenLandscape = sharedPreferences.getBoolean("disable_fullscreen_editing_view_in_landscape", false);
		}
		
		if (key.equals("autotext_function_on")) KerKeyboardService.autotextOn = sharedPreferences.getBoolean("autotext_function_on", false);
		
		if (key.equals("apply_time_out_to_choseong_ssangjaum")) KerKeyboardService.timeoutChoseongSsangjaum = sharedPreferences.getBoolean("apply_time_out_to_choseong_ssangjaum", false);		
		if (key.equals("use_longpress_repeatable_key")) {
			KerKeyboardService.useLongpressRepeat = sharedPreferences.getBoolean("use_longpress_repeatable_key", false);
			KerKeyboardService.reinitInputView = true;
		}
		if (key.equals("set_longpress_repeatable_key")) {
			String setlongpressKeys = sharedPreferences.getString("set_longpress_repeatable_key", "ㅋㅎ");
			// Unlike the fixed-length rows, any length from 1 to 10 is accepted. Empty input or
			// input over 10 is reset to the two-character default.
			if (TextUtils.isEmpty(setlongpressKeys) || (setlongpressKeys.length() > 10)) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
				editor.putString("set_longpress_repeatable_key", "ㅋㅎ");
				editor.apply();				
				Toast.makeText(getApplicationContext(), "10자 이하로 입력하세요.", Toast.LENGTH_SHORT).show();
			} else {
				KerKeyboardService.longpressRepeatKeys = setlongpressKeys;
				KerKeyboardService.reinitInputView = true;
			}
		}
		if (key.equals("shortcut_emoji_keyboard")) {
			KerKeyboardService.shortcutEmojiKeyboard = sharedPreferences.getBoolean("shortcut_emoji_keyboard", false);
		}		
		if (key.equals("my_favorite_emoji_setting")) { 
			// The fallback comes from a string resource rather than a literal. The static flag
			// tells other code that the favourites changed.
			KerKeyboardService.favoriteEmojiSetting = sharedPreferences.getString("my_favorite_emoji_setting", getResources().getString(R.string.default_value_my_favorite_emoji_setting));
			favoriteEmojiChanged = true;
		}
		if (key.equals("widen_keyboard_edge")) {
			KerKeyboardService.widenKeyboardEdge = sharedPreferences.getBoolean("widen_keyboard_edge", false);
		}
		if (key.equals("widen_key_border")) KerKeyboardService.widenKeyBorder = sharedPreferences.getBoolean("widen_key_border", true);
		if (key.equals("double_space_to_period")) KerKeyboardService.doubleSpacePeriod = sharedPreferences.getBoolean("double_space_to_period", false);
		
		if (key.equals("user_bottom_row_on")) {
			KerKeyboardService.bottomRowOn = sharedPreferences.getBoolean("user_bottom_row_on", false);
			KerKeyboardService.reinitInputView = true;
		}
		if (key.equals("user_bottom_row_mode_swap_kor_sym")) {
			KerKeyboardService.bottomRowSwapKorSym = sharedPreferences.getBoolean("user_bottom_row_mode_swap_kor_sym", false);
			KerKeyboardService.reinitInputView = true;
		}
		if (key.equals("user_bottom_row_mode_type")) {
			KerKeyboardService.bottomRowModeType = sharedPreferences.getString("user_bottom_row_mode_type", "change_nothing");
			KerKeyboardService.reinitInputView = true;
		}
		if (key.equals("user_bottom_row_advanced_mode_on")) {
			KerKeyboardService.bottomRowAdvanced = sharedPreferences.getBoolean("user_bottom_row_advanced_mode_on", false);
			KerKeyboardService.reinitInputView = true;
		}
		if (key.equals("user_bottom_row_xml_string")) {
			// The XML text is stored as given, with no check of its content. Only the rebuild flag
			// is set here.
			KerKeyboardService.bottomRowXml = sharedPreferences.getString("user_bottom_row_xml_string", getResources().getString(R.string.default_value_user_bottom_row_xml_string));
			KerKeyboardService.reinitInputView = true;
		}
		if (key.equals("swipe_spacebar_to_change_language")) {
			KerKeyboardService.swipeLanguageChange = sharedPreferences.getBoolean("swipe_spacebar_to_change_language", false);
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("action_type_longpress_on_spacebar")) {
			KerKeyboardService.spacebarLongpressAction = Integer.parseInt(sharedPreferences.getString("action_type_longpress_on_spacebar", "1"));
		}
		
		if (key.equals("swipe_input_ssangjaum_on")) KerKeyboardService.swipeSsangjaumOn = sharedPreferences.getBoolean("swipe_input_ssangjaum_on", false);
		if (key.equals("intelectual_tear_off_ssangjaum")) KerKeyboardService.tearOffIntelligent = sharedPreferences.getBoolean("intelectual_tear_off_ssangjaum", false);
		if (key.equals("tear_off_ssangjaum_when_fast_typing")) KerKeyboardService.tearOffFastTyping = sharedPreferences.getBoolean("tear_off_ssangjaum_when_fast_typing", false);
		if (key.equals("swipe_down_on_to_make_symbol")) KerKeyboardService.swipeDownSymbol = sharedPreferences.getBoolean("swipe_down_on_to_make_symbol", false);
		if (key.equals("swipe_up_on_to_make_caps")) KerKeyboardService.swipeUpCaps = sharedPreferences.getBoolean("swipe_up_on_to_make_caps", false);
		
		if (key.equals("shorten_backspace_width")) {
			KerKeyboardService.shortenBackspace = sharedPreferences.getBoolean("shorten_backspace_width", false);
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("date_format")) KerKeyboardService.dateFormat = sharedPreferences.getString("date_format", "yyyy년 M월 d일 E요일 ");
		
		if (key.equals("set_my_default_search_engine")) KerKeyboardService.searchUrlFormat = sharedPreferences.getString("set_my_default_search_engine", "https://m.search.naver.com/search.naver?query=%s");
		
		if (key.equals("hangul_label_on_english_option")) {
			// True only when the stored value is exactly "always". The default "only_password" and
			// any other value give false.
			KerKeyboardService.englishLabelAlways = TextUtils.equals(sharedPreferences.getString("hangul_label_on_english_option", "only_password"), "always");
			KerKeyboardService.recreateInputView = true;
		}
		
		if (key.equals("use_one_handed_specialized_keyboard")) {
			KerKeyboardService.oneHandedSpecialized = sharedPreferences.getBoolean("use_one_handed_specialized_keyboard", false);
			KerKeyboardService.reinitInputView = true;
		}
		
		// Finds the index by exact comparison with "template_word_list_edit" plus i. For example,
		// key "template_word_list_edit3" updates entry 3 and falls back to templateWords[3].
		// Because equals is used, key "template_word_list_edit10" does not also match index 1.
		if (key.contains("template_word")) {
			int max = KerKeyboardService.templateWords.length;
			for(int i = 0; i<max; i++) {
				String templateKey = "template_word_list_edit" + String.valueOf(i);
				if (key.equals(templateKey)) {
					KerKeyboardService.templateWords[i] = sharedPreferences.getString(templateKey, templateWords[i]);
					KerKeyboardService.reinitInputView = true;
				}
			}
		}
		
		if (key.equals("user_moum_setting")) {
			String setmoum = sharedPreferences.getString("user_moum_setting", "ㅏㅓㅗㅜㅡㅣ");			
			// matches() must cover the whole string, so the value must be exactly six characters,
			// each one of the six listed vowels. Repeats are allowed, and a seventh character or
			// any other jamo fails. The rebuild is flagged only while the custom vowel layout is
			// switched on.
			if (setmoum.matches("^[ㅏㅓㅗㅜㅡㅣ]{6}")) {
				KerKeyboardService.userMoumSetting = setmoum;
				if (KerKeyboardService.userMoumOn) KerKeyboardService.reinitInputView = true; 
			} else {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
				editor.putString("user_moum_setting", "ㅏㅓㅗㅜㅡㅣ");
				editor.apply();				
			Toast.makeText(SettingsActivity.this, "기본 단모음 6개이어야 합니다. 다시 입력하세요." , Toast.LENGTH_SHORT).show();						
			}
		}
		
		// Covers only keys listed in userThemeKeys. The loop bound comes from
		// KerKeyboardService.userThemeValues, so that array must not be longer than userThemeKeys.
		if (key.contains("user_theme")) {
					
			// Keys such as user_theme_key_shadow_on or user_theme_stroke_width also contain
			// "user_theme". They match no entry in userThemeKeys, so they pass through this loop
			// unchanged and are handled by their own branches below.
			int max = KerKeyboardService.userThemeValues.length;
			for(int i = 0; i<max; i++) {
				if (key.equals(userThemeKeys[i])) {
					String color = sharedPreferences.getString(userThemeKeys[i], userThemeDefaultColors[i]);
					// Needs exactly six hex digits. For example "4DB6AC" is accepted, while
					// "#4db6ac" or "fff" shows the message and is replaced by the default for that
					// index.
					if (color.matches("^[a-fA-F0-9]{6}")) {
						KerKeyboardService.userThemeValues[i] = color;
					KerKeyboardService.recreateInputView = true;
					} else {
						Toast.makeText(SettingsActivity.this, "색상값은 a~f인 6자리 영문이나 숫자이어야 합니다. 다시 입력하세요." , Toast.LENGTH_SHORT).show();
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this).edit();
						editor.putString(userThemeKeys[i], userThemeDefaultColors[i]);
						editor.apply();
					}					
				}
			}
		}
		
		if (key.equals("user_theme_key_shadow_on")) {
			KerKeyboardService.userShadowOn = sharedPreferences.getBoolean("user_theme_key_shadow_on", false);
			KerKeyboardService.recreateInputView = true;
		}
		if (key.equals("user_theme_key_shadow_type")) {
			KerKeyboardService.shadowType = sharedPreferences.getString("user_theme_key_shadow_type", "darkGray");
			KerKeyboardService.recreateInputView = true;
		}
		
		if (key.equals("user_theme_decrease_spacebar_key_height")) {
			KerKeyboardService.decreaseSpacebarHeight = sharedPreferences.getBoolean("user_theme_decrease_spacebar_key_height", false);
			KerKeyboardService.recreateInputView = true;
		}
		
		// Display density in pixels per dp, read on every call. The branches below multiply a dp
		// value by it and add 0.5 before truncating, which rounds non-negative values to the
		// nearest pixel.
		float scale = getResources().getDisplayMetrics().density; 
		if (key.equals("user_theme_stroke_width")) {
			String sstroke = sharedPreferences.getString("user_theme_stroke_width", "2f");
			// For example, the default "2f" at density 2.75 gives 5.5 + 0.5 = 6.0, so 6 px. At
			// density 3.0, a value of "1.5f" gives 4.5 + 0.5 = 5.0, so 5 px.
			KerKeyboardService.strokeWidth =  (int) ((Float.parseFloat(sstroke)*scale) + 0.5f);
			KerKeyboardService.recreateInputView = true;
		}
		
		if (key.equals("user_theme_key_corner_radius")) {
			String scornerRadius = sharedPreferences.getString("user_theme_key_corner_radius", "4f");
			KerKeyboardService.keyCornerRadius =  (int) ((Float.parseFloat(scornerRadius)*scale) + 0.5f);
			KerKeyboardService.recreateInputView = true;
		}
		
		if (key.equals("keyboard_padding_left")) {
			String padding = sharedPreferences.getString("keyboard_padding_left", "0f");
			KerKeyboardService.paddingLeft =  (int) ((Float.parseFloat(padding)*scale) + 0.5f);
			KerKeyboardService.reinitInputView = true;
		}
		if (key.equals("keyboard_padding_left_landscape_mode")) {
			String padding = sharedPreferences.getString("keyboard_padding_left_landscape_mode", "0f");
			KerKeyboardService.paddingLeftLandscape =  (int) ((Float.parseFloat(padding)*scale) + 0.5f);
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("keyboard_padding_right")) {
			String padding = sharedPreferences.getString("keyboard_padding_right", "0f");
			KerKeyboardService.paddingRight =  (int) ((Float.parseFloat(padding)*scale) + 0.5f);
			KerKeyboardService.reinitInputView = true;
		}
		if (key.equals("keyboard_padding_right_landscape_mode")) {
			String padding = sharedPreferences.getString("keyboard_padding_right_landscape_mode", "0f");
			KerKeyboardService.paddingRightLandscape =  (int) ((Float.parseFloat(padding)*scale) + 0.5f);
			KerKeyboardService.reinitInputView = true;
		}
				
		if (key.equals("keyboard_padding_top")) {
			String padding = sharedPreferences.getString("keyboard_padding_top", "2f");
			KerKeyboardService.paddingTop =  (int) ((Float.parseFloat(padding)*scale) + 0.5f);
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("keyboard_padding_bottom")) {
			String padding = sharedPreferences.getString("keyboard_padding_bottom", "6f");
			KerKeyboardService.paddingBottom =  (int) ((Float.parseFloat(padding)*scale) + 0.5f);
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("keyboard_padding_bottom_landscape_mode")) {
			String padding = sharedPreferences.getString("keyboard_padding_bottom_landscape_mode", "6f");
			KerKeyboardService.paddingBottomLandscape =  (int) ((Float.parseFloat(padding)*scale) + 0.5f);
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("one_handed_kbd_padding_bottom")) {
			String padding = sharedPreferences.getString("one_handed_kbd_padding_bottom", "50f");
			KerKeyboardService.oneHandedPaddingBottom =  (int) ((Float.parseFloat(padding)*scale) + 0.5f);
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("one_handed_mode_keyboard_scale")) {
			// 	한손 모드 키보드 사이즈
			int scalePercent = Integer.parseInt(sharedPreferences.getString("one_handed_mode_keyboard_scale", "85"));
			KerKeyboardService.oneHandedScale = scalePercent;
			KerKeyboardService.reinitInputView = true;
		}		
		
		if (key.equals("key_gap")) {
			String gap =sharedPreferences.getString("key_gap", "0f");
			KerKeyboardService.keyGap = (int) ((Float.parseFloat(gap)*scale) + 0.5f);
			// Integer division, so an odd gap loses its remainder. For example, 7 px gives a half
			// gap of 3.
			KerKeyboardService.halfKeyGap = KerKeyboardService.keyGap/2;
			KerKeyboardService.reinitInputView = true;
		}
		
		if (key.equals("vertical_gap")) {
			String gap = sharedPreferences.getString("vertical_gap", "7f");
			KerKeyboardService.verticalGap = (int) ((Float.parseFloat(gap)*scale) + 0.5f);
			KerKeyboardService.halfVerticalGap = KerKeyboardService.verticalGap/2;
			KerKeyboardService.reinitInputView = true;
		}		
		

		if (key.equals("swipe_spacebar_sensitivity")) {
			String swipeSensitivity = sharedPreferences.getString("swipe_spacebar_sensitivity", "30f");
			// Converted to pixels so the swipe distance is the same physical length on screens of
			// any density.
			KerKeyboardService.swipeSpacebarSensitivityPx =  (int) ((Float.parseFloat(swipeSensitivity)*scale) + 0.5f);
		}
		
		if (key.equals("swipe_input_popup_character_sensitivity")) {
			String swipeSensitivity = sharedPreferences.getString("swipe_input_popup_character_sensitivity", "20f");
			KerKeyboardService.popupSwipeThreshold = (int) ((Float.parseFloat(swipeSensitivity)*scale) + 0.5f);
		}
		
		if (key.equals("favorite_text")) {
			KerKeyboardService.favoriteTexts = PreferenceHelper.getFavoriteTexts(getApplicationContext());
		}		
		if (key.equals("popup_characters_list_english")) {
			// The value must be a JSON array of strings. Gson throws JsonSyntaxException on
			// malformed JSON, which leaves this listener, and an empty string yields null.
			String popupChars = sharedPreferences.getString("popup_characters_list_english", getResources().getString(R.string.default_value_popup_characters_english_json));
			Gson gson = new Gson();
			KerKeyboardService.englishPopupCharacters = gson.fromJson(popupChars, new TypeToken<ArrayList<String>>(){}.getType());
		}
		if (key.equals("popup_characters_list_korean")) {
			KerKeyboardService.popupCharacters = PreferenceHelper.getPopupCharacters(getApplicationContext());
		}
		
		// 제일 마지막으로 간다.
		if (KerKeyboardService.recreateInputView || KerKeyboardService.reinitInputView) {
			// Runs after every key, so a flag set by an earlier change also hides the keyboard on
			// later, unrelated changes. The keyboard is hidden only while an editor is accepting
			// text. HIDE_NOT_ALWAYS does not hide a keyboard that was forced open.
			InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (im.isAcceptingText()) {
				im.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
			}
		}
	}

    /** {@inheritDoc} */
    @Override
    public void onBuildHeaders(List<PreferenceHeader> target) {
        super.onBuildHeaders(target);
        loadHeadersFromResource(R.xml.preference_headers, target);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isValidFragment(String fragmentName) {
        // Accepts any fragment class whose name contains "Prefs", so every header fragment must
        // follow that naming to be opened.
        return fragmentName.contains("Prefs");
    }    

    /** {@inheritDoc} */
    @Override
    public boolean onIsMultiPane() {
        // Returns true on large and extra-large screens, which shows headers beside the settings.
        // Smaller screens use a single list.
        return isLargeScreen(this);
    }

    private static boolean isLargeScreen(Context c) {
        // Masks out the size bits of screenLayout and compares them with LARGE. For example, a
        // normal phone gives SIZE_NORMAL (2), which is below SIZE_LARGE (3), so the result is
        // false.
        return (c.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The strings are parsed again here, so they must be valid numbers.
     */
    private void vibrate(String duration, String vibrationAmplitude) {
    	Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// From API 26 a one-shot effect applies the amplitude. createOneShot requires a positive
		// duration and an amplitude from 1 to 255 or DEFAULT_AMPLITUDE, and throws
		// IllegalArgumentException otherwise. Older versions can vibrate only for a duration, so
		// the amplitude is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			vibrator.vibrate(VibrationEffect.createOneShot(Long.parseLong(duration), Integer.parseInt(vibrationAmplitude)));
		} else {
			vibrator.vibrate(Long.parseLong(duration));
		}		
    }
    
    /*
     * 프레퍼런스 change
     */
    private static Preference.OnPreferenceChangeListener summaryProvider = new Preference.OnPreferenceChangeListener() {
        // Shows the new value as the preference summary and returns true so the change is saved.
        // For a list preference, the summary is the visible entry label rather than the stored
        // value.
        @Override
        public boolean onPreferenceChange(Preference preference, Object obj) {
            String stringValue = obj.toString();
            CharSequence summary = stringValue;
 
            if (preference instanceof ListPreference) {           	
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                // findIndexOfValue returns -1 when the value is not among the entry values. In
                // that case the summary is set to null and is cleared.
                summary = (index >= 0) ? listPreference.getEntries()[index] : null;               
            }

            preference.setSummary(summary);
            return true;
        }
    };
}
