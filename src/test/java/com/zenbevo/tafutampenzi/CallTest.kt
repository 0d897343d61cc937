/*
 * Drives the video-call flows through Robolectric. A chat menu or profile button checks call
 * credit, self-calls and permissions, then asks the backend to ring the callee and starts
 * CallActivity. CallActivity reports Started and Ended statuses and spends credit as time passes.
 * Each test seeds the caller's credit in two places through caller: on the backend user and in
 * tinyDB. It then reads the effects from the recorded pushes, the backend's updateCallStatus
 * posts, tinyDB keys and toasts. The main looper is advanced by hand with idleFor, so the call
 * timer and the credit deduction run in simulated seconds.
 */
package com.zenbevo.tafutampenzi

import android.Manifest.permission.CAMERA
import android.Manifest.permission.MODIFY_AUDIO_SETTINGS
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** A video call from the chat menu or the profile's call button, and the call screen. */
class CallTest : AppTest() {
    /**
     * The order matters: answerPermissions compares this array, as a list, with the names the
     * screen asked for.
     */
    private val callPermissions = arrayOf(RECORD_AUDIO, MODIFY_AUDIO_SETTINGS, CAMERA)

    /** Logged in with [credits] minutes of call credit (on the backend and as account status stores them), chatting with Neema. */
    private fun caller(credits: Double): Pair<Backend.User, Backend.User> {
        // The backend copy and the tinyDB copy are set to the same value here, so a test can later
        // make them disagree by changing only one. The last part of the no-credit test does this
        // at its stale-credit step.
        val me = login().apply { callCredits = credits }
        tinyDB.putDouble("callCredits", credits)
        // Giving the callee a device token is what lets the ring push be found in server.fcmSent
        // by its "to" field.
        val neema = other().apply { token = "neema-device-$userId" }
        // The callee is stored under the same keys that openChat writes for a chat's peer.
        tinyDB.putInt("toUserId", neema.userId)
        tinyDB.putString("toUserName", neema.name)
        return me to neema
    }

    /**
     * The intent is captured inside the waitFor predicate, so the intent returned is the one seen
     * when the wait succeeded. The assert makes a timeout fail here rather than at the !! below.
     */
    private fun nextScreen(activity: Activity): Intent {
        var intent: Intent? = null
        assertTrue(waitFor { nextStarted(activity)?.also { intent = it } != null })
        return intent!!
    }

    /**
     * The profile screen picks whom to show from currentUserId. The wait for the name confirms the
     * profile has loaded before any button is pressed.
     */
    private fun openProfile(user: Backend.User): ViewUserProfileActivity {
        tinyDB.putInt("currentUserId", user.userId)
        val profile = start(ViewUserProfileActivity::class.java)
        assertTrue(waitFor { profile.findViewById<TextView>(R.id.tvProfileName).text.startsWith(user.name) })
        return profile
    }

    /** Answers the permission request [activity] made, as Android does once the user has chosen. */
    private fun answerPermissions(activity: Activity, grant: Boolean) {
        // A runtime permission request shows up as an activity started for result. Checking that
        // nextStarted returns the same intent confirms no other screen was started ahead of it.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(request.intent, nextStarted(activity))
        // This extra is where the platform's permission request intent carries the requested
        // names.
        val names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        assertEquals(callPermissions.toList(), names.toList())
        // Permissions are granted in the shadow application before the callback runs, so a
        // permission check made inside onRequestPermissionsResult already sees the user's choice.
        if (grant) shadowOf(context).grantPermissions(*names)
        // The result array has one entry per requested name, all granted or all denied.
        activity.onRequestPermissionsResult(request.requestCode, names,
            IntArray(names.size) { if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED })
    }

    /**
     * Posts are filtered by the caller's id and the status string, so posts from other users of
     * the shared backend are not counted.
     */
    private fun statusSent(me: Backend.User, status: String) =
        received("updateCallStatus").filter { it.s("userId") == "${me.userId}" && it.s("status") == status }

    @Test
    fun chatMenuCallRingsTheCalleeAndTheCallScreenCountsDownAndHangsUp() {
        // With 5.0 credits and all three permissions granted in advance, the chat menu goes
        // straight to CallActivity, with no dialog and no permission request.
        val (me, neema) = caller(5.0)
        shadowOf(context).grantPermissions(*callPermissions)
        val chat = start(ChatActivity::class.java)
        shadowOf(chat).clickMenuItem(R.id.action_call)
        val intent = nextScreen(chat)
        assertEquals(CallActivity::class.java.name, intent.component!!.className)
        assertTrue(waitFor { server.fcmSent.any { it.optString("to") == neema.token } })
        val ring = server.fcmSent.last { it.optString("to") == neema.token }.getJSONObject("data")
        assertEquals("${neema.userId}", ring.getString("calledUser"))
        assertEquals("${me.userId}", ring.getString("userId"))
        // The channel name is built from the caller's id; for example, user id 42 gives "user42".
        assertEquals("user${me.userId}", tinyDB.getString("callChannel"))
        assertTrue(tinyDB.getString("accessToken").isNotEmpty())

        // CallActivity is built with the captured intent, so it sees the same extras the chat
        // screen set.
        val call = Robolectric.buildActivity(CallActivity::class.java, intent).setup()
        assertTrue(waitFor { statusSent(me, "Started").size == 1 })
        assertEquals("5.0", statusSent(me, "Started")[0].s("tokensBalance"))
        // Sixty simulated seconds pass. Five minutes of credit is 300 s, and 300 minus 60 leaves
        // about 240 s, so the timer reads somewhere in 230 to 249 Secs depending on where its tick
        // falls. The remaining balance is about 4.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        val timer = call.get().findViewById<TextView>(R.id.tvTimer).text.toString()
        assertTrue(timer, timer.matches(Regex("2[34]\\d Secs")))
        val left = tinyDB.getDouble("tokensBalance", 0.0)
        assertTrue("$left", left > 3.9 && left < 4.1)

        // Pressing End Call only finishes the activity. The test then drives pause, stop and
        // destroy itself, and the Ended status is expected after that teardown.
        call.get().findViewById<View>(R.id.btnEndCall).performClick()
        assertTrue(call.get().isFinishing)
        call.pause().stop().destroy()
        assertTrue(waitFor { statusSent(me, "Ended").isNotEmpty() })
        // After the call, the remaining balance is written back to both the tinyDB credit and the
        // backend user.
        assertEquals(left, tinyDB.getDouble("callCredits", 0.0), 1e-9)
        assertEquals(left, me.callCredits, 1e-9)
    }

