/*
 * Volley request that posts a push token with the stored user id as form fields.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

internal class SendTokenStringRequest(
    private val activity: RegisterActivity,
    private val token: String,
    private val url: String,
    method: Int,
    requestUrl: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, requestUrl, listener, errorListener) {

    /**
     * The token comes from the constructor, not from storage, so the caller chooses which value is
     * sent.
     */
    override fun getParams(): Map<String, String> = mapOf(
        "token" to token,
        "userId" to "${activity.tinyDB.getInt("userId")}"
    )
}
