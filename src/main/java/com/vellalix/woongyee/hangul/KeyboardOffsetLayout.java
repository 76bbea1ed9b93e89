package com.vellalix.woongyee.hangul;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

//키보드의 이동된 위치를 반영하기 위한 layout
public final class KeyboardOffsetLayout extends RelativeLayout {
    /**
     * A private copy of the offset, so the caller can reuse its own array after
     * setKeyboardViewGeometry.
     */
    private final int geometry[] = PointUtil.newPoint();
    public KeyboardOffsetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default. Clearing this flag makes onDraw run.
        setWillNotDraw(false); // View의 draw method 활성화
    }
    @Override
    public void dispatchDraw(Canvas canvas) {
        int offsetX = PointUtil.getX(geometry);
        int offsetY = PointUtil.getY(geometry);

        canvas.translate(offsetX, offsetY); // (geometry.x, geometry.y) 만큼 이동
        super.dispatchDraw(canvas);
        canvas.translate(-offsetX, -offsetY); // (geometry.x, geometry.y) 만큼 원복
    };

    public void setKeyboardViewGeometry(int[] g) {
        PointUtil.copyPoint(geometry, g);
    }
}
