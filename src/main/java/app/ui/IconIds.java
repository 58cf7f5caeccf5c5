/*
 * Exposes one public static array of twenty literal integer ids, described as icon drawable ids.
 * The array is mutable, so a write to any element changes it for every reader.
 */
package app.ui;

/**
 * 图标id数组
 */
public final class IconIds {
    public static final int[] drawableIds = new int[]{
            2130837546,
            2130837568,
            2130837585,
            2130837586,
            2130837613,
            2130837614,
            2130837660,
            2130837661,
            2130837662,
            2130837683,
            2130837684,
            2130837685,
            2130837702,
            2130837706,
            2130837743,
            2130837812,
            2130837813,
            2130837814,
            2130837817,
            2130837818
    };
}
