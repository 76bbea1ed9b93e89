/*
 * Static helpers that change the height of the input window and of views, set a layout gravity,
 * and position views inside an overlay by margins. The height setters write only when the value
 * differs. placeViewAt expects params of the kind newLayoutParams creates.
 */
package com.vellalix.woongyee.hangul;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

// 입력 창과 뷰의 layout 속성을 바꾸는 유틸 클래스
public final class KeyboardLayoutUtils {

    private KeyboardLayoutUtils() {
    }

    public static void setWindowLayoutHeight(Window window, int height) {
        final WindowManager.LayoutParams params = window.getAttributes();
        // Writing only on a change avoids a needless window update; a window without attributes is
        // left as it is.
        if (params != null && params.height != height) {
            params.height = height;
            window.setAttributes(params);
        }
    }

    public static void setLayoutHeight(View view, int height) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view that has no params yet is skipped, as is one that already has this height.
        if (params != null && params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /**
     * Only children of a LinearLayout or a FrameLayout carry a layout gravity; others are left as
     * they are.
     */
    public static void setLayoutGravity(View view, int gravity) {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = gravity;
        } else if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        } else {
            return;
        }
        // Setting the params again makes the view request a new layout, so the new gravity takes
        // effect.
        view.setLayoutParams(params);
    }

    /**
     * Layout params for a view added to the KeyboardOffsetLayout overlay, placed later by
     * placeViewAt.
     */
    public static ViewGroup.MarginLayoutParams newLayoutParams(ViewGroup placer, int width, int height) {
        // RelativeLayout params are MarginLayoutParams, which placeViewAt needs for its cast.
        return new RelativeLayout.LayoutParams(width, height);
    }

    // 오버레이 안에서 (x, y) 위치에 w x h 크기로 놓는다.
    public static void placeViewAt(View view, int x, int y, int w, int h) {
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.width = w;
        params.height = h;
        // The position is the left and top margin from the overlay's top-left corner; e.g.
        // placeViewAt(v, 40, 120, 100, 60) puts a 100x60 view 40 px right and 120 px down. Params
        // that are not MarginLayoutParams fail the cast above.
        params.setMargins(x, y, 0, 0);
        view.setLayoutParams(params);
    }
}
