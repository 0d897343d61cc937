/*
 * Shows the users who liked the signed-in user as a paged list fetched by form POST through
 * Volley, with pull-to-refresh and scroll-to-load-more. loadLikes fills usersList, and the inner
 * ChatAdapter reads that list directly. When the last row of a list of at least 20 rows is bound,
 * the next page is requested using that row's like id, guarded by loadingMore and hasMoreChats.
 * Separately, a Firebase value listener on the user's message node triggers a chats request that
 * raises one local notification per returned item. The listener is attached in onCreate, detached
 * in onPause and onDestroy, and replaced in onResume.
 */
package com.zenbevo.tafutampenzi

import android.annotation.TargetApi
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

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_my_likes.*

import org.json.JSONArray

class MyLikesActivity : AppCompatActivity() {

    /**
     * Backs every list row. ChatAdapter indexes it by position, so each change here is followed by
     * an adapter notify or a new adapter.
     */
    var usersList = mutableListOf<Chat>()
    /**
     * Row count taken at the start of a load-more reply, before that page's rows are appended.
     */
    var currentSize = 0
    /**
     * Last fully visible row, recorded before a load-more page is appended and scrolled back to
     * afterwards.
     */
    var scrollPosition = 0
    /**
     * Becomes false when any page comes back empty and stops paging until pull-to-refresh sets it
     * back to true.
     */
    var hasMoreChats = true
    // True while the next page is on its way, so binding the last row again does not ask for it twice.
    var loadingMore = false
    // Added to the clock for each notification, so notifications made in the same millisecond keep their own ids.
    private var notificationCount = 0

