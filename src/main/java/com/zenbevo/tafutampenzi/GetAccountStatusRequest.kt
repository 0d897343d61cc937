/*
 * Volley string request whose form parameters are a latitude, longitude and place name given at
 * construction, plus the stored user id.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class GetAccountStatusRequest(
    private val activity: MainActivity,
    private val locLat: Double, private val locLon: Double, private val locName: String,
    private val endpointUrl: String, method: Int, requestUrl: String?, listener: Response.Listener<String?>?,
    errorListener: Response.ErrorListener?
) : StringRequest(method, requestUrl, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        // Doubles use Kotlin's toString, so 1.5 is sent as "1.5" and very small values such as
        // 0.0001 appear in exponent form.
        return mapOf(
            "locLat" to locLat.toString(),
            "locLon" to locLon.toString(),
            "locName" to locName,
            "userId" to activity.tinyDB.getInt("userId").toString()
        )
    }
}
