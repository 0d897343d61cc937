/*
 * Routes a click on a chat row to the activity's viewUser, passing the row's user id.
 */
package com.zenbevo.tafutampenzi

import android.view.View

class ChatAdapterUserClickListener(private val adapter: LiveActivity.ChatAdapter,private val userId:Int?) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.activity.viewUser(userId!!)
    }

}
