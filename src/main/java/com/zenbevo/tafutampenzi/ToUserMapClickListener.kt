/*
 * Click handler that stores a viewed user's location and name in tinyDB and then opens
 * UserMapActivity.
 */
package com.zenbevo.tafutampenzi

import android.content.Intent
import android.view.View

class ToUserMapClickListener(private val listener: ViewUserProfileResponseListener, private val locLat: Double,
                             private val locLon: Double,private val locationName: String,private val name: String ) :View.OnClickListener {
    override fun onClick(v: View?) {
        listener.activity.tinyDB.putDouble("toUserLat", locLat)
        listener.activity.tinyDB.putDouble("toUserLon", locLon)
        listener.activity.tinyDB.putString("toUserAddress",locationName)
        listener.activity.tinyDB.putString("toUserName", name)
        // The four writes come first, so the values are already in tinyDB before UserMapActivity
        // is created.
        val intent = Intent(listener.activity, UserMapActivity::class.java)
        listener.activity.startActivity(intent)
    }
}
