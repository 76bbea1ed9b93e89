/*
 * A text-entry preference that only hands its context and XML attributes to EditTextPreference and
 * adds no behaviour of its own.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

public class ColorPickerPreference extends EditTextPreference {
    private String simpleName =
        ColorPickerPreference.class.getSimpleName();


    public ColorPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
