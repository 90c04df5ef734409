package com.syteto.wardamusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            // Black when the theme does not define the attribute.
            return array.getColor(0, Color.BLACK);
        } finally {
            // Recycled even when getColor throws.
            array.recycle();
        }
    }

    /**
     * The resource an attribute of the theme points at, or 0 when the theme has none.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed down to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // 0 when the attribute holds a literal value rather than a resource.
            return value.resourceId;
        }
        return 0;
    }

    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    public static Context getThemeContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's secondary text colour, or the active colour at half its alpha when the theme
     * has none.
     */
    public static int getInactiveColor(Context context, int activeColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            // The fallback halves the alpha and keeps the RGB, e.g. 0xFF336699 gives 0x7F336699.
            // The shift right by 25 then left by 24 drops the alpha's low bit.
            return array.getColor(0, (activeColor & 0x00ffffff) | ((activeColor >>> 25) << 24));
        } finally {
            array.recycle();
        }
    }
}
