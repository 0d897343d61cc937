/*
 * Volley error callback that prints the failed request's network response to standard output.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.VolleyError

internal object NotificationErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {
        println("NOTIFICATION: ${error.networkResponse}")
    }
}
