package com.britero.ProverbiosArabes;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and references from the current theme or from a theme overlay. */
final class ThemeAttributes {

    private static final int[] TEXT_COLORS = {
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeAttributes() {
    }

    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId != 0 && value.type < TypedValue.TYPE_FIRST_COLOR_INT
                    ? context.getResources().getColor(value.resourceId) : value.data;
        }
        return 0;
    }

    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The text colours of the theme themeRes; the caller reads them with the getters below. */
    static TypedArray obtainThemeAttributes(Context context, int themeRes) {
        return context.obtainStyledAttributes(themeRes, TEXT_COLORS);
    }

    static int getPrimaryTextColor(TypedArray attributes) {
        int color = attributes.getColor(0, 0xFFFFFFFF);
        return color;
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    static int getSecondaryTextColor(TypedArray attributes, int fallback) {
        int color = attributes.getColor(1, fallback);
        attributes.recycle();
        return color;
    }
}
