/*
 * Volley string request for users at a named location. Its form parameters match the out variant
 * exactly: stored category, age range, sex to view, app name and the given user id.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class FetchUsersRequest(
    private val activity: MainActivity,
    private val locName: String, private val userId: Int, private val endpointUrl: String,
    private val loadMore: Boolean, method: Int, requestUrl: String?,
    listener: Response.Listener<String?>?, errorListener: Response.ErrorListener?
) : StringRequest(
    method, requestUrl, listener, errorListener
) {
    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        // Stored ints such as fromAge become decimal text, so 18 is sent as "18", and Volley
        // form-encodes these pairs into the body.
        return mapOf(
            "locName" to locName,
            "userCategory" to activity.tinyDB.getString("userCategory"),
            "fromAge" to activity.tinyDB.getInt("fromAge").toString(),
            "toAge" to activity.tinyDB.getInt("toAge").toString(),
            "sex" to activity.tinyDB.getString("viewSex"),
            "app" to activity.getString(R.string.app_name),
            "userId" to userId.toString()
        )
    }
}
