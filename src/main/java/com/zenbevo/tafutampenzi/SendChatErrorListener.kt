/*
 * Volley error listener that takes no action on any error it receives.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.VolleyError

object SendChatErrorListener : Response.ErrorListener{
    override fun onErrorResponse(error: VolleyError) {

    }
}
