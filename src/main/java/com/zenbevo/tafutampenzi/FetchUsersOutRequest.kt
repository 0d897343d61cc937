/*
 * Volley string request for users at a named location, filtered by the stored category, age range
 * and sex to view, plus the app name and the caller's user id.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class FetchUsersOutRequest(
    private val activity: MainActivity,
    private val locName: String, private val userId: Int, private val endpointUrl: String,
    private val loadMore: Boolean, method: Int, requestUrl: String?,
    listener: Response.Listener<String?>?, errorListener: Response.ErrorListener?
) : StringRequest(
    method, requestUrl, listener, errorListener
) {
    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        // Unlike the top-users requests, the category comes from tinyDB's userCategory rather than
        // a fixed Classic value.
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
