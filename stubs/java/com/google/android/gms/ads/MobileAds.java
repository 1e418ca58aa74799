// Stand-in for the ad SDK (com.google.android.gms.ads), which can't be had here: only the members
// that AddCommentActivity calls; no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
