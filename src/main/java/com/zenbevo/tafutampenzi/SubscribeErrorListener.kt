/*
 * Shared error listener that shows a short subscribe-failure toast using the application context
 * from AppClass.
 */
package com.zenbevo.tafutampenzi

import android.widget.Toast
import com.android.volley.Response
import com.android.volley.VolleyError

object SubscribeErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        Toast.makeText(AppClass.context, "Failed to subscribe, try again", Toast.LENGTH_SHORT).show()
    }
}
