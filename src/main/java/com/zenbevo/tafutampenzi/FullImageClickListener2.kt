/*
 * On click, shows the full image named by imgName.element, which is read when the click happens
 * rather than at construction.
 */
package com.zenbevo.tafutampenzi

import android.view.View
import kotlin.jvm.internal.Ref

class FullImageClickListener2(private val myChatAdapter: ChatActivity.ChatAdapter, private val imgName: Ref.ObjectRef<String>) : View.OnClickListener {
    override fun onClick(view: View?) {
        myChatAdapter.activity.viewFullImage(imgName.element)
    }
}
