/*
 * Shows the users the signed-in user likes, loaded from the server page by page, and raises system
 * notifications for new chats. onCreate sets up the list, the action bar and ads, loads the first
 * page, then attaches a Firebase listener on the user's message node. Each change on that node
 * makes fetchUserChats post the server's chats as notifications. loadLikes fills usersList, which
 * ChatAdapter reads directly, and the adapter asks for the next page when its last row binds. Each
 * request sends the signed-in user id from TinyDB key "userId", and lifecycle methods detach and
 * reattach the Firebase listener.
 */
package com.zenbevo.tafutampenzi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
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
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_my_likes.*

import org.json.JSONArray

class PeopleILikeActivity : AppCompatActivity() {
    /**
     * Set by checkNewMessages and null until its first call, which lets onResume and the safe-call
     * removals skip work before any listener exists.
     */
    private var myReference: DatabaseReference? = null
    /**
     * Holds the attached listener so the same object can be removed later; it is only read through
     * myReference?. calls, which skip evaluating it while myReference is null.
     */
    private lateinit var messageListener: ValueEventListener
    private var mAdView: AdView? = null
    lateinit var tinyDB:TinyDB
    /**
     * Shared with ChatAdapter, which reads it for its count and rows; loadLikes appends pages to
     * it and clears it on a fresh load.
     */
    var usersList = mutableListOf<Chat>()
    /**
     * Cleared when a page comes back empty, which stops the adapter asking for more;
     * pull-to-refresh sets it back.
     */
    var hasMoreChats = true
    // True while the next page is on its way, so binding the last row again does not ask for it twice.
    var loadingMore = false
    // Added to the clock for each notification, so notifications made in the same millisecond keep their own ids.
    private var notificationCount = 0
    private lateinit var database: DatabaseReference
    //for pagination
    var currentSize = 0
    /**
     * Last fully visible row, captured before a page is appended and scrolled back to afterwards.
     */
    var scrollPosition = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_likes)
        chatsListView.setHasFixedSize(true)
        chatsListView.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL,false)
        tinyDB = TinyDB(this)
        customBar()
        initAds()
        // likeId 0 with isLoadMore false starts from the beginning and replaces whatever list is
        // shown.
        loadLikes(0,false)
        // Refresh re-enables paging before reloading, since an earlier empty page may have turned
        // it off.
        swipeRefreshChats.setOnRefreshListener {
            hasMoreChats = true
            loadLikes(0,false)
        }
        // Must run after tinyDB is set, because it reads the user id to build the node name.
        checkNewMessages()


        preventScreenShot()
    }

    private fun initAds(){
        // Offline, ads are skipped and mAdView stays null, so the let block in onDestroy does
        // nothing.
        if (isConnected()){
            MobileAds.initialize(
                this
            ) { initializationStatus ->
                mAdView = findViewById(R.id.adViewChats)
                val adRequest = AdRequest.Builder().build()
                mAdView!!.loadAd(adRequest)
                mAdView!!.adListener = object: AdListener() {
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        println("Ad Loaded")
                    }
                }
            }
        }

    }

    private fun preventScreenShot(){
        // FLAG_SECURE keeps the window out of screenshots and screen recordings and blanks it in
        // the recent-apps view.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.share_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }
    /**
     * Only action_share is handled; the call still goes on to super so other items keep their
     * default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_share -> {
                shareMe()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Sends the share_message string as plain text with ACTION_SEND, started directly rather than
     * through a chooser.
     */
    private fun shareMe(){
        val myIntent = Intent()
        val shareText = getString(R.string.share_message)
        myIntent.action = Intent.ACTION_SEND
        myIntent.putExtra(Intent.EXTRA_TEXT, shareText)
        myIntent.type = "text/plain"
        startActivity(myIntent)
    }
    /**
     * Listens on TMMessages/User<userId>, so user 42 gives node "User42". Firebase calls
     * onDataChange once on attach and again on each change, and each call asks the server for
     * chats through fetchUserChats, so every attach also triggers a query.
     */
    private fun checkNewMessages(){
        val dbName = "User" + tinyDB.getInt("userId")

        database = FirebaseDatabase.getInstance().reference

        // The listener of an earlier call is removed first, so only one ever listens.
        myReference?.removeEventListener(messageListener)
        myReference = database.child("TMMessages").child(dbName)
        messageListener = myReference!!.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                fetchUserChats(this@PeopleILikeActivity)
            }
            // Cancellation is ignored and nothing is shown to the user.
            override fun onCancelled(dbError: DatabaseError) {}
        })

    }
    /**
     * Replaces the default title with action_bar_layout and sets its tvTitle text; the !! calls
     * need a theme that provides a support action bar.
     */
    private fun customBar() {
        supportActionBar!!.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.action_bar_layout)
        val view = supportActionBar!!.customView
        view.findViewById<TextView>(R.id.tvTitle).text = "People I Like"
    }
    /**
     * True when the system reports any active network; whether the server can be reached is not
     * tested.
     */
    fun isConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo != null
    }
    /**
     * Detaching here stops notifications while the screen is not in the foreground; onResume
     * attaches again.
     */
    override fun onPause() {
        myReference?.removeEventListener(messageListener)
        super.onPause()
    }

    /**
     * The ad view is removed from its parent before it is destroyed; the cast expects it to still
     * sit in a ViewGroup.
     */
    override fun onDestroy() {
        mAdView?.let { adView ->
            (adView.parent as ViewGroup).removeView(adView)
            adView.destroy()
        }
        myReference?.removeEventListener(messageListener)
        super.onDestroy()
    }

    /**
     * Runs only once myReference is set. onCreate already called checkNewMessages, so the first
     * resume swaps that listener for a fresh one, and later resumes restore the one onPause
     * removed.
     */
    override fun onResume() {
        myReference?.let {checkNewMessages()}

        super.onResume()
    }

    private fun setRefreshingSwipeFalse(){
        if(swipeRefreshChats.isRefreshing){ swipeRefreshChats.isRefreshing = false}
    }
    private fun setRefreshingSwipeTrue(){
        if(!swipeRefreshChats.isRefreshing){ swipeRefreshChats.isRefreshing = true}
    }
    /**
     * The chosen id is stored in TinyDB under "currentUserId" before the profile screen starts;
     * the intent itself carries no extras.
     */
    internal fun viewUser(userId:Int) {
        tinyDB.putInt("currentUserId", userId)
        val intent = Intent(this, ViewUserProfileActivity::class.java)
        startActivity(intent)
    }

    /**
     * likeId is the cursor: 0 for the first page, otherwise the likeId of the last row shown. With
     * isLoadMore false the list is cleared and a new ChatAdapter is set; with true, rows are
     * appended and the view scrolls back to where it was.
     */
    private fun loadLikes(likeId:Int,isLoadMore:Boolean) {
        setRefreshingSwipeTrue()
        // Clearing first means a refresh never mixes stale rows with the new page.
        if (usersList.size > 0 && isLoadMore == false){
            usersList.clear()
            chatsListView.adapter?.notifyDataSetChanged()
        }
        val url = Config().baseUrl +
                "index.php/app/usersILike"
        val requestQueue = AppClass.requestQueue
        val stringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener<String> { response ->
                if (isLoadMore){
                    loadingMore = false
                    // A fresh ChatAdapter reads the same usersList, so this is the row count
                    // before the new page is added.
                    currentSize = ChatAdapter().itemCount
                    // Captured before appending so that scrollToPosition below can return the user
                    // to the same row after notifyDataSetChanged.
                    scrollPosition = (chatsListView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                }
                try {

                    val jsonArray = JSONArray(response)
                    val size = jsonArray.length()
                    if (size>0){
                        // A missing key or wrong type throws out of this loop into the catch
                        // below; rows added before the failure stay in usersList, but no adapter
                        // update runs.
                        for (i in 0..size - 1) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val chatId = jsonObject.getInt("likeId")
                            val userName = jsonObject.getString("userName")
                            val profilePic = jsonObject.getString("profilePic")
                            val theUserId = jsonObject.getInt("theUserId")
                            val lastUpdate = jsonObject.getString("lastUpdate")
                            val locLat = jsonObject.getDouble("locLat")
                            val locLon = jsonObject.getDouble("locLon")
                            val locName = jsonObject.getString("locName")
                            usersList.add(Chat(chatId, userName, profilePic, theUserId, lastUpdate, locLat, locLon,locName))
                        }

                        if (isLoadMore == false) {
                            // A new adapter for a fresh load shows the list from the top.
                            chatsListView.adapter = ChatAdapter()
                        }
                        if (isLoadMore){
                            chatsListView.adapter?.notifyDataSetChanged()
                            chatsListView.scrollToPosition(scrollPosition)
                        }

                    }else{
                        // An empty reply ends paging, and on a first page it also leaves the
                        // cleared list empty.
                        toastMsg("No Likes Found")
                        hasMoreChats = false
                    }
                    setRefreshingSwipeFalse()
                } catch (e: Exception) {
                    toastMsg("Error loading likes, try again")
                    setRefreshingSwipeFalse()
                }
            },
            Response.ErrorListener {
                // Resetting the flag lets the next bind of the last row ask for the same page
                // again.
                if (isLoadMore) loadingMore = false
                toastMsg("Try to Reload again")
                setRefreshingSwipeFalse()
            }) {
            // Volley sends these as form fields of the POST.
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params.put("likeId", likeId.toString())
                params.put("userId", tinyDB.getInt("userId").toString())
                return params
            }
        }
        // The first attempt times out after 50000 ms, with up to 10 retries and the timeout
        // growing by Volley's default multiplier on each retry.
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                50000,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        requestQueue.add(stringRequest)
    }

    private fun toastMsgShort(msg:String) = Toast.makeText(this,msg, Toast.LENGTH_SHORT).show()
    /**
     * Returns the last space-separated word, skipping trailing empty pieces: "Nairobi Kenya "
     * splits to ["Nairobi", "Kenya", ""], lastWithText is 1, so the result is "Kenya". A non-blank
     * input always has a non-empty piece, so last() never meets an empty list; blank input gives
     * "USA".
     */
    private fun getCountry(myLocation:String):String{
        val myCountry:String
        if(myLocation.isNotBlank()){
            val split = myLocation.split(" ")
            val lastWithText = split.indexOfLast { it.isNotEmpty() }
            val withoutBlanks = if (lastWithText >= 0) split.take(lastWithText + 1) else emptyList<String>()
            myCountry = withoutBlanks.last()
        }else{
            myCountry = "USA"
        }
        return myCountry
    }

    /**
     * Inner, so it reads usersList and calls viewUser and loadLikes on the activity; every
     * instance shows the same list.
     */
    inner class ChatAdapter : RecyclerView.Adapter<ChatAdapter.MessageViewHolder>() {

        inner class MessageViewHolder(val card: View) :
            RecyclerView.ViewHolder(card) {}

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.chat_list_item, parent, false)
            return MessageViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return usersList.size
        }

        override fun onBindViewHolder(messageHolder: MessageViewHolder, position: Int) {
            val chat = usersList.get(position)
            val chatId = chat.chatId
            val userName = chat.userName
            val profilePic = chat.profilePic
            val theUserId = chat.theUserId
            val lastUpdate = chat.lastUpdate
            messageHolder.card.findViewById<TextView>(R.id.tvUserName).text = userName
            messageHolder.card.findViewById<TextView>(R.id.tvChatDate).text = lastUpdate

            val config = Config()
            // Loads images/userimages/<profilePic> from the base URL as a 50x50 circle, with a
            // progress placeholder and the launcher icon on failure.
            Picasso.get().load(config.baseUrl + "images/userimages/" + profilePic)
                .placeholder(R.drawable.progress_animation)
                .resize(50,50)
                .error(R.mipmap.ic_launcher_round)
                .centerCrop(Gravity.CENTER)
                .transform(CircleTransform())
                .into(messageHolder.card.findViewById<ImageView>(R.id.imgProfilePic))


            messageHolder.card.setOnClickListener {
                viewUser(theUserId)

            }

            // Reaching the last row of a full page loads the next page
            if (position >= itemCount - 1 && itemCount >= 20 && hasMoreChats && !loadingMore) {
                // With 20 rows, binding position 19 passes that row's likeId as the cursor;
                // loadingMore blocks a second request until the reply or the error listener clears
                // it.
                loadingMore = true
                loadLikes(chatId,true)
            }
        }


    }

    private fun toastMsg(msg:String) = Toast.makeText(this,msg, Toast.LENGTH_SHORT).show()



    /**
     * Posts the user id to userChats and raises one notification per object in the reply, each
     * opening this activity on tap. Network errors and parse failures are swallowed, so nothing is
     * shown then.
     */
    private fun fetchUserChats(context: Context) {
        val tinyDB = TinyDB(context)
        val url = Config().baseUrl +
                "index.php/app/userChats"
        val requestQueue = AppClass.requestQueue
        val stringRequest = object : StringRequest(
            Method.POST, url,
            Response.Listener<String> { response ->
                try {
                    val jsonArray = JSONArray(response)
                    val size = jsonArray.length()
                    if (size>0){
                        for (i in 0..size - 1) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            val fromUserId = jsonObject.getInt("fromUserId")
                            val fromUserName = jsonObject.getString("fromUserName")
                            // Each item gets its own notification id from notificationMessage, so
                            // several messages stack instead of replacing each other.
                            notificationMessage("NEW CHAT",fromUserName+" Sent you message", Intent(context,PeopleILikeActivity::class.java),context)
                        }

                    }
                } catch (e: Exception) {
                }
            },
            Response.ErrorListener {
            }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params.put("userId", tinyDB.getInt("userId").toString())
                return params
            }
        }
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                50000,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        requestQueue.add(stringRequest)
    }

    private fun notificationMessage(title: String, msg: String, intent: Intent, context: Context) {
        val largeIcon = BitmapFactory.decodeResource(context.resources, R.drawable.logo)
        // Millisecond time plus a rising counter, cut to Int by toInt, which keeps the low 32 bits
        // and can be negative. The same id is the PendingIntent request code, keeping each tap
        // intent separate.
        val notificationId = (System.currentTimeMillis() + notificationCount++).toInt()

        val contentIntent = PendingIntent.getActivity(context,
            notificationId, intent, 0)

        val bigText = NotificationCompat.BigTextStyle()
            .bigText(msg)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From API 26 a notification needs a channel, so "TM" is created and named on the builder;
        // the older branch sets no channel.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager)
            NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setChannelId("TM")
                .setContentText(msg)
                .setStyle(bigText)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
        } else {
            NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(bigText)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
        }

        // Posting under a fresh id adds a notification rather than updating an earlier one.
        notificationManager.notify(
            notificationId,
            builder.build()
        )

    }

    /**
     * Called before each notification on API 26 and up; creating a channel whose id already exists
     * keeps the user's changed settings, such as importance. The vibration pattern is no delay,
     * then 100 ms.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun createChannel(notificationManager: NotificationManager) {
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel("TM", "TM", importance)
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.enableVibration(true)
        channel.vibrationPattern = longArrayOf(0L, 100L)
        notificationManager.createNotificationChannel(channel)

    }
    /**
     * Same parsing as getCountry, applied to the "myLocation" value in TinyDB.
     */
    private fun myCountry():String{
        val myLocation = tinyDB.getString("myLocation")
        val myCountry:String
        if(myLocation.isNotBlank()){
            val split = myLocation.split(" ")
            val lastWithText = split.indexOfLast { it.isNotEmpty() }
            val withoutBlanks = if (lastWithText >= 0) split.take(lastWithText + 1) else emptyList<String>()
            myCountry = withoutBlanks.last()
        }else{
            myCountry = "USA"
        }
        return myCountry
    }

    /**
     * Posts the user id to recordReward. Every field is read before the status is checked, so a
     * missing key in any entry lands in the catch with the failure toast. On "SUCCESS" the
     * returned account fields overwrite the stored profile in TinyDB, including userId, which
     * later requests send.
     */
    private fun sendRewardToServer(){
        toastMsg("Processing Your Reward. Wait..")
        val url = Config().baseUrl +
                "index.php/app/recordReward"
        val requestQueue = AppClass.requestQueue
        val stringRequest = object : StringRequest(
            Request.Method.POST, url,
            Response.Listener<String> { response ->
                try {
                    val array = JSONArray(response)
                    val size = array.length()
                    if (size > 0) {
                        for (i in 0..size - 1) {
                            val data = array.getJSONObject(i)
                            val userId = data.getInt("userId")
                            val dobYear = data.getInt("dobYear")
                            val status = data.getString("status")
                            val message = data.getString("message")
                            val name = data.getString("name")
                            val profileImage = data.getString("profileImage")
                            val emailAddress = data.getString("emailAddress")

                            val payRef = data.getString("payRef")
                            val premiumExpired = data.getString("premiumExpired")
                            val accountType = data.getString("accountType")
                            val sex = data.getString("sex")
                            val premiumExpireDate = data.getString("premiumExpireDate")

                            // Both non-success branches show the same failure message.
                            when (status) {
                                "SUCCESS" -> {
                                    tinyDB.putInt("userId", userId)
                                    tinyDB.putInt("dobYear", dobYear)
                                    tinyDB.putString("payReference", payRef)
                                    tinyDB.putString("sex", sex)
                                    tinyDB.putString("premiumExpired", premiumExpired)
                                    tinyDB.putString("accountType", accountType)
                                    tinyDB.putString("premiumExpireDate", premiumExpireDate)
                                    tinyDB.putString("profileImage", profileImage)
                                    tinyDB.putString("emailAddress", emailAddress)
                                    tinyDB.putString("name", name)
                                    toastMsgShort("Rewarded Successfully")
                                }
                                "NOT_FOUND" -> toastMsgShort("Failed to Process Reward, try Again")
                                else -> toastMsgShort("Failed to Process Reward, try Again")
                            }
                        }

                    } else {
                        toastMsgShort("Failed to Process Reward, try Again")
                    }
                } catch (e: Exception) {
                    toastMsgShort("Failed to Process Reward, try Again")
                }
            },
            Response.ErrorListener {
                toastMsgShort("Failed to Process Reward, try Again")

            }) {
            override fun getParams(): Map<String, String> {
                val params = HashMap<String, String>()
                params.put("userId", tinyDB.getInt("userId").toString())

                return params
            }
        }
        stringRequest.setRetryPolicy(
            DefaultRetryPolicy(
                50000,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
        )
        requestQueue.add(stringRequest)

    }


}
