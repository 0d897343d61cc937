/*
 * Runs one live video room, either as the streamer or as a viewer, chosen by the key_client_role
 * intent extra. The Agora engine from the base activity carries audio and video. A Firebase
 * Realtime Database node under LiveMeetings holds the room's status, counters, welcome message and
 * join banner, and a node under StreamChats holds its chat; both are keyed by the stored
 * currentMeetingId. onCreate must build those references before initUI, because initUI writes
 * through them and starts the role-specific setup. Two child listeners then keep the views in step
 * until onDestroy writes the leaving state and detaches them. Backend calls go through the shared
 * Volley queue, and a Facebook native ad overlay is requested only for users whose premiumExpired
 * is "Yes".
 */
package com.zenbevo.tafutampenzi

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.facebook.ads.InterstitialAd
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdLayout
import com.facebook.ads.NativeAdListener
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import com.zenbevo.tafutampenzi.stats.LocalStatsData
import com.zenbevo.tafutampenzi.stats.RemoteStatsData
import com.zenbevo.tafutampenzi.uilive.VideoGridContainer
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.video.VideoEncoderConfiguration
import org.firezenk.bubbleemitter.BubbleEmitterView
import org.json.JSONException
import org.json.JSONObject
import kotlin.jvm.internal.Ref

class LiveActivity : RtcBaseActivity() {

    /**
     * Root of the Realtime Database; both room references below are children of it.
     */
    private lateinit var database: DatabaseReference
    /**
     * Chat node for this room ("Streaming" + meeting id). messageListener reads it, and the owner
     * deletes the whole node in onDestroy.
     */
    lateinit var toReference: DatabaseReference
    /**
     * Room state node ("user" + meeting id). Its children status, numberUsers, likesCount,
     * subscribers, joined and message are read once each by the get methods and watched together
     * by meetingListener.
     */
    lateinit var currentMeetingReference: DatabaseReference
    /**
     * Backing list of ChatAdapter. messageListener appends to it and the adapter reads it by
     * position, so it only grows while the room is open.
     */
    var messagesList = ArrayList<ChatObject>()
    /**
     * Set by startTimer; only the owner path in onDestroy cancels it.
     */
    var timer: CountDownTimer? = null
    /**
     * True only while a loaded native ad is waiting to be shown. The native ad listener sets or
     * clears it, btnHideAd clears it, and showFbAd reads it to decide whether adLayout appears.
     */
    var showAd = false
    private var interstitialAd: InterstitialAd? = null
    private var adView: AdView? = null

    companion object {
        private val TAG = LiveActivity::class.java.simpleName
    }

    /**
     * Setup order matters: the chat adapter, then the database references and listeners, then
     * initUI, which writes through those references.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_room)
        supportActionBar!!.hide()

        // The adapter has to exist before messageListener is attached, because that listener calls
        // adapter!! for every chat entry it receives.
        setLayoutManager()
        // This id names both database nodes, so every client in the same room must hold the same
        // value.
        val meetingId = tinyDB.getString("currentMeetingId")

        database = FirebaseDatabase.getInstance().reference
        toReference = database.child("StreamChats").child("Streaming" + meetingId)
        currentMeetingReference = database.child("LiveMeetings").child("user" + meetingId)
        // Both listeners stay attached until onDestroy removes them. messageListener is called
        // once for each chat entry already stored and then for each new one.
        currentMeetingReference.addChildEventListener(meetingListener)
        toReference.addChildEventListener(messageListener)

        // initUI needs currentMeetingReference to be set, since the broadcaster path writes status
        // through it and the viewer path reads it.
        initUI()
        initData()

        this.findViewById<TextView>(R.id.btnShowWriteMessage).setOnClickListener(LiveActivityCommentClickListener(this))
        this.findViewById<ImageView>(R.id.btnLike).setOnClickListener(LiveActivityLikeClickListener(this))
        // The host and audience layouts each have their own toggle button; both share
        // toggleComments.
        this.findViewById<ImageView>(R.id.btnToggleCommentsHost).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    toggleComments()
                }
            }
        )
        this.findViewById<ImageView>(R.id.btnToggleComments).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    toggleComments()
                }
            }
        )

        //initialize ads
        tinyDB.putInt("adShownLive", 0)
        // adShownLive was just reset to 0, so the limit of 5 checked in showFbAd starts again for
        // each room. The banner and interstitial load regardless of premium state; only
        // loadNativeAd checks premiumExpired.
        initFbAds()
        // The same container is reused for every native ad; inflateAd adds a freshly inflated view
        // into it each time an ad loads.
        val adContainer = this.findViewById<NativeAdLayout>(R.id.native_ad_container)
        loadNativeAd(adContainer)
        this.findViewById<Button>(R.id.btnHideAd).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // After hiding, showAd stays false until the replacement native ad finishes
                    // loading, so showFbAd keeps adLayout hidden until then.
                    findViewById<LinearLayout>(R.id.adLayout).visibility = View.GONE
                    showAd = false
                    loadNativeAd(adContainer)
                }
            }
        )

        this.findViewById<Button>(R.id.btnPremium).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    tinyDB.putString("topUpType", "Normal")
                    startActivity(Intent(this@LiveActivity, PremiumPackageActivity::class.java))
                }
            }
        )
    }

    /**
     * Back is held while the ad overlay is up. It closes the overlay only once btnHideAd has been
     * revealed by showAdCloseBtn's countdown; otherwise it asks the user to wait. With no overlay
     * showing, remote audio is muted and the channel left before the default back handling closes
     * the activity.
     */
    override fun onBackPressed() {
        if (findViewById<LinearLayout>(R.id.adLayout).visibility == View.VISIBLE) {
            if (findViewById<Button>(R.id.btnHideAd).visibility == View.VISIBLE) {
                findViewById<LinearLayout>(R.id.adLayout).visibility = View.GONE
                findViewById<Button>(R.id.btnHideAd).visibility = View.GONE
            } else {
                toastMessage("Wait for ad close Button")
            }
        } else {
            rtcEngine().muteAllRemoteAudioStreams(true)
            rtcEngine().leaveChannel()
            super.onBackPressed()
        }

    }

