/*
 * Volley string request that fetches a single user's profile by posting that user's id.
 */
package com.zenbevo.tafutampenzi

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class ViewUserProfileRequest(
    private val activity: ViewUserProfileActivity,
    private val userId: Int,
    private val url: String,
    private val view: View,
    private val customDialog: AlertDialog,
    private val premiumExpired: String,
    method: Int,
    requestUrl: String?,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener?
) :
    StringRequest(method, requestUrl, listener, errorListener) {
    /**
     * Only userId goes into the POST body; the other constructor fields are not sent.
     */
    override fun getParams(): Map<String, String> {
        // data passed as POST parameters
        return mapOf(
            "userId" to userId.toString()
        )
    }
}
