/*
 * Lists the purchasable packages for the stored top-up type and turns the chosen one into a
 * purchase order on the backend. onCreate sets up the layout and action bar, then fetchPackages
 * posts the userId to an endpoint picked from TinyDB settings, parses the JSON array into
 * packagesList and fills the spinner. calculateCost writes the selected package's values into
 * TinyDB and then calls createOrder, which reads those same keys back as form fields, so the
 * writes must come first. payType, written during fetchPackages, is also sent with the order. A
 * SUCCESS status stores payRef and hands over to LipiaActivity.
 */
package com.zenbevo.tafutampenzi

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import org.json.JSONArray

class PremiumPackageActivity : AppCompatActivity() {
    private lateinit var mAdView : AdView
    lateinit var tinyDB:TinyDB
    lateinit var  progressDialog: ProgressDialog
    /**
     * Filled by fetchPackages in response order; spinner positions index straight into it because
     * the spinner labels are built from this list in the same order.
     */
    var packagesList = ArrayList<AccountPackage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tinyDB = TinyDB(this)
        setContentView(R.layout.activity_kokotoa_gharama)
        customBar()
        fetchPackages()
        initAds()
    }
    /**
     * Only checks that some active network info exists, not that the backend can be reached.
     */
    fun isConnected():Boolean {
        val connManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connManager.activeNetworkInfo
        return activeNetwork != null
    }

    private fun initAds() {
        if (!isConnected()){
            return
        }

        // The ad view is looked up and loaded inside the initialization callback, so mAdView is
        // assigned only after initialization and only when connected; reading it earlier throws
        // the lateinit access exception.
        MobileAds.initialize(this
        ) { initializationStatus ->
            mAdView = findViewById(R.id.adViewLipa)
            val adRequest = AdRequest.Builder().build()
            mAdView.loadAd(adRequest)
            mAdView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    super.onAdLoaded()
                    println("Ad Loaded")

                }
            }
        }
    }

    private fun customBar() {
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.action_bar_layout)
        val v = supportActionBar!!.customView
    }

    /**
     * When packagesList is empty (still loading, or the fetch failed) nothing is stored and a
     * toast is shown instead of creating an order.
     */
    fun calculateCost(view: View) {
        if (packagesList.size>0){
            val pos = findViewById<Spinner>(R.id.spinnerPackage)
            val fee = packagesList[pos.selectedItemPosition].fee
            val feeUsd = packagesList[pos.selectedItemPosition].feeUsd
            val days = packagesList[pos.selectedItemPosition].days
            val packageId = packagesList[pos.selectedItemPosition].packageId
            val payToken = packagesList[pos.selectedItemPosition].payToken
            val minutes = packagesList[pos.selectedItemPosition].minutes
            // Doubles are stored as their string form, e.g. a fee of 5000.0 becomes "5000.0";
            // createOrder sends these strings unchanged.
            tinyDB.putString("amount","$fee")
            tinyDB.putString("amountUsd","$feeUsd")
            tinyDB.putInt("days",days)
            tinyDB.putInt("minutes",minutes)
            tinyDB.putString("gPayToken",payToken)
            createOrder()
        }else{
            toastMsg("Waiting it is loading packages")
        }
    }

    private fun fetchPackages(){
        // Clearing first keeps a repeated fetch from appending duplicate packages.
        if (packagesList.size>0){
            packagesList.clear()
        }
        val c = Config()
        var url = "${c.baseUrl}index.php/app/packagesList"
        val accountType = tinyDB.getString("accountType")
        val topUpType = tinyDB.getString("topUpType")
        // Normal with VIP uses packagesListVip and payType VIP, Normal otherwise uses packagesList
        // and Premium, Call and Classic use their own lists; any other value keeps the default
        // list and leaves payType as previously stored.
        if(topUpType=="Normal") {
            if (accountType == "VIP") {
                url = "${c.baseUrl}index.php/app/packagesListVip"
                tinyDB.putString("payType", "VIP")
            } else {
                url = "${c.baseUrl}index.php/app/packagesList"
                tinyDB.putString("payType", "Premium")
            }
        }else if (topUpType=="Call"){
            url = "${c.baseUrl}index.php/app/packagesListCall"
            tinyDB.putString("payType", "Call")
        }else if (topUpType=="Classic") {
            url = "${c.baseUrl}index.php/app/packagesListClassic"
            tinyDB.putString("payType", "Classic")
        }
        val requestQueue = AppClass.requestQueue
        val stringRequest = object : StringRequest(
            Request.Method.POST, url,
            Response.Listener { response ->
                println("RESULT: $response")
                try {
                    // Each element must carry all six keys with the right types; a missing or
                    // mistyped key throws and lands in the catch, which toasts and leaves the
                    // screen.
                    val results = JSONArray(response)
                    val length = results.length()
                    if (length>0){
                        for (i in 0 until length) {
                            val r = results.getJSONObject(i)
                            val packageId = r.getInt("packageId")
                            val minutes = r.getInt("minutes")
                            val days = r.getInt("days")
                            val fee = r.getDouble("fee")
                            val feeUsd = r.getDouble("feeUsd")
                            val payToken = r.getString("payToken")
                            packagesList.add(AccountPackage(packageId,days,fee,feeUsd,minutes,payToken))
                        }
                        populateSpinnerPackages()
                    }else{
                        toastMsg("No packages found")
                        onBackPressed()
                    }
                }catch (e:Exception){
                    toastMsg("Error loading packages, try gain")
                    onBackPressed()
                }
            },
            Response.ErrorListener { error ->
                toastMsg("Reload again")
                onBackPressed()
            }) {

            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["userId"] = "${tinyDB.getInt("userId")}"
                return params
            }

        }
        // Volley waits 50 seconds for the first attempt and retries up to 10 times; with a
        // multiplier of 1.0 the timeout doubles on each retry, e.g. 50 s, 100 s, 200 s.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 10, 1.0f)
        requestQueue.add(stringRequest)
    }

    private fun toastMsg(msg:String){
        Toast.makeText(this,msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Normal and Classic labels show days, others show minutes; e.g. days 30, fee 5000.0 and
     * feeUsd 2.0 give "30 Days - Tsh 5000.0($2.0)", the escaped dollar printing literally.
     */
    private fun populateSpinnerPackages(){
        val l = ArrayList<String>()
        val topUpType = tinyDB.getString("topUpType")
        val sizePack = packagesList.size

        for (i in 0 until sizePack){
            if(topUpType=="Normal"||topUpType=="Classic") {
                l.add("${packagesList[i].days} Days - Tsh ${packagesList[i].fee}(\$${packagesList[i].feeUsd})")
            }else{
                l.add("${packagesList[i].minutes} Minutes-Tsh ${packagesList[i].fee}(\$${packagesList[i].feeUsd})")
            }
        }
        val dataAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item, l
        )
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = findViewById<Spinner>(R.id.spinnerPackage)
        spinner.adapter = dataAdapter
    }

    /**
     * A new dialog is created and stored on every call; hideProgress relies on this having run
     * first, or the lateinit field throws.
     */
    private fun showProgress(){
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Creating Order, please wait..")
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.show()
    }
    private fun hideProgress(){
        progressDialog.hide()
        progressDialog.dismiss()
    }

    /**
     * Posts to a fixed host rather than Config.baseUrl, sending the values calculateCost and
     * fetchPackages left in TinyDB.
     */
    private fun createOrder(){
        showProgress()
        val queue = AppClass.requestQueue
        val url = "https://tm.app-backend.example/index.php/app/createPurchaseOrder"

        val stringRequest = object : StringRequest(
            Request.Method.POST, url,
            Response.Listener { response ->
                println("RESPONSE_ORDER: $response")
                hideProgress()
                try {
                    val results = JSONArray(response)
                    val length = results.length()
                    if (length>0){
                        for (i in 0 until length) {
                            val r = results.getJSONObject(i)
                            val payRef = r.getString("payRef")
                            val status = r.getString("status")
                            val message = r.getString("message")
                            // Every element is handled in turn: SUCCESS saves payRef, opens
                            // LipiaActivity and finishes this screen, while any other status shows
                            // the server's message.
                            when(status){
                                "SUCCESS" ->{
                                    tinyDB.putString("payRef",payRef)
                                    val i = Intent(this, LipiaActivity::class.java)
                                    startActivity(i)
                                    finish()
                                }
                                else -> {
                                    msgDialog(message)
                                }
                            }
                        }
                    }else{
                        hideProgress()
                        msgDialog("Failed to create Order, Try again")
                    }
                }catch (e: Exception) {
                    hideProgress()
                    msgDialog("Failed to create Order, Try again")
                }
            },
            Response.ErrorListener { error ->
                hideProgress()
                msgDialog("Failed to Create Order, Try again ${error.message}")
            }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["amount"] = tinyDB.getString("amount")
                params["amountUsd"] = tinyDB.getString("amountUsd")
                params["days"] = "${tinyDB.getInt("days")}"
                params["minutes"] = "${tinyDB.getInt("minutes")}"
                params["gPayToken"] = tinyDB.getString("gPayToken")
                params["payType"] = tinyDB.getString("payType")
                params["userId"] = "${tinyDB.getInt("userId")}"
                return params
            }

        }

        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 10, 1.0f)
        queue.add(stringRequest)
    }

    /**
     * The dialog cannot be dismissed by touching outside and closes only through Ok; any exception
     * while building or showing it is caught and just printed.
     */
    private fun msgDialog(msg: String) {
        try {
            val dialogBuilder = AlertDialog.Builder(this)

            dialogBuilder.setTitle("Alert!")
            dialogBuilder.setMessage(msg)
                .setCancelable(false)
                .setIcon(R.drawable.logo)
                .setNegativeButton("Ok") { dialog, _ ->
                    dialog.cancel()
                }
            val alert = dialogBuilder.create()
            alert.show()
        } catch (e: Exception) {
            println("FAILED DISPLAY MESSAGE")
        }
    }
}
