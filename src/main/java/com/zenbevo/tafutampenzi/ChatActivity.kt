/*
 * Runs the chat screen between the signed-in user and one other user, whose ids, name and flags
 * are read from TinyDB. A message is pushed twice to Firebase, once to each user's copy of the
 * conversation. chatMessageListener stays attached to this user's copy from onCreate to onDestroy,
 * and ChatAdapter draws messagesList. Volley POST requests check the chat state, record a sent
 * chat, fetch the last-seen text, report users and fetch call tokens; a call then sends an FCM
 * message and opens CallActivity. Images are picked, uploaded as multipart requests whose events
 * come back through the UploadStatusDelegate overrides, announced as a text message, and cached in
 * app-private storage when shown.
 */
package com.zenbevo.tafutampenzi

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.util.Linkify
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.github.chrisbanes.photoview.PhotoView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID

import kotlinx.android.synthetic.main.activity_chat.*

import net.gotev.uploadservice.MultipartUploadRequest
import net.gotev.uploadservice.ServerResponse
import net.gotev.uploadservice.UploadInfo
import net.gotev.uploadservice.UploadNotificationConfig
import net.gotev.uploadservice.UploadServiceSingleBroadcastReceiver
import net.gotev.uploadservice.UploadStatusDelegate

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own UploadStatusDelegate: the receiver created in onCreate passes progress,
 * completion, error and cancel events for the current image upload to the four overrides near the
 * end of the class.
 */
class ChatActivity : AppCompatActivity(), UploadStatusDelegate {

    /**
     * Audience Network banner, created in initFbAds and placed inside banner_container.
     */
    private var adView: AdView? = null
    private var mAdView: com.google.android.gms.ads.AdView? = null
    internal var countReceivedMessages = 0
    private var countSent = 0
    internal var countMyMessages = 0
    internal lateinit var toReference: DatabaseReference
    internal var myReference:DatabaseReference? = null
    private lateinit var database: DatabaseReference
    /**
     * Backing list for ChatAdapter, read by position on every bind, so each change must be
     * followed by a notify call on the adapter, as messageListener and confirmDeleteMsg do.
     */
    var messagesList = arrayListOf<MessageObject>()
    /**
     * Starts true and is set to false by confirmRechargeGlobal.
     */
    var continueSending = true
    var scrollPosition = 0
    /**
     * Request code for the call permissions (record audio, modify audio settings, camera), matched
     * in onRequestPermissionsResult.
     */
    val REQUEST_CODE = 111
    /**
     * Content URI of the picked image, set in onActivityResult and read by sendImage.
     */
    private var filePath: Uri? = null
    // Picasso holds its targets weakly; these keep each chat image's target while the chat is open.
    private val imageTargets = ArrayList<Target>()
    /**
     * Request code given to the image chooser and checked again in onActivityResult.
     */
    val PICK_IMGONE_REQUEST = 111
    /**
     * Assigned first in onCreate because customBar, which runs next, already reads the other
     * user's name and id from it.
     */
    lateinit var tinyDB:TinyDB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tinyDB = TinyDB(this)
        customBar()
        setContentView(R.layout.activity_chat)
        chatsListView.setHasFixedSize(true)
         val mLayoutManager = LinearLayoutManager(this@ChatActivity)
        chatsListView.layoutManager = mLayoutManager
        // The receiver reports to this activity; onResume registers it and onPause unregisters it,
        // so it must exist before the first onResume.
        uploadReceiver = UploadServiceSingleBroadcastReceiver(this)
        //getting db reference
         database = FirebaseDatabase.getInstance().reference
         // Path segments are "User" plus the stored id, so userId 5 and toUserId 9 give "User5"
         // and "User9".
         val userId = "User${tinyDB.getInt("userId")}"
        val toUser = "User${tinyDB.getInt("toUserId")}"
         // Each side keeps its own copy: with the ids above, toReference is
         // TMMessages/User9/User5, the other user's copy, and myReference is
         // TMMessages/User5/User9, this user's copy.
         toReference = database.child("TMMessages").child(toUser).child(userId)
         myReference = database.child("TMMessages").child(userId).child(toUser)
        // chatMessageListener is a property set up when the activity is constructed, so it already
        // exists here; onDestroy detaches the same instance.
        myReference!!.addChildEventListener(chatMessageListener)

        // Picking an image goes through the storage permission check first, which then leads to
        // takeImage.
        btnSendImage.setOnClickListener {
            requestPermsStorage()
        }

        initFbAds()

        // Runs asynchronously and sets oldChat only when the server answers.
        checkChat()

