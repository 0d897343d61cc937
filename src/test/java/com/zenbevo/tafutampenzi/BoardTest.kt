package com.zenbevo.tafutampenzi

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The message board: list, paging, refresh, filter, writing, deleting and the gates before a chat. */
class BoardTest : AppTest() {

    @Test
    fun boardFromMainMenuListsFiltersAndTakesANewMessage() {
        val me = login()
        // Uploading a photo and storing its name passes the profile-photo gate before posting and
        // chatting; boardAsksForAPhotoOrAVipRenewalFirst shows the prompt when this step is
        // skipped.
        tinyDB.putString("profileImage", server.addPhoto(me.userId, PNG))
        val poster = other("Zawadi")
        val hello = message(poster, "Hello from Dar")
        val main = start(MainActivity::class.java)
        shadowOf(main).clickMenuItem(R.id.action_message_board)
        // Clicking the menu only records the intent, so the test starts the board from that intent
        // itself.
        val board = start(MessageBoardActivity::class.java, nextStarted(main))
        // The list fills from a network reply answered on another thread, so the test idles the
        // looper until the seeded post is listed.
        assertTrue(waitFor { board.usersList.any { it.messageId == hello.messageId } })
        val row = row(board, hello.messageId)
        assertEquals("Hello from Dar", row.findViewById<TextView>(R.id.tvMessageTitle).text.toString())
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.btnStartChat).visibility)

        // Filter: Tanzania, online people only
        shadowOf(board).clickMenuItem(R.id.action_search)
        val filter = ShadowDialog.getLatestDialog()
        // The countries arrive asynchronously, so the spinner index for Tanzania is only known
        // once countriesList is filled.
        assertTrue(waitFor { board.countriesList.isNotEmpty() })
        filter.findViewById<Spinner>(R.id.spinnerCountry).setSelection(board.countriesList.indexOfFirst { it.countryName == "Tanzania" })
        filter.findViewById<Spinner>(R.id.spinnerOnlineStatus).setSelection(1)
        // Counting the requests first lets index before pick out the one request sent by this
        // search click.
        val before = received("messageBoardList").size
        filter.findViewById<Button>(R.id.btnSearchCountry).performClick()
        assertFalse(filter.isShowing)
        assertTrue(waitFor { received("messageBoardList").size > before && board.usersList.any { it.messageId == hello.messageId } })
        val sent = received("messageBoardList")[before].params
        // Picking Tanzania sent countryId 1, and online status position 1 sent "Online".
        assertEquals(listOf("1", "Online", "Yes"), listOf(sent["countryId"], sent["onlineStatus"], sent["messagesInCountry"]))
        assertEquals(1, tinyDB.getInt("countryId"))

        // Write a message, then pull to refresh
        board.findViewById<View>(R.id.btnPostMessage).performClick()
        val write = start(WriteMessageActivity::class.java, nextStarted(board))
        write.findViewById<EditText>(R.id.editTitle).setText("Karibu")
        write.findViewById<EditText>(R.id.editBody).setText("Looking for a friend")
        write.findViewById<View>(R.id.btnSend).performClick()
        // The screen finishes only after the backend answers the save, so waiting on isFinishing
        // waits for the stored message.
        assertTrue(waitFor { write.isFinishing })
        assertEquals("Sent successfully", lastToast())
        // The user is new to this test, so exactly one stored message can be theirs.
        val mine = server.messages.single { it.userId == me.userId }
        assertEquals("Looking for a friend", mine.messageBody)
        pullToRefresh(board)
        assertTrue(waitFor { board.usersList.any { it.messageId == mine.messageId } })
        // The refreshed list shows the new post with a delete button, because the viewer owns it.
        assertEquals(View.VISIBLE, row(board, mine.messageId).findViewById<View>(R.id.btnDelete).visibility)
    }

    @Test
    fun startChatKeepsEachPostersRules() {
        val me = login()
        tinyDB.putString("profileImage", server.addPhoto(me.userId, PNG))
        // The age is login's 2026 minus the birth year, so a poster limited to this age minus one
        // rejects the viewer.
        val age = tinyDB.getInt("myAge")
        val own = message(me, "Mine")
        val open = message(other("Open"), "Open to all")
        val young = message(other("Young").apply { chatAgeMax = age - 1 }, "Young only")
        val ladies = message(other("Ladies").apply { chatSex = "Female" }, "Ladies only")
        val premium = message(other("Premium").apply { chatUserType = "Premium" }, "Premium only")
        val blocking = message(other("Blocking"), "Blocked me")
        // The block exists only on the server, so only the backend's checkBlock answer can refuse
        // this poster.
        backendPost("app/reportBlockUser", "userId" to blocking.userId, "toUserId" to me.userId, "reason" to "spam")
        val board = start(MessageBoardActivity::class.java)
        assertTrue(waitFor { board.usersList.map { it.messageId }.containsAll(listOf(own, open, young, ladies, premium, blocking).map { it.messageId }) })
        // This baseline shows that the self, age and sex refusals below are decided on the device,
        // with no checkBlock request.
        val checks = received("checkBlock").size

        // Self: no Start Chat on one's own post, and a forced click is refused
        val ownRow = row(board, own.messageId)
        assertEquals(View.GONE, ownRow.findViewById<View>(R.id.btnStartChat).visibility)
        // performClick runs the listener even on a hidden button, so this exercises the handler's
        // own self-check.
        ownRow.findViewById<View>(R.id.btnStartChat).performClick()
        assertEquals("Sending message to yourself is restricted", lastToast())
        // Age and sex outside the poster's choice
        startChat(board, young)
        assertEquals("Chatting with Young is Restricted", lastToast())
        startChat(board, ladies)
        assertEquals("Chatting with Ladies is Restricted", lastToast())
        assertEquals(checks, received("checkBlock").size)
        // Premium-only poster, free user: recharge
        startChat(board, premium)
        val recharge = latestAlertDialog()
        assertTrue(textsIn(recharge).contains("PREMIUM USERS"))
        // Accepting the recharge prompt opens the premium packages with the top-up type set to
        // Normal.
        pressButton(recharge, DialogInterface.BUTTON_POSITIVE)
        assertEquals(PremiumPackageActivity::class.java.name, nextStarted(board)!!.component!!.className)
        assertEquals("Normal", tinyDB.getString("topUpType"))
        // The poster blocked me: the backend says so
        startChat(board, blocking)
        // This toast comes only after checkBlock is answered, so the test waits for it, and no
        // chat screen is started.
        assertTrue(waitFor { lastToast() == "Sending Message to Blocking is Restricted" })
        assertNull(nextStarted(board))
        // All gates passed: the chat opens with the poster
        startChat(board, open)
        // Peeking leaves the intent in place, so nextStarted can still take it on the next line.
        assertTrue(waitFor { shadowOf(board).peekNextStartedActivity() != null })
        assertEquals(ChatActivity::class.java.name, nextStarted(board)!!.component!!.className)
        // The chat partner is handed over through TinyDB, not through the intent.
        assertEquals(open.userId, tinyDB.getInt("toUserId"))
        assertEquals("Open", tinyDB.getString("toUserName"))
    }

    @Test
    fun boardAsksForAPhotoOrAVipRenewalFirst() {
        // No photo is uploaded here, so both posting and chatting meet the photo prompt.
        login()
        val poster = message(other("Asha"), "Hi all")
        val board = start(MessageBoardActivity::class.java)
        assertTrue(waitFor { board.usersList.any { it.messageId == poster.messageId } })
        // No profile photo: posting and chatting ask for one
        board.findViewById<View>(R.id.btnPostMessage).performClick()
        var dialog = latestAlertDialog()
        assertTrue(textsIn(dialog).contains("Profile Image"))
        pressButton(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(EditImagesActivity::class.java.name, nextStarted(board)!!.component!!.className)
        startChat(board, poster)
        dialog = latestAlertDialog()
        assertTrue(textsIn(dialog).contains("Profile Image"))
        // Declining closes the prompt and starts nothing.
        pressButton(dialog, DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        assertNull(nextStarted(board))
        // Expired VIP: renew
        tinyDB.putString("accountType", "VIP")
        startChat(board, poster)
        dialog = latestAlertDialog()
        assertTrue(textsIn(dialog).contains("VIP Account EXPIRED"))
        pressButton(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(PremiumPackageActivity::class.java.name, nextStarted(board)!!.component!!.className)
        assertEquals("Normal", tinyDB.getString("topUpType"))
        // An active VIP chats without a photo
        tinyDB.putString("premiumExpired", "No")
        startChat(board, poster)
        assertTrue(waitFor { shadowOf(board).peekNextStartedActivity() != null })
        assertEquals(ChatActivity::class.java.name, nextStarted(board)!!.component!!.className)
    }

    @Test
    fun onlyTheOwnerDeletesAMessage() {
        val me = login()
        val mine = message(me, "Delete me")
        val kept = message(me, "Keep me")
        val theirs = message(other(), "Not yours")
        val board = start(MessageBoardActivity::class.java)
        assertTrue(waitFor { board.usersList.map { it.messageId }.containsAll(listOf(mine.messageId, theirs.messageId)) })
        assertEquals(View.GONE, row(board, theirs.messageId).findViewById<View>(R.id.btnDelete).visibility)
        row(board, mine.messageId).findViewById<View>(R.id.btnDelete).performClick()
        val confirm = latestAlertDialog()
        assertTrue(textsIn(confirm).contains("Confirm Delete"))
        pressButton(confirm, DialogInterface.BUTTON_POSITIVE)
        // The row leaves the list as soon as the delete is confirmed, before the backend answers,
        // so this check needs no waitFor.
        assertFalse(board.usersList.any { it.messageId == mine.messageId })
        assertTrue(waitFor { lastToast() == "Deleted successfully" })
        assertFalse(server.messages.any { it.messageId == mine.messageId })
        // The backend refuses someone else's message and the screen says so
        board.deleteMessage(theirs.messageId.toString())
        assertTrue(waitFor { lastToast() == "Failed to Delete, Try again" })
        assertTrue(server.messages.any { it.messageId == theirs.messageId })
        // Out of reach of the backend, the screen says so too
        ShadowToast.reset()
        offline {
            board.deleteMessage(kept.messageId.toString())
            assertTrue(waitFor { lastToast() == "Failed to Delete, Try again" })
        }
        assertTrue(server.messages.any { it.messageId == kept.messageId })
    }

    @Test
    fun boardPagesToTheEndThenStops() {
        login()
        val poster = other()
        // 25 posts make more than the first page of at least 20, so paging must run.
        val ids = (1..25).map { message(poster, "Page $it").messageId }
        val board = start(MessageBoardActivity::class.java)
        assertTrue(waitFor { board.usersList.size >= 20 })
        val list = board.findViewById<RecyclerView>(R.id.chatsListView)
        // The Volley thread count is compared after paging, so each page fetch must leave no extra
        // request threads alive.
        val threads = requestThreads()
        var pages = 0
        // The 50-page cap stops the loop if hasMoreMessages never turns false.
        while (board.hasMoreMessages && pages++ < 50) {
            val size = board.usersList.size
            row(board, board.usersList.last().messageId)
            // Binding the last row again, as scrolling back to it would, is what asks for the next
            // page.
            list.bindAgain(board.usersList.size - 1)
            waitFor { board.usersList.size > size || !board.hasMoreMessages }
        }
        assertEquals(threads, requestThreads())
        assertFalse(board.hasMoreMessages)
        assertEquals("No More Messages Found", lastToast())
        val shown = board.usersList.map { it.messageId }
        assertTrue(shown.containsAll(ids))
        // The id list and its set have equal sizes, so no message was added twice across pages.
        assertEquals(shown.size, shown.toSet().size)
        // At the end, binding the last row again asks for nothing more
        val asked = received("messageBoardList").size
        board.findViewById<RecyclerView>(R.id.chatsListView).adapter!!.notifyDataSetChanged()
        row(board, board.usersList.last().messageId)
        // The wait is short and has no condition, which leaves time for a stray request to show up
        // before the count is compared.
        waitFor(500)
        assertEquals(asked, received("messageBoardList").size)
        // A pull to refresh starts paging again; rows scrolled into view before its reply are bound from the new list
        pullToRefresh(board)
        // hasMoreMessages is true again right after the pull, before any reply arrives.
        assertTrue(board.hasMoreMessages)
        list.scrollBy(0, -3000)
        assertTrue(waitFor { board.usersList.size >= 20 })
    }

    @Test
    fun writeMessageNeedsTitleAndBody() {
        login()
        val write = start(WriteMessageActivity::class.java)
        val send = write.findViewById<View>(R.id.btnSend)
        // A title of only spaces counts as empty, and so does an empty body; each case is refused
        // with the same toast.
        for ((title, body) in listOf("  " to "Body", "Title" to "")) {
            write.findViewById<EditText>(R.id.editTitle).setText(title)
            write.findViewById<EditText>(R.id.editBody).setText(body)
            send.performClick()
            assertEquals("Enter Message Title and Body", lastToast())
        }
        waitFor(300)
        // No save ever carried the body "Body" during the refused attempts.
        assertTrue(received("saveMessageBoard").none { it.params["messageBody"] == "Body" })
        // A refused message keeps the screen open to try again
        tinyDB.putInt("userId", -1)
        write.findViewById<EditText>(R.id.editBody).setText("Body")
        send.performClick()
        // Send stays disabled while the request is out and is enabled again when the failure
        // arrives.
        assertFalse(send.isEnabled)
        assertTrue(waitFor { lastToast() == "Failed to Send, Try again" })
        assertTrue(send.isEnabled)
        assertFalse(write.isFinishing)
    }

    /**
     * These bytes are passed to addPhoto as the content of a profile photo.
     */
    private val PNG = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())

    private fun message(user: Backend.User, title: String): Backend.BoardMessage {
        // The nanoTime suffix makes the body unique, so single() finds exactly this message among
        // every stored one.
        val text = "$title ${System.nanoTime()}"
        // The backend's reply body for a successful save is the word SUCCESS.
        assertEquals("SUCCESS", backendPost("app/saveMessageBoard", "userId" to user.userId, "messageTitle" to title, "messageBody" to text))
        return server.messages.single { it.messageBody == text }
    }

    /**
     * indexOfFirst gives -1 when the message is not listed, so callers wait for the listing before
     * taking its row.
     */
    private fun row(board: MessageBoardActivity, messageId: Int): View =
        board.findViewById<RecyclerView>(R.id.chatsListView).rowAt(board.usersList.indexOfFirst { it.messageId == messageId })

    private fun startChat(board: MessageBoardActivity, message: Backend.BoardMessage) =
        row(board, message.messageId).findViewById<View>(R.id.btnStartChat).performClick()
}

// ---- shared with StoriesTest ----

/** Posts a form to the backend stand-in as the app does (sets up other people's posts). */
internal fun backendPost(path: String, vararg params: Pair<String, Any>): String {
    val http = URL(Config().baseUrl + "index.php/" + path).openConnection() as HttpURLConnection
    http.requestMethod = "POST"
    http.doOutput = true
    // Each pair becomes a form field with its value URL-encoded as UTF-8, joined with "&". For
    // example, userId 7 and title "Hi all" become "userId=7&messageTitle=Hi+all".
    http.outputStream.use { out -> out.write(params.joinToString("&") { "${it.first}=" + URLEncoder.encode("${it.second}", "UTF-8") }.toByteArray()) }
    // The whole reply body is returned as text; an error status makes getInputStream throw
    // instead.
    return http.inputStream.use { String(it.readBytes()) }
}

/** The row at [position], scrolled into view and laid out (binding it). */
internal fun RecyclerView.rowAt(position: Int): View {
    scrollToPosition(position)
    // A measure and layout pass at the view's own size, after scrolling, creates and binds the
    // holder that is read next. The !! fails if the row is still not bound.
    measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
    layout(left, top, right, bottom)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** Binds the row at [position] again, as scrolling away and back does. */
internal fun RecyclerView.bindAgain(position: Int): View {
    // Marking the item changed makes the layout in rowAt bind it again.
    adapter!!.notifyItemChanged(position)
    return rowAt(position)
}

/** Presses a dialog button; AlertDialog hands the press to its listener through the main looper. */
internal fun pressButton(dialog: AlertDialog, button: Int) {
    dialog.getButton(button).performClick()
    // Idling the main looper makes sure the button's listener has run when this returns.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * The cast fails if the latest dialog is not an AlertDialog.
 */
internal fun latestAlertDialog() = ShadowDialog.getLatestDialog() as AlertDialog

internal fun textsIn(dialog: Dialog): List<String> = textsIn(dialog.window!!.decorView)

/**
 * The walk collects every TextView's text depth first, including button labels and edit fields,
 * because those are TextViews too.
 */
internal fun textsIn(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { textsIn(view.getChildAt(it)) }
    else -> emptyList()
}

/** Pull to refresh, as the gesture ends: the layout's listener runs. */
internal fun pullToRefresh(activity: Activity) {
    val layout = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshChats)
    // The listener lives in a private field, so reflection reads it and calls onRefresh directly.
    val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}
