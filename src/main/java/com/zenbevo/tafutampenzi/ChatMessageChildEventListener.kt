/*
 * Keeps the chat screen's message list in step with a Firebase child listener. Each added child is
 * read as a Message, counted as mine or received, appended to activity.messagesList as a
 * MessageObject, and shown by refreshing and scrolling the chatsListView RecyclerView. A changed
 * child is matched to its list entry by Firebase key, and that entry's imgUrl is set to Received
 * before its row is redrawn. The listener reads and writes ChatActivity's messagesList, counters,
 * scrollPosition, tinyDB and toReference directly.
 */
package com.zenbevo.tafutampenzi

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ChatMessageChildEventListener(private val activity: ChatActivity) : ChildEventListener {
    override fun onCancelled(error: DatabaseError) {
        println("Canceled")
    }

    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
        activity.toastMsgShort("Moved")
    }

    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
        // Every list entry is scanned, and each one whose fbKey equals the snapshot key is
        // updated, so a null key matches only entries whose fbKey is also null.
        val key: String? = snapshot.key
        for (messageObject in activity.messagesList) {
            if (key == messageObject.fbKey) {
                val chatListView = activity.findViewById<RecyclerView>(R.id.chatsListView)
                val manager = chatListView.layoutManager as LinearLayoutManager
                // The last fully visible row is recorded before the row is updated.
                activity.scrollPosition = manager.findLastCompletelyVisibleItemPosition()
                activity.toastMsgShort("Message received")
                messageObject.imgUrl="Received"
                val idx = activity.messagesList.indexOf(messageObject)
                chatListView.adapter!!.notifyItemChanged(idx)
            }
        }
    }

    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        val message = snapshot.getValue(Message::class.java)
        try {
            val fbKey: String? = snapshot.key
            // If getValue returned null, this !! throws inside the try, so the child is only
            // logged and never added.
            val imgUrl: String? = message!!.imgUrl
            val messageDate: Long? = message.messageDate
            val senderId: Int? = message.senderId
            val messageBody: String? = message.messageBody
            val userId = activity.tinyDB.getInt("userId")
            // A missing senderId counts as received; for example, with userId 3, senderId 7
            // increments countReceivedMessages and senderId 3 increments countMyMessages.
            if (senderId == null || senderId != userId) {
                activity.countReceivedMessages += 1
                // mark the incoming message as received on the other side's node
                if (imgUrl != "NA") {
                    // imgUrl is used as a child key here; a null imgUrl throws at !!, which also
                    // skips adding the message.
                    activity.toReference.child(imgUrl!!).addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            if (dataSnapshot.exists()) {
                                activity.toReference.child(imgUrl).child("imgUrl").setValue("Received")
                            }
                        }

                        override fun onCancelled(dbError: DatabaseError) {}
                    })
                }
            } else {
                activity.countMyMessages += 1
            }
            activity.messagesList.add(MessageObject(fbKey, imgUrl, messageDate, senderId, messageBody))
            val chatsListView = activity.findViewById<RecyclerView>(R.id.chatsListView)
            // The whole list is redrawn, then scrolled so the newest entry, at index size - 1, is
            // visible.
            chatsListView.adapter!!.notifyDataSetChanged()
            chatsListView.scrollToPosition(activity.messagesList.size - 1)
        } catch (e: Exception) {
            println("ERROR_HERE: ${e.message}")
        }
    }

    override fun onChildRemoved(snapshot: DataSnapshot) {}
}
