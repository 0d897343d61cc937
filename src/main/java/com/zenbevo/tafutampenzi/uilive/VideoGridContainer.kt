package com.zenbevo.tafutampenzi.uilive

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceView
import android.widget.LinearLayout
import com.zenbevo.tafutampenzi.stats.StatsManager

/**
 * Stacks the video surfaces of the live room in equal rows, one per uid, and keeps a stats entry
 * for each.
 */
class VideoGridContainer(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private var statsManager: StatsManager? = null
    private val userViews = HashMap<Int, SurfaceView>()

    init {
        orientation = VERTICAL
    }

    fun setStatsManager(manager: StatsManager) {
        statsManager = manager
    }

    fun addUserVideoSurface(uid: Int, surface: SurfaceView, isLocal: Boolean) {
        removeUserVideo(uid, isLocal)
        userViews[uid] = surface
        addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        statsManager?.addUserStats(uid, isLocal)
    }

    fun removeUserVideo(uid: Int, isLocal: Boolean) {
        removeView(userViews.remove(uid) ?: return)
        statsManager?.removeUserStats(uid)
    }
}
