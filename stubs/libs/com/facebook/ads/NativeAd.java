// Stand-in for Facebook Audience Network (NativeAd): never loaded, so it has no texts to show.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class NativeAd extends NativeAdBase {
    public NativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void unregisterView() {
    }

    /**
     * Returns null, whereas Audience Network returns the advertiser's name once the ad has loaded.
     */
    public String getAdvertiserName() {
        return null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getSponsoredTranslation() {
        return null;
    }

    /**
     * Does nothing here, whereas Audience Network registers the view so that taps and impressions
     * on it reach the listener.
     */
    public void registerViewForInteraction(View view, MediaView mediaView) {
    }
}
