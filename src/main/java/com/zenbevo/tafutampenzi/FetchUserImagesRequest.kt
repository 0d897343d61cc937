/*
 * Volley string request that sends one user id to the server when fetching images for a profile.
 * The response and error listeners given to StringRequest handle the reply.
 */
package com.zenbevo.tafutampenzi

import androidx.recyclerview.widget.RecyclerView
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.rbrooks.indefinitepagerindicator.IndefinitePagerIndicator

class FetchUserImagesRequest(
    private val activity: ViewUserProfileActivity,
    private val userId: Int,
    private val url: String,
    private val imagesList:ArrayList<ImageSlide>,
    private val imageListV: RecyclerView,
    private val premiumAccount:String,
    private val pagerIndicator: IndefinitePagerIndicator,
    method: Int,
    requestUrl: String?,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener?
) :
    StringRequest(method, requestUrl, listener, errorListener) {
    /**
     * Volley reads this map as the form body for POST or PUT requests; for other methods it is not
     * sent.
     */
    override fun getParams(): Map<String, String> {
        // data passed as POST parameters
        return mapOf(
            "userId" to userId.toString()
        )
    }
}
