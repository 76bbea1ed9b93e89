/*
 * Row of tappable suggestion words fed by the keyboard service. setSuggestions rebuilds one
 * TextView per word and tags it with its index. A tap passes that index back to the service given
 * through setService.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Row of suggested words. Tapping word i commits it through the service's commitSuggestion(i).
 */
public class SuggestionStripView extends LinearLayout implements View.OnClickListener {

    private KerKeyboardService service;

    public SuggestionStripView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setService(KerKeyboardService service) {
        this.service = service;
    }

    /**
     * Shows the words in order, the typed word first as the service puts it.
     */
    public void setSuggestions(List<String> suggestions, boolean completions, boolean typedWordValid) {
        removeAllViews();
        // A null list leaves the strip empty, since the old words were already removed.
        if (suggestions == null) {
            return;
        }
        // 12 dp on each side; e.g. at density 2.0 that is 24 px.
        final int padding = DimensionUtils.dpToPx(getResources(), 12f);
        for (int i = 0; i < suggestions.size(); i++) {
            TextView word = new TextView(getContext());
            word.setText(suggestions.get(i));
            word.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            word.setGravity(Gravity.CENTER);
            word.setPadding(padding, 0, padding, 0);
            word.setTag(i);
            word.setOnClickListener(this);
            // Each word is as wide as its text and as tall as the strip.
            addView(word, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onClick(View v) {
        // The service must be set before any tap, and the index refers to the list last passed to
        // setSuggestions.
        service.commitSuggestion((Integer) v.getTag());
    }
}
