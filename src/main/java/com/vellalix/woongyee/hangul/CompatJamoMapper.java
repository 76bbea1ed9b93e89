/*
 * Maps the input codes 29 to 54 in column 0 of a fixed table to Hangul compatibility jamo
 * characters. toCompatJamo returns the jamo in column 1, and toCompatJamoAlt returns the paired
 * alternative in column 2.
 */
package com.vellalix.woongyee.hangul;

public class CompatJamoMapper {

    /**
     * Each row is {input code, jamo, alternative jamo}. Most rows repeat the jamo as the
     * alternative; only the rows for 33, 43, 44, 45, 46, 48 and 51 hold a different second
     * character.
     */
    private final int[][] jamoTable = new int[][]{
            {29, '\u3141', '\u3141'},
            {30, '\u3160', '\u3160'},
            {31, '\u314a', '\u314a'},
            {32, '\u3147', '\u3147'},
            {33, '\u3137', '\u3138'}, // 33 : 'ㄷ' , 12599 // 병행 char -> ㄸ 12600
            {34, '\u3139', '\u3139'},
            {35, '\u314e', '\u314e'},
            {36, '\u3157', '\u3157'},
            {37, '\u3151', '\u3151'},
            {38, '\u3153', '\u3153'},
            {39, '\u314f', '\u314f'},
            {40, '\u3163', '\u3163'},
            {41, '\u3161', '\u3161'},
            {42, '\u315c', '\u315c'},
            {43, '\u3150', '\u3152'},
            {44, '\u3154', '\u3156'},
            {45, '\u3142', '\u3143'},
            {46, '\u3131', '\u3132'},   // 46 : 'ㄱ' , 12593 // 병행 char -> ㄲ   12594
            {47, '\u3134', '\u3134'},
            {48, '\u3145', '\u3146'},
            {49, '\u3155', '\u3155'},
            {50, '\u314d', '\u314d'},
            {51, '\u3148', '\u3149'},
            {52, '\u314c', '\u314c'},
            {53, '\u315b', '\u315b'},
            {54, '\u314b', '\u314b'}
    };

    /**
     * Scans the 26 rows linearly. A code with no row, e.g. 28 or 55, is returned unchanged, so
     * callers can pass any code through.
     */
    public int toCompatJamo(int code) {
        for (int i = 0; i < jamoTable.length; i++) {
            if (code == jamoTable[i][0])
                return jamoTable[i][1];
        }
        return code;
    }

    /**
     * Does the same scan as toCompatJamo but returns the third column, e.g. 45 yields U+3143
     * instead of U+3142.
     */
    public int toCompatJamoAlt(int code) {
        for (int i = 0; i < jamoTable.length; i++) {
            if (code == jamoTable[i][0])
                return jamoTable[i][2];
        }
        return code;
    }

}
