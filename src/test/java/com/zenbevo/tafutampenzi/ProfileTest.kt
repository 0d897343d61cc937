/*
 * Opens other users' profiles and checks what they show and what their buttons do: likes, chat
 * gates, the map and the photo zoom. openProfile() stores currentUserId in tinyDB and starts the
 * profile screen, which loads that user from the fake backend. settle() adds a finished-request
 * listener to the screen's request queue before clicking, so the test waits until a given backend
 * call has been answered. Chat gates are shown in two kinds: those refused before any checkBlock
 * request is sent, and a block found by that request.
 */
package com.zenbevo.tafutampenzi

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

/** Viewing a profile, liking it, starting a chat from it, and the person on a map. */
class ProfileTest : AppTest() {
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The profile of [user] as a row of another screen opens it: currentUserId stored, then the screen. */
    private fun openProfile(user: Backend.User): ViewUserProfileActivity {
        // The profile screen reads the user to show from currentUserId, so that value must be
        // stored before the start.
        tinyDB.putInt("currentUserId", user.userId)
        val profile = start(ViewUserProfileActivity::class.java)
        assertTrue(waitFor { text(profile, R.id.tvProfileName).startsWith(user.name) })
        return profile
    }

    /** Runs [click], then the looper until [profile]'s request to [path] has been answered and handled. */
    private fun settle(profile: ViewUserProfileActivity, path: String, click: () -> Unit) {
        var done = false
        // The listener is added before click, so an answer that arrives quickly is not missed. Any
        // finished request whose URL ends with path counts.
        profile.queue.addRequestFinishedListener<Any> { if (it.url.endsWith(path)) done = true }
        click()
        assertTrue(waitFor { done })
    }

    /** The next screen [activity] starts, once the looper has run its way there. */
    private fun nextScreen(activity: Activity): Intent {
        var intent: Intent? = null
        assertTrue(waitFor { nextStarted(activity)?.also { intent = it } != null })
        return intent!!
    }

