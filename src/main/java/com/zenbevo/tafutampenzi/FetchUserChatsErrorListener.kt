/*
 * Volley error listener that ignores every failure, so failed requests produce no feedback.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.VolleyError

object FetchUserChatsErrorListener: Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        // Do nothing
    }
}
