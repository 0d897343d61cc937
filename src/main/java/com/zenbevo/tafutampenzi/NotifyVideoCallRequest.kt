/*
 * Volley string request that tells the server the stored user is calling toUserId.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class NotifyVideoCallRequest(
    private val activity: ViewUserProfileActivity,
    private val toUserId: Int,
    private val url: String,
    method: Int,
    requestUrl: String?,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener?
) :
    StringRequest(method, requestUrl, listener, errorListener) {
    /**
     * The caller's name and userId come from tinyDB when the body is built; only toUserId is fixed
     * at construction.
     */
    override fun getParams(): Map<String, String> {
        // data passed as POST parameters
        return mapOf(
            "name" to activity.tinyDB.getString("name"),
            "toUserId" to toUserId.toString(),
            "userId" to activity.tinyDB.getInt("userId").toString()
        )
    }
}