    @Test
    fun profileCallAsksForPermissionsThenTellsTheCalleeThroughTheBackend() {
        // Here permissions are not granted in advance, so the profile's call button first asks for
        // them. Granting them leads to CallActivity and a ring push titled VIDEO CALL.
        val (me, neema) = caller(5.0)
        val profile = openProfile(neema)
        profile.findViewById<View>(R.id.btnCallProfile).performClick()
        answerPermissions(profile, grant = true)
        assertEquals(CallActivity::class.java.name, nextScreen(profile).component!!.className)
        assertTrue(waitFor { server.fcmSent.any { it.optString("to") == neema.token } })
        val ring = server.fcmSent.last { it.optString("to") == neema.token }.getJSONObject("data")
        assertEquals("VIDEO CALL", ring.getString("title"))
        assertEquals("${me.userId}", ring.getString("userId"))
        assertEquals(neema.userId, tinyDB.getInt("toUserId"))
    }

    @Test
    fun noCreditSelfCallDeniedPermissionAndNoCreditOnTheBackendStartNoCall() {
        // One login walks through five refusals in turn: zero credit from the chat menu, zero
        // credit from the profile, calling oneself, a denied permission, and credit that only the
        // device still shows.
        val (me, neema) = caller(0.0)
        shadowOf(context).grantPermissions(*callPermissions)
        val chat = start(ChatActivity::class.java)
        shadowOf(chat).clickMenuItem(R.id.action_call)
        val topUp = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("You Have 0 Credits For Live talk Consider Topping Up",
            topUp.findViewById<TextView>(android.R.id.message)!!.text.toString())
        topUp.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(PremiumPackageActivity::class.java.name, nextScreen(chat).component!!.className)
        assertEquals("Call", tinyDB.getString("topUpType"))

        // topUpType is cleared so the next assertion proves the profile's dialog set it again.
        tinyDB.putString("topUpType", "")
        val profile = openProfile(neema)
        profile.findViewById<View>(R.id.btnCallProfile).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(PremiumPackageActivity::class.java.name, nextScreen(profile).component!!.className)
        assertEquals("Call", tinyDB.getString("topUpType"))

        // Only the tinyDB credit is raised, while the backend user keeps 0. This is what later
        // makes the backend refuse a call token.
        tinyDB.putDouble("callCredits", 5.0)
        // Calling your own profile is refused with a toast before any credit dialog or permission
        // request.
        openProfile(me).findViewById<View>(R.id.btnCallProfile).performClick()
        assertEquals("You Can not call Your Self", lastToast())

        // Denying the camera alone is enough to make the screen request all three permissions
        // again.
        shadowOf(context).denyPermissions(CAMERA)
        val denied = openProfile(neema)
        denied.findViewById<View>(R.id.btnCallProfile).performClick()
        answerPermissions(denied, grant = false)
        assertEquals("Allow These Permissions. Calling Will Not Work", lastToast())
        // answerPermissions already consumed the request intent, so null here means no call screen
        // was started.
        assertNull(nextStarted(denied))

        // The device still shows credit the backend no longer has: the backend gives no call token.
        shadowOf(context).grantPermissions(CAMERA)
        val stale = openProfile(neema)
        stale.findViewById<View>(R.id.btnCallProfile).performClick()
        // The backend's refusal arrives asynchronously, hence the wait. Checking that no
        // notifyVideoCall post was made shows the callee is never told.
        assertTrue(waitFor { lastToast() == "Failed to START Call" })
        assertNull(nextStarted(stale))
        assertTrue(received("notifyVideoCall").none { it.s("userId") == "${me.userId}" })
    }

    @Test
    fun callEndsWhenTheCreditRunsOut() {
        // 0.05 minutes of credit is 3 seconds, so idling 4 seconds below runs past it. That ends
        // the call and leaves both credit copies at 0.
        val (me, _) = caller(0.05)
        // CallActivity is built without an intent, so the channel and token it needs are put
        // straight into tinyDB, where the chat flow at the top of the first test stores them.
        tinyDB.putString("callChannel", "user${me.userId}")
        tinyDB.putString("accessToken", "call-token")
        val call = Robolectric.buildActivity(CallActivity::class.java).setup()
        assertTrue(waitFor { statusSent(me, "Started").isNotEmpty() })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals("Your TOKENS has been finished", lastToast())
        assertTrue(call.get().isFinishing)
        call.pause().stop().destroy()
        assertTrue(waitFor { statusSent(me, "Ended").isNotEmpty() })
        assertEquals(0.0, me.callCredits, 1e-9)
        assertEquals(0.0, tinyDB.getDouble("callCredits", -1.0), 1e-9)
    }
}
