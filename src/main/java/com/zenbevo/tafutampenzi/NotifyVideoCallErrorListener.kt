/*
 * Volley error callback for the video-call notification request; its body takes no action.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.VolleyError

class NotifyVideoCallErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {}

}
