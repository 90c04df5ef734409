package com.syteto.wardamusic;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: it shows no ad. The ad layout stays empty and hidden.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Only hides the layout. A null layout is ignored, so callers need not check for one.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void onActivityRestart() {
    }
}
