/*
 * Static helpers that turn dp into pixels and derive the keyboard's content height from values the
 * keyboard service and view keep in static fields.
 */
package com.vellalix.woongyee.hangul;

import android.content.res.Resources;

// dp 변환과 키보드 높이를 구하는 유틸 클래스
public final class DimensionUtils {

    private DimensionUtils() {
    }

    /**
     * (dp * density) + 0.5, cut to int, so non-negative values round to the nearest pixel.
     */
    public static int dpToPx(Resources res, float dp) {
        // For example 3 dp at density 2.625 gives 7.875 + 0.5 = 8.375, which is cut to 8.
        return (int) (dp * res.getDisplayMetrics().density + 0.5f);
    }

    /**
     * Height of the main keyboard as last laid out, without the vertical padding that
     * MainKeyboardView adds for the current orientation.
     */
    public static int getKeyboardHeight(Resources res) {
        final int paddingBottom = KerKeyboardService.landscape
                ? KerKeyboardService.paddingBottomLandscape : KerKeyboardService.paddingBottom;
        // With MainKeyboardView.height 800, paddingTop 20 and a bottom padding of 30, the result
        // is 750; the landscape flag picks which bottom padding is subtracted.
        return MainKeyboardView.height - KerKeyboardService.paddingTop - paddingBottom;
    }
}
