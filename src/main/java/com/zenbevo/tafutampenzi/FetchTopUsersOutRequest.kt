/*
 * Volley string request for top users at a named location. It fixes the category to Classic and
 * adds the stored age range, the sex to view and the app name.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.AuthFailureError
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class FetchTopUsersOutRequest(private val activity: MainActivity,
                              private val locName: String, private val userId: Int, private val endpointUrl: String,
                              private val loadMore: Boolean, method: Int, requestUrl: String?,
                              listener: Response.Listener<String?>?, errorListener: Response.ErrorListener?
) : StringRequest(method, requestUrl, listener, errorListener) {
    @Throws(AuthFailureError::class)
    override fun getParams(): Map<String, String> {
        // Ages are stored ints turned into text, and the user id comes from the constructor rather
        // than from tinyDB.
        return mapOf(
            "locName" to locName,
            "userCategory" to "Classic",
            "fromAge" to activity.tinyDB.getInt("fromAge").toString(),
            "toAge" to activity.tinyDB.getInt("toAge").toString(),
            "sex" to activity.tinyDB.getString("viewSex"),
            "app" to activity.getString(R.string.app_name),
            "userId" to userId.toString()
        )
    }
}
