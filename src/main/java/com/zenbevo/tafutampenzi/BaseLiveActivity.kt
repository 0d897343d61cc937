/*
 * Gives the live and call screens the status-bar height, a one-time hook after the first layout
 * pass, and access to RTC objects held in the companion object. Those objects live for the whole
 * process, not for one activity. The engine is built on the first rtcEngine() call and cached, so
 * later screens reuse it. Handlers added with registerRtcEventHandler stay in the shared
 * AgoraEventHandler until they are removed, which is why CallActivity registers in onCreate and
 * removes in onDestroy.
 */
package com.zenbevo.tafutampenzi

import android.os.Bundle
import android.view.ViewTreeObserver
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.zenbevo.tafutampenzi.rtc.AgoraEventHandler
import com.zenbevo.tafutampenzi.rtc.EngineConfig
import com.zenbevo.tafutampenzi.rtc.EventHandler
import com.zenbevo.tafutampenzi.stats.StatsManager
import io.agora.rtc.RtcEngine

/**
 * The live and call screens share one Agora engine per process, created on first use with the app
 * id from R.string.agora_app_id; its callbacks reach every registered EventHandler.
 */
abstract class BaseLiveActivity : AppCompatActivity() {
    /**
     * Pixel height of the system status bar. It stays 0 when the platform has no such dimension.
     */
    protected var mStatusBarHeight = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screen draws under the status bar, so subclasses pad their top views by its height.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 for a resource that does not exist, so the size is read only
        // when the id is real.
        if (resourceId > 0) mStatusBarHeight = resources.getDimensionPixelSize(resourceId)
        window.decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // The listener removes itself on its first call, so onGlobalLayoutCompleted runs
                // once per activity, at a point where the views already have their sizes.
                window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                onGlobalLayoutCompleted()
            }
        })
    }

    protected open fun onGlobalLayoutCompleted() {}

    /**
     * The first caller creates the engine with the shared event handler and sets it to live
     * broadcasting with video on. Every later call returns the cached instance, whichever activity
     * makes it.
     */
    protected fun rtcEngine(): RtcEngine =
        engine ?: RtcEngine.create(applicationContext, getString(R.string.agora_app_id), eventHandler).also {
            it.setChannelProfile(io.agora.rtc.Constants.CHANNEL_PROFILE_LIVE_BROADCASTING)
            it.enableVideo()
            engine = it
        }

    protected fun config(): EngineConfig = engineConfig

    protected fun statsManager(): StatsManager = statsManager

    /**
     * Handlers go into one shared collection, so every registered screen hears every engine
     * callback until it removes itself.
     */
    protected fun registerRtcEventHandler(handler: EventHandler) {
        eventHandler.handlers.add(handler)
    }

    protected fun removeRtcEventHandler(handler: EventHandler) {
        eventHandler.handlers.remove(handler)
    }

    companion object {
        /**
         * Held in the companion, so it outlives each activity and one channel can be left by one
         * screen and joined by the next.
         */
        private var engine: RtcEngine? = null
        private val eventHandler = AgoraEventHandler()
        private val engineConfig = EngineConfig()
        private val statsManager = StatsManager()
    }
}
