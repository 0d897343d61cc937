/*
 * Tests the paged likes lists, the new-chat notification raised on the likes screens, and the list
 * of chats. Data is set up without the app's screens: likes through backendPost, and messages by
 * writing both Firebase copies as another phone would. Lists load 20 rows per page. Binding the
 * last row requests the next page, passing that row's chatId as likeId. An empty page clears
 * hasMoreChats and shows "No Likes Found". A pull to refresh sets hasMoreChats again and starts
 * over from the first page.
 */
package com.zenbevo.tafutampenzi

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.Shadows.shadowOf

/** The likes lists (filling, paging, their end, new-chat notifications) and the list of chats. */
class LikesTest : AppTest() {

    @Test
    fun likesListsFromTheMainMenuFillPageAndStopAtTheEnd() {
        val me = login()
        // 21 fans is one more than a page, so the second page holds one row. 20 liked people fill
        // exactly one page, so their second request comes back empty.
        val fans = (1..21).map { other("Fan$it").also { fan -> like(fan, me) } }
        val liked = (1..20).map { other("Crush$it").also { crush -> like(me, crush) } }
        val main = start(MainActivity::class.java)

        shadowOf(main).clickMenuItem(R.id.action_my_likes)
        val myLikes = start(MyLikesActivity::class.java, nextStarted(main))
        assertTrue(waitFor { myLikes.usersList.size == 20 })
        // Lists are newest first, so the last fan created, Fan21, is the top row.
        assertEquals("Fan21", name(row(myLikes, 0)))
        row(myLikes, 19)
        // Binding row 19, the last of the first page, makes the screen request the next page.
        list(myLikes).bindAgain(19)
        assertTrue(waitFor { myLikes.usersList.size == 21 })
        // The second request, at index 1, carries the chatId of the row that triggered it as its
        // likeId.
        assertEquals("${myLikes.usersList[19].chatId}", likesRequests("usersLikesMe", me)[1].s("likeId"))
        assertEquals("Fan1", name(row(myLikes, 20)))
        assertTrue(waitFor { !myLikes.hasMoreChats })
        assertEquals("No Likes Found", lastToast())
        // After the end is reached, binding the first and last rows makes no further requests: the
        // count stays at three.
        row(myLikes, 0)
        row(myLikes, 20)
        waitFor(300)
        assertEquals(3, likesRequests("usersLikesMe", me).size)
        assertEquals(21, myLikes.usersList.size)
        row(myLikes, 20).performClick()
        assertEquals(ViewUserProfileActivity::class.java.name, nextStarted(myLikes)!!.component!!.className)
        assertEquals(fans[0].userId, tinyDB.getInt("currentUserId"))
        // A pull to refresh pages again; rows scrolled into view before its reply are bound from the new list
        pullToRefresh(myLikes)
        assertTrue(myLikes.hasMoreChats)
        list(myLikes).scrollBy(0, -3000)
        assertTrue(waitFor { myLikes.usersList.size == 20 })

        shadowOf(main).clickMenuItem(R.id.action_people_i_like)
        val iLike = start(PeopleILikeActivity::class.java, nextStarted(main))
        assertTrue(waitFor { iLike.usersList.size == 20 })
        // The people-I-like list is the liked list in reverse order of creation.
        assertEquals(liked.reversed().map { it.name }, iLike.usersList.map { it.userName })
        row(iLike, 19)
        list(iLike).bindAgain(19)
        assertTrue(waitFor { !iLike.hasMoreChats })
        assertEquals("No Likes Found", lastToast())
        assertEquals("${iLike.usersList[19].chatId}", likesRequests("usersILike", me)[1].s("likeId"))
        assertEquals(20, iLike.usersList.size)
        // One full page plus one empty page means exactly two requests.
        assertEquals(2, likesRequests("usersILike", me).size)
        row(iLike, 3).performClick()
        // In the reversed list of 20, position 3 holds index 19 minus 3, which is 16.
        assertEquals(liked[16].userId, tinyDB.getInt("currentUserId"))
        pullToRefresh(iLike)
        assertTrue(iLike.hasMoreChats)
        list(iLike).scrollBy(0, 3000)
        assertTrue(waitFor { iLike.usersList.size == 20 })
    }

