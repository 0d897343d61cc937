/*
 * Runs the sign-up screen. On start it asks for a messaging token, fills the birth-year spinner
 * locally, and loads countries and packages from the backend into their spinners. The register
 * button checks age, terms and that both lists have arrived, then copies every field into TinyDB
 * and posts the registration. countriesList and yearsList must stay in the same order as their
 * spinners, because a selected position is used as an index into them. A SUCCESS reply stores
 * userId and verificationCode and replaces this screen with VerifyEmailActivity; any other reply
 * shows the server's message.
 */
package com.zenbevo.tafutampenzi

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import org.json.JSONArray

import java.util.Calendar

/**
 * The sign-up form. Its fields go to TinyDB first, where SendDataStringRequest reads them; the
 * new user's id from the reply leads on to VerifyEmailActivity.
 */
class RegisterActivity : AppCompatActivity() {
    lateinit var tinyDB: TinyDB
    private lateinit var queue: RequestQueue
    /**
     * Filled by fetchCountries, which builds the country spinner's adapter from this list in the
     * same order, so a spinner position is an index here.
     */
    private val countriesList: ArrayList<Country> = ArrayList()
    /**
     * Paired the same way with the year spinner: position i holds thisYear - i.
     */
    private val yearsList: ArrayList<DobYear> = ArrayList()
    private val spinnerCountry by lazy { findViewById<Spinner>(R.id.spinnerCountry) }
    private val spinnerPackage by lazy { findViewById<Spinner>(R.id.spinnerPackage) }
    private val spinnerDobYear by lazy { findViewById<Spinner>(R.id.spinnerDobYear) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        tinyDB = TinyDB(this)
        queue = AppClass.requestQueue
        // Starts fetching the messaging token. Any exception there is caught inside the action, so
        // the form still works without a token.
        RegisterTokenSendAction(this).invoke()

        val thisYear = Calendar.getInstance().get(Calendar.YEAR)
        // downTo is inclusive, so the list holds 101 years, newest first: with thisYear Y, index 0
        // is Y and index 100 is Y - 100.
        for (year in thisYear downTo thisYear - 100) yearsList.add(DobYear(year))
        spinnerDobYear.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, yearsList.map { it.yearName })
        // Index 18 holds Y - 18, the newest year that passes the age check in registerMe, since Y
        // - (Y - 18) = 18 is not below 18.
        spinnerDobYear.setSelection(18)
        fetchCountries()
        fetchPackages()
        findViewById<Button>(R.id.btnRegister).setOnClickListener { registerMe() }

