/*
 * Volley string request whose form params are user_id, toUserId and a title built from the stored
 * userId.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GoCallStringRequest(private val activity: ChatActivity, url: String, method: Int, requestUrl: String, listener: Response.Listener<String?>?, errorListener: Response.ErrorListener?) : StringRequest(method, requestUrl, listener, errorListener) {
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> = LinkedHashMap()
        params["user_id"] = activity.tinyDB.getInt("userId").toString()
        params["toUserId"] = activity.tinyDB.getInt("toUserId").toString()
        // The title is "user" followed by the id, so userId 42 gives user42.
        params["title"] = "user" + activity.tinyDB.getInt("userId")
        return params
    }
}
