/*
 * Click handler for the like button on a viewed profile. It blocks self-likes and otherwise asks
 * the activity to like the profile.
 */
package com.zenbevo.tafutampenzi

import android.view.View

class LikeClickListener(private val listener: ViewUserProfileResponseListener, private val likesCount: Int) :View.OnClickListener {
    override fun onClick(v: View?) {
        val myId = listener.activity.tinyDB.getInt("userId")
        val myAccountType = listener.activity.tinyDB.getString("accountType")
        val myImage = listener.activity.tinyDB.getString("profileImage")
        if (myId != listener.userId){
            // Passes likesCount + 1, so a count of 4 becomes 5. The count was captured when the
            // listener was built and is not read back from the TextView.
            listener.activity.likeProfile(listener.userId, listener.view.findViewById(R.id.tvLikesCountProfile),likesCount + 1)
        } else{
            val  message = "Liking yourself restricted"
            listener.activity.toastMsg(message)
        }
    }
}
