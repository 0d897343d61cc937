/*
 * On long press, asks the adapter to confirm deleting this message, passing the holder's current
 * adapter position and the body held in the reference. Returning true consumes the event.
 */
package com.zenbevo.tafutampenzi

import android.view.View
import kotlin.jvm.internal.Ref

class LongClickDeleteListener(private val myChatAdapter: ChatActivity.ChatAdapter, private val fbKey: String, private val holder: ChatActivity.ChatAdapter.MessageViewHolder, private val messageBody: Ref.ObjectRef<String>) : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        myChatAdapter.confirmDeleteMsg(fbKey, holder.adapterPosition, messageBody.element, holder.card)
        return true
    }
}