    /**
     * Depth-first search that returns the first view of type, checking the view itself before its
     * children.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), type) }
        else -> null
    }

    @Test
    fun userRowOpensTheChosenProfileWithPhotosThatZoom() {
        login()
        val neema = other()
        // Two photos that differ only in their last byte, so the slider and the zoom dialog should
        // each hold 2 items.
        server.addPhoto(neema.userId, byteArrayOf(1, 2, 3))
        server.addPhoto(neema.userId, byteArrayOf(1, 2, 4))
        val main = start(MainActivity::class.java)
        assertTrue(waitFor { main.usersList.any { it.userId == neema.userId } && tinyDB.getString("countryName") == "Tanzania" })
        val rows = main.findViewById<RecyclerView>(R.id.usersListView)
        val position = main.usersList.indexOfFirst { it.userId == neema.userId }
        // Scrolling binds the row, and the wait lets the layout run before the click.
        rows.scrollToPosition(position)
        assertTrue(waitFor { rows.findViewHolderForAdapterPosition(position) != null })
        rows.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // This build (app_name is not "TAMU") opens profiles without asking a viewer who has no photo for one.
        assertNull(ShadowDialog.getLatestDialog())
        val intent = nextStarted(main)!!
        assertEquals(ViewUserProfileActivity::class.java.name, intent.component!!.className)
        assertEquals(neema.userId, tinyDB.getInt("currentUserId"))

        val profile = start(ViewUserProfileActivity::class.java, intent)
        assertTrue(waitFor { profile.imagesList.size == 2 })
        // The expected age is the current year minus 1996, the birth year this user is expected to
        // have.
        assertEquals("Neema, ${LocalDate.now().year - 1996}", text(profile, R.id.tvProfileName))
        assertTrue(text(profile, R.id.tvProfileDetails).startsWith("Female · Dar es Salaam, Tanzania"))
        assertEquals("0 Likes", text(profile, R.id.tvLikesCountProfile))
        val slider = profile.findViewById<RecyclerView>(R.id.imagesListView)
        assertEquals(2, slider.adapter!!.itemCount)
        assertTrue(waitFor { slider.findViewHolderForAdapterPosition(0) != null })
        // The first photo is fetched from the images path under its stored name.
        assertTrue(received("images/userimages/" + profile.imagesList[0].imgName).isNotEmpty())

        // Tapping a photo opens a zoom dialog over the same 2 photos, and tapping inside it closes
        // the dialog.
        slider.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val zoom = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(zoom.isShowing)
        val zoomed = find(zoom.window!!.decorView, RecyclerView::class.java)!!
        assertEquals(2, zoomed.adapter!!.itemCount)
        assertTrue(waitFor { zoomed.findViewHolderForAdapterPosition(0) != null })
        zoomed.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertFalse(zoom.isShowing)
    }

    @Test
    fun unknownProfileSaysSo() {
        login()
        // No backend user has this id.
        tinyDB.putInt("currentUserId", 987654)
        val profile = start(ViewUserProfileActivity::class.java)
        assertTrue(waitFor { lastToast() == "Error loading profile, try again" })
        // The loading dialog is closed, and the name stays empty.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("", text(profile, R.id.tvProfileName))
    }

    @Test
    fun likeIsPostedAndTheCountGoesUp() {
        val me = login()
        val neema = other()
        val profile = openProfile(neema)
        assertEquals("0 Likes", text(profile, R.id.tvLikesCountProfile))
        profile.findViewById<View>(R.id.btnLikeProfile).performClick()
        assertTrue(waitFor { text(profile, R.id.tvLikesCountProfile) == "1 Likes" })
        // Exactly one like request is sent. It carries the liked profile's id and the liker's
        // name, and the backend records the pair.
        val like = received("likeProfile").single { it.s("userId") == "${me.userId}" }
        assertEquals("${neema.userId}", like.s("liked_profile_id"))
        assertEquals("Amani", like.s("name"))
        assertTrue(server.likes.any { it.fromUserId == me.userId && it.toUserId == neema.userId })
    }

    @Test
    fun likingOneselfIsRefusedAndADuplicateLikeChangesNothing() {
        val me = login()
        val own = openProfile(me)
        // Liking one's own profile is refused on the device with a toast.
        own.findViewById<View>(R.id.btnLikeProfile).performClick()
        assertEquals("Liking yourself restricted", lastToast())

        val neema = other()
        val first = openProfile(neema)
        // Settling the first like before reopening makes the reopened screen show the count after
        // that like, which is 1.
        settle(first, "likeProfile") { first.findViewById<View>(R.id.btnLikeProfile).performClick() }
        val again = openProfile(neema)
        assertEquals("1 Likes", text(again, R.id.tvLikesCountProfile))
        settle(again, "likeProfile") { again.findViewById<View>(R.id.btnLikeProfile).performClick() }
        // The backend answered DUBLICATE: the count stays (a SUCCESS would show 2).
        assertEquals("1 Likes", text(again, R.id.tvLikesCountProfile))
        // Both requests reached the backend, but only one like from this user is stored.
        assertEquals(2, received("likeProfile").count { it.s("userId") == "${me.userId}" })
        assertEquals(1, server.likes.count { it.fromUserId == me.userId })
    }

    @Test
    fun chatButtonOpensTheChatWithTheViewedPerson() {
        val me = login()
        val neema = other()
        val profile = openProfile(neema)
        profile.findViewById<View>(R.id.btnChatProfile).performClick()
        // The toast appears at once, before the block check is answered.
        assertEquals("Processing, please wait..", lastToast())
        assertTrue(waitFor { received("checkBlock").any { it.s("userId") == "${me.userId}" } })
        val intent = nextScreen(profile)
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        // The block check is sent for the viewed person, and their id, name and place are stored
        // for the chat screen.
        assertEquals("${neema.userId}", received("checkBlock").last { it.s("userId") == "${me.userId}" }.s("toUserId"))
        assertEquals(neema.userId, tinyDB.getInt("toUserId"))
        assertEquals("Neema", tinyDB.getString("toUserName"))
        assertEquals("Dar es Salaam, Tanzania", tinyDB.getString("toUserAddress"))
        val chat = start(ChatActivity::class.java, intent)
        assertEquals("Neema", chat.supportActionBar!!.customView.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun chatGatesRefuseSelfAgeSexAndBlockedPeople() {
        // Fixing the birth year gives a known myAge, which the age limits below are built around.
        val me = login(dobYear = 1995)
        val myAge = tinyDB.getInt("myAge")
        val own = openProfile(me)
        own.findViewById<View>(R.id.btnChatProfile).performClick()
        assertEquals("Sending message to yourself is restricted", lastToast())

        // This person's age range ends one year below the viewer's age, so chatting is refused.
        val young = other("Zawadi").apply { chatAgeMin = 18; chatAgeMax = myAge - 1 }
        openProfile(young).findViewById<View>(R.id.btnChatProfile).performClick()
        assertEquals("Chatting with Zawadi is Restricted", lastToast())

        // A chatSex of Female gives the same refusal for this viewer.
        val women = other("Rehema").apply { chatSex = "Female" }
        openProfile(women).findViewById<View>(R.id.btnChatProfile).performClick()
        assertEquals("Chatting with Rehema is Restricted", lastToast())
        // These three refusals happen on the device; none of them sends a checkBlock request.
        assertTrue(received("checkBlock").none { it.s("userId") == "${me.userId}" })

        val blocker = other("Halima")
        // A block from this person against the viewer is found by checkBlock. It refuses with its
        // own wording, and no screen opens.
        server.blocks.add(Backend.Block().apply { userId = blocker.userId; toUserId = me.userId; reason = "spam" })
        val blocked = openProfile(blocker)
        settle(blocked, "checkBlock") { blocked.findViewById<View>(R.id.btnChatProfile).performClick() }
        assertEquals("Sending Message to Halima is Restricted", lastToast())
        assertNull(nextStarted(blocked))
    }

    @Test
    fun premiumOnlyPersonAsksAFreeViewerToRechargeAndTakesAPremiumOne() {
        val me = login()
        val myAge = tinyDB.getInt("myAge")
        // The age range is exactly the viewer's age, so only the premium rule can refuse.
        val neema = other().apply { chatUserType = "Premium"; chatAgeMin = myAge; chatAgeMax = myAge }
        val free = openProfile(neema)
        free.findViewById<View>(R.id.btnChatProfile).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Neema Chats With PREMIUM Users Only. To Be One Of Them Recharge Your Account",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Accepting opens the packages screen with topUpType Normal, and no block check is sent.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(PremiumPackageActivity::class.java.name, nextScreen(free).component!!.className)
        assertEquals("Normal", tinyDB.getString("topUpType"))
        assertTrue(received("checkBlock").none { it.s("userId") == "${me.userId}" })

        // With premium not expired, the same person's chat button opens the chat.
        tinyDB.putString("premiumExpired", "No")
        val premium = openProfile(neema)
        premium.findViewById<View>(R.id.btnChatProfile).performClick()
        assertEquals(ChatActivity::class.java.name, nextScreen(premium).component!!.className)
    }

    @Test
    fun mapButtonShowsThePersonAndTheirPlace() {
        login()
        val neema = other()
        val profile = openProfile(neema)
        // The map screen shows the person's name, and their place with latitude and longitude to
        // five decimals.
        profile.findViewById<View>(R.id.btnMapProfile).performClick()
        val intent = nextStarted(profile)!!
        assertEquals(UserMapActivity::class.java.name, intent.component!!.className)
        val map = start(UserMapActivity::class.java, intent)
        assertEquals("Neema", text(map, R.id.tvToUserName))
        assertEquals("Dar es Salaam, Tanzania\nLatitude: -6.79240\nLongitude: 39.20830", text(map, R.id.tvToUserPlace))
    }
}
