/*
 * Volley error listener that discards every error without any action.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.VolleyError

internal object SendTokenErrorListener :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {}
}
