package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.VolleyError

object LastSeenErrorListener:Response.ErrorListener {
 
 
 override fun onErrorResponse(error: VolleyError?) {
 
 // Errors are ignored; the last-seen text simply stays unchanged
 
 }
}
