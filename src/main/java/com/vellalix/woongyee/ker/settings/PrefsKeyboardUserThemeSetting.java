/*
 * Shows the user theme editor. Each color preference shows its color as a 48dp swatch icon, and
 * its dialog adds a palette helper. onCreatePreferences attaches colorChangeListener to every key
 * in SettingsActivity.userThemeKeys and runs it once so the icons match the stored values.
 * ColorCodePickerPreference entries open ColorCodeDialog in place of the stock dialog.
 * ColorCodeDialog stores six hex digits with no "#", which is the format both the listener and the
 * palette work with.
 */
package com.vellalix.woongyee.ker.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.vellalix.woongyee.hangul.ColorPickerPreference;
import com.vellalix.woongyee.hangul.R;
import com.vellalix.woongyee.hangul.SettingsActivity;

import java.util.ArrayList;

public class PrefsKeyboardUserThemeSetting extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.prefs_keyboard_user_theme_setting);

        // The listener is attached once for each key in userThemeKeys.
        for(int i = 0; i < SettingsActivity.userThemeKeys.length; i++)
            initColorPreference(findPreference(SettingsActivity.userThemeKeys[i]));
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // This tag is the one androidx uses for its preference dialogs, so a dialog that is
        // already showing blocks a second one.
        if (getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null) {
            return;
        }

        androidx.fragment.app.DialogFragment f = null;

        if (preference instanceof ColorPickerPreference) {
            f = PrefsKeyboardUserThemeSetting.ColorCodeDialog.newInstance(preference.getKey());
        } else {
            super.onDisplayPreferenceDialog(preference);
        }

        if (f != null) {
            // The androidx dialog finds its preference through the target fragment and the "key"
            // argument, so both must be set before show.
            f.setTargetFragment(this, 0);
            f.show(getParentFragmentManager(), "androidx.preference.PreferenceFragment.DIALOG");
        }
    }

    private void initColorPreference(Preference preference) {
        // Set preference change listener
        preference.setOnPreferenceChangeListener(colorChangeListener);

        // Manually call change listener for the first time
        String currentValue = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");
        // The listener is called directly so the icon reflects the saved value before any edit; a
        // missing value gives "" and so no icon.
        colorChangeListener.onPreferenceChange(preference, currentValue);
    }

    private Preference.OnPreferenceChangeListener colorChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String colorValue = newValue.toString();

            // Show the stored color as the preference icon
            if (preference instanceof EditTextPreference) {
                // The stored value has no "#", so one is added for parseColor; "ff0000", for
                // example, becomes "#ff0000".
                colorValue = "#" + colorValue;
                try{
                    int color = Color.parseColor(colorValue);
                    preference.setIcon(createColorDrawable(color));
                } catch (Exception ignored) {  }
            }
            // Returning true lets every value be saved, whether or not it parsed.
            return true;
        }
    };

    private Drawable createColorDrawable(int color) {
        // 48dp is converted to pixels and rounded, so at density 2 the swatch is 96 × 96.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                48, getContext().getResources().getDisplayMetrics()));

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);

        return new BitmapDrawable(getContext().getResources(), bitmap);
    }

    public static class ColorCodeDialog extends androidx.preference.EditTextPreferenceDialogFragmentCompat {
        private EditText editText;
        private ArrayList<String> colorCodes = new ArrayList<>();

        public static ColorCodeDialog newInstance(String key){
            ColorCodeDialog f = new ColorCodeDialog();
            Bundle args = new Bundle(1);
            args.putString("key", key);
            f.setArguments(args);
            return f;
        }

        @Override
        protected void onBindDialogView(View dialogView) {
            super.onBindDialogView(dialogView);
            editText = dialogView.findViewById(android.R.id.edit);
            if(editText == null) return;

            editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
            // Six characters fit one RRGGBB code without the "#".
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

            // The helper button goes into the same container as the edit field, below it.
            final ViewGroup parent = (ViewGroup)editText.getParent();
            Button button = new Button(getContext());
            button.setText("색상 코드 도우미");
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    final GridView grid = new GridView(getContext());
                    grid.setNumColumns(6);
                    grid.setBackgroundColor(Color.WHITE);
                    // 6 x 6 x 6 palette in steps of 51 per channel
                    colorCodes.clear();
                    for(int r = 0; r <= 255; r += 255/5)
                        for(int g = 0; g <= 255; g += 255/5)
                            for(int b = 0; b <= 255; b += 255/5) {
                                // For example, r=51, g=0, b=255 gives "#3300ff".
                                String code = String.format("#%02x%02x%02x", r, g, b);
                                colorCodes.add(code);
                            }

                    ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(getContext(),
                            R.layout.simple_list_item_1, colorCodes) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            final TextView view = (TextView) super.getView(position, convertView, parent);
                            view.setTextSize(10);
                            // Each cell's background is painted with its own code, so the grid
                            // acts as the swatch.
                            view.setBackgroundColor(Color.parseColor(colorCodes.get(position)));
                            return view;
                        }
                    };

                    grid.setAdapter(colorAdapter);
                    // The grid is laid over the dialog content, and a row tap below removes it.
                    getDialog().addContentView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String code = colorCodes.get(position);
                            // The "#" is dropped so the text matches the six-digit format and the
                            // length filter.
                            editText.setText(code.subSequence(1, code.length()));

                            ViewGroup gridParent = (ViewGroup)grid.getParent();
                            gridParent.removeView(grid);
                        }
                    });
                }
            });
            parent.addView(button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
