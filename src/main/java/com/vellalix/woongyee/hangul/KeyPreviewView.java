/*
 * A centred text view for key previews that tints its background from the keyboard theme when
 * constructed; under the user theme it also sets the text colour. The theme is read once, so a
 * later theme change only affects previews created after it.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;

public class KeyPreviewView extends AppCompatTextView {
    private final static String TAG = "KeyPreviewView";

    public KeyPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTextAlignment(TEXT_ALIGNMENT_CENTER);

        int keyPressedColor;
        if (KerKeyboardService.keyboardTheme.equals("whiteTheme")) {
            keyPressedColor =
                    ResourcesCompat.getColor(context.getResources(), R.color.white_theme_btn_pressed,
                            context.getTheme());
            getBackground().setColorFilter(keyPressedColor, PorterDuff.Mode.MULTIPLY);
        } else if (KerKeyboardService.keyboardTheme.equals("userTheme")) {
            // userThemeValues holds hex strings without the leading '#'; indices 13 and 14 give
            // the preview background and text colours.
            int key_preview_back_color = Color.parseColor("#" + KerKeyboardService.userThemeValues[13]);
            int theme_key_text_color = Color.parseColor("#" + KerKeyboardService.userThemeValues[14]);

            getBackground().setColorFilter(key_preview_back_color,
                    PorterDuff.Mode.MULTIPLY);
            setTextColor(theme_key_text_color);
        } else {
            keyPressedColor =
                    ResourcesCompat.getColor(context.getResources(), R.color.black_theme_btn_pressed,
                            context.getTheme());
            getBackground().setColorFilter(keyPressedColor, PorterDuff.Mode.MULTIPLY);
        }
    }
}
