/*
 * Shows a payment screen with two routes: a Selcom mobile-money flow, visible only when the stored
 * location ends in "Tanzania", and a button that hands off to GPayActivity. The Selcom flow
 * collects a phone number in a dialog, normalises it, and POSTs an order through the shared Volley
 * queue. TinyDB supplies the amount, email, order reference, name and user id, and receives the
 * returned gateway URL and token for OpenWebActivity. A progress dialog spans the request and is
 * closed in both the success and error callbacks.
 */
package com.zenbevo.tafutampenzi

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

import kotlinx.android.synthetic.main.activity_lipia.*

import org.json.JSONArray
import org.json.JSONException

class LipiaActivity : AppCompatActivity() {

    /**
     * Assigned only in showProgress; hideProgress runs in request callbacks, which exist only
     * after showProgress has run.
     */
    lateinit var progressDialog: ProgressDialog;
    lateinit var tinyDB: TinyDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tinyDB = TinyDB(this)
        setContentView(R.layout.activity_lipia)
        val myLocation = tinyDB.getString("myLocation")
        // Example: "Dar es Salaam Tanzania" gives "Tanzania" and shows btnSelcom; an empty stored
        // location gives "USA", which hides it.
        val country = getCountry(myLocation)

        if (country != "Tanzania") {
            btnSelcom.visibility=View.GONE
        }else{
            btnSelcom.visibility=View.VISIBLE
        }

        btnSelcom.setOnClickListener {
            val amount = tinyDB.getString("amount")
            val alert = AlertDialog.Builder(this@LipiaActivity)
            val inflater = this@LipiaActivity.layoutInflater
            val dialogView = inflater.inflate(R.layout.tzmoney_dialog_layout, null)

            alert.setView(dialogView)
            val dialog = alert.create()
            dialog.setContentView(R.layout.tzmoney_dialog_layout)
            val editPhone = dialogView.findViewById<EditText>(R.id.editPhoneMpesa)
            val editAmount = dialogView.findViewById<TextView>(R.id.editAmountMpesa)
            dialogView.findViewById<TextView>(R.id.tvTitle).text=getString(R.string.tz_money_number)
            // The amount is read once when the dialog opens and is only displayed here;
            // sendPaymentSelcom reads it again from TinyDB.
            editAmount.text = "Amount: TZS$amount"
            editPhone.hint = getString(R.string.tigo_eg)

            val btnPayMpesa = dialogView.findViewById<Button>(R.id.btnPay)
            dialog.show()

            btnPayMpesa.setOnClickListener {
                val phone = editPhone.text.toString()
                if (phone.isNotEmpty()) {
                    // Only the character count is checked, so ten or twelve characters of any kind
                    // pass to the next step.
                    if (phone.length != 10 && phone.length != 12) {
                        val enterNum=getString(R.string.enter_correct_number)
                        toastMsg(enterNum)
                    } else {
                        var newPhone = phone
                        if (phone.startsWith("0")) {
                            // Example: "0712345678" becomes "255712345678"; a twelve-character
                            // entry is sent unchanged.
                            newPhone = phone.replaceFirst("0", "255", true)
                        }
                        sendPaymentSelcom(newPhone)
                    }
                } else {
                    Toast.makeText(
                        this@LipiaActivity,
                        "Enter mobile number", Toast.LENGTH_SHORT
                    ).show()

                }
                // Runs on every tap, so an empty or wrong-length number closes the dialog after
                // its toast and the user must reopen it.
                dialog.dismiss()
            }

        }

