/*
 * Shows a Facebook native banner once it has loaded. The listener keeps the ad and its container,
 * and only the loaded callback does anything: it renders the ad into a view and adds that view to
 * the container.
 */
package com.zenbevo.tafutampenzi

import android.widget.LinearLayout
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.NativeAdListener
import com.facebook.ads.NativeBannerAd
import com.facebook.ads.NativeBannerAdView

/**
 * Renders the native banner into its container once the ad has loaded in the background.
 */
internal class NativeBannerAdLoadListener(
    private val nativeBannerAd: NativeBannerAd,
    private val adContainer: LinearLayout
) : NativeAdListener {
    /**
     * Renders with the HEIGHT_100 template. Each call appends one more view, so the container
     * gains one banner per load.
     */
    override fun onAdLoaded(ad: Ad) {
        val adView = NativeBannerAdView.render(adContainer.context, nativeBannerAd, NativeBannerAdView.Type.HEIGHT_100)
        adContainer.addView(adView)
    }

    /**
     * Errors and the other events are ignored, so a failed load leaves the container as it was.
     */
    override fun onError(ad: Ad, adError: AdError) {}
    override fun onMediaDownloaded(ad: Ad) {}
    override fun onAdClicked(ad: Ad) {}
    override fun onLoggingImpression(ad: Ad) {}
}
