/*
 * Response listener that logs the raw reply to stdout and takes no further action for any reply,
 * "SUCCESS" included.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response

object ViewersCountResponseListener : Response.Listener<String> {
    override fun onResponse(response: String?) {
        System.out.println("RESPONSE: " + response)
        when (response) {
            "SUCCESS" -> {
                return
            }
            else -> return
        }
    }
}
