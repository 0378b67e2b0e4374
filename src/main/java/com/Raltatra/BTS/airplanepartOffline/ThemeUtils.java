package com.Raltatra.BTS.airplanepartOffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for colouring controls to match a style, such as the toolbar's.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id the theme gives attr, or 0 when it gives none.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * context seen through styleRes, for reading that style's attributes.
     */
    public static Context styleFor(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * The style's primary text colour, readable on the backgrounds the style is made for.
     */
    public static int contrastColor(Context style) {
        return resolveColor(style, android.R.attr.textColorPrimary);
    }

    /**
     * color at the style's disabled alpha: a muted variant that tells an off state from color.
     */
    public static int tintColor(Context style, int color) {
        TypedArray values = style.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = values.getFloat(0, 0.5f);
        values.recycle();
        return Color.argb(Math.round(alpha * Color.alpha(color)), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The colour the theme gives attr (a colour list gives its default colour), or 0 without one.
     */
    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
