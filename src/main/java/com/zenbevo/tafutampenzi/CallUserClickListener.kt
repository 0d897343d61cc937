/*
 * Handles a tap on the call button of a viewed profile and runs its checks in a fixed order before
 * an outgoing call can start. It reads the caller's credits, id, age and sex from the activity's
 * tinyDB. It then tests credit, self-call, the callee's age range and the sex filter, and any
 * failure shows a toast or a top-up dialog instead. On success it marks the call as outgoing and
 * writes the callee's details to tinyDB. It then either calls requestPerms on the activity or
 * opens a recharge dialog.
 */
package com.zenbevo.tafutampenzi

import android.view.View

/**
 * The age bounds, chatSex and chatUserType are matched against the caller's own stored values; the
 * other fields are written to tinyDB when the call goes ahead.
 */
class CallUserClickListener(private val listener: ViewUserProfileResponseListener, private val id: Int,  private val chatAgeMin: Int,
                            private val chatAgeMax: Int, private  val chatSex: String, private val name: String, private val profileImage: String,
                            private val locLat: Double,private val locLon: Double,private val locationName: String,
                            private val chatUserType: String ) :View.OnClickListener {
    override fun onClick(v: View?) {
        val myImage = listener.activity.tinyDB.getString("profileImage")
        val accountType = listener.activity.tinyDB.getString("accountType")
        val sex = listener.activity.tinyDB.getString("sex")
        val myAge = listener.activity.tinyDB.getInt("myAge")
        // Falls back to 0.0 when no credit is stored, which sends the tap to the top-up prompt at
        // the bottom.
        val callCredit = listener.activity.tinyDB.getDouble("callCredits", 0.0)

        // Any positive balance passes, even 0.5; a balance of exactly 0.0 or below goes to the
        // top-up branch.
        if (callCredit > 0.0){
            // Compares the caller's stored userId with the callee's id so that a user cannot call
            // themselves.
            if (listener.activity.tinyDB.getInt("userId") != id) {


                // Both bounds are inclusive: with min 18 and max 30, ages 18 and 30 pass and 31
                // fails.
                if (chatAgeMin <= myAge && chatAgeMax >= myAge) {
                    // All accepts any sex; otherwise the stored sex must equal chatSex exactly,
                    // including letter case.
                    if (chatSex == "All" || sex == chatSex) {
                        // Only the exact value No takes this branch; any other value, empty
                        // included, takes the Free branch below.
                        if (listener.premiumExpired == "No"){
                            val currentUserTypePaid = "Premium"
                            listener.activity.tinyDB.putBoolean("outGoingCall", true)
                            listener.activity.tinyDB.putInt("toUserId", id)
                            listener.activity.tinyDB.putString("toUserName", name)
                            listener.activity.tinyDB.putString("toUserImage", profileImage)
                            listener.activity.tinyDB.putDouble("toUserLat", locLat)
                            listener.activity.tinyDB.putDouble("toUserLon", locLon)
                            listener.activity.tinyDB.putString("toUserAddress", locationName)


                            // A chatUserType other than All or Premium writes the details above
                            // but neither requests permissions nor shows a message.
                            if (chatUserType == "All") {
                                listener.activity.requestPerms()
                            } else if (chatUserType == "Premium") {
                                // currentUserTypePaid is set to Premium in this branch, so a
                                // Premium-only callee goes on to requestPerms.
                                if (currentUserTypePaid =="Free"){
                                    val message = "$name Receives Calls From PREMIUM Users Only. To Be One Of Them Recharge Your Account"
                                    val title = "PREMIUM USERS"
                                    listener.activity.confirmRechargeChat(title,message)
                                }else if (currentUserTypePaid =="Premium"){
                                    listener.activity.requestPerms()
                                }
                            }
                        }else{
                            val currentUserTypePaid = "Free"
                            // The caller counts as Free here, so a Premium-only callee gets the
                            // recharge dialog, but outGoingCall and the callee details have
                            // already been stored.
                            listener.activity.tinyDB.putBoolean("outGoingCall", true)
                            listener.activity.tinyDB.putInt("toUserId", id)
                            listener.activity.tinyDB.putString("toUserName", name)
                            listener.activity.tinyDB.putString("toUserImage", profileImage)
                            listener.activity.tinyDB.putDouble("toUserLat", locLat)
                            listener.activity.tinyDB.putDouble("toUserLon", locLon)
                            listener.activity.tinyDB.putString("toUserAddress", locationName)


                            if (chatUserType == "All") {
                                listener.activity.requestPerms()
                            } else if (chatUserType == "Premium") {
                                if (currentUserTypePaid =="Free"){
                                    val message = "$name Receives Calls From PREMIUM Users Only. To Be One Of Them Recharge Your Account"
                                    val title = "PREMIUM USERS"
                                    listener.activity.confirmRechargeChat(title,message)
                                }else if (currentUserTypePaid =="Premium"){
                                    listener.activity.requestPerms()
                                }
                            }

                        }

                    }else{
                        // A sex mismatch and an age mismatch show the same message, so the toast
                        // does not say which check failed.
                        val message = "Calling $name is Restricted"
                        listener.activity.toastMsgShort(message)

                    }
                } else{
                    val message = "Calling $name is Restricted"
                    listener.activity.toastMsgShort(message)

                }
            }else{
                val message = "You Can not call Your Self"
                listener.activity.toastMsgShort(message)
            }
        }else{
            // Stored before the dialog opens, which marks Call as the top-up type in tinyDB.
            listener.activity.tinyDB.putString("topUpType","Call")
            val message = "You Have 0 Credits For Live talk(Video Call) Consider Topping Up"
            listener.activity.confirmRechargeTopUp("Top Up",message)
        }
    }
}
