/*
 * Drives the live-stream screens under Robolectric against a shared Firebase tree and the base
 * class's fake backend. One test goes live from the main menu and hosts the room, one checks the
 * title rules of the go-live dialog, and two follow a viewer into another user's room. Helpers
 * read the Firebase tree synchronously, wait for the next started screen and check it, search view
 * trees, answer the latest dialog and leave a room. The tests write paths such as
 * LiveMeetings/user<id> and StreamChats/Streaming<id> directly, acting as other devices, then wait
 * for the screen to react.
 */
package com.zenbevo.tafutampenzi

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread

/** Going live from the main menu and hosting the room, and watching a live user's stream. */
class LiveTest : AppTest() {
    /**
     * A getter, so each use asks FirebaseDatabase for the root reference again instead of keeping
     * one from construction.
     */
    private val database get() = FirebaseDatabase.getInstance().reference

    /** What the shared Firebase tree holds at [path] (maps, Longs, Strings). */
    private fun read(path: String): Any? {
        // Both are set inside the single-value listener; done is what waitFor checks, so the value
        // is returned only after onDataChange has run.
        var value: Any? = null
        var done = false
        database.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value; done = true }
            // A cancelled read leaves done false, so the assertTrue below fails rather than
            // returning null.
            override fun onCancelled(error: DatabaseError) {}
        })
        assertTrue(waitFor { done })
        return value
    }

    /**
     * Waits until activity has started a new screen, then checks that the screen is the given
     * class and returns its intent. The also block inside the condition keeps the intent from the
     * check that succeeded.
     */
    private fun nextScreen(activity: Activity, type: Class<out Activity>): Intent {
        var intent: Intent? = null
        assertTrue(waitFor { nextStarted(activity)?.also { intent = it } != null })
        assertEquals(type.name, intent!!.component!!.className)
        return intent!!
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Depth-first search. It returns the view itself if it is a type and passes test, otherwise
     * the first match among its children in child order, otherwise null. For example, leave() uses
     * it to find the button labelled Leave anywhere under the window's decor view.
     */
    private fun <T : View> find(view: View, type: Class<T>, test: (T) -> Boolean = { true }): T? = when {
        type.isInstance(view) && test(type.cast(view)!!) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type, test) }
        else -> null
    }

    /**
     * Clicks Leave and checks that the room is finishing, then drives the controller through
     * pause, stop and destroy so the room's teardown callbacks run.
     */
    private fun leave(room: ActivityController<LiveActivity>) {
        find(room.get().window.decorView, Button::class.java) { it.text == "Leave" }!!.performClick()
        assertTrue(room.get().isFinishing)
        room.pause().stop().destroy()
    }

    /** Types [text] into the latest dialog's field and confirms it. */
    private fun answerDialog(text: String) {
        // Expects the latest dialog to be an AlertDialog holding an EditText; the first EditText
        // found is filled in.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        find(dialog.window!!.decorView, EditText::class.java)!!.setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs what the positive button posted before the caller checks
        // toasts or database values.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun goLive(main: MainActivity, title: String) {
        shadowOf(main).clickMenuItem(R.id.action_go_live)
        answerDialog(title)
    }

    /** [streamer] is streaming: the backend lists them as live and their device wrote the meeting. */
    private fun streaming(streamer: Backend.User) {
        streamer.live = true
        // Status Live and the message Welcome all are what the viewer tests later expect, and the
        // room shows that message as **Welcome all**.
        database.child("LiveMeetings/user${streamer.userId}").setValue(FBMeeting(0, "Live", streamer.userId, 0, "Welcome all", 0, ""))
    }

    @Test
    fun goLiveFromTheMenuHostsTheRoomUntilLeaveEndsTheStream() {
        val me = login()
        // The set reaches three entries only if each other() call gives a different userId, and
        // the wait for 3 below depends on that.
        server.subscribers[me.userId] = hashSetOf(other().userId, other().userId, other().userId)
        val main = start(MainActivity::class.java)
        assertTrue(waitFor { tinyDB.getInt("subscribers") == 3 })
        goLive(main, "Friday night music")
        assertEquals("Starting, please wait...", lastToast())
        // Firebase returns whole numbers as Long, so ownerId and subscribers are compared as Long
        // values.
        val meeting = read("LiveMeetings/user${me.userId}") as Map<*, *>
        assertEquals(listOf("Live", "Friday night music", me.userId.toLong(), 3L),
            listOf(meeting["status"], meeting["message"], meeting["ownerId"], meeting["subscribers"]))
        val intent = nextScreen(main, LiveActivity::class.java)
        // The host's intent carries role 1; the viewer tests below expect 2.
        assertEquals(1, intent.getIntExtra("key_client_role", 0))
        // Kept upright: turning the phone does not recreate the room and end the stream
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, context.packageManager.getActivityInfo(intent.component!!, 0).screenOrientation)
        // When the host asks for a token, the title is the host's own name.
        assertEquals("Amani", received("createToken").last { it.s("user_id") == "${me.userId}" }.s("title"))
        assertTrue(tinyDB.getString("channelAccessToken").isNotEmpty())
        assertTrue(tinyDB.getBoolean("isOwner"))

        // The room is built with the captured intent so the controller is kept, which lets leave()
        // drive it through destroy.
        val room = Robolectric.buildActivity(LiveActivity::class.java, intent).setup()
        val live = room.get()
        // The title is shown wrapped in double asterisks, and the subscriber count is the 3
        // written into the meeting.
        assertTrue(waitFor { text(live, R.id.tvWelcomeMessage) == "**Friday night music**" && text(live, R.id.tvSubsCount) == "3" })
        assertEquals(listOf("Amani", "0", "0"), listOf(R.id.live_room_name, R.id.tvViewersCount, R.id.tvLikesCount).map { text(live, it) })
        // For the host, the host bar is shown, and the audience bar and the favourite button are
        // hidden.
        assertEquals(listOf(true, false, false), listOf(R.id.bottom_container, R.id.bottom_container_audience, R.id.btnFav).map { shown(live, it) })
        // Going live must set the backend's live flag and send a push to a topic made of a fixed
        // prefix plus the host's id.
        assertTrue(waitFor { me.live && server.fcmSent.any { it.optString("to") == "/topics/Nkunda${me.userId}" } })
        assertEquals("Amani is Streaming Live",
            server.fcmSent.last { it.optString("to") == "/topics/Nkunda${me.userId}" }.getJSONObject("data").getString("body"))

        // A viewer's device counts itself in, likes and comments.
        val neema = other()
        // These direct writes act as a viewer's device. The room listens on the meeting and on the
        // chat path, so its counters and messagesList follow.
        database.child("LiveMeetings/user${me.userId}/numberUsers").setValue(1)
        database.child("LiveMeetings/user${me.userId}/likesCount").setValue(1)
        database.child("StreamChats/Streaming${me.userId}").push().setValue(ChatObject(neema.userId, "Neema", "Hello Amani", "NA", "No", "Female"))
        assertTrue(waitFor { text(live, R.id.tvViewersCount) == "1" && text(live, R.id.tvLikesCount) == "1" && live.messagesList.size == 1 })
        val comments = live.findViewById<RecyclerView>(R.id.chatsListView)
        // A RecyclerView creates no rows until it is measured and laid out, so without these two
        // calls getChildAt(0) would be null.
        comments.measure(0, 0)
        comments.layout(0, 0, 1000, 1000)
        val row = comments.getChildAt(0)
        assertEquals("Neema: Hello Amani", "${row.findViewById<TextView>(R.id.tvChatName).text}: ${row.findViewById<TextView>(R.id.tvChatMessage).text}")
        // Tapping a comment opens the commenter's profile and stores their id as currentUserId.
        row.performClick()
        nextScreen(live, ViewUserProfileActivity::class.java)
        assertEquals(neema.userId, tinyDB.getInt("currentUserId"))

        // Host controls: video off takes the camera out of the grid and disables the mute button; beauty toggles.
        val grid = live.findViewById<ViewGroup>(R.id.live_video_grid_layout)
        val video = live.findViewById<View>(R.id.live_btn_mute_video)
        val audio = live.findViewById<View>(R.id.live_btn_mute_audio)
        assertEquals(1, grid.childCount)
        // With video off the grid drops to 0 children and both buttons read not activated. The
        // audio click that follows leaves audio unactivated. Turning video back on, then clicking
        // audio, gives 1 child, video activated and audio not activated.
        video.performClick()
        assertEquals(listOf(0, false, false), listOf(grid.childCount, video.isActivated, audio.isActivated))
        audio.performClick()
        assertEquals(false, audio.isActivated)
        video.performClick()
        audio.performClick()
        assertEquals(listOf(1, true, false), listOf(grid.childCount, video.isActivated, audio.isActivated))
        // A single click leaves the beauty button not activated.
        live.findViewById<View>(R.id.live_btn_beautification).performClick()
        assertEquals(false, live.findViewById<View>(R.id.live_btn_beautification).isActivated)

        // Leaving as host ends the stream. The backend's live flag clears, the meeting is reset to
        // Offline with 0 viewers and an empty joined field, and the chat path is removed, so it
        // reads as null.
        leave(room)
        assertTrue(waitFor { !me.live })
        val ended = read("LiveMeetings/user${me.userId}") as Map<*, *>
        assertEquals(listOf("Offline", 0L, ""), listOf(ended["status"], ended["numberUsers"], ended["joined"]))
        assertNull(read("StreamChats/Streaming${me.userId}"))
    }

    @Test
    fun emptyTitleIsStoredAsNAAndMoreThanTenWordsAreRefused() {
        val me = login()
        val main = start(MainActivity::class.java)
        // Eleven words are over the limit. Nothing is written to Firebase, no screen starts, and
        // the dialog stays open for another try.
        goLive(main, "one two three four five six seven eight nine ten eleven")
        assertEquals("Maximum number of words allowed is 10", lastToast())
        assertNull(read("LiveMeetings/user${me.userId}"))
        assertNull(nextStarted(main))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // On the still-open dialog an empty title is accepted and stored as NA.
        answerDialog("")
        assertEquals("NA", read("LiveMeetings/user${me.userId}/message"))
        // A meeting whose message is NA shows an empty welcome line.
        val live = start(LiveActivity::class.java, nextScreen(main, LiveActivity::class.java))
        assertTrue(waitFor { text(live, R.id.tvSubsCount) == "0" })
        assertEquals("", text(live, R.id.tvWelcomeMessage))
    }

    @Test
    fun liveUserInTheListOpensTheRoomToCommentLikeSubscribeAndLeave() {
        val me = login()
        tinyDB.putBoolean("isOwner", true) // this user went live before
        // With category Live, the main list is expected to hold the streaming user and not the
        // offline one.
        tinyDB.putString("userCategory", "Live")
        val zuri = other("Zuri")
        val offline = other("Baraka")
        streaming(zuri)
        val main = start(MainActivity::class.java)
        assertTrue(waitFor { main.usersList.any { it.userId == zuri.userId } })
        assertTrue(main.usersList.none { it.userId == offline.userId })
        val list = main.findViewById<RecyclerView>(R.id.usersListView)
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // relies on the row being on screen.
        list.findViewHolderForAdapterPosition(main.usersList.indexOfFirst { it.userId == zuri.userId })!!.itemView.performClick()
        val intent = nextScreen(main, LiveActivity::class.java)
        // Role 2 marks a viewer. The stored meeting id is the streamer's id as text, and the
        // channel name is their name.
        assertEquals(2, intent.getIntExtra("key_client_role", 0))
        assertEquals(listOf("${zuri.userId}", "Zuri"), listOf(tinyDB.getString("currentMeetingId"), tinyDB.getString("channelName")))
        assertEquals("Zuri", received("createToken").last { it.s("user_id") == "${me.userId}" }.s("title"))

        val room = Robolectric.buildActivity(LiveActivity::class.java, intent).setup()
        val live = room.get()
        // Joining writes the viewer's name followed by Joined into the meeting's joined field, and
        // the backend adds the viewer to the streamer's viewers.
        assertTrue(waitFor { read("LiveMeetings/user${zuri.userId}/joined") == "Amani Joined" && server.viewers[zuri.userId]?.contains(me.userId) == true })
        assertEquals("**Welcome all**", text(live, R.id.tvWelcomeMessage))
        // For a viewer the host bar is hidden, and the audience bar and the favourite button are
        // shown.
        assertEquals(listOf(false, true, true), listOf(R.id.bottom_container, R.id.bottom_container_audience, R.id.btnFav).map { shown(live, it) })

        live.findViewById<View>(R.id.btnShowWriteMessage).performClick()
        answerDialog("Karibu sana")
        // The posted comment comes back through the chat listener with the sender's id, name,
        // text, premium flag No and sex Male.
        assertTrue(waitFor { live.messagesList.size == 1 })
        val comment = live.messagesList[0]
        assertEquals(listOf<Any>(me.userId, "Amani", "Karibu sana", "No", "Male"),
            listOf(comment.userId, comment.name, comment.message, comment.isPremium, comment.sex))

        // Two likes at nearly the same moment both count
        live.findViewById<View>(R.id.btnLike).performClick()
        live.findViewById<View>(R.id.btnLike).performClick()
        // Both clicks must be counted, giving 2L in Firebase and 2 on screen.
        assertTrue(waitFor { read("LiveMeetings/user${zuri.userId}/likesCount") == 2L && text(live, R.id.tvLikesCount) == "2" })

        // The engine reports a joining viewer on its own thread
        var failure: Throwable? = null
        // join() makes sure any exception thrown on the other thread is recorded before the
        // assert. The toast is awaited separately because it reaches the main thread later.
        thread { try { live.onUserJoined(77, 0) } catch (e: Throwable) { failure = e } }.join()
        assertNull(failure)
        assertTrue(waitFor { lastToast() == "User Joined" })

        val fav = live.findViewById<View>(R.id.btnFav)
        // Subscribing adds this viewer to the backend's subscribers and shows 1. A second click
        // unsubscribes, and the meeting's subscribers field goes back to 0.
        fav.performClick()
        assertTrue(waitFor { lastToast() == "Subscribed Successfully" && text(live, R.id.tvSubsCount) == "1" })
        assertEquals(setOf(me.userId), server.subscribers[zuri.userId])
        fav.performClick()
        assertTrue(waitFor { lastToast() == "Un Subscribed Successfully" && read("LiveMeetings/user${zuri.userId}/subscribers") == 0L })
        assertEquals(emptySet<Int>(), server.subscribers[zuri.userId])

        leave(room)
        // A viewer leaving only removes them from the backend's viewers; the stream stays Live and
        // the streamer stays live.
        assertTrue(waitFor { !server.viewers[zuri.userId]!!.contains(me.userId) })
        assertEquals("Live", read("LiveMeetings/user${zuri.userId}/status"))
        assertTrue(zuri.live)
    }

    @Test
    fun commentsNeedOneToTwentyWordsAndViewersLeaveWhenTheStreamEnds() {
        login()
        val zuri = other("Zuri")
        streaming(zuri)
        // These are the tinyDB values a viewer room reads, so the room opens directly without
        // going through the main list.
        tinyDB.putString("currentMeetingId", "${zuri.userId}")
        tinyDB.putString("channelName", "Zuri")
        tinyDB.putString("channelAccessToken", "viewer-token")
        val audience = Intent(context, LiveActivity::class.java).putExtra("key_client_role", 2)
        val live = start(LiveActivity::class.java, audience)
        live.findViewById<View>(R.id.btnToggleComments).performClick()
        // With no comments yet, the toggle only shows a toast.
        assertEquals("No Comments to HIDE", lastToast())
        live.findViewById<View>(R.id.btnShowWriteMessage).performClick()
        answerDialog("")
        assertEquals("Enter comment", lastToast())
        live.findViewById<View>(R.id.btnShowWriteMessage).performClick()
        // An empty comment is refused, and so is one of 21 words, because the limit is 20.
        answerDialog(List(21) { "word" }.joinToString(" "))
        assertEquals("Maximum number of words is 20", lastToast())
        assertTrue(shown(live, R.id.btnShowWriteMessage))
        // Closed with Back instead of a button, the comment button comes back too
        live.findViewById<View>(R.id.btnShowWriteMessage).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // After any of these dialogs closes, the comment button is visible again, and nothing is
        // written to the chat path.
        assertTrue(shown(live, R.id.btnShowWriteMessage))
        assertNull(read("StreamChats/Streaming${zuri.userId}"))

        // When the status turns Offline, the viewer's room finishes with Stream Ended. A room
        // opened afterwards finishes the same way because the meeting is already Offline.
        database.child("LiveMeetings/user${zuri.userId}/status").setValue("Offline")
        assertTrue(waitFor { live.isFinishing })
        assertEquals("Stream Ended", lastToast())
        val late = start(LiveActivity::class.java, audience)
        assertTrue(waitFor { late.isFinishing })
        assertEquals("Stream Ended", lastToast())
    }
}
