/*
 * Static helpers that read the display width in pixels and the use_adaptive_columns boolean
 * resource, which can differ per resource configuration.
 */
package com.ZalbeRel.music;

import android.content.Context;

final class ScreenUtils {

    /**
     * @return the display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }
}
