/*
 * Volley string request that posts the pair of user ids needed to start a chat.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class StartChatRequest(
    private val activity: ViewUserProfileActivity,
    private val toUserId: Int,
    private val url: String,
    private val toUserName: String,
    method: Int,
    requestUrl: String?,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener?
) :
    StringRequest(method, requestUrl, listener, errorListener) {
    /**
     * Only the two ids are sent; the stored userId is read from tinyDB at send time, and
     * toUserName is not part of the body.
     */
    override fun getParams(): Map<String, String> {
        // data passed as POST parameters
        return mapOf(
            "toUserId" to toUserId.toString(),
            "userId" to activity.tinyDB.getInt("userId").toString()
        )
    }
}
