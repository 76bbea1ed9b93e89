package com.vellalix.woongyee.hangul;

// 파라미터를 이용해 좌표에 관한 연산을 하는 유틸 클래스
public final class PointUtil {
    /**
     * Copies source into target, with x at index 0 and y at index 1. Both arrays need at least two
     * entries.
     */
    public static void copyPoint(int[] target, int[] source) {
        target[0] = source[0];
        target[1] = source[1];
    }
    public static int[] newPoint () {
        return new int[2];
    }
    public static int getX(int[] p) {
        return p[0];
    }
    public static int getY(int[] p) {
        return p[1];
    }
}
