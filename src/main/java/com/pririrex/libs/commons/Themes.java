/*
 * Reads a theme's text colour into a ColorScheme, which is used both when themes are loaded from
 * resources and when one is rebuilt from a Parcel.
 */
package com.pririrex.libs.commons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Values read from the app's widget themes.
 */
public final class Themes {
    private Themes() {
    }

    public static final class ColorScheme {
        /**
         * The theme's text colour.
         */
        public final int color;

        public ColorScheme(int color) {
            this.color = color;
        }

        public static ColorScheme getColorScheme(Context context, int resTheme) {
            // Only android:textColor is requested, so it sits at index 0, and a theme without it
            // yields white.
            final TypedArray a = context.obtainStyledAttributes(resTheme, new int[]{android.R.attr.textColor});
            try {
                return new ColorScheme(a.getColor(0, Color.WHITE));
            } finally {
                // The finally block recycles the TypedArray even when reading the colour throws.
                a.recycle();
            }
        }
    }
}
