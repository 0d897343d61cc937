/*
 * Volley request that posts the user's stored registration profile as form fields, read from
 * TinyDB when Volley builds the body.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

/**
 * Numeric fields such as dobYear and countryId become decimal strings. An unset location is sent
 * as "0.0" for both coordinates. The app field comes from the app_name resource, not from storage.
 */
internal class SendDataStringRequest(
    private val activity: RegisterActivity,
    private val url: String,
    method: Int,
    requestUrl: String,
    listener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(method, requestUrl, listener, errorListener) {

    // set parameters to send to server
    override fun getParams(): Map<String, String> = mapOf(
        "name" to activity.tinyDB.getString("name"),
        "phone" to activity.tinyDB.getString("phone"),
        "userPassword" to activity.tinyDB.getString("userPassword"),
        "sex" to activity.tinyDB.getString("sex"),
        "dobYear" to "${activity.tinyDB.getInt("dobYear")}",
        "countryId" to "${activity.tinyDB.getInt("countryId")}",
        "token" to activity.tinyDB.getString("token"),
        "locLon" to "${activity.tinyDB.getDouble("defaultLon", 0.0)}",
        "locLat" to "${activity.tinyDB.getDouble("defaultLat", 0.0)}",
        "phoneCode" to activity.tinyDB.getString("phoneCode"),
        "locName" to activity.tinyDB.getString("defaultAddressName"),
        "bio" to activity.tinyDB.getString("bio"),
        "sexOrientation" to activity.tinyDB.getString("sexOrientation"),
        "maritalStatus" to activity.tinyDB.getString("maritalStatus"),
        "accountType" to activity.tinyDB.getString("accountType"),
        "emailAddress" to activity.tinyDB.getString("emailAddress"),
        "app" to activity.getString(R.string.app_name),
        "countryIso" to activity.tinyDB.getString("countryIso")
    )
}
