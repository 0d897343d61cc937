/*
 * Tests ChatActivity end to end, plus the share menu on six screens. Each message is written twice
 * in the Firebase database, under TMMessages/User<owner>/User<other>, one copy per side. The
 * backend separately records sends, image uploads, limits and blocks. A message's state lives in
 * its imgUrl field. The sender's copy starts as "NA" and becomes "Received" once the peer has it
 * open. The receiver's copy holds the key of the sender's copy, which links the two. tinyDB keys
 * such as premiumExpired, noImageLimitReached and topUpType decide whether a send goes through or
 * a dialog appears. openChat and sendInChat, at the end, are also used by LikesTest.
 */
package com.zenbevo.tafutampenzi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.Backend
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO

/** The chat screen (text, ticks, delete, images, last seen, block and report, limits), and sharing the app. */
class ChatTest : AppTest() {

    @Test
    fun textGoesBothWaysThroughFirebaseWithReadTicksAndLastSeen() {
        val me = login()
        val peer = other()
        // Both users get profile images so the send is not held back by the no-photo rule that
        // chatLimitsAndTopUpDialogsAsCoded exercises.
        me.profileImage = "amani.jpg"
        peer.profileImage = "neema.jpg"
        // With premiumExpired set to "No", sends go through. Without it, the Maxed Chats dialog
        // appears instead, as the limits test shows.
        tinyDB.putString("premiumExpired", "No")
        val mine = openChat(me, peer)
        val chat = mine.get()
        val bar = chat.supportActionBar!!.customView
        assertEquals(peer.name, bar.findViewById<TextView>(R.id.tvTitle).text.toString())
        // The last-seen label fills in asynchronously after the screen opens, hence the wait.
        assertTrue(waitFor { bar.findViewById<TextView>(R.id.tvLastSeenUser).text.toString() == "Online" })

        sendInChat(chat, "Habari Neema")
        // The box is cleared at once on send, before Firebase or the backend answer.
        assertEquals("", chat.findViewById<EditText>(R.id.editMessageBox).text.toString())
        assertTrue(waitFor { chat.messagesList.size == 1 && received("userSentChat").any { it.s("userId") == "${me.userId}" } })
        assertTrue(waitFor { server.chats.any { it.fromUserId == me.userId && it.toUserId == peer.userId } })
        assertEquals(listOf("Habari Neema", "Right", "Sent"), row(chat, 0))
        // single() also asserts that exactly one copy exists on the sender's side.
        val myKey = messages(me, peer).keys.single()
        assertEquals("NA", messages(me, peer)[myKey]!!.imgUrl)
        // The receiver's copy stores the sender's copy's key in imgUrl. That is the link the
        // receiver's screen uses to mark the sender's copy as read.
        assertEquals(myKey, messages(peer, me).values.single().imgUrl)

        // The peer opens the chat on their side: the message shows on the left and is marked read on mine
        val theirs = openChat(peer, me)
        // Opening the chat on the receiver's side turns the sender's copy from "NA" to "Received".
        assertTrue(waitFor { theirs.get().messagesList.size == 1 && messages(me, peer)[myKey]!!.imgUrl == "Received" })
        assertEquals(listOf("Habari Neema", "Left"), row(theirs.get(), 0))
        assertTrue(waitFor { chat.messagesList[0].imgUrl == "Received" })
        assertEquals("Message received", lastToast())
        // The sender's screen is destroyed before the reply is sent, so the reply is checked on
        // reopening rather than as it arrives.
        mine.pause().stop().destroy()
        sendInChat(theirs.get(), "Salama Amani")
        assertTrue(waitFor { messages(me, peer).size == 2 })
        theirs.pause().stop().destroy()

        val again = openChat(me, peer).get()
        assertTrue(waitFor { again.messagesList.size == 2 })
        // Because its imgUrl is now "Received", the first message shows two ticks when reopened.
        assertEquals(listOf("Habari Neema", "Right", "Read"), row(again, 0))
        assertEquals(listOf("Salama Amani", "Left"), row(again, 1))
        // Opening the chat also marks the peer's reply as Received in the peer's own copy, so
        // marking read works in both directions.
        assertTrue(waitFor { messages(peer, me).values.single { it.senderId == peer.userId }.imgUrl == "Received" })

        // The name in the bar opens the peer's profile
        again.supportActionBar!!.customView.findViewById<TextView>(R.id.tvTitle).performClick()
        assertEquals(ViewUserProfileActivity::class.java.name, nextStarted(again)!!.component!!.className)
        assertEquals(peer.userId, tinyDB.getInt("currentUserId"))
    }

