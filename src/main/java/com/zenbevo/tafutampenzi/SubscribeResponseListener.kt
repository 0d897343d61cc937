/*
 * Handles the server's reply to a subscribe toggle. "SUCCESS" subscribes this device to the
 * messaging topic for the target user, "REMOVED" unsubscribes it, and any other reply, null
 * included, shows a failure toast. The activity's updateSubscribers is called with true or false
 * only after the topic change completes successfully. The displayed subscription state therefore
 * follows the messaging result, not the server reply alone.
 */
package com.zenbevo.tafutampenzi

import com.android.volley.Response
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

class SubscribeResponseListener(private val activity: LiveActivity, private val userId:String) : Response.Listener<String> {
    override fun onResponse(response: String?) {
        System.out.println("RESULT: " + response)
        when (response) {
            "SUCCESS" -> {
                val firebaseMessaging = FirebaseMessaging.getInstance()
                // The topic name is the fixed prefix plus the target user id. The same id must
                // reach both branches for an unsubscribe to undo a subscribe.
                firebaseMessaging.subscribeToTopic("Nkunda$userId")
                        .addOnCompleteListener(object :OnCompleteListener<Void>{
                            override fun onComplete(task: Task<Void>) {
                                if (task.isSuccessful){
                                    activity.toastMessage("Subscribed Successfully")
                                    activity.updateSubscribers(true)
                                }else{
                                    activity.toastMessage("Failed to subscribe, try again")
                                }
                            }
                        })
                return
            }
            "REMOVED" -> {
                val firebaseMessagingInstance = FirebaseMessaging.getInstance()
                firebaseMessagingInstance.unsubscribeFromTopic("Nkunda$userId")
                        .addOnCompleteListener(object :OnCompleteListener<Void>{
                            override fun onComplete(task: Task<Void>) {
                                if (task.isSuccessful){
                                    // Here updateSubscribers runs before the toast, the reverse of
                                    // the subscribe branch.
                                    activity.updateSubscribers(false)
                                    activity.toastMessage("Un Subscribed Successfully")
                                }else{
                                    activity.toastMessage("Failed to Un subscribe, try again")
                                }
                            }
                        })
                return
            }
            else -> {
                activity.toastMessage("Failed to subscribe, try again")
                return
            }
        }
    }

}
