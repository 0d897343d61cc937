/*
 * Volley string request that sends the stored user id as its single form parameter, handing
 * results to the given listeners.
 */
package com.zenbevo.tafutampenzi

import android.widget.Spinner
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

internal class FetchPackagesStringRequest(
    private val activity: RegisterActivity,
    private val url: String,
    private val spinner: Spinner,
    method: Int,
    requestUrl: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, requestUrl, listener, errorListener) {

    /**
     * The id is read from storage when Volley builds the body, not when the request is created.
     */
    override fun getParams(): Map<String, String> = mapOf(
        "userId" to "${activity.tinyDB.getInt("userId")}"
    )
}
