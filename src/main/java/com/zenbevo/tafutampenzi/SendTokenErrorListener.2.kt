package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.VolleyError

internal object SendTokenErrorListener : Response.ErrorListener {
    /**
     * Send errors are ignored.
     */
    override fun onErrorResponse(error: VolleyError) {

    }
}
