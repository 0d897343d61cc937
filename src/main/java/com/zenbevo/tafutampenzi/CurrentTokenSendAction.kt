/*
 * Fetches the device's Firebase Cloud Messaging token asynchronously. On success it subscribes to
 * the topic named in the app's resources, stores the token in tinyDB under "token", and sends it
 * to the server only when the stored "isLoggedIn" flag is true. The try/catch covers only starting
 * the fetch, because the completion callback runs later, outside it.
 */
package com.zenbevo.tafutampenzi

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

class CurrentTokenSendAction(private val activity: MainActivity): (() -> Unit){
    override fun invoke() {
        try {
            val firebaseMessaging: FirebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.token
                .addOnCompleteListener(object : OnCompleteListener<String?> {
                    override fun onComplete(it: Task<String?>) {
                        // A failed task holds no token to read.
                        if (it.isSuccessful) {
                            FirebaseMessaging.getInstance().subscribeToTopic(activity.getString(R.string.fcmTopic))
                            val token: String = it.result.toString()
                            // setCurrentToken
                            activity.tinyDB.putString("token", token)
                            // The stored value is read back here, so an empty token skips sending.
                            if (activity.tinyDB.getString("token") != "") {
                                if (activity.tinyDB.getBoolean("isLoggedIn")) {
                                    // If User is Logged in
                                    activity.sendTokenToServer(token)
                                }
                            }
                        }
                    }
                })
        } catch (e: Exception) {
            // Do nothing
        }
    }
}
