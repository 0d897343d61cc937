/*
 * Lets the user write a story with a title, a body and a category, and post it to the server.
 * onCreate sets up the action bar, starts loading ads and fetches the category list. The fetched
 * list fills categoriesList and then the spinner, in the same order. sendMessage checks the chosen
 * category and both texts, then hands them to sendStoryToServer. Both network calls go through the
 * shared AppClass.requestQueue and send the userId stored in TinyDB.
 */
package com.zenbevo.tafutampenzi

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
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
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

import org.json.JSONArray

class WriteStoryActivity : AppCompatActivity() {

    /**
     * Set only inside the ads initialization callback, so it stays null when the device was
     * offline at startup.
     */
    private var mAdView: AdView? = null
    /**
     * Filled by fetchCategories; its indexes are the spinner positions that sendMessage maps back
     * to a categoryId.
     */
    var categoriesList = ArrayList<StoryCategory>()
    /**
     * Must be assigned before fetchCategories runs, because that request's getParams reads userId
     * from it.
     */
    lateinit var tinyDB: TinyDB
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_write_story)
        tinyDB = TinyDB(this)

        // customBar and fetchCategories come after setContentView and tinyDB, since they look up
        // views and read the stored userId.
        customBar()
        initAds()
        fetchCategories()
        // Hide the banner while a text field is being edited
        val editBody = findViewById<EditText>(R.id.editBody)
        editBody.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if(hasFocus){
                    // Looks the banner up each time instead of using mAdView, so this works even
                    // when ads were never initialized.
                    findViewById<AdView>(R.id.adViewWriteMsg).visibility = View.GONE
                }else{
                    findViewById<AdView>(R.id.adViewWriteMsg).visibility = View.VISIBLE
                }
            }
        }
        val editTitle = findViewById<EditText>(R.id.editTitle)
        editTitle.onFocusChangeListener = object:View.OnFocusChangeListener{
            override fun onFocusChange(view: View?, hasFocus: Boolean) {
                if(hasFocus){
                    findViewById<AdView>(R.id.adViewWriteMsg).visibility = View.GONE
                }else{
                    findViewById<AdView>(R.id.adViewWriteMsg).visibility = View.VISIBLE
                }
            }

        }

    }
    fun goPolicy(v:View){
        startActivity(Intent(this,PolicyActivity::class.java))
    }
    private fun fetchCategories(){
        // Clearing first keeps a repeated call from appending a second copy of every category.
        if(categoriesList.size > 0){
            categoriesList.clear()
        }
        val url = Config().baseUrl+"index.php/stories/categoriesList"
        val queue = AppClass.requestQueue
        // Volley delivers both listeners on the main thread, so they can update toasts and the
        // spinner directly.
        val request = object : StringRequest(Request.Method.POST, url, Response.Listener{
                response ->
           println("RESULT: $response")
            try {
                val jsonArray = JSONArray(response)
                // An empty array leaves the spinner without an adapter, so the list stays empty
                // and sendMessage asks for a category.
                if (jsonArray.length() > 0) {

                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        // A missing or mistyped field throws and lands in the catch below. Entries
                        // added before it stay in categoriesList, but the spinner gets no adapter,
                        // so sendMessage still sees no category.
                        val categoryId = jsonObject.getInt("categoryId")
                        val categoryName = jsonObject.getString("categoryName")

                        categoriesList.add(
                            StoryCategory(
                                categoryId,categoryName
                            )
                        )
                    }

                    populateSpinnerCategories()
                } else {
                    toastMsg("No Categories found")
                }
            }catch (e:Exception){
                println("RESULT_ERROR: ${e.message}")
                toastMsg("Error loading Categories, try gain")

            }
        }, Response.ErrorListener {
                error ->
            println("RESULT_ERROR: ${error.message}")
            toastMsg("Reload again")

        }
        ){

            override fun getParams(): Map<String?, String?>? {

                val map: MutableMap<String?, String?> = HashMap()
                map["userId"] = tinyDB.getInt("userId").toString()
                return map
            }

        }
        // Allows 10 retries with a 50000 ms starting timeout. With the default multiplier of 1 the
        // timeout doubles per retry: 50 s, then 100 s, then 200 s.
        request.retryPolicy =
            DefaultRetryPolicy(
                50000,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        queue.add(request)

    }
    private fun toastMsg(msg:String){
        Toast.makeText(this,msg,Toast.LENGTH_LONG).show()
    }
    private fun populateSpinnerCategories() {

        // Names are copied in categoriesList order, which keeps spinner position i pointing at
        // categoriesList[i].
        val categoryList = ArrayList<String>()
        for (i in 0 until categoriesList.size){
            categoryList.add(categoriesList[i].categoryName)
        }
        val adapter: ArrayAdapter<*> = ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, categoryList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        val spinner = findViewById<Spinner>(R.id.spinnerCategory)
        spinner.adapter = adapter
    }
    /**
     * A non-null active network only means some network is connected, not that the server can be
     * reached.
     */
    fun isConnected(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo != null
    }
    private fun initAds(){
        // When offline, no ads setup happens at all, and the banner view stays empty.
        if(isConnected()){
            val testDeviceIds = listOf("8B677D4F2CA8432DFA883351BD2E6D26")
            val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
            MobileAds.setRequestConfiguration(configuration)
            MobileAds.initialize(this, object:OnInitializationCompleteListener{
                override fun onInitializationComplete(status: InitializationStatus) {
                    // The banner is looked up and loaded only after the ads library reports that
                    // initialization is finished.
                    mAdView = findViewById(R.id.adViewWriteMsg)
                    val adRequest = AdRequest.Builder().build()
                    mAdView!!.loadAd(adRequest)
                    mAdView!!.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            super.onAdLoaded()
                            println("Ad Loaded")
                        }
                    }
                }

            })

        }
    }
    private fun customBar(){

        val actionBar: ActionBar? = supportActionBar
        // The !! throws if the activity's theme provides no action bar.
        actionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        actionBar.setDisplayShowCustomEnabled(true)
        actionBar.setCustomView(R.layout.action_bar_layout)
        val view = actionBar.customView
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = getString(R.string.write_your_story)

    }

    fun sendMessage(view:View){
        val editTitle = findViewById<EditText>(R.id.editTitle)
        val storyTitle = editTitle.text.toString()
        val editBody = findViewById<EditText>(R.id.editBody)
        val storyBody = editBody.text.toString()
        // Null while the categories have not loaded or the spinner is empty, since
        // selectedItemPosition is then -1 or the list has no entry at that index. Spinner
        // positions match categoriesList indexes because the adapter is built from it in the same
        // order.
        val category = categoriesList.getOrNull(findViewById<Spinner>(R.id.spinnerCategory).selectedItemPosition)

        // The category is checked before the texts, so a missing category is reported even when
        // the title and body are empty too.
        if(category == null){
            toastMsgShort("Choose a Category")
        }else if(storyBody.isNotBlank() && storyTitle.isNotBlank()){
            sendStoryToServer(storyTitle,storyBody,category.categoryId)

        }else{
            toastMsgShort("Enter Story Title and Body")
        }

    }
    private fun sendStoryToServer(storyTitle:String,storyBody:String,categoryId:Int){
        // The button stays disabled while the request is in flight so repeated taps cannot post
        // the story twice. Every failure path turns it back on, and on success the activity
        // finishes instead.
        findViewById<Button>(R.id.btnSend).isEnabled= false
        toastMsgShort("Processing, please wait...")

        val url = Config().baseUrl+"index.php/stories/saveStory"
        val queue = AppClass.requestQueue
        val request = object : StringRequest(Request.Method.POST, url, Response.Listener{
                response ->
           println("RESULT_MSG: $response")
            // Only the exact body SUCCESS counts. Any other text, including one with extra
            // whitespace, is treated as a failure.
            if(response == "SUCCESS"){
                toastMsgShort("Sent successfully")
                finish()
            }else{
                toastMsgShort("Failed to Send, Try again")
                findViewById<Button>(R.id.btnSend).isEnabled = true
            }
        }, Response.ErrorListener {
                error ->
            toastMsg("Failed, Try again")
            findViewById<Button>(R.id.btnSend).isEnabled = true

        }
        ){

            override fun getParams(): Map<String?, String?>? {

                // LinkedHashMap keeps the form fields in the order they are put in.
                val map: MutableMap<String?, String?> = LinkedHashMap()
                map["storyTitle"] = storyTitle
                map["storyBody"] = storyBody
                map["categoryId"] = categoryId.toString()
                map["userId"] = tinyDB.getInt("userId").toString()
                return map
            }

        }
        // Every attempt stores the story, so it is sent once, not retried.
        request.retryPolicy =
            DefaultRetryPolicy(
                50000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        queue.add(request)
    }
    private fun toastMsgShort(msg:String){
        Toast.makeText(this,msg,Toast.LENGTH_SHORT).show()
    }
}
