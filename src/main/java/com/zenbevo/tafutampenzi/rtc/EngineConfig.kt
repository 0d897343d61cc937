package com.zenbevo.tafutampenzi.rtc

/**
 * Indexes into Constants.VIDEO_DIMENSIONS (640x360) and Constants.VIDEO_MIRROR_MODES (auto).
 */
class EngineConfig {
    val videoDimenIndex = 1
    val mirrorLocalIndex = 0
    val mirrorRemoteIndex = 0
    val mirrorEncodeIndex = 0
}
