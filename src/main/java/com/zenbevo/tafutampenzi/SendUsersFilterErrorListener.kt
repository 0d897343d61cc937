/*
 * Volley error listener with an empty handler; errors are silently dropped.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.VolleyError

internal object SendUsersFilterErrorListener :
    Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError) {}


}
