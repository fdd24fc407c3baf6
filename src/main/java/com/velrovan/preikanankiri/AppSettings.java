package com.velrovan.preikanankiri;

import android.content.Context;

/**
 * The app's name, as the screens use it in the share text when no track is playing.
 */
public final class AppSettings {

    private AppSettings() {
    }

    /**
     * The string resource id of the app's name (the screens keep it in their accent colour field,
     * -1 until read), to be handed to getAppName.
     */
    public static int getAppNameId(Context context) {
        return R.string.app_name;
    }

    /**
     * The text of the string resource nameResId, as returned by getAppNameId.
     */
    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
