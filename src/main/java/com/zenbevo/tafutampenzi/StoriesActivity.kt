/*
 * Shows a paged feed of stories fetched from the server by form-encoded POST, where the user can
 * filter by country and category, delete their own stories, and open a story or its author's
 * profile. Shared state lives in TinyDB (storiesInCountry, countryId, categoryId, userId) and in
 * usersList, which the inner StoryAdapter reads directly. loadStories fills or extends usersList.
 * Binding the last row asks for the next page. A page of fewer than 20 in-country stories switches
 * storiesInCountry to "No" and chains a second request that adds stories from other countries. The
 * filter dialog loads countries into countriesList and maps the spinner position back to a country
 * id.
 */
package com.zenbevo.tafutampenzi

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.net.ConnectivityManager
import android.view.Window

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.facebook.ads.NativeBannerAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.squareup.picasso.Picasso

import org.json.JSONArray

class StoriesActivity : AppCompatActivity() {
    lateinit var tinyDB: TinyDB
    /**
     * Filled by fetchCountries in server order and indexed by the country spinner's selected
     * position, so its order must match the spinner rows that populateSpinnerCountries builds.
     */
    var countriesList = ArrayList<Country>()
    private var mAdView: AdView? = null
    /**
     * Index of the last fully visible row, captured before a page is appended and restored after
     * the adapter is notified, so the list does not jump.
     */
    var scrollPosition = 0
    var currentSize = 0
    /**
     * Backing list for StoryAdapter: cleared on a fresh in-country load, appended to by each
     * response, and shortened when a deletion is confirmed.
     */
    var usersList  = mutableListOf<StoryObject>()
    /**
     * Set to false only when an out-of-country request returns an empty array; swipe refresh and a
     * filter search set it back to true. The paging check in onBindViewHolder reads it.
     */
    var hasMoreStories = true
    // True while the next page is on its way, so binding the last row again does not ask for it twice.
    var loadingMore = false
    private val TAG = StoriesActivity::class.java.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout manager is set before any adapter exists. The TinyDB flags are written before
        // loadStories because getParams reads them when the request is sent. countryId is not
        // reset, so the last filtered country persists across launches.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stories)
        tinyDB = TinyDB(this)
        setLayoutManager()
        customBar()
        initAds()
        tinyDB.putString("storiesInCountry", "Yes")
        tinyDB.putInt("categoryId", 0)
        loadStories(0,false)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshChats).setOnRefreshListener {
            // A refresh restarts from in-country stories and re-enables paging, but keeps the
            // current country and category filter.
            tinyDB.putString("storiesInCountry", "Yes")
            hasMoreStories = true
            loadStories(0,false)
        }
    }
    //Tablet
    private fun isTablet() : Boolean {
        // Infix `and` binds tighter than `>=` in Kotlin, so the size bits are masked first. The
        // result is true for large and xlarge screens.
        return resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    //Layout Manager
    private fun setLayoutManager() {
        // The RecyclerView's own size does not depend on its contents, and the list scrolls
        // vertically from the top.
        findViewById<RecyclerView>(R.id.chatsListView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.chatsListView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false)
    }

    //Inflate Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.story_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    //MenuItem Handler
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both actions still fall through to the superclass result, so the item is not reported as
        // consumed here.
        when(item.itemId) {
            R.id.action_search -> {
                countryFilterDialog()
            }
            R.id.action_post_story -> {
                startActivity(Intent(this, WriteStoryActivity::class.java))
            }
        }
        return super.onOptionsItemSelected(item)
    }

    //Custom ActionBar
    private fun customBar(){
        // The `!!` throws if the activity theme provides no action bar; the title comes from a
        // custom layout instead of the default title.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.action_bar_layout)
        val view = supportActionBar!!.customView
        val tvTitle : TextView = view.findViewById(R.id.tvTitle)
        tvTitle.text = getString(R.string.love_stories)
    }

    //Check state Network
    fun isConnected(): Boolean {
        // Counts the device as online whenever an active network object exists, without looking at
        // its connection state.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null
    }
    private fun initAds(){
        // Ads are set up only if a network is present when the activity is created. Otherwise
        // mAdView stays null and onDestroy skips ad cleanup.
        if (isConnected()){
            //Ids Object
            val testDeviceIds = listOf("8B677D4F2CA8432DFA883351BD2E6D26")
            // Devices whose ids are listed here receive test ads from Mobile Ads.
            val configuration =
                RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
            MobileAds.setRequestConfiguration(configuration)
            // mAdView is looked up and loaded only inside the initialisation completion callback,
            // so it is assigned after the SDK is ready.
            MobileAds.initialize(this@StoriesActivity) {
                mAdView = findViewById<AdView>(R.id.adViewChats)
                val adRequest = AdRequest.Builder().build()
                mAdView!!.loadAd(adRequest)
                //Listener
                mAdView!!.adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        println("Ad Loaded")
                    }
                }
            }
        }
    }
    override fun onDestroy() {
        // The ad view is detached from its parent before it is destroyed.
        if(mAdView != null) {
            (mAdView!!.parent as ViewGroup).removeView(mAdView)
            mAdView!!.destroy()
        }
        super.onDestroy()
    }
    private fun setRefreshingSwipeFalse(){
        // Both refresh helpers check the current state first, so calling them repeatedly has no
        // further effect.
        if (findViewById<SwipeRefreshLayout>(R.id.swipeRefreshChats).isRefreshing){
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshChats).isRefreshing = false
        }
    }
    private fun setRefreshingSwipeTrue(){
        if (!findViewById<SwipeRefreshLayout>(R.id.swipeRefreshChats).isRefreshing){
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshChats).isRefreshing = true
        }
    }

    internal fun goToStory(storyId : Int, storyTitle : String, storyUserId : Int, likesCount : Int){
        // Story details are handed to ReadStoryActivity through TinyDB keys rather than intent
        // extras. They stay stored until the next story overwrites them.
        tinyDB.putInt("storyId",storyId)
        tinyDB.putString("storyTitle", storyTitle)
        tinyDB.putInt("storyUserId", storyUserId)
        tinyDB.putInt("likesCount", likesCount)
        startActivity(Intent(this, ReadStoryActivity::class.java))

    }

    //Method : Delete Story
    internal fun deleteStory(storyId : String){
        // Posts the story id with the current userId. Only the exact body "SUCCESS" counts as
        // deleted. The row has already been removed from usersList by confirmDeleteStory, and
        // either outcome only shows a toast.
        val url = Config().baseUrl + "index.php/stories/deleteStory"
        val queue = AppClass.requestQueue
        val stringRequest: StringRequest = object: StringRequest(Method.POST, url,
            { response ->
                //Success
                if(response == "SUCCESS"){
                    toastMsg("Deleted successfully")
                }
                else{
                    toastMsg("Failed to Delete, Try again")
                }
            },
            { error ->
                //Error
                toastMsg("Failed to Delete, Try again")
            })
        {
            override fun getParams(): Map<String, String> {
                //Posting parameters to PHP server
                val params = HashMap<String, String>()
                params["storyId"] = storyId
                params["userId"] = tinyDB.getInt("userId").toString()
                return params
            }
        }
        //Set the Volley Timeout in case of poor network connection
        val socketTimeout = 50000
        // Volley starts with a 50000 ms timeout and allows up to 10 retries. With the default
        // backoff multiplier of 1, each retry doubles the timeout: 50000, then 100000, then 200000
        // ms, and so on.
        val policy: RetryPolicy =
            DefaultRetryPolicy(
                socketTimeout,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        stringRequest.setRetryPolicy(policy)
        queue.add(stringRequest)


    }

    //Method: OnClick
    internal fun viewUser(userId : Int){
        // Passes the author id to ViewUserProfileActivity under "currentUserId".
        tinyDB.putInt("currentUserId", userId)
        startActivity(Intent(this, ViewUserProfileActivity::class.java))
    }



    //Method : LoadStories
    private fun loadStories(lastStoryId : Int, loadMore : Boolean) {
        // lastStoryId 0 with loadMore false starts a fresh list; a story id with loadMore true
        // appends the page after that story. The local storiesInCountry is the flag at call time,
        // while getParams reads TinyDB again when the request is built.
        val storiesInCountry = tinyDB.getString("storiesInCountry")
        setRefreshingSwipeTrue()
        // Only a fresh in-country load clears the list. The chained out-of-country call keeps the
        // in-country rows already shown and appends to them.
        if(usersList.size > 0 && !loadMore){
            if (storiesInCountry == "Yes"){
                usersList.clear()
                findViewById<RecyclerView>(R.id.chatsListView).adapter?.notifyDataSetChanged()
            }

        }
        val url = Config().baseUrl + "index.php/stories/storiesList"
        val queue = AppClass.requestQueue
        val stringRequest: StringRequest = object: StringRequest(Method.POST, url,
            { response ->
                if(loadMore){
                    // Clearing loadingMore on success lets the next bind of the new last row
                    // request another page.
                    loadingMore = false
                    // A new StoryAdapter reads the activity's usersList, so its itemCount equals
                    // the list size before this page's rows are appended.
                    currentSize = StoryAdapter().itemCount
                    //LastScrollPosition
                    val linearLayoutManager = findViewById<RecyclerView>(R.id.chatsListView).layoutManager as LinearLayoutManager
                    scrollPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition()

                }
                try {
                    // Any malformed element or missing key jumps to the catch block. Rows parsed
                    // before it stay in usersList without the adapter being told.
                    val array = JSONArray(response)
                    val size = array.length()
                    if(size > 0){
                        for (i in 0 until size){
                            val obj = array.getJSONObject(i)
                            val storyId = obj.getInt("storyId")
                            val storyTitle = obj.getString("storyTitle")
                            val categoryId = obj.getInt("categoryId")
                            val likesCount = obj.getInt("likesCount")
                            val commentsCount = obj.getInt("commentsCount")
                            val storyDate = obj.getString("storyDate")
                            val storyUserId = obj.getInt("storyUserId")
                            val storyUserName = obj.getString("storyUserName")
                            val storyUserPhoto = obj.getString("storyUserPhoto")
                            val storyBody = obj.getString("storyBody")
                            val sex = obj.getString("sex")
                            val premiumAccount = obj.getString("premiumAccount")
                            //Create Object
                            val storyObject = StoryObject(storyId, storyTitle, storyBody,categoryId, likesCount, commentsCount, storyDate,
                                storyUserId, storyUserName, storyUserPhoto, sex, premiumAccount)
                            //Add to usersList
                            usersList.add(storyObject)
                        }
                        //Set Adapter
                        if (!loadMore){
                            // A fresh load installs a new adapter over the updated list. A
                            // load-more page notifies the existing adapter and scrolls back to the
                            // saved position.
                            findViewById<RecyclerView>(R.id.chatsListView).adapter = StoryAdapter()
                        }
                        if(loadMore){
                            //Notify Adapter
                            findViewById<RecyclerView>(R.id.chatsListView).adapter?.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.chatsListView).scrollToPosition(scrollPosition)
                        }
                        //Few stories in the country: load stories from other countries too
                        if (size < 20 && storiesInCountry == "Yes"){
                            // For example, if the in-country request returns 7 stories, then 7 <
                            // 20 with the flag "Yes" stores "No" and fetches again from story 0
                            // without clearing. The 7 rows stay and other countries' stories
                            // follow. This also runs after a short load-more page, since only size
                            // and the flag are checked.
                            tinyDB.putString("storiesInCountry", "No")
                            loadStories(0,false)
                        }

                    }
                    else{ // No Stories
                        // An empty in-country result falls back to other countries. An empty
                        // out-of-country result is the only case that stops paging, so
                        // out-of-country paging continues through short pages until an empty one.
                        if (storiesInCountry == "No"){
                            hasMoreStories = false
                        }else{
                            tinyDB.putString("storiesInCountry", "No")
                            loadStories(0,false)
                        }
                    }
                    setRefreshingSwipeFalse()

                } catch (e: Exception) {
                    toastMsgShort("Error loading Stories, try again")
                    setRefreshingSwipeFalse()
                }
            },
            { error ->
                //Error
                if(loadMore) loadingMore = false
                // Resetting loadingMore after a failed page lets the next bind of the last row
                // retry.
                toastMsgShort("Error loading Stories, try again")
                setRefreshingSwipeFalse()
            })
        {
            // Called by Volley when it builds the request body, so the values come from TinyDB at
            // send time. storyId is 0 for a first page, or the id of the last bound story when
            // paging.
            override fun getParams(): Map<String, String> {
                //Posting parameters to PHP server
                val params = HashMap<String, String>()
                params["storyId"] = lastStoryId.toString()
                params["countryId"] = tinyDB.getInt("countryId").toString()
                params["categoryId"] = tinyDB.getInt("categoryId").toString()
                params["storiesInCountry"] = tinyDB.getString("storiesInCountry")
                //App details
                params["app"] = getString(R.string.app_name)
                params["userId"] = tinyDB.getInt("userId").toString()
                return params
            }
        }
        //Set the Volley Timeout in case of poor network connection
        val socketTimeout = 50000
        // Same policy as the other requests: 50000 ms initial timeout, 10 retries, and the default
        // backoff.
        val policy: RetryPolicy =
            DefaultRetryPolicy(
                socketTimeout,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        stringRequest.setRetryPolicy(policy)
        queue.add(stringRequest)
    }
    /**
     * Inner class with no list of its own: itemCount and every bind read the activity's current
     * usersList. A new instance replaces the old one on each fresh load.
     */
    inner class StoryAdapter : RecyclerView.Adapter<StoryAdapter.StoryViewHolder>() {
        inner class StoryViewHolder(val card: View) : RecyclerView.ViewHolder(card)

        override fun onBindViewHolder(holder: StoryViewHolder, position: Int) {
            //Variables
            val currentObject = usersList[position]
            val storyId = currentObject.storyId
            val sex = currentObject.sex
            val storyUserPhoto = currentObject.storyUserPhoto
            val storyTitle = currentObject.storyTitle
            val storyBody = currentObject.storyBody
            val storyDate = currentObject.storyDate
            val storyUserName = currentObject.storyUserName
            val storyUserId = currentObject.storyUserId
            val likesCount = currentObject.likesCount
            val commentsCount = currentObject.commentsCount
            val premiumAccount = currentObject.premiumAccount
            //Native Ad
            if (position % 5 == 0 && position != 0){
                // Every fifth row after the first (positions 5, 10, 15, …) shows the banner
                // container and starts a new ad load each time it is bound. All other rows hide
                // the container, because recycled views may still have it visible.
                holder.card.findViewById<LinearLayout>(R.id.native_banner_container).visibility = View.VISIBLE
                loadNativeBannerAd(holder.card.findViewById<LinearLayout>(R.id.native_banner_container))
            }else{
                holder.card.findViewById<LinearLayout>(R.id.native_banner_container).visibility = View.GONE
            }
            /**
             * The delete button appears only on stories whose author id matches the stored userId.
             */
            if(tinyDB.getInt("userId") == storyUserId){
                holder.card.findViewById<Button>(R.id.btnDeleteStory).visibility = View.VISIBLE
            }else{
                holder.card.findViewById<Button>(R.id.btnDeleteStory).visibility = View.GONE
            }

            //Populate Data
            if(premiumAccount == "Yes") {
                holder.card.findViewById<ImageView>(R.id.imgViewPremium).visibility = View.VISIBLE
            }else{
                holder.card.findViewById<ImageView>(R.id.imgViewPremium).visibility = View.GONE
            }
            holder.card.findViewById<TextView>(R.id.tvStoryTitle).text = storyTitle
            holder.card.findViewById<TextView>(R.id.tvStoryBody).text = storyBody
            holder.card.findViewById<TextView>(R.id.tvComments).text = commentsCount.toString()
            holder.card.findViewById<TextView>(R.id.tvLikes).text = likesCount.toString()
            holder.card.findViewById<TextView>(R.id.tvUserName).text = storyUserName
            holder.card.findViewById<TextView>(R.id.tvStoryDate).text = storyDate
            //Click Listeners
            holder.card.findViewById<ImageView>(R.id.userImageView).setOnClickListener {
                viewUser(storyUserId)
            }
            //Go to Story
            holder.card.findViewById<TextView>(R.id.tvStoryBody).setOnClickListener {
                goToStory(storyId, storyTitle, storyUserId, likesCount)
            }
            //Comment
            holder.card.findViewById<TextView>(R.id.tvComments).setOnClickListener {
                goToStory(storyId, storyTitle, storyUserId, likesCount)
            }
            //StoryTitle
            holder.card.findViewById<TextView>(R.id.tvStoryTitle).setOnClickListener {
                goToStory(storyId, storyTitle, storyUserId, likesCount)
            }
            //StoryDate
            holder.card.findViewById<TextView>(R.id.tvStoryDate).setOnClickListener {
                goToStory(storyId, storyTitle, storyUserId, likesCount)
            }
            //Delete Story
            holder.card.findViewById<Button>(R.id.btnDeleteStory).setOnClickListener {
                // The position is read when the button is clicked rather than at bind time, so
                // earlier removals do not shift which row is deleted.
                confirmDeleteStory(storyId.toString(), holder.adapterPosition)
            }
            //Load Images
            val config = Config()
            /**
             * The fallback avatar depends on sex: exactly "Male" gets man128, and any other value
             * gets woman128. Photos are cropped to 40×40 and made round.
             */
            if(sex == "Male"){
                Picasso.get().load(config.baseUrl + "images/userimages/" +  storyUserPhoto)
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.man128)
                    .resize(40, 40)
                    .centerCrop(Gravity.CENTER)
                    .transform(CircleTransform())
                    .into(holder.card.findViewById<ImageView>(R.id.userImageView))
            }
            else{
                Picasso.get().load(config.baseUrl + "images/userimages/" +  storyUserPhoto)
                    .placeholder(R.drawable.progress_animation)
                    .error(R.drawable.woman128)
                    .resize(40, 40)
                    .centerCrop(Gravity.CENTER)
                    .transform(CircleTransform())
                    .into(holder.card.findViewById<ImageView>(R.id.userImageView))
            }

            //Request More
            if(position >= itemCount - 1 && itemCount >= 20 && hasMoreStories && !loadingMore){
                // Example: with 20 rows, binding position 19 gives 19 >= 19 and 20 >= 20, so the
                // page after row 19's story is requested. With fewer than 20 rows, paging never
                // starts. Setting loadingMore first stops rebinding from sending a second request.
                loadingMore = true
                loadStories(storyId, true)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoryViewHolder {
            // Each row inflates story_layout without attaching it to the parent; the RecyclerView
            // adds it itself.
            val layout = LayoutInflater.from(parent.context).inflate(R.layout.story_layout, parent, false)
            return StoryViewHolder(layout)
        }
        override fun getItemCount(): Int {
            // Always the current size of usersList, so removals and appends change the count right
            // away.
            return usersList.size
        }
        //Confirm Dialog
        internal fun confirmDeleteStory(storyId : String, position: Int) {
            // The dialog cannot be dismissed by tapping outside it. On "Yes", the row is removed
            // and animated out before the server request is sent.
            val alert = AlertDialog.Builder(this@StoriesActivity)
            alert.setTitle("Confirm Delete")
            alert.setMessage("Are you sure you want to Delete this Story?")
            alert.setCancelable(false)
            alert.setIcon(R.drawable.logo)
            alert.setPositiveButton("Yes") { dialog, which ->
                usersList.removeAt(position)
                notifyItemRemoved(position)
                deleteStory(storyId)
            }
            alert.setNegativeButton("No") { dialog, which ->
                dialog.cancel()
            }
            val dialog = alert.create()
            dialog.show()
        }
    }
    private fun toastMsgShort(msg: String) {
        // Both toast helpers show the message for the short duration.
        Toast.makeText(this@StoriesActivity, msg, Toast.LENGTH_SHORT).show()

    }
    private fun toastMsg(msg: String) {
        Toast.makeText(this@StoriesActivity, msg, Toast.LENGTH_SHORT).show()

    }

    //Country Filter Dialog
    private fun countryFilterDialog(){
        // Opens a full-screen dialog that shows at once, while fetchCountries fills its country
        // spinner asynchronously. Search stores the chosen country and category and restarts the
        // feed.
        val mBuilder = AlertDialog.Builder(this@StoriesActivity, android.R.style.Theme_Light_NoTitleBar)
        val mView = layoutInflater.inflate(R.layout.filterstories_dialog_layout, null)
        mBuilder.setView(mView)
        mBuilder.setCancelable(false)
        //Spinner : Countries
        val spinnerCountries : Spinner = mView.findViewById<Spinner>(R.id.spinnerCountry)
        fetchCountries(spinnerCountries)
        val customDialog = mBuilder.create()
        customDialog.setTitle("Filter Stories")
        customDialog.setIcon(R.mipmap.ic_launcher)
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        //Width match parent
        customDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        //End Width Match Parent
        customDialog.show()
        //Buttons
        val btnSearch = mView.findViewById<Button>(R.id.btnSearchCountry)
        val btnCancelFilter = mView.findViewById<Button>(R.id.btnCancelCountry)
        btnSearch.setOnClickListener {
            // The category spinner's selected position is sent directly as categoryId, so the
            // order of its entries decides the ids. Position 0 matches the default set in
            // onCreate.
            val countryPosition = spinnerCountries.selectedItemPosition
            //Get Category Id
            val spinnerStoryCategory : Spinner = mView.findViewById<Spinner>(R.id.spinnerStoryCategory)
            val categoryId = spinnerStoryCategory.selectedItemPosition
            // Guards against a search before countries have arrived. Once the list is non-empty,
            // the spinner's position indexes into it.
            if(countriesList.size > 0 ){
                //Get Country Id
                val countryId = countriesList[countryPosition].countryId
                tinyDB.putInt("countryId", countryId)
                tinyDB.putString("storiesInCountry", "Yes")
                tinyDB.putInt("categoryId", categoryId)
                customDialog.dismiss()
                hasMoreStories = true
                loadStories(0,false)
            }
            else{
                toastMsgShort("No Countries found")
            }
        }
        btnCancelFilter.setOnClickListener {
            customDialog.dismiss()
        }
    }
    //Method: Fetch Countries
    private fun fetchCountries(spinnerCountry : Spinner){
        // Clears any earlier list first, so reopening the filter does not duplicate countries. An
        // empty response, a parse failure or a network error calls finish(), which closes the
        // whole activity and not just the dialog.
        if(countriesList.size > 0){
            countriesList.clear()
        }
        toastMsg("Loading Countries")
        val url = Config().baseUrl + "index.php/app/countriesList"
        val queue = AppClass.requestQueue
        val stringRequest: StringRequest = object: StringRequest(Method.POST, url,
            { response ->
                //Success
                try {
                    val array = JSONArray(response)
                    val size = array.length()
                    if(size > 0){
                        for (i in 0 until size){
                            //Populate data in array
                            val jsonObject = array.getJSONObject(i)
                            val countryId = jsonObject.getInt("countryId")
                            val countryName = jsonObject.getString("countryName")
                            val phoneCode = jsonObject.getString("phoneCode")
                            val iso = jsonObject.getString("iso")
                            //Country Object
                            val countryObj =
                                Country(countryId, countryName, phoneCode, iso)
                            // phoneCode and iso are required keys; if either is missing in any
                            // element, the catch path runs.
                            countriesList.add(countryObj)
                        }
                        populateSpinnerCountries(spinnerCountry)
                    }
                    else{//No countries found
                        toastMsg("No countries found, try again")
                        finish()
                    }
                } catch (e: Exception) {
                    toastMsg("Failed loading countries, try gain")
                    finish()
                }
            },
            { error ->
                //Failed
                toastMsg("Failed loading countries, try gain")
                finish()
            })
        {
            override fun getParams(): Map<String, String> {
                //Posting parameters to PHP server
                val params = HashMap<String, String>()
                params["userId"] = tinyDB.getInt("userId").toString()
                return params
            }
        }
        //Set the Volley Timeout in case of poor network connection
        val socketTimeout = 50000
        val policy: RetryPolicy =
            DefaultRetryPolicy(
                socketTimeout,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        stringRequest.setRetryPolicy(policy)
        queue.add(stringRequest)

    }
    private fun populateSpinnerCountries(spinnerCountry : Spinner){
        // Names are added in countriesList order, so a spinner position is the same as a list
        // index.
        val spinnerArray: MutableList<String> = ArrayList()
        val size = countriesList.size
        for(i in 0 until size) {
            spinnerArray.add(countriesList[i].countryName)
        }
        val spinnerArrayAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, spinnerArray)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCountry.adapter = spinnerArrayAdapter
    }
    //Facebook Banner
    fun loadNativeBannerAd(linearLayout : LinearLayout) {
        // Instantiate a NativeBannerAd obj
        val nativeBannerAd = NativeBannerAd(this,getString(R.string.facebookNativeBannerAd) )
        // Render ad once it has loaded
        nativeBannerAd.setAdListener(NativeBannerAdLoadListener(nativeBannerAd, linearLayout))
        // Each call creates and loads a separate NativeBannerAd for the given container, using the
        // placement id from resources.
        nativeBannerAd.loadAd()

    }

}
