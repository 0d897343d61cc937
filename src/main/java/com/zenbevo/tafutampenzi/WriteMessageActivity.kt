/*
 * Lets a user write a titled message and post it to the server's message board, with a banner ad
 * under the form. onCreate sets up the custom action bar and starts loading the ad only when a
 * network is present. The send handler checks that both fields have text. sendMessageToServer then
 * disables the button and queues a form POST on the shared request queue. The activity closes only
 * when the reply is exactly SUCCESS; any other outcome turns the button back on for another try.
 */
package com.zenbevo.tafutampenzi

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration

import kotlinx.android.synthetic.main.activity_write_message.*

import java.util.Arrays

class WriteMessageActivity : AppCompatActivity() {
    /**
     * Set in onCreate; getParams reads the stored userId from it when the queue builds the request
     * body.
     */
    lateinit var tinyDB:TinyDB
    /**
     * Stays null until the MobileAds initialization callback sets it, so the !! uses inside that
     * callback rely on the assignment just before them.
     */
    private var mAdView : AdView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_message)
        tinyDB = TinyDB(this)

        customBar()
        initAds()

        // Hide the banner while either text field has focus
        editBody.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus){
                    adViewWriteMsg.visibility = View.GONE
                }
                else{
                    adViewWriteMsg.visibility = View.VISIBLE
                }
            }
        })
        editTitle.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus){
                    adViewWriteMsg.visibility = View.GONE
                }
                else{
                    adViewWriteMsg.visibility = View.VISIBLE
                }
            }
        })
    }

//------------Check for the Internet Connection------------------------------------------------------------------

    val isConnected: Boolean
        get() {
            // Any active network counts, even one with no working internet; with no active network
            // this is false and initAds does nothing.
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info = connectivityManager.activeNetworkInfo
            return info != null
        }

    /**
     * The View parameter gives it the shape a layout onClick handler needs.
     */
    fun goPolicy(v:View){
        startActivity(Intent(this,PolicyActivity::class.java))
    }
//------------------------------------AdMob Banner----------------------------------------------------------
    private fun initAds() {
        if (this.isConnected) {
            val testDeviceIds = Arrays.asList("8B677D4F2CA8432DFA883351BD2E6D26")
            val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
            // The configuration is set before initialize so it applies to the ad request made in
            // the callback.
            MobileAds.setRequestConfiguration(configuration)

            // This lambda runs once the SDK finishes starting, so the view lookup and the ad load
            // happen only after that.
            MobileAds.initialize(this){
                mAdView = findViewById<AdView>(R.id.adViewWriteMsg)
                val adRequest = AdRequest.Builder().build()
                mAdView!!.loadAd(adRequest)
                val adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        println("Ad Loaded")

                    }
                }

                // Set an AdListener for the AdView.
                mAdView!!.adListener = adListener
            }
        }
    }

    private fun customBar(){
        // The layout action_bar_layout replaces the default title area, and its tvTitle shows the
        // screen name; supportActionBar!! throws if the theme gives no action bar.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.action_bar_layout)
        val view = supportActionBar!!.customView
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "Write Message"
    }



    /**
     * Whitespace-only text counts as blank: a title of three spaces shows the prompt and sends
     * nothing.
     */
    fun sendMessage(view: View) {
        var messageTitle = findViewById<EditText>(R.id.editTitle).text.toString()
        var messageBody = findViewById<EditText>(R.id.editBody).text.toString()

        if (messageBody.isNotBlank() && messageTitle.isNotBlank()){
            sendMessageToServer(messageTitle,messageBody)
        }
        else{
            toastMsgShort("Enter Message Title and Body")
        }
    }

    private fun sendMessageToServer(messageTitle: String, messageBody: String) {
        // Disabling first stops repeated taps from queuing duplicate posts while one is in flight;
        // both failure paths turn it back on.
        btnSend.isEnabled = false
        toastMsgShort("Processing, please wait...")
        // No separator is added, so baseUrl must end with a slash for the path to join correctly.
        val url = Config().baseUrl + "index.php/app/saveMessageBoard"

        val queue = AppClass.requestQueue
        val stringRequest = object : StringRequest(
                Request.Method.POST, url,
                Response.Listener { response ->
                    if (response == "SUCCESS"){
                        toastMsgShort("Sent successfully")
                        finish()
                    }
                    else{
                        toastMsgShort("Failed to Send, Try again")
                        btnSend.isEnabled = true

                    }

                },
                Response.ErrorListener {
                    toastMsgShort("Failed to Send, Try again")
                    btnSend.isEnabled = true
                }) {

            // Volley sends these as form-encoded fields of the POST body; userId is stored as an
            // Int and sent as its decimal text.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["messageTitle"] = messageTitle
                params["messageBody"] = messageBody
                params["userId"] = tinyDB.getInt("userId").toString()

                return params
            }
        }
        // Every attempt posts the message, so it is sent once, not retried; it waits up to 50000 ms
        // before the error listener re-enables the button.
        stringRequest.retryPolicy = DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)

    }


    private fun toastMsgShort(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }
}
