/*
 * Keeps the one application object in a static field, so the companion can hand out the app
 * context and one shared Volley queue. onCreate sets the upload service namespace and starts the
 * ad SDK.
 */
package com.zenbevo.tafutampenzi

import android.content.Context

import androidx.multidex.MultiDexApplication

import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds

import net.gotev.uploadservice.UploadService

class AppClass: MultiDexApplication() {

    /**
     * This runs as the object is built, before onCreate, so the getters below work once the
     * application exists.
     */
    init {

        instance = this

    }
    override fun onCreate() {
        super.onCreate()
        UploadService.NAMESPACE = "androidx.multidex"
        AudienceNetworkAds.initialize(this)
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");

    }

    /**
     * Built on the first read of requestQueue, not at startup.
     */
    private val queue: RequestQueue by lazy { Volley.newRequestQueue(this) }

    companion object {

        private lateinit var instance: AppClass

        val context: Context

            get() = instance

        /** The app's one request queue: every request shares its threads instead of starting a queue of its own. */
        val requestQueue: RequestQueue

            get() = instance.queue

    }

}
