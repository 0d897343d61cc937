/*
 * Volley string request whose only form parameter is the stored user id; replies and errors go to
 * the supplied listeners.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

internal class FetchCountriesStringRequest(
    private val activity: RegisterActivity,
    private val url: String,
    method: Int,
    requestUrl: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, requestUrl, listener, errorListener) {

    /**
     * Volley sends these as a form-encoded body only for POST or PUT requests.
     */
    override fun getParams(): Map<String, String> = mapOf(
        "userId" to "${activity.tinyDB.getInt("userId")}"
    )
}
