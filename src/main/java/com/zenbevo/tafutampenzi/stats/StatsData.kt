package com.zenbevo.tafutampenzi.stats

/**
 * The network quality of one user in the live room, as StatsManager.qualityToString words it.
 */
abstract class StatsData {
    private var sendQuality = ""
    private var recvQuality = ""

    fun setSendQuality(quality: String) {
        sendQuality = quality
    }

    fun setRecvQuality(quality: String) {
        recvQuality = quality
    }
}
