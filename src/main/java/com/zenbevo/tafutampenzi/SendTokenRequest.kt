package com.zenbevo.tafutampenzi

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

/**
 * Registers the token for the current user; the url field is stored but requestUrl is what is requested.
 */
class SendTokenRequest internal constructor(
    private val mainActivity: MainActivity,
    private val token: String,
    private val url: String?,
    method: Int, requestUrl: String?,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) :
    StringRequest(method, requestUrl, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> =
            LinkedHashMap()
        params["token"] = token
        // The key is "userId" here, unlike "user_id" in JoinLiveStreamRequest.
        params["userId"] = mainActivity.tinyDB.getInt("userId").toString()
        return params
    }
}
