// Stand-in for the ad service, which is not rebuilt here: it loads no ad and leaves the ad layout
// empty.
package com.alvelor.orgen;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