    /**
     * Must exist before loadLikes or checkNewMessages run, because both read userId from it.
     */
    lateinit var tinyDB: TinyDB
    private lateinit var database: DatabaseReference
    /**
     * Set only inside the MobileAds init callback, so it stays null when there was no network.
     */
    private var mAdView: AdView? = null
    /**
     * Replaced on every checkNewMessages call; the previous instance is detached through
     * myReference first.
     */
    private lateinit var messageListener: ValueEventListener
    /**
     * Null until the first checkNewMessages call; onResume, onPause and onDestroy use that null to
     * tell whether a listener exists.
     */
    private var myReference: DatabaseReference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_likes)
        chatsListView.setHasFixedSize(true)
        // The load-more path casts this back to LinearLayoutManager, so it has to stay this type.
        chatsListView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        tinyDB = TinyDB(this)
        customBar()
        initAds()
        // Id 0 asks for the first page; later pages send the last row's like id instead.
        loadLikes(0, false)

        swipeRefreshChats.setOnRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                //Reload data to display
                hasMoreChats = true
                // hasMoreChats is reset just above, because an empty earlier page would otherwise
                // stop paging for good.
                loadLikes(0, false)
            }
        })

        // A Firebase value listener fires once at once with the node's current data, so a chats
        // check runs immediately on start.
        checkNewMessages()
        preventScreenShot()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // super.onBackPressed already finishes this screen. When MainActivity.active is false, a
        // MainActivity is started as well.
        if (!MainActivity.active) {
            val goToMain = Intent(this, MainActivity::class.java)
            startActivity(goToMain)
        }
        finish()
    }

    private fun initAds() {
        // With no active network, ads are never initialised and mAdView stays null.
        if (isConnected()) {
            MobileAds.initialize(this,
                OnInitializationCompleteListener { // Initialization complete
                    mAdView = findViewById<AdView>(R.id.adViewChats)
                    val adRequest = AdRequest.Builder().build()
                    mAdView!!.loadAd(adRequest)
                    mAdView!!.setAdListener(object : AdListener() {
                        //An adListener binds events that should happen when an ad is displayed on this screen
                        override fun onAdLoaded() {
                            super.onAdLoaded()
                            println("Ad Loaded")
                        }
                    })
                })
        }
    }

    private fun preventScreenShot() {
        // FLAG_SECURE blocks screenshots and screen recording of this window and blanks it in the
        // recent-apps view.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.share_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    //Adding the share option to our menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_share -> shareMe()
        }
        return super.onOptionsItemSelected(item)
    }

    //Creating an intent to open the phone's share module and share the app's message to other apps
    private fun shareMe() {
        val sendIntent: Intent = Intent().apply {
            var messageToShare = getString(R.string.share_message)
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, messageToShare)
            type = "text/plain"
        }

        startActivity(sendIntent)

    }

    private fun checkNewMessages() {
        // The node key is "User" plus the stored id; for example, userId 42 listens on
        // TMMessages/User42.
        val dbName = "User" + tinyDB.getInt("userId")
        database = FirebaseDatabase.getInstance().reference
        // The listener of an earlier call is removed first, so only one ever listens.
        myReference?.removeEventListener(messageListener)
        myReference = database.child("TMMessages").child(dbName)
        // Any data change under the node, not only a new message, triggers a full chats request.
        messageListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                fetchUserChats(this@MyLikesActivity)
            }

            // Cancellation is ignored, so a denied read simply stops further updates.
            override fun onCancelled(dbError: DatabaseError) {}
        }
        myReference!!.addValueEventListener(messageListener)
    }

    private fun customBar() {
        // Each !! throws if the theme provides no action bar.
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.action_bar_layout)

        val customView: View = supportActionBar!!.customView
        val mActionBarTitle = customView.findViewById<TextView>(R.id.tvTitle)
        mActionBarTitle.text = getString(R.string.my_likes)
    }

    fun isConnected(): Boolean {
        val cm =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the presence of an active network is checked; its connected state is not read.
        val activeNetwork = cm.activeNetworkInfo
        return activeNetwork != null
    }

    override fun onDestroy() {
        // mAdView is non-null only after ad initialisation. It is removed from its parent before
        // being destroyed.
        if (mAdView != null) {
            (mAdView!!.parent as ViewGroup).removeView(mAdView)
            mAdView!!.destroy()
        }
        if (myReference != null) {
            // Detaching here stops Firebase from calling back into the finished activity.
            myReference!!.removeEventListener(messageListener)
        }
        super.onDestroy()
    }

    override fun onResume() {
        // onCreate already set myReference, so even the first resume replaces the listener. Each
        // later resume re-attaches what onPause removed and triggers a fresh chats check.
        if (myReference != null) {
            checkNewMessages()
        }
        super.onResume()
    }

    override fun onPause() {
        // While paused no listener is attached, so no chat notifications come from this screen in
        // the background.
        if (myReference != null) {
            myReference!!.removeEventListener(messageListener)
        }
        super.onPause()
    }

    private fun setRefreshingSwipeFalse() {
        // Only changes the spinner when it is currently showing.
        if (swipeRefreshChats.isRefreshing) {
            swipeRefreshChats.isRefreshing = false
        }
    }

    private fun setRefreshingSwipeTrue() {
        // Only starts the spinner when it is not already showing.
        if (!swipeRefreshChats.isRefreshing) {
            swipeRefreshChats.isRefreshing = true
        }
    }

    fun viewUser(userId: Int) {
        // The id reaches the profile screen only through TinyDB under currentUserId; the intent
        // carries no extras.
        tinyDB.putInt("currentUserId", userId)
        val goToViewUser = Intent(this, ViewUserProfileActivity::class.java)
        startActivity(goToViewUser)
    }

    private fun loadLikes(id: Int, loadMore: Boolean) {
        // Every reply path, including errors, turns this spinner off again.
        setRefreshingSwipeTrue()
        // On a fresh load, old rows are dropped at once and the adapter is told, so the list stays
        // empty until the reply arrives.
        if (usersList.size > 0 && !loadMore) {
            usersList.clear()
            chatsListView.adapter?.notifyDataSetChanged()
        }
        val config: Config = Config()
        val url = config.baseUrl + "index.php/app/usersLikesMe"

        val requestQueue = AppClass.requestQueue
        // getParams below sends likeId as the paging cursor together with the signed-in user's id.
        val stringRequest: StringRequest = object : StringRequest(Request.Method.POST, url,
            Response.Listener<String> { response ->
                println("RESULT_LIKES: $response")
                if (loadMore) {
                    // Cleared as soon as any reply arrives, even one that later fails to parse.
                    loadingMore = false
                    // ChatAdapter is inner, so a new instance's itemCount is just usersList.size
                    // before this page is appended.
                    currentSize = ChatAdapter().itemCount
                    val layoutManager: LinearLayoutManager =
                        chatsListView.layoutManager as LinearLayoutManager
                    // For example, if rows 12 to 19 are fully visible, this records 19, and the
                    // list returns to row 19 after the page is added.
                    scrollPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                }
                try {
                    // A reply that is not a JSON array, or a row missing any field read below,
                    // throws into the catch and shows the error toast.
                    val jsonArray = JSONArray(response)
                    val arraySize = jsonArray.length()
                    if (arraySize > 0) {
                        for (i in 0 until arraySize) {
                            val jsonObject = jsonArray.getJSONObject(i)
                            // The server's likeId becomes chatId, which is sent back as the cursor
                            // when the next page is requested.
                            val chatId = jsonObject.getInt("likeId")
                            val userName = jsonObject.getString("userName")
                            val profilePic = jsonObject.getString("profilePic")
                            val theUserId = jsonObject.getInt("theUserId")
                                val lastUpdate = jsonObject.getString("lastUpdate")
                            val locLat = jsonObject.getDouble("locLat")
                            val locLon = jsonObject.getDouble("locLon")
                            val locName = jsonObject.getString("locName")
                            usersList.add(
                                Chat(
                                    chatId,
                                    userName,
                                    profilePic,
                                    theUserId,
                                    lastUpdate,
                                    locLat,
                                    locLon,
                                    locName
                                )
                            )
                        }
                        if (!loadMore) {
                            // A fresh load installs a new adapter instead of notifying the old
                            // one.
                            chatsListView.adapter = ChatAdapter()
                        }
                        if (loadMore) {
                            chatsListView.adapter?.notifyDataSetChanged()
                            chatsListView.scrollToPosition(scrollPosition)
                        }
                    } else {
                        // An empty page ends paging, on the first load as well as on later ones.
                        toastMsg("No Likes Found")
                        hasMoreChats = false
                    }
                    setRefreshingSwipeFalse()
                } catch (je: Exception) {
                    //Toast fetching error
                    toastMsg("Error loading likes, try again")
                    setRefreshingSwipeFalse()
                }
            },
            Response.ErrorListener { error -> //Toast there was an error
                if (loadMore) loadingMore = false
                // loadingMore was reset just above, so binding the last row again can ask for the
                // same page once more.
                toastMsg("Try to Reload again")
                setRefreshingSwipeFalse()
            }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["likeId"] = id.toString()
                params["userId"] = tinyDB.getInt("userId").toString()
                return params
            }
        }
        // Each attempt waits up to 50 seconds, with up to 10 retries. The timeout grows by the
        // backoff multiplier on each retry.
        val socketTimeout = 50000 //50 seconds
        val policy: RetryPolicy = DefaultRetryPolicy(
            socketTimeout,
            10,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        stringRequest.retryPolicy = policy
        requestQueue.add(stringRequest)
    }

    private fun toastMsg(msg: String) {
        Toast.makeText(this@MyLikesActivity, msg, Toast.LENGTH_SHORT).show()
    }

    private fun fetchUserChats(context: Context) {
        // A separate TinyDB is built from the passed context just to read userId.
        val tinyDB = TinyDB(context)
        var config: Config = Config()
        val url = config.baseUrl + "index.php/app/userChats"
        val requestQueue = AppClass.requestQueue
        val stringRequest = object :
            StringRequest(Request.Method.POST, url,
                Response.Listener<String> { response ->
                    try {
                        val jsonArray = JSONArray(response)
                        val arraySize = jsonArray.length()
                        if (arraySize > 0) {
                            for (i in 0 until arraySize) {
                                val jsonObject = jsonArray.getJSONObject(i)
                                // The value is discarded, but a missing fromUserId still throws
                                // and ends the loop in the empty catch.
                                jsonObject.getInt("fromUserId")
                                val fromUserName = jsonObject.getString("fromUserName")
                                // One notification per array element; tapping any of them opens
                                // this screen.
                                notificationMessage("NEW CHAT", "$fromUserName Sent you message", Intent(
                                    context,
                                    MyLikesActivity::class.java
                                ), context)
                            }
                        }
                    } catch (je: Exception) {
                    }
                },
                Response.ErrorListener {
                }) {
            @Throws(AuthFailureError::class)
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> =
                    HashMap()
                params["userId"] = tinyDB.getInt("userId").toString()
                return params
            }
        }
        // Same timeout and retry settings as loadLikes.
        val socketTimeout = 50000 //50 seconds
        val policy: RetryPolicy = DefaultRetryPolicy(
            socketTimeout,
            10,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        stringRequest.retryPolicy = policy
        requestQueue.add(stringRequest)
    }

    private fun notificationMessage(title: String, msg: String, intent: Intent, context: Context) {
        val icon = BitmapFactory.decodeResource(
            context.resources,
            R.drawable.logo
        )
        // The clock plus the counter is cut to its low 32 bits by toInt. The result is also the
        // PendingIntent request code, so each notification gets its own PendingIntent.
        val notificationId = (System.currentTimeMillis() + notificationCount++).toInt()
        val pIntent = PendingIntent.getActivity(context, notificationId, intent, 0)
        val bigTextStyle = NotificationCompat.BigTextStyle()
            .bigText(msg)
        var builder: NotificationCompat.Builder
        val channelId = "TM"
        val notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // From Android O a channel is required. createChannel runs every time, and re-creating an
        // existing channel id does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(notificationManager)
            builder = NotificationCompat.Builder(
                context
            )
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setChannelId(channelId)
                .setContentText(msg)
                .setStyle(bigTextStyle)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
        } else {
            // Older versions build the same notification without a channel id.
            builder = NotificationCompat.Builder(
                context
            )
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(icon)
                .setContentTitle(title)
                .setContentText(msg)
                .setStyle(bigTextStyle)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setContentIntent(pIntent)
        }
        notificationManager.notify(notificationId, builder.build())
    }

    @TargetApi(Build.VERSION_CODES.O)
    fun createChannel(notificationManager: NotificationManager) {
        // Channel id and visible name are both "TM", matching channelId in notificationMessage.
        val name: String = "TM"
        // High importance lets these notifications appear as heads-up banners.
        val importance = NotificationManager.IMPORTANCE_HIGH
        val mChannel = NotificationChannel("TM", name, importance)
        mChannel.enableLights(true)
        // Sets the notification light color for notifications posted to this channel
        mChannel.lightColor = Color.RED
        mChannel.enableVibration(true)
        // The pattern waits 0 ms, then vibrates for 100 ms.
        mChannel.vibrationPattern =
            longArrayOf(0, 100)
        notificationManager.createNotificationChannel(mChannel)
    }

    /**
     * Keeps no copy of the rows; every count and bind reads the activity's usersList.
     */
    inner class ChatAdapter :
        RecyclerView.Adapter<ChatAdapter.MessageViewHolder>() {

        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val chat = usersList[position]
            val chatId = chat.chatId
            val userName = chat.userName
            val profilePic = chat.profilePic
            val theUserId = chat.theUserId
            val lastUpdate = chat.lastUpdate
            holder.card.findViewById<TextView>(R.id.tvUserName).text = userName
            holder.card.findViewById<TextView>(R.id.tvChatDate).text = lastUpdate
            val config = Config()
            // Loads baseUrl + images/userimages/ + the file name, cropped to 50x50 and drawn as a
            // circle. A progress animation shows while loading, and the round launcher icon
            // appears on failure.
            Picasso.get().load(config.baseUrl + "images/userimages/" + profilePic)
                .placeholder(R.drawable.progress_animation)
                .resize(50, 50)
                .error(R.mipmap.ic_launcher_round)
                .centerCrop(Gravity.CENTER)
                .transform(CircleTransform())
                .into(holder.card.findViewById<ImageView>(R.id.imgProfilePic))
            // The listener is set again on every bind, so a recycled card opens the user of its
            // current row.
            holder.card.setOnClickListener {
                viewUser(theUserId)
            }
            // Paging needs the last row bound and at least 20 rows. With 20 rows, binding position
            // 19 requests more using row 19's id; a list of 15 rows never pages.
            if (position >= itemCount - 1 && itemCount >= 20) {
                //here we load more chats
                if (hasMoreChats && !loadingMore) {
                    // Set before the request, so rebinding the last row while the page loads does
                    // not queue a duplicate.
                    loadingMore = true
                    loadLikes(chatId, true)
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): MessageViewHolder {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.chat_list_item, parent, false)
            return MessageViewHolder(view)
        }

        override fun getItemCount(): Int {
            return usersList.size
        }

        inner class MessageViewHolder(
            val card: View
        ) : RecyclerView.ViewHolder(card)
    }
}
