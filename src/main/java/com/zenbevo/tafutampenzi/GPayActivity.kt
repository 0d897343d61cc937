package com.zenbevo.tafutampenzi

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The Google Pay choice for the order PremiumPackageActivity created. No Google Pay service is
 * reachable from the app, so the order is shown as not paid.
 */
class GPayActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gpay)
        val tinyDB = TinyDB(this)
        findViewById<TextView>(R.id.tvGPayOrder).text =
            getString(R.string.gpay_order_unpaid, tinyDB.getString("payRef"), tinyDB.getString("amountUsd"))
    }
}
