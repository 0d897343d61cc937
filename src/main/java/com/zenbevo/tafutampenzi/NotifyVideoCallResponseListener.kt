/*
 * Receives the server's text reply to a video-call notification and matches it against known
 * markers by substring.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response

class NotifyVideoCallResponseListener : Response.Listener<String> {
    override fun onResponse(response: String) {
        if (response.contains("SUCCESS") || response.contains("DUBLICATE")) {

        } else if (response.contains("Try Again")) {

        } else {

        }
    }

}
