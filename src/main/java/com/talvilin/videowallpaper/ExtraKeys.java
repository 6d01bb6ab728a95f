/*
 * Holds string keys for intent extras and stored values; the wallpaper list activity reads its
 * start index, wallpaper list and show-internal flag under l1, l2 and l3.
 */
package com.talvilin.videowallpaper;

public class ExtraKeys {
    public static String EXTRA_H1 = "h1";
    public static String EXTRA_H2 = "h2";
    public static String EXTRA_H3 = "h3";
    public static String EXTRA_I1 = "i1";
    public static String EXTRA_UL = "ul";
    public static String EXTRA_F1 = "f1";
    public static String EXTRA_F2 = "f2";
    public static String EXTRA_IS1 = "is1";
    public static String EXTRA_N1 = "n1";
    public static String EXTRA_W1 = "w1";
    public static String KEY_LIVE_WALLPAPER = "w2";
    public static String EXTRA_W3 = "w3";
    public static String EXTRA_W4 = "w4";
    public static String EXTRA_INDEX = "l1";
    public static String EXTRA_WALLPAPERS = "l2";
    public static String EXTRA_SHOW_INTERNAL = "l3";
}
