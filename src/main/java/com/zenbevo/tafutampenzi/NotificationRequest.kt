/*
 * Volley JSON request that posts a body and sends an Authorization header carrying serverKey and a
 * Content-Type taken from contentType.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import org.json.JSONObject

class NotificationRequest(
        private val serverKey:String,
        private val contentType:String,
        private val fcmApi:String,
        private val notification:JSONObject,
        url: String?,
        requestBody: JSONObject?,
        listener: Response.Listener<JSONObject?>?,
        errorListener: Response.ErrorListener?
) : JsonObjectRequest(url, requestBody, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
       // A new map is returned, so any headers the superclass would supply are dropped.
       val headers = HashMap<String, String>()
        headers["Authorization"] = serverKey
        headers["Content-Type"] = contentType
        return headers
    }
}
