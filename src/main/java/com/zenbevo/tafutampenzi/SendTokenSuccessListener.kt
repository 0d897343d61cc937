/*
 * Handles the server's text reply to a token upload by comparing it with "Success".
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response

internal object SendTokenSuccessListener : Response.Listener<String> {
    override fun onResponse(response: String) {
        if (response == "Success") {
        } else {
        }
    }
}
