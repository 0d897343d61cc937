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
        jsonObjectRequest: JSONObject?,
        listener: Response.Listener<JSONObject?>?,
        errorListener: Response.ErrorListener?
) : JsonObjectRequest(url, jsonObjectRequest, listener, errorListener) {

    override fun getHeaders(): MutableMap<String, String> {
       val params = HashMap<String, String>()
        params["Authorization"] = serverKey
        params["Content-Type"] = contentType
        return params
    }
}