    @Test
    fun aNewChatMessageRaisesANotificationOnTheLikesScreens() {
        // A fresh login for each screen keeps the request counts and the notifications of the two
        // passes apart.
        for (screen in listOf(MyLikesActivity::class.java, PeopleILikeActivity::class.java)) {
            val me = login()
            val before = received("userChats").count { it.s("userId") == "${me.userId}" }
            start(screen)
            // the check the screen makes on opening has reached the backend
            assertTrue(waitFor { received("userChats").count { it.s("userId") == "${me.userId}" } > before })
            waitFor(500)
            // one listener only: a single check on opening
            assertEquals(before + 1, received("userChats").count { it.s("userId") == "${me.userId}" })
            val writer = other("Baraka${screen.simpleName}")
            // Because the message is written from outside the app, only a database listener on the
            // screen can raise the notice.
            messageFromAnotherPhone(writer, me, "Mambo")
            assertTrue(screen.simpleName, waitFor { notices.any { it.extras.getString("android.text") == "${writer.name} Sent you message" } })
            val notice = notices.single { it.extras.getString("android.text") == "${writer.name} Sent you message" }
            assertEquals("NEW CHAT", notice.extras.getString("android.title"))
            // The notice's content intent reopens the same likes screen that raised it.
            assertEquals(screen.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
        }
    }

    @Test
    fun myChatsListsEveryChatAndARowOpensIt() {
        val me = login()
        val asha = other("Asha")
        val bahati = other("Bahati")
        tinyDB.putString("premiumExpired", "No")
        val first = openChat(me, asha)
        sendInChat(first.get(), "Hi Asha")
        assertTrue(waitFor { server.chats.any { it.fromUserId == me.userId } })
        first.pause().stop().destroy()
        messageFromAnotherPhone(bahati, me, "Hi Amani")
        val main = start(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_my_chats)
        val chats = start(MyChatsActivity::class.java, nextStarted(main))
        assertTrue(waitFor { chats.usersList.size == 2 })
        assertEquals(listOf("Bahati", "Asha"), listOf(name(row(chats, 0)), name(row(chats, 1))))
        waitFor(300)
        assertEquals(1, received("myChats").count { it.s("userId") == "${me.userId}" })

        row(chats, 1).performClick()
        val intent = nextStarted(chats)!!
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        assertEquals(asha.userId, tinyDB.getInt("toUserId"))
        val chat = start(ChatActivity::class.java, intent)
        assertEquals("Asha", chat.supportActionBar!!.customView.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertTrue(waitFor { chat.messagesList.singleOrNull()?.messageBody == "Hi Asha" })

        // From the live room's Chats button; nobody to list says so
        login("Kassim")
        tinyDB.putString("currentMeetingId", "${asha.userId}")
        val live = start(LiveActivity::class.java, Intent(context, LiveActivity::class.java).putExtra("key_client_role", 2))
        val chatsButton = ArrayList<View>().also { live.window.decorView.findViewsWithText(it, "Chats", View.FIND_VIEWS_WITH_TEXT) }
        chatsButton.single { it is Button }.performClick()
        val empty = start(MyChatsActivity::class.java, nextStarted(live))
        assertTrue(waitFor { lastToast() == "No Chats Found" })
        assertTrue(empty.usersList.isEmpty())
    }

    // ---- helpers ----

    /** [from] likes [to] on their own phone: the profile's like request. */
    private fun like(from: Backend.User, to: Backend.User) =
        assertEquals("SUCCESS", backendPost("app/likeProfile", "name" to from.name, "liked_profile_id" to to.userId, "userId" to from.userId))

    /** What [from]'s chat screen on another phone does when they send [text] to [to]: tell the backend, write both copies. */
    private fun messageFromAnotherPhone(from: Backend.User, to: Backend.User, text: String) {
        // The send is posted to the backend first and then written in the same two-copy layout
        // ChatActivity uses. The sender's copy has imgUrl "NA", and the receiver's copy stores the
        // sender's key in that field.
        backendPost("app/userSentChat", "userId" to from.userId, "toUserId" to to.userId)
        val messages = FirebaseDatabase.getInstance().reference.child("TMMessages")
        // push() creates the key before the write, so theirs.key can be stored in the receiver's
        // copy on the next line.
        val theirs = messages.child("User${from.userId}/User${to.userId}").push()
        theirs.setValue(Message("NA", System.currentTimeMillis(), from.userId, text))
        messages.child("User${to.userId}/User${from.userId}").push().setValue(Message(theirs.key, System.currentTimeMillis(), from.userId, text))
    }

    /**
     * Only this user's posts to the given path are kept, in the order they were received.
     */
    private fun likesRequests(path: String, me: Backend.User) = received(path).filter { it.s("userId") == "${me.userId}" }

    /**
     * Every notification posted through the NotificationManager, as the shadow records them.
     */
    private val notices get() = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    private fun name(row: View) = row.findViewById<TextView>(R.id.tvUserName).text.toString()

    /**
     * The likes screens and the chats list all use the chatsListView id for their list.
     */
    private fun list(screen: Activity) = screen.findViewById<RecyclerView>(R.id.chatsListView)

    private fun row(screen: Activity, position: Int): View = list(screen).rowAt(position)
}
