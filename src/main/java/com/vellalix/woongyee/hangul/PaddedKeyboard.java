/*
 * Keyboard whose display width, after the base metrics are computed, is narrowed by the user's
 * horizontal padding from KerKeyboardService.
 */
package com.vellalix.woongyee.hangul;

import android.content.Context;

public class PaddedKeyboard extends Keyboard {

    public PaddedKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    public PaddedKeyboard(Context context, int layoutTemplateResId,
            CharSequence characters, int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }

    /**
     * Uses the landscape or portrait padding pair according to KerKeyboardService.landscape. E.g.
     * a 1080 px screen with 20 px each side gets width 1040; a sum of zero or less leaves the base
     * width.
     */
    @Override
    public void initMetrics(Context context, final int resId) {
        super.initMetrics(context, resId);

        final int width = context.getResources()
                .getDisplayMetrics().widthPixels;

        // 좌우 여백의 합
        final int horizontalPad = KerKeyboardService.paddingLeft + KerKeyboardService.paddingRight;

        final int horizontalPadLandscape = KerKeyboardService.paddingLeftLandscape + KerKeyboardService.paddingRightLandscape;

        if (KerKeyboardService.landscape) {
            // 보정되는 크기
            if (horizontalPadLandscape <= 0)
                return;
            setDisplayWidth(width - horizontalPadLandscape);
        } else {
            // 보정되는 크기
            if (horizontalPad <= 0)
                return;
            setDisplayWidth(width - horizontalPad);
        }
    }

}
