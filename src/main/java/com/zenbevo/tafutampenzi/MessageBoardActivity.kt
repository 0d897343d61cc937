/*
 * Shows a paged message board fetched from the server with Volley and lets the user filter it by
 * country, post, delete their own messages or open a chat with an author. loadMessages fills the
 * shared usersList, and MessageAdapter renders it directly; when the last row is bound it asks
 * loadMessages for the next page, using that row's messageId as the cursor. Each load runs in two
 * phases chosen by the tinyDB flag "messagesInCountry": a short or empty "Yes" result flips the
 * flag to "No" and chains a second request whose rows are appended. Most server parameters and
 * user state live in tinyDB, so every key a request reads must be written before that request is
 * queued.
 */
package com.zenbevo.tafutampenzi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.facebook.ads.NativeBannerAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_message_board.*
import kotlinx.android.synthetic.main.filtermessage_dialog_layout.view.*

import org.json.JSONArray

/**
 * Activity that owns the board list, the filter dialog and the chat and payment gates; the inner
 * adapter reads and mutates this activity's fields directly.
 */
class MessageBoardActivity : AppCompatActivity() {
    /**
     * Row count recorded when a further page arrives, before that page's rows are appended.
     */
    var currentSize: Int = 0
    /**
     * Stays null unless initAds finds a network and the ads SDK finishes initialising, so
     * onDestroy only touches it when an ad view was actually loaded.
     */
    private var mAdView: AdView? = null
    /**
     * Last fully visible row at the moment a further page arrives; the list is scrolled back to it
     * after the new rows are added.
     */
    var scrollPosition: Int = 0
    /**
     * Set first in onCreate because almost every method reads user state and request parameters
     * from it.
     */
    lateinit var tinyDB: TinyDB
    /**
     * Kept in the same order as the spinner entries built from it, so a spinner position indexes
     * straight into this list.
     */
    var countriesList: ArrayList<Country> = ArrayList()
    /**
     * The adapter has no copy of its own: getItemCount and onBindViewHolder read this list, so
     * every change must be followed by a notify call or a new adapter.
     */
    var usersList: MutableList<MessageBoardObject> = ArrayList()
    /**
     * Reset when a new country filter is applied or the list is pulled to refresh.
     */
    var hasMoreMessages = true
    // True while the next page is on its way, so binding the last row again does not ask for it twice.
    var loadingMore = false
    private val TAG = MessageBoardActivity::class.java.simpleName

    /**
     * Order matters: tinyDB before anything that reads it, the layout manager before the first
     * adapter is set, and the filter keys written before loadMessages, whose parameters read them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_board)

        tinyDB = TinyDB(this)

        setLayoutManager()
        customBar()
        initAds()

        // Every fresh load starts in the "Yes" phase with all online statuses; countryId is left
        // as whatever tinyDB already holds.
        tinyDB.putString("messagesInCountry", "Yes")
        tinyDB.putString("onlineStatus", "All")
        loadMessages(0, false)

        // Pull-to-refresh restarts the first phase and re-enables paging; the "Yes" flag also
        // makes loadMessages clear the current rows.
        swipeRefreshChats.setOnRefreshListener {
            tinyDB.putString("messagesInCountry", "Yes")
            hasMoreMessages = true
            loadMessages(0, false)
        }

        // Posting needs a profile image; without one the user is offered the upload dialog
        // instead.
        btnPostMessage.setOnClickListener {
            postMsg()
        }
    }

    /**
     * The stored value "NA" marks a user with no profile image; any other value lets them open the
     * writer screen.
     */
    private fun postMsg() {
        val profileImage = tinyDB.getString("profileImage")
        if (profileImage != "NA") {
            startActivity(Intent(this, WriteMessageActivity::class.java))
        } else {
            confirmProfileImage()
        }
    }

