/*
 * Base screen for a live video call. On creation it sets up local storage, registers itself for
 * engine events, applies encoder settings and joins the stored channel. Subclasses call
 * prepareRtcVideo and removeRtcVideo to attach or detach render views. On destroy it unregisters
 * and leaves the channel.
 */
package com.zenbevo.tafutampenzi

import android.os.Bundle
import android.view.SurfaceView
import com.zenbevo.tafutampenzi.rtc.EventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import io.agora.rtc.video.VideoEncoderConfiguration

abstract class RtcBaseActivity : BaseLiveActivity(),
    EventHandler {
    lateinit var tinyDB: TinyDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must be set before joinChannel, which reads the access token, channel name and user id
        // from it.
        tinyDB = TinyDB(this)

        registerRtcEventHandler(this)
        configVideo()
        joinChannel()
    }

    private fun configVideo() {
        // Uses 15 fps, standard bitrate and fixed portrait; size and mirror mode come from index
        // settings in config().
        val configuration = VideoEncoderConfiguration(
            Constants.VIDEO_DIMENSIONS[config().videoDimenIndex], VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
            VideoEncoderConfiguration.STANDARD_BITRATE,
            VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_FIXED_PORTRAIT
        )
        configuration.mirrorMode = Constants.VIDEO_MIRROR_MODES[config().mirrorEncodeIndex]
        rtcEngine().setVideoEncoderConfiguration(configuration)
    }

    private fun joinChannel() {
        // The stored user id becomes this client's uid; the optional info argument is empty.
        rtcEngine().joinChannel(tinyDB.getString("channelAccessToken"),
            tinyDB.getString("channelName"),
            "",
            tinyDB.getInt("userId"))
    }

    protected fun prepareRtcVideo(uid: Int, local: Boolean): SurfaceView {
        val view = RtcEngine.CreateRendererView(applicationContext)
        // The local canvas uses uid 0, and a remote one binds to the given uid; hidden mode crops
        // video to fill the view.
        if (local) {
            rtcEngine().setupLocalVideo(
                VideoCanvas(
                    view,
                    VideoCanvas.RENDER_MODE_HIDDEN, 0, Constants.VIDEO_MIRROR_MODES[config().mirrorLocalIndex]
                )
            )
        } else {
            rtcEngine().setupRemoteVideo(
                VideoCanvas(
                    view,
                    VideoCanvas.RENDER_MODE_HIDDEN,
                    uid,
                    Constants.VIDEO_MIRROR_MODES[config().mirrorRemoteIndex]
                )
            )
        }
        return view
    }

    protected fun removeRtcVideo(uid: Int, local: Boolean) {
        if (local) {
            rtcEngine().setupLocalVideo(null)
        } else {
            // A canvas with a null view detaches rendering for that remote uid.
            rtcEngine().setupRemoteVideo(VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, uid))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        removeRtcEventHandler(this)
        rtcEngine().leaveChannel()
    }
}
