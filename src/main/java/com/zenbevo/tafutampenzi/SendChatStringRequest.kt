/*
 * Volley string request whose form params are the stored name, profileImage, userId and toUserId,
 * read from tinyDB each time Volley builds the body.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class SendChatStringRequest(private val activity: ChatActivity, url: String, method: Int, requestUrl: String, listener: Response.Listener<String?>?, errorListener: Response.ErrorListener?) : StringRequest(method, requestUrl, listener, errorListener) {
    override fun getParams(): Map<String, String> {
        // LinkedHashMap keeps the fields in insertion order in the encoded body.
        val params: MutableMap<String, String> = LinkedHashMap()
        params["name"] = activity.tinyDB.getString("name")
        params["profileImage"] = activity.tinyDB.getString("profileImage")
        params["userId"] = activity.tinyDB.getInt("userId").toString()
        params["toUserId"] = activity.tinyDB.getInt("toUserId").toString()
        return params
    }
}
