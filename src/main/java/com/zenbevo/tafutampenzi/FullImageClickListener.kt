/*
 * Opens the full image view for imgName.element, which is read at click time, so the reference's
 * latest value is used.
 */
package com.zenbevo.tafutampenzi

import android.view.View
import kotlin.jvm.internal.Ref

class FullImageClickListener(private val myChatAdapter: ChatActivity.ChatAdapter, private val imgName: Ref.ObjectRef<String>) : View.OnClickListener {
    override fun onClick(view: View?) {
        myChatAdapter.activity.viewFullImage(imgName.element)
    }
}