    /**
     * The comments list and the welcome banner are hidden or shown together. The toast for an
     * empty messagesList is only a notice: the views still toggle.
     */
    private fun toggleComments() {
        if (findViewById<RecyclerView>(R.id.chatsListView).visibility == View.VISIBLE) {
            this.findViewById<RecyclerView>(R.id.chatsListView).visibility = View.GONE
            this.findViewById<TextView>(R.id.tvWelcomeMessage).visibility = View.GONE

            if (messagesList.size == 0) {
                toastMessage("No Comments to HIDE")
            }
        } else {
            if (messagesList.size == 0) {
                toastMessage("No Comments to SHOW")
            }
            this.findViewById<TextView>(R.id.tvWelcomeMessage).visibility = View.VISIBLE
            this.findViewById<RecyclerView>(R.id.chatsListView).visibility = View.VISIBLE
        }
    }

    /**
     * The banner is added to banner_container and starts loading at once. The interstitial is
     * created and loaded through loadFacebookAd, which relies on interstitialAd having been
     * assigned just before.
     */
    private fun initFbAds() {
        adView = AdView(this, getString(R.string.facebookBannerId), AdSize.BANNER_HEIGHT_50)
        val adContainer = findViewById<LinearLayout>(R.id.banner_container)
        adContainer.addView(adView)
        adView!!.loadAd()

        interstitialAd = InterstitialAd(this, getString(R.string.facebookInterstitialId))

        loadFacebookAd()
    }

    private fun loadFacebookAd() {
        interstitialAd!!.loadAd()
    }

