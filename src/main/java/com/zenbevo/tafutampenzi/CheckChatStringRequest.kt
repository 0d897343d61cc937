/*
 * Volley string request whose form body carries the stored name, userId and toUserId, which are
 * read from the activity's tinyDB each time Volley asks for params.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class CheckChatStringRequest(private val activity: ChatActivity, url: String, method: Int, requestUrl: String, listener: Response.Listener<String?>?, errorListener: Response.ErrorListener?) : StringRequest(method, requestUrl, listener, errorListener) {
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> = LinkedHashMap()
        params["name"] = activity.tinyDB.getString("name")
        // Integers are sent as decimal strings, so userId 42 becomes "42".
        params["userId"] = activity.tinyDB.getInt("userId").toString()
        params["toUserId"] = activity.tinyDB.getInt("toUserId").toString()
        return params
    }
}