        chatsListView.adapter = ChatAdapter()
    }
    /**
     * Creates a 50dp-high banner with the placement id from string resources, adds it to
     * banner_container and starts loading it.
     */
    private fun initFbAds() {
        adView = AdView(this, getString(R.string.facebookBannerId), AdSize.BANNER_HEIGHT_50)
        banner_container.addView(adView)
        adView!!.loadAd()
    }

    /**
     * Shown by sendMessageToFirebaseDb when noImageLimitReached is "Yes". Back and outside touches
     * cannot close it, so the user must either open EditImagesActivity or leave the chat, because
     * the negative button calls finish().
     */
    private fun confirmImages() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Profile Photos")
        builder.setMessage("Upload your profile photos to continue chatting?")
        builder.setCancelable(false)
        builder.setIcon(R.drawable.logo)

        builder.setPositiveButton("Yes, Upload") { _, _ ->

            val intent = Intent(this, EditImagesActivity::class.java)
            startActivity(intent)

        }
        builder.setNegativeButton("No, End Chat") { dialog, _ ->
            dialog.cancel()
            finish()

        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * FLAG_SECURE keeps the window's content out of screenshots and off non-secure displays.
     */
    private fun preventScreenShot() {
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
    }

    /**
     * Detaches the listener instance added in onCreate, so Firebase stops delivering chat events
     * to this destroyed activity.
     */
    override fun onDestroy() {
        if (myReference!=null){
            myReference!!.removeEventListener(chatMessageListener)
        }
        super.onDestroy()
    }
    /**
     * Replaces the action bar with a custom layout. The title is the other user's name from
     * TinyDB, and the last-seen line is filled later by userLastSeen. Tapping the logo or the name
     * opens that user's profile.
     */
    private fun customBar(){
        supportActionBar!!.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM)
        supportActionBar!!.setDisplayShowCustomEnabled(true)
        supportActionBar!!.setCustomView(R.layout.action_bar_layout_chat)
        val v = supportActionBar!!.customView
        val tvTitle = v.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = tinyDB.getString("toUserName")
        val tvLastSeenUser = v.findViewById<TextView>(R.id.tvLastSeenUser)
        userLastSeen(tvLastSeenUser)
        val imgLogo = v.findViewById<ImageView>(R.id.imgLogo)
        imgLogo.setOnClickListener {
            viewUser()
        }
        tvTitle.setOnClickListener {
            viewUser()
        }

    }

    /**
     * Passes the profile id through TinyDB as currentUserId rather than as an intent extra, then
     * starts ViewUserProfileActivity.
     */
    private fun viewUser(){
        tinyDB.putInt("currentUserId",tinyDB.getInt("toUserId"))
        val intent = Intent(this,ViewUserProfileActivity::class.java)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.chat_menu, menu)
        return super.onCreateOptionsMenu(menu)
    }
    /**
     * A call needs a callCredits balance above 0.0, and a missing value counts as 0.0; otherwise
     * the top-up dialog opens. Every item still returns the superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.action_call -> {
                if (tinyDB.getDouble("callCredits",0.0)>0.0){
                    requestPerms()

                }else{
                    confirmRechargeTopUp("Top Up","You Have 0 Credits For Live talk Consider Topping Up")
                }
            }
            R.id.action_share -> {
                shareMe()
            }
            R.id.action_block -> {
                blockUser()
            }
        }
        return super.onOptionsItemSelected(item)
    }
    /**
     * Returns the last space-separated word of a location, or "USA" when the location is blank.
     * Trailing empty pieces are dropped first, so "Kampala Uganda " splits into [Kampala, Uganda,
     * ""] and still gives "Uganda".
     */
    private fun getCountry(myLocation:String):String{
        val result: String = if (myLocation.isBlank()) {"USA"} else {
            myLocation.split(" ".toRegex())
                    .dropLastWhile { it.isEmpty() }
                    .toTypedArray().last()

        }
        return result
    }
    /**
     * Top-up dialog for call credits. Its button sets topUpType to "Call" in TinyDB and then opens
     * PremiumPackageActivity; Close only dismisses it.
     */
    private fun confirmRechargeTopUp(title:String, msg:String){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(msg)
        builder.setCancelable(false)
        builder.setIcon(R.drawable.logo)
        builder.setPositiveButton("Top Up") { _, _ ->
            tinyDB.putString("topUpType","Call")
            val myLocation = tinyDB.getString("myLocation")
            goToStorePayments()
        }
        builder.setNeutralButton("Close") { dialog, _ ->
            dialog.dismiss()
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
    private fun goToStorePayments(){
        val intent = Intent(this,PremiumPackageActivity::class.java)
        startActivity(intent)
    }
    /**
     * Full-screen report dialog that only its own buttons can close. The reason is read when the
     * user submits it: it must be non-blank and at least 16 characters long, spaces included.
     * Otherwise a toast explains the problem and the dialog stays open.
     */
    @SuppressLint("InflateParams")
    private fun blockUser() {
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Light_NoTitleBar)
        val layout = layoutInflater.inflate(R.layout.report_user_layout, null)
        builder.setView(layout)
        builder.setCancelable(false)
        val customDialog = builder.create()
        customDialog.setTitle("Block And Report")
        customDialog.setIcon(R.drawable.blockuser)
        customDialog.show()

        val btnSendReport = layout.findViewById<Button>(R.id.btnSendReport)
        val btnCancelReport = layout.findViewById<Button>(R.id.btnCancelReport)
        btnSendReport.setOnClickListener {
            val editTextReason = layout.findViewById<EditText>(R.id.editTextReason)
            val reason = editTextReason.text.toString()
            if (reason.isNotBlank()){
                // A 16-character reason passes; a 15-character one shows the length toast.
                if (reason.length>=16){
                    sendReportedUser(reason)
                    customDialog.dismiss()
                }else{
                    toastMsgShort("Reason must be at least 16 characters")
                }
            }else{
                toastMsgShort("Enter Reason")
            }
        }
        btnCancelReport.setOnClickListener {
            customDialog.dismiss()
        }
        }
    internal fun toastMsgShort(msg: String) {
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
    }
    /**
     * Posts the reporter's id, the reported user's id and the reason. Only a body containing
     * "SUCCESS" counts as success; every other body, and any network error, shows the same failure
     * message.
     */
    private fun sendReportedUser(reason:String) {
        toastMsgShort("Reporting...")
        val url = Config().baseUrl + "index.php/app/reportBlockUser"

        val queue = AppClass.requestQueue
        val postRequest = object: StringRequest(Request.Method.POST, url,
                Response.Listener<String> { response ->
                    if (response!!.contains("SUCCESS")){
                        toastMsgShort("Blocked and Reported Successfully")
                    }else if (response.contains("FAILED")){
                        toastMsgShort(getString(R.string.failed_report))
                    }else{
                        toastMsgShort(getString(R.string.failed_report))
                    }

                },
                Response.ErrorListener { error ->
                    toastMsgShort(getString(R.string.failed_report))
                }


        ){
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["userId"] = tinyDB.getInt("userId").toString()
                params["toUserId"] = tinyDB.getInt("toUserId").toString()
                params["reason"] = reason
                return params
            }
        }

        // Volley's retry policy here gives a 50000 ms first timeout and up to 10 retries, and each
        // retry raises the timeout by DEFAULT_BACKOFF_MULT times its current value. Every Volley
        // request in this activity uses the same values, except the FCM request.
        postRequest.retryPolicy = DefaultRetryPolicy(
                50000,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(postRequest)
    }
    /**
     * Hands the share text straight to ACTION_SEND, without wrapping the intent in a chooser.
     */
    private fun shareMe(){
        val intent = Intent()
        val shareMessage = getString(R.string.share_message)
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, shareMessage)
        intent.type = "text/plain"
        startActivity(intent)
    }

    /**
     * Shown when premiumExpired is "Yes". The upgrade button sets topUpType to "Normal" before
     * opening the store screen.
     */
    private fun confirmRechargeChat(title:String, msg:String){
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(msg)
        builder.setCancelable(false)
        builder.setIcon(R.drawable.logo)
        builder.setPositiveButton("Get Unlimited Chats") { _, _ ->
            tinyDB.putString("topUpType","Normal")
            goToStorePayments()
        }
        builder.setNeutralButton("Close") { dialog, _ ->
            dialog.dismiss()
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
    /**
     * Takes a View parameter, the signature Android needs for an onClick handler declared in a
     * layout. It passes the text box content on unchanged; the blank check happens later.
     */
    fun sendMessage(view: View) {
        val message = findViewById<EditText>(R.id.editMessageBox)
        val messageString = message.text.toString()

        sendMessageToFirebaseDb(messageString)
    }
    /**
     * Gates run in this order. premiumExpired "Yes" blocks everything and shows the upgrade
     * dialog. Otherwise the first send in this activity instance also posts sendChatRequest. Then
     * noImageLimitReached "Yes" shows the photos dialog instead of sending, and only non-blank
     * text is written to Firebase.
     */
    private fun sendMessageToFirebaseDb(currentMessage: String) {
        val chatLimited = tinyDB.getString("premiumExpired")
        val myLocation = tinyDB.getString("country")
        val userLastPay = tinyDB.getString("chatLimited")
        val chatLimitDate = tinyDB.getString("chatLimitDate")
        val imageLimit = tinyDB.getString("noImageLimitReached")
        val sex = tinyDB.getString("sex")
        // The local named chatLimited holds the premiumExpired flag, so this branch depends on
        // premiumExpired.
        if (chatLimited=="Yes"){
            confirmRechargeChat("Maxed Chats","You Have no free chats. Pay for Premium Account with Unlimited chats")
        }else{

            // countSent belongs to this activity instance, so a new ChatActivity posts the request
            // again on its first send. The request is asynchronous: the noImageLimitReached check
            // just below reads the value already stored, not this request's answer.
            if (countSent==0){
                sendChatRequest()
                countSent++
            }
            if (imageLimit=="Yes"){
                confirmImages()
            }else if (currentMessage.isNotBlank()) {
                // Both copies share this timestamp, so both users see the same time.
                val thisTime = System.currentTimeMillis()
                val message = findViewById<EditText>(R.id.editMessageBox)
                // The box is cleared at once, before the Firebase write completes.
                message.setText("")
                val messageObject = Message("NA", thisTime, tinyDB.getInt("userId"), currentMessage)
                // push() creates a child with a generated key under this user's copy. The
                // completion listener runs once the server accepts or rejects the write.
                myReference!!.push().setValue(messageObject, DatabaseReference.CompletionListener { error, databaseReference ->
                    // without the sender's copy the receiver's copy is not written either
                    if (error != null) {
                        toastMsgShort("Failed to send, try again")
                        return@CompletionListener
                    }
                    // the receiver's copy carries the key of the sender's copy
                    val key = databaseReference.key
                    val toReceiverObject = Message(key, thisTime, tinyDB.getInt("userId"), currentMessage)

                    toReference.push().setValue(toReceiverObject)
                } )

            }
        }
    }

    /**
     * Clears continueSending before the dialog appears, whichever button is pressed later.
     * Recharge sets topUpType to "Normal" and opens the store screen.
     */
    internal fun confirmRechargeGlobal(title:String, msg:String){
        continueSending = false
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(msg)
        builder.setCancelable(false)
        builder.setIcon(R.drawable.logo)
        builder.setPositiveButton("Recharge") { _, _ ->
            val myLocation = tinyDB.getString("myLocation")
             getCountry(myLocation)
             tinyDB.putString("topUpType","Normal")
            goToStorePayments()
        }
        builder.setNeutralButton("Close") { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = builder.create()

        dialog.show()

    }
    /**
     * Tells the server that this user sent a chat to toUserId, and turns the answer into TinyDB
     * flags that later sends read. Order matters: "DONE" is tested with startsWith, so a body of
     * "NOT_DONE" skips it and reaches its own branch. "CHAT_LIMIT" is tested before
     * "NO_IMAGE_LIMITED", so a body holding both counts as a chat limit. Errors are ignored and
     * leave the flags unchanged.
     */
    private fun sendChatRequest(){

        val url = Config().baseUrl + "index.php/app/userSentChat"
        val queue = AppClass.requestQueue
        val postRequest = object : StringRequest(Request.Method.POST,url,
                Response.Listener<String> { response ->
                    println("RESULT_CHAT: $response")
                    if (response.startsWith("DONE")) { tinyDB.putString("noImageLimitReached", "No") }
                    else if (response.contains("CHAT_LIMIT")) {
                        // On CHAT_LIMIT the result depends on premiumExpired. "Yes" sets
                        // chatLimited and stamps chatLimitDate with today's dd-MM-yyyy date; any
                        // other value resets both chatLimited and noImageLimitReached to "No".
                        if (tinyDB.getString("premiumExpired")=="Yes"){
                            //chat limiting expired
                            tinyDB.putString("chatLimited", "Yes")
                            tinyDB.putString("chatLimitDate", currentDate())
                        }
                        else{
                            tinyDB.putString("chatLimited", "No")
                            tinyDB.putString("noImageLimitReached", "No")
                        }
                    }
                    else if (response.contains("NO_IMAGE_LIMITED")) {
                        tinyDB.putString("noImageLimitReached", "Yes")

                    }
                    else if (response.contains("NOT_DONE")) { tinyDB.putString("noImageLimitReached", "No") }
                    else { tinyDB.putString("noImageLimitReached", "No") }

                },
                Response.ErrorListener { })

        {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["userId"] = tinyDB.getInt("userId").toString()
                params["toUserId"] = tinyDB.getInt("toUserId").toString()
                return params
            }
        }
        postRequest.retryPolicy = DefaultRetryPolicy(
                50000,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(postRequest)
    }
    /**
     * Starts true, and is set to false only when checkChat's response contains "NEW_CHAT"; a
     * failed request leaves it as it was.
     */
    var oldChat = true
    /**
     * Any body without "NEW_CHAT", including "OLD_CHAT" and unknown text, sets oldChat to true.
     */
    private fun checkChat(){

        val url = Config().baseUrl + "index.php/app/checkChat"
        val queue = AppClass.requestQueue
        val postRequest = object : StringRequest(Request.Method.POST,url,
                Response.Listener<String> { response ->
                    if (response.contains("NEW_CHAT")){
                        oldChat = false
                    }else if (response.contains("OLD_CHAT")){
                        oldChat = true
                    }else{
                        oldChat = true
                    }
                }, Response.ErrorListener { }) {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["userId"] = tinyDB.getInt("userId").toString()
                params["toUserId"] = tinyDB.getInt("toUserId").toString()
                return params
            }
        }
        postRequest.retryPolicy = DefaultRetryPolicy(
                50000,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(postRequest)
    }

    /**
     * Formats today's date in the device's default time zone and locale as dd-MM-yyyy, the form
     * stored in chatLimitDate.
     */
    private fun currentDate(): String {
        val c = Calendar.getInstance()
        val df = SimpleDateFormat("dd-MM-yyyy")
        return df.format(c.time)
    }

    /**
     * Posts toUserId and shows the raw response body in the given TextView; on an error the view
     * stays as it was.
     */
    private fun userLastSeen(tvName:TextView) {
        val url = Config().baseUrl + "index.php/app/lastSeen"
        val queue = AppClass.requestQueue
        val postRequest = object : StringRequest(Request.Method.POST, url
                , Response.Listener<String> { response ->
                    tvName.text = response
                },
                Response.ErrorListener { })
        {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["toUserId"] = tinyDB.getInt("toUserId").toString()
                return params
            }
        }
        postRequest.retryPolicy = DefaultRetryPolicy(
                50000,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(postRequest)
    }

    /**
     * Created during construction, before onCreate attaches it to myReference. onDestroy must pass
     * this same instance to removeEventListener.
     */
    private val chatMessageListener = ChatMessageChildEventListener(this)
    /**
     * Turns each added child into a MessageObject keyed by the snapshot key, refreshes the whole
     * list and scrolls to the newest row. A child that does not map to Message is skipped.
     * Changes, removals, moves and cancellation do nothing.
     */
    private val messageListener = object : ChildEventListener {
        override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
            val message = snapshot.getValue(Message::class.java) ?: return
            messagesList.add(MessageObject(snapshot.key, message.imgUrl, message.messageDate, message.senderId, message.messageBody))
            chatsListView.adapter?.notifyDataSetChanged()
            chatsListView.scrollToPosition(messagesList.size - 1)
        }

        override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}

        override fun onChildRemoved(snapshot: DataSnapshot) {}

        override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

        override fun onCancelled(error: DatabaseError) {}
    }

    /**
     * Returns true when ConnectivityManager reports any active network info, and false when it
     * reports null.
     */
    fun isConnected() :Boolean{
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return if (activeNetwork != null) {true }else {false
        }
    }

    /**
     * Asks the call server for tokens for this pair of users. Each object in the returned array
     * gives an FCM token and an access token. The call flags, the channel ("user" plus userId,
     * e.g. "user5") and the access token are saved to TinyDB before the callee is notified. An
     * empty array does nothing; bad JSON or a missing field shows the failure toast.
     */
    private fun goCall() {
        toastMsgShort("Starting call...")
        val queue = AppClass.requestQueue
        val callUrl = "https://media.example/index.php/app/createTokenCall"
        val postRequest = object : StringRequest(Request.Method.POST, callUrl,
                Response.Listener<String> { response ->
                    try {
                        val obj = JSONArray(response)
                        if (obj.length() > 0) {
                            for (i in 0 until obj.length()) {
                                val jsonData = obj.getJSONObject(i)
                                val token = jsonData.getString("token")
                                val accessToken = jsonData.getString("accessToken")
                                tinyDB.putBoolean("outGoingCall", true)
                                tinyDB.putBoolean("IncomingCall", false)
                                tinyDB.putString("callChannel", "user" + tinyDB.getInt("userId"))
                                tinyDB.putString("accessToken", accessToken)
                                // An array with several objects sends one notification per object,
                                // and each successful notification starts its own CallActivity.
                                sendFCM(tinyDB.getString("name") + " is Calling", token, "NEW CALL",
                                        tinyDB.getInt("toUserId").toString())
                            }
                        }
                    } catch (e: Exception) {
                        toastMsgShort("Failed to START Call")
                    }
                },
                Response.ErrorListener {
                    toastMsgShort("Failed to START Call")
                })
        {
            override fun getParams(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["userId"] = tinyDB.getInt("userId").toString()
                params["toUserId"] = tinyDB.getInt("toUserId").toString()
                return params
            }
        }
        postRequest.retryPolicy = DefaultRetryPolicy(
                50000,
                10,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(postRequest)
    }

    /**
     * Builds an FCM message in the legacy format. "to" is the callee's device token, "data"
     * carries the title, body, both user ids and the caller's name, and "priority" is high. Only
     * the JSON building is guarded here; sendNotification handles network errors.
     */
    private fun sendFCM(msg: String, token: String, title: String, userId: String) {
        val notification = JSONObject()
        val notificationBody = JSONObject()
        try {
            notificationBody.put("title", title)
            notificationBody.put("body", msg)
            notificationBody.put("sound", "default")
            notificationBody.put("badge", "1")
            notificationBody.put("calledUser", userId)
            notificationBody.put("userId", tinyDB.getInt("userId").toString())
            notificationBody.put("name", tinyDB.getString("name"))
            notification.put("to", token)
            notification.put("data", notificationBody)
            notification.put("priority", "high")
            sendNotification(notification)
        } catch (e: JSONException) {
            toastMsgShort("Failed to START Call, try again")
            println("FAILED_SEND_NOTIFICATION ${e.message}")
        }
    }

    /**
     * Volley's JsonObjectRequest sends a POST when it is given a body, so the notification goes to
     * the FCM endpoint as JSON. The Authorization header carries the server key from string
     * resources. No retry policy is set, so Volley's default applies.
     */
    private fun sendNotification(notification: JSONObject) {
        val serverKey = "key=" + getString(R.string.fcmServerKey)
        val contentType = "application/json"
        val fcmApi = "https://fcm.googleapis.com/fcm/send"
        val requestQueue = AppClass.requestQueue
        // The call screen opens once the callee has been notified.
        val jsonObjectRequest = object : JsonObjectRequest(fcmApi, notification,
                Response.Listener<JSONObject> { startActivity(Intent(this, CallActivity::class.java)) },
                Response.ErrorListener { toastMsgShort("Failed to START Call, try again") }) {
            override fun getHeaders(): MutableMap<String, String> {
                val params = HashMap<String, String>()
                params["Authorization"] = serverKey
                params["Content-Type"] = contentType
                return params
            }
        }
        requestQueue.add(jsonObjectRequest)
    }

    /**
     * From API 23, if any of the three call permissions is missing, all three are requested
     * together and the call continues in onRequestPermissionsResult. Below API 23 they are granted
     * at install time, so goCall runs directly.
     */
    private fun requestPerms() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.MODIFY_AUDIO_SETTINGS) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                this.requestPermissions(arrayOf(
                        android.Manifest.permission.RECORD_AUDIO,
                        android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                        android.Manifest.permission.CAMERA),
                        REQUEST_CODE)
            } else {
                goCall()
            }
        } else {
            goCall()
        }
    }

    /**
     * Each branch looks only at grantResults[0], the first permission in its request array:
     * RECORD_AUDIO for calls and READ_EXTERNAL_STORAGE for images. An empty result array, which
     * Android returns for an interrupted request, counts as a denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    goCall()
                } else {
                    toastMsgShort("Allow Nkunda To Access These Permissions. Calling Will Not Work")
                }
            }
            STORAGE_REQUEST -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeImage(PICK_IMGONE_REQUEST)
                } else {
                    toastMsgShort("Allow Nkunda To Access These Permissions. Otherwise you cant send image")
                }
            }
        }
    }

    /**
     * Inner class, so it reads the activity's messagesList, tinyDB and myReference directly and
     * keeps no list of its own.
     */
    inner class ChatAdapter : RecyclerView.Adapter<ChatAdapter.MessageViewHolder>() {
        val activity: ChatActivity get() = this@ChatActivity


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.message_list_layout, parent, false)
            return MessageViewHolder(view)
        }


        override fun getItemCount(): Int {
            return  messagesList.size
        }

        /**
         * Every text and visibility is set again on each bind because RecyclerView reuses rows. A
         * message whose senderId equals userId goes to the right layout with tick icons; one whose
         * senderId equals toUserId goes to the left layout.
         */
        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            var messageBody = messagesList[position].messageBody
            val messageDate = messagesList[position].messageDate
            val imgUrl = messagesList[position].imgUrl
            // messageDate must be non-null here; millisToDateFormat turns it into dd-MM-yyyy
            // HH:mm:ss.
            val messageTime = millisToDateFormat(messageDate!!)
            val senderId  = messagesList[position].senderId
            val fbKey = messagesList[position].fbKey
            holder.card.findViewById<TextView>(R.id.tvMessageRight).setAutoLinkMask(Linkify.PHONE_NUMBERS)
            holder.card.findViewById<TextView>(R.id.tvMessageLeft).setAutoLinkMask(Linkify.PHONE_NUMBERS)

            var imgName = "NA"
            // Any body containing "chatimg" is treated as an image message. Its last
            // space-separated word becomes the file name and the text is blanked, so "see this
            // Image chatimg_7.png" gives the name "chatimg_7.png".
            if (messageBody!!.contains("chatimg")){
               holder.card.findViewById<ImageView>(R.id.rightImageView).visibility = View.VISIBLE
                holder.card.findViewById<ImageView>(R.id.leftImageView).visibility = View.VISIBLE
                val images = messageBody.split(" ")
                val lastPosition = images.size-1
                imgName = images[lastPosition]
                messageBody = ""
            }else{
                holder.card.findViewById<ImageView>(R.id.rightImageView).visibility = View.GONE
                holder.card.findViewById<ImageView>(R.id.leftImageView).visibility = View.GONE
            }
            //My Id
            val myId = tinyDB.getInt("userId")
            //ToUserId
            val toUserId = tinyDB.getInt("toUserId")

            if (senderId!=null && senderId == myId){
                holder.card.findViewById<TextView>(R.id.tvMessageRight
                ).text =  messageBody
                holder.card.findViewById<TextView>(R.id.tvMessageRightTime
                ).text = messageTime
                holder.card.findViewById<LinearLayout>(R.id.leftLayout).visibility = View.GONE
                holder.card.findViewById<LinearLayout>(R.id.rightLayout).visibility = View.VISIBLE
                // An imgUrl of "Received" swaps the single sent tick for the two received-status
                // icons; any other value shows the single tick.
                if (imgUrl == "Received"){
                    holder.card.findViewById<ImageView>(R.id.imgReceivedStatus).visibility = View.VISIBLE
                    holder.card.findViewById<ImageView>(R.id.imgReceivedStatusTwo).visibility = View.VISIBLE
                    holder.card.findViewById<ImageView>(R.id.imgSentTick).visibility = View.GONE
                }else{
                    holder.card.findViewById<ImageView>(R.id.imgReceivedStatus).visibility = View.GONE
                    holder.card.findViewById<ImageView>(R.id.imgReceivedStatusTwo).visibility = View.GONE
                    holder.card.findViewById<ImageView>(R.id.imgSentTick).visibility = View.VISIBLE
                }
                if (imgName!="NA"){
                    loadImageFromDir(holder.card.findViewById(R.id.rightImageView), imgName)

                    holder.card.findViewById<ImageView>(R.id.rightImageView).setOnClickListener {
                        viewFullImage(imgName)
                    }
                }

            }else if (senderId!=null && senderId == toUserId){

                holder.card.findViewById<TextView>(R.id.tvMessageLeft
                ).text =  messageBody
                holder.card.findViewById<TextView>(R.id.tvMessageLeftTime
                ).text = messageTime
                holder.card.findViewById<LinearLayout>(R.id.rightLayout).visibility = View.GONE
                holder.card.findViewById<LinearLayout>(R.id.leftLayout).visibility = View.VISIBLE
                if (imgName!="NA"){
                    loadImageFromDir(holder.card.findViewById(R.id.leftImageView), imgName)

                    holder.card.findViewById<ImageView>(R.id.leftImageView).setOnClickListener {
                        viewFullImage(imgName)
                    }

                }
            }

            // A long press offers deletion only for rows that have a Firebase key, and returns
            // true to consume the event.
            holder.card.setOnLongClickListener {

                if (!fbKey.isNullOrBlank()){
                    // adapterPosition is read when the row is pressed, so it reflects removals
                    // made since the row was bound.
                    confirmDeleteMsg(fbKey, holder.adapterPosition, messageBody, holder.card)
                }

                return@setOnLongClickListener true

            }

        }

        /**
         * On Yes, removes child fbKey from this user's copy under myReference, then drops the row
         * at pos and animates its removal. The other user's copy under toReference is left in
         * place.
         */
        internal fun confirmDeleteMsg(fbKey: String, pos: Int, messageBody: String?, holderView:View) {
            val builder = AlertDialog.Builder(this@ChatActivity)
            builder.setTitle("Confirm Delete")
            builder.setMessage("Are you sure you want to Delete this message?")
            builder.setCancelable(false)
            builder.setIcon(R.drawable.logo)
            builder.setPositiveButton("Yes") { _, _ ->
                myReference!!.child(fbKey).removeValue()
                messagesList.removeAt(pos)
                notifyItemRemoved(pos)
            }
            builder.setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()
            }
            val dialog: AlertDialog = builder.create()
            dialog.show()
        }

        /**
         * Holds only the row's root view; child views are looked up with findViewById on each
         * bind.
         */
        inner class MessageViewHolder(val card: View) : RecyclerView.ViewHolder(card)
    }
    /**
     * Deletes a cached chat image from the app-private image directory, but only when isInsideDir
     * confirms the name stays inside that directory.
     */
    internal fun deleteImage(imgName: String){
        val cw = ContextWrapper(applicationContext)
        val directory: File = cw.getDir("NkundaImages", Context.MODE_PRIVATE)
        val myImg = File(directory, imgName)
        if (isInsideDir(directory, myImg) && myImg.delete()) {
            println("image on the disk deleted successfully!")
        }
    }
    /**
     * Compares canonical paths, which resolve ".." and symbolic links, so a name like
     * "../other.png" lands outside the directory and fails. The appended separator stops a sibling
     * directory whose name merely starts with the same text from passing. An IOException while
     * resolving counts as outside.
     */
    private fun isInsideDir(directory: File, file: File): Boolean {
        return try {
            file.canonicalPath.startsWith(directory.canonicalPath + File.separator)
        } catch (e: IOException) {
            false
        }
    }
    /**
     * Follows one upload at a time: sendImage binds it to each new upload id, and it passes that
     * upload's events to this activity.
     */
    private var uploadReceiver: UploadServiceSingleBroadcastReceiver? = null
    /**
     * Request code for the storage permissions. It differs from REQUEST_CODE, so
     * onRequestPermissionsResult can tell a call request from an image pick.
     */
    val STORAGE_REQUEST = 333
    /**
     * From API 23, asks for read and write storage access when it is missing and continues in
     * onRequestPermissionsResult; otherwise it opens the picker directly.
     */
    private fun requestPermsStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                this.requestPermissions(arrayOf(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        STORAGE_REQUEST)
            } else {
                takeImage(PICK_IMGONE_REQUEST)
            }


        }else{
            takeImage(PICK_IMGONE_REQUEST)
        }
    }
    private fun takeImage(code:Int){
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Photo"), code)
    }
    /**
     * Only a successful pick that carries a URI starts an upload. The uploading panel appears and
     * the pick button stays disabled until an upload callback or one of the error paths below
     * turns it back on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PICK_IMGONE_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.data != null) {
            filePath = data.data
            if (filePath == null) {
                Toast.makeText(this,"Select Photo again please", Toast.LENGTH_LONG).show()
            }else{
                uploadingLayout.visibility = View.VISIBLE
                btnSendImage.isEnabled = false
                try {
                    // Shows a 20x20 thumbnail of the picked image in imagePreview, then starts the
                    // upload.
                    Picasso.get().load(filePath).noPlaceholder().resize(20,20).centerInside().into(imagePreview)
                    sendImage()


                } catch (m: Exception) {
                    toastMsgShort("Failed to Select Photo, try Again")
                    uploadingLayout.visibility = View.GONE
                    btnSendImage.isEnabled = true
                }

            }

        }
    }
    /**
     * Resolves the URI to a file path through getPath, where "NA" means it could not be resolved
     * and the UI is reset. Otherwise a fresh UUID names the upload, and the receiver is bound to
     * it before startUpload so no event is missed. The file is posted as field "imgOne" with both
     * user ids, and the upload service retries it up to 2 times.
     */
    private fun sendImage() {
        try {
            val path = getPath(filePath!!)
            val phpFile = Config().baseUrl + "index.php/app/saveChatImage"
            tinyDB = TinyDB(this)
            if (path!= "NA"){
                val uploadId = UUID.randomUUID().toString()
                uploadReceiver!!.setUploadID(uploadId)
                MultipartUploadRequest(applicationContext, uploadId, phpFile)
                        .addFileToUpload(path, "imgOne") //Adding file
                        .addParameter("userId", tinyDB.getInt("userId").toString()) //Adding text parameter to the request
                        .addParameter("toUserId", tinyDB.getInt("toUserId").toString()) //Adding text parameter to the request
                        .setNotificationConfig(UploadNotificationConfig())
                        .setMaxRetries(2)
                        .startUpload()
            }else{
                toastMsgShort("No image attached, try again")
                uploadingLayout.visibility = View.GONE
                btnSendImage.isEnabled = true
            }

        }catch (k:Exception){
            toastMsgShort("Failed to send, try again")
            uploadingLayout.visibility = View.GONE
            btnSendImage.isEnabled = true
        }

    }
    /**
     * Returns "NA", the marker sendImage checks for, when the URI is null or FileUtils.getPath
     * throws.
     */
    private fun getPath(uri: Uri?): String {
        return  try {

            FileUtils.getPath(this, uri!!)

        } catch (e: Exception) {
            "NA"
        }

    }
    /**
     * Registration follows the visible lifetime, so upload events that arrive while the activity
     * is paused are not delivered to it.
     */
    override fun onResume() {
        super.onResume()
        uploadReceiver!!.register(this)
    }

    override fun onPause() {
        super.onPause()
        uploadReceiver!!.unregister(this)
    }
    override fun onCancelled(context: Context?, uploadInfo: UploadInfo?) {

        toastMsgShort("Sending image cancelled")
        uploadingLayout.visibility = View.GONE
        btnSendImage.isEnabled = true

    }

    /**
     * From API 24 the bar animates to the new percent. The label reads like "45/100".
     */
    override fun onProgress(context: Context?, uploadInfo: UploadInfo?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uploadProgressBar.setProgress(uploadInfo!!.progressPercent, true)
        } else{
            uploadProgressBar.progress = uploadInfo!!.progressPercent
        }

        // show current upload progress percent
        tvUploadStatus.text = "${uploadInfo.progressPercent}/100"
    }

    override fun onError(context: Context?, uploadInfo: UploadInfo?, serverResponse: ServerResponse?, exception: Exception?) {
        toastMsgShort("Failed to Send image")
        uploadingLayout.visibility = View.GONE
        btnSendImage.isEnabled = true
    }

    /**
     * The server body is a JSON array of objects with status, message and imageName. On "SUCCESS"
     * the image is announced with a text message ending in its name; when that name contains
     * "chatimg", the adapter splits it off as the last word. The message goes through
     * sendMessageToFirebaseDb, so the same premium and photo checks apply. Each path, including an
     * empty array, bad JSON and a null response, hides the panel and turns the button back on.
     */
    override fun onCompleted(context: Context?, uploadInfo: UploadInfo?, serverResponse: ServerResponse?) {

        if (serverResponse != null){
            try {
                val obj = JSONArray(serverResponse.bodyAsString)
                if(obj.length() > 0){
                    for(i in 0 until obj.length()) {
                        val jsonData = obj.getJSONObject(i)
                        val status = jsonData.getString("status")
                        val message = jsonData.getString("message")
                        val imageName = jsonData.getString("imageName")

                        when (status) {

                            "SUCCESS" -> {
                                toastMsgShort("Image sent..")
                                sendMessageToFirebaseDb("Update Nkunda App to see this Image $imageName")
                                uploadingLayout.visibility = View.GONE
                                btnSendImage.isEnabled = true
                            }
                            "IMG_UPLOAD_ERROR" -> {
                                toastMsgShort(message)
                                uploadingLayout.visibility = View.GONE
                                btnSendImage.isEnabled = true
                            }
                            "FAILED" -> {
                                toastMsgShort(message)
                                uploadingLayout.visibility = View.GONE
                                btnSendImage.isEnabled = true
                            }
                            else -> {
                                toastMsgShort("Failed to send, please try again")
                                uploadingLayout.visibility = View.GONE
                                btnSendImage.isEnabled = true
                            }

                        }
                    }

                }
                else{
                    //failed
                    toastMsgShort("Failed to Send, please try again")
                    uploadingLayout.visibility = View.GONE
                    btnSendImage.isEnabled = true
                }

            }catch (m:Exception){
                toastMsgShort("Failed to send, please try again")
                uploadingLayout.visibility = View.GONE
                btnSendImage.isEnabled = true
            }

        }else{
            toastMsgShort("Failed to Update, please try again")

            uploadingLayout.visibility = View.GONE
            btnSendImage.isEnabled = true
        }

    }
    /**
     * Builds a Picasso target that saves the downloaded bitmap as imageName inside the private
     * directory imageDir. The write runs in an AsyncTask because onBitmapLoaded runs on the main
     * thread. PNG is lossless, so compress ignores the quality value 100. A failed load writes no
     * file, so the next display downloads the image again.
     */
    private fun picassoImageTarget(context: Context, imageDir: String, imageName: String): Target {
        Log.d("picassoImageTarget", " picassoImageTarget")
        val cw = ContextWrapper(context)
        val directory: File = cw.getDir(imageDir, Context.MODE_PRIVATE)
        return object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                object : AsyncTask<Void?, Void?, Void?>() {
                    override fun doInBackground(vararg params: Void?): Void? {
                        val myImg = File(directory, imageName)
                        // The path check runs again before writing, so a name that leads outside
                        // the directory writes nothing.
                        if (!isInsideDir(directory, myImg)) {
                            return null
                        }
                        var fos: FileOutputStream? = null
                        try {
                            fos = FileOutputStream(myImg)
                            bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, fos)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        } finally {
                            // Closes the stream in every case, including when compress throws an
                            // IOException.
                            fos?.close()
                        }
                        return null
                    }
                }.execute()
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
        }
    }
    /**
     * A cached file is shown directly. Otherwise the image is fetched twice from the server: once
     * into a saving target, kept in imageTargets, to fill the cache, and once into the view. The
     * bounds are the stored screen width and half the stored height, so 1080 and 1920 give
     * 1080x960, and centerInside keeps the aspect ratio within them.
     */
    private fun loadImageFromDir(ivImage: ImageView, image:String){
        val cw = ContextWrapper(applicationContext)
        val directory: File = cw.getDir("NkundaImages", Context.MODE_PRIVATE)
        val myImg = File(directory, image)
        val width = tinyDB.getInt("width")
        val height = tinyDB.getInt("height")/2
        if (isInsideDir(directory, myImg) && myImg.exists()) {
            Picasso.get().load(myImg).placeholder(R.drawable.progress_animation).resize(width, height).error(R.drawable.brokenimage).centerInside().into(ivImage)
        }else{

            Picasso.get().load("https://media.example/images/chatimages/" + image)
                    .into(picassoImageTarget(applicationContext, "NkundaImages", image).also { imageTargets.add(it) })
            Picasso.get().load("https://media.example/images/chatimages/" + image)
                    .placeholder(R.drawable.progress_animation).resize(width, height).error(R.drawable.brokenimage).centerInside().into(ivImage)
        }
    }

    /**
     * Opens a full-screen dialog with a zoomable PhotoView. requestWindowFeature comes before show
     * because Android needs window features set before content is added. The image loads from the
     * cache when present, otherwise from the server, sized to the stored full screen width and
     * height. The dialog cannot be cancelled, so only the close button dismisses it.
     */
    @SuppressLint("InflateParams")
    internal fun viewFullImage(imageName:String){
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Black)
        val layout: View = layoutInflater.inflate(R.layout.full_image_layout, null)
        builder.setView(layout)
        builder.setCancelable(false)
        val customDialog: AlertDialog = builder.create()
        customDialog.setIcon(R.mipmap.ic_launcher)
        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val window = customDialog.window
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        customDialog.show()
        val height =tinyDB.getInt("height")
        val width =tinyDB.getInt("width")
        val cw = ContextWrapper(applicationContext)
        val image = "https://media.example/images/chatimages/" + imageName
        val directory: File = cw.getDir("NkundaImages", Context.MODE_PRIVATE)
        val myImg = File(directory, imageName)


        if (isInsideDir(directory, myImg) && myImg.exists()) {

            Picasso.get().load(myImg).placeholder(R.drawable.progress_animation).resize(width, height).error(R.drawable.brokenimage).centerInside().into(layout.findViewById<PhotoView>(R.id.fullImageView))
        }else{
            Picasso.get().load(image).placeholder(R.drawable.progress_animation).resize(width, height).error(R.drawable.brokenimage).centerInside().into(layout.findViewById<PhotoView>(R.id.fullImageView))
        }

        val closeView = layout.findViewById<ImageView>(R.id.btnCloseView)
        closeView.setOnClickListener {
            customDialog.dismiss()
        }

    }
    /**
     * Formats epoch milliseconds in the device's time zone as day-month-year with 24-hour time, in
     * the pattern dd-MM-yyyy HH:mm:ss.
     */
    fun millisToDateFormat(millis: Long):String{
        val date = Date(millis)
        val format = SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault())
        return  format.format(date)

    }

}
