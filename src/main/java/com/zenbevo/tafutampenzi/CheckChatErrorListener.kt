/*
 * Volley error listener whose handler takes no action on any error it gets.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.VolleyError

object CheckChatErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {

    }
}
