/*
 * Volley response listener that discards the response body without any action.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response

internal object SendTokenResponseListener :
    Response.Listener<String> {
    override fun onResponse(response: String) {}
}
