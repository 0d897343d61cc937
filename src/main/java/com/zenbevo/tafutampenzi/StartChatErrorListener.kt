/*
 * Volley error callback for the start-chat request; its body takes no action.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.VolleyError

class StartChatErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {}

}
