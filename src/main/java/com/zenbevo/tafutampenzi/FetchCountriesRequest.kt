/*
 * Volley string request that sends the stored user id as its one form parameter.
 */
package com.zenbevo.tafutampenzi

import android.widget.Spinner
import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class FetchCountriesRequest(
    private val activity: MainActivity, private val endpointUrl: String,
    private val spinner: Spinner, method: Int, requestUrl: String?,
    listener: Response.Listener<String?>?, errorListener: Response.ErrorListener?
) : StringRequest(
    method, requestUrl, listener, errorListener
) {
    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        // Read from tinyDB each time Volley builds the body, so it reflects the current stored id.
        return mapOf("userId" to activity.tinyDB.getInt("userId").toString())
    }
}
