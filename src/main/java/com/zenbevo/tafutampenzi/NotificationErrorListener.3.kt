package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.VolleyError

object NotificationErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        System.out.println("NOTIFICATION: " + error?.networkResponse)
    }
}