        val adView = findViewById<AdView>(R.id.adViewRegister)
        adView.loadAd(AdRequest.Builder().build())
        adView.setAdListener(InitAdsListener())
    }

    private fun fetchCountries() {
        val url = Config().baseUrl + "index.php/app/countriesList"
        // Each country object must carry countryId, countryName, phoneCode and iso. A missing key
        // or bad JSON throws into the catch: countries added before it stay in the list, but the
        // spinner gets no adapter.
        queue.add(FetchCountriesStringRequest(this, url, Request.Method.POST, url, Response.Listener { response ->
            try {
                val jsonArray = JSONArray(response)
                for (i in 0 until jsonArray.length()) {
                    val country = jsonArray.getJSONObject(i)
                    countriesList.add(Country(country.getInt("countryId"), country.getString("countryName"),
                        country.getString("phoneCode"), country.getString("iso")))
                }
                spinnerCountry.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, countriesList.map { it.countryName })
            } catch (e: Exception) {
                toastMsg("Failed loading countries, try again")
            }
        }, Response.ErrorListener { toastMsg("Failed loading countries, try again") }))
    }

    private fun fetchPackages() {
        val url = Config().baseUrl + "index.php/app/accountPackages"
        queue.add(FetchPackagesStringRequest(this, url, spinnerPackage, Request.Method.POST, url, Response.Listener { response ->
            try {
                val jsonArray = JSONArray(response)
                // The package spinner shows only each object's accountType, and registerMe later
                // saves the selected text under accountType.
                spinnerPackage.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
                    List(jsonArray.length()) { jsonArray.getJSONObject(it).getString("accountType") })
            } catch (e: Exception) {
                toastMsg("Failed loading packages, try again")
            }
        }, Response.ErrorListener { toastMsg("Failed loading packages, try again") }))
    }

    /**
     * Internal rather than private, so other code in the module can hand it a token. Success and
     * failure go to the shared listener objects.
     */
    internal fun sendTokenToServer(token: String) {
        val url = Config().baseUrl + "index.php/app/updateToken"
        queue.add(SendTokenStringRequest(this, token, url, Request.Method.POST, url, SendTokenSuccessListener, SendTokenErrorListener))
    }

    private fun registerMe() {
        // Looks the year up by spinner position, which relies on yearsList and the spinner adapter
        // having the same order.
        val dobYear = yearsList[spinnerDobYear.selectedItemPosition].yearName
        // Only the year difference counts: a Y - 17 selection gives 17 and is refused, while Y -
        // 18 gives 18 and passes.
        if (Calendar.getInstance().get(Calendar.YEAR) - dobYear < 18) {
            showNotice("Age", "You must be 18 years or older to register", AgeDialogMsgClickListener)
        } else if (!findViewById<CheckBox>(R.id.checkTerms).isChecked) {
            showNotice("Terms", "Accept the terms and conditions to register", ConfirmTermsClickListener)
        } else if (countriesList.size == 0 || spinnerPackage.selectedItem == null) {
            toastMsg("Waiting it is loading countries and packages")
        } else {
            val country = countriesList[spinnerCountry.selectedItemPosition]
            val texts = mapOf(R.id.editName to "name", R.id.editEmailAddress to "emailAddress", R.id.editPhone to "phone",
                R.id.editPassword to "userPassword", R.id.editLocation to "defaultAddressName", R.id.editBio to "bio")
            val choices = mapOf(R.id.spinnerSex to "sex", R.id.spinnerSexOrientation to "sexOrientation",
                R.id.spinnerMaritalStatus to "maritalStatus", R.id.spinnerPackage to "accountType")
            // Each text field is stored under its key exactly as typed; nothing is trimmed or
            // checked for emptiness here.
            texts.forEach { (id, key) -> tinyDB.putString(key, findViewById<EditText>(id).text.toString()) }
            // Stores the label each spinner shows, not its position.
            choices.forEach { (id, key) -> tinyDB.putString(key, findViewById<Spinner>(id).selectedItem.toString()) }
            tinyDB.putInt("dobYear", dobYear)
            tinyDB.putInt("countryId", country.countryId)
            tinyDB.putString("phoneCode", country.phoneCode)
            tinyDB.putString("countryIso", country.iso)
            // Must run after the puts above, because the request reads the stored values. apply()
            // updates the in-memory preferences at once, so those reads see the new values.
            sendData()
        }
    }

    private fun sendData() {
        toastMsg("Please wait...")
        val url = Config().baseUrl + "index.php/app/registerUser"
        queue.add(SendDataStringRequest(this, url, Request.Method.POST, url, Response.Listener { response ->
            try {
                // The reply is a JSON array whose first object carries status and, on success,
                // userId and verificationCode.
                val reply = JSONArray(response).getJSONObject(0)
                if (reply.getString("status") == "SUCCESS") {
                    tinyDB.putInt("userId", reply.getInt("userId"))
                    tinyDB.putString("verificationCode", reply.getString("verificationCode"))
                    startActivity(Intent(this, VerifyEmailActivity::class.java))
                    // finish() takes the form off the back stack, so Back from the verification
                    // screen does not return to it.
                    finish()
                } else {
                    toastMsg(reply.getString("message"))
                }
            } catch (e: Exception) {
                toastMsg("Failed to register, try again")
            }
        }, Response.ErrorListener { toastMsg("Failed to register, try again") }))
    }

    /**
     * Every notice has a single OK button, and the listener passed in decides what OK does.
     */
    private fun showNotice(title: String, msg: String, listener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this).setTitle(title).setMessage(msg).setIcon(R.drawable.logo)
            .setPositiveButton("OK", listener).show()
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }
}