    @Test
    fun deleteRemovesOnlyMyOwnCopy() {
        val me = login()
        val peer = other()
        tinyDB.putString("premiumExpired", "No")
        val chat = openChat(me, peer).get()
        sendInChat(chat, "Delete me")
        assertTrue(waitFor { chat.messagesList.size == 1 && messages(peer, me).size == 1 })
        longPress(chat, 0)
        val confirm = latestAlertDialog()
        assertEquals("Are you sure you want to Delete this message?", confirm.findViewById<TextView>(android.R.id.message)!!.text.toString())
        pressButton(confirm, AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1, chat.messagesList.size)
        longPress(chat, 0)
        pressButton(latestAlertDialog(), AlertDialog.BUTTON_POSITIVE)
        assertTrue(waitFor { chat.messagesList.isEmpty() && messages(me, peer).isEmpty() })
        assertEquals("Delete me", messages(peer, me).values.single().messageBody)
        val reopened = openChat(me, peer).get()
        waitFor(500)
        assertTrue(reopened.messagesList.isEmpty())
    }

    @Test
    fun imageIsUploadedSentAsAMessageAndOpensFullScreen() {
        val me = login()
        val peer = other()
        tinyDB.putString("premiumExpired", "No")
        tinyDB.putInt("width", 480)
        tinyDB.putInt("height", 800)
        val chat = openChat(me, peer).get()
        chat.findViewById<View>(R.id.btnSendImage).performClick()
        // The first tap, made without storage permission, only requests it. The second tap, made
        // after the grant, opens the chooser.
        assertTrue(shadowOf(chat).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        chat.findViewById<View>(R.id.btnSendImage).performClick()
        val picker = shadowOf(chat).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.action)

        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(photo()))
        // While the upload runs, the uploading layout shows and the image button is disabled. Both
        // are restored once the message has been sent.
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.uploadingLayout).visibility)
        assertFalse(chat.findViewById<View>(R.id.btnSendImage).isEnabled)
        assertTrue(waitFor { lastToast() == "Image sent.." && chat.messagesList.size == 1 })
        val upload = received("saveChatImage").last { it.s("userId") == "${me.userId}" }
        assertEquals("${peer.userId}", upload.s("toUserId"))
        // The image message's body ends with the file name after its last space. That name is also
        // the upload's key in server.files under chatimages/.
        val imageName = chat.messagesList[0].messageBody!!.substringAfterLast(' ')
        assertTrue(server.files.containsKey("chatimages/$imageName"))
        assertEquals(View.GONE, chat.findViewById<View>(R.id.uploadingLayout).visibility)
        assertTrue(chat.findViewById<View>(R.id.btnSendImage).isEnabled)

        val image = rowView(chat, 0).findViewById<View>(R.id.rightImageView)
        assertEquals(View.VISIBLE, image.visibility)
        // The picture is kept on the device once downloaded (Picasso hands results on after a delay: the clock moves on)
        val copy = File(context.getDir("NkundaImages", 0), imageName)
        // Each check of the wait advances the main looper clock by 100 ms before looking at the
        // file.
        assertTrue(waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); copy.length() > 0 })
        image.performClick()
        val full = ShadowDialog.getLatestDialog()
        assertTrue(full.isShowing)
        // Tapped, that copy is read from its file and shown in place of the spinner
        assertTrue(waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); full.findViewById<ImageView>(R.id.fullImageView).drawable.javaClass.simpleName == "PicassoDrawable" })
        full.findViewById<View>(R.id.btnCloseView).performClick()
        assertFalse(full.isShowing)
    }

    @Test
    fun unknownPersonGetsTheScreensErrors() {
        val me = login()
        tinyDB.putString("premiumExpired", "No")
        val nobody = Backend.User().apply { userId = 999_999; name = "Nobody" }
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val chat = openChat(me, nobody).get()
        val lastSeen = chat.supportActionBar!!.customView.findViewById<TextView>(R.id.tvLastSeenUser)
        assertTrue(waitFor { lastSeen.text.toString() == "NA" })

        chat.findViewById<View>(R.id.btnSendImage).performClick()
        shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(photo()))
        assertTrue(waitFor { lastToast() == "User not found" })
        assertEquals(View.GONE, chat.findViewById<View>(R.id.uploadingLayout).visibility)
        assertTrue(chat.findViewById<View>(R.id.btnSendImage).isEnabled)
        assertTrue(chat.messagesList.isEmpty())

        // The backend answers NOT_DONE to a chat with nobody
        tinyDB.putString("noImageLimitReached", "Yes")
        sendInChat(chat, "Anyone there?")
        assertTrue(waitFor { tinyDB.getString("noImageLimitReached") == "No" })

        report(chat, "He keeps sending spam links")
        assertTrue(waitFor { lastToast() == chat.getString(R.string.failed_report) })
    }

    @Test
    fun blockAndReportNeedsAReasonThenBlocksThePerson() {
        val me = login()
        val peer = other()
        val chat = openChat(me, peer).get()
        val dialog = report(chat, "")
        assertEquals("Enter Reason", lastToast())
        dialog.findViewById<EditText>(R.id.editTextReason).setText("Too short")
        dialog.findViewById<Button>(R.id.btnSendReport).performClick()
        assertEquals("Reason must be at least 16 characters", lastToast())
        assertTrue(dialog.isShowing)
        assertTrue(server.blocks.none { it.userId == me.userId })

        dialog.findViewById<EditText>(R.id.editTextReason).setText("Asked me for money twice")
        dialog.findViewById<Button>(R.id.btnSendReport).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("Reporting...", lastToast())
        assertTrue(waitFor { lastToast() == "Blocked and Reported Successfully" })
        val block = server.blocks.single { it.userId == me.userId }
        assertEquals(listOf(peer.userId, "Asked me for money twice"), listOf(block.toUserId, block.reason))
    }

    @Test
    fun chatLimitsAndTopUpDialogsAsCoded() {
        val me = login()
        // An expired premium: the Maxed Chats dialog, nothing sent, Get Unlimited Chats goes to the Normal packages
        val chat = openChat(me, other()).get()
        sendInChat(chat, "Hello")
        val maxed = latestAlertDialog()
        assertEquals("You Have no free chats. Pay for Premium Account with Unlimited chats", maxed.findViewById<TextView>(android.R.id.message)!!.text.toString())
        pressButton(maxed, AlertDialog.BUTTON_POSITIVE)
        assertEquals("Normal", tinyDB.getString("topUpType"))
        assertEquals(PremiumPackageActivity::class.java.name, nextStarted(chat)!!.component!!.className)
        // The wait gives any stray send time to reach the backend before checking that none did.
        waitFor(300)
        assertTrue(received("userSentChat").none { it.s("userId") == "${me.userId}" })
        assertTrue(chat.messagesList.isEmpty())

        // No call credit: the Top Up dialog goes to the Call packages
        shadowOf(chat).clickMenuItem(R.id.action_call)
        val topUp = latestAlertDialog()
        assertEquals("You Have 0 Credits For Live talk Consider Topping Up", topUp.findViewById<TextView>(android.R.id.message)!!.text.toString())
        pressButton(topUp, AlertDialog.BUTTON_POSITIVE)
        assertEquals("Call", tinyDB.getString("topUpType"))
        assertEquals(PremiumPackageActivity::class.java.name, nextStarted(chat)!!.component!!.className)

        // Free chats left but no profile photo: NO_IMAGE_LIMITED; the next send asks for the photos instead
        tinyDB.putString("premiumExpired", "No")
        // A fresh peer is used. Its first send goes through, but the backend's answer sets
        // noImageLimitReached to "Yes". The second send shows the photo dialog instead, and only
        // one userSentChat post exists.
        val rehema = other("Rehema")
        val first = openChat(me, rehema).get()
        sendInChat(first, "One")
        assertTrue(waitFor { tinyDB.getString("noImageLimitReached") == "Yes" && first.messagesList.size == 1 })
        sendInChat(first, "Two")
        val photos = latestAlertDialog()
        assertEquals("Upload your profile photos to continue chatting?", photos.findViewById<TextView>(android.R.id.message)!!.text.toString())
        pressButton(photos, AlertDialog.BUTTON_POSITIVE)
        assertEquals(EditImagesActivity::class.java.name, nextStarted(first)!!.component!!.className)
        assertEquals(1, first.messagesList.size)
        assertEquals(1, received("userSentChat").count { it.s("userId") == "${me.userId}" })

        // The day's free chats used up: CHAT_LIMIT, stored as coded for an unexpired premium
        repeat(4) { sendInChat(openChat(me, other("Friend$it")).get(), "Hi") }
        assertTrue(waitFor { server.chats.count { it.fromUserId == me.userId } == 5 })
        val zuhura = other("Zuhura")
        sendInChat(openChat(me, zuhura).get(), "Three")
        assertTrue(waitFor { received("userSentChat").count { it.s("userId") == "${me.userId}" } == 6 && tinyDB.getString("noImageLimitReached") == "No" })
        assertEquals("No", tinyDB.getString("chatLimited"))
        assertTrue(server.chats.none { it.toUserId == zuhura.userId })

        // Photos uploaded since: the backend's DONE lifts the prompt
        me.profileImage = "amani.jpg"
        tinyDB.putString("noImageLimitReached", "Yes")
        sendInChat(openChat(me, rehema).get(), "Four")
        assertTrue(waitFor { tinyDB.getString("noImageLimitReached") == "No" })
    }

    @Test
    fun shareMenusCarryTheShareMessage() {
        val me = login()
        val peer = other()
        val screens: List<Activity> = listOf(openChat(me, peer).get(), start(MyLikesActivity::class.java), start(PeopleILikeActivity::class.java),
            start(MainActivity::class.java), start(EditImagesActivity::class.java), start(VerifyEmailActivity::class.java))
        for (screen in screens) {
            shadowOf(screen).clickMenuItem(R.id.action_share)
            val share = nextStarted(screen)!!
            assertEquals(screen.javaClass.simpleName, Intent.ACTION_SEND, share.action)
            assertEquals("text/plain", share.type)
            assertEquals(screen.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    // ---- helpers ----

    /** [owner]'s copies of the chat with [other] in the Firebase stand-in, by key. */
    private fun messages(owner: Backend.User, other: Backend.User): Map<String, Message> {
        // The listener only stores the snapshot. Idling the main looper delivers the callback
        // before the return, and the !! fails if no data arrived.
        var snapshot: DataSnapshot? = null
        FirebaseDatabase.getInstance().reference.child("TMMessages/User${owner.userId}/User${other.userId}")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) { snapshot = dataSnapshot }
                override fun onCancelled(dbError: DatabaseError) {}
            })
        shadowOf(Looper.getMainLooper()).idle()
        return snapshot!!.children.associate { it.key!! to it.getValue(Message::class.java)!! }
    }

    /**
     * Returns the row view at that position in the chat list.
     */
    private fun rowView(chat: ChatActivity, position: Int) = chat.findViewById<RecyclerView>(R.id.chatsListView).rowAt(position)

    /** The row's text, its side, and for my messages its tick: Sent (one tick) or Read (two). */
    private fun row(chat: ChatActivity, position: Int): List<String> {
        val row = rowView(chat, position)
        fun shown(id: Int) = row.findViewById<View>(id).visibility == View.VISIBLE
        if (shown(R.id.leftLayout)) return listOf(row.findViewById<TextView>(R.id.tvMessageLeft).text.toString(), "Left")
        assertFalse(shown(R.id.imgReceivedStatus) == shown(R.id.imgSentTick))
        assertEquals(shown(R.id.imgReceivedStatus), shown(R.id.imgReceivedStatusTwo))
        return listOf(row.findViewById<TextView>(R.id.tvMessageRight).text.toString(), "Right", if (shown(R.id.imgSentTick)) "Sent" else "Read")
    }

    /**
     * A long press on a row opens the delete confirmation.
     */
    private fun longPress(chat: ChatActivity, position: Int) = rowView(chat, position).performLongClick()

    /** Opens Block And Report from the menu and sends [reason]; returns the dialog. */
    private fun report(chat: ChatActivity, reason: String): android.app.Dialog {
        shadowOf(chat).clickMenuItem(R.id.action_block)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.editTextReason).setText(reason)
        dialog.findViewById<Button>(R.id.btnSendReport).performClick()
        return dialog
    }

    /** A picked photo: a small JPEG file. */
    private fun photo(): Uri {
        // nanoTime makes each picked file's name unique, so repeated picks in one test do not
        // overwrite each other. The image is a black 40 by 30 RGB JPEG.
        val file = File(context.cacheDir, "pick${System.nanoTime()}.jpg")
        ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file)
        return Uri.fromFile(file)
    }
}

// ---- shared with LikesTest (rows, dialogs and backend posts: BoardTest) ----

/** The chat screen of [me] with [peer], opened after storing the pair as the screens that lead to it do. */
internal fun AppTest.openChat(me: Backend.User, peer: Backend.User): ActivityController<ChatActivity> {
    // ChatActivity takes both users from these tinyDB keys, not from intent extras. setup runs it
    // through resume, and the returned controller lets the test pause, stop and destroy it.
    tinyDB.putInt("userId", me.userId)
    tinyDB.putString("name", me.name)
    tinyDB.putInt("toUserId", peer.userId)
    tinyDB.putString("toUserName", peer.name)
    return Robolectric.buildActivity(ChatActivity::class.java).setup()
}

/** Types [text] and presses the Send button beside the box. */
internal fun AppTest.sendInChat(chat: ChatActivity, text: String) {
    // The Send button is found by position, as the next child after the box in the same parent.
    // Moving it in the layout breaks this helper. The 200 ms wait lets the click's asynchronous
    // work begin.
    val box = chat.findViewById<EditText>(R.id.editMessageBox)
    box.setText(text)
    val bar = box.parent as ViewGroup
    bar.getChildAt(bar.indexOfChild(box) + 1).performClick()
    waitFor(200)
}
