/*
 * Handles the confirm button of a delete-message dialog. When the activity's continueSending flag
 * is set, it removes the entry at pos locally, deletes the stored image for image messages, and
 * removes child fbKey under myReference. Otherwise it shows a premium recharge prompt instead.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ConfirmDeleteMsgClickListener(private val myChatAdapter: ChatActivity.ChatAdapter, private val pos: Int, private val messageBody: String, private val fbKey: String?) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        if(myChatAdapter.activity.continueSending){
            // pos was fixed when the dialog was built, so the list must not have shifted since;
            // the local removal is not undone if the remote delete fails.
            myChatAdapter.activity.messagesList.removeAt(pos)
            val chatsList = myChatAdapter.activity.findViewById<RecyclerView>(R.id.chatsListView)
            chatsList.adapter!!.notifyItemRemoved(pos)
            try {
                // image messages carry the stored file name as their last word
                if (messageBody.contains("chatimg")) {
                    val arrayOfMessageBody = messageBody.split(" ").toTypedArray()
                    val arrayLength = arrayOfMessageBody.size
                    // For the body "sent chatimg a.png", split gives three words and a.png is
                    // deleted.
                    val imageName = arrayOfMessageBody[arrayLength - 1]
                    myChatAdapter.activity.deleteImage(imageName)
                }
                val manager = chatsList.layoutManager as LinearLayoutManager?
                myChatAdapter.activity.scrollPosition = manager!!.findLastCompletelyVisibleItemPosition()
                myChatAdapter.activity.myReference!!.child(fbKey!!).removeValue().addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        myChatAdapter.activity.toastMsgShort(myChatAdapter.activity.getString(R.string.failed_delete))
                    }
                }
            } catch (e: Exception) {
                myChatAdapter.activity.toastMsgShort(myChatAdapter.activity.getString(R.string.failed_delete))
            }
        }else{
            myChatAdapter.activity.confirmRechargeGlobal(
                "Premium Account",
                "You do not have PREMIUM Account, Consider Recharging Your Account To Enable Unlimited Chats and Ability To Delete Chats"
            )
        }
    }
}
