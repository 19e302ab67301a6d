/*
 * Gives the share source as a string resource id, always the app name, and turns such an id into
 * its text through the context.
 */
package com.dj.soda.populer;

import android.content.Context;

/** The source the share texts name: a string resource, by default the app's name. */
public class AppHelper {

    public static int getDefaultShareSource(Context context) {
        return R.string.app_name;
    }

    public static String getShareName(Context context, int source) {
        return context.getString(source);
    }
}
