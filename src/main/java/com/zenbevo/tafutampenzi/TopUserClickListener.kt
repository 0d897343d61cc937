/*
 * Opens a tapped top user's profile. When the app name resource is TAMU, the current user must
 * first have a profile image (anything but "NA"); otherwise a prompt to upload photos appears
 * instead.
 */
package com.zenbevo.tafutampenzi

import android.view.View

class TopUserClickListener(
    private val adapter: MainActivity.TopUserAdapter,
    private val userId: Int,
    private val currentUserProfileImg: String,
    private val name: String
) : View.OnClickListener {
    override fun onClick(view: View) {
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
