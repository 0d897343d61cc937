/*
 * Volley string request whose form body carries the current meeting id as userId, the signed-in
 * user's id as joinedUserId, and the given status.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class UpdateViewersCountRequest(
    private val activity: LiveActivity,
    private val newStatus: String,
    private val url: String,
    method: Int,
    requestUrl: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, requestUrl, listener, errorListener) {
    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        // userId holds the meeting id here, not the caller's id, and the caller's own id goes in
        // joinedUserId.
        params["userId"] = activity.tinyDB.getString("currentMeetingId")
        params["joinedUserId"] = activity.tinyDB.getInt("userId").toString()
        params["status"] = newStatus
        return params
    }

}
