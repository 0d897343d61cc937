/*
 * Shows another user's profile. onCreate shows a loading dialog and posts for the profile of the
 * id stored under currentUserId. ViewUserProfileResponseListener then fills the views, wires the
 * buttons and loads the photos into imagesList. The buttons call back into this activity:
 * likeProfile, startChat, requestPerms followed by goCall, and the recharge dialogs. ImageAdapter
 * shows the photos twice, as a swipeable slider and full screen in zoomImages, and both read the
 * same imagesList.
 */
package com.zenbevo.tafutampenzi

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Picasso

import org.json.JSONArray

/**
 * The profile of the user whose id is in TinyDB currentUserId: photos in a slider, details, and
 * the like, chat, call and map buttons that ViewUserProfileResponseListener wires from the reply.
 */
class ViewUserProfileActivity : AppCompatActivity() {
    lateinit var tinyDB: TinyDB
    lateinit var queue: RequestQueue
    /**
     * ViewUserProfileResponseListener appends the photos here, and every ImageAdapter reads this
     * list live for its count and its binding.
     */
    val imagesList: ArrayList<ImageSlide> = ArrayList()
    /**
     * Links the permission request made in requestPerms to its answer in
     * onRequestPermissionsResult.
     */
    private val REQUEST_CODE = 111

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_user_profile)
        tinyDB = TinyDB(this)
        queue = AppClass.requestQueue
        val imagesListView = findViewById<RecyclerView>(R.id.imagesListView)
        imagesListView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // PagerSnapHelper makes each fling stop on exactly one photo, so the horizontal list
        // behaves as pages.
        PagerSnapHelper().attachToRecyclerView(imagesListView)

        val userId = tinyDB.getInt("currentUserId")
        val view = findViewById<View>(R.id.profileLayout)
        // Stays up until the profile request ends; both the response listener and the error
        // listener below dismiss it.
        val customDialog = AlertDialog.Builder(this).setMessage(R.string.profile_loading).create()
        customDialog.show()
        val premiumExpired = tinyDB.getString("premiumExpired")
        val url = Config().baseUrl + "index.php/app/viewUserProfile"
        queue.add(ViewUserProfileRequest(this, userId, url, view, customDialog, premiumExpired, Request.Method.POST, url,
            ViewUserProfileResponseListener(this, userId, view, customDialog, premiumExpired),
            Response.ErrorListener {
                customDialog.dismiss()
                toastMsg("Try to Reload again")
            }))
    }

    fun toastMsg(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    fun toastMsgShort(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    fun likeProfile(userId: Int, tvLikes: TextView, likesCount: Int) {
        val url = Config().baseUrl + "index.php/app/likeProfile"
        // Only the exact reply SUCCESS updates the label, and it sets it to the likesCount the
        // caller passed, unchanged here. Any other reply or an error leaves the label as it was.
        queue.add(LikeProfileRequest(this, userId, url, tvLikes, likesCount, Request.Method.POST, url, Response.Listener { response ->
            if (response == "SUCCESS") {
                tvLikes.text = getString(R.string.profile_likes_count, likesCount)
            }
        }, LikeProfileErrorListener()))
    }

    fun startChat(toUserId: Int, toUserName: String) {
        toastMsgShort("Processing, please wait..")
        val url = Config().baseUrl + "index.php/app/checkBlock"
        // Only the exact reply NOT_BLOCKED opens ChatActivity, with an intent that carries no
        // extras. Any other text shows the restriction toast naming toUserName.
        queue.add(StartChatRequest(this, toUserId, url, toUserName, Request.Method.POST, url, Response.Listener { response ->
            if (response == "NOT_BLOCKED") {
                startActivity(Intent(this, ChatActivity::class.java))
            } else {
                toastMsgShort("Sending Message to $toUserName is Restricted")
            }
        }, StartChatErrorListener()))
    }

    fun requestPerms() {
        val permissions = arrayOf(android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.MODIFY_AUDIO_SETTINGS, android.Manifest.permission.CAMERA)
        // If even one permission is missing, all three are requested together; only when all are
        // already granted does the call start at once.
        if (permissions.any { ActivityCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE)
        } else {
            goCall()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE) {
            // Only the first result, RECORD_AUDIO as listed in requestPerms, decides the outcome.
            // An empty array, as when the request is interrupted, counts as a refusal.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                goCall()
            } else {
                toastMsgShort("Allow These Permissions. Calling Will Not Work")
            }
        }
    }

    /**
     * Like ChatActivity's call: the call token, then the callee is told through the backend
     * (NotifyVideoCallRequest) and the call screen joins the stored channel.
     */
    private fun goCall() {
        toastMsgShort("Starting call...")
        val callUrl = "https://media.example/index.php/app/createTokenCall"
        // The request posts userId and toUserId from TinyDB, so toUserId must be stored before the
        // call button is used.
        queue.add(object : StringRequest(Request.Method.POST, callUrl, Response.Listener<String> { response ->
            try {
                val call = JSONArray(response).getJSONObject(0)
                // This device is the caller, so IncomingCall is cleared and the channel is named
                // after the caller's own id: userId 42 gives "user42".
                tinyDB.putBoolean("IncomingCall", false)
                tinyDB.putString("callChannel", "user" + tinyDB.getInt("userId"))
                tinyDB.putString("accessToken", call.getString("accessToken"))
                val url = Config().baseUrl + "index.php/app/notifyVideoCall"
                // The callee is notified and CallActivity starts right away, without waiting for
                // the notification's reply.
                queue.add(NotifyVideoCallRequest(this, tinyDB.getInt("toUserId"), url, Request.Method.POST, url,
                    NotifyVideoCallResponseListener(), NotifyVideoCallErrorListener()))
                startActivity(Intent(this, CallActivity::class.java))
            } catch (e: Exception) {
                toastMsgShort("Failed to START Call")
            }
        }, Response.ErrorListener { toastMsgShort("Failed to START Call") }) {
            // Volley calls getParams when it builds the body, so the ids are read from TinyDB at
            // send time, not when goCall started.
            override fun getParams(): Map<String, String> = mapOf(
                "userId" to tinyDB.getInt("userId").toString(),
                "toUserId" to tinyDB.getInt("toUserId").toString()
            )
        })
    }

    fun confirmRechargeChat(title: String, msg: String) {
        // The dialog cannot be cancelled, so the user must pick a button. Get Unlimited Chats
        // stores topUpType Normal before it opens PremiumPackageActivity.
        AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false).setIcon(R.drawable.logo)
            .setPositiveButton("Get Unlimited Chats") { _, _ ->
                tinyDB.putString("topUpType", "Normal")
                startActivity(Intent(this, PremiumPackageActivity::class.java))
            }
            .setNeutralButton("Close", CancelRechargeChatListener()).show()
    }

    /**
     * The caller has stored topUpType before asking.
     */
    fun confirmRechargeTopUp(title: String, msg: String) {
        AlertDialog.Builder(this).setTitle(title).setMessage(msg).setCancelable(false).setIcon(R.drawable.logo)
            .setPositiveButton("Top Up") { _, _ -> startActivity(Intent(this, PremiumPackageActivity::class.java)) }
            .setNeutralButton("Close", CancelRechargeTopUpListener()).show()
    }

    /**
     * The photos full screen, zoomable; a tap on one closes them.
     */
    fun zoomImages() {
        val zoomListView = RecyclerView(this)
        zoomListView.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        PagerSnapHelper().attachToRecyclerView(zoomListView)
        // The dialog gets its own RecyclerView. Passing the dialog to ImageAdapter is what
        // switches its tap handler from zooming to closing.
        val customDialog = AlertDialog.Builder(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).setView(zoomListView).create()
        zoomListView.adapter = ImageAdapter(this, customDialog)
        customDialog.show()
    }

    class SlideViewHolder(val image: PhotoView) : RecyclerView.ViewHolder(image)

    /**
     * The photo slider; with fullImageDialog it fills the full-screen dialog instead.
     */
    class ImageAdapter(val activity: ViewUserProfileActivity, private val fullImageDialog: AlertDialog?) :
        RecyclerView.Adapter<SlideViewHolder>() {

        /**
         * The root of item_image_slide must be a PhotoView, because it is cast here; any other
         * root type throws ClassCastException.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            SlideViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_image_slide, parent, false) as PhotoView)

        /**
         * Reads the activity's list on every call, so the adapter must be set or notified after
         * the list is filled.
         */
        override fun getItemCount() = activity.imagesList.size

        override fun onBindViewHolder(holder: SlideViewHolder, position: Int) {
            // The URL is baseUrl + images/userimages/ + imgName. The progress animation shows
            // while the image loads and the broken-image drawable shows if it fails.
            Picasso.get().load(Config().baseUrl + "images/userimages/" + activity.imagesList[position].imgName)
                .placeholder(R.drawable.progress_animation).error(R.drawable.brokenimage).into(holder.image)
            // The listener is set on every bind, so a recycled holder does not keep the handler
            // from its previous use.
            holder.image.setOnClickListener(
                if (fullImageDialog == null) ZoomImagesClickListener(this) else ViewFullImageClickListener(fullImageDialog))
        }
    }
}
