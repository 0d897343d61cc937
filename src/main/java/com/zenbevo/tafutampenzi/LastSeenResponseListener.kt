/*
 * Shows a Volley string response in the given TextView as "Last seen: ...", unless the response is
 * exactly "NA".
 */
package com.zenbevo.tafutampenzi

import android.widget.TextView

import com.android.volley.Response

class LastSeenResponseListener(private val tvName:TextView):Response.Listener<String> {
 
 override fun onResponse(response: String?) {
 
 if (response != "NA"){
 tvName.text = "Last seen: $response"
 }
 
 
 }
}