    /**
     * The Kotlin infix and binds tighter than the comparison, so the size bits are masked first;
     * large and extra-large screens give true.
     */
    private fun isTablet(): Boolean {
        return resources.configuration.screenLayout and
                Configuration.SCREENLAYOUT_SIZE_MASK >=
                Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    private fun setLayoutManager() {
        // Tells the RecyclerView that its own size does not depend on the adapter's contents, so
        // item changes do not trigger a full relayout.
        chatsListView.setHasFixedSize(true)
        chatsListView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
    }

    /**
     * FLAG_SECURE stops screenshots and showing this window on non-secure displays.
     */
    private fun preventScreenShot() {
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Inflates the menu holding the search and post actions handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        //get menu
        menuInflater.inflate(R.menu.story_menu, menu)

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Search opens the country filter dialog; post goes through the same profile-image check as
     * the post button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.action_search -> {
                countryFilterDialog()
            }
            R.id.action_post_story -> {
                postMsg()
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Replaces the action bar content with a custom layout and sets its title; the !! calls
     * require the theme to provide a support action bar.
     */
    private fun customBar() {
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.action_bar_layout)
        val view = supportActionBar!!.customView
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "Message Board"
    }

    /**
     * Only checks that an active network exists, not that the server is reachable.
     */
    fun isConnected(): Boolean {
        val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork != null
    }

    /**
     * Ads are skipped entirely when offline, leaving mAdView null.
     */
    private fun initAds() {
        if (isConnected()) {
            //ADS
            val testDeviceIds = listOf("8B677D4F2CA8432DFA883351BD2E6D26")
            val configuration = RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build()
            MobileAds.setRequestConfiguration(configuration)
            // The banner is found and loaded only inside the initialisation callback, so no ad
            // request is made before the SDK is ready.
            MobileAds.initialize(this) {
                //add ads
                mAdView = findViewById(R.id.adViewChats)
                val adRequest = AdRequest.Builder().build()
                mAdView!!.loadAd(adRequest)
                mAdView!!.setAdListener(object : AdListener() {

                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        println("Ad Loaded")
                    }
                })
            }
        }
    }

    /**
     * Opens the full-screen ad activity only for users whose premium is marked "Yes" in
     * premiumExpired.
     */
    private fun loadPopAd() {
        val premiumExpired = tinyDB.getString("premiumExpired")
        if (premiumExpired == "Yes") {
            startActivity(Intent(this, FacebookAdActivity::class.java))
        }
    }

    /**
     * The ad view is detached from its parent and destroyed before the activity is torn down.
     */
    override fun onDestroy() {
        mAdView?.let {
            (it.parent as ViewGroup).removeView(it)
            it.destroy()
        }

        super.onDestroy()
    }

    /**
     * Guards make both helpers idempotent, so the several response paths can call them without
     * checking the spinner state first.
     */
    private fun setRefreshingSwipeFalse() {
        if (swipeRefreshChats.isRefreshing) {
            swipeRefreshChats.isRefreshing = false
        }
    }

    private fun setRefreshingSwipeTrue() {
        if (!swipeRefreshChats.isRefreshing) {
            swipeRefreshChats.isRefreshing = true
        }
    }

    /**
     * Asks the server whether the sender may message toUserId; only the exact reply "NOT_BLOCKED"
     * opens the chat, any other body shows the restricted toast.
     */
    internal fun startChat(toUserId: Int, toUserName: String) {
        toastMsgShort("Processing, please wait..")
        val myurl = Config().baseUrl + "index.php/app/checkBlock"
        //start volley
        val queue = AppClass.requestQueue
        // The chat Intent carries no extras; the recipient fields are written to tinyDB by the
        // chat button before this method is called.
        val request = object : StringRequest(Request.Method.POST, myurl, Response.Listener { response ->

            if (response == "NOT_BLOCKED") {
                val intent = Intent(this@MessageBoardActivity, ChatActivity::class.java)
                startActivity(intent)
            } else {
                toastMsgShort("Sending Message to $toUserName is Restricted")
            }
        }, Response.ErrorListener {
            toastMsgShort("Failed, Try again")
        }) {

            // Parameters are built when Volley asks for the body, so userId is read from tinyDB at
            // send time.
            override fun getParams(): Map<String, String> {
                return mapOf("toUserId" to toUserId.toString(), "userId" to tinyDB.getInt("userId").toString())
            }
        }
        // A 50-second first timeout and up to 10 retries, each retry's timeout grown by Volley's
        // default backoff multiplier; the same policy is used by every request here.
        request.retryPolicy = DefaultRetryPolicy(50000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(request)
    }

    /**
     * Non-cancellable dialog offering a recharge; "Close" only dismisses it.
     */
    internal fun confirmRechargeChat(title: String, msg: String) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(title)
        alertDialog.setMessage(msg)
        alertDialog.setCancelable(false)
        alertDialog.setIcon(R.drawable.logo)
        alertDialog.setPositiveButton("Recharge Now") { dialog, which ->
            val myLocation = tinyDB.getString("myLocation")
            // The country is taken from the last word of the stored location, and topUpType is set
            // to "Normal" before either payment screen opens.
            val countryName = getCountry(myLocation)

            tinyDB.putString("topUpType", "Normal")
            // goToStorePayments also opens PremiumPackageActivity, so both branches reach the same
            // screen.
            if (countryName == "Tanzania") {
                val intent = Intent(this, PremiumPackageActivity::class.java)
                startActivity(intent)
            } else {
                goToStorePayments()
            }
        }
        alertDialog.setNeutralButton("Close") { dialog, which ->
            dialog.cancel()
        }

        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * Shown when a VIP user's premium is not marked "No"; "Yes" sets topUpType and goes through
     * goToPay.
     */
    internal fun confirmPayVIP() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("VIP Account EXPIRED")
        alertDialog.setMessage("Your VIP Account is Expired. Do you want to Recharge Now?")
        alertDialog.setCancelable(false)
        alertDialog.setIcon(R.drawable.logo)
        alertDialog.setPositiveButton("Yes") { dialog, which ->
            tinyDB.putString("topUpType", "Normal")
            goToPay()
        }
        alertDialog.setNegativeButton("No") { dialog, which ->
            dialog.cancel()
        }

        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * Returns the last space-separated word of the location, or "USA" when it is blank; for
     * example "Mwanza Tanzania " gives "Tanzania", since the trailing empty token is dropped
     * first.
     */
    private fun getCountry(myLocation: String): String {
        var countryName = ""
        if (myLocation.isNotBlank()) {

            // split never returns an empty array for a non-blank string, so taking the last
            // element cannot go out of range here.
            val locationArray = myLocation.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            countryName = locationArray[locationArray.size - 1]
        } else
            countryName = "USA"

        return countryName
    }

    /**
     * Same country routing as the recharge dialog, without setting topUpType itself.
     */
    private fun goToPay() {
        val myLocation = tinyDB.getString("myLocation")
        val countryName = getCountry(myLocation)

        if (countryName == "Tanzania") {
            val intent = Intent(this, PremiumPackageActivity::class.java)
            startActivity(intent)
        } else {
            goToStorePayments()
        }
    }

    /**
     * Offers the image upload screen; reached from posting and from the chat button when a
     * "Normal" account has no image.
     */
    internal fun confirmProfileImage() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("Profile Image")
        alertDialog.setMessage("You do not have Profile Photo. Your account is not visible to others. Upload Photos now?")
        alertDialog.setCancelable(false)
        alertDialog.setIcon(R.drawable.logo)
        alertDialog.setPositiveButton("Yes") { dialog, which ->
            val intent = Intent(this, EditImagesActivity::class.java)
            startActivity(intent)
        }
        alertDialog.setNegativeButton("No") { dialog, which ->
            dialog.cancel()
        }

        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * Sends the delete to the server and only reports the result; the row has already been removed
     * from the list by confirmDeleteMsg.
     */
    internal fun deleteMessage(messageId: String) {
        val myurl = Config().baseUrl + "index.php/app/deleteMessage"
        //start volley
        val queue = AppClass.requestQueue
        val request = object : StringRequest(Request.Method.POST, myurl, Response.Listener { response ->
            if (response == "SUCCESS") {
                toastMsg("Deleted successfully")
            } else {
                toastMsg("Failed to Delete, Try again")
            }
        }, Response.ErrorListener {
            toastMsg("Failed to Delete, Try again")
        }) {

            override fun getParams(): Map<String, String> {
                return mapOf("messageId" to messageId, "userId" to tinyDB.getInt("userId").toString())
            }
        }
        request.retryPolicy = DefaultRetryPolicy(50000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(request)
    }

    /**
     * Only sets the outGoingCall flag in tinyDB.
     */
    private fun goCall() {
        tinyDB.putBoolean("outGoingCall", true)
    }

    /**
     * Unlike confirmRechargeChat, the country comes from the stored "countryName" key rather than
     * from myLocation.
     */
    private fun confirmRechargeTopUp(title: String, msg: String) {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(title)
        alertDialog.setMessage(msg)
        alertDialog.setCancelable(false)
        alertDialog.setIcon(R.drawable.logo)
        alertDialog.setPositiveButton("Recharge") { dialog, which ->
            val countryName = tinyDB.getString("countryName")
            if (countryName == "Tanzania") {
                val intent = Intent(this, PremiumPackageActivity::class.java)
                startActivity(intent)
            } else {
                goToStorePayments()
            }
        }

        alertDialog.setNeutralButton("Close") { dialog, which ->
            dialog.cancel()
        }

        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * Opens the same premium package screen used for the Tanzania branch.
     */
    private fun goToStorePayments() {
        val intent = Intent(this, PremiumPackageActivity::class.java)
        startActivity(intent)
    }

    /**
     * The profile screen receives the user through the "currentUserId" key, which must be written
     * before it starts.
     */
    internal fun viewUser(userId: Int) {
        tinyDB.putInt("currentUserId", userId)
        val intent = Intent(this, ViewUserProfileActivity::class.java)
        startActivity(intent)
    }

    /**
     * messageId 0 with loadMore false starts a list, and a row's messageId with loadMore true asks
     * for the page after it; the response branches below decide whether to append, reset the
     * adapter or chain a second-phase request.
     */
    private fun loadMessages(messageId: Int, loadMore: Boolean) {
        val messagesInCountry = tinyDB.getString("messagesInCountry")
        setRefreshingSwipeTrue()
        // Rows are cleared only on a non-paging "Yes" load, so a chained "No" load appends its
        // rows after the first phase's rows instead of replacing them.
        if (usersList.size > 0 && loadMore == false && messagesInCountry == "Yes") {
            usersList.clear()
            chatsListView.adapter?.notifyDataSetChanged()
        }
        val myurl = Config().baseUrl + "index.php/app/messageBoardList"
        //start volley
        val queue = AppClass.requestQueue
        val request = object : StringRequest(Request.Method.POST, myurl, Response.Listener { response ->
            if (loadMore) {
                loadingMore = false
                // A new adapter reads the same usersList, so its itemCount is the list size before
                // this page is appended.
                val adapter = MessageAdapter()
                currentSize = adapter.itemCount
                scrollPosition = (chatsListView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
            }

            try {
                // Any missing key or malformed body throws into the catch below, which stops the
                // spinner; rows parsed before the failure stay in usersList.
                val jsonArray = JSONArray(response)
                val resultsCount = jsonArray.length()
                if (resultsCount > 0) {
                    for (i in 0 until resultsCount) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val userId = jsonObject.getInt("userId")
                        val age = jsonObject.getInt("age")
                        val likesCount = jsonObject.getInt("likes_count")
                        val name = jsonObject.getString("name")
                        val bio = jsonObject.getString("bio")
                        val emailAddress = jsonObject.getString("emailAddress")
                        val sex = jsonObject.getString("sex")
                        val dobYear = jsonObject.getInt("dobYear")
                        val locName = jsonObject.getString("locName")
                        val countryIso = jsonObject.getString("countryIso")
                        val profileImage = jsonObject.getString("profileImage")
                        val premiumAccount = jsonObject.getString("premiumAccount")
                        val lapseTime = jsonObject.getDouble("lapseTime")
                        val sexOrientation = jsonObject.getString("sexOrientation")
                        val maritalStatus = jsonObject.getString("maritalStatus")
                        val messageDate = jsonObject.getString("messageDate")
                        val messageTitle = jsonObject.getString("messageTitle")
                        val messageBody = jsonObject.getString("messageBody")
                        val messageId = jsonObject.getInt("messageId")
                        val locLat = jsonObject.getDouble("locLat")
                        val locLon = jsonObject.getDouble("locLon")
                        val chatUserType = jsonObject.getString("chatUserType")
                        val chatSex = jsonObject.getString("chatSex")
                        val chatAgeMin = jsonObject.getInt("chatAgeMin")
                        val chatAgeMax = jsonObject.getInt("chatAgeMax")

                        // The local messageId shadows the parameter inside the loop; each row's
                        // own id is what paging later uses as the cursor.
                        usersList.add(MessageBoardObject(userId, name, bio, emailAddress, sex, dobYear, locName, countryIso, profileImage, age, likesCount, premiumAccount,
                            lapseTime, sexOrientation, maritalStatus, messageDate, messageTitle, messageBody, messageId, locLat, locLon,
                            chatUserType, chatSex, chatAgeMin, chatAgeMax))
                    }

                    // A fresh load installs a new adapter, while a further page keeps the current
                    // one and restores the scroll position.
                    if (!loadMore) {
                        chatsListView.adapter = MessageAdapter()
                    }
                    if (loadMore) {
                        chatsListView.adapter?.notifyDataSetChanged()
                        chatsListView.scrollToPosition(scrollPosition)
                    }

                    // Fewer than 20 rows in the "Yes" phase chain one "No" load from messageId 0;
                    // for example 12 local rows are followed by the second phase's rows. In the
                    // "No" phase the chain ends.
                    if (resultsCount < 20 && messagesInCountry == "Yes") {
                        tinyDB.putString("messagesInCountry", "No")
                        loadMessages(0, false)
                    }
                } else {
                    // An empty "No" result ends paging for good; an empty "Yes" result falls
                    // through to the "No" phase instead.
                    if (messagesInCountry == "No") {
                        toastMsgShort("No More Messages Found")
                        hasMoreMessages = false
                    } else {
                        tinyDB.putString("messagesInCountry", "No")
                        loadMessages(0, false)
                    }
                }
                // Runs after any chained request has been queued, so the spinner may stop while
                // that request is still in flight.
                setRefreshingSwipeFalse()

            } catch (e: Exception) {
                // Clears the spinner but leaves loadingMore as set; a further-page reply has
                // already reset it at the top of this listener.
                toastMsgShort("Error loading Messages, try again")
                setRefreshingSwipeFalse()
            }

        }, Response.ErrorListener { error ->
            if (loadMore) loadingMore = false
            toastMsgShort("Error loading Messages, try again")
            setRefreshingSwipeFalse()
        }) {

            // countryId, onlineStatus and messagesInCountry are read from tinyDB when Volley asks
            // for the body, so the phase flag written before a chained call is the one sent.
            override fun getParams(): Map<String, String> {
                return mapOf(
                    "messageId" to messageId.toString(), "countryId" to tinyDB.getInt("countryId").toString(),
                    "onlineStatus" to tinyDB.getString("onlineStatus"),
                    "messagesInCountry" to tinyDB.getString("messagesInCountry"),
                    "app" to getString(R.string.app_name), "userId" to tinyDB.getInt("userId").toString()
                )
            }
        }
        request.retryPolicy = DefaultRetryPolicy(50000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(request)
    }

    /**
     * Both toast helpers show a short toast and can be used interchangeably.
     */
    internal fun toastMsgShort(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    internal fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Posts a notification that opens notificationIntent when tapped and is removed after the tap.
     */
    private fun notificationMessage(title: String, msg: String, notificationIntent: Intent, context: Context) {
        val icon = BitmapFactory.decodeResource(context.resources,
            R.drawable.logo)
        // The millisecond clock cast to Int keeps only its low 32 bits; the same number is used as
        // the PendingIntent request code, so each notification gets its own PendingIntent.
        val notificationId = System.currentTimeMillis().toInt()
        val contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, 0)

        val bigText = NotificationCompat.BigTextStyle().bigText(msg)

        val mNotifyMgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notification: NotificationCompat.Builder
        // Android 8.0 and later need the "TM" channel to exist before the notification is posted,
        // so it is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.createChannel(mNotifyMgr)
            notification = NotificationCompat.Builder(context).setSmallIcon(R.drawable.logo)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setChannelId("TM")
                .setContentText(msg)
                .setStyle(bigText)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)

        } else {
            notification = NotificationCompat.Builder(context).setSmallIcon(R.drawable.logo)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(bigText)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
        }
        mNotifyMgr.notify(notificationId, notification.build())
    }

    /**
     * Creates the high-importance "TM" channel, with the same string as id and name, red light and
     * vibration.
     */
    fun createChannel(notificationManager: NotificationManager) {
        val name = "TM"
        // Create a channel.
        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel(name, name, importance)
        mChannel.enableLights(true)
        mChannel.lightColor = Color.RED
        mChannel.enableVibration(true)
        // Pattern entries are delay then vibrate in milliseconds: no delay, then 100 ms of
        // vibration.
        mChannel.vibrationPattern = longArrayOf(0, 100)
        notificationManager.createNotificationChannel(mChannel)
    }

    /**
     * Full-screen dialog whose country spinner is filled asynchronously; searching stores the
     * chosen country and status in tinyDB and restarts the board.
     */
    private fun countryFilterDialog() {
        // The light no-title theme plus the MATCH_PARENT layout below make the dialog fill the
        // screen.
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Light_NoTitleBar)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.filtermessage_dialog_layout, null)
        builder.setView(dialogView)
        builder.setCancelable(false)

        val spinnerCountry: Spinner = dialogView.findViewById(R.id.spinnerCountry)

        //populate countries
        fetchCountries(spinnerCountry)

        // create and show the alert dialog
        val customDialog: AlertDialog = builder.create()
        customDialog.setTitle("Choose Country")
        customDialog.setIcon(R.mipmap.ic_launcher)
        // Called after create and before show; the window may be null, hence the safe call on the
        // next line.
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        customDialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        customDialog.show()

        // Reads the online status from the second spinner, which is defined in the layout rather
        // than filled here.
        dialogView.btnSearchCountry.setOnClickListener {
            val onlineStatus = dialogView.spinnerOnlineStatus.selectedItem.toString()

            // If countries have not arrived yet, the search is refused with a toast and the dialog
            // stays open.
            if (countriesList.size > 0) {
                // Works because the spinner entries were built from countriesList in the same
                // order.
                val countryId = countriesList.get(dialogView.spinnerCountry.selectedItemPosition).countryId
                tinyDB.putInt("countryId", countryId)
                tinyDB.putString("messagesInCountry", "Yes")
                tinyDB.putString("onlineStatus", onlineStatus)
                customDialog.dismiss()
                hasMoreMessages = true
                loadMessages(0, false)
            } else {
                toastMsgShort("No Countries found")
            }
        }
        dialogView.btnCancelCountry.setOnClickListener {
            customDialog.dismiss()
        }
    }

    /**
     * Refetches on every dialog opening; any failure or empty list calls finish, closing the whole
     * board, not just the dialog.
     */
    private fun fetchCountries(spinner: Spinner) {
        // Cleared first so repeated openings do not duplicate countries.
        if (countriesList.size > 0) {
            countriesList.clear()
        }
        toastMsg("Loading Countries")
        var myurl = Config().baseUrl + "index.php/app/countriesList"

        //start volley
        val queue = AppClass.requestQueue
        val request = object : StringRequest(Request.Method.POST, myurl, Response.Listener { response ->
            try {
                val jsonArray = JSONArray(response)
                val resultsCount = jsonArray.length()
                if (resultsCount > 0) {
                    for (i in 0 until resultsCount) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val countryId = jsonObject.getInt("countryId")
                        val countryName = jsonObject.getString("countryName")
                        val phoneCode = jsonObject.getString("phoneCode")
                        val iso = jsonObject.getString("iso")


                        countriesList.add(Country(countryId, countryName, phoneCode, iso))
                    }

                    // The spinner is filled only after the whole list is parsed.
                    populateSpinnerCountries(spinner)

                } else {
                    toastMsg("No countries found, try again")
                    finish()
                }

            } catch (e: Exception) {
                toastMsg("Failed loading countries, try gain")
                finish()
            }

        }, Response.ErrorListener { error ->
            toastMsg("Failed loading countries, try gain")
            finish()
        }) {

            override fun getParams(): Map<String, String> {
                return mapOf("userId" to tinyDB.getInt("userId").toString())
            }
        }
        request.retryPolicy = DefaultRetryPolicy(50000, 10, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        queue.add(request)
    }

    /**
     * Copies each country name in list order into a simple spinner adapter, so the spinner
     * position equals the countriesList index.
     */
    private fun populateSpinnerCountries(spinnerCountry: Spinner) {
        val spinnerArray: MutableList<String> = ArrayList()
        val size = countriesList.size
        for (i in 0 until size) {
            spinnerArray.add(countriesList.get(i).countryName)
        }

        val spinnerArrayAdapter: ArrayAdapter<String> = ArrayAdapter<String>(
            this,
            android.R.layout.simple_spinner_item, spinnerArray
        )
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerCountry.setAdapter(spinnerArrayAdapter)
    }

    /**
     * Each call creates and loads a new native banner ad whose listener receives the target
     * container.
     */
    fun loadNativeBannerAd(adContainerNative: LinearLayout) {
        val nativeBannerAd = NativeBannerAd(this, getString(R.string.facebookNativeBannerAd))
        nativeBannerAd.setAdListener(NativeBannerAdLoadListener(nativeBannerAd, adContainerNative))
        nativeBannerAd.loadAd()
    }

    /**
     * Renders usersList rows, hides or shows author actions, places native banner slots and
     * triggers the next page.
     */
    inner class MessageAdapter : RecyclerView.Adapter<MessageAdapter.MessageViewHolder>() {

        /**
         * Views are looked up on each bind through the card instead of being cached in the holder.
         */
        inner class MessageViewHolder(val card: View) : RecyclerView.ViewHolder(card)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val card = LayoutInflater.from(parent.context).inflate(R.layout.message_layout, parent, false)
            return MessageViewHolder(card)
        }

        /**
         * Always the live size of the activity's list.
         */
        override fun getItemCount(): Int {
            return usersList.size
        }

        /**
         * Binding also sets click listeners, so each bind captures this row's userId, messageId
         * and name for them.
         */
        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {

            val userId = usersList[position].userId
            val messageId = usersList[position].messageId
            val name = usersList[position].name
            val sex = usersList[position].sex
            val locName = usersList[position].locName
            val messageTitle = usersList[position].messageTitle
            val messageBody = usersList[position].messageBody
            val messageDate = usersList[position].messageDate
            val countryIso = usersList[position].countryIso
            val profileImage = usersList[position].profileImage
            val age = usersList[position].age
            val locLat = usersList[position].locLat
            val locLon = usersList[position].locLon
            val chatUserType = usersList[position].chatUserType
            val chatSex = usersList[position].chatSex
            val chatAgeMin = usersList[position].chatAgeMin
            val chatAgeMax = usersList[position].chatAgeMax
            val toUserAddress = usersList[position].locName

            holder.card.findViewById<TextView>(R.id.tvMessageTitle).text = messageTitle
            holder.card.findViewById<TextView>(R.id.tvMessageBody).text = messageBody
            holder.card.findViewById<TextView>(R.id.tvUserName).text = name
            holder.card.findViewById<TextView>(R.id.tvAgeUser).text = "$age Yrs"
            holder.card.findViewById<TextView>(R.id.tvMessageDate).text = messageDate
            holder.card.findViewById<TextView>(R.id.tvUserCountry).text = countryIso

            // The banner slot shows on every fifth row except the first: positions 5, 10 and 15
            // show it, 0 to 4 do not.
            if (position % 5 != 0 || position == 0) {
                holder.card.findViewById<LinearLayout>(R.id.native_banner_container).visibility = View.GONE
            } else {
                holder.card.findViewById<LinearLayout>(R.id.native_banner_container).visibility = View.VISIBLE
                loadNativeBannerAd(holder.card.findViewById(R.id.native_banner_container))
            }

            val url = Config().baseUrl
            // Only "Male" gets the man fallback image; any other value gets the woman one. Images
            // are cut to 90 by 90 and made circular.
            if (sex == "Male") {
                Picasso.get().load(url + "images/userimages/" + profileImage).placeholder(R.drawable.progress_animation).error(R.drawable.man128).resize(90, 90).centerCrop(Gravity.CENTER).transform(CircleTransform())
                    .into(holder.card.findViewById<ImageView>(R.id.userImageView))
            } else {
                Picasso.get().load(url + "images/userimages/" + profileImage).placeholder(R.drawable.progress_animation).error(R.drawable.woman128).resize(90, 90).centerCrop(Gravity.CENTER).transform(CircleTransform())
                    .into(holder.card.findViewById<ImageView>(R.id.userImageView))
            }

            // Authors see Delete on their own posts and Chat on everyone else's.
            val userId1 = tinyDB.getInt("userId")
            if (userId == userId1) {
                holder.card.findViewById<Button>(R.id.btnStartChat).visibility = View.GONE
                holder.card.findViewById<Button>(R.id.btnDelete).visibility = View.VISIBLE
            } else {
                holder.card.findViewById<Button>(R.id.btnStartChat).visibility = View.VISIBLE
                holder.card.findViewById<Button>(R.id.btnDelete).visibility = View.GONE
            }

            // Gate for starting a chat: account state first, then not oneself, then the author's
            // age and sex limits, then the author's user type.
            holder.card.findViewById<Button>(R.id.btnStartChat).setOnClickListener {
                val premiumExpired = tinyDB.getString("premiumExpired")
                val accountType = tinyDB.getString("accountType")
                val profileImage1 = tinyDB.getString("profileImage")
                val sex1 = tinyDB.getString("sex")
                val age1 = tinyDB.getInt("myAge")
                // A "Normal" account needs a profile image, and a "VIP" account needs
                // premiumExpired "No"; anything else goes to the branch at the end.
                if ((profileImage1 != "NA" && accountType == "Normal") || (accountType == "VIP" && premiumExpired == "No")) {
                    if (tinyDB.getInt("userId") != userId) {
                        // Both bounds are inclusive: with limits 18 to 30, ages 18 and 30 pass and
                        // 31 is refused.
                        if (chatAgeMin <= age1 && chatAgeMax >= age1) {
                            if (chatSex == "All" || sex1 == chatSex) {
                                // This local accountType shadows the stored one and only says
                                // whether premium is active.
                                val accountType = if (premiumExpired == "No")
                                    "Premium"
                                else "Free"

                                // Written before startChat so the chat screen can find the
                                // recipient in tinyDB.
                                tinyDB.putInt("toUserId", userId)
                                tinyDB.putString("toUserName", name)
                                tinyDB.putDouble("toUserLat", locLat)
                                tinyDB.putDouble("toUserLon", locLon)
                                tinyDB.putString("toUserAddress", toUserAddress)

                                // A "Premium" author with a "Free" sender gets the recharge
                                // dialog; other chatUserType values start nothing.
                                if (chatUserType == "All") {
                                    startChat(userId, name)
                                } else if (chatUserType == "Premium" && accountType == "Free") {
                                    confirmRechargeChat("PREMIUM USERS", "$name Chats With PREMIUM Users Only. To Be One Of Them Recharge Your Account")
                                } else if (chatUserType == "Premium" && accountType == "Premium") {
                                    startChat(userId, name)
                                }
                            } else {
                                toastMsgShort("Chatting with $name is Restricted")
                            }
                        } else {
                            toastMsgShort("Chatting with $name is Restricted")
                        }
                    } else {
                        toastMsg("Sending message to yourself is restricted")
                    }
                } else {
                    // A "Normal" account lacking an image is sent to upload one; every other case,
                    // such as an expired VIP, gets the payment dialog.
                    if (accountType == "Normal") {
                        confirmProfileImage()
                    } else {
                        confirmPayVIP()
                    }
                }
            }

            holder.card.findViewById<ImageView>(R.id.userImageView).setOnClickListener {
                viewUser(userId)
            }

            holder.card.findViewById<Button>(R.id.btnDelete).setOnClickListener {
                // The position is read when the button is tapped, so it reflects rows removed
                // since this bind.
                confirmDeleteMsg(messageId.toString(), holder.adapterPosition)
            }

            // Paging starts when the last row is bound and at least 20 rows exist, using the last
            // row's messageId as the cursor. hasMoreMessages turns false after an empty
            // country-wide result, which stops further requests; a page already asked for is
            // not asked for again.
            if (position >= itemCount - 1 && itemCount >= 20 && hasMoreMessages && !loadingMore) {
                //load more messages
                loadingMore = true
                loadMessages(messageId, true)
            }
        }

        /**
         * On "Yes" the row is removed locally first and the server delete follows; a failed delete
         * only shows a toast.
         */
        internal fun confirmDeleteMsg(messageId: String, position: Int) {
            val alertDialog = AlertDialog.Builder(this@MessageBoardActivity)
            alertDialog.setTitle("Confirm Delete")
            alertDialog.setMessage("Are you sure you want to Delete this message?")
            alertDialog.setCancelable(false)
            alertDialog.setIcon(R.drawable.logo)
            alertDialog.setPositiveButton("Yes") { dialog, which ->
                usersList.removeAt(position)
                notifyItemRemoved(position)
                deleteMessage(messageId)
            }
            alertDialog.setNegativeButton("No") { dialog, which ->
                dialog.cancel()
            }

            val alert = alertDialog.create()
            alert.show()
        }
    }
}
