/*
 * Volley error callback for the like-profile request; its body takes no action.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.VolleyError

class LikeProfileErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {}

}
