package com.zenbevo.tafutampenzi

import com.android.volley.Response

import org.json.JSONObject

object NotificationResponseListener: Response.Listener<JSONObject> {
 
 override fun onResponse(response: JSONObject?) {
 println("NOTIFICATION: $response")
 }
}
