package com.zenbevo.tafutampenzi.rtc

import io.agora.rtc.IRtcEngineEventHandler

/**
 * The Agora callbacks a screen receives once registered with BaseLiveActivity.registerRtcEventHandler.
 * They arrive off the UI thread.
 */
interface EventHandler {
    fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {}
    fun onUserJoined(uid: Int, elapsed: Int) {}
    fun onUserOffline(uid: Int, reason: Int) {}
    fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {}
    fun onLocalVideoStats(stats: IRtcEngineEventHandler.LocalVideoStats) {}
    fun onRtcStats(stats: IRtcEngineEventHandler.RtcStats) {}
    fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {}
    fun onRemoteVideoStats(stats: IRtcEngineEventHandler.RemoteVideoStats) {}
    fun onRemoteAudioStats(stats: IRtcEngineEventHandler.RemoteAudioStats) {}
}
