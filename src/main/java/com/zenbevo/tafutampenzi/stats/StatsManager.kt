package com.zenbevo.tafutampenzi.stats

/**
 * Keeps the stats of each user shown in the video grid, by uid (0 is this device).
 */
class StatsManager {
    // Nothing in the app turns stats collection on.
    val isEnabled = false
    private val statsData = HashMap<Int, StatsData>()

    fun addUserStats(uid: Int, isLocal: Boolean) {
        statsData[uid] = if (isLocal) LocalStatsData() else RemoteStatsData()
    }

    fun removeUserStats(uid: Int) {
        statsData.remove(uid)
    }

    fun getStatsData(uid: Int): StatsData? = statsData[uid]

    // Agora's network quality levels 0 to 6.
    fun qualityToString(quality: Int): String =
        listOf("Unknown", "Excellent", "Good", "Poor", "Bad", "Very bad", "Down").getOrElse(quality) { "Unknown" }

    fun clearAllData() {
        statsData.clear()
    }
}
