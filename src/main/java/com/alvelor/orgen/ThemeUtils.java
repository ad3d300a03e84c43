package com.alvelor.orgen;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute holds, or 0 when the theme lacks it. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The resource id a theme attribute holds, or 0 when the theme lacks it. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int getPrimaryColor(Context context) {
        return resolveColor(context, R.attr.colorPrimary);
    }

    /** The theme's secondary text colour, or the given colour when the theme has none. */
    static int getSecondaryColor(Context context, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(android.R.attr.textColorSecondary, value, true)) {
            return defaultColor;
        }
        return value.resourceId != 0
                ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor()
                : value.data;
    }

    static Context createThemedContext(Context context, int style) {
        return new ContextThemeWrapper(context, style);
    }
}
