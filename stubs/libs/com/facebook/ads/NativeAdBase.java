// Stand-in for Facebook Audience Network (NativeAdBase): a native ad that never loads.
package com.facebook.ads;

import android.content.Context;

public abstract class NativeAdBase {
    NativeAdBase(Context context, String placementId) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }
}
