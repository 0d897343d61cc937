package com.zenbevo.tafutampenzi

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Where the viewed user is: ToUserMapClickListener stores the name, place and coordinates in TinyDB
 * before starting this screen with an empty intent. Shown as text.
 */
class UserMapActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_map)
        val tinyDB = TinyDB(this)
        findViewById<TextView>(R.id.tvToUserName).text = tinyDB.getString("toUserName")
        findViewById<TextView>(R.id.tvToUserPlace).text = getString(R.string.user_map_place, tinyDB.getString("toUserAddress"),
            tinyDB.getDouble("toUserLat", 0.0), tinyDB.getDouble("toUserLon", 0.0))
    }
}
