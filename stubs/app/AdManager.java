package com.elnovan.montreal;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the station screens call: it shows no ads and leaves the ad
 * layout empty.
 */
public class AdManager {
    public static void loadAd(Activity activity, LinearLayout layout) {
    }

    public static void refresh() {
    }
}
