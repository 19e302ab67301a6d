/*
 * Static helpers that read values from a context's theme: the resource id a reference attribute
 * holds, a themed wrapper context, and colours. All colour lookups go through one private routine
 * that reads a single attribute and falls back to a given colour. Nothing is stored, so the
 * methods can be called in any order.
 */
package com.dj.soda.populer;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Looks up theme attributes and colours, e.g. those of the toolbar theme. */
public class ThemeUtils {

    /** The resource id a reference attribute of the context's theme holds, or 0 when unset. */
    public static int resolveAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so value.resourceId is the resource the chain ends at;
        // when the theme lacks the attribute, resolveAttribute returns false and the method gives
        // 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the given theme laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryColor(Context context, int fallback) {
        return resolveColor(context, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour a colour attribute of the context's theme holds (0 when unset). */
    public static int resolveColorAttribute(Context context, int attr) {
        return resolveColor(context, attr, 0);
    }

    private static int resolveColor(Context context, int attr, int fallback) {
        // The array holds one attribute, so index 0 below is that attribute. The TypedArray must
        // be recycled, which the finally block does even when getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
