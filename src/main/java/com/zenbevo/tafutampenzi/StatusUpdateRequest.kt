/*
 * Volley string request that sends a new meeting status along with the meeting, user and token
 * balance stored in the activity's tinyDB.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class StatusUpdateRequest(
    private val activity: CallActivity,
    private val newStatus: String,
    private val url: String,
    method:Int,
    requestUrl:String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener):
    StringRequest(method, requestUrl, listener, errorListener) {

    /**
     * Values are read from tinyDB each time Volley asks for params, not when the request is
     * constructed.
     */
    override fun getParams(): MutableMap<String, String> =
        mutableMapOf<String, String>().apply {
            this["meetingId"] = activity.tinyDB.getString("currentMeetingId")
            this["userId"] = activity.tinyDB.getInt("userId").toString()
            this["tokensBalance"] = activity.tinyDB.getDouble("tokensBalance", 0.0).toString()
            this["status"] = newStatus
        }
}
