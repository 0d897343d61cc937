/*
 * Lets a user confirm an email address by typing a code, which is posted with the stored user id
 * to the server. On a "SUCCESS" reply, the activity marks the user as logged in and opens
 * MainActivity. A second button posts a resend request carrying the stored email, user id and
 * code. Both requests use the shared AppClass.requestQueue and report their outcome in long
 * toasts.
 */
package com.zenbevo.tafutampenzi

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

class VerifyEmailActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so it must exist before any click handler or response callback reads
     * user data from it or writes the login flags.
     */
    lateinit var tinyDB: TinyDB
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tinyDB = TinyDB(this)
        setContentView(R.layout.activity_verify_email)
        customBar()
    }

    private fun customBar() {
        // The custom action_bar_layout replaces the default title; the !! throws if the theme
        // provides no action bar.
        supportActionBar!!.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.action_bar_layout)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.share_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> {
                shareMe()
            }
        }
        // The share item is handled above, but the result still comes from the superclass.
        return super.onOptionsItemSelected(item)
    }

    private fun shareMe() {
        val sharingIntent = Intent()
        val shareBody = getString(R.string.share_message)

        sharingIntent.action = Intent.ACTION_SEND
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)

        sharingIntent.type = "text/plain"
        startActivity(sharingIntent)
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }


    /**
     * The View parameter matches an XML onClick handler; an empty or whitespace-only code sends
     * nothing and shows no message.
     */
    fun verifyPhone(view: View) {
        val editTextCode = findViewById<EditText>(R.id.editTextCode)
        val code = editTextCode.text.toString()
        if (code.isNotBlank()) {
            sendVerification(code)
        }
    }

    private fun sendVerification(verificationCode: String) {
        toastMsg("Please wait...")
        val config = Config()
        val url = config.baseUrl + "index.php/app/verifyEmail"
        val queue = AppClass.requestQueue
        // The reply is compared as exact text. "SUCCESS" stores isLoggedIn and verificationStatus,
        // then replaces this screen with MainActivity. "NOT_FOUND" reports a wrong code, and any
        // other body or network error shows the generic failure toast.
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                when (response) {
                    "SUCCESS" -> {
                        tinyDB.putBoolean("isLoggedIn", true)
                        tinyDB.putString("verificationStatus", "Verified")
                        val mainIntent =
                            Intent(this@VerifyEmailActivity, MainActivity::class.java)
                        startActivity(mainIntent)
                        finish()
                    }
                    "FAILED" -> {
                        toastMsg("Failed to failed, try again")
                    }
                    "NOT_FOUND" -> {
                        toastMsg("Invalid Verification Code")
                    }
                    else -> {
                        toastMsg("Failed to failed, try again")
                    }
                }
            }, Response.ErrorListener { error ->
                toastMsg("Failed to failed, try again")
            }) {
            // userId is read from TinyDB when Volley builds the request body, not when the button
            // was pressed.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "verificationCode" to verificationCode,
                    "userId" to tinyDB.getInt("userId").toString()
                )
            }
        }
        // This allows one attempt with a 50000 ms timeout and no retries, so a server that never
        // answers produces the error toast after about 50 seconds.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            50000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)
    }

    /**
     * Back always goes to RegisterActivity and finishes this screen instead of returning to
     * whatever was below it.
     */
    override fun onBackPressed() {
        startActivity(Intent(this, RegisterActivity::class.java))
        finish()
    }

    fun resendCode(view: View) {
        // The email and user id are read when the button is clicked; the stored code is read
        // later, inside getParams.
        val emailAddress = tinyDB.getString("emailAddress")
        val userId = tinyDB.getInt("userId").toString()

        triggerVerification(userId, emailAddress)
    }

    private fun triggerVerification(userId: String, emailAddress: String) {
        toastMsg("Please wait...")
        val config = Config()
        val url = config.baseUrl + "index.php/app/resendCode"
        val queue = AppClass.requestQueue
        val stringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                if (response.contains("success")) {
                    toastMsg("Code Resent successfully")
                } else {
                    toastMsg("Failed to resend, try again")
                }
            }, Response.ErrorListener { error ->
                toastMsg("Reload again")
            }) {
            override fun getParams(): Map<String, String> {
                // The code sent here is the one stored in TinyDB, not the text in editTextCode.
                return mapOf(
                    "verificationCode" to tinyDB.getString("verificationCode"),
                    "userId" to userId,
                    "emailAddress" to emailAddress
                )
            }
        }
        // Same single-attempt, 50-second policy as the verify request, so each tap sends at most
        // one request.
        stringRequest.retryPolicy = DefaultRetryPolicy(
            50000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(stringRequest)
    }

}
