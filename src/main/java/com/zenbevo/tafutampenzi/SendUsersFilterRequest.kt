/*
 * Volley string request that sends the user's chat filter, read from tinyDB when Volley asks for
 * the parameters, as form fields: age range, sex, user type and userId.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class SendUsersFilterRequest internal constructor(
    private val mainActivity: MainActivity,
    private val url: String?,
    method: Int, requestUrl: String?,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) :
    StringRequest(method, requestUrl, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> =
            LinkedHashMap()
        // Ages are sent as decimal strings, so stored 18 and 30 become "18" and "30", and
        // LinkedHashMap keeps the parameters in insertion order.
        params["chatAgeMin"] = mainActivity.tinyDB.getInt("chatAgeMin").toString()
        params["chatAgeMax"] = mainActivity.tinyDB.getInt("chatAgeMax").toString()
        params["chatSex"] = mainActivity.tinyDB.getString("chatSex")
        params["chatUserType"] = mainActivity.tinyDB.getString("chatUserType")
        params["userId"] = mainActivity.tinyDB.getInt("userId").toString()
        return params
    }
}
