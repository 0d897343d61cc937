/*
 * Prints a line to standard output each time an ad loads.
 */
package com.zenbevo.tafutampenzi

import com.google.android.gms.ads.AdListener

class AdLoadedListener internal constructor() : AdListener() {
    override fun onAdLoaded() {
        super.onAdLoaded()
        println("Ad Loaded")
    }
}
