package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.VolleyError

object SubscribeErrorListener : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
    }
}
