package com.zenbevo.tafutampenzi

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener

/**
 * The pop-up ad MessageBoardActivity opens for users without premium: shows the interstitial once
 * it loads and closes when it is dismissed or fails to load.
 */
class FacebookAdActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val interstitialAd = InterstitialAd(this, getString(R.string.facebookInterstitialId))
        interstitialAd.setAdListener(object : InterstitialAdListener {
            override fun onAdLoaded(ad: Ad?) {
                interstitialAd.show()
            }

            override fun onInterstitialDismissed(ad: Ad?) {
                finish()
            }

            override fun onError(ad: Ad?, adError: AdError?) {
                finish()
            }

            override fun onInterstitialDisplayed(ad: Ad?) {}

            override fun onAdClicked(ad: Ad?) {}

            override fun onLoggingImpression(ad: Ad?) {}
        })
        interstitialAd.loadAd()
    }
}
