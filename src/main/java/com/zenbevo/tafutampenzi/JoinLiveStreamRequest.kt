/*
 * Volley string request that sends the current userId and a stream title as form parameters, with
 * the response and errors going to the listeners the caller supplies.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

/**
 * The url field is stored but the request goes to requestUrl given to StringRequest.
 */
class JoinLiveStreamRequest internal constructor(
    private val mainActivity: MainActivity, private val name: String,
    private val url: String, private val userId: Int,
    method: Int, requestUrl: String?,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) :
    StringRequest(method, requestUrl, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> =
            LinkedHashMap()
        // userId is read from tinyDB when Volley asks for the parameters, not at construction, and
        // the name argument is sent under the key title.
        params["user_id"] = mainActivity.tinyDB.getInt("userId").toString()
        params["title"] = name
        return params
    }
}
