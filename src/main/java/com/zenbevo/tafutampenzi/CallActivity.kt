/*
 * Runs a one-to-one video call on the shared RTC engine. onCreate joins the channel using the
 * token, channel name and user id stored in TinyDB, and engine callbacks drive the rest. A
 * successful join starts a countdown sized from the call credit and reports "Started" to the
 * server. The first decoded remote video gets its own view, and any remote user leaving closes the
 * screen. The credit is copied from callCredits into tokensBalance at start and copied back in
 * onDestroy, after the timer is cancelled and before the channel is left.
 */
package com.zenbevo.tafutampenzi

import android.os.Bundle
import android.os.CountDownTimer
import android.widget.Button
import android.widget.FrameLayout
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.Response
import com.zenbevo.tafutampenzi.rtc.EventHandler
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas
import kotlin.jvm.internal.Ref

/**
 * The video call ChatActivity.goCall opens once it has stored the call's channel and token. The
 * caller's call credit (minutes) counts down while the call lasts.
 */
class CallActivity : BaseLiveActivity(), EventHandler {
    lateinit var tinyDB: TinyDB
    var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call)
        supportActionBar!!.hide()
        tinyDB = TinyDB(this)
        // tokensBalance is this call's working copy of the credit, in minutes. onDestroy writes
        // whatever is left in it back to callCredits.
        tinyDB.putDouble("tokensBalance", tinyDB.getDouble("callCredits", 0.0))
        findViewById<Button>(R.id.btnEndCall).setOnClickListener { finish() }

        registerRtcEventHandler(this)
        // Broadcaster role so both local video and audio are published on the live-broadcasting
        // channel.
        rtcEngine().setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER)
        val localView = RtcEngine.CreateRendererView(applicationContext)
        findViewById<FrameLayout>(R.id.local_video_view_container).addView(localView)
        rtcEngine().setupLocalVideo(VideoCanvas(localView, VideoCanvas.RENDER_MODE_HIDDEN, 0))
        // Arguments in order are the token, the channel name, empty optional info, and this user's
        // id as the uid.
        rtcEngine().joinChannel(tinyDB.getString("accessToken"), tinyDB.getString("callChannel"), "", tinyDB.getInt("userId"))
    }

    override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
        // Callbacks are handed to the UI thread, where the timer, the network call and the views
        // are created.
        runOnUiThread {
            startTimer()
            updateStatus("Started")
        }
    }

    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        runOnUiThread {
            val remoteView = RtcEngine.CreateRendererView(applicationContext)
            findViewById<FrameLayout>(R.id.remote_video_view_container).addView(remoteView)
            // The canvas is bound to the uid of the remote user whose first frame has just been
            // decoded.
            rtcEngine().setupRemoteVideo(VideoCanvas(remoteView, VideoCanvas.RENDER_MODE_HIDDEN, uid))
        }
    }

    /**
     * Any remote user going offline ends the call, whatever the reason code.
     */
    override fun onUserOffline(uid: Int, reason: Int) {
        runOnUiThread {
            showLongToast("Call Ended")
            finish()
        }
    }

    private fun startTimer() {
        val minutes = tinyDB.getDouble("tokensBalance", 0.0)
        val remainingTokens = Ref.DoubleRef()
        // The credit is in minutes. For example, 2.5 minutes gives 150 seconds remaining and a
        // 150000 ms countdown that ticks every 1000 ms.
        remainingTokens.element = minutes * 60
        timer = TokenTimer(this, remainingTokens, minutes * 60000, (minutes * 60000).toLong(), 1000).start()
    }

    private fun updateStatus(status: String) {
        // Posts the status with a shared request class. Both the reply and any error are ignored.
        val url = Config().baseUrl + "index.php/app/updateCallStatus"
        AppClass.requestQueue.add(
            StatusUpdateRequest(this, status, url, Request.Method.POST, url,
                Response.Listener<String> { }, Response.ErrorListener { })
        )
    }

    fun showLongToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is null when the channel was never joined, hence the safe call.
        timer?.cancel()
        // What is left of the credit stays the caller's call credit.
        tinyDB.putDouble("callCredits", tinyDB.getDouble("tokensBalance", 0.0))
        updateStatus("Ended")
        removeRtcEventHandler(this)
        // Only the channel is left. The engine itself stays cached in BaseLiveActivity for the
        // next screen.
        rtcEngine().leaveChannel()
    }
}
