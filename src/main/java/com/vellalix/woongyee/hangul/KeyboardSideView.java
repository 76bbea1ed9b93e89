/*
 * Turns the two buttons of the one-handed side panel into key codes. Once inflation is done, each
 * button stores its code as a tag. A click then sends that code to the keyboard's action listener,
 * as if the key itself had been pressed.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Panel beside the one-handed keyboard: one button swaps the hand (-7), the other leaves
 * one-handed mode (-6).
 */
public class KeyboardSideView extends LinearLayout implements View.OnClickListener {

    private KeyboardBaseView.OnKeyboardActionListener listener;

    public KeyboardSideView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View swapButton = findViewById(R.id.keyboard_side_swap_hand);
        // The tags are boxed Integers that onClick unboxes; both buttons must be in the inflated
        // layout, or findViewById returns null here.
        swapButton.setTag(-7);
        swapButton.setOnClickListener(this);
        View closeButton = findViewById(R.id.keyboard_side_close_one_handed);
        closeButton.setTag(-6);
        closeButton.setOnClickListener(this);
    }

    public void setOnKeyboardActionListener(KeyboardBaseView.OnKeyboardActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // No codes array is passed along; the listener must be set before the first click, as it
        // is not null-checked.
        listener.onKey((Integer) v.getTag(), null);
    }
}
