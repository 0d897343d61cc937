package com.zenbevo.tafutampenzi

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

internal class CurrentTokenListener(
    private val activity: RegisterActivity
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        // Runs on a successful task only. The topic subscription happens before the token is read.
        if (task.isSuccessful) {
            FirebaseMessaging.getInstance().subscribeToTopic(
                activity.getString(R.string.fcmTopic)
            )

            val token = task.result.toString()
            // The token is stored even when the user is logged out, so a later send can read it
            // from TinyDB.
            activity.tinyDB.putString("token", token)

            // update fcm token
            if (activity.tinyDB.getString("token") != ""
                && activity.tinyDB.getBoolean("isLoggedIn")
            ) {
                // Only logged-in users with a non-empty stored token reach the server call.
                activity.sendTokenToServer(token)
            }
        }
    }
}
