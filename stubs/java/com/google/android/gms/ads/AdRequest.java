// Stand-in for the ad SDK (com.google.android.gms.ads), which can't be had here: only the members
// that AddCommentActivity calls; no ad ever loads.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
