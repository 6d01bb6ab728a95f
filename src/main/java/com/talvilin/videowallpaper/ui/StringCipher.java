/*
 * Holds one static decrypt method that takes the encoded text and its key as separate arguments
 * and keeps no state between calls.
 */
package com.talvilin.videowallpaper.ui;

/**
 * Stand-in: the app's own decoder of its hidden URL prefix is not part of this project and is not
 * rebuilt. It decodes nothing and yields an empty prefix, so the wallpaper list served to the app
 * holds whole base URLs.
 */
public class StringCipher {

    public static String decrypt(String encrypted, String key) {
        return "";
    }
}
