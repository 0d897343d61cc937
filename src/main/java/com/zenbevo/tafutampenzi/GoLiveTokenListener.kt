/*
 * When the earlier task succeeds, it posts the stored user id and name to the token endpoint. The
 * reply body becomes channelAccessToken, the name becomes channelName, and the live screen opens
 * in broadcaster role. Any failure shows a retry message, but only a request error also stops the
 * swipe refresh.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal class GoLiveTokenListener(private val alert: GoLiveAlertClickListener): OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        if (task.isSuccessful)
        {
            // Request an access token for the live stream
            val queue = AppClass.requestQueue
            // An anonymous subclass, so that getParams can supply the form fields for this one
            // request.
            val request = object : StringRequest(
                Method.POST, "https://api.example/index.php/app/createToken",  // fetch the token

                Response.Listener { response ->
                    alert.activity.tinyDB.putString("channelName", alert.activity.tinyDB.getString("name"))
                    alert.activity.tinyDB.putString("channelAccessToken", response)
                    alert.activity.gotoLiveActivity(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER)
                },
                Response.ErrorListener { error ->
                    alert.activity.toastMsg("Failed to Start, Try again")
                    alert.activity.setRefreshingSwipeFalse()
                }) {
                override fun getParams(): Map<String, String> = mapOf(
                    "user_id" to alert.activity.tinyDB.getInt("userId").toString(),
                    "title" to alert.activity.tinyDB.getString("name")
                )
            }
            // Each attempt waits up to 50 seconds before timing out, with up to 10 retries;
            // Volley's default backoff multiplier grows the timeout after each retry.
            request.retryPolicy = DefaultRetryPolicy(50000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            queue.add(request)
        }
        else
        {
            // Show appropriate failure message
            alert.activity.toastMsg("Failed to Start, Try again")
        }
    }
}
