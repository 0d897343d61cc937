/*
 * Logs "Ad Loaded" to standard output once an ad has loaded.
 */
package com.zenbevo.tafutampenzi

import com.google.android.gms.ads.AdListener

internal class InitAdsListener : AdListener() {

    override fun onAdLoaded() {
        super.onAdLoaded()
        println("Ad Loaded")
    }
}
