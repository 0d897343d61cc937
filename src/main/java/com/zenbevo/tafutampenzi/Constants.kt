/*
 * Fixed option tables for the video engine: three encoder sizes from 320x240 to 1280x720, the
 * engine's three mirror modes, and default beauty settings.
 */
package com.zenbevo.tafutampenzi

import io.agora.rtc.video.BeautyOptions
import io.agora.rtc.video.VideoEncoderConfiguration.VideoDimensions

object Constants {
    val VIDEO_DIMENSIONS = arrayOf(VideoDimensions(320, 240), VideoDimensions(640, 360), VideoDimensions(1280, 720))

    val VIDEO_MIRROR_MODES = intArrayOf(
        io.agora.rtc.Constants.VIDEO_MIRROR_MODE_AUTO,
        io.agora.rtc.Constants.VIDEO_MIRROR_MODE_ENABLED,
        io.agora.rtc.Constants.VIDEO_MIRROR_MODE_DISABLED
    )

    val DEFAULT_BEAUTY_OPTIONS = BeautyOptions(BeautyOptions.LIGHTENING_CONTRAST_NORMAL, 0.7f, 0.5f, 0.1f)
}
