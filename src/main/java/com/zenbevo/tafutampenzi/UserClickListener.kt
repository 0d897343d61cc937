/*
 * Handles a tap on a user. When the stored category is Live, it joins that user's stream;
 * otherwise it applies the same TAMU profile-image rule as the top-user list before viewing the
 * profile.
 */
package com.zenbevo.tafutampenzi

import android.view.View

class UserClickListener(
    private val adapter: MainActivity.UserAdapter,
    private val name: String,
    private val userId: Int,
    private val currentUserProfileImg: String,
) : View.OnClickListener {
    override fun onClick(view: View) {
        if(adapter.activity.tinyDB.getString("userCategory") == "Live"){
            adapter.activity.joinLiveStream(name, userId)
        }
        else{
            if (adapter.activity.getString(R.string.app_name) != "TAMU") {
                adapter.activity.viewUser(userId)
            }
            else if(currentUserProfileImg != "NA" && adapter.activity.getString(R.string.app_name) == "TAMU") {
                adapter.activity.viewUser(userId)
            }
            else {
                adapter.activity.confirmProfileImage("You do not have profile Photos. Upload your profile photos to unlock the profile of $name")
            }
        }

    }
}
