/*
 * Holds the latest local call statistics as plain fields. Each setter overwrites one value, and
 * nothing is combined or checked. Every field reads 0 until its setter is first called. Setters
 * may run in any order and any number of times; only the last value of each field is kept.
 */
package com.zenbevo.tafutampenzi.stats

/**
 * What this device sends and receives in the live room.
 */
class LocalStatsData : StatsData() {
    private var width = 0
    private var height = 0
    private var framerate = 0
    private var lastMileDelay = 0
    private var videoSendBitrate = 0
    private var videoRecvBitrate = 0
    private var audioSendBitrate = 0
    private var audioRecvBitrate = 0
    /**
     * The two CPU fields are Doubles, unlike the Int fields, so they keep fractional values.
     */
    private var cpuApp = 0.0
    private var cpuTotal = 0.0
    private var sendLoss = 0
    private var recvLoss = 0

    fun setWidth(width: Int) {
        this.width = width
    }

    fun setHeight(height: Int) {
        this.height = height
    }

    fun setFramerate(framerate: Int) {
        this.framerate = framerate
    }

    fun setLastMileDelay(lastMileDelay: Int) {
        this.lastMileDelay = lastMileDelay
    }

    fun setVideoSendBitrate(videoSendBitrate: Int) {
        this.videoSendBitrate = videoSendBitrate
    }

    fun setVideoRecvBitrate(videoRecvBitrate: Int) {
        this.videoRecvBitrate = videoRecvBitrate
    }

    fun setAudioSendBitrate(audioSendBitrate: Int) {
        this.audioSendBitrate = audioSendBitrate
    }

    fun setAudioRecvBitrate(audioRecvBitrate: Int) {
        this.audioRecvBitrate = audioRecvBitrate
    }

    fun setCpuApp(cpuApp: Double) {
        this.cpuApp = cpuApp
    }

    fun setCpuTotal(cpuTotal: Double) {
        this.cpuTotal = cpuTotal
    }

    fun setSendLoss(sendLoss: Int) {
        this.sendLoss = sendLoss
    }

    fun setRecvLoss(recvLoss: Int) {
        this.recvLoss = recvLoss
    }
}
