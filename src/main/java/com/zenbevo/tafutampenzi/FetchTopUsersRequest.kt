/*
 * Volley string request for top users at a named location, sending a fixed Classic category, the
 * stored sex to view, the app name and the given user id.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class FetchTopUsersRequest(
    private val activity: MainActivity,
    private val locName: String, private val userId: Int, private val endpointUrl: String,
    private val loadMore: Boolean, method: Int, requestUrl: String?,
    listener: Response.Listener<String?>?, errorListener: Response.ErrorListener?
) : StringRequest(
    method, requestUrl, listener, errorListener
) {
    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        // No age range is sent here, unlike the out variant, which adds fromAge and toAge.
        return mapOf(
            "locName" to locName,
            "userCategory" to "Classic",
            "sex" to activity.tinyDB.getString("viewSex"),
            "app" to activity.getString(R.string.app_name),
            "userId" to userId.toString()
        )
    }
}
