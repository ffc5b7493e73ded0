package com.elnovan.montreal;

import android.content.Context;

/**
 * The station's name, used when a share text would otherwise be empty: the app's label.
 */
public class StationNames {
    /** The string resource id of the default station name. */
    public static int getStationId(Context context) {
        // labelRes is 0 when the manifest label is not a string resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getName(Context context, int id) {
        return context.getString(id);
    }
}
