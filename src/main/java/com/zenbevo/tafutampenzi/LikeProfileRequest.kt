/*
 * Volley string request that posts a like from the stored user to the profile with
 * liked_profile_id.
 */
package com.zenbevo.tafutampenzi

import android.widget.TextView
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class LikeProfileRequest(
    private val activity: ViewUserProfileActivity,
    private val liked_profile_id: Int,
    private val url: String,
    private val tvLikes: TextView,
    private val likesCount: Int,
    method: Int,
    requestUrl: String?,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener?
) :
    StringRequest(method, requestUrl, listener, errorListener) {
    /**
     * The name and userId are read from tinyDB when the body is built, not in the constructor, so
     * they reflect what is stored at send time.
     */
    override fun getParams(): Map<String, String> {
        // data passed as POST parameters
        return mapOf(
            "name" to activity.tinyDB.getString("name"),
            "liked_profile_id" to liked_profile_id.toString(),
            "userId" to activity.tinyDB.getInt("userId").toString()
        )
    }
}