        btnGpay.setOnClickListener {
            val intent = Intent(this, GPayActivity::class.java)
            startActivity(intent)
            // Finishing removes this screen from the back stack, so going back from GPayActivity
            // skips it.
            finish()
        }
    }

    // The country is the last space-separated word of the stored location
    private fun getCountry(myLocation: String): String {
        if (myLocation.isBlank()) {
            return "USA"
        }
        val parts = myLocation.split(" ")
        // A trailing space leaves an empty last element from split; taking up to the last
        // non-empty element drops it, so "Arusha Tanzania " still yields "Tanzania".
        val index = parts.indexOfLast { it.isNotEmpty() }
        val result = if (index >= 0) parts.take(index + 1) else emptyList()

        return result.last()
    }

    private fun showProgress() {
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage("Processing payment, please wait..")
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.show()
    }

    private fun hideProgress() {
        // Must follow showProgress, since the lateinit field is unset until then.
        progressDialog.hide()
        progressDialog.dismiss()
    }

    internal fun sendPaymentSelcom(phone: String) {
        val amount = tinyDB.getString("amount")
        var emailAddress = tinyDB.getString("emailAddress")
        // A stored "NA" is replaced so that buyer_email never carries that marker.
        if (emailAddress=="NA"){
            emailAddress="payer@mail.example" //fallback when no email is stored
        }
        showProgress()
        val queue = AppClass.requestQueue
        val url = "https://payments.example/index.php/selcom/createOrder"
        val stringRequest = object : StringRequest(
            Request.Method.POST, url,
            Response.Listener { response ->
                println("RESPONSE_PAY: $response")
                hideProgress()
                // The response must be a JSON array; a non-array body or an entry missing any of
                // the read keys is reported as a failed payment.
                try {
                    val arr = JSONArray(response)
                    // An empty array produces no toast or navigation; only the progress dialog is
                    // closed.
                    if (arr.length() > 0) {
                        for (i in 0 until arr.length()) {
                            val obj = arr.getJSONObject(i)
                            val result = obj.getString("result")
                            val paymentUrl = obj.getString("payment_gateway_url")
                            val paymentToken = obj.getString("payment_token")
                            val reference = obj.getString("reference")
                            // These reads have no other use here, but a missing key throws
                            // JSONException and leads to the failure dialog.
                            val resultcode = obj.getString("resultcode")
                            if(result=="SUCCESS"){
                                // OpenWebActivity reads the URL and token from TinyDB, so they
                                // must be stored before it starts.
                                tinyDB.putString("paymentUrl",paymentUrl)
                                tinyDB.putString("paymentSelcomToken",paymentToken)
                                startActivity(Intent(this,OpenWebActivity::class.java))
                                finish()
                            }else{
                                val tryPayment=getString(R.string.try_order)
                                toastMsg(tryPayment)
                                finish()
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // "NONE" leaves the screen open after OK, letting the user try again.
                    msgDialog(getString(R.string.pay_failed), "NONE")
                }
            },
            Response.ErrorListener {
                hideProgress()
                val payFailed=getString(R.string.pay_failed)
                msgDialog(payFailed,"NONE")
            }
        ) {
            // Volley calls this when it builds the form-encoded body, so orderId, name and userId
            // are read from TinyDB at send time, not when the request object is created.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params["buyer_phone"] = phone
                params["buyer_email"] = emailAddress
                params["orderId"] = tinyDB.getString("payRef")
                params["buyer_name"] = tinyDB.getString("name")
                params["amount"] = amount
                params["userId"] = tinyDB.getInt("userId").toString()
                return params
            }
        }
        // Every attempt creates an order, so it is sent once, not retried; it waits 50 seconds.
        stringRequest.retryPolicy = DefaultRetryPolicy(50000, 0, 1f)
        queue.add(stringRequest)
    }

    internal fun toastMsg(msg: String) {
        Toast.makeText(this@LipiaActivity, msg, Toast.LENGTH_SHORT).show()
    }

    private fun msgDialog(msg: String, action: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Alert!")
        builder.setMessage(msg)
        builder.setCancelable(false)
        builder.setIcon(R.drawable.logo)
        builder.setNegativeButton("Ok") { dialog, _ ->
            dialog.cancel()
            // Every call shown passes "NONE", so OK only closes the dialog; "CLOSE" would also set
            // fromGPay and end the activity.
            if (action == "CLOSE") {
                tinyDB.putBoolean("fromGPay", true)
                this.finish()
            }
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The activity is finished explicitly after the default back handling.
        this.finish()
    }
}