    /**
     * Acts only for users whose premiumExpired is "Yes" and while adShownLive is below 5. If a
     * native ad is ready, it shows adLayout and starts the close-button countdown; otherwise it
     * keeps adLayout hidden. Premium users and counts of 5 or more leave the layout unchanged.
     */
    fun showFbAd() {
        if (tinyDB.getString("premiumExpired") == "Yes") {

            if (tinyDB.getInt("adShownLive") < 5) {
                if (showAd) {
                    showAdCloseBtn()
                    findViewById<LinearLayout>(R.id.adLayout).visibility = View.VISIBLE
                } else {
                    findViewById<LinearLayout>(R.id.adLayout).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Users whose premiumExpired is anything but "Yes" make no request at all, so showAd stays
     * false for them.
     */
    private fun loadNativeAd(adContainer: NativeAdLayout) {
        if (tinyDB.getString("premiumExpired") == "Yes") {
            val nativeAd = NativeAd(this, this.getString(R.string.facebookNativeId))
            // The ad loads in the background: its listener hears whether it came.
            nativeAd.setAdListener(object : NativeAdListener {
                override fun onError(ad: Ad, adError: AdError) {
                    // On failure the container is hidden and the flag cleared, so showFbAd will
                    // not open an empty overlay.
                    adContainer.visibility = View.GONE
                    showAd = false
                }

                override fun onAdLoaded(ad: Ad) {
                    // The flag is set before inflating, so showFbAd can show the overlay as soon
                    // as this callback has run.
                    showAd = true
                    inflateAd(nativeAd, adContainer)
                }

                override fun onMediaDownloaded(ad: Ad) {}
                override fun onAdClicked(ad: Ad) {}
                override fun onLoggingImpression(ad: Ad) {}
            })
            nativeAd.loadAd()
        }
    }

    /**
     * Detaches the ad from any earlier views first, then inflates a new native_ad_layout into
     * adContainer. It fills the view from the ad's own fields and registers the whole view
     * together with its media view.
     */
    private fun inflateAd(nativeAd: NativeAd, adContainer: NativeAdLayout) {
        nativeAd.unregisterView()

        val inflater = LayoutInflater.from(this)
        val adView: View = inflater.inflate(R.layout.native_ad_layout, adContainer, false) as LinearLayout
        adContainer.addView(adView)

        val adChoicesContainer = adView.findViewById<LinearLayout>(R.id.ad_choices_container)
        // The choices container is cleared before the options view goes in at index 0, so it holds
        // exactly one such view.
        val adOptionsView = AdOptionsView(this, nativeAd, adContainer)
        adChoicesContainer.removeAllViews()
        adChoicesContainer.addView(adOptionsView, 0)

        val adIcon = adView.findViewById<ImageView>(R.id.native_ad_icon)
        val adTitle = adView.findViewById<TextView>(R.id.native_ad_title)
        val adMedia = adView.findViewById<MediaView>(R.id.native_ad_media)
        val adSocialContext = adView.findViewById<TextView>(R.id.native_ad_social_context)
        val adBody = adView.findViewById<TextView>(R.id.native_ad_body)
        val sponsoredLabel = adView.findViewById<TextView>(R.id.native_ad_sponsored_label)
        val adCallToAction = adView.findViewById<Button>(R.id.native_ad_call_to_action)

        adTitle.text = nativeAd.advertiserName
        adBody.text = nativeAd.adBodyText
        adSocialContext.text = nativeAd.adSocialContext
        // INVISIBLE, unlike GONE, keeps the button's space, so the layout does not shift when an
        // ad has no call to action.
        adCallToAction.visibility = if (nativeAd.hasCallToAction()) View.VISIBLE else View.INVISIBLE
        adCallToAction.text = nativeAd.adCallToAction
        sponsoredLabel.text = nativeAd.sponsoredTranslation

        val clickableViews = ArrayList<View>()
        clickableViews.add(adTitle)
        clickableViews.add(adCallToAction)

        // Registration lets the ad library track clicks and impressions on adView and render media
        // into adMedia.
        nativeAd.registerViewForInteraction(
            adView,
            adMedia
        )
    }

    /**
     * Vertical, non-reversed list, so the newest message is at the bottom; messageListener scrolls
     * there after each append.
     */
    private fun setLayoutManager() {
        this.findViewById<RecyclerView>(R.id.chatsListView).setHasFixedSize(true);
        this.findViewById<RecyclerView>(R.id.chatsListView).layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        this.findViewById<RecyclerView>(R.id.chatsListView).adapter = ChatAdapter()
    }


    fun toastMessage(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /**
     * The owner (isOwner) closes the room: it deletes all chat, marks status Offline, zeroes
     * numberUsers, blanks joined, reports Offline to the backend and stops the token timer. A
     * viewer instead reports Left and takes one off numberUsers. The writes are issued before the
     * listeners are removed.
     */
    override fun onDestroy() {
        //set current broadcast status to offline
        if (tinyDB.getBoolean("isOwner")) {
            toReference.setValue(null)
            currentMeetingReference.child("status").setValue("Offline")
            currentMeetingReference.child("numberUsers").setValue(0)
            // meetingListener ignores an empty joined value, so this clears the banner without
            // showing a new one.
            currentMeetingReference.child("joined").setValue("")
            updateLiveStatus("Offline")
            timer?.cancel()
        } else {
            updateViewersCount("Left")
            updateNumberUsers(false)
        }

        toReference.removeEventListener(messageListener)
        currentMeetingReference.removeEventListener(meetingListener)
        super.onDestroy()
    }

    /**
     * Watches every child of the room node. Only onChildChanged does work: it branches on the
     * child's key so each counter or state updates its own view.
     */
    private val meetingListener: ChildEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            println("RESULT:+ " + dataSnapshot)
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
            try {
                val key = dataSnapshot.key
                val value = dataSnapshot.value

                if (key == "numberUsers") {
                    // toInt throws on a non-numeric value. The catch below only logs it, and the
                    // remaining key checks for that snapshot are skipped.
                    theNumberUsers = value.toString().toInt()
                    findViewById<TextView>(R.id.tvViewersCount).text = format(theNumberUsers.toLong())
                }
                if (key == "status") {
                    // Any client still in the room, owner included, closes when status turns
                    // Offline.
                    if (value.toString() == "Offline") {
                        toastMessage("Stream Ended")
                        this@LiveActivity.finish()
                    }
                }

                if (key == "likesCount") {
                    theLikesCount = value.toString().toInt()
                    findViewById<TextView>(R.id.tvLikesCount).text = format(theLikesCount.toLong())
                    // Every change of likesCount, up or down, plays the like animation once.
                    animateLike()
                }

                if (key == "subscribers") {
                    val subscribersTotal = value.toString().toInt()
                    findViewById<TextView>(R.id.tvSubsCount).text = format(subscribersTotal.toLong())
                }
                if (key == "joined") {
                    val joinedString = value.toString()
                    // An empty string is what the owner writes on close, so it never shows the
                    // banner.
                    if (joinedString.length > 0) {
                        findViewById<LinearLayout>(R.id.joinedLayout).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tvJoinedMessage).text = joinedString
                        animateJoined()
                    }
                }

            } catch (e: Exception) {
                println("ERROR_HERE: ${e.message}")
            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

        override fun onCancelled(databaseError: DatabaseError) {
            println("Canceled")
        }
    }

    /**
     * Moves the view down by its own height while fading it to 0.90 alpha, with
     * HideViewOnAnimationEnd attached as the listener.
     */
    private fun animateView(view: View) {
        view.animate()
            .translationY(view.height.toFloat())
            .alpha(0.90f)
            .setListener(HideViewOnAnimationEnd(view))
    }

    /**
     * Slides the join banner to translationX 200 over 3 s; when that ends, the text is cleared and
     * the view slides to -200. ofFloat with a single value starts from the current property value,
     * so a later banner runs from -200 to 200.
     */
    private fun animateJoined() {
        val mover = ObjectAnimator.ofFloat(
            this@LiveActivity.findViewById<TextView>(R.id.tvJoinedMessage),
            "translationX",
            200f
        )

        mover.setDuration(3000)
        mover.start()
        // ObjectAnimator calls only the Animator.AnimatorListener methods below; the
        // Animation.AnimationListener overloads exist to meet that interface. Adding the listener
        // just after start still catches the end, which comes 3 s later.
        mover.addListener(object : Animator.AnimatorListener, Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
                TODO("Not yet implemented")
            }

            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                this@LiveActivity.findViewById<TextView>(R.id.tvJoinedMessage).setText("")
                // slide the message back
                val mover = ObjectAnimator.ofFloat(
                    this@LiveActivity.findViewById<TextView>(R.id.tvJoinedMessage),
                    "translationX",
                    -200f
                )

                mover.setDuration(3000)
                mover.start()

            }

            override fun onAnimationStart(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {
                this@LiveActivity.findViewById<TextView>(R.id.tvJoinedMessage).setText("")
                // slide the message back
                val mover = ObjectAnimator.ofFloat(
                    this@LiveActivity.findViewById<TextView>(R.id.tvJoinedMessage),
                    "translationX",
                    -200f
                )

                mover.setDuration(3000)
                mover.start()
            }

            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationRepeat(animation: Animator?) {}
        })
    }

    /**
     * Starts a bubble burst and lifts the like image to translationY -150 over 2 s. When that
     * ends, the image is made invisible and moved to 150 over 0.5 s, so the next run climbs from
     * 150 to -150.
     */
    private fun animateLike() {
        findViewById<BubbleEmitterView>(R.id.bubbleEmitter).canExplode(true);
        findViewById<BubbleEmitterView>(R.id.bubbleEmitter).emitBubble(160);

        this@LiveActivity.findViewById<ImageView>(R.id.likeAnimateImage).visibility = View.VISIBLE
        val mover = ObjectAnimator.ofFloat(
            this@LiveActivity.findViewById<ImageView>(R.id.likeAnimateImage),
            "translationY",
            -150f
        )

        mover.setDuration(2000)
        mover.start()
        mover.addListener(object : Animator.AnimatorListener, Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
                TODO("Not yet implemented")
            }

            override fun onAnimationEnd(animation: Animation?) {
                this@LiveActivity.findViewById<ImageView>(R.id.likeAnimateImage).visibility =
                    View.INVISIBLE

                //hide after it disappeared on screen
                val mover = ObjectAnimator.ofFloat(
                    this@LiveActivity.findViewById<ImageView>(R.id.likeAnimateImage),
                    "translationY",
                    150f
                )

                mover.setDuration(500)
                mover.start()

            }

            override fun onAnimationStart(animation: Animator?) {}

            override fun onAnimationEnd(animation: Animator?) {
                this@LiveActivity.findViewById<ImageView>(R.id.likeAnimateImage).visibility =
                    View.INVISIBLE

                //hide after it disappeared on screen
                val mover = ObjectAnimator.ofFloat(
                    this@LiveActivity.findViewById<ImageView>(R.id.likeAnimateImage),
                    "translationY",
                    150f
                )

                mover.setDuration(500)
                mover.start()
            }

            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationRepeat(animation: Animator?) {}
        })
    }

