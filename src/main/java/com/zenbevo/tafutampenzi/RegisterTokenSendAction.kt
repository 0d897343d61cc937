/*
 * Requests the device's Firebase Messaging token and passes the finished task to a
 * CurrentTokenListener for the activity; exceptions thrown while asking are dropped.
 */
package com.zenbevo.tafutampenzi

import com.google.firebase.messaging.FirebaseMessaging

internal class RegisterTokenSendAction(
    private val activity: RegisterActivity
) : () -> Unit {
    override fun invoke() {
        try {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.token.addOnCompleteListener(
                CurrentTokenListener(activity)
            )
        } catch (_: Exception) {
        }
    }
}
