/*
 * Volley string request whose form body carries the target id as toUserId and the signed-in user's
 * id as fromUserId.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

open class SubscribeRequest(private val activity: LiveActivity, private val userId:String, private val url: String, method:Int, requestUrl: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(method, requestUrl, listener, errorListener) {
    override fun getParams(): MutableMap<String, String> {
        val params = HashMap<String, String>()
        params["toUserId"] = userId
        // The id is read from tinyDB when Volley builds the request body, not when the request is
        // constructed.
        params["fromUserId"] = activity.tinyDB.getInt("userId").toString()
        return params
    }
}
