/*
 * Holds the video and audio figures received from one remote user on top of the send and receive
 * quality kept by StatsData. Each figure is private and is written only through its own setter.
 */
package com.zenbevo.tafutampenzi.stats

/**
 * What this device receives from one remote user in the live room.
 */
class RemoteStatsData : StatsData() {
    /**
     * Each number starts at 0 and the audio quality starts empty, so a figure reads as unset until
     * its setter runs.
     */
    private var width = 0
    private var height = 0
    private var framerate = 0
    private var videoDelay = 0
    private var audioNetDelay = 0
    private var audioNetJitter = 0
    private var audioLoss = 0
    private var audioQuality = ""

    fun setWidth(width: Int) {
        this.width = width
    }

    fun setHeight(height: Int) {
        this.height = height
    }

    fun setFramerate(framerate: Int) {
        this.framerate = framerate
    }

    fun setVideoDelay(videoDelay: Int) {
        this.videoDelay = videoDelay
    }

    fun setAudioNetDelay(audioNetDelay: Int) {
        this.audioNetDelay = audioNetDelay
    }

    fun setAudioNetJitter(audioNetJitter: Int) {
        this.audioNetJitter = audioNetJitter
    }

    fun setAudioLoss(audioLoss: Int) {
        this.audioLoss = audioLoss
    }

    fun setAudioQuality(audioQuality: String) {
        this.audioQuality = audioQuality
    }
}
