package com.vellalix.woongyee.ker.settings;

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
import androidx.preference.g;
import androidx.preference.j;

import com.vellalix.woongyee.hangul.ColorPickerPreference;
import com.vellalix.woongyee.hangul.R;
import com.vellalix.woongyee.hangul.SettingsActivity;

import java.util.ArrayList;

public class PrefsKeyboardUserThemeSetting extends g {

    @Override
    public void a(Bundle savedInstanceState, String rootKey) {
        e(R.xml.prefs_keyboard_user_theme_setting);

        for(int i = 0; i < SettingsActivity.userThemeKeys.length; i++)
            initColorPreference(a(SettingsActivity.userThemeKeys[i]));
    }

    @Override
    public void b(Preference preference) {
        if (q().a("androidx.preference.PreferenceFragment.DIALOG") != null) {
            return;
        }

        androidx.fragment.app.c f = null;

        if (preference instanceof ColorPickerPreference) {
            f = PrefsKeyboardUserThemeSetting.ColorCodeDialog.newInstance(preference.C());
        } else {
            super.b(preference);
        }

        if (f != null) {
            f.a(this, 0);
            f.a(q(), "androidx.preference.PreferenceFragment.DIALOG");
        }
    }

    private void initColorPreference(Preference preference) {
        // Set preference change listener
        preference.a(colorChangeListener);

        // Manually call change listener for the first time
        String currentValue = j.a(preference.H()).getString(preference.C(), "");
        colorChangeListener.a(preference, currentValue);
    }

    private Preference.c colorChangeListener = new Preference.c() {
        @Override
        public boolean a(Preference preference, Object newValue) {
            String colorValue = newValue.toString();

            // Show the stored color as the preference icon
            if (preference instanceof EditTextPreference) {
                colorValue = "#" + colorValue;
                try{
                    int color = Color.parseColor(colorValue);
                    Drawable colorBtn = createColorDrawable(color);
                    preference.a(colorBtn);
                } catch (Exception ignored) {  }
            }
            return true;
        }
    };

    private Drawable createColorDrawable(int color) {
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                48, m().getResources().getDisplayMetrics()));

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);

        return new BitmapDrawable(m().getResources(), bitmap);
    }

    public static class ColorCodeDialog extends androidx.preference.b {
        private EditText editText;
        private ArrayList<String> colorCodes = new ArrayList<>();

        public static PrefsKeyboardUserThemeSetting.ColorCodeDialog newInstance(String string){
            PrefsKeyboardUserThemeSetting.ColorCodeDialog f = new PrefsKeyboardUserThemeSetting .ColorCodeDialog();
            Bundle args = new Bundle(1);
            args.putString("key", string);
            f.g(args);
            return f;
        }

        @Override
        protected void b(View dialogView) {
            super.b(dialogView);
            editText = (EditText)dialogView.findViewById(android.R.id.edit);
            if(editText == null) return;

            editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

            final ViewGroup parent = (ViewGroup)editText.getParent();
            Button b = new Button(m());
            b.setText("색상 코드 도우미");
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) m().getSystemService(m().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    final GridView grid = new GridView(m());
                    grid.setNumColumns(6);
                    grid.setBackgroundColor(Color.WHITE);
                    Color.rgb(0, 0, 0);
                    // 6 x 6 x 6 palette in steps of 51 per channel
                    colorCodes.clear();
                    for(int r = 0; r <= 255; r += 255/5)
                        for(int g = 0; g <= 255; g += 255/5)
                            for(int b = 0; b <= 255; b += 255/5) {
                                String code = String.format("#%02x%02x%02x", r, g, b);
                                colorCodes.add(code);
                            }

                    ArrayAdapter<String> colorAdapter = new ArrayAdapter<String>(m(),
                            R.layout.simple_list_item_1, colorCodes) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            final TextView view = (TextView) super.getView(position, convertView, parent);
                            view.setTextSize(10);
                            view.setBackgroundColor(Color.parseColor(colorCodes.get(position)));
                            return view;
                        }
                    };

                    grid.setAdapter(colorAdapter);
                    a().addContentView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                    grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            String code = colorCodes.get(position);
                            editText.setText(code.subSequence(1, code.length()));

                            ViewGroup grid_parent = (ViewGroup)grid.getParent();
                            grid_parent.removeView(grid);
                        }
                    });
                }
            });
            parent.addView(b, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
