/*
 * Finds the screen's banner view, makes it visible and loads an ad into it; a layout without that
 * view is left untouched.
 */
package com.cyvirel.sutrastory.ads;

import android.app.Activity;
import android.view.View;

import com.cyvirel.sutrastory.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Shows the banner of the screen's adView and loads an ad into it.
 */
public class AdHelper {
    /**
     * The two flags are passed through as each screen gives them; the banner does not read them.
     */
    public static void showAd(Activity activity, boolean flag1, boolean flag2) {
        AdView adView = activity.findViewById(R.id.adView);
        // Screens whose layout has no adView end here, so the call does nothing on them.
        if (adView == null) {
            return;
        }
        adView.setVisibility(View.VISIBLE);
        // A new request is built on every call, so each call starts a new load.
        adView.loadAd(new AdRequest.Builder().build());
    }
}
