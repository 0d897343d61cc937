/*
 * Fans out Agora engine callbacks. The engine gets one instance of this handler, and each
 * overridden callback calls the same method on every EventHandler in the handlers list, in list
 * order. Screens add themselves to the list and remove themselves from it. When the list is empty,
 * the callbacks are dropped.
 */
package com.zenbevo.tafutampenzi.rtc

import io.agora.rtc.IRtcEngineEventHandler
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The engine's one handler: hands every callback to the registered EventHandlers. The list is
 * changed on the UI thread while the engine reads it on its own thread.
 */
class AgoraEventHandler : IRtcEngineEventHandler() {
    /**
     * A CopyOnWriteArrayList iterates over a snapshot, so adding or removing a handler during a
     * callback neither throws nor changes the delivery already in progress.
     */
    val handlers = CopyOnWriteArrayList<EventHandler>()

    override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
        handlers.forEach { it.onJoinChannelSuccess(channel, uid, elapsed) }
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        handlers.forEach { it.onUserJoined(uid, elapsed) }
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        handlers.forEach { it.onUserOffline(uid, reason) }
    }

    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        handlers.forEach { it.onFirstRemoteVideoDecoded(uid, width, height, elapsed) }
    }

    override fun onLocalVideoStats(stats: LocalVideoStats) {
        handlers.forEach { it.onLocalVideoStats(stats) }
    }

    override fun onRtcStats(stats: RtcStats) {
        handlers.forEach { it.onRtcStats(stats) }
    }

    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
        handlers.forEach { it.onNetworkQuality(uid, txQuality, rxQuality) }
    }

    override fun onRemoteVideoStats(stats: RemoteVideoStats) {
        handlers.forEach { it.onRemoteVideoStats(stats) }
    }

    override fun onRemoteAudioStats(stats: RemoteAudioStats) {
        handlers.forEach { it.onRemoteAudioStats(stats) }
    }
}