    /**
     * One-shot read for a viewer entering. If the room is already Offline, the viewer leaves.
     * Otherwise "<name> Joined" is written to joined, which every client's meetingListener then
     * shows as a banner.
     */
    private fun getStatus() {
        currentMeetingReference.child("status")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    println("STATUS:-" + dataSnapshot)

                    try {
                        val key = dataSnapshot.key
                        val value = dataSnapshot.value

                        if (key == "status" && value.toString() == "Offline" && !tinyDB.getBoolean("isOwner")) {
                            toastMessage("Stream Ended")
                            this@LiveActivity.finish()
                        } else {
                            val myImage = tinyDB.getString("profileImage")
                            val accountType = tinyDB.getString("accountType")
                            val sex = tinyDB.getString("sex")
                            val isPremium = tinyDB.getString("premiumExpired") == "No"

                            val myName = tinyDB.getString("name")
                            currentMeetingReference.child("joined").setValue("${myName} Joined")
                        }

                    } catch (e: Exception) {
                        println("ERROR_HERE: ${e.message}")
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })

    }

    /**
     * One-shot read of the welcome message. "NA" means none was set, leaving tvWelcomeMessage as
     * laid out.
     */
    private fun getMessage() {
        currentMeetingReference.child("message")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    println("STATUS:-" + dataSnapshot)

                    try {
                        val key = dataSnapshot.key
                        val value = dataSnapshot.value

                        if (key == "message") {
                            if (value.toString() != "NA") {
                                // For example, a stored "Hello" is shown as "**Hello**".
                                findViewById<TextView>(R.id.tvWelcomeMessage).text = "**" + value + "**"
                            }
                        }

                    } catch (e: Exception) {
                        println("ERROR_HERE: ${e.message}")
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })

    }

    /**
     * Seeds the likes counter once; later changes arrive through meetingListener.
     */
    private fun getLikesCount() {
        currentMeetingReference.child("likesCount")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    println("STATUS:-" + dataSnapshot)

                    try {
                        val key = dataSnapshot.key
                        val value = dataSnapshot.value

                        if (key == "likesCount") {
                            theLikesCount = value.toString().toInt()
                            findViewById<TextView>(R.id.tvLikesCount).text =
                                format(theLikesCount.toLong())

                        }

                    } catch (e: Exception) {
                        println("ERROR_HERE: ${e.message}")
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })

    }

    /**
     * Seeds the subscriber counter once; later changes arrive through meetingListener.
     */
    private fun getSubscribersCount() {
        currentMeetingReference.child("subscribers")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    println("STATUS:-" + dataSnapshot)

                    try {
                        val key = dataSnapshot.key
                        val value = dataSnapshot.value

                        if (key == "subscribers") {
                            val subscribersTotal = value.toString().toInt()
                            findViewById<TextView>(R.id.tvSubsCount).text =
                                format(subscribersTotal.toLong())
                        }

                    } catch (e: Exception) {
                        println("ERROR_HERE: ${e.message}")
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })

    }

    /**
     * Seeds the viewer counter once after joining the channel; later changes arrive through
     * meetingListener.
     */
    private fun getUserCount() {
        currentMeetingReference.child("numberUsers")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    println("STATUS:-" + dataSnapshot)

                    try {
                        val key = dataSnapshot.key
                        val value = dataSnapshot.value

                        if (key == "numberUsers") {
                            theNumberUsers = value.toString().toInt()
                            findViewById<TextView>(R.id.tvViewersCount).text =
                                format(theNumberUsers.toLong())
                        }

                    } catch (e: Exception) {
                        println("ERROR_HERE: ${e.message}")
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })

    }

    /**
     * Reads numberUsers once, works out the new value locally and writes only the difference. For
     * example, with 4 stored and isJoin true it shows 5 and writes +1. When leaving with 0 stored,
     * the count stays 0 and the write adds 0, so the stored count never drops below zero through
     * this path.
     */
    private fun updateNumberUsers(isJoin: Boolean) {
        currentMeetingReference.child("numberUsers")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    try {
                        val key = dataSnapshot.key
                        val value = dataSnapshot.value

                        if (key == "numberUsers") {
                            theNumberUsers = value.toString().toInt()
                            if (isJoin) {
                                theNumberUsers += 1

                            } else {
                                if (theNumberUsers > 0) {
                                    theNumberUsers -= 1
                                }
                                val myImage = tinyDB.getString("profileImage")
                                val accountType = tinyDB.getString("accountType")
                                val sex = tinyDB.getString("sex")
                                val isPremium = tinyDB.getString("premiumExpired") == "No"

                            }

                            // This shows the raw number, not format(), so 1500 reads "1500" here
                            // and "1.5k" once meetingListener next updates it.
                            findViewById<TextView>(R.id.tvViewersCount).text =
                                theNumberUsers.toString()
                            // Only the change is written, and added where the count is stored, so
                            // people joining or leaving at the same moment are all counted.
                            currentMeetingReference.child("numberUsers").setValue(ServerValue.increment((theNumberUsers - value.toString().toInt()).toLong()))

                        }

                    } catch (e: Exception) {
                        println("ERROR_HERE: ${e.message}")
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })

    }


    /**
     * Stores the chosen user id for ViewUserProfileActivity to pick up, then opens it.
     */
    fun viewUser(userId: Int) {
        tinyDB.putInt("currentUserId", userId)
        startActivity(Intent(this@LiveActivity, ViewUserProfileActivity::class.java))
    }


    /**
     * Appends each chat entry under the room's chat node to messagesList and keeps the list
     * scrolled to the newest one. Only additions are handled; edits, removals and moves are
     * ignored.
     */
    private val messageListener: ChildEventListener = object : ChildEventListener {
        override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
            println("RESULT: " + dataSnapshot)

            // A snapshot that does not map to ChatObject gives null. The !! then throws and the
            // empty catch drops that entry silently.
            val entry = dataSnapshot.getValue(ChatObject::class.java)
            try {
                val userId = entry!!.userId
                val name = entry.name
                val message = entry.message
                val sex = entry.sex
                val imageUrl = entry.imageUrl
                val premium = entry.isPremium
                // A fresh ChatObject is built with the same six fields, in the constructor's
                // order.
                messagesList.add(ChatObject(userId, name, message, imageUrl, premium, sex))
                this@LiveActivity.findViewById<RecyclerView>(R.id.chatsListView).adapter!!.notifyDataSetChanged()
                // The newest entry sits at index size - 1, e.g. 7 for 8 messages.
                this@LiveActivity.findViewById<RecyclerView>(R.id.chatsListView)
                    .scrollToPosition(messagesList.size - 1)
            } catch (e: Exception) {
            }
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {}

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {}

        override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {}

        override fun onCancelled(databaseError: DatabaseError) {
            println("Canceled")
        }
    }

    /**
     * Grid that holds the local surface (uid 0) and each remote user's surface.
     */
    private var mVideoGridContainer: VideoGridContainer? = null

    private var mMuteVideoBtn: ImageView? = null
    private var mMuteAudioBtn: ImageView? = null

    /**
     * Set by initData from the configured index; onLocalVideoStats reports its width and height.
     */
    private var mVideoDimension: VideoEncoderConfiguration.VideoDimensions? = null

    /**
     * Fills the room name, sets both mute buttons to match the role and turns beautification on.
     * It then sets the engine role and runs either the broadcaster setup (publish, show host
     * controls, mark Live) or the viewer setup (show audience controls, check status, report
     * Joined). Both roles finish by loading the welcome message and subscriber count.
     */
    private fun initUI() {
        val roomName = findViewById<TextView>(R.id.live_room_name);
        roomName.text = tinyDB.getString("channelName");
        // A marquee TextView only scrolls while it is selected.
        findViewById<TextView>(R.id.live_room_name).setSelected(true)


        // A missing extra means audience, so only an explicit broadcaster role starts publishing.
        val clientRole = intent.getIntExtra(
            "key_client_role",
            io.agora.rtc.Constants.CLIENT_ROLE_AUDIENCE
        )
        val isBroadcaster = clientRole == io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER

        mMuteVideoBtn = findViewById<ImageView>(R.id.live_btn_mute_video)
        // "Activated" on the mute buttons means currently sending, so only the broadcaster starts
        // with them on.
        mMuteVideoBtn!!.setActivated(isBroadcaster)

        mMuteAudioBtn = findViewById<ImageView>(R.id.live_btn_mute_audio)
        mMuteAudioBtn!!.setActivated(isBroadcaster)

        val beautyBtn = findViewById<ImageView>(R.id.live_btn_beautification)
        beautyBtn.setActivated(true)
        // The beauty filter follows the button's state, which starts activated.
        rtcEngine().setBeautyEffectOptions(beautyBtn.isActivated, Constants.DEFAULT_BEAUTY_OPTIONS)

        mVideoGridContainer =
            findViewById<VideoGridContainer>(R.id.live_video_grid_layout)

        mVideoGridContainer!!.setStatsManager(statsManager())

        rtcEngine().setClientRole(clientRole)

        if (isBroadcaster) {
            startBroadcast()
            findViewById<LinearLayout>(R.id.bottom_container).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bottom_container).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.bottom_container_audience).visibility = View.GONE
            findViewById<ImageView>(R.id.btnFav).visibility = View.GONE
            findViewById<ImageView>(R.id.btnFav).isEnabled = false
            findViewById<ImageView>(R.id.btnFav).isClickable = false

            // Live is written to the database and to the backend; a SUCCESS reply from the backend
            // then sends the push notification.
            currentMeetingReference.child("status").setValue("Live")
            updateLiveStatus("Live");

        } else {
            findViewById<LinearLayout>(R.id.bottom_container).visibility = View.GONE
            findViewById<LinearLayout>(R.id.bottom_container_audience).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.btnFav).visibility = View.VISIBLE
            // getStatus may close a viewer who arrives after the stream ended. updateViewersCount
            // still reports Joined, since the read inside getStatus is asynchronous.
            getStatus()
            updateViewersCount("Joined")
        }
        getMessage()
        getSubscribersCount()
    }

    private fun initData() {
        // The index comes from the shared config; mVideoDimension stays null until this runs.
        mVideoDimension =
            Constants.VIDEO_DIMENSIONS[config().videoDimenIndex]
    }

    /**
     * Grows the top bar by mStatusBarHeight and pads its top by the same amount, so its content
     * sits below the status bar. For example, a 56 px bar with a 24 px status bar becomes 80 px
     * tall with 24 px top padding.
     */
    override fun onGlobalLayoutCompleted() {
        val topLayout = findViewById<RelativeLayout>(R.id.live_room_top_layout)
        val params = topLayout.layoutParams as RelativeLayout.LayoutParams
        params.height = mStatusBarHeight + topLayout.measuredHeight
        topLayout.layoutParams = params
        topLayout.setPadding(0, mStatusBarHeight, 0, 0)
    }

    /**
     * uid 0 is the local user. Switching to broadcaster, adding the local preview to the grid and
     * marking audio on are done together so the buttons match what is sent.
     */
    private fun startBroadcast() {
        rtcEngine().setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_BROADCASTER)
        val surface = prepareRtcVideo(0, true)
        mVideoGridContainer!!.addUserVideoSurface(0, surface, true)
        mMuteAudioBtn!!.isActivated = true
    }

    /**
     * Reverses startBroadcast: back to audience, local surface removed from both the engine and
     * the grid, and audio shown as off.
     */
    private fun stopBroadcast() {
        rtcEngine().setClientRole(io.agora.rtc.Constants.CLIENT_ROLE_AUDIENCE)
        removeRtcVideo(0, true)
        mVideoGridContainer!!.removeUserVideo(0, true)
        mMuteAudioBtn!!.isActivated = false
    }

    /**
     * Counts are only read once the channel join succeeds; after that, meetingListener keeps them
     * current.
     */
    override fun onJoinChannelSuccess(channel: String, uid: Int, elapsed: Int) {
        getUserCount()
        getLikesCount()
    }

    /**
     * runOnUiThread moves the work onto the main thread, which the view update and Toast need.
     * Each remote join reported to this client adds one to numberUsers.
     */
    override fun onUserJoined(uid: Int, elapsed: Int) {
        runOnUiThread(object : Runnable {
            override fun run() {
                updateNumberUsers(true)
                Toast.makeText(this@LiveActivity, "User Joined", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * A departing user's surface is removed from both the engine and the grid.
     */
    override fun onUserOffline(uid: Int, reason: Int) {
        runOnUiThread(object : Runnable {
            override fun run() {
                removeRemoteUser(uid)
            }
        })
    }

    /**
     * A remote surface is only added once that user's first frame has been decoded.
     */
    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        runOnUiThread(object : Runnable {
            override fun run() {
                renderRemoteUser(uid)
            }
        })
    }

    private fun renderRemoteUser(uid: Int) {
        val surface = prepareRtcVideo(uid, false)
        mVideoGridContainer!!.addUserVideoSurface(uid, surface, false)
    }

    private fun removeRemoteUser(uid: Int) {
        removeRtcVideo(uid, false)
        mVideoGridContainer!!.removeUserVideo(uid, false)
    }

    /**
     * Local stats live under uid 0. Nothing is recorded if stats are off or the entry is missing
     * or is not LocalStatsData. Size comes from the configured dimension, not from the stats.
     */
    override fun onLocalVideoStats(stats: IRtcEngineEventHandler.LocalVideoStats) {
        if (!statsManager().isEnabled) return
        val data = statsManager().getStatsData(0) as? LocalStatsData ?: return
        data.setWidth(mVideoDimension!!.width)
        data.setHeight(mVideoDimension!!.height)
        data.setFramerate(stats.sentFrameRate)
    }

    /**
     * Call-wide figures are stored on the local (uid 0) entry, with the same early returns as
     * above.
     */
    override fun onRtcStats(stats: IRtcEngineEventHandler.RtcStats) {
        if (!statsManager().isEnabled) return
        val data = statsManager().getStatsData(0) as? LocalStatsData ?: return
        data.setLastMileDelay(stats.lastmileDelay)
        data.setVideoSendBitrate(stats.txVideoKBitRate)
        data.setVideoRecvBitrate(stats.rxVideoKBitRate)
        data.setAudioSendBitrate(stats.txAudioKBitRate)
        data.setAudioRecvBitrate(stats.rxAudioKBitRate)
        data.setCpuApp(stats.cpuAppUsage)
        data.setCpuTotal(stats.cpuTotalUsage)
        data.setSendLoss(stats.txPacketLossRate)
        data.setRecvLoss(stats.rxPacketLossRate)
    }

    /**
     * Applies to any uid, local 0 included; quality codes are turned into text by the stats
     * manager.
     */
    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
        if (!statsManager().isEnabled) return
        val data = statsManager().getStatsData(uid) ?: return
        data.setSendQuality(statsManager().qualityToString(txQuality))
        data.setRecvQuality(statsManager().qualityToString(rxQuality))
    }

    /**
     * Only entries that are RemoteStatsData take remote video figures.
     */
    override fun onRemoteVideoStats(stats: IRtcEngineEventHandler.RemoteVideoStats) {
        if (!statsManager().isEnabled) return
        val data = statsManager().getStatsData(stats.uid) as? RemoteStatsData ?: return
        data.setWidth(stats.width)
        data.setHeight(stats.height)
        data.setFramerate(stats.rendererOutputFrameRate)
        data.setVideoDelay(stats.delay)
    }

    override fun onRemoteAudioStats(stats: IRtcEngineEventHandler.RemoteAudioStats) {
        if (!statsManager().isEnabled) return
        val data = statsManager().getStatsData(stats.uid) as? RemoteStatsData ?: return
        data.setAudioNetDelay(stats.networkTransportDelay)
        data.setAudioNetJitter(stats.jitterBufferDelay)
        data.setAudioLoss(stats.audioLossRate)
        data.setAudioQuality(statsManager().qualityToString(stats.quality))
    }

    /**
     * Every exit through finish also clears the collected stats.
     */
    override fun finish() {
        super.finish()
        statsManager().clearAllData()
    }

    /**
     * Same channel shutdown as onBackPressed, then finish.
     */
    fun onLeaveClicked(view: View?) {
        rtcEngine().muteAllRemoteAudioStreams(true)
        rtcEngine().leaveChannel()

        finish()
    }

    fun onSwitchCameraClicked(view: View?) {
        rtcEngine().switchCamera()
    }

    /**
     * Flips the button and passes its new state to the engine, so the button and the filter stay
     * in step.
     */
    fun onBeautyClicked(view: View) {
        view.isActivated = !view.isActivated
        rtcEngine().setBeautyEffectOptions(view.isActivated, Constants.DEFAULT_BEAUTY_OPTIONS)
    }

    fun onGoChats(view: View?) {
        startActivity(Intent(this, MyChatsActivity::class.java))
    }

    /**
     * Shares a join link carrying the meeting id and the channel name with spaces turned into
     * hyphens, e.g. "Friday Night Talk" becomes "Friday-Night-Talk". It is sent as plain text
     * through the system share sheet.
     */
    private fun shareMeeting() {
        var meetingTitle = tinyDB.getString("channelName")
        meetingTitle = meetingTitle.replace(" ", "-")
        val link =
            "https://app-backend.example/index.php/app/joinStreaming?id=" + tinyDB.getString("currentMeetingId") + "&&meetingTitle=" + meetingTitle
        //Create the intent action using the built in ACTION_SEND intent and assign it a string value
        val shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            //This is the text that will be shared
            putExtra(Intent.EXTRA_TEXT, link)
            type = "text/plain"
        }
        //Start the intent
        startActivity(shareIntent)
    }

    /**
     * Works only while the video button is activated, meaning while broadcasting. An activated
     * audio button means audio is on, so passing its state to muteLocalAudioStream mutes it, and
     * the flip then marks it off.
     */
    fun onMuteAudioClicked(view: View) {
        if (!mMuteVideoBtn!!.isActivated) return

        rtcEngine().muteLocalAudioStream(view.isActivated)
        view.isActivated = !view.isActivated
    }

    /**
     * The video button switches the whole broadcaster role on or off, not only the camera.
     */
    fun onMuteVideoClicked(view: View) {
        if (view.isActivated) {
            stopBroadcast()
        } else {
            startBroadcast()
        }
        view.isActivated = !view.isActivated
    }

    /**
     * POSTs the new status for this stream. Only an exact "SUCCESS" reply with status "Live" sends
     * the push; any other reply, or a network error, shows a toast.
     */
    private fun updateLiveStatus(newStatus: String) {
        val requestQueue = AppClass.requestQueue
        val URL = "https://app-backend.example/index.php/app/updateLiveStatus"

        val request = UpdateLiveStatusRequest(
            this,
            newStatus,
            URL,
            Request.Method.POST,
            URL,
            object : Response.Listener<String> {
                override fun onResponse(response: String?) {
                    println("RESPONSE: " + response)
                    when (response) {
                        "SUCCESS" -> {
                            if (newStatus == "Live") {
                                // The push goes to a topic built from a fixed prefix plus the
                                // meeting id, with the meeting id also passed as the subscribed
                                // user id.
                                sendFCM(
                                    "${tinyDB.getString("name")} is Streaming Live",
                                    "Nkunda" + tinyDB.getString("currentMeetingId"),
                                    "LIVE STREAMING",
                                    tinyDB.getString("currentMeetingId"))
                            }
                        }
                        else -> {
                            toastMessage("Failed to update Status")
                        }
                    }
                }
            },
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError?) {
                    toastMessage("Failed to update streaming status")
                }
            })

        // Volley retry policy: 50000 ms initial timeout, up to 10 retries, default backoff
        // multiplier.
        request.retryPolicy = DefaultRetryPolicy(
            50000,
            10,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(request)
    }

    /**
     * Tells the backend a viewer "Joined" or "Left". The reply is handled by
     * ViewersCountResponseListener and ViewersCountErrorListener.
     */
    private fun updateViewersCount(newStatus: String) {
        val requestQueue = AppClass.requestQueue
        val URL = "https://app-backend.example/index.php/app/updateViewersCount"

        val request = UpdateViewersCountRequest(
            this,
            newStatus,
            URL,
            Request.Method.POST,
            URL,
            ViewersCountResponseListener,
            ViewersCountErrorListener
        )

        request.retryPolicy = DefaultRetryPolicy(
            50000,
            10,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        requestQueue.add(request)
    }

    private fun creditBalanceLabel() {
        val stime = tinyDB.getDouble("tokensBalance", 0.0)
    }

    /**
     * Converts tokensBalance, read as minutes, into seconds for the shared DoubleRef and
     * milliseconds for the timer, ticking every 1000 ms. For example, a balance of 2.5 gives 150.0
     * and 150000.
     */
    private fun startTimer() {
        toastMessage("Timer Started")
        val time: Double = tinyDB.getDouble("tokensBalance", 0.0)
        timer = TokenCountDownTimer(
            this@LiveActivity,
            Ref.DoubleRef().also { it.element = (time * 60).toDouble() },
            (time * 60000),
            (time * 60000).toLong(),
            1000
        ).start()
    }

    /**
     * Mirrors of the room's likesCount and numberUsers, updated by the one-shot reads and by
     * meetingListener.
     */
    var theLikesCount = 0
    var theNumberUsers = 0
    //Number Abbrevations

    private val SUFFIXES = "kmgtpe".toCharArray()
    /**
     * Abbreviates counts of 1000 and above, keeping the leading one to three digits of the highest
     * group of three, and one decimal when only one digit leads. For example, 1500 gives groups 1
     * and length 1, then "1.5", then "1.5k"; 12345 gives "12k"; 1000000 gives "1m". The four-char
     * buffer fits the longest case, digit + '.' + digit + suffix.
     */
    private fun format(number: Long): String {
        if (number < 1000) return number.toString()
        val digits = number.toString()
        val groups = (digits.length - 1) / 3
        var length = (digits.length - 1) % 3 + 1
        val chars = CharArray(4)
        for (i in 0 until length) {
            chars[i] = digits[i]
        }
        // a single leading digit gets one decimal place
        if (length == 1 && digits[1] != '0') {
            chars[length++] = '.'
            chars[length++] = digits[1]
        }
        // groups - 1 picks the suffix: 1 → k, 2 → m, up to 6 → e, which covers Long's 19 digits.
        chars[length++] = SUFFIXES[groups - 1]
        // The decimal branch never writes '0' after the point, so this replace has nothing to
        // remove in the cases above.
        return String(chars, 0, length).replace(".0", "")
    }


    /**
     * Builds a topic message in the legacy FCM JSON shape: "to" is the topic path, "data" holds
     * the title, body and sender details, and priority is high. A JSONException is only logged, so
     * nothing is sent in that case.
     */
    private fun sendFCM(message: String, topic: String, title: String, otherUserId: String) {
        val TOPIC = "/topics/${topic}" //topic must match with what the receiver subscribed to
        val NOTIFICATION_TITLE = title
        val NOTIFICATION_MESSAGE = message

        val notification = JSONObject()
        val notificationBody = JSONObject()

        try {
            notificationBody.put("title", NOTIFICATION_TITLE)
            notificationBody.put("body", NOTIFICATION_MESSAGE)
            notificationBody.put("sound", "default")
            notificationBody.put("badge", "1")
            notificationBody.put("subscribedUserId", otherUserId)
            notificationBody.put("userId", tinyDB.getInt("userId").toString())
            notificationBody.put("name", tinyDB.getString("name"))

            notification.put("to", TOPIC)
            notification.put("data", notificationBody)
            notification.put("priority", "high")
            sendNotification(notification)
        } catch (e: JSONException) {
            println("FAILED_SEND_NOTIFICATION ${e.message}")
        }
    }

    /**
     * Posts the JSON to the FCM send endpoint, with an authorization value built from a string
     * resource. Replies go to NotificationResponseListener and NotificationErrorListener.
     */
    private fun sendNotification(notification: JSONObject) {
        val FCM_API = "https://fcm.googleapis.com/fcm/send"
        val AUTH_KEY = "key=" + getString(R.string.fcmServerKey)

        val requestQueue = AppClass.requestQueue

        val jsonObjectRequest = object : NotificationJsonRequest(
            AUTH_KEY,
            "application/json",
            FCM_API,
            notification,
            FCM_API,
            notification,
            NotificationResponseListener,
            NotificationErrorListener
        ) {
        }

        requestQueue.add(jsonObjectRequest)

    }

    /**
     * Reads subscribers once, adds or removes one with a floor at 0 and writes the absolute result
     * back. For example, 0 with isAdded false stays 0.
     */
    fun updateSubscribers(isAdded: Boolean) {
        currentMeetingReference.child("subscribers")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    println("STATUS:-" + dataSnapshot)

                    try {
                        val key = dataSnapshot.key
                        val value = dataSnapshot.value

                        var subscribers = 0

                        if (key == "subscribers") {
                            if (isAdded) {
                                subscribers = value.toString().toInt() + 1
                            } else {
                                subscribers = value.toString().toInt() - 1
                            }

                            if (subscribers < 0) {
                                subscribers = 0
                            }

                            currentMeetingReference.child("subscribers")
                                .setValue(subscribers)
                            findViewById<TextView>(R.id.tvSubsCount).setText(
                                value.toString()
                            )
                        }

                    } catch (e: Exception) {
                        println("ERROR_HERE: ${e.message}")
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {}
            })
    }

    /**
     * Shows a progress toast, then sends the subscribe request for the current streamer.
     */
    fun onFavStreamer(view: View) {
        toastMessage("Processing...")
        subscribe()
    }

    /**
     * The streamer is identified by currentMeetingId. SubscribeResponseListener receives this
     * activity and that id for handling the reply.
     */
    private fun subscribe() {
        val streamerId = tinyDB.getString("currentMeetingId")
        val queue = AppClass.requestQueue
        val url = "https://app-backend.example/index.php/app/subscribe"
        val request = object : SubscribeRequest(
            this,
            streamerId,
            url,
            Request.Method.POST,
            url,
            SubscribeResponseListener(this, streamerId),
            SubscribeErrorListener
        ) {}
        request.retryPolicy = DefaultRetryPolicy(
            50000,
            10,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )
        queue.add(request)
    }


    /**
     * Eight-second countdown with one-second ticks. Each tick keeps btnHideAd hidden and the
     * finish reveals it, so the ad can be closed, by button or back key, about 8 s after it
     * appears.
     */
    private fun showAdCloseBtn() {
        object : CountDownTimer(8000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                findViewById<Button>(R.id.btnHideAd).visibility = View.GONE
            }

            override fun onFinish() {
                findViewById<Button>(R.id.btnHideAd).visibility = View.VISIBLE
            }
        }.start()
    }

    fun onMoreClicked(view: View?) {}
    private fun animateLikes() {}

    /**
     * Binds messagesList entries into chat_item_layout rows, reading the list live, so
     * messageListener's notifyDataSetChanged is enough to refresh it.
     */
    inner class ChatAdapter : RecyclerView.Adapter<ChatAdapter.MessageViewHolder>() {
        /**
         * Gives holders of the adapter a way to reach the owning LiveActivity.
         */
        val activity: LiveActivity get() = this@LiveActivity
        override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
            val message = messagesList[position].message
            val name = messagesList[position].name
            val userId = messagesList[position].userId
            val premium = messagesList[position].isPremium
            val imageUrl = messagesList[position].imageUrl
            val sex: String? = messagesList[position].sex

            val textViewTheMessage = holder.card.findViewById<TextView>(R.id.tvChatMessage)
            textViewTheMessage.text = message
            val textViewTheName = holder.card.findViewById<TextView>(R.id.tvChatName)
            textViewTheName.text = name
            // Only the exact string "Yes" shows the premium badge.
            if (premium == "Yes") {
                holder.card.findViewById<ImageView>(R.id.imgBadge).visibility = View.VISIBLE
            } else {
                holder.card.findViewById<ImageView>(R.id.imgBadge).visibility = View.GONE
            }

            // The "Male" check ignores case; any other value, null included, uses the woman
            // fallback image.
            if (sex.equals("Male", true)) {
                // The avatar is loaded by file name, resized to 40×40, center-cropped and cut to a
                // circle, with a progress placeholder while it loads.
                Picasso.get()
                    .load("https://app-backend.example/images/userimages/" + imageUrl)
                    .placeholder(R.drawable.progress_animation).error(R.drawable.man128).resize(40, 40)
                    .centerCrop(Gravity.CENTER).transform(CircleTransform())
                    .into(holder.card.findViewById(R.id.userImageView) as ImageView)
            } else {
                Picasso.get()
                    .load("https://app-backend.example/images/userimages/" + imageUrl)
                    .placeholder(R.drawable.progress_animation).error(R.drawable.woman128).resize(40, 40)
                    .centerCrop(Gravity.CENTER).transform(CircleTransform())
                    .into(holder.card.findViewById(R.id.userImageView) as ImageView)
            }

            // Tapping a row hands this adapter and that message's userId to
            // ChatAdapterUserClickListener.
            holder.card.setOnClickListener(ChatAdapterUserClickListener(this, userId))

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.chat_item_layout, parent, false
            )
            return MessageViewHolder(view)
        }

        /**
         * The row count follows messagesList directly, so it is always in step with what
         * onBindViewHolder indexes.
         */
        override fun getItemCount(): Int {
            return messagesList.size
        }

        inner class MessageViewHolder(val card: View) : RecyclerView.ViewHolder(card)
    }
}
