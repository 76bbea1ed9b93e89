/*
 * A FrameLayout with only the inflation constructor, so it can be named in layout XML.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class InputViewFrame extends FrameLayout {

    public InputViewFrame(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
