/*
 * Handles a tap on the chat button of a viewed profile, applying the same kind of checks as the
 * call button but without any credit check. It reads the caller's age and sex from tinyDB, then
 * tests the self-chat rule, the callee's age range and the sex filter. If all pass, it stores the
 * callee's id, name and location in tinyDB. Depending on chatUserType, it then either calls
 * startChat on the activity or opens a recharge dialog.
 */
package com.zenbevo.tafutampenzi

import android.view.View

/**
 * The age bounds, chatSex and chatUserType are the filters matched against the caller; id and name
 * are passed to startChat.
 */
class ChatUserClickListener(private val listener: ViewUserProfileResponseListener, private val chatAgeMin: Int,
                            private val chatAgeMax: Int, private  val chatSex: String, private val id: Int,
                            private val name: String,private val locLat: Double,
                            private val locLon: Double,private val locationName: String, private val chatUserType: String ) :View.OnClickListener {
    override fun onClick(v: View?) {
        val accountType = listener.activity.tinyDB.getString("accountType")
        val myImage = listener.activity.tinyDB.getString("profileImage")
        val sex = listener.activity.tinyDB.getString("sex")
        val myAge = listener.activity.tinyDB.getInt("myAge")

        // The self-chat test compares the stored userId with listener.userId, not with this
        // listener's own id field.
        if (listener.activity.tinyDB.getInt("userId") != listener.userId) {


            // Both bounds are inclusive: with min 20 and max 25, ages 20 through 25 pass.
            if (chatAgeMin <= myAge && chatAgeMax >= myAge) {
                // All accepts any sex; otherwise the stored sex must match chatSex exactly.
                if (chatSex == "All" || sex == chatSex) {
                    // Only the exact string No gives the Premium path; anything else, empty
                    // included, is treated as Free.
                    if (listener.premiumExpired == "No"){

                        val currentUserTypePaid = "Premium"
                        listener.activity.tinyDB.putInt("toUserId", id)
                        listener.activity.tinyDB.putString("toUserName", name)
                        listener.activity.tinyDB.putDouble("toUserLat", locLat)
                        listener.activity.tinyDB.putDouble("toUserLon", locLon)
                        listener.activity.tinyDB.putString("toUserAddress",locationName)



                        // A chatUserType other than All or Premium stores the details but starts
                        // no chat and shows no message.
                        if (chatUserType == "All") {
                            listener.activity.startChat(id, name)
                        } else if (chatUserType == "Premium") {
                            // currentUserTypePaid is Premium in this branch, so a Premium-only
                            // callee goes on to startChat.
                            if (currentUserTypePaid =="Free"){
                                val message = "$name Chats With PREMIUM Users Only. To Be One Of Them Recharge Your Account"
                                val title = "PREMIUM USERS"
                                listener.activity.confirmRechargeChat(title,message

                                )
                            }else if (currentUserTypePaid =="Premium"){
                                listener.activity.startChat(id, name)
                            }
                        }
                    }else{

                        val currentUserTypePaid = "Free"
                        // The callee details are written before the type check, so they remain
                        // stored even when the recharge dialog opens instead of a chat.
                        listener.activity.tinyDB.putInt("toUserId", id)
                        listener.activity.tinyDB.putString("toUserName", name)
                        listener.activity.tinyDB.putDouble("toUserLat", locLat)
                        listener.activity.tinyDB.putDouble("toUserLon", locLon)
                        listener.activity.tinyDB.putString("toUserAddress",locationName)



                        if (chatUserType == "All") {
                            listener.activity.startChat(id, name)
                        } else if (chatUserType == "Premium") {
                            if (currentUserTypePaid =="Free"){
                                val message = "$name Chats With PREMIUM Users Only. To Be One Of Them Recharge Your Account"
                                val title = "PREMIUM USERS"
                                listener.activity.confirmRechargeChat(title,message

                                )
                            }else if (currentUserTypePaid =="Premium"){
                                listener.activity.startChat(id, name)
                            }
                        }

                    }

                }else{
                    // Age and sex failures share this message, so the user is not told which check
                    // failed.
                    val message = "Chatting with $name is Restricted"
                    listener.activity.toastMsgShort(message)

                }
            } else{
                val message = "Chatting with $name is Restricted"
                listener.activity.toastMsgShort(message)

            }
        }else{
            // Uses toastMsg here, while the restriction messages above use toastMsgShort.
            val  message = "Sending message to yourself is restricted"
            listener.activity.toastMsg(message)


        }
    }
}
